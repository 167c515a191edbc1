import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Issue 6, the world: a new game loads the start scene and reaches play; held arrow keys walk the
 * player and the camera follows; a wall stops him; an exit loads the joined scene at its entry
 * point; a double tap dashes; key 1 toggles the radar; the HUD shows the hero's HP. All in one
 * story game through the shipped data (desa.map, ladang.map, sceneChange.txt).
 */
public class WorldTest {
   /**
    * Tests run in any order, so each calls play() and only the first starts the game.
    */
   private static boolean started;
   // What the new game showed before any key of the tests moved the player.
   private static short startScene, startX, startY;
   private static byte startFacing;

   /**
    * A new story game, then through the start event (its dialogs, black screens and choice) with
    * the confirm key, as a player does, until play is free again.
    */
   private static synchronized void play() throws Exception {
      if (!started) {
         Game.clearStores();
         Game.newGame(0);
         // Read before confirmUntil, whose keys may move the player.
         startScene = Game.world().getSceneId();
         startX = Game.player().posX;
         startY = Game.player().posY;
         startFacing = Game.player().facing;
         // The start event runs at once.
         Game.waitFor("the start event", () -> Game.screen().menu.busy, 5000);
         Game.confirmUntil("the end of the start event", Game::idle);
         started = true;
      }
   }

   private static int camera(String axis) throws Exception {
      return ((Short) Game.field(Game.world(), "camera" + axis)).shortValue();
   }

   @Test
   public void aNewGameLoadsTheStartSceneAndReachesPlay() throws Exception {
      play();
      // gameSet storyDefault=1,1: scene 1 (Desa) at its entry 1, 240,420 facing up (S1P row 1).
      assertEquals(1, startScene);
      assertEquals(240, startX);
      assertEquals(420, startY);
      assertEquals(1, startFacing);
      assertEquals(3, Game.screen().state);
      assertEquals("Desa", Game.world().getSceneName());
      assertEquals(480, Game.world().mapWidth);
      assertEquals(480, Game.world().mapHeight);
      Game.shot("world-start");
   }

   @Test
   public void heldArrowKeysWalkThePlayerAndTheCameraFollows() throws Exception {
      play();
      Game.putPlayer(240, 300, 0);
      // The camera eases 3 px a frame from wherever the last test left it (up to some 40 frames).
      Game.waitFor("the camera on the player", () -> camera("X") == 120 && camera("Y") == 140, 20000);
      // key, facing, dx sign, dy sign
      int[][] walks = {{Game.RIGHT, 3, 1, 0}, {Game.UP, 1, 0, -1}, {Game.LEFT, 2, -1, 0}, {Game.DOWN, 0, 0, 1}};
      for (int[] walk : walks) {
         short x = Game.player().posX, y = Game.player().posY;
         // Held until he has walked 20 px along the key's axis, however many frames that takes.
         Game.holdUntil(walk[0], "20 px with key " + walk[0],
               () -> (Game.player().posX - x) * walk[2] + (Game.player().posY - y) * walk[3] >= 20);
         Player p = Game.player();
         assertEquals("facing after key " + walk[0], walk[1], p.facing);
         // The other axis must not move at all.
         assertTrue("walked along x with key " + walk[0], walk[2] == 0 ? p.posX == x : (p.posX - x) * walk[2] >= 20);
         assertTrue("walked along y with key " + walk[0], walk[3] == 0 ? p.posY == y : (p.posY - y) * walk[3] >= 20);
         // The camera eases after him until he is in the middle of the screen.
         Game.waitFor("the camera after key " + walk[0],
               () -> camera("X") == Game.player().posX - 120 && camera("Y") == Game.player().posY - 160, 20000);
      }
      // Near a corner the camera stops at the map's edge.
      Game.putPlayer(460, 460, 0);
      // Clamped to the map: 480 - 240 = 240 and 480 - 320 = 160, where centring on 460 would give
      // 340 and 300.
      Game.waitFor("the camera at the map's corner", () -> camera("X") == 480 - 240 && camera("Y") == 480 - 320, 20000);
      Game.shot("world-corner");
   }

   @Test
   public void wallsBuildingsAndTheMapEdgeStopThePlayer() throws Exception {
      play();
      // desa.map layer 1: a wall at 120,304 80x16. The hero's body (rect 1) is x-6..x+6, y-4..y.
      Game.putPlayer(160, 350, 0);
      Game.walkUntilStopped(Game.UP);
      assertEquals(160, Game.player().posX);
      assertTrue("walked up to the wall: " + Game.player().posY, Game.player().posY < 335);
      // The wall covers y 304..320. The body's top is y - 4, so stopping under the wall means y -
      // 4 > 320, and y < 335 shows he moved from 350.
      assertTrue("stopped under the wall: " + Game.player().posY, Game.player().posY - 4 > 320);
      // Walking down onto it he stops as near to it as he did walking up under it.
      int gap = Game.player().posY - 4 - 320;
      Game.putPlayer(160, 280, 0);
      Game.walkUntilStopped(Game.DOWN);
      assertEquals("stopped on the wall", gap, 304 - Game.player().posY);
      Game.shot("world-wall");
      // town.dat: the house at 120,160, its hit box -40,-16,80,16.
      Game.putPlayer(120, 200, 0);
      Game.walkUntilStopped(Game.UP);
      // The house's hit box spans y 144..160, so the body's top must stay below 160.
      assertTrue("stopped under the house: " + Game.player().posY, Game.player().posY - 4 > 160 && Game.player().posY < 180);
      // The map's left edge.
      Game.putPlayer(30, 400, 0);
      Game.walkUntilStopped(Game.LEFT);
      // The body reaches 6 px to each side, so x >= 6 keeps it on the map.
      assertTrue("stopped at the edge: " + Game.player().posX, Game.player().posX >= 6 && Game.player().posX < 12);
      // The right edge stops him as near as the left one.
      int left = Game.player().posX;
      Game.putPlayer(450, 400, 0);
      Game.walkUntilStopped(Game.RIGHT);
      // The stops are symmetric: a left stop at 6 means a right stop at 474.
      assertEquals("stopped at the right edge", 480 - left, Game.player().posX);
   }

   @Test
   public void walkingIntoAnExitLoadsTheJoinedSceneAtItsEntryPoint() throws Exception {
      play();
      // Scene 1 exit 1 (470,200 10x80) joins scene 2 entry 1: 40,160 facing right, the camera
      // set at once on its place by the map's corner (a new scene never scrolls in).
      Game.putPlayer(450, 240, 0);
      // Held until the exit starts the load (the key is let go before the new scene plays).
      Game.holdUntil(Game.RIGHT, "the exit", () -> Game.world().getSceneId() != 1 || !Game.playing());
      Game.waitFor("scene 2", () -> Game.world().getSceneId() == 2 && Game.playing(), 20000);
      assertEquals("Ladang", Game.world().getSceneName());
      assertEquals(40, Game.player().posX);
      assertEquals(160, Game.player().posY);
      assertEquals(3, Game.player().facing);
      assertEquals(480, Game.world().mapWidth);
      assertEquals(320, Game.world().mapHeight);
      // 40 - 120 and 160 - 160 both clamp to 0, so the camera starts at the corner.
      assertEquals(0, camera("X"));
      assertEquals(0, camera("Y"));
      Game.shot("world-ladang");
      // Scene 2 exit 1 (0,120 10x80) joins scene 1 entry 2: 440,240 facing left.
      Game.holdUntil(Game.LEFT, "the exit", () -> Game.world().getSceneId() != 2 || !Game.playing());
      Game.waitFor("scene 1", () -> Game.world().getSceneId() == 1 && Game.playing(), 20000);
      assertEquals(440, Game.player().posX);
      assertEquals(240, Game.player().posY);
      assertEquals(2, Game.player().facing);
      // 440 - 120 = 320 clamps to 480 - 240 = 240.
      assertEquals(480 - 240, camera("X"));
      // 240 - 160 = 80 lies inside 0..160, so no clamp applies.
      assertEquals(240 - 160, camera("Y"));

      // Once the tasks are taken (event 50), scene 2's event 21 holds a script battle: its exit is
      // refused with a warning until no zombie is left.
      SaveManager.finishedEvents = MathUtil.append(SaveManager.finishedEvents, 50);
      Game.putPlayer(450, 240, 0);
      Game.holdUntil(Game.RIGHT, "the exit", () -> Game.world().getSceneId() != 1 || !Game.playing());
      Game.waitFor("scene 2's tip", () -> Game.world().getSceneId() == 2 && Game.playing() && MessageBox.isShowing(), 20000);
      Game.confirmUntil("the battle of scene 2", () -> CharacterManager.scriptBattle && !MessageBox.isShowing());
      Game.holdUntil(Game.LEFT, "the warning", MessageBox::isShowing);
      assertTrue("the warning", MessageBox.isShowing());
      Game.shot("world-exit-refused");
      Game.frames(10);
      // Still scene 2 after ten frames: the exit was refused.
      assertEquals(2, Game.world().getSceneId());
      Game.press(Game.FIRE);
      assertFalse(MessageBox.isShowing());
      synchronized (GameCanvas.instance) {
         // Walked under the canvas lock so no frame runs while the enemy list is read.
         for (int i = 0; i < Enemy.enemies.size(); i++) {
            Enemy zombie = (Enemy) Enemy.enemies.elementAt(i);
            zombie.playAction(10000, 0, 0, (byte) 0, zombie.posX, zombie.posY);
         }
      }
      Game.confirmUntil("the end of the battle", () -> !Game.screen().menu.busy && !MessageBox.isShowing());
      // The block holds while he stands in the exit: a step out of it, then back in.
      Game.holdUntil(Game.RIGHT, "a step out of the exit", () -> !(Boolean) Game.field(Game.world(), "blockedByEnemies"));
      Game.holdUntil(Game.LEFT, "the exit", () -> Game.world().getSceneId() != 2 || !Game.playing());
      Game.waitFor("scene 1 after the battle", () -> Game.world().getSceneId() == 1 && Game.playing(), 20000);
   }

   @Test
   public void theSameDirectionTwiceQuicklyDashes() throws Exception {
      play();
      Player p = Game.player();
      // Taps (key down and up with no frame between, Game.tap) while facing right: a tap alone
      // does not walk (the walk stage ends on the next frame, the key being up), but the second of
      // two taps within 399 ms runs on by itself, 4 px a frame (1.5 times the step) while the run
      // stage plays, for 30 stamina. The quick taps share one hold of the canvas lock, so no stall
      // of the machine parts them, and the cost is read before a frame can regenerate any of it.
      Game.putPlayer(200, 250, 0);
      p.setDirection(3);
      // Stamina comes back a point per 100 ms and per two frames at least.
      Game.waitFor("full stamina", () -> p.stats[3] == p.stats[2], 20000);
      int x;
      synchronized (GameCanvas.instance) {
         Game.tap(Game.RIGHT);
         // Read between the taps, so the dash distance counts only the second tap's run.
         x = p.posX;
         Game.tap(Game.RIGHT);
         assertTrue("a dash costs 30 stamina: " + p.stats[3], p.stats[3] <= p.stats[2] - 27);
      }
      Game.waitFor("the end of the dash", () -> p.animState == 0, 10000);
      // A lone tap moves at most 3 px, so more than 3 px shows the run.
      assertTrue("dashed " + (p.posX - x), p.posX - x > 3);
      assertEquals(250, p.posY);
      // Two taps far apart (500 ms of wall time, past the 399 ms) do not dash, and cost nothing.
      Game.putPlayer(200, 250, 0);
      p.setDirection(3);
      Game.waitFor("full stamina", () -> p.stats[3] == p.stats[2], 20000);
      Game.tap(Game.RIGHT);
      // 500 ms is past the 399 ms window for a double tap.
      Game.sleep(500);
      Game.tap(Game.RIGHT);
      Game.frames(5);
      assertTrue("walked " + (p.posX - 200), p.posX - 200 <= 3);
      // Stamina is still full, so nothing was spent.
      assertEquals(p.stats[2], p.stats[3]);
      // Without 30 stamina there is no dash (set under the lock, so no frame regenerates it first).
      Game.putPlayer(200, 250, 0);
      p.setDirection(3);
      synchronized (GameCanvas.instance) {
         // Set below the 30 a dash needs.
         p.stats[3] = 20;
         Game.tap(Game.RIGHT);
         Game.tap(Game.RIGHT);
      }
      Game.frames(5);
      assertTrue("no dash below 30 stamina: " + p.stats[3], p.stats[3] >= 20);
      assertTrue("walked " + (p.posX - 200), p.posX - 200 <= 3);
   }

   @Test
   public void key1TogglesTheRadar() throws Exception {
      play();
      int w = GameCanvas.instance.screenWidth;
      assertFalse(SaveManager.allowShowRadar);
      int[] off = Game.shot("world-radar-off");
      // Without the radar the top right corner holds its button (/sys/but1.png).
      assertEquals(0x607080, off[10 * w + w - 10]);
      Game.press('1');
      assertTrue(SaveManager.allowShowRadar);
      int[] on = Game.shot("world-radar-on");
      int mapW = ((Short) Game.field(Game.world(), "minimapWidth")).shortValue();
      int mapH = ((Short) Game.field(Game.world(), "minimapHeight")).shortValue();
      // The minimap at the top right corner: the left side of its frame (GameScene's colour).
      int frameX = w - 3 - mapW - 2;
      // Row 1 + mapH / 2 is about halfway down the frame's left side.
      assertEquals(12708607, on[(1 + mapH / 2) * w + frameX]);
      assertNotEquals(0x607080, on[10 * w + w - 10]);
      Game.press('1');
      assertFalse(SaveManager.allowShowRadar);
      // Without the map UI (a script opens it) key 1 does nothing.
      SaveManager.openMapUI = false;
      Game.press('1');
      assertFalse(SaveManager.allowShowRadar);
      // Restored, since later tests share this game.
      SaveManager.openMapUI = true;
   }

   @Test
   public void theHudShowsTheHerosHp() throws Exception {
      play();
      Player p = Game.player();
      int w = GameCanvas.instance.screenWidth;
      // The HP bar (/sys/barhp.png, 76 px) at 6,8, clipped to HP out of max HP.
      int[] full = Game.shot("world-hud-full");
      // The bar spans x 6..81. At 3/4 HP it is clipped to 76 * 3 / 4 = 57 px, ending at 63, so x
      // 55 stays red and x 75 does not.
      assertEquals(0xff2020, full[11 * w + 55]);
      assertEquals(0xff2020, full[11 * w + 75]);
      p.stats[1] = p.stats[0] * 3 / 4;
      int[] hurt = Game.shot("world-hud-hurt");
      assertEquals(0xff2020, hurt[11 * w + 55]);
      assertNotEquals(0xff2020, hurt[11 * w + 75]);
      // Full HP again for the tests that follow.
      p.stats[1] = p.stats[0];
   }
}
