/*
 * Lays out Listable items in a one-column list or a grid and tracks a selection cursor over them.
 * The constructor derives the cell size, column and row counts and a box trimmed to whole cells,
 * then anchors the box with GfxUtil.computeAlignedOffset. handleKey moves the cursor; drawList
 * scrolls scrollTop so the cursor's row stays visible, draws the visible rows and shows arrows
 * when more rows lie above or below. drawScroll instead draws a horizontal strip centred on the
 * cursor: startScroll records a direction, and later drawScroll calls slide the strip until a
 * whole cell has passed, then commit the new cursor. The static accessors at the end give other
 * classes the private flags.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollList {
   private byte layoutType;
   private Image arrowImage;
   public short originX;
   public short originY;
   public short boxWidth;
   private short boxHeight;
   private short colGap;
   private short rowGap;
   public short cellWidth;
   public short cellHeight;
   public byte visibleRows;
   private byte columns;
   /**
    * Index of the first visible row, kept in step with the cursor by drawList.
    */
   private short scrollTop;
   private short cursor;
   private boolean focused;
   private boolean enabled;
   private boolean showCount;
   private boolean keepVisible;
   private Listable[] items;
   /**
    * Zero while idle; otherwise the Canvas.LEFT or Canvas.RIGHT direction of a slide in progress.
    */
   private byte pendingDir;
   /**
    * Pixels slid so far in the current slide, negative when sliding right.
    */
   private short dragOffset;

   /**
    * Types 0, 1 and 3 make a one-column list. Type 2 makes a grid of square cells of cellSize
    * with gap between them. Example: width 100, gap 4, cell 20 gives (104)/24 = 4 columns and a
    * box of 100 - 104%24 = 92 = 4*20 + 3*4.
    */
   public ScrollList(byte type, int x, int y, int width, int height, int gap, int cellSize, int anchor) {
      this.layoutType = type;
      this.arrowImage = GfxUtil.loadImage(this.arrowImage, "/sys/arrow_h.png", 1, true);
      if (type != 0 && type != 1 && type != 3) {
         if (type == 2) {
            this.colGap = (short)gap;
            this.rowGap = (short)gap;
            this.boxWidth = centerOffset(width, gap, cellSize);
            this.boxHeight = centerOffset(height, gap, cellSize);
            this.columns = cellIndex(width, gap, cellSize);
            this.visibleRows = cellIndex(height, gap, cellSize);
            this.cellWidth = (short)cellSize;
            this.cellHeight = (short)cellSize;
            Panel.loadChooseRect();
            this.enabled = true;
         }
      } else {
         this.colGap = 0;
         this.rowGap = (short)gap;
         this.boxWidth = (short)width;
         // For list types, the height is trimmed to whole rows: height 100, gap 4, cell 20 gives 4
         // rows and a box height of 92.
         this.boxHeight = centerOffset(height, gap, cellSize);
         this.columns = 1;
         this.visibleRows = cellIndex(height, gap, cellSize);
         this.cellWidth = this.boxWidth;
         this.cellHeight = (short)cellSize;
      }

      int[] origin = GfxUtil.computeAlignedOffset(this.boxWidth, this.boxHeight, x, y, width, height, anchor);
      this.originX = (short)origin[0];
      this.originY = (short)origin[1];
      this.focused = true;
   }

   public final void addTexts(String[] labels) {
      if (labels != null) {
         for(byte i = 0; i < labels.length; ++i) {
            this.addText(0, 0, 0, labels[i], null, null);
         }

      }
   }

   public final void addText(int id, int value, int count, String text, byte[] iconData, Image icon) {
      this.addEntry(new ListItem(this, id, value, count, text, iconData, icon));
   }

   /**
    * Each add copies the items into a new array one slot longer, so adding n items costs on the
    * order of n squared copies.
    */
   public final void addEntry(Listable item) {
      if (this.items == null) {
         this.items = new Listable[1];
      } else {
         Listable[] grown = new Listable[this.items.length + 1];
         System.arraycopy(this.items, 0, grown, 0, this.items.length);
         this.items = grown;
      }

      this.items[this.items.length - 1] = item;
   }

   /**
    * scrollTop is left unchanged; the next drawList pulls it back because the cursor is then above
    * it.
    */
   public final void clear() {
      this.items = null;
      this.cursor = 0;
   }

   public final void setFocused(boolean focus) {
      if (this.focused != focus) {
         this.focused = focus;
      }

   }

   public final short getScrollTop() {
      return this.scrollTop;
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public final void setShowCount(boolean show) {
      this.showCount = true;
   }

   public final void setKeepVisible(boolean keep) {
      this.keepVisible = keep;
   }

   /**
    * Left and right step by one item, and up and down step by a row. At either end, clampEnds wraps
    * to the other end; otherwise the cursor stays.
    */
   public final void handleKey(int key, boolean clampEnds) {
      if (key == Canvas.LEFT) {
         if (this.items != null) {
            if (this.cursor > 0) {
               --this.cursor;
            } else if (clampEnds) {
               this.cursor = (short)(this.items.length - 1);
            }
         }
      } else if (key == Canvas.RIGHT) {
         if (this.items != null) {
            if (this.cursor < this.items.length - 1) {
               ++this.cursor;
            } else if (clampEnds) {
               this.cursor = 0;
            }
         }
      } else if (key == Canvas.UP) {
         if (this.items != null) {
            if (this.cursor >= this.columns) {
               this.cursor -= this.columns;
            } else if (this.cursor > 0) {
               --this.cursor;
            } else if (clampEnds) {
               this.cursor = (short)(this.items.length - 1);
            }
         }
      } else if (key == Canvas.DOWN && this.items != null) {
         if (this.cursor < this.items.length - this.columns) {
            this.cursor = (short)(this.cursor + this.columns);
         } else if (this.cursor + 1 <= this.items.length - 1) {
            ++this.cursor;
         } else if (clampEnds) {
            this.cursor = 0;
         }
      }

   }

   public final void drawList(Graphics g) {
      if (this.getCount() > 0) {
         // These two checks keep the cursor's row in view. With 3 visible rows, 1 column and
         // scrollTop 0, moving the cursor to 5 sets scrollTop to 5 - 3 + 1 = 3.
         if (this.cursor / this.columns < this.scrollTop) {
            this.scrollTop = (short)(this.cursor / this.columns);
         }

         if (this.cursor / this.columns > this.scrollTop + this.visibleRows - 1) {
            this.scrollTop = (short)(this.cursor / this.columns - this.visibleRows + 1);
         }

         // Visits only the items in rows scrollTop to scrollTop + visibleRows - 1, stopping early
         // at the end of the array.
         for(int idx = this.scrollTop * this.columns; idx < this.items.length && idx < this.scrollTop * this.columns + this.visibleRows * this.columns; ++idx) {
            int cellX = this.originX + (this.cellWidth + this.colGap) * (idx % this.columns);
            // The row is measured from scrollTop, so the first visible row is always drawn at
            // originY.
            int cellY = this.originY + (idx - this.scrollTop * this.columns) / this.columns * (this.cellHeight + this.rowGap);
            this.items[idx].drawAt(g, cellX, cellY, this.focused && this.cursor == idx);
         }

         // Row count rounded up: 10 items in 4 columns gives 2 full rows plus 1 partial, so 3.
         byte rowCount = (byte)(this.getCount() / this.columns + (this.getCount() % this.columns > 0 ? 1 : 0));
         if (this.scrollTop > 0) {
            // Frame 0 (top half of the arrow image) is drawn above the box when rows are hidden
            // above; blinkPhase shifts it to make it bob.
            MathUtil.drawImageFrame(g, this.arrowImage, this.arrowImage.getWidth(), this.arrowImage.getHeight() / 2, 0, this.originX + this.boxWidth / 2, this.originY - 2 - GameCanvas.instance.blinkPhase, Graphics.HCENTER | Graphics.BOTTOM);
         }

         // The down arrow, frame 1, appears while rows remain below the visible window.
         if (this.scrollTop < rowCount - this.visibleRows) {
            MathUtil.drawImageFrame(g, this.arrowImage, this.arrowImage.getWidth(), this.arrowImage.getHeight() / 2, 1, this.originX + this.boxWidth / 2, this.originY + this.boxHeight + 2 + GameCanvas.instance.blinkPhase, Graphics.HCENTER | Graphics.TOP);
         }
      }

      // The debug rectangle is drawn even when the list is empty.
      CheatMenu.drawDebugRect(g, this.originX, this.originY, this.boxWidth, this.boxHeight);
   }

   public final void drawScroll(Graphics g) {
      if (this.getCount() > 0) {
         for(byte i = 0; i < this.getCount(); ++i) {
            // Only the cursor's item and those within columns / 2 + 1 places of it are drawn; they
            // are placed so the cursor's cell is centred in the box.
            if (i >= this.cursor - this.columns / 2 - 1 && i <= this.cursor + this.columns / 2 + 1) {
               this.items[i].drawAt(g, this.originX + this.boxWidth / 2 - this.cellWidth / 2 + (this.cellWidth + this.colGap) * (i - this.cursor), this.originY, this.focused && this.cursor == i);
            }
         }

         // Slide the row 10 pixels per frame until one whole cell has passed, then move the cursor
         if (this.pendingDir != 0) {
            if (this.pendingDir == Canvas.LEFT) {
               this.originX = (short)(this.originX + 10);
               this.dragOffset = (short)(this.dragOffset + 10);
            } else if (this.pendingDir == Canvas.RIGHT) {
               this.originX = (short)(this.originX - 10);
               this.dragOffset = (short)(this.dragOffset - 10);
            }

            // Once the slide covers one cell pitch the cursor moves and originX is shifted back by
            // the full offset. With cellWidth 40 and colGap 6 the pitch is 46, so after 5 frames
            // (50 pixels) the cursor moves and originX returns by 50.
            if (Math.abs(this.dragOffset) >= this.cellWidth + this.colGap) {
               this.cursor = (short)GfxUtil.advanceFrame(this.cursor, 0, this.items.length - 1, this.pendingDir, true);
               this.pendingDir = 0;
               this.originX = (short)(this.originX - this.dragOffset);
               this.dragOffset = 0;
               this.setFocused(true);
            }
         }
      }

      CheatMenu.drawDebugRect(g, this.originX, this.originY, this.boxWidth, this.boxHeight);
   }

   public final boolean isIdle() {
      return this.pendingDir == 0;
   }

   public final void startScroll(int dir) {
      // Ignored while a slide is running, with no items, or for any direction other than left and
      // right.
      if (this.items != null && this.isIdle() && (dir == Canvas.LEFT || dir == Canvas.RIGHT)) {
         short next = (short)GfxUtil.advanceFrame(this.cursor, 0, this.items.length - 1, dir, true);
         // A slide starts only if advanceFrame gives a different index; focus is dropped for the
         // slide and restored by drawScroll when it ends.
         if (next != this.cursor) {
            this.setFocused(false);
            this.pendingDir = (byte)dir;
         }

      }
   }

   /**
    * Returns -1 when the list is empty or the cursor is past the end; the sibling getters return
    * null or 0 in the same case.
    */
   public final int getCurrentId() {
      if (this.items != null && this.cursor < this.items.length) {
         return this.items[this.cursor].getSlot();
      } else {
         return -1;
      }
   }

   public final String getCurrentText() {
      if (this.items != null && this.cursor < this.items.length) {
         return this.items[this.cursor].getName();
      } else {
         return null;
      }
   }

   public final short getCurrentValue() {
      if (this.items != null && this.cursor < this.items.length) {
         return this.items[this.cursor].getX();
      } else {
         return 0;
      }
   }

   public final int getCurrentCount() {
      if (this.items != null && this.cursor < this.items.length) {
         return this.items[this.cursor].getY();
      } else {
         return 0;
      }
   }

   public final int getCount() {
      return this.items != null ? this.items.length : 0;
   }

   /**
    * Clamps into 0 to count - 1, and to 0 when there are no items.
    */
   public final void setCursor(int pos) {
      this.cursor = (short)pos;
      if (this.items != null) {
         if (this.cursor < 0) {
            this.cursor = 0;
         }

         if (this.cursor > this.items.length - 1) {
            this.cursor = (short)(this.items.length - 1);
         }
      } else {
         this.cursor = 0;
      }

   }

   public final short getCursor() {
      return this.cursor;
   }

   /**
    * Trims length to whole cells plus the gaps between them: length 100, gap 4, cell 20 gives 100
    * - 104 % 24 = 92.
    */
   public static short centerOffset(int length, int gap, int cellSize) {
      return (short)(length - (length + gap) % (cellSize + gap));
   }

   /**
    * n cells need n * cellSize + (n - 1) * gap, so adding one gap to the length and dividing by
    * the pitch counts them: (100 + 4) / 24 = 4.
    */
   private static byte cellIndex(int length, int gap, int cellSize) {
      return (byte)((length + gap) / (cellSize + gap));
   }

   static byte getLayoutTypeOf(ScrollList list) {
      return list.layoutType;
   }

   static boolean isEnabledOf(ScrollList list) {
      return list.enabled;
   }

   static boolean isShowCountOf(ScrollList list) {
      return list.showCount;
   }

   static boolean isKeepVisibleOf(ScrollList list) {
      return list.keepVisible;
   }
}
