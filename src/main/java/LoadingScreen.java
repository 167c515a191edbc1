/*
 * Shows a loading screen with a percentage bar while a background thread runs the host scene's
 * loading step. start spawns a thread whose run calls host.attachLoader and then sets loaded;
 * setProgress and setProgressMessage set the target percentage, and draw, called once per frame,
 * moves the shown value one step per frame toward it. Mode 0 draws a centred text message; mode 1
 * draws a random tip from /data/tip.txt and the player animation over a white ellipse. Once
 * loading has finished and the shown value reaches 100, draw calls host.detachLoader.
 */
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen implements Runnable {
   /**
    * Target percentage set by setProgress; lastProgress is the value actually shown and trails it.
    */
   private byte progress;
   private byte lastProgress;
   private boolean active;
   private Scene2 host;
   private String message;
   private String[] tipLines;
   private Animation animation;
   private byte mode;
   private boolean loaded;

   /**
    * Mode 0 starts with an empty message; mode 1 loads the player animation and picks a tip. Any
    * other mode loads neither, and draw then shows only the bar.
    */
   public LoadingScreen(Scene2 host, byte mode) {
      this.host = host;
      this.mode = mode;
      if (this.mode == 0) {
         this.message = "";
      } else if (this.mode == 1) {
         this.animation = GfxUtil.loadAnimation(null, "/role/player.av", 1, true);
         this.animation.setStage(7);
         this.animation.setPosition(GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2);
         String tipData = MathUtil.readText("/data/tip.txt", true);
         String[] tips = MathUtil.split(tipData, "tip:", "tipEnd", "\r\n");
         if (tips != null) {
            // Picks one tip at random and wraps it to the screen width minus 10 pixels, leaving a
            // 5-pixel margin on each side.
            this.tipLines = MathUtil.wrapText(tips[GfxUtil.randomInRange(0, tips.length - 1)], null, GameCanvas.instance.screenWidth - 10);
         } else {
            System.out.println("tip is null!");
         }
      }

   }

   public final void start() {
      (new Thread(this)).start();
   }

   public final void draw(Graphics g) {
      // The displayed value creeps up one step per frame towards the target
      if (this.lastProgress < this.progress) {
         ++this.lastProgress;
      }

      if (this.active) {
         this.host.renderWorld(g);
      }

      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
      if (this.mode == 0) {
         g.setColor(16765232);
         g.drawString(this.message, GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
      } else if (this.mode == 1) {
         if (this.tipLines != null) {
            int tipX = GameCanvas.instance.screenWidth / 2;
            int tipAnchor = Graphics.TOP | Graphics.HCENTER;
            // A single wrapped line is centred; two or more lines are left-aligned at x = 5 so
            // that they line up.
            if (this.tipLines.length >= 2) {
               tipX = 5;
               tipAnchor = Graphics.TOP | Graphics.LEFT;
            }

            g.setColor(16415801);

            for(byte i = 0; i < this.tipLines.length; ++i) {
               g.drawString(this.tipLines[i], tipX, 5 + MathUtil.lineHeight * i, tipAnchor);
            }
         }

         g.setColor(16777215);
         g.fillArc(this.animation.posX - 50, this.animation.posY - 20, 100, 40, 0, 360);
         this.animation.paint(g);
         this.animation.nextFrame(true);
      }

      g.setColor(3552822);
      // The bar is one line high and sits two line heights above the bottom of the screen.
      g.fillRect(0, GameCanvas.instance.screenHeight - (MathUtil.lineHeight << 1), GameCanvas.instance.screenWidth, MathUtil.lineHeight);
      g.setColor(15088443);
      g.drawString(this.lastProgress + "%", GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight - (MathUtil.lineHeight << 1), Graphics.TOP | Graphics.HCENTER);
      g.setColor(16777215);
      // The filled width is proportional to the shown value: on a 240-pixel screen at 50 percent,
      // 240 * 50 / 100 = 120 pixels.
      g.fillRect(0, GameCanvas.instance.screenHeight - (MathUtil.lineHeight << 1), GameCanvas.instance.screenWidth * this.lastProgress / 100, MathUtil.lineHeight);
      g.setColor(11206656);
      // Clipping to the filled part and redrawing the label in another colour makes the label
      // change colour exactly where the bar covers it.
      GfxUtil.pushClip(g, 0, GameCanvas.instance.screenHeight - (MathUtil.lineHeight << 1), GameCanvas.instance.screenWidth * this.lastProgress / 100, MathUtil.lineHeight);
      g.drawString(this.lastProgress + "%", GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight - (MathUtil.lineHeight << 1), Graphics.TOP | Graphics.HCENTER);
      GfxUtil.popClip(g);
      // detachLoader is reached only if the target has been set to at least 100; otherwise the
      // screen stays up after loading ends.
      if (this.loaded && this.lastProgress >= 100) {
         this.host.detachLoader();
      }

   }

   /**
    * Waits briefly before calling attachLoader. loaded is set only after attachLoader returns.
    */
   public final void run() {
      try {
         Thread.sleep(50L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      // attachLoader runs on this worker thread, not the drawing thread, which is why draw only
      // checks the loaded flag.
      this.host.attachLoader();
      this.loaded = true;
   }

   /**
    * The shown value jumps to the previous target before creeping on. For example, setProgress(40)
    * and then setProgress(70) shows 40 at once, then 41 up to 70 over the next frames. The cast to
    * byte wraps values above 127.
    */
   public final void setProgress(int value) {
      this.lastProgress = this.progress;
      this.progress = (byte)value;
   }

   public final void setProgressMessage(int value, String msg) {
      this.setProgress(value);
      this.message = msg;
   }

   /**
    * After this, draw renders the host world first on each frame.
    */
   public final void activate() {
      this.active = true;
   }
}
