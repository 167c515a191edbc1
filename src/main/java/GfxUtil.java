/*
 * Static drawing and helper routines for a MIDP game: digit-strip number drawing, outlined text,
 * translucent rectangle fills, panels and circles, and conversions between direction codes and
 * angles. Translucent fills go through a cache of 16x16 RGB tiles held in three parallel arrays
 * that fillAlphaRect grows together and clearAlphaCache drops together. clipStack holds saved clip
 * rectangles, so every pushClip must be matched by a later popClip. The digit sheets are null
 * until loadCommonImages runs, so the digit drawing methods depend on it running first. GameConfig
 * flags choose between translucent images and solid shapes, and between outlined and plain text.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxUtil {
   // Maps direction codes to angles in degrees.
   private static final short[][] directionAngles = new short[][] {{0, 90}, {1, 270}, {2, 180}, {3, 0}, {4, 135}, {5, 315}, {6, 225}, {7, 45}};
   // Cache of 16x16 translucent tiles, keyed by color and alpha percent.
   private static int[] alphaColors;
   /**
    * Parallel to alphaColors and alphaTiles: entry i of each array describes the same tile, so all
    * three must grow together and be cleared together.
    */
   private static byte[] alphaLevels;
   /**
    * Grows by one element per new color and alpha pair; a missing pair is rebuilt on demand after
    * clearAlphaCache.
    */
   private static Image[] alphaTiles;
   // Saved clip rectangles for pushClip/popClip.
   private static int[][] clipStack;

   /**
    * Goes through drawRegion over the full image so a transform can be applied; the anchor is
    * applied to the transformed image.
    */
   public static void drawImageRegion(Graphics g, Image image, int transform, int x, int y, int anchor) {
      g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
   }

   /**
    * Reads the device's local calendar at call time.
    */
   public static String getTimeStamp() {
      Calendar now = Calendar.getInstance();
      // Month is zero-based, hence +1. The year keeps three digits, so 2024 prints as 24, and no field is
      // zero-padded.
      return new StringBuffer().append(now.get(Calendar.YEAR) % 1000).append("/").append(now.get(Calendar.MONTH) + 1).append("/").append(now.get(Calendar.DAY_OF_MONTH)).append(" ").append(now.get(Calendar.HOUR_OF_DAY)).append(":").append(now.get(Calendar.MINUTE)).append(":").append(now.get(Calendar.SECOND)).toString();
   }

   /**
    * Keys 1, 2 and 42 step back and keys 5, 6 and 35 step forward; any other key returns frame
    * unchanged, and reserved is not read. With wrap, stepping back from 0 lands on lastFrame and
    * stepping forward from lastFrame lands on 0; without wrap the frame stays at the end. For
    * example, frame 0, lastFrame 4, key 1 and wrap true give 4.
    */
   public static int advanceFrame(int frame, int reserved, int lastFrame, int key, boolean wrap) {
      switch(key) {
         case 1:
         case 2:
         case 42:
            if(frame > 0) {
               --frame;
            } else if(wrap) {
               frame = lastFrame;
            }
            break;
         case 5:
         case 6:
         case 35:
            if(frame < lastFrame) {
               ++frame;
            } else if(wrap) {
               frame = 0;
            }
      }

      return frame;
   }

   /**
    * The result is in min..max inclusive. For min 3 and max 5 the span is 3, the remainder is 0..2
    * and the result is 3..5. When max is min - 1 the divisor is zero and % throws
    * ArithmeticException.
    */
   public static int randomInRange(int min, int max) {
      return min + Math.abs(GameCanvas.random.nextInt()) % (max - min + 1);
   }

   /**
    * Returns fixed-point {radius*cos, radius*sin} for an angle in degrees. Only one 360 is added,
    * so an angle below -360 stays negative when it is converted.
    */
   public static long[] polarToFixed(int angle, int radius) {
      if(angle < 0) {
         angle += 360;
      }

      long radians = FixedMath.toRadians(FixedMath.fromInt(angle));
      long magnitude = FixedMath.fromInt(radius);
      long dx = FixedMath.multiply(magnitude, FixedMath.cos(radians));
      long dy = FixedMath.multiply(magnitude, FixedMath.sin(radians));
      // Caps each component at the radius on the positive side only; negative components are kept
      // as computed.
      if(dx > magnitude) {
         dx = magnitude;
      }

      if(dy > magnitude) {
         dy = magnitude;
      }

      return new long[]{dx, dy};
   }

   /**
    * Returns the top-left point at which content of the given size sits inside the area at (x, y).
    * LEFT and TOP are tested first, so they win when several flags are set, and an axis with no
    * flag stays 0. For example, content 20 wide in an area 100 wide at x 10 with HCENTER gives 10
    * + 80 / 2 = 50. Each value is cast to short and so keeps 16 bits.
    */
   public static int[] computeAlignedOffset(int contentWidth, int contentHeight, int x, int y, int areaWidth, int areaHeight, int anchor) {
      int[] offset = new int[2];
      if((anchor & Graphics.LEFT) == Graphics.LEFT) {
         offset[0] = (short)x;
      } else if((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
         offset[0] = (short)(x + (areaWidth - contentWidth) / 2);
      } else if((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
         offset[0] = (short)(x + (areaWidth - contentWidth));
      }

      if((anchor & Graphics.TOP) == Graphics.TOP) {
         offset[1] = (short)y;
      } else if((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
         offset[1] = (short)(y + (areaHeight - contentHeight) / 2);
      } else if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
         offset[1] = (short)(y + (areaHeight - contentHeight));
      }

      return offset;
   }

   /**
    * fillColor and lineColor are not read; both colors in the ring branch are fixed.
    */
   public static void drawImageOrBar(Graphics g, Image image, int x, int y, int innerRadius, int outerRadius, int fillColor, int lineColor) {
      // With alphaFill the prebuilt image is drawn centered and the radii are ignored.
      // Otherwise a green disc of outerRadius is drawn with a black disc of innerRadius over it,
      // which leaves a ring.
      if(GameConfig.alphaFill) {
         if(image != null) {
            g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
         }
      } else {
         g.setColor(65280);
         fillCircle(g, x, y, outerRadius);
         g.setColor(0);
         fillCircle(g, x, y, innerRadius);
      }

   }

   /**
    * Returns image unchanged unless alphaFill is on and image is null. In that case it builds a
    * new image at 70 percent opacity, which is alpha 70 * 255 / 100 = 178. color and alpha are not
    * read, and nothing is cached, so the caller must keep the result or a new image is built on
    * every call.
    */
   public static Image getOrCreateImage(Image image, int width, int height, int color, int alpha) {
      return GameConfig.alphaFill && image == null?createAlphaImage(width, height, 65280, 70):image;
   }

   // Tiles the image over the given rectangle, clipped to it.
   private static void drawTiled(Graphics g, int x, int y, int width, int height, Image tile) {
      // A null tile draws nothing and leaves the clip untouched.
      if(tile != null) {
         pushClip(g, x, y, width, height);
         // Rows and columns round up so the last partial tile is drawn; the pushed clip cuts off
         // the overhang. For example, height 40 with 16-pixel tiles gives 2 rows plus a remainder
         // of 8, so 3 rows.
         int rows = height / tile.getHeight();
         if(height % tile.getHeight() != 0) {
            ++rows;
         }

         int columns = width / tile.getWidth();
         if(width % tile.getWidth() != 0) {
            ++columns;
         }

         for(int row = 0; row < rows; ++row) {
            for(int column = 0; column < columns; ++column) {
               g.drawImage(tile, x + column * tile.getWidth(), y + row * tile.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
         }

         // Restores the clip that was active before this method's pushClip, so it has to run after
         // all the tiles are drawn.
         popClip(g);
      }

   }

   /**
    * Passes color as both the outlined and the plain color, so the text color is the same
    * whichever way GameConfig.outline is set.
    */
   public static void drawText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
      drawTextColored(g, text, x, y, color, outlineColor, color, anchor);
   }

   // The text in outlineColor at the four one-pixel offsets, then in color over them.
   private static void drawOutlinedString(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
      g.setColor(outlineColor);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      // Leaves the Graphics color set to color once the method returns.
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   // A width x height image of rgb at alphaPercent opacity.
   private static Image createAlphaImage(int width, int height, int rgb, int alphaPercent) {
      // Packs ARGB with the alpha byte in the top 8 bits, using integer division, so 70 percent
      // gives 178. rgb must fit in 24 bits or the addition carries into the alpha byte.
      int[] pixels = new int[width * height];
      for(int pixel = 0; pixel < pixels.length; ++pixel) {
         pixels[pixel] = (alphaPercent * 255 / 100 << 24) + rgb;
      }

      return Image.createRGBImage(pixels, width, height, true);
   }

   /**
    * Draws value with the digit strip sheet: frames 0..9 are the digits and a negative value
    * starts with frame 10. The horizontal part of anchor places the whole number.
    */
   private static void drawNumber(Graphics g, int value, int x, int y, Image sheet, byte frameWidth, byte frameHeight, int anchor) {
      String digits = String.valueOf(Math.abs(value));
      // Adds a cell for the sign frame; -42 has the digits "42" and is 3 * frameWidth wide, so
      // HCENTER moves x left by half of that.
      int width = (digits.length() + (value < 0 ? 1 : 0)) * frameWidth;
      if((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
         x -= width / 2;
      } else if((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
         x -= width;
      }

      // Keeps only the vertical anchor bits and forces LEFT, because x has already been moved to
      // the left edge of the whole number.
      int frameAnchor = anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM) | Graphics.LEFT;
      if(value < 0) {
         MathUtil.drawImageFrame(g, sheet, frameWidth, frameHeight, 10, x, y, frameAnchor);
         x += frameWidth;
      }

      for(int i = 0; i < digits.length(); ++i) {
         // The character minus '0' picks frame 0..9 on the sheet.
         MathUtil.drawImageFrame(g, sheet, frameWidth, frameHeight, digits.charAt(i) - '0', x + i * frameWidth, y, frameAnchor);
      }
   }

   /**
    * With outline on, color fills the glyphs and plainColor is not used; with outline off, only
    * plainColor is used, and the text is drawn once instead of five times.
    */
   public static void drawTextColored(Graphics g, String text, int x, int y, int color, int outlineColor, int plainColor, int anchor) {
      if(GameConfig.outline) {
         drawOutlinedString(g, text, x, y, color, outlineColor, anchor);
      } else {
         g.setColor(plainColor);
         g.drawString(text, x, y, anchor);
      }

   }

   /**
    * With alphaFill on, the method looks for a cached tile whose color and percent match exactly
    * and builds and caches one if none matches. With alphaFill off it fills a solid rectangle and
    * ignores alphaPercent.
    */
   public static void fillAlphaRect(Graphics g, int x, int y, int width, int height, int color, int alphaPercent) {
      if(GameConfig.alphaFill) {
         Image tile = null;

         for(byte index = 0; alphaTiles != null && index < alphaTiles.length; ++index) {
            if(alphaColors[index] == color && alphaLevels[index] == alphaPercent) {
               tile = alphaTiles[index];
               break;
            }
         }

         if(tile == null) {
            int alpha;
            // Only percents that map into 0..255 are accepted: 50 gives 127 and 100 gives 255,
            // while a negative percent fails. On failure a message is logged and tile stays null,
            // so drawTiled draws nothing.
            if((alpha = alphaPercent * 255 / 100) >= 0 && alpha <= 255) {
               // 256 pixels, one 16x16 tile.
               int[] pixels = new int[256];

               for(int pixel = 0; pixel < pixels.length; ++pixel) {
                  pixels[pixel] = (alpha << 24) + color;
               }

               // Builds one 16x16 tile per color and alpha pair, and drawTiled repeats it
               // to fill any size.
               tile = Image.createRGBImage(pixels, 16, 16, true);
               // The color and the level are appended at the same new index as the tile below,
               // which keeps lookups by index aligned.
               alphaColors = MathUtil.append(alphaColors, color);
               alphaLevels = MathUtil.append(alphaLevels, alphaPercent);
               Image[] tiles;
               // The first tile creates the array; each later tile copies the whole array into a
               // new one that is one element longer.
               if(alphaTiles == null) {
                  tiles = new Image[1];
                  tiles[0] = tile;
               } else {
                  tiles = new Image[alphaTiles.length + 1];
                  System.arraycopy(alphaTiles, 0, tiles, 0, alphaTiles.length);
                  tiles[tiles.length - 1] = tile;
               }

               alphaTiles = tiles;
               // Logs the new cache size.
               System.out.println(new StringBuffer().append("创建透明图片，当前图块数量:").append(alphaTiles.length).toString());
            } else {
               System.out.println("透明质参数错误！");
            }
         }

         // Runs both for a cached tile and for one just built.
         drawTiled(g, x, y, width, height, tile);
      } else {
         g.setColor(color);
         g.fillRect(x, y, width, height);
      }

   }

   /**
    * All three arrays are dropped together, and the null check on alphaTiles in the lookup loop
    * handles the empty state.
    */
   public static void clearAlphaCache() {
      alphaColors = null;
      alphaLevels = null;
      alphaTiles = null;
   }

   /**
    * Saves the current clip as {x, y, width, height} on top of the stack. Graphics.setClip
    * replaces the clip rather than intersecting it, so a nested push can reach outside the outer
    * clip.
    */
   public static void pushClip(Graphics g, int x, int y, int width, int height) {
      clipStack = MathUtil.append(clipStack, new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
      g.setClip(x, y, width, height);
   }

   /**
    * Restores the most recently saved clip and removes it. With no saved clip it only logs a
    * message and leaves the current clip as it is.
    */
   public static void popClip(Graphics g) {
      if(clipStack != null) {
         g.setClip(clipStack[clipStack.length - 1][0], clipStack[clipStack.length - 1][1], clipStack[clipStack.length - 1][2], clipStack[clipStack.length - 1][3]);
         clipStack = MathUtil.removeAt(clipStack, clipStack.length - 1);
      } else {
         System.out.println("有未设置的Clip恢复！ ");
      }

   }

   /**
    * drawRect covers width + 1 pixels, so subtracting one makes the outline exactly width by
    * height.
    */
   public static void drawFrame(Graphics g, int x, int y, int width, int height) {
      g.drawRect(x, y, width - 1, height - 1);
   }

   /**
    * Same one-pixel adjustment as drawFrame, with arc used for both corner dimensions.
    */
   private static void drawRoundFrame(Graphics g, int x, int y, int width, int height, int arc) {
      g.drawRoundRect(x, y, width - 1, height - 1, arc, arc);
   }

   public static void drawRing(Graphics g, int centerX, int centerY, int radius) {
      // The box starts one pixel up and left of centerX-radius, unlike fillCircle, so a
      // ring and a disc of the same radius are off by one pixel.
      g.drawArc(centerX - radius - 1, centerY - radius - 1, radius << 1, radius << 1, 0, 360);
   }

   /**
    * The bounding box is centered, so center 50 and radius 10 give a box from 40 to 60.
    */
   private static void fillCircle(Graphics g, int centerX, int centerY, int radius) {
      g.fillArc(centerX - radius, centerY - radius, radius << 1, radius << 1, 0, 360);
   }

   /**
    * Treats the point as a zero-size rectangle {x, y, 0, 0}; whether that counts as a hit on an
    * edge depends on MathUtil.intersects. Coordinates are cast to short.
    */
   public static boolean isPointInRects(int x, int y, short[] rects) {
      return GfxUtil.rectsOverlap(new short[]{(short)x, (short)y, 0, 0}, rects);
   }

   /**
    * Both arrays are packed as x, y, width, height groups, and a trailing group shorter than four
    * is skipped: a length of 7 is checked only at index 0. A null array gives false. The break
    * exits only the inner loop, but once overlap is true it stays true.
    */
   public static boolean rectsOverlap(short[] first, short[] second) {
      boolean overlap = false;
      if(first != null && second != null) {
         for(byte i = 0; i < first.length - 3; i = (byte)(i + 4)) {
            for(byte j = 0; j < second.length - 3; j = (byte)(j + 4)) {
               if(MathUtil.intersects(first[i], first[i + 1], first[i + 2], first[i + 3], second[j], second[j + 1], second[j + 2], second[j + 3])) {
                  overlap = true;
                  break;
               }
            }
         }
      }

      return overlap;
   }

   /**
    * Linear lookup in directionAngles; an unknown code returns 0, the same angle as code 3.
    */
   public static int angleOfDirection(byte direction) {
      for(int i = 0; i < directionAngles.length; ++i) {
         if(directionAngles[i][0] == direction) {
            return directionAngles[i][1];
         }
      }

      return 0;
   }

   /**
    * Snaps to the nearest step and maps the result back to a code. For example, 100 with fourWay
    * gives step 90, 145 - 55 = 90, which is code 0; 350 in eight-way mode gives 372 - 12 = 360,
    * which becomes 0 and code 3. A negative angle can snap to a negative value such as -45 that
    * matches no row, and the result is 0.
    */
   public static byte directionFromAngle(int angle, boolean fourWay) {
      byte direction = 0;
      byte step = (byte)(fourWay?90:45);
      // Round to the nearest multiple of the step.
      int rounded = angle + step / 2;
      int snapped = (rounded - rounded % step) % 360;

      for(int i = 0; i < directionAngles.length; ++i) {
         if(directionAngles[i][1] == snapped) {
            direction = (byte)directionAngles[i][0];
            break;
         }
      }

      return direction;
   }

   /**
    * Cell sizes of each digit-strip sheet: drawNumber advances by the width for each character,
    * and drawDigitRow uses the green and red widths as the gap after the leading frame.
    */
   public static byte digitWidthBlue = 6;
   public static byte digitHeightBlue = 8;
   private static byte digitWidthBlue2 = 9;
   private static byte digitHeightBlue2 = 10;
   public static byte digitWidthEle = 10;
   private static byte digitHeightEle = 15;
   public static byte digitWidthEle2 = 14;
   public static byte digitHeightEle2 = 17;
   public static byte digitWidthGreen = 7;
   private static byte digitHeightGreen = 8;
   private static byte digitWidthRed = 7;
   private static byte digitHeightRed = 8;
   /**
    * Null until loadCommonImages sets them; a file that fails to load leaves its field null.
    */
   private static Image numBlue;
   private static Image numEle;
   private static Image numEle2;
   private static Image numGreen;
   private static Image numRed;
   private static Image numBlue2;

   /**
    * Loads the six digit sheets and then runs the preload routines of other classes in this order.
    */
   public static void loadCommonImages() {
      numBlue = loadImage((Image)null, "/sys/num_blue.png", 1, true);
      numBlue2 = loadImage((Image)null, "/sys/num_blue2.png", 1, true);
      numEle = loadImage((Image)null, "/sys/num_ele.png", 1, true);
      numEle2 = loadImage((Image)null, "/sys/num_ele2.png", 1, true);
      numGreen = loadImage((Image)null, "/sys/num_green.png", 1, true);
      numRed = loadImage((Image)null, "/sys/num_red.png", 1, true);
      GameCanvas.loadImages();
      BattleUnit.loadResources();
      BattleHud.preloadButton();
      Player.preload();
      BattleActor.preloadBloodEffect();
      loadAnimation((Animation)null, "/battle/taskIcon.av", 1, true);
      GameScene.loadImages();
   }

   /**
    * A negative value is drawn alone and gets its sign from drawNumber's frame 10; a value of zero
    * or more gets frame 11 first.
    */
   public static void drawDigitRow(Graphics g, byte type, int value, int x, int y, int anchor) {
      if(value < 0) {
         // LEFT | VCENTER is always used here; the anchor argument is not read.
         drawDigitsByType(g, type, value, x, y, Graphics.LEFT | Graphics.VCENTER);
      } else {
         // shift stays 0 for types other than 5 and 6, so for those types the digits also start at
         // x.
         byte shift = 0;
         if(type == 5) {
            shift = digitWidthGreen;
         } else if(type == 6) {
            shift = digitWidthRed;
         }

         // Frame 11 is drawn before the digits.
         drawDigitsAt(g, type, 11, x, y, Graphics.LEFT | Graphics.VCENTER);
         drawDigitsByType(g, type, value, x + shift, y, Graphics.LEFT | Graphics.VCENTER);
      }
   }

   /**
    * Types 1 to 6 each select a sheet and its cell size; any other type draws nothing.
    */
   public static void drawDigitsByType(Graphics g, byte type, int value, int x, int y, int anchor) {
      if(type == 1) {
         drawNumber(g, value, x, y, numBlue, digitWidthBlue, digitHeightBlue, anchor);
      } else if(type == 2) {
         drawNumber(g, value, x, y, numBlue2, digitWidthBlue2, digitHeightBlue2, anchor);
      } else if(type == 3) {
         drawNumber(g, value, x, y, numEle, digitWidthEle, digitHeightEle, anchor);
      } else if(type == 4) {
         drawNumber(g, value, x, y, numEle2, digitWidthEle2, digitHeightEle2, anchor);
      } else if(type == 5) {
         drawNumber(g, value, x, y, numGreen, digitWidthGreen, digitHeightGreen, anchor);
      } else if(type == 6) {
         drawNumber(g, value, x, y, numRed, digitWidthRed, digitHeightRed, anchor);
      }

   }

   /**
    * Draws a single frame of the chosen sheet; type 2 and unknown types draw nothing.
    */
   public static void drawDigitsAt(Graphics g, byte type, int frame, int x, int y, int anchor) {
      if(type == 1) {
         MathUtil.drawImageFrame(g, numBlue, digitWidthBlue, digitHeightBlue, frame, x, y, anchor);
      } else if(type == 3) {
         MathUtil.drawImageFrame(g, numEle, digitWidthEle, digitHeightEle, frame, x, y, anchor);
      } else if(type == 4) {
         MathUtil.drawImageFrame(g, numEle2, digitWidthEle2, digitHeightEle2, frame, x, y, anchor);
      } else if(type == 5) {
         MathUtil.drawImageFrame(g, numGreen, digitWidthGreen, digitHeightGreen, frame, x, y, anchor);
      } else if(type == 6) {
         MathUtil.drawImageFrame(g, numRed, digitWidthRed, digitHeightRed, frame, x, y, anchor);
      }

   }

   /**
    * Loads only when no image is given. mode and required are not read. A null result is
    * logged, not thrown.
    */
   public static Image loadImage(Image image, String path, int mode, boolean required) {
      if(image == null && path != null && !path.equals("")) {
         byte[] data = MathUtil.readFile(path, true);
         if(data != null) {
            // Image.createImage throws IllegalArgumentException when the bytes do not decode as an
            // image.
            image = Image.createImage(data, 0, data.length);
         }
      }

      // Also logs when no image was given and path is null or empty.
      if(image == null) {
         CheatMenu.log(new StringBuffer().append("the img path : ").append(path).append(" is not found!!").toString());
      }

      return image;
   }

   /**
    * With onlyIfMissing false, a new animation always replaces the one passed in; with
    * onlyIfMissing true, one is loaded only when none was given. A failed loadData returns null
    * even when an animation was passed in, while a null or empty path returns the one passed in
    * unchanged.
    */
   public static Animation loadAnimation(Animation animation, String path, int mode, boolean onlyIfMissing) {
      if(onlyIfMissing && animation == null || !onlyIfMissing) {
         if(path != null && !path.equals("")) {
            animation = new Animation();
            if(!animation.loadData(path, "pics", mode)) {
               animation = null;
            }
         }
      }

      if(animation == null) {
         CheatMenu.log(new StringBuffer().append("the Ani path : ").append(path).append(" is not found!!").toString());
      }

      return animation;
   }

   /**
    * Styles 1 to 3 each draw a filled body with outline frames in fixed colors; any other style
    * draws nothing.
    */
   public static void drawPanel(Graphics g, int style, int x, int y, int width, int height) {
      if(style == 1) {
         g.setColor(2569285);
         g.fillRect(x + 1, y + 1, width - 2, height - 2);
         g.setColor(166874);
         // Draws a frame one pixel taller than the panel at the top and bottom, then the frame on
         // the exact bounds over it.
         drawFrame(g, x, y - 1, width, height + 2);
         g.setColor(14086655);
         drawFrame(g, x, y, width, height);
      } else if(style == 2) {
         g.setColor(166874);
         // A square frame inset 6 pixels at each side, drawn before the rounded body so that only
         // its top and bottom edges show past the body.
         drawFrame(g, x + 6, y - 1, width - 12, height + 2);
         g.setColor(2569285);
         g.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 12, 12);
         drawRoundFrame(g, x + 1, y + 1, width - 2, height - 2, 10);
         g.setColor(16777215);
         drawRoundFrame(g, x, y, width, height, 12);
      } else if(style == 3) {
         g.setColor(2569285);
         g.fillRect(x + 1, y + 1, width - 2, height - 2);
         // One outer frame and then two nested inner frames in a second color, each inset one more
         // pixel.
         g.setColor(1449254);
         drawFrame(g, x, y, width, height);
         g.setColor(16448250);
         drawFrame(g, x + 1, y + 1, width - 2, height - 2);
         drawFrame(g, x + 2, y + 2, width - 4, height - 4);
      }

   }

   /**
    * Returns a new array with the same contents; a null source is logged and gives null.
    */
   public static byte[] cloneBytes(byte[] source) {
      byte[] copy = null;
      if(source != null) {
         copy = new byte[source.length];
         System.arraycopy(source, 0, copy, 0, source.length);
      } else {
         System.out.println("cloneByteArray 复制源为空");
      }

      return copy;
   }

   /**
    * Same contract as cloneBytes, for short arrays.
    */
   public static short[] cloneShorts(short[] source) {
      short[] copy = null;
      if(source != null) {
         copy = new short[source.length];
         System.arraycopy(source, 0, copy, 0, source.length);
      } else {
         System.out.println("cloneShortArr 复制源为空");
      }

      return copy;
   }

   /**
    * Drops the saved clips without restoring any of them to a Graphics, then empties the tile
    * cache.
    */
   public static void resetAll() {
      clipStack = null;
      clearAlphaCache();
   }

   /**
    * Plays only while GameConfig.noCache is true; otherwise the call does nothing.
    */
   public static void playSound(byte soundId) {
      if(GameConfig.noCache) {
         GameCanvas.playSoundPlayer(GameCanvas.getSoundPlayer(soundId));
      }

   }

   /**
    * Returns a new array one element longer and leaves the input unchanged; a null animation is
    * appended like any other.
    */
   public static Animation[] appendAnimation(Animation[] animations, Animation animation) {
      if(animations == null) {
         Animation[] result = new Animation[1];
         result[0] = animation;
         return result;
      } else {
         Animation[] result = new Animation[animations.length + 1];
         System.arraycopy(animations, 0, result, 0, animations.length);
         result[result.length - 1] = animation;
         return result;
      }
   }

   /**
    * Returns null when the input is null or has only one element. Elements are shifted down in the
    * caller's own array, so [A, B, C] with index 0 leaves the input as [B, C, C] and returns [B,
    * C]. An index at or past the last element removes the last element.
    */
   public static Animation[] removeAnimation(Animation[] animations, int index) {
      if(animations != null && animations.length != 1) {
         for(int i = index; i < animations.length - 1; ++i) {
            animations[i] = animations[i + 1];
         }

         Animation[] result = new Animation[animations.length - 1];
         System.arraycopy(animations, 0, result, 0, animations.length - 1);
         return result;
      } else {
         return null;
      }
   }
}
