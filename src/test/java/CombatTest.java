import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 7: combat through the shipped data, in one survive game (scene 2, Ladang: two zombies,
 * a spitter that waits to be engaged, a crate; event 20 starts attack mode 1), then the props and
 * the gate of scene 1. The steps run in name order and each goes on from where the last left off.
 * Numbers are data.txt's: zombie HP 30, blow 8; spitter HP 20, damage 4, shoots bullet 6 (damage
 * 5); Parang attack 20; Pistol attack 10, magazine 12, reload 1000 ms; Jaket defence 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
   /**
    * Found once by spawn spot and shared by every step. Later steps count on earlier ones: the
    * spitter dies in c, both zombies in e.
    */
   private static Enemy zombieA, zombieB, spitter;

   @BeforeClass
   public static void startSurvive() throws Exception {
      // With a survive save on disk, the sub list would open on "Lanjutkan" and the test would
      // load that save instead of starting a new game.
      Game.clearStores();
      Game.newGame(2);
      // These are the scene's spawn spots. If the data moves a monster, enemyAt fails the whole
      // class here.
      zombieA = enemyAt(300, 100);
      zombieB = enemyAt(320, 220);
      spitter = enemyAt(420, 160);
      closeTip();
      Game.waitFor("the battle", () -> CharacterManager.scriptBattle, 5000);
   }

   // Event 20's tips; the key that closes one also swings the weapon once.
   private static void closeTip() throws Exception {
      Game.waitFor("a tip", MessageBox::isShowing, 10000);
      // FIRE goes every 200 ms while any tip shows, so tips that follow one another are all
      // closed.
      while (MessageBox.isShowing()) {
         Game.sleep(200);
         Game.press(Game.FIRE);
      }
      // animState 4 is the swing. Waiting for it to end lets the next step start with the player
      // standing.
      Game.waitFor("the swing's end", () -> Game.player().animState != 4, 3000);
   }

   @Test
   public void a_attackModeSendsItsFirstWave() throws Exception {
      assertTrue(AttackMode.isActive());
      assertEquals(3, Enemy.enemies.size());
      // enemyatk 1: after 3 s, 2 zombies in each of the 2 spawn rects, coming from anywhere.
      Game.waitFor("the first wave", () -> Enemy.enemies.size() == 7, 6000);
      // The wave's four are appended after the scene's three, so they sit at indices 3 to 6 and
      // the scene's monsters keep 0 to 2.
      for (int i = 3; i < 7; i++) {
         Enemy e = (Enemy) Enemy.enemies.elementAt(i);
         assertEquals((short) 1, Game.field(e, "type"));
         assertEquals(2000, Game.field(e, "approachRange"));
         assertTrue(contains(CharacterManager.game.actors, e));
      }
      // Setup for the steps below: the wave goes and the mode ends.
      inGame(() -> {
         // Only the wave gets this. The three scene monsters must stay for the later steps, so the
         // count goes back to 3.
         for (int i = 3; i < 7; i++) {
            ((Enemy) Enemy.enemies.elementAt(i)).playAction(1000, 0, 0, (byte) 0, 0, 0);
         }
         AttackMode.end();
      });
      Game.waitFor("the wave's end", () -> Enemy.enemies.size() == 3, 3000);

      // A wave row with no spawn rects: its spawn task still lets update count down to the next.
      boolean[] spawning = new boolean[1];
      inGame(() -> {
         AttackMode.start((byte) 1);
         try {
            // The fields are set on the mode that start just made, before execute runs, so its
            // spawn task sees a row with no rects.
            Object mode = Game.field(AttackMode.class, "instance");
            java.lang.reflect.Field rects = AttackMode.class.getDeclaredField("spawnRects");
            java.lang.reflect.Field done = AttackMode.class.getDeclaredField("spawnPending");
            rects.setAccessible(true);
            done.setAccessible(true);
            rects.set(mode, null);
            done.set(mode, true);
            ((AttackMode) mode).execute();
            spawning[0] = (Boolean) done.get(mode);
         } catch (Exception e) {
            // The exception is caught inside inGame, which rethrows it on the test thread as an
            // AssertionError.
            throw new RuntimeException(e);
         }
         // Ending the mode here keeps new waves out of the steps that follow.
         AttackMode.end();
      });
      // spawnPending is cleared after one execute even with null rects. Had it stayed true, update
      // would not count down to the next wave.
      assertFalse(spawning[0]);
   }

   @Test
   public void b_aBlowAndAShotCostTheirDamageLessTheArmour() throws Exception {
      Player p = Game.player();
      // Slot 2 holds the Jaket, defence 2.
      assertEquals(2, ((RangedItem) p.equipSlots[2]).getDefense());
      int hp = p.stats[1];
      inGame(() -> {
         // 14 px below the zombie and facing up (1), in reach of its blow.
         p.setPosition(zombieA.posX, zombieA.posY + 14);
         p.setDirection(1);
      });
      Game.waitFor("the zombie's blow", () -> p.stats[1] < hp, 5000);
      // The blow of 8 less the Jaket's 2 costs 6 HP.
      assertEquals(8 - 2, hp - p.stats[1]);

      // Key 3 next to the spitter opens the battle view; the left soft key starts the fight. The
      // blow left him in the hit stage and invincible for 500 ms, when a shot would not count.
      Game.waitFor("the blow's end", () -> p.animState != 5 && !(Boolean) Game.field(p, "invincible"), 5000);
      inGame(() -> {
         p.setPosition(spitter.posX, spitter.posY + 12);
         p.setDirection(1);
      });
      // A few frames pass so the scene uses the new spot before key 3 checks what is in front of
      // him.
      Game.frames(3);
      Game.press('3');
      assertEquals(5, Game.screen().subState);
      int hp2 = p.stats[1];
      Game.press(Game.SOFT_LEFT);
      assertEquals(0, Game.screen().subState);
      Game.waitFor("the spitter's shot", () -> p.stats[1] < hp2, 5000);
      // The bullet's 5 plus the spitter's 4, less defence 2, costs 7 HP.
      assertEquals(5 + 4 - 2, hp2 - p.stats[1]);
   }

   @Test
   public void c_aPistolShotHitsKillsAndLeavesAPickup() throws Exception {
      Player p = Game.player();
      // The right soft key changes the weapon in hand. Position 1 is the pistol.
      Game.press(Game.SOFT_RIGHT);
      Game.waitFor("the pistol", () -> p.curWeapon instanceof Weapon, 3000);
      assertEquals(1, p.curWeaponPos);
      int points = Game.screen().challengePoints;
      inGame(() -> {
         p.stats[1] = p.stats[0];
         // 120 px above the spitter, facing down (0), so the shot travels towards it.
         p.setPosition(spitter.posX, spitter.posY - 120);
         p.setDirection(0);
      });
      // Fire is held across the waits and released in finally, so a timeout never leaves the key
      // down for later steps.
      GameCanvas.instance.keyPressed(Game.FIRE);
      try {
         Game.waitFor("a shot", () -> shot() != null, 2000);
         Projectile shot = shot();
         int y = shot.posY;
         Game.frames(2);
         // Within two frames the shot has either moved down (posY grew) or already left the actors
         // after a hit.
         assertTrue(shot.posY > y || !contains(CharacterManager.game.actors, shot));
         Game.waitFor("a hit", () -> spitter.hp < 20, 3000);
         // The pistol's 10 plus the bullet's 5 gives 15, so 20 - 15 leaves 5 HP.
         assertEquals(20 - (5 + 10), spitter.hp);
         Game.waitFor("its death", () -> spitter.animState == 10, 3000);
      } finally {
         GameCanvas.instance.keyReleased(Game.FIRE);
      }
      Game.waitFor("it leaves", () -> !Enemy.enemies.contains(spitter), 3000);
      // The kill is worth 20 challenge points.
      assertEquals(points + 20, Game.screen().challengePoints);

      // It drops 10 rounds (item 6); the player walks onto them.
      Game.waitFor("the drop", () -> pickup(6) != null, 3000);
      Weapon pistol = (Weapon) p.curWeapon;
      // The count and the pickup are compared once no reload is drawing rounds from the bag.
      Game.waitFor("no reload", () -> !pistol.isReloading(), 3000);
      PickupEffect drop = pickup(6);
      int ammo = ItemInventory.countItem(6);
      inGame(() -> {
         // 12 px above the drop, so holding DOWN walks him onto it.
         p.setPosition(drop.posX, drop.posY - 12);
      });
      Game.holdUntil(Game.DOWN, "the drop taken", () -> !contains(CharacterManager.game.actors, drop));
      assertEquals(ammo + 10, ItemInventory.countItem(6));
      assertFalse(contains(CharacterManager.game.actors, drop));
   }

   @Test
   public void d_key9ReloadsAnEmptyMagazineFromTheTeamAmmo() throws Exception {
      Player p = Game.player();
      Weapon pistol = (Weapon) p.curWeapon;
      inGame(() -> {
         // With no rounds in the bag, the magazine cannot refill once it is shot empty.
         ItemInventory.removeItem(6, ItemInventory.countItem(6));
         p.setPosition(40, 280);
         p.setDirection(0);
      });
      GameCanvas.instance.keyPressed(Game.FIRE);
      try {
         Game.waitFor("an empty magazine", () -> pistol.getMagazine() == 0, 5000);
      } finally {
         GameCanvas.instance.keyReleased(Game.FIRE);
      }
      // Without rounds in the bag nothing reloads, by itself or with key 9.
      Game.press('9');
      assertFalse(pistol.isReloading());
      inGame(() -> ItemInventory.addItem(6, 30));
      // Seen under the canvas lock, before a frame can end the 1000 ms reload.
      synchronized (GameCanvas.instance) {
         Game.tap('9');
         assertTrue(pistol.isReloading());
      }
      Game.waitFor("the reload", () -> !pistol.isReloading(), 3000);
      assertEquals(12, pistol.getMagazine());
      // The magazine went from 0 to 12, so 12 rounds left the 30: 30 - 12 = 18.
      assertEquals(30 - 12, ItemInventory.countItem(6));
   }

   @Test
   public void e_bladeBlowsKillZombiesForTheKillTask() throws Exception {
      Player p = Game.player();
      // Setup: task 1 (Pak Budi's: kill 2 of monster 1) accepted.
      inGame(() -> {
         // Scene 1's tasks are loaded while the player stands in scene 2.
         TaskManager.loadSceneTasks((short) 1);
         TaskManager.acceptTask((short) 1);
         p.stats[1] = p.stats[0];
      });
      short task = ItemData.indexOfShort(TaskManager.taskIds, 1);
      // State 2 is an accepted task. Once both kills are in, it becomes 3.
      assertEquals(2, SaveManager.taskStates[task]);
      Game.press(Game.SOFT_RIGHT);
      Game.waitFor("the blade", () -> p.curWeapon instanceof Animator, 3000);

      // A wall that stops blows (map layer 7) between him and the zombie (standing still for
      // this) takes the whole blow.
      short[][] layers = (short[][]) Game.field(Game.world().map, "layers");
      inGame(() -> {
         CheatMenu.closeAiEnabled = true;
         layers[7] = new short[]{(short) (zombieA.posX + 10), (short) (zombieA.posY - 30), 2, 40};
         // 18 px right of the zombie and facing left (2), so the wall row placed at +10 lies
         // between them.
         p.setPosition(zombieA.posX + 18, zombieA.posY);
         p.setDirection(2);
      });
      GameCanvas.instance.keyPressed(Game.FIRE);
      try {
         Game.waitFor("a swing", () -> p.animState == 4, 3000);
      } finally {
         GameCanvas.instance.keyReleased(Game.FIRE);
      }
      Game.waitFor("the swing's end", () -> p.animState != 4, 3000);
      // HP is still the full 30: the wall took the whole blow.
      assertEquals(30, zombieA.hp);
      inGame(() -> {
         // The row is cleared and the AI switched back on before the real blows.
         layers[7] = null;
         CheatMenu.closeAiEnabled = false;
      });
      strikeDown(zombieA);
      assertEquals(2, SaveManager.taskStates[task]);
      assertArrayEquals(new short[]{1, 1}, (short[]) Game.field(SaveManager.doTasks[0], "progress"));
      strikeDown(zombieB);
      Game.waitFor("the task done", () -> SaveManager.taskStates[task] == 3, 2000);
      // The field is clear: event 20 goes on to its closing tip.
      closeTip();
   }

   // Holds fire next to the zombie: the first blow takes the blade's 20, then it dies.
   private static void strikeDown(Enemy zombie) throws Exception {
      Player p = Game.player();
      inGame(() -> {
         p.setPosition(zombie.posX, zombie.posY + 14);
         p.setDirection(1);
      });
      GameCanvas.instance.keyPressed(Game.FIRE);
      try {
         Game.waitFor("a blow", () -> zombie.hp < 30, 3000);
         // One blade blow of 20 leaves the zombie's 30 at 10.
         assertEquals(30 - 20, zombie.hp);
         Game.waitFor("its death", () -> zombie.animState == 10, 3000);
      } finally {
         GameCanvas.instance.keyReleased(Game.FIRE);
      }
      Game.waitFor("it leaves", () -> !Enemy.enemies.contains(zombie), 3000);
   }

   @Test
   public void f_key7UsesTheShortcutItem() throws Exception {
      Player p = Game.player();
      inGame(() -> p.stats[1] = 50);
      assertEquals(1, p.getShortcut());
      Game.press('7');
      // Perban, the shortcut item, heals 30: 50 becomes 80.
      assertEquals(50 + 30, p.stats[1]);
      assertEquals(1, ItemInventory.countItem(1));
   }

   @Test
   public void g_aShotBreaksTheCrate() throws Exception {
      Player p = Game.player();
      BattleUnit crate = CharacterManager.sceneUnits[0];
      Game.press(Game.SOFT_RIGHT);
      Game.waitFor("the pistol", () -> p.curWeapon instanceof Weapon, 3000);
      inGame(() -> {
         p.setPosition(crate.posX, crate.posY + 60);
         p.setDirection(1);
      });
      GameCanvas.instance.keyPressed(Game.FIRE);
      try {
         // Stage 1 is the broken crate.
         Game.waitFor("the crate broken", () -> crate.sprite.getStage() == 1, 3000);
      } finally {
         GameCanvas.instance.keyReleased(Game.FIRE);
      }
      assertNull(crate.getFrameBounds(1));
   }

   @Test
   public void h_key3TakesHoldOfTheCrateToPushAndPullIt() throws Exception {
      enterScene1();
      Player p = Game.player();
      BattleUnit crate = CharacterManager.sceneUnits[0];
      // A fresh scene 1 puts the crate back at x 300, whatever happened to scene 2's crate.
      assertEquals(300, crate.posX);
      inGame(() -> {
         // 20 px left of the crate, facing right (3), in reach for key 3.
         p.setPosition(crate.posX - 20, crate.posY);
         p.setDirection(3);
      });
      Game.press('3');
      assertTrue(BattleUnit.isHolding());
      int x0 = p.posX;
      // Each held frame moves the crate a step and him after it (pushing), or him and it after
      // him (pulling): held until he has stepped, then both are checked.
      Game.holdUntil(Game.RIGHT, "a push", () -> p.posX > x0);
      int pushed = crate.posX;
      int x1 = p.posX;
      assertTrue(pushed > 300 && x1 > x0);
      Game.holdUntil(Game.LEFT, "a pull", () -> p.posX < x1);
      assertTrue(crate.posX < pushed && p.posX < x1);
      Game.press('3');
      assertFalse(BattleUnit.isHolding());
      int x = crate.posX;
      // Let go, he walks away (3 steps) and the crate stays; held, it would come along.
      int x2 = p.posX;
      // Three steps of 3 px are 9 px.
      Game.holdUntil(Game.LEFT, "a walk away", () -> p.posX <= x2 - 9);
      assertEquals(x, crate.posX);
   }

   @Test
   public void i_theSwitchOpensTheGate() throws Exception {
      Player p = Game.player();
      MechanismControl gate = CharacterManager.sceneMechanisms[0];
      // Mechanism state 0 is the closed gate. Using the switch makes it 1.
      assertEquals(0, SaveManager.mechStates[0]);
      inGame(() -> {
         p.setPosition(gate.posX, gate.posY + 16);
         p.setDirection(1);
      });
      // The closed gate stops him.
      Game.walkUntilStopped(Game.UP);
      assertTrue(p.posY > gate.posY);
      Game.press('3');
      // Key 3 at the switch opens sub state 3. RIGHT then FIRE picks the entry that sets the state
      // to 1 and returns to play (0).
      assertEquals(3, Game.screen().subState);
      Game.press(Game.RIGHT);
      Game.press(Game.FIRE);
      assertEquals(0, Game.screen().subState);
      assertEquals(1, SaveManager.mechStates[0]);
      // Being 8 px past the gate's y shows he crossed it rather than stopping at it.
      Game.holdUntil(Game.UP, "a walk through the gate", () -> p.posY < gate.posY - 8);
      assertTrue(p.posY < gate.posY - 8);
   }

   // Setup: the survive field's exit is closed while its battle runs, so the test moves on.
   private static void enterScene1() throws Exception {
      inGame(() -> Game.world().changeScene(new short[]{1, 2}));
      Game.waitFor("scene 1", () -> Game.playing() && Game.world().getSceneId() == 1, 15000);
      Game.waitFor("free to act", () -> CharacterManager.canAct() && CharacterManager.isIdle(), 5000);
   }

   private static Enemy enemyAt(int x, int y) {
      for (int i = 0; i < Enemy.enemies.size(); i++) {
         Enemy e = (Enemy) Enemy.enemies.elementAt(i);
         if (e.posX == x && e.posY == y) {
            return e;
         }
      }
      // Thrown from the class setup, this fails every step.
      throw new AssertionError("no monster at " + x + "," + y);
   }

   // A flying shot of the player's.
   private static Projectile shot() throws Exception {
      Actor2[] actors = CharacterManager.game.actors;
      for (int i = 0; actors != null && i < actors.length; i++) {
         // Only the player's side counts, so the spitter's bullets are never returned.
         if (actors[i] instanceof Projectile && (Byte) Game.field(actors[i], "teamId") == BattleActor.SIDE_PLAYER) {
            return (Projectile) actors[i];
         }
      }
      return null;
   }

   // A ground item of the item id lying in the scene.
   private static PickupEffect pickup(int itemId) throws Exception {
      Actor2[] actors = CharacterManager.game.actors;
      for (int i = 0; actors != null && i < actors.length; i++) {
         if (actors[i] instanceof PickupEffect && (Short) Game.field(actors[i], "itemId") == itemId) {
            return (PickupEffect) actors[i];
         }
      }
      return null;
   }

   private static boolean contains(Actor2[] actors, Actor2 a) {
      for (int i = 0; actors != null && i < actors.length; i++) {
         if (actors[i] == a) {
            return true;
         }
      }
      return false;
   }

   // Runs a setup step on the event thread, between two frames of the game.
   private static void inGame(Runnable step) throws Exception {
      final Throwable[] failure = new Throwable[1];
      final boolean[] done = new boolean[1];
      // The step runs on the event thread between frames, so it never meets a half-drawn frame.
      Display.getDisplay(Main.self).callSerially(() -> {
         try {
            step.run();
         } catch (Throwable t) {
            failure[0] = t;
         }
         // done is set even when the step throws, so the wait below ends and the failure is
         // reported, not a timeout.
         done[0] = true;
      });
      Game.waitFor("the game's thread", () -> done[0], 3000);
      if (failure[0] != null) {
         throw new AssertionError(failure[0]);
      }
   }
}
