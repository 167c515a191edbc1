import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 10: a story game is saved to slot 2 through Sari's "Simpan" (the script's 储存进度, the
 * way the shipped data lets a player save) and comes back whole in a fresh start of the program
 * (a child JVM: the game keeps its state in statics), loaded from the title menu's "Lanjutkan";
 * an empty slot loads nothing; a load during play (system screen's and death menu's "Muat data")
 * gives the save back once; a save cut short starts no game. The methods run in name order: the
 * second and third load the first one's save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
   // Child JVM lines the parent reads.
   private static final String OUT = "SAVETEST ";
   /**
    * The description taken just before the first test's save. The later tests compare each loaded
    * game with it, so they need the first test to have run in this JVM.
    */
   private static String saved;

   @Test
   public void a_gameSavedToSlotTwoComesBackInAFreshStart() throws Exception {
      // The child's check that slot 3 is empty relies on no store surviving from an earlier run.
      Game.clearStores();
      Game.newGame(0);
      Game.playScript();
      // Pak Budi's "Tugas" accepts tasks 1 and 2.
      Game.talkTo(240, 250, Game.UP);
      Game.choose("Tugas");
      Game.playScript();
      // The slot menu's check below expects event 50 among the finished events, and it only gets
      // there once the task block has run.
      assertEquals(2, SaveManager.doTasks.length);
      // Setup (not the job): money and an upgrade of the second weapon, the pistol.
      SaveManager.teamMoney = 4321;
      // The cast fails the test here if the second slot does not hold a weapon.
      Weapon pistol = (Weapon) Game.player().equipSlots[1];
      // The save must now carry the upgraded flags and clip size, which describe() prints.
      pistol.upgrade(Weapon.UPGRADE_CAPACITY);
      // Sari, approached from her right, away from the start (240,420): "Simpan", slot 2.
      Game.talkTo(330, 420, Game.LEFT);
      Game.choose("Simpan");
      Game.waitFor("the slot menu", SaveManager::isSaveMenuShown, 5000);
      // The cursor is 0-based, so 1 is slot 2.
      moveSlotCursor(1);
      // The state is read while the slot menu is open and before the save key, so it is what the
      // store receives.
      saved = describe();
      // Event 1 is the start event and 50 is the task block. A position other than the start means
      // a load that only put the player back at the start would not match.
      assertTrue(saved, saved.contains("finished=[1, 50]") && !saved.contains("at=240,420"));
      Game.press(Game.FIRE);
      Game.waitFor("slot 2's store", () -> new File(recordStoreDir(), "gamestory_2.rs").exists(), 5000);
      // The save's "Tersimpan!" box takes every key until it closes by itself, a second after it
      // has opened.
      Game.waitFor("the \"Tersimpan!\" box to close", () -> !MessageBox.isShowing(), 10000);
      // Soft-right only gets through once the message box is gone.
      Game.press(Game.SOFT_RIGHT);
      Game.waitFor("play", () -> !SaveManager.isSaveMenuShown(), 5000);

      // The nested class's binary name, run in a child JVM. Only the lines starting with OUT come
      // back.
      List<String> out = Game.runFreshStart("SaveTest$LoadSlotTwo", OUT);
      assertTrue(out.toString(), out.contains("cursor on Lanjutkan"));
      assertTrue(out.toString(), out.contains("slot 3 empty: still on the slot menu, no game"));
      // The whole description must match, field by field, after a fresh start.
      assertTrue(saved + " -- " + out, out.contains("loaded " + saved));
   }

   @Test
   public void b_loadingDuringPlayGivesTheSaveBackOnce() throws Exception {
      assertNotNull("needs the save of the first test", saved);
      // Change what the save holds, then "Muat data" (hub: 系统, slot 2).
      SaveManager.teamMoney = 5;
      Game.player().setPosition(300, 300);
      // Hub entry 3 is the system screen, the fourth of the hub's five screens.
      Game.openFromHub(3);
      Game.waitFor("the system screen", () -> Panel.currentScreen instanceof MainMenuScreen2, 5000);
      Game.press(Game.FIRE);
      Game.waitFor("the slot menu", SaveManager::isSaveMenuShown, 5000);
      loadSlotTwo();

      // The death menu's "Muat data": the player is back alive where the save was made.
      SaveManager.teamMoney = 5;
      // The wait below only ends once this action has brought the world to the death menu.
      Game.player().playAction(999, 0, 0, (byte) 0, Game.player().posX, Game.player().posY);
      Game.waitFor("the death menu", () -> ((Byte) Game.field(Game.world(), "deathState")) == 2, 10000);
      // Down then OK picks the death menu's second entry, "Muat data".
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      Game.waitFor("the slot menu", SaveManager::isSaveMenuShown, 5000);
      loadSlotTwo();
      // The player is out of the death action, back in its plain state 0.
      assertEquals(0, Game.player().animState);
   }

   @Test
   public void c_aSaveCutShortStartsNoGame() throws Exception {
      assertNotNull("needs the save of the first test", saved);
      // Slot 2's record broken off half way, then "Muat data" of slot 2.
      String slot = GameConfig.rmsNames[0] + "story_2";
      byte[] record = SaveManager.readRecord(slot);
      // Half the bytes, so a read of the record runs out part way.
      SaveManager.writeRecord(slot, Arrays.copyOf(record, record.length / 2));
      // The hub keeps its cursor on the system screen that the second test opened.
      Game.press(Game.SOFT_LEFT);
      assertEquals(3, Panel.hubSelection);
      Game.press(Game.FIRE);
      Game.waitFor("the system screen", () -> Panel.currentScreen instanceof MainMenuScreen2, 5000);
      Game.press(Game.FIRE);
      Game.waitFor("the slot menu", SaveManager::isSaveMenuShown, 5000);
      moveSlotCursor(1);
      Game.press(Game.FIRE);
      // No half-read game is played: the title menu comes back.
      Game.waitFor("the title menu", () -> GameCanvas.screenState == 4 && Game.titleState() == 1, 30000);
      // No game screen was built from the partial record.
      assertNull(GameCanvas.instance.gameScreen);
   }

   // Loads slot 2 from the open slot menu and checks the game is the saved one.
   private static void loadSlotTwo() throws Exception {
      moveSlotCursor(1);
      Game.press(Game.FIRE);
      // subState 0 means play with no screen open.
      Game.waitFor("the loaded game", () -> Game.playing() && Game.screen().subState == 0 && !SaveManager.isSaveMenuShown(), 10000);
      // A few frames of play, so what the first frames would undo (a death menu, a script) shows.
      Game.frames(15);
      // The save comes back once: a second pass of the load would show up in these frames as a
      // changed state.
      assertEquals(saved, describe());
   }

   /** The second start: title, "Mode Cerita", "Lanjutkan", slot 3 (empty), then slot 2. */
   public static class LoadSlotTwo {
      public static void main(String[] args) throws Exception {
         // Any failure becomes a "failed:" line that the parent's assertion message shows.
         // System.exit ends the child even if other threads are still alive.
         try {
            Game.toTitle();
            Game.press(Game.FIRE);
            Game.waitFor("the mode list", () -> Game.titleState() == 2, 5000);
            Game.press(Game.FIRE);
            Game.waitFor("the sub list", () -> Game.titleState() == 3, 10000);
            // The paint that opens the sub list has put its cursor: read under the canvas's lock,
            // so after that paint, not after a wait.
            short first;
            synchronized (GameCanvas.instance) {
               first = ((ScrollList) Game.field(Game.title(), "subList")).getCurrentValue();
            }
            // The parent's check only passes when the first entry of the sub list has the value
            // 10.
            if (first == 10) {
               System.out.println(OUT + "cursor on Lanjutkan");
            }
            Game.press(Game.FIRE);
            Game.waitFor("the slot menu", () -> Game.titleState() == 5 && SaveManager.isSaveMenuShown(), 10000);
            // Index 2 is slot 3.
            moveSlotCursor(2);
            Game.press(Game.FIRE);
            // The empty slot is refused at once; about a second of frames shows no game starts
            // later.
            Game.frames(30);
            if (Game.titleState() == 5 && SaveManager.isSaveMenuShown() && GameCanvas.instance.gameScreen == null) {
               System.out.println(OUT + "slot 3 empty: still on the slot menu, no game");
            }
            moveSlotCursor(1);
            Game.press(Game.FIRE);
            // A loaded game has a scene with an id above 0.
            Game.waitFor("the loaded game", () -> Game.playing() && Game.world() != null && Game.world().getSceneId() > 0, 30000);
            Game.frames(15);
            System.out.println(OUT + "loaded " + describe());
         } catch (Throwable t) {
            System.out.println(OUT + "failed: " + t);
         }
         System.exit(0);
      }
   }

   /** What a save must give back: scene, place, purse, bag, equipment, events and tasks. */
   static String describe() {
      Player p = Game.player();
      StringBuffer b = new StringBuffer();
      // hp is printed as stats[1] over stats[0].
      b.append("scene=").append(Game.world().getSceneId()).append(" at=").append(p.posX).append(',').append(p.posY);
      b.append(" facing=").append(p.facing).append(" hp=").append(p.stats[1]).append('/').append(p.stats[0]);
      b.append(" money=").append(SaveManager.teamMoney).append(" items=").append(Arrays.deepToString(SaveManager.teamItems));
      b.append(" equipped=");
      for (int i = 0; i < p.equipSlots.length; i++) {
         Actor e = p.equipSlots[i];
         b.append(e == null ? "-" : String.valueOf(e.equipId));
         if (e instanceof Weapon) {
            b.append(Arrays.toString(((Weapon) e).upgraded)).append("x").append(((Weapon) e).clipSize);
         }
         b.append(' ');
      }
      b.append("bag=");
      // A null bag prints nothing rather than failing.
      for (int i = 0; SaveManager.teamEquips != null && i < SaveManager.teamEquips.length; i++) {
         b.append(SaveManager.teamEquips[i].equipId).append(' ');
      }
      b.append("finished=").append(Arrays.toString(SaveManager.finishedEvents)).append(" tasks=");
      for (int i = 0; SaveManager.doTasks != null && i < SaveManager.doTasks.length; i++) {
         // Task states are indexed by the task's index, not by its id.
         b.append(SaveManager.doTasks[i].id).append(':').append(SaveManager.taskStates[SaveManager.doTasks[i].index]).append(' ');
      }
      return b.toString();
   }

   static File recordStoreDir() {
      // The emulator's record store directory, where slot 2 shows up as gamestory_2.rs.
      return new File(System.getProperty("user.home"), ".microemulator/suite-null");
   }

   /** Moves the slot menu's cursor (0-based) with the down and up keys. */
   static void moveSlotCursor(int slot) throws Exception {
      // At most five presses. The assertion below fails if the cursor never reaches the slot.
      for (int i = 0; i < 5 && ((Byte) Game.field(SaveManager.class, "selectedSlot")) != slot; i++) {
         Game.press(((Byte) Game.field(SaveManager.class, "selectedSlot")) < slot ? Game.DOWN : Game.UP);
      }
      assertEquals(slot, ((Byte) Game.field(SaveManager.class, "selectedSlot")).intValue());
   }

}
