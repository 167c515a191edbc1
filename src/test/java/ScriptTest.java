import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Issue 8, the script engine, in one story game through the shipped scripts (bin/s1e.txt,
 * s1c.txt, data/autoEvent.txt): the start event runs when the player is in its area (dialogs,
 * black screens, a close-up, a camera move, a join and a leave, a choice and the block of the
 * chosen answer, an item and money), is marked finished and does not run again; Pak Budi's talk
 * script runs on key 3 and skips the blocks whose condition is false; a hero walked into him stops
 * in talk range; the signpost steps over a row it does not know and its 换场景 changes the scene;
 * the chest hands over to an auto event.
 * Pictures are kept in target/shots/script-*.png.
 */
public class ScriptTest {
   /**
    * Static because each test gets a new instance, while the story start must run only once.
    */
   private static boolean started;
   // What the start event left, seen once it was over.
   private static int perban, minuman, money;
   private static int[] finishedAfterStart;

   private static int count(int itemId) {
      return ItemInventory.countItem(itemId);
   }

   private static ScriptEventRunner runner() {
      return Game.screen().menu;
   }

   private static short step() throws Exception {
      return (Short) Game.field(runner(), "stepIndex");
   }

   /**
    * A new story game; the start event is answered with the confirm key (Bantu, the first
    * answer), and what it left is kept for the first test.
    */
   private static synchronized void play() throws Exception {
      if (!started) {
         Game.clearStores();
         Game.newGame(0);
         perban = count(1);
         minuman = count(2);
         money = SaveManager.teamMoney;
         // The runner turns busy once the start event has begun.
         Game.waitFor("the start event", () -> runner().busy, 5000);
         Game.waitFor("its first dialog", () -> DialogueManager.isShowing(), 20000);
         Game.frames(40);
         Game.shot("script-start-dialog");
         // Only the confirm key is used, so every choice takes its first answer, Bantu.
         Game.confirmUntil("the end of the start event", () -> Game.idle());
         // Kept for the first test, because later tests change finishedEvents.
         finishedAfterStart = SaveManager.finishedEvents;
         started = true;
      }
      // Each test starts in the village with no script running.
      if (Game.world().getSceneId() != 1) {
         synchronized (GameCanvas.instance) {
            // Scene 1 at its entry 1.
            Game.world().changeScene(new short[]{1, 1});
         }
         Game.waitFor("the village", () -> Game.world().getSceneId() == 1 && Game.playing(), 20000);
      }
      Game.waitFor("no script", () -> Game.idle(), 5000);
   }

   private static String dialogText() throws Exception {
      Object dialog = Game.field(DialogueManager.class, "current");
      // Only type 0 is a plain dialog. No dialog, or a choice list (type 2), gives null.
      if (dialog == null || (Byte) Game.field(dialog, "type") != 0) {
         return null;
      }
      TextBox box = (TextBox) Game.field(dialog, "textBox");
      StringBuilder text = new StringBuilder();
      // Lines are joined with spaces and the result is trimmed.
      for (Object line : (java.util.Vector) Game.field(box, "lines")) {
         text.append(Game.field(line, "text")).append(' ');
      }
      return text.toString().trim();
   }

   // Answers the open choice list with the given answer (0 = the first).
   private static void choose(int answer) throws Exception {
      Game.waitFor("a choice list", () -> {
         Object d = Game.field(DialogueManager.class, "current");
         // Keys go in only once the list's frame has finished opening.
         return d != null && (Byte) Game.field(d, "type") == 2 && ((RectAnimation) Game.field(d, "frame")).isFinished();
      }, 5000);
      for (int i = 0; i < answer; i++) {
         Game.press(Game.DOWN);
      }
      Game.press(Game.FIRE);
   }

   @Test
   public void theStartEventRunsInItsAreaOnceWithTheChosenAnswersBlock() throws Exception {
      play();
      // team.txt gives Perban x2, Minuman x1 and 300 money; Bantu's block adds Perban x2 and 50
      // money, Tolak's block (Minuman) is skipped.
      assertEquals(2, perban);
      assertEquals(1, minuman);
      assertEquals(300, money);
      // 2 + 2 = 4 bandages and 300 + 50 = 350 money.
      assertEquals(4, count(1));
      assertEquals(1, count(2));
      assertEquals(350, SaveManager.teamMoney);
      // Run off its end with loop=false: event 1 is finished.
      assertArrayEquals(new int[]{1}, finishedAfterStart);
      // Out of its area (200,380 80x60) and back in: it does not run again.
      Game.putPlayer(240, 470, 1);
      Game.frames(5);
      Game.putPlayer(240, 420, 1);
      Game.frames(20);
      assertFalse(runner().busy);
      assertEquals(350, SaveManager.teamMoney);
   }

   @Test
   public void pakBudisTalkScriptRunsOnKey3AndSkipsTheBlocksWhoseConditionIsFalse() throws Exception {
      play();
      // Event 50 is taken off so its block runs whatever earlier tests did.
      SaveManager.finishedEvents = MathUtil.remove(SaveManager.finishedEvents, 50);
      Game.putPlayer(240, 223, 1);
      Game.waitFor("Pak Budi in front", () -> Game.world().nearbyNpc != null && Game.world().nearbyNpc.actorId == 2, 3000);
      Game.press('3');
      Game.waitFor("his script", () -> runner().busy, 3000);
      // Toko / Tugas / Dadah: Tugas. Event 50 has not happened: its block gives the tasks.
      choose(1);
      Game.waitFor("the task dialog", () -> dialogText() != null, 5000);
      // A fullwidth colon separates the speaker from the line.
      assertEquals("Pak Budi\uff1aBasmi zombie di ladang dan bawa 2 besi.", dialogText());
      Game.confirmUntil("the end of the talk", () -> Game.idle());
      assertEquals(2, SaveManager.doTasks.length);
      assertEquals(1, SaveManager.doTasks[0].id);
      assertEquals(2, SaveManager.doTasks[1].id);
      assertTrue(MathUtil.contains(SaveManager.finishedEvents, 50));
      // The script raises the story phase to 2.
      assertEquals(2, SaveManager.phase);

      // Again: 未发生 50 is false now, and so are 已发生 21 and 道具数 5 > 1: their blocks are
      // skipped and only the last dialog of the Tugas block shows.
      Game.press('3');
      choose(1);
      Game.waitFor("a dialog", () -> dialogText() != null, 5000);
      assertEquals("Pak Budi\uff1aSemangat!", dialogText());
      assertEquals(2, SaveManager.doTasks.length);
      Game.confirmUntil("the end of the talk", () -> Game.idle());
   }

   @Test
   public void walkingIntoPakBudiFromBelowOrTheSideStopsInTalkRange() throws Exception {
      play();
      // Walked up to him a little off his middle (s1r.txt: 240,200), from below and from his
      // left: the hero stops against him, not slid past, and key 3 opens his talk.
      int[][] walks = {{246, 290, Game.UP}, {180, 195, Game.RIGHT}};
      for (int[] walk : walks) {
         Game.putPlayer(walk[0], walk[1], 0);
         Game.walkUntilStopped(walk[2]);
         // The walk stayed in the village.
         assertEquals(1, Game.world().getSceneId());
         assertNotNull("Pak Budi in talk range from " + walk[0] + "," + walk[1], Game.world().nearbyNpc);
         assertEquals(2, Game.world().nearbyNpc.actorId);
         Game.press('3');
         Game.waitFor("his script", () -> runner().busy, 3000);
         // Toko / Tugas / Dadah: Dadah ends the talk.
         choose(2);
         Game.confirmUntil("the end of the talk", () -> Game.idle());
      }
   }

   @Test
   public void theSignpostStepsOverAnUnknownRowAndItsSceneChangeChangesTheScene() throws Exception {
      play();
      // A phase other than the new game's 1, so the check after the scene load shows it is kept.
      SaveManager.phase = 2;
      // Event 3 (area 380,60 40x40), by key 3. Its row 0 starts with "//", a word the runner
      // does not know: it steps over it to 询问 (row 1), which waits on its Ya/Kembali box.
      Game.putPlayer(400, 80, 1);
      // hasMatch with event 3 means the player stands in the signpost's area.
      Game.waitFor("the event under the player", () -> runner().hasMatch && runner().matchedEvent.id == 3, 3000);
      Game.press('3');
      Game.boxOpen();
      // Row 1 is the 询问.
      assertEquals(1, step());
      Game.shot("script-signpost");
      // Kembali: 询问确定 is false, so 换场景 on its row is skipped and the event ends.
      Game.press(Game.SOFT_RIGHT);
      Game.waitFor("the end of the event", () -> !runner().busy, 3000);
      // A few frames show that no scene change follows.
      Game.frames(10);
      assertEquals(1, Game.world().getSceneId());
      // Ya: 换场景 2 1, the field at its entry 1; loop=true, so the event is not finished, and
      // the story phase survives the scene load.
      Game.press('3');
      Game.boxOpen();
      Game.press(Game.SOFT_LEFT);
      Game.waitFor("the field", () -> Game.world().getSceneId() == 2 && Game.playing(), 20000);
      // Entry 1 of scene 2 puts the player at 40,160.
      assertEquals(40, Game.player().posX);
      assertEquals(160, Game.player().posY);
      assertFalse(MathUtil.contains(SaveManager.finishedEvents, 3));
      assertEquals(2, SaveManager.phase);
   }

   @Test
   public void theChestsEventHandsOverToTheAutoEvent() throws Exception {
      play();
      // Event 2 (the chest, area 55,195 40x40), by key 3: a tip, 3 rockets, then 自动事件 starts
      // autoEvent.txt's event 90 (words split at "="), a line of the hero's.
      int rockets = count(7);
      Game.putPlayer(75, 228, 1);
      Game.waitFor("the event under the player", () -> runner().hasMatch && runner().matchedEvent.id == 2, 3000);
      Game.press('3');
      Game.waitFor("the tip", () -> MessageBox.isShowing(), 3000);
      Game.confirmUntil("the auto event's dialog", () -> dialogText() != null);
      assertEquals("Andi\uff1aRoket bisa dipakai pistol setelah dimodifikasi.", dialogText());
      assertEquals(rockets + 3, count(7));
      // The chest's event is finished before the auto event runs.
      assertTrue(MathUtil.contains(SaveManager.finishedEvents, 2));
      Game.shot("script-auto-event");
      Game.confirmUntil("the end of the auto event", () -> Game.idle());
      assertTrue(MathUtil.contains(SaveManager.finishedEvents, 90));
   }

   @Test
   public void twoEmotionsEndingInOneFrameLeaveTheThirdShowing() throws Exception {
      play();
      // Setup: the hero shows three emotions (表情), the first two a frame ahead of the third.
      Animation[] shown;
      synchronized (GameCanvas.instance) {
         GameScene.addEmotion(Game.player(), 1);
         GameScene.addEmotion(Game.player(), 1);
         GameScene.addEmotion(Game.player(), 2);
         shown = emotions();
         // The first two are a frame ahead, so they end in the same frame, and both go in one
         // removal.
         shown[0].setFrame(1);
         shown[1].setFrame(1);
      }
      // The list turns null or shorter once the first two have ended.
      Game.waitFor("the first two to end", () -> emotions() == null || emotions().length < 3, 5000);
      assertArrayEquals(new Animation[]{shown[2]}, emotions());
   }

   private static Animation[] emotions() throws Exception {
      return (Animation[]) Game.field(GameScene.class, "emotionEffects");
   }
}
