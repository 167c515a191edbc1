import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet headless in the test's own JVM (MicroEmulator loads Main with this class
 * loader, so a test reaches GameCanvas.instance) and presses keys on the canvas as the device
 * does. Each test class runs in a JVM of its own (see the pom), so each starts the game once.
 */
final class Game {
   // Device key codes (MicroEmulator's default device).
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   /**
    * Starts the MIDlet once; record stores are files under target/rms (the pom points user.home
    * there), so a save outlives the run.
    */
   static synchronized void start() throws Exception {
      // The method is synchronized and checks for null, so at most one MIDlet starts in a JVM.
      if (GameCanvas.instance == null) {
         // --usesystemclassloader puts Main on this loader. "--rms file" keeps record stores as
         // files.
         Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "Main"});
         waitFor("the canvas", () -> GameCanvas.instance != null && Main.self != null, 20000);
      }
   }

   static void press(int key) throws Exception {
      // A 60 ms press spans a frame or more.
      hold(key, 60);
   }

   static void hold(int key, int millis) throws Exception {
      GameCanvas.instance.keyPressed(key);
      Thread.sleep(millis);
      GameCanvas.instance.keyReleased(key);
      // The gap after release lets two presses in a row be seen as two.
      Thread.sleep(60);
   }

   /**
    * Presses and releases the key with no frame of the game loop between them (the loop paints
    * and takes keys under the canvas's lock), so what a tap does hangs on no machine's speed.
    */
   static void tap(int key) {
      // Press and release both land inside one hold of the lock, so no frame sees the key down.
      synchronized (GameCanvas.instance) {
         GameCanvas.instance.keyPressed(key);
         GameCanvas.instance.keyReleased(key);
      }
   }

   // Holds the key until the condition holds (a place reached, a scene loaded), not for a time.
   static void holdUntil(int key, String what, Callable<Boolean> condition) throws Exception {
      GameCanvas.instance.keyPressed(key);
      try {
         // 20 s at most. The finally releases the key on a timeout too.
         waitFor(what, condition, 20000);
      } finally {
         GameCanvas.instance.keyReleased(key);
      }
   }

   // Holds the key until the player has stood still for three frames (against what stops him).
   static void walkUntilStopped(int key) throws Exception {
      // Holds x, y and the count of still frames. Starting at -1 means the first frame never
      // counts as still.
      int[] last = {-1, -1, 0};
      holdUntil(key, "the player to stop", () -> {
         frames(1);
         Player p = player();
         last[2] = p.posX == last[0] && p.posY == last[1] ? last[2] + 1 : 0;
         last[0] = p.posX;
         last[1] = p.posY;
         return last[2] >= 3;
      });
   }

   static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      // Polled every 30 ms. A condition already true passes at once, even after the deadline.
      while (!condition.call()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(30);
      }
   }

   static void sleep(long millis) throws Exception {
      Thread.sleep(millis);
   }

   static MenuScreen title() throws Exception {
      return (MenuScreen) field(GameCanvas.instance, "loadingScreen");
   }

   // A private field of the game, read as the screen would show it.
   static Object field(Object owner, String name) throws Exception {
      // A Class owner reads a static field. Only fields declared on that exact class are found,
      // not inherited ones.
      java.lang.reflect.Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner instanceof Class ? null : owner);
   }

   static byte titleState() throws Exception {
      MenuScreen menu = title();
      // -1 while there is no title menu.
      return menu == null ? -1 : MenuScreen.state(menu);
   }

   /**
    * From the start: waits through the slide show, answers the music prompt and waits for the
    * title menu's "Tekan 5" screen.
    */
   static void toTitle() throws Exception {
      start();
      waitFor("the music prompt", () -> GameCanvas.screenState == 2, 30000);
      press(SOFT_LEFT);
      waitFor("the title menu", () -> GameCanvas.screenState == 4 && titleState() == 1, 30000);
   }

   // Deletes the record stores (saves, purchases, account) under the test's user.home.
   static void clearStores() {
      delete(new File(System.getProperty("user.home"), ".microemulator"));
   }

   private static void delete(File file) {
      // Children go first, because a directory must be empty to delete. listFiles is null for a
      // file or a missing path.
      File[] files = file.listFiles();
      for (int i = 0; files != null && i < files.length; i++) {
         delete(files[i]);
      }
      file.delete();
   }

   /**
    * From the start to play in a new game of mode 0 (story) or 2 (survive): the mode list's
    * entry, then the sub list's first entry (new game; with a save of the mode the sub list opens
    * on "Lanjutkan" instead: clearStores first). Survive, which the story opens, is opened as
    * setup.
    */
   static void newGame(int mode) throws Exception {
      toTitle();
      chooseNewGame(mode);
   }

   // newGame's choice, from the title menu's "Tekan 5" screen.
   static void chooseNewGame(int mode) throws Exception {
      if (mode == 2) {
         // Survive is opened as setup, since in play the story opens it.
         SaveManager.openMode((byte) 2);
      }
      press(FIRE);
      waitFor("the mode list", () -> titleState() == 2, 5000);
      // Each DOWN moves one entry: 0 presses for story, 2 for survive.
      for (int i = 0; i < mode; i++) {
         press(DOWN);
      }
      press(FIRE);
      waitFor("the sub list", () -> titleState() == 3, 10000);
      press(FIRE);
      waitFor("play", Game::playing, 30000);
   }

   /**
    * A new story game without saves, through its start event (dialogs, black screens, a choice)
    * with the confirm key as a player does: Bantu, the first answer, is chosen.
    */
   static void storyPastStart() throws Exception {
      clearStores();
      newGame(0);
      waitFor("the start event", () -> screen().menu.busy, 5000);
      confirmUntil("the end of the start event", Game::idle);
   }

   // In play with no script, dialog or message box running.
   static boolean idle() {
      return playing() && !screen().menu.busy && screen().subState == 0 && !DialogueManager.isShowing()
            && !MessageBox.isShowing();
   }

   // Presses the confirm key, as a player reading a script's dialogs and tips does, until done.
   static void confirmUntil(String what, Callable<Boolean> done) throws Exception {
      waitFor(what, () -> {
         if (done.call()) {
            return true;
         }
         press(FIRE);
         sleep(200);
         return false;
      }, 60000);
   }

   // Puts the player at a spot, facing 0 down, 1 up, 2 left or 3 right, standing (setup).
   static void putPlayer(int x, int y, int facing) throws Exception {
      synchronized (GameCanvas.instance) {
         player().setPosition(x, y);
         player().setDirection(facing);
         // Anim 0 makes him stand, whatever he was doing before.
         player().setAnim((byte) 0);
      }
      frames(3);
   }

   /**
    * Paints one frame of the canvas as the device does and returns its pixels (0xRRGGBB); the
    * picture is kept in target/shots/<name>.png.
    */
   static int[] shot(String name) throws Exception {
      GameCanvas canvas = GameCanvas.instance;
      Image image = Image.createImage(canvas.screenWidth, canvas.screenHeight);
      Method paint = GameCanvas.class.getDeclaredMethod("paint", Graphics.class);
      paint.setAccessible(true);
      // Painting under the lock keeps a game frame from running during it.
      synchronized (canvas) {
         paint.invoke(canvas, image.getGraphics());
      }
      return pixels(image, name);
   }

   // The image's pixels (0xRRGGBB), kept as target/shots/<name>.png.
   static int[] pixels(Image image, String name) throws Exception {
      int w = image.getWidth(), h = image.getHeight();
      int[] pixels = new int[w * h];
      image.getRGB(pixels, 0, w, 0, 0, w, h);
      BufferedImage png = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      png.setRGB(0, 0, w, h, pixels, 0, w);
      new File("target/shots").mkdirs();
      ImageIO.write(png, "png", new File("target/shots/" + name + ".png"));
      for (int i = 0; i < pixels.length; i++) {
         // getRGB returns alpha in the top byte. It is cut off after the PNG is written.
         pixels[i] &= 0xffffff;
      }
      return pixels;
   }

   // Soft-left in play, then the hub's icon n (0 equipment, 1 bag, 2 tasks, 3 system, 4 mall).
   static void openFromHub(int n) throws Exception {
      press(SOFT_LEFT);
      assertTrue(Panel.currentScreen instanceof MainMenuScreen);
      for (int i = 0; i < n; i++) {
         press(RIGHT);
      }
      press(FIRE);
   }

   static Player player() {
      return SaveManager.player;
   }

   static GameScene world() {
      return screen().world;
   }

   // Waits for n frames of the game loop (the canvas counts its paints from 0 to 126).
   static void frames(int n) throws Exception {
      // seen = {last counter, frames so far}.
      int[] seen = {GameCanvas.instance.frameCounter, 0};
      waitFor(n + " frames", () -> {
         int now = GameCanvas.instance.frameCounter;
         // The counter wraps 0..126. Adding 127 keeps the difference positive: 125 then 2 gives (2
         // - 125 + 127) % 127 = 4. More than 126 frames between two polls would be undercounted.
         seen[1] += (now - seen[0] + 127) % 127;
         seen[0] = now;
         // The timeout grows with n: 10 s plus 200 ms a frame.
         return seen[1] >= n;
      }, 10000 + n * 200L);
   }

   static CharacterManager screen() {
      return GameCanvas.instance.gameScreen;
   }

   static boolean playing() {
      CharacterManager screen = screen();
      // Play is screen state 5 with the game screen in state 3.
      return GameCanvas.screenState == 5 && screen != null && screen.state == 3;
   }

   /** Confirms every line of the running script (speech, choices' first entry) until it ends. */
   static void playScript() throws Exception {
      long end = System.currentTimeMillis() + 30000;
      sleep(300);
      while (screen().menu.busy || DialogueManager.isShowing()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the script did not end");
         }
         press(FIRE);
         sleep(200);
      }
   }

   /** Puts the player at x,y, walks with the key until an NPC is in reach, and talks (key 3). */
   static void talkTo(int x, int y, int key) throws Exception {
      confirmUntil("play to be free", Game::idle);
      // The spot is set under the lock, so no frame sees it half set.
      synchronized (GameCanvas.instance) {
         player().setPosition(x, y);
      }
      frames(2);
      // Walks until the world reports someone in reach, then talks.
      holdUntil(key, "someone to talk to", () -> world().nearbyNpc != null);
      press('3');
   }

   /** Pages through speech to the script's choice list and picks the entry with this text. */
   static void choose(String text) throws Exception {
      // At most 60 passes of 150 ms or more.
      for (int i = 0; i < 60; i++) {
         Object dialog = field(DialogueManager.class, "current");
         // Type 2 is a choice dialog. Its list takes keys only once its frame has finished
         // growing.
         if (dialog != null && ((Byte) field(dialog, "type")) == 2
               && ((RectAnimation) field(dialog, "frame")).isFinished()) {
            ScrollList list = (ScrollList) field(dialog, "choiceList");
            // At most 10 DOWN presses. The assert below fails if the text was not reached.
            for (int k = 0; k < 10 && !text.equals(list.getCurrentText()); k++) {
               press(DOWN);
            }
            assertEquals(text, list.getCurrentText());
            press(FIRE);
            return;
         }
         if (dialog != null) {
            press(FIRE);
         }
         sleep(150);
      }
      throw new AssertionError("no choice " + text);
   }

   /**
    * Starts the program anew in a child JVM (same class path and user.home) and returns its lines
    * that begin with the prefix, without it.
    */
   static List<String> runFreshStart(String mainClass, String prefix) throws Exception {
      // Under Maven the surefire property holds the test class path. Otherwise java.class.path is
      // used.
      String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
      ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-Duser.home=" + System.getProperty("user.home"), "-cp", cp, mainClass);
      // stderr is merged, so the reader below drains a single pipe.
      pb.redirectErrorStream(true);
      Process process = pb.start();
      List<String> lines = new ArrayList<String>();
      BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
      // All output is read before waitFor, so the child never blocks on a full pipe.
      for (String line; (line = in.readLine()) != null; ) {
         if (line.startsWith(prefix)) {
            lines.add(line.substring(prefix.length()));
         }
      }
      // The child must end within 90 s.
      assertTrue("the fresh start did not end", process.waitFor(90, TimeUnit.SECONDS));
      return lines;
   }

   // Waits until a message box shows and takes keys (it ignores them while its frame grows).
   static void boxOpen() throws Exception {
      waitFor("the box to open", () -> {
         Object box = field(MessageBox.class, "current");
         return box != null && ((RectAnimation) field(box, "background")).isFinished();
      }, 5000);
   }

   // The open message box's text, its wrapped lines joined, or null when none is open.
   static String boxText() throws Exception {
      Object box = field(MessageBox.class, "current");
      // A box whose buttons are not yet built counts as none open.
      if (box == null || field(box, "buttons") == null) {
         return null;
      }
      Vector lines = (Vector) field(field(box, "buttons"), "lines");
      StringBuffer text = new StringBuffer();
      for (int i = 0; i < lines.size(); i++) {
         text.append(field(lines.elementAt(i), "text"));
      }
      return text.toString();
   }
}
