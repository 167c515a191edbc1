import java.util.concurrent.Callable;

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
      if (GameCanvas.instance == null) {
         Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "Main"});
         waitFor("the canvas", () -> GameCanvas.instance != null && Main.self != null, 20000);
      }
   }

   static void press(int key) throws Exception {
      hold(key, 60);
   }

   static void hold(int key, int millis) throws Exception {
      GameCanvas.instance.keyPressed(key);
      Thread.sleep(millis);
      GameCanvas.instance.keyReleased(key);
      Thread.sleep(60);
   }

   static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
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
      java.lang.reflect.Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner instanceof Class ? null : owner);
   }

   static byte titleState() throws Exception {
      MenuScreen menu = title();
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

   /**
    * From the start to play in a new game of mode 0 (story), 1 or 2 (survive): the mode list's
    * entry, then the sub list's first entry (new game). A locked mode must be opened first.
    */
   static void newGame(int mode) throws Exception {
      toTitle();
      press(FIRE);
      waitFor("the mode list", () -> titleState() == 2, 5000);
      for (int i = 0; i < mode; i++) {
         press(DOWN);
      }
      press(FIRE);
      waitFor("the sub list", () -> titleState() == 3, 10000);
      press(FIRE);
      waitFor("play", Game::playing, 30000);
   }

   static Player player() {
      return SaveManager.player;
   }

   static GameScene world() {
      return screen().world;
   }

   // Waits for n frames of the game loop.
   static void frames(int n) throws Exception {
      Thread.sleep(n * 30L);
   }

   static CharacterManager screen() {
      return GameCanvas.instance.gameScreen;
   }

   static boolean playing() {
      CharacterManager screen = screen();
      return GameCanvas.screenState == 5 && screen != null && screen.state == 3;
   }
}
