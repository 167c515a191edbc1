import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Issue 14: the shipped data set. Starting the program, a new game in each mode, continuing a
 * save, every in-game screen and both scenes load their resources with no missing-resource line
 * in the log (the game logs missing images and animations only with its debug switch on, so the
 * test turns it on as setup; the scripts' commands run in ScriptTest and TextTest).
 */
public class DataTest {
   @Test
   public void everyJobLoadsItsResources() throws Exception {
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      PrintStream out = System.out;
      // The tee keeps the console output while copying every byte into log. Autoflush sends each
      // line on at once.
      System.setOut(new PrintStream(new TeeStream(out, log), true, "UTF-8"));
      try {
         Game.clearStores();
         Game.start();
         GameConfig.debug = true;
         Game.storyPastStart();
         // The in-game screens, each opened and closed in turn.
         for (byte screen : new byte[]{5, 0, 1, 2, 3, 4, 6, 10, 11}) {
            open(() -> Panel.setScreen(screen));
         }
         for (byte shop = 1; shop <= 3; shop++) {
            byte type = shop;
            open(() -> Panel.openEditScreen(type, 1, (byte) 2));
         }
         // The field and back.
         for (short scene = 2; scene >= 1; scene--) {
            short to = scene;
            // The change runs under the canvas lock, so no frame runs in the middle of it.
            synchronized (GameCanvas.instance) {
               Game.world().changeScene(new short[]{to, 1});
            }
            Game.waitFor("scene " + to, () -> Game.playing() && Game.world().getSceneId() == to, 20000);
            // 30 frames so the scene's images and animations are actually asked for.
            Game.frames(30);
         }
         // A save with Sari's "Simpan" in slot 1.
         Game.talkTo(330, 420, Game.LEFT);
         Game.choose("Simpan");
         Game.waitFor("the slot menu", SaveManager::isSaveMenuShown, 5000);
         // FIRE saves into the slot menu's first slot.
         Game.press(Game.FIRE);
         // The save's "Tersimpan!" box takes every key until it closes by itself.
         Game.waitFor("the \"Tersimpan!\" box to close", () -> !MessageBox.isShowing(), 10000);
         Game.press(Game.SOFT_RIGHT);

         // Continue it from the title menu (the sub list opens on "Lanjutkan" once a save exists).
         toTitleMenu();
         Game.press(Game.FIRE);
         Game.waitFor("the mode list", () -> Game.titleState() == 2, 5000);
         Game.press(Game.FIRE);
         Game.waitFor("the sub list", () -> Game.titleState() == 3, 10000);
         Game.press(Game.FIRE);
         Game.waitFor("the slot menu", SaveManager::isSaveMenuShown, 10000);
         Game.press(Game.FIRE);
         Game.waitFor("the loaded game", Game::playing, 30000);
         Game.frames(30);

         // A survive game, with its attack waves.
         toTitleMenu();
         Game.chooseNewGame(2);
         Game.frames(150);
         // An empty string means no line in the log contained "not found".
         assertEquals("", missing(log));
      } finally {
         System.setOut(out);
      }
   }

   // Back to the title menu, as its "Menu utama" entries do (setup).
   private static void toTitleMenu() throws Exception {
      synchronized (GameCanvas.instance) {
         // This is the call the menu's "Menu utama" entries make, taken under the canvas lock.
         GameCanvas.instance.showLoading();
      }
      Game.waitFor("the title menu", () -> GameCanvas.screenState == 4 && Game.titleState() == 1, 30000);
   }

   private static void open(Runnable opening) throws Exception {
      synchronized (GameCanvas.instance) {
         opening.run();
      }
      // 15 frames so the screen paints, and so loads, its resources before it is closed.
      Game.frames(15);
      synchronized (GameCanvas.instance) {
         Panel.closeScreen();
      }
      Game.frames(3);
   }

   // The log's missing-resource lines.
   private static String missing(ByteArrayOutputStream log) throws Exception {
      StringBuilder lines = new StringBuilder();
      // Split on \n only. A trailing \r stays on a line, which contains() still matches.
      for (String line : log.toString("UTF-8").split("\n")) {
         if (line.contains("not found")) {
            lines.append(line).append('\n');
         }
      }
      return lines.toString();
   }

   /**
    * Each write goes to both streams in turn. If the first throws, the second gets nothing.
    */
   private static final class TeeStream extends java.io.OutputStream {
      private final java.io.OutputStream first, second;

      TeeStream(java.io.OutputStream first, java.io.OutputStream second) {
         this.first = first;
         this.second = second;
      }

      public void write(int b) throws java.io.IOException {
         first.write(b);
         second.write(b);
      }

      public void write(byte[] b, int off, int len) throws java.io.IOException {
         first.write(b, off, len);
         second.write(b, off, len);
      }
   }
}
