/*
 * Draws one line of text in a box and scrolls it sideways when it is wider than the box. setText
 * recomputes how far the text overflows only when the string changes, so calling it every frame
 * with the same text does not restart the scroll. Each draw call advances the scroll by one pixel
 * after a 20-call pause at the start, holds for 20 calls at the end, then jumps back to the start.
 */
import javax.microedition.lcdui.Graphics;

final class ScrollText {
   private String text;
   private short x;
   private short y;
   private short width;
   private short height;
   private int color;
   private int outlineColor;
   private int align;
   /**
    * Pixels by which the text is wider than the box; 0 when it fits.
    */
   private int overflowWidth;
   private int scrollOffset;
   /**
    * Counts down from 20 before scrolling starts and back up to 20 before it jumps back, so both
    * ends pause for 20 draw calls.
    */
   private byte pauseTicks;

   public ScrollText(String text, int x, int y, int width, int height, int color, int outlineColor, int align) {
      this.x = (short)x;
      this.y = (short)y;
      this.width = (short)width;
      this.height = (short)height;
      this.color = color;
      this.outlineColor = outlineColor;
      this.align = align;
      this.setText(text);
   }

   public final void setText(String newText) {
      if (this.text == null || !this.text.equals(newText)) {
         this.overflowWidth = 0;
         this.scrollOffset = 0;
         this.pauseTicks = 20;
         this.text = newText;
         int textWidth = 0;
         if ((textWidth = MathUtil.font.stringWidth(newText)) > this.width) {
            this.overflowWidth = textWidth - this.width;
         }
      }

   }

   public final void draw(Graphics g) {
      if (this.text != null) {
         // Text that fits is drawn only for LEFT or HCENTER alignment; any other alignment draws
         // nothing here.
         if (this.overflowWidth <= 0) {
            if ((this.align & Graphics.LEFT) == Graphics.LEFT) {
               GfxUtil.drawText(g, this.text, this.x, this.y, this.color, this.outlineColor, this.align);
               return;
            }

            if ((this.align & Graphics.HCENTER) == Graphics.HCENTER) {
               // For centring, the anchor is placed at the middle of the box.
               GfxUtil.drawText(g, this.text, this.x + this.width / 2, this.y, this.color, this.outlineColor, this.align);
               return;
            }
         } else {
            // Text too wide: scroll it inside the clip, pausing at both ends
            GfxUtil.pushClip(g, this.x, this.y, this.width, this.height);
            // The text is always drawn left and top anchored here, whatever align says, shifted
            // left by the current offset.
            GfxUtil.drawText(g, this.text, this.x - this.scrollOffset, this.y, this.color, this.outlineColor, Graphics.LEFT | Graphics.TOP);
            GfxUtil.popClip(g);
            if (this.scrollOffset >= this.overflowWidth) {
               if (this.pauseTicks < 20) {
                  ++this.pauseTicks;
                  return;
               }

               this.scrollOffset = 0;
            } else {
               if (this.pauseTicks > 0) {
                  --this.pauseTicks;
                  return;
               }

               ++this.scrollOffset;
            }
         }
      }

   }
}
