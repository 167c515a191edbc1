/*
 * Provides the shared layout, drawing helpers and static screen switching for the game's menu
 * screens. One static currentScreen is chosen by setScreen, openEditScreen or openTradeScreen. It
 * gets paint and key calls through paintScreen and sendKey until closeScreen drops it via
 * resetScreen. screenType, set at each switch, decides which title the new instance's paintTitle
 * draws. Each instance lays out a bottom bar in its constructor and adds stat-bar, defense and
 * money readouts, while static helpers draw frames, cached item icons, and the music settings and
 * help pages, each with load, draw, key and reset methods sharing static fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply paint and handleKey; paintScreen and sendKey reach them only through the
 * static currentScreen.
 */
public abstract class Panel {
   private Image titleBg;
   private Image titleIcon;
   private Image titleSysImage;
   private int titleX;
   private int titleY;
   /**
    * Set once paintTitle has loaded its images and text; a fresh instance is built per screen
    * switch, so titles load again after each switch.
    */
   private boolean titleLoaded;
   private String titleText;
   private int margin = 4;
   /**
    * Height of the bottom bar's boxes: orb height plus 10, but never less than one text line.
    */
   private int rowHeight;
   /**
    * Top of the bottom bar: one margin above the screen bottom.
    */
   private int panelY;
   /**
    * Width of each side box: one of the three orb frames plus 10.
    */
   private int iconWidth;
   private int panelWidth;
   private int leftX;
   private int textX;
   private int rightX;
   public ScrollText infoLabel;
   private Image weaponImage;
   /**
    * Full-bar scales for the five weapon stats, in the order drawWeaponCompare fills them;
    * statMax3 and statMax4 also serve as the caps that stats 2 and 3 are subtracted from.
    */
   private static short statMax1 = 150;
   private static short statMax2 = 1800;
   private static short statMax3 = 18;
   private static short statMax4 = 35;
   private static short statMax5 = 330;
   private Image defenseImage;
   /**
    * Full-bar scale for drawDefenseBar.
    */
   private static short defenseMax = 12;
   private Image moneyImage;
   /**
    * Two entries per icon id, filled lazily by drawIcon and dropped by resetScreen.
    */
   private static Image[] iconCache;
   private static Animation chooseRectAnim;
   private static Image orbImage;
   /**
    * Zero means not yet computed; getHeaderHeight fills it on first use and keeps it.
    */
   private static byte titleHeight;
   /**
    * Null means no menu is open; paintScreen and sendKey then do nothing.
    */
   public static Panel currentScreen;
   public static byte hubSelection;
   /**
    * 0 to 4 pick a frame of the system title sheet; 5, 6, 7 and 10 pick their own title icons.
    */
   private static byte screenType;
   /**
    * Set by openTradeScreen so that the next closeScreen keeps the game screen's subState; cleared
    * on that close.
    */
   public static boolean suppressReset;
   private static Image musicShowImage;
   private static Image musicHiddenImage;
   private static Image musicKnobImage;
   private static int musicMargin;
   private static int musicWidth;
   private static int musicTop;
   private static int musicRowHeight;
   private static int musicTextX;
   private static int musicCenterX;
   private static int musicCenterY;
   private static int musicRowStep;
   /**
    * Selected settings row: 0 for music, 1 for sound effects.
    */
   private static byte musicSel;
   /**
    * 0 shows the help title list, 1 shows the chosen entry's body.
    */
   private static byte helpState;
   private static ScrollList helpList;
   private static TextBox helpText;
   private static String[] helpTitles;
   private static String[] helpBodies;

   public Panel() {
      // Worked layout on a 240x320 screen with a 60x20 orb sheet and 16 px lines: rowHeight 30,
      // panelY 286, iconWidth 30, leftX 4, rightX 206, textX 38, panelWidth 164.
      this.rowHeight = getOrbHeight() + 10;
      if (this.rowHeight < MathUtil.lineHeight) {
         this.rowHeight = MathUtil.lineHeight;
      }

      this.panelY = GameCanvas.instance.screenHeight - this.rowHeight - this.margin;
      orbImage = GfxUtil.loadImage(orbImage, "/sys/or.png", 1, true);
      // The orb sheet holds three frames side by side, so one frame is a third of its width.
      this.iconWidth = orbImage.getWidth() / 3 + 10;
      this.leftX = this.margin;
      this.rightX = GameCanvas.instance.screenWidth - this.iconWidth - this.margin;
      this.textX = this.leftX + this.iconWidth + this.margin;
      // Subtracting textX twice keeps the middle box symmetric, leaving room for a side box and a
      // margin at each edge.
      this.panelWidth = GameCanvas.instance.screenWidth - (this.textX << 1);
      // The label sits 5 px inside the middle box on each side and is vertically centred in the
      // row.
      this.infoLabel = new ScrollText("", this.textX + 5, this.panelY + (this.rowHeight - MathUtil.lineHeight) / 2, this.panelWidth - 10, MathUtil.lineHeight, 16777215, 0, Graphics.HCENTER | Graphics.TOP);
   }

   public final void paintTitle(Graphics g) {
      // Title assets depend on screenType as it was when this method first runs on this instance.
      if (!this.titleLoaded) {
         this.titleBg = GfxUtil.loadImage(null, "/sys/titlebg.png", 2, true);
         if (screenType == 5) {
            this.titleIcon = GfxUtil.loadImage(null, "/sys/titlestate.png", 2, true);
            this.titleText = "Negara";
         } else if (screenType == 7) {
            this.titleIcon = GfxUtil.loadImage(null, "/sys/titleshop.png", 2, true);
            this.titleText = "Toko";
         } else if (screenType == 6) {
            this.titleIcon = GfxUtil.loadImage(null, "/sys/titleremould.png", 2, true);
            this.titleText = "Transformasi";
         } else if (screenType == 10) {
            this.titleIcon = GfxUtil.loadImage(null, "/sys/titlemap.png", 2, true);
            this.titleText = "Peta";
         } else if (screenType == 0 || screenType == 1 || screenType == 2 || screenType == 3 || screenType == 4) {
            this.titleSysImage = GfxUtil.loadImage(null, "/sys/titlesys.png", 2, true);
            this.titleText = new String[]{"Peralatan", "Atribut", "Tugas", "Sistem", "Mall"}[screenType];
         }

         // The title is anchored 6 px in from the right edge, 2 px above the background's vertical
         // middle.
         this.titleX = GameCanvas.instance.screenWidth - 6;
         this.titleY = this.titleBg.getHeight() / 2 - 2;
         this.titleLoaded = true;
      }

      g.drawImage(this.titleBg, GameCanvas.instance.screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
      // When no title image was loaded, as for a screenType matched by none of the branches, the
      // text is drawn instead, centred on titleY.
      if (this.titleSysImage == null && this.titleIcon == null) {
         GfxUtil.drawText(g, this.titleText, this.titleX, this.titleY - MathUtil.lineHeight / 2, 16777215, 7574440, Graphics.RIGHT | Graphics.TOP);
         g.setColor(16777215);
      } else if (screenType < 5) {
         MathUtil.drawImageFrame(g, this.titleSysImage, this.titleSysImage.getWidth() / 5, this.titleSysImage.getHeight(), screenType, this.titleX, this.titleY, Graphics.RIGHT | Graphics.VCENTER);
      } else {
         g.drawImage(this.titleIcon, this.titleX, this.titleY, Graphics.RIGHT | Graphics.VCENTER);
      }

   }

   public final int getTitleHeight() {
      // Loads the background if paintTitle has not yet done so, so layout code can ask before the
      // first paint.
      this.titleBg = GfxUtil.loadImage(this.titleBg, "/sys/titlebg.png", 2, true);
      return this.titleBg.getHeight();
   }

   /**
    * Boxes are filled first, then the orbs and the label, so the later drawing stays on top of the
    * box fills.
    */
   public final void paintPanels(Graphics g, byte type) {
      drawPanel(g, this.textX, this.panelY, this.panelWidth, this.rowHeight);
      drawPanel(g, this.margin, this.panelY, this.iconWidth, this.rowHeight);
      drawPanel(g, this.rightX, this.panelY, this.iconWidth, this.rowHeight);
      drawOrbs(g, type, this.margin + this.iconWidth / 2, this.panelY + this.rowHeight / 2, Graphics.HCENTER | Graphics.VCENTER, this.rightX + this.iconWidth / 2, this.panelY + this.rowHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      this.infoLabel.draw(g);
   }

   public final int getPanelGap() {
      // Equals rowHeight plus margin, e.g. 34 in the constructor's example.
      return GameCanvas.instance.screenHeight - this.panelY;
   }

   /**
    * Three layers: an outer frame, a fill 1 px inside it, and a fill 3 px inside in the frame
    * colour, leaving a 2 px lighter ring.
    */
   public static void drawPanel(Graphics g, int px, int py, int frameWidth, int frameHeight) {
      g.setColor(3491679);
      GfxUtil.drawFrame(g, px, py, frameWidth, frameHeight);
      g.setColor(10274526);
      g.fillRect(px + 1, py + 1, frameWidth - 2, frameHeight - 2);
      g.setColor(3491679);
      g.fillRect(px + 3, py + 3, frameWidth - 6, frameHeight - 6);
   }

   /**
    * fillY is an absolute screen y, not an offset from py; the extra band is inset 5 px
    * horizontally.
    */
   public static void drawSplitPanel(Graphics g, int px, int py, int frameWidth, int frameHeight, int fillY, int fillHeight) {
      g.setColor(3491679);
      GfxUtil.drawFrame(g, px, py, frameWidth, frameHeight);
      g.setColor(10274526);
      g.fillRect(px + 1, py + 1, frameWidth - 2, frameHeight - 2);
      g.setColor(6456990);
      g.fillRect(px + 3, py + 3, frameWidth - 6, frameHeight - 6);
      g.setColor(3491679);
      g.fillRect(px + 5, fillY, frameWidth - 10, fillHeight);
   }

   /**
    * With cornerBar the frame and fill are widened by 7 px, and a 7 px strip starts 2 px past
    * bodyWidth, inset 2 px top and bottom; without it only a plain fill is drawn.
    */
   public static void drawBox(Graphics g, int bx, int by, int bodyWidth, int bodyHeight, boolean cornerBar) {
      if (cornerBar) {
         g.setColor(3491679);
         GfxUtil.drawFrame(g, bx - 1, by - 1, bodyWidth + 5 + 2, bodyHeight + 2);
         g.setColor(10274526);
         g.fillRect(bx, by, bodyWidth + 7, bodyHeight);
         g.setColor(6456990);
         g.fillRect(bx + bodyWidth + 2, by + 2, 7, bodyHeight - 4);
      } else {
         g.setColor(3491679);
         g.fillRect(bx, by, bodyWidth, bodyHeight);
      }

   }

   /**
    * Compares five stats of unit1 (values) against unit2 (otherValues); scales holds the
    * per-stat scale. The weapon
    * sheet holds five label frames stacked vertically, one per stat. Nothing is drawn when both
    * units are null.
    */
   public final void drawWeaponCompare(Graphics g, Unit unit1, Unit unit2, int leftX, int topY, int barWidth) {
      if (unit1 != null || unit2 != null) {
         this.weaponImage = GfxUtil.loadImage(this.weaponImage, "/sys/weapro.png", 2, true);
         // Both arrays start at zero, so a missing unit compares as all-zero stats.
         short[] values = new short[5];
         short[] otherValues = new short[5];
         short[] scales = new short[]{statMax1, statMax2, statMax3, statMax4, statMax5};
         if (unit1 != null) {
            values[0] = unit1.clipSize;
            values[1] = unit1.power;
            // Stats 2 and 3 are inverted so that a smaller raw number gives a longer bar. Example:
            // reloadTime 1500 gives 35 - 1500 / 100 = 20. A raw value above the cap gives a negative bar
            // length.
            values[2] = (short)(statMax3 - unit1.spreadTable[unit1.spreadTable.length - 1]);
            values[3] = (short)(statMax4 - unit1.reloadTime / 100);
            values[4] = unit1.shotRange;
         }

         if (unit2 != null) {
            otherValues[0] = unit2.clipSize;
            otherValues[1] = unit2.power;
            otherValues[2] = (short)(statMax3 - unit2.spreadTable[unit2.spreadTable.length - 1]);
            otherValues[3] = (short)(statMax4 - unit2.reloadTime / 100);
            otherValues[4] = unit2.shotRange;
         }

         for(byte row = 0; row < values.length; ++row) {
            // Rows step by one label frame plus 2 px: a 100 px sheet gives 20 px frames at offsets
            // 0, 22, 44, 66 and 88.
            short offsetY = (short)((this.weaponImage.getHeight() / 5 + 2) * row);
            MathUtil.drawImageFrame(g, this.weaponImage, this.weaponImage.getWidth(), this.weaponImage.getHeight() / 5, row, leftX, topY + offsetY, Graphics.LEFT | Graphics.TOP);
            // The bar starts 5 px right of the label and 5 px lower; the difference is shown only
            // when a second unit exists.
            drawStatBar(g, values[row], otherValues[row], scales[row], leftX + this.weaponImage.getWidth() + 5, topY + 5 + offsetY, barWidth, unit2 != null);
         }

      }
   }

   /**
    * Builds all five stats like drawWeaponCompare, then draws only row, which must be 0 to 4, with
    * no per-row offset added to topY.
    */
   public final void drawWeaponCompareRow(Graphics g, Unit unit1, Unit unit2, int leftX, int topY, int barWidth, int row) {
      if (unit1 != null || unit2 != null) {
         this.weaponImage = GfxUtil.loadImage(this.weaponImage, "/sys/weapro.png", 2, true);
         short[] values = new short[5];
         short[] otherValues = new short[5];
         short[] scales = new short[]{statMax1, statMax2, statMax3, statMax4, statMax5};
         if (unit1 != null) {
            values[0] = unit1.clipSize;
            values[1] = unit1.power;
            values[2] = (short)(statMax3 - unit1.spreadTable[unit1.spreadTable.length - 1]);
            values[3] = (short)(statMax4 - unit1.reloadTime / 100);
            values[4] = unit1.shotRange;
         }

         if (unit2 != null) {
            otherValues[0] = unit2.clipSize;
            otherValues[1] = unit2.power;
            otherValues[2] = (short)(statMax3 - unit2.spreadTable[unit2.spreadTable.length - 1]);
            otherValues[3] = (short)(statMax4 - unit2.reloadTime / 100);
            otherValues[4] = unit2.shotRange;
         }

         MathUtil.drawImageFrame(g, this.weaponImage, this.weaponImage.getWidth(), this.weaponImage.getHeight() / 5, row, leftX, topY, Graphics.LEFT | Graphics.TOP);
         drawStatBar(g, values[row], otherValues[row], scales[row], leftX + this.weaponImage.getWidth() + 5, topY + 5, barWidth, unit2 != null);
      }
   }

   public final int getWeaponWidth() {
      this.weaponImage = GfxUtil.loadImage(this.weaponImage, "/sys/weapro.png", 2, true);
      return this.weaponImage.getWidth();
   }

   public final int getWeaponRowHeight() {
      this.weaponImage = GfxUtil.loadImage(this.weaponImage, "/sys/weapro.png", 2, true);
      return this.weaponImage.getHeight() / 5;
   }

   public final int getWeaponSlotHeight() {
      this.weaponImage = GfxUtil.loadImage(this.weaponImage, "/sys/weapro.png", 2, true);
      // Whole sheet height plus 8, not one label row.
      return this.weaponImage.getHeight() + 8;
   }

   /**
    * Same bar as a weapon row, with a single defense label image and defenseMax as its scale; a
    * null item counts as zero.
    */
   public final void drawDefenseBar(Graphics g, RangedItem itemA, RangedItem itemB, int leftX, int topY, int barWidth) {
      if (itemA != null || itemB != null) {
         this.defenseImage = GfxUtil.loadImage(this.defenseImage, "/sys/defword.png", 2, true);
         short leftVal = 0;
         short rightVal = 0;
         if (itemA != null) {
            leftVal = itemA.getDefense();
         }

         if (itemB != null) {
            rightVal = itemB.getDefense();
         }

         g.drawImage(this.defenseImage, leftX, topY, Graphics.LEFT | Graphics.TOP);
         drawStatBar(g, leftVal, rightVal, defenseMax, leftX + this.defenseImage.getWidth() + 5, topY + 5, barWidth, itemB != null);
      }
   }

   /**
    * Both the icon and the digits use the caller's anchor; the branches only move each one
    * relative to the other.
    */
   public final void drawMoney(Graphics g, int value, int leftX, int topY, int anchor) {
      this.moneyImage = GfxUtil.loadImage(this.moneyImage, "/sys/money.png", 2, true);
      short iconX = 0;
      short iconY = 0;
      short textX = 0;
      short textY = 0;
      // LEFT: icon at leftX, digits 3 px past the icon's right edge.
      if ((anchor & Graphics.LEFT) == Graphics.LEFT) {
         iconX = (short)leftX;
         textX = (short)(leftX + this.moneyImage.getWidth() + 3);
      } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
         iconX = (short)(leftX - GfxUtil.digitWidthBlue * MathUtil.digitCount(value) - 3);
         textX = (short)leftX;
      }

      // TOP centres the digits against the icon's height; BOTTOM mirrors that upward; VCENTER puts
      // both at topY.
      if ((anchor & Graphics.TOP) == Graphics.TOP) {
         iconY = (short)topY;
         textY = (short)(topY + (this.moneyImage.getHeight() - GfxUtil.digitHeightBlue) / 2);
      } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
         iconY = (short)topY;
         textY = (short)topY;
      } else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
         iconY = (short)topY;
         textY = (short)(topY - (this.moneyImage.getHeight() - GfxUtil.digitHeightBlue) / 2);
      }

      g.drawImage(this.moneyImage, iconX, iconY, anchor);
      GfxUtil.drawDigitsByType(g, (byte)1, value, textX, textY, anchor);
   }

   public final int getMoneyHeight() {
      this.moneyImage = GfxUtil.loadImage(this.moneyImage, "/sys/money.png", 2, true);
      return this.moneyImage.getHeight();
   }

   public abstract void paint(Graphics g);

   public abstract void handleKey(int keyCode);

   /**
    * Each item gets two cache slots, at itemIndex * 2 (selected) and itemIndex * 2 + 1.
    * When the item's messageLines entry is null or "0", both slots load the buttonLabels image.
    * The index is a byte, so itemIndex must stay below 64. Frames are square,
    * imgIconSizes[itemIndex] wide, and sprite[1] is a 1-based frame number.
    */
   public static void drawIcon(Graphics g, byte[] sprite, int centerX, int centerY, int anchor, boolean selected) {
      // Column of sprite[0] in the icon id table; the same index selects the file names and frame
      // size.
      short itemIndex = ItemData.indexOfByte(ItemData.imgIconIds, sprite[0]);
      // Example: itemIndex 3 uses slot 6 when selected and slot 7 when not.
      byte iconIndex = (byte)((itemIndex << 1) + (selected ? 0 : 1));
      // Allocated on first use after resetScreen, sized for two slots per icon id.
      if (iconCache == null) {
         iconCache = new Image[ItemData.imgIconIds.length << 1];
      }

      if (iconCache[iconIndex] == null) {
         StringBuffer path;
         String iconName;
         // With an alternate file, the selected slot loads the main file and the unselected slot
         // the alternate; otherwise both slots load the main file.
         if (ItemData.imgIconAltFiles[itemIndex] != null && !ItemData.imgIconAltFiles[itemIndex].equals("0")) {
            path = new StringBuffer().append("/icon/");
            iconName = selected ? ItemData.imgIconFiles[itemIndex] : ItemData.imgIconAltFiles[itemIndex];
         } else {
            path = new StringBuffer().append("/icon/");
            iconName = ItemData.imgIconFiles[itemIndex];
         }

         String iconPath = path.append(iconName).toString();
         iconCache[iconIndex] = GfxUtil.loadImage(null, iconPath, 1, true);
      }

      // sprite[1] is 1-based, so frame 1 is sheet frame 0.
      MathUtil.drawImageFrame(g, iconCache[iconIndex], ItemData.imgIconSizes[itemIndex], ItemData.imgIconSizes[itemIndex], sprite[1] - 1, centerX, centerY, anchor);
   }

   /**
    * Must run before drawChooseRect, which uses chooseRectAnim without a null check.
    */
   public static void loadChooseRect() {
      if (chooseRectAnim == null) {
         chooseRectAnim = GfxUtil.loadAnimation(null, "/sys/chooserect.av", 2, true);
      }

   }

   public static void drawChooseRect(Graphics g, int x, int y) {
      chooseRectAnim.setPosition(x, y);
      chooseRectAnim.paint(g);
      // Steps the animation once every third frameCounter tick, so it runs at a third of the paint
      // rate.
      if (GameCanvas.instance.frameCounter % 3 == 0) {
         chooseRectAnim.nextFrame(true);
      }

   }

   /**
    * Draws min, a separator glyph (digit code 10) one digit wide, then max. Example with width 7,
    * min 5, max 12 and LEFT: min at startX, separator at startX + 7, max at startX + 14.
    */
   public static void drawRangeMarker(Graphics g, int minRange, int maxRange, int startX, int startY, int anchor) {
      int digits1 = MathUtil.digitCount(minRange);
      int totalWidth1 = digits1 * GfxUtil.digitWidthBlue;
      int digits2 = MathUtil.digitCount(maxRange);
      int totalWidth2 = digits2 * GfxUtil.digitWidthBlue;
      int dash = GfxUtil.digitWidthBlue;
      if ((anchor & Graphics.LEFT) == Graphics.LEFT) {
         GfxUtil.drawDigitsByType(g, (byte)1, minRange, startX, startY, anchor);
         GfxUtil.drawDigitsAt(g, (byte)1, 10, startX + totalWidth1, startY, anchor);
         GfxUtil.drawDigitsByType(g, (byte)1, maxRange, startX + totalWidth1 + dash, startY, anchor);
      } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
         GfxUtil.drawDigitsByType(g, (byte)1, minRange, startX - dash / 2 - totalWidth1 / 2, startY, anchor);
         GfxUtil.drawDigitsAt(g, (byte)1, 10, startX, startY, anchor);
         GfxUtil.drawDigitsByType(g, (byte)1, maxRange, startX + dash / 2 + totalWidth2 / 2, startY, anchor);
      } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
         GfxUtil.drawDigitsByType(g, (byte)1, minRange, startX - totalWidth2 - dash, startY, anchor);
         GfxUtil.drawDigitsAt(g, (byte)1, 10, startX - totalWidth2, startY, anchor);
         GfxUtil.drawDigitsByType(g, (byte)1, maxRange, startX, startY, anchor);
      }

   }

   /**
    * An 8 px bar: background, frame, a 3 px track inset 2 px, then a fill in proportion. Example:
    * barWidth 54, 30 of 60 gives 25 px. maxValue 0 throws ArithmeticException.
    */
   public static void drawLabelBar(Graphics g, int currentValue, int fillColor, int maxValue, int bgColor, int leftX, int topY, int barWidth) {
      g.setColor(0);
      g.fillRect(leftX, topY, barWidth, 8);
      g.setColor(12708607);
      GfxUtil.drawFrame(g, leftX, topY, barWidth, 8);
      g.setColor(bgColor);
      g.fillRect(leftX + 2, topY + 2, barWidth - 4, 3);
      g.setColor(fillColor);
      g.fillRect(leftX + 2, topY + 2, currentValue * (barWidth - 4) / maxValue, 3);
   }

   private static void drawStatBar(Graphics g, int value1, int value2, int maxVal, int leftX, int topY, int barWidth, boolean showDiff) {
      // Base fill in proportion to value1: barWidth 104, value1 75, maxVal 150 gives 50 px.
      short fillWidth = (short)(value1 * (barWidth - 4) / maxVal);
      g.setColor(170986);
      g.fillRect(leftX + 2, topY, fillWidth, 5);
      if (showDiff) {
         // The difference uses the same scale: value2 90 against 75 gives 100 * 15 / 150 = 10 px.
         short diffLen = (short)((barWidth - 4) * (value2 - value1) / maxVal);
         // A nonzero difference too small to scale still gets 1 px, so any gain or loss shows;
         // equal values keep 0.
         if (diffLen == 0) {
            if (value2 - value1 > 0) {
               diffLen = 1;
            } else if (value2 - value1 < 0) {
               diffLen = -1;
            }
         }

         // Gain or no change: value1's digits follow the extended bar; on a gain the extra segment
         // and the signed difference, in style 5, follow after value1's digits.
         if (diffLen >= 0) {
            GfxUtil.drawDigitRow(g, (byte)1, value1, leftX + 2 + fillWidth + diffLen + 2, topY + 3, 2);
            if (diffLen > 0) {
               g.setColor(8502575);
               g.fillRect(leftX + 2 + fillWidth, topY, diffLen, 5);
               GfxUtil.drawDigitRow(g, (byte)5, value2 - value1, leftX + 2 + fillWidth + diffLen + 2 + MathUtil.digitCount(value1) * GfxUtil.digitWidthBlue + 1, topY + 3, 2);
            }
         } else if (diffLen < 0) {
            GfxUtil.drawDigitRow(g, (byte)1, value1, leftX + 2 + fillWidth + 2, topY + 3, 2);
            short negLen = (short)Math.abs(diffLen);
            g.setColor(14166056);
            g.fillRect(leftX + 2 + fillWidth - negLen, topY, negLen, 5);
            GfxUtil.drawDigitRow(g, (byte)6, value2 - value1, leftX + 2 + fillWidth + 2 + MathUtil.digitCount(value1) * GfxUtil.digitWidthBlue + 1, topY + 3, 2);
         }
      } else {
         GfxUtil.drawDigitRow(g, (byte)1, value1, leftX + 2 + fillWidth + 2, topY + 3, 2);
      }

   }

   public static void drawTopBar(Graphics g, byte type) {
      // Places the orbs in the lower-left and lower-right corners, 3 px in, anchored at their
      // bottom edges.
      drawOrbs(g, type, 3, GameCanvas.instance.screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM, GameCanvas.instance.screenWidth - 3, GameCanvas.instance.screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);
   }

   /**
    * Type codes: 1 left only; 2 right with frame 2; 3 right with frame 1; 4 left plus right frame
    * 2; 5 left plus right frame 1; any other draws nothing.
    */
   private static void drawOrbs(Graphics g, byte type, int leftX, int leftY, int leftAnchor, int rightX, int rightY, int rightAnchor) {
      orbImage = GfxUtil.loadImage(orbImage, "/sys/or.png", 1, true);
      if (type == 1 || type == 4 || type == 5) {
         MathUtil.drawImageFrame(g, orbImage, orbImage.getWidth() / 3, orbImage.getHeight(), 0, leftX, leftY, leftAnchor);
      }

      if (type == 2 || type == 4) {
         MathUtil.drawImageFrame(g, orbImage, orbImage.getWidth() / 3, orbImage.getHeight(), 2, rightX, rightY, rightAnchor);
      }

      if (type == 3 || type == 5) {
         MathUtil.drawImageFrame(g, orbImage, orbImage.getWidth() / 3, orbImage.getHeight(), 1, rightX, rightY, rightAnchor);
      }

   }

   public static int getOrbHeight() {
      orbImage = GfxUtil.loadImage(orbImage, "/sys/or.png", 1, true);
      return orbImage.getHeight();
   }

   public static int getPanelHeight() {
      // Same value the constructor starts rowHeight from, without its line-height minimum.
      return getOrbHeight() + 10;
   }

   public static void drawTwoLabels(Graphics g, byte type, String leftText, String rightText) {
      // Passes type 4 to drawLabelPair, so both texts are drawn, bottom-anchored 3 px in from the
      // lower corners.
      drawLabelPair(g, (byte)4, leftText, rightText, 3, GameCanvas.instance.screenHeight - 3, GameCanvas.instance.screenWidth - 3, GameCanvas.instance.screenHeight - 3);
   }

   /**
    * Type 1 draws the left text, 2 the right text, 4 both; other values draw nothing.
    */
   public static void drawLabelPair(Graphics g, byte type, String leftText, String rightText, int leftX, int leftY, int rightX, int rightY) {
      g.setColor(13224393);
      if (type == 1 || type == 4) {
         g.drawString(leftText, leftX, leftY, Graphics.LEFT | Graphics.BOTTOM);
      }

      if (type == 2 || type == 4) {
         g.drawString(rightText, rightX, rightY, Graphics.RIGHT | Graphics.BOTTOM);
      }

   }

   public static void drawButton(Graphics g, int x, int y, int w, int h, boolean highlight) {
      int outline = 6123136;
      // Highlight changes only the outline colour; the fill is the same.
      if (highlight) {
         outline = 12779331;
      }

      g.setColor(1055008);
      g.fillRect(x, y, w, h);
      g.setColor(outline);
      GfxUtil.drawFrame(g, x, y, w, h);
   }

   public static Image pickImage(Image optionA, Image optionB, boolean preferA) {
      // optionA is returned whenever optionB is null, whatever preferA says.
      if (optionB != null) {
         return preferA ? optionA : optionB;
      } else {
         return optionA;
      }
   }

   public static void drawCenteredTitle(Graphics g, String title) {
      // Vertically centres one text line inside the header band from getHeaderHeight.
      GfxUtil.drawText(g, title, GameCanvas.instance.screenWidth / 2, (getHeaderHeight() - MathUtil.lineHeight) / 2, 12779331, 3491679, Graphics.HCENTER | Graphics.TOP);
   }

   public static byte getHeaderHeight() {
      if (titleHeight == 0) {
         // 60 px on screens 320 tall or more, scaled down below that: a 240 px screen gives 45. It
         // is then raised to at least one line.
         titleHeight = (byte)scaleByHeight(60);
         if (titleHeight < MathUtil.lineHeight) {
            titleHeight = (byte)MathUtil.lineHeight;
         }
      }

      return titleHeight;
   }

   public static int getListWidth(int margin) {
      // 80 px on screens 240 wide or more, otherwise scaled: 176 wide gives 80 * 176 / 240 = 58.
      return GameCanvas.instance.screenWidth < 240 ? 80 * GameCanvas.instance.screenWidth / 240 : 80;
   }

   public static int scaleByHeight(int value) {
      // Only shrinks: values are scaled by height / 320 on shorter screens and left as they are
      // otherwise.
      return GameCanvas.instance.screenHeight < 320 ? value * GameCanvas.instance.screenHeight / 320 : value;
   }

   public static void setScreen(byte screenId) {
      // Set before the screen is built, so the new screen's paintTitle picks up the matching
      // title.
      screenType = screenId;
      if (screenId == 0) {
         currentScreen = new EquipScreen();
      } else if (screenId == 1) {
         currentScreen = new ItemBagScreen();
      } else if (screenId == 2) {
         currentScreen = new TaskPanel();
      } else if (screenId == 3) {
         currentScreen = new MainMenuScreen2();
      } else if (screenId == 4) {
         currentScreen = new PurchaseScreen();
      } else if (screenId == 5) {
         currentScreen = new MainMenuScreen();
      } else {
         boolean hasModifiable;
         // The modify screen opens only if some weapon (type 0, cast to Unit) has weaponType other
         // than 1. Team equips are checked first, then the bag. teamEquips entries must not be
         // null. On the early return, screenType has already been changed and the mode has not.
         if (screenId == 6) {
            hasModifiable = false;
            byte i = 0;
            if (SaveManager.teamEquips != null) {
               for (byte j = 0; j < SaveManager.teamEquips.length; j++) {
                  if (SaveManager.teamEquips[j].category == 0 && ((Unit)SaveManager.teamEquips[j]).weaponType != 1) {
                     hasModifiable = true;
                     break;
                  }
               }
            }

            if (!hasModifiable) {
               // Bag slots may be empty, so each is null-checked before its category is read.
               for (i = 0; i < SaveManager.player.equipSlots.length; i++) {
                  if (SaveManager.player.equipSlots[i] != null && SaveManager.player.equipSlots[i].category == 0 && ((Unit)SaveManager.player.equipSlots[i]).weaponType != 1) {
                     hasModifiable = true;
                     break;
                  }
               }
            }

            if (!hasModifiable) {
               MessageBox.showLoading("Tidak ada senjata di tas yang bisa dimodifikasi!");
               return;
            }

            currentScreen = new WeaponModifyScreen();
         } else if (screenId == 10) {
            currentScreen = new MapScreen();
         } else if (screenId == 11) {
            currentScreen = new ChallengeManager();
         }
      }

      // subState 1 hands the game screen over to the menu; the right soft key is remapped for it.
      GameCanvas.instance.gameScreen.subState = 1;
      GameCanvas.setRightButtonKey(KeyMap.softRightCode);
   }

   public static void openEditScreen(byte shopType, int itemIndex, byte shopMode) {
      screenType = 7;
      // screenType 7 gives the shop title; itemIndex is narrowed to a byte.
      currentScreen = new ShopPanel(shopType, (byte)itemIndex, shopMode);
      GameCanvas.instance.gameScreen.subState = 1;
      GameCanvas.setRightButtonKey(KeyMap.softRightCode);
   }

   public static void openTradeScreen(byte primaryId) {
      screenType = 4;
      currentScreen = new PurchaseScreen(primaryId);
      // Unlike setScreen, subState is not set here; suppressReset makes the matching closeScreen
      // leave it alone too.
      suppressReset = true;
      GameCanvas.setRightButtonKey(KeyMap.softRightCode);
   }

   public static void closeScreen() {
      // suppressReset lasts for one close: it is cleared here and then again in resetScreen.
      if (suppressReset) {
         suppressReset = false;
      } else {
         GameCanvas.instance.gameScreen.subState = 0;
      }

      resetScreen();
      GameCanvas.setRightButtonKey(Canvas.KEY_NUM3);
   }

   public static void paintScreen(Graphics g) {
      if (currentScreen != null) {
         g.setColor(858407);
         // Clears the whole screen before the screen paints, so screens need not paint their own
         // background.
         g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
         currentScreen.paint(g);
      }

   }

   public static void sendKey(int keyCode) {
      if (currentScreen != null) {
         currentScreen.handleKey(keyCode);
      }

   }

   public static void resetScreen() {
      currentScreen = null;
      // Dropping the cache makes drawIcon reload icons for the next screen.
      iconCache = null;
      hubSelection = 0;
      screenType = 0;
      suppressReset = false;
      GfxUtil.playSound((byte)2);
   }

   public static void loadMusicImages() {
      musicShowImage = GfxUtil.loadImage(null, "/sys/setmusicshow.png", 2, true);
      musicHiddenImage = GfxUtil.loadImage(null, "/sys/setmusichidden.png", 2, true);
      musicKnobImage = GfxUtil.loadImage(null, "/sys/setmusicpos.png", 2, true);
      musicMargin = 10;
      // Rows span the screen minus a 10 px margin each side; the slider starts at the horizontal
      // centre.
      musicWidth = GameCanvas.instance.screenWidth - (musicMargin << 1);
      musicTop = getHeaderHeight();
      musicRowHeight = Math.max(MathUtil.lineHeight, musicShowImage.getHeight()) + 10;
      musicTextX = musicMargin + 10;
      musicCenterX = GameCanvas.instance.screenWidth / 2;
      musicCenterY = musicTop + musicRowHeight / 2;
      // Rows are 5 px apart: the row-1 offset is musicRowStep, and row 0 sits at musicTop.
      musicRowStep = musicRowHeight + 5;
   }

   public static void drawMusicPanel(Graphics g) {
      byte lastLevel = 0;

      for(byte row = 0; row <= 1; ++row) {
         // A disallowed row is skipped but the other row keeps its own offset, so row 1 never
         // moves up.
         if ((row != 0 || ItemData.musicAllowed) && (row != 1 || ItemData.soundAllowed)) {
            String label = "";
            String stateText = "";
            int stateColor = 0;
            byte volume = 0;
            int rowTop = row * musicRowStep;
            if (row == 0) {
               label = "Musik";
               volume = SaveManager.musicVolume;
               stateText = SaveManager.musicOn ? "Nyala" : "Mati";
               stateColor = SaveManager.musicOn ? 0x00ff00 : 16711680;
            } else if (row == 1) {
               label = "Efek Suara";
               volume = SaveManager.soundVolume;
               stateText = SaveManager.sfxOn ? "Nyala" : "Mati";
               stateColor = SaveManager.sfxOn ? 0x00ff00 : 16711680;
            }

            // lastLevel takes the selected row's volume; if that row is hidden it stays 0.
            if (row == musicSel) {
               lastLevel = volume;
            }

            drawButton(g, musicMargin, musicTop + rowTop, musicWidth, musicRowHeight, row == musicSel);
            if (row == musicSel) {
               g.setColor(16777215);
            } else {
               g.setColor(6456990);
            }

            g.drawString(label, musicTextX, musicCenterY - MathUtil.lineHeight / 2 + rowTop, Graphics.LEFT | Graphics.TOP);
            g.drawImage(musicHiddenImage, musicCenterX, musicCenterY + rowTop, Graphics.LEFT | Graphics.VCENTER);
            // Volume is a percentage: an 80 px slider at volume 50 shows its first 40 px, clipped
            // over the hidden image.
            int visibleWidth = musicShowImage.getWidth() * volume / 100;
            GfxUtil.pushClip(g, musicCenterX, musicCenterY + rowTop - musicShowImage.getHeight() / 2, visibleWidth, musicShowImage.getHeight());
            g.drawImage(musicShowImage, musicCenterX, musicCenterY + rowTop, Graphics.LEFT | Graphics.VCENTER);
            GfxUtil.popClip(g);
            // The knob moves volume / 2 px from the slider start.
            g.drawImage(musicKnobImage, musicCenterX + volume / 2, musicCenterY + rowTop, Graphics.LEFT | Graphics.VCENTER);
            g.setColor(stateColor);
            g.drawString(stateText, musicCenterX + musicShowImage.getWidth() + 5, musicCenterY - MathUtil.lineHeight / 2 + rowTop, Graphics.LEFT | Graphics.TOP);
         }
      }

      // Holding a key changes the level by 2 on each paint, so volume changes happen while
      // painting.
      if (GameCanvas.isKeyDown(Canvas.LEFT)) {
         if (lastLevel > 0) {
            lastLevel = (byte)(lastLevel - 2);
         }
      } else if (GameCanvas.isKeyDown(Canvas.RIGHT) && lastLevel < 100) {
         lastLevel = (byte)(lastLevel + 2);
      }

      // Music changes go through setMusicVolume and only when the level differs; the sound level
      // is written straight back.
      if (musicSel == 0) {
         if (SaveManager.musicVolume != lastLevel) {
            GameCanvas.setMusicVolume(lastLevel);
         }
      } else if (musicSel == 1) {
         SaveManager.soundVolume = lastLevel;
      }

   }

   public static void handleMusicKey(int keyCode) {
      // Select or fire toggles on/off for the selected row; music also calls resumeMusic after its
      // toggle.
      if (keyCode == KeyMap.softLeftCode || keyCode == Canvas.FIRE) {
         if (musicSel == 0) {
            SaveManager.musicOn = !SaveManager.musicOn;
            GameCanvas.resumeMusic();
         } else if (musicSel == 1) {
            SaveManager.sfxOn = !SaveManager.sfxOn;
         }
      } else if (keyCode == Canvas.UP || keyCode == Canvas.DOWN) {
         // Moving between rows is only possible when both rows are shown.
         if (!ItemData.musicAllowed || !ItemData.soundAllowed) {
            return;
         }

         musicSel = (byte)GfxUtil.advanceFrame(musicSel, 0, 1, keyCode, true);
      }

   }

   /**
    * Clears all settings-page state, including the selection, so the next load starts on the music
    * row.
    */
   public static void unloadMusicImages() {
      musicShowImage = null;
      musicHiddenImage = null;
      musicKnobImage = null;
      musicMargin = 0;
      musicTop = 0;
      musicWidth = 0;
      musicRowHeight = 0;
      musicTextX = 0;
      musicCenterX = 0;
      musicCenterY = 0;
      musicRowStep = 0;
      musicSel = 0;
   }

   public static void loadHelp() {
      String raw = MathUtil.readText("/data/help.txt", true);
      // Entries between the help: and helpEnd markers, split on tabs: column 0 is a title, column
      // 1 its body.
      String[][] data = MathUtil.parseTable(raw, "help:", "helpEnd", null, "\t");

      for(byte i = 0; i < data.length; ++i) {
         // Entries are appended to the existing arrays, so resetHelp must run before loading again
         // or titles repeat.
         helpTitles = MathUtil.append(helpTitles, data[i][0]);
         helpBodies = MathUtil.append(helpBodies, data[i][1]);
      }

      int top = getHeaderHeight();
      // The page fills the space between the header band and a bottom bar of panel height.
      int height = GameCanvas.instance.screenHeight - getHeaderHeight() - (getOrbHeight() + 10);
      helpList = new ScrollList((byte)1, 15, top, GameCanvas.instance.screenWidth - 30, height, 5, MathUtil.lineHeight + 10, Graphics.HCENTER | Graphics.TOP);
      helpList.addTexts(helpTitles);
      helpText = new TextBox((byte)1, 15, top, GameCanvas.instance.screenWidth - 30, height, 5);
   }

   public static void drawHelp(Graphics g) {
      if (helpState == 0) {
         helpList.drawList(g);
      } else if (helpState == 1) {
         // The list cursor picks both the title shown here and the body set in handleHelpKey.
         drawCenteredTitle(g, helpTitles[helpList.getCursor()]);
         helpText.paint(g);
         helpText.update();
      }

   }

   public static void handleHelpKey(int keyCode) {
      if (helpState == 0) {
         // Select or fire loads the chosen body, splitting lines on "|", and switches to the text
         // view.
         if (keyCode == KeyMap.softLeftCode || keyCode == Canvas.FIRE) {
            helpText.setText(helpBodies[helpList.getCursor()], "|", Graphics.LEFT | Graphics.TOP, 16777215);
            helpState = 1;
            return;
         }

         helpList.handleKey(keyCode, true);
      } else if (helpState == 1 && keyCode == KeyMap.softRightCode) {
         helpState = 0;
         helpText.clear();
      }

   }

   public static void resetHelp() {
      // Nulls the arrays so that the next loadHelp starts from empty lists.
      helpState = 0;
      helpList = null;
      helpText = null;
      helpTitles = null;
      helpBodies = null;
   }

   public static boolean isHelpList() {
      return helpState == 0;
   }
}
