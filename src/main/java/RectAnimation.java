/*
 * Plays a short grow-in animation for a rectangular panel, then holds on its final rectangle. The
 * constructor works out every frame ahead of time: for a known anchor, a quarter-size then a
 * half-size rectangle placed by that anchor, then a slightly oversized rectangle and finally the
 * target itself. Each paint call draws the current frame and moves to the next until it reaches
 * the last, after which isFinished reports true. reset clears the frames so paint draws nothing
 * until a new instance is built.
 */
import javax.microedition.lcdui.Graphics;

final class RectAnimation {
   private byte kind;
   private byte frame;
   private int[][] rects;
   private boolean playing;
   private boolean initialized;

   public RectAnimation(int kind, int x, int y, int w, int h, int anchor) {
      if (!this.initialized) {
         int[][] frames = null;
         // For an unlisted anchor the partial frames are skipped, leaving only the last two.
         if (anchor == (Graphics.HCENTER | Graphics.VCENTER)) {
            // For a centred 210x58 target this frame is 52x14, placed at x+78, y+21.
            frames = MathUtil.append(frames, new int[]{x + 3 * w / 8, y + 3 * h / 8, w / 4, h / 4});
            frames = MathUtil.append(frames, new int[]{x + w / 4, y + h / 4, w / 2, h / 2});
         } else if (anchor == (Graphics.BOTTOM | Graphics.LEFT)) {
            frames = MathUtil.append(frames, new int[]{x, y + 3 * h / 4, w / 4, h / 4});
            frames = MathUtil.append(frames, new int[]{x, y + h / 2, w / 2, h / 2});
         } else if (anchor == (Graphics.BOTTOM | Graphics.RIGHT)) {
            frames = MathUtil.append(frames, new int[]{x + 3 * w / 4, y + 3 * h / 4, w / 4, h / 4});
            frames = MathUtil.append(frames, new int[]{x + w / 2, y + h / 2, w / 2, h / 2});
         } else if (anchor == (Graphics.TOP | Graphics.LEFT)) {
            frames = MathUtil.append(frames, new int[]{x, y, w / 4, h / 4});
            frames = MathUtil.append(frames, new int[]{x, y, w / 2, h / 2});
         } else if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
            frames = MathUtil.append(frames, new int[]{x + 3 * w / 4, y, w / 4, h / 4});
            frames = MathUtil.append(frames, new int[]{x + w / 2, y, w / 2, h / 2});
         }

         // The overshoot frame extends 3 px on each side and 6 px upward.
         frames = MathUtil.append(frames, new int[]{x - 3, y - 6, w + 6, h + 6});
         frames = MathUtil.append(frames, new int[]{x, y, w, h});
         this.kind = (byte)kind;
         this.frame = 0;
         this.rects = frames;
         this.playing = true;
         this.initialized = true;
      } else {
         System.out.println("有JumpBgRect正在显示！");
      }

   }

   public final void paint(Graphics g) {
      if (this.initialized) {
         GfxUtil.drawPanel(g, this.kind, this.rects[this.frame][0], this.rects[this.frame][1], this.rects[this.frame][2], this.rects[this.frame][3]);
         if (this.playing) {
            // The frame index stops at the last entry, so later calls keep redrawing the final
            // rectangle.
            if (this.frame < this.rects.length - 1) {
               ++this.frame;
            } else {
               this.playing = false;
            }
         }

      }
   }

   /**
    * True once paint has drawn the last frame, or after reset.
    */
   public final boolean isFinished() {
      if (!this.playing) {
         return true;
      } else {
         return false;
      }
   }

   public final void reset() {
      this.kind = 0;
      this.playing = false;
      this.frame = 0;
      this.rects = null;
      this.initialized = false;
   }
}
