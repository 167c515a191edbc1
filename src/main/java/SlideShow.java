/*
 * Plays the logo slides listed in GameData one after another, then hands over with
 * GameCanvas.instance.showIntro. draw runs once per frame: it fills the slide's background colour,
 * loads the current entry on first sight by its file extension, draws it and calls advance when
 * its time is up. Images stay for their duration in milliseconds, counted from their first drawn
 * frame; .av animations play to their last frame and then hold for their duration. An entry whose
 * file fails to load, or whose extension is not recognised, is skipped at once. draw needs
 * GameData.logoPaths to have been set before construction, since loaded and paths are used without
 * a null check.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlideShow {
   /**
    * Only the current slide is kept; loading a new image or animation replaces the previous one.
    */
   private Image image;
   private Animation clip;
   private String[] paths;
   private short[] durations;
   private int[] backColors;
   private byte[] kinds;
   private boolean[] loaded;
   private byte index;
   private long startTime;
   /**
    * Lets an image's hold time start on its first drawn frame rather than at load time.
    */
   private boolean timerStarted;

   public SlideShow() {
      if (GameData.logoPaths != null) {
         this.paths = GameData.logoPaths;
         this.durations = GameData.logoTimes;
         this.backColors = GameData.logoBgColors;
         this.kinds = new byte[this.paths.length];
      }

      if (this.paths != null) {
         this.loaded = new boolean[this.paths.length];
      }

   }

   public final void draw(Graphics g) {
      g.setColor(0);
      if (this.backColors != null) {
         g.setColor(this.backColors[this.index]);
      }

      g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
      // Each entry is loaded lazily the first time it is shown: 1 = image, 2 = animation
      if (!this.loaded[this.index]) {
         // The extension test ignores case, so ".PNG" counts as an image.
         if (this.paths[this.index].toLowerCase().endsWith(".gf") || this.paths[this.index].toLowerCase().endsWith(".png")) {
            this.image = GfxUtil.loadImage(null, this.paths[this.index], -1, true);
            this.startTime = System.currentTimeMillis();
            this.kinds[this.index] = 1;
         } else if (this.paths[this.index].toLowerCase().endsWith(".av")) {
            this.clip = new Animation();
            this.clip.loadData(this.paths[this.index], "pics", -1);
            this.clip.setPosition(GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2);
            this.startTime = System.currentTimeMillis();
            this.kinds[this.index] = 2;
         }

         this.loaded[this.index] = true;
      }

      // kinds stays 0 for an unrecognised extension, so neither branch runs and the entry is
      // skipped at once.
      if (this.kinds[this.index] == 1) {
         if (this.image == null) {
            this.advance();
            return;
         }

         g.drawImage(this.image, GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
         // The first frame after a slide starts restarts the timer and returns, so the load time
         // does not count against the duration.
         if (!this.timerStarted) {
            this.startTime = System.currentTimeMillis();
            this.timerStarted = true;
            return;
         }

         // With a duration of 2000 the image stays for about 2 seconds after it is first drawn.
         if (System.currentTimeMillis() - this.startTime < this.durations[this.index]) {
            return;
         }
      } else if (this.kinds[this.index] == 2) {
         if (this.clip == null) {
            this.advance();
            return;
         }

         this.clip.paint(g);
         // Frames advance every third canvas frame. The hold timer starts once the last frame is
         // reached, or at load for a clip that starts on it.
         if (this.clip.getFrame() < this.clip.getFrameCountOf(0) - 1) {
            if (GameCanvas.instance.frameCounter % 3 == 0) {
               this.clip.nextFrame(false);
            }

            if (this.clip.getFrame() >= this.clip.getFrameCount() - 1) {
               this.startTime = System.currentTimeMillis();
            }

            return;
         }

         if (System.currentTimeMillis() - this.startTime < this.durations[this.index]) {
            return;
         }
      }

      this.advance();
   }

   /**
    * Past the last entry the index is left unchanged and showIntro is called instead.
    */
   private void advance() {
      if (this.index < this.paths.length - 1) {
         ++this.index;
         this.timerStarted = false;
      } else {
         GameCanvas.instance.showIntro();
      }

   }
}
