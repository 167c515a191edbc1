import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 3, text and dialogs, in one story game through the shipped scripts: Pak Budi's task
 * dialog (a colour span, a line break, more lines than its two-line bubble holds) reveals, pages and closes
 * on the confirm key and the script goes on; his choice lists hand the chosen text to the script
 * runner; the system menu's Ya/Kembali box runs its option only on Ya; a message box with empty
 * text; a choice list with no lines; a scrolling label whose text fits. Pictures of what is drawn
 * are kept in target/shots/text-*.png. The tests run in name order, so the one that answers Ya and
 * leaves the game for the title menu comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextTest {
   /**
    * A story game in play with its start event over (answered with the confirm key, as a player
    * does), and free of whatever an earlier test left open: a screen is closed, a dialog or box
    * confirmed.
    */
   private static synchronized void play() throws Exception {
      // Only the first test to run starts the story game; later ones reuse it, with whatever the
      // earlier tests left behind.
      if (GameCanvas.instance == null) {
         Game.storyPastStart();
      }
      // Each round closes any open screen under the canvas lock, which frames also hold, so no
      // frame runs while the screen is being closed; confirmUntil presses confirm between rounds
      // until play is idle.
      Game.confirmUntil("play to be free", () -> {
         if (Panel.currentScreen != null) {
            synchronized (GameCanvas.instance) {
               Panel.closeScreen();
            }
         }
         return Game.idle();
      });
   }

   /**
    * Against Pak Budi's body from below (s1r.txt: 240,200), facing him, so key 3 talks to him,
    * with the camera come to rest on the player: the dialog's box is the bubble over Budi only
    * while he is on screen (setup).
    */
   private static void faceBudi() throws Exception {
      // Facing 1 is up; y 223 is just below Budi at 200.
      Game.putPlayer(240, 223, 1);
      // Actor 2 is Pak Budi.
      Game.waitFor("Pak Budi in front", () -> Game.world().nearbyNpc != null && Game.world().nearbyNpc.actorId == 2, 3000);
      // The expected camera is the player centred, then clamped to the map. At x 240 on a 480 map
      // with a 240-wide screen: 240 - 120 = 120, inside 0..240.
      Game.waitFor("the camera on the player", () -> {
         int w = GameCanvas.instance.screenWidth, h = GameCanvas.instance.screenHeight;
         short[] camera = GameScene.getFocusPosition();
         return camera[0] == Math.max(0, Math.min(Game.player().posX - w / 2, Game.world().mapWidth - w))
               && camera[1] == Math.max(0, Math.min(Game.player().posY - h / 2, Game.world().mapHeight - h));
      }, 5000);
   }

   /**
    * The box's lines are the paragraphs wrapped to its width as the game's font measures them:
    * each line fits, none could take the next word too, and the lines give back the text.
    */
   private static void assertWrapped(TextBox box, String... paragraphs) throws Exception {
      // The line counter runs on across paragraphs, and each paragraph begins a new line.
      int width = TextBox.getWidth(box), line = 0;
      for (String rest : paragraphs) {
         do {
            String text = lineText(box, line++);
            assertTrue(text + " starts " + rest, rest.startsWith(text) && text.length() > 0);
            assertTrue(text + " fits", MathUtil.font.stringWidth(text) <= width);
            rest = rest.substring(text.length());
            // The break falls at a space or at the paragraph's end, never inside a word.
            assertTrue(text + " breaks between words", rest.isEmpty() || rest.startsWith(" "));
            // Drops the space that the break consumed.
            rest = rest.trim();
            String next = rest.indexOf(' ') < 0 ? rest : rest.substring(0, rest.indexOf(' '));
            // Greedy wrap: the next word must not fit on this line too.
            assertTrue(text + " takes no more", rest.isEmpty() || MathUtil.font.stringWidth(text + " " + next) > width);
         } while (!rest.isEmpty());
      }
      // No lines beyond those the paragraphs account for.
      assertEquals(line, ((Vector) Game.field(box, "lines")).size());
   }

   private static Object dialog() throws Exception {
      return Game.field(DialogueManager.class, "current");
   }

   // The open choice list, once it takes keys (its frame has grown).
   private static ScrollList choiceList(String what) throws Exception {
      Game.waitFor(what, () -> {
         Object d = dialog();
         return d != null && (Byte) Game.field(d, "type") == 2 && ((RectAnimation) Game.field(d, "frame")).isFinished();
      }, 5000);
      return (ScrollList) Game.field(dialog(), "choiceList");
   }

   private static int count(int[] pixels, int colour) {
      int n = 0;
      for (int p : pixels) {
         if (p == colour) {
            n++;
         }
      }
      return n;
   }

   private static String lineText(TextBox box, int i) throws Exception {
      return (String) Game.field(((Vector) Game.field(box, "lines")).elementAt(i), "text");
   }

   private static boolean lineDone(TextBox box, int i) throws Exception {
      return ((TypewriterText) ((Vector) Game.field(box, "lines")).elementAt(i)).isDone();
   }

   @Test
   public void aChoiceWithNoLinesClosesAtOnceAndTheScreenStillDraws() throws Exception {
      play();
      synchronized (GameCanvas.instance) {
         // A choice with no lines is no longer showing before any frame runs, so nothing waits for
         // a key.
         DialogueManager.show((byte) 2, null);
      }
      assertFalse(DialogueManager.isShowing());
      Game.shot("text-no-choice");
      Game.frames(3);
      assertTrue(Game.idle());
   }

   @Test
   public void aDialogWithAColourSpanRevealsPagesAndClosesOnConfirmThenTheScriptGoesOn() throws Exception {
      play();
      // Event 50 marks the tasks taken. Removing it lets the talk offer them again whatever an
      // earlier test did, and the end of the test checks that it is set again.
      SaveManager.finishedEvents = MathUtil.remove(SaveManager.finishedEvents, 50);
      faceBudi();
      Game.press('3');
      // Toko / Tugas / Dadah: Tugas.
      choiceList("Pak Budi's choice list");
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      // 对话 2.Basmi zombie di ladang|dan bawa 2 besi.
      Game.waitFor("the task dialog", () -> {
         Object d = dialog();
         return d != null && (Byte) Game.field(d, "type") == 0 && ((RectAnimation) Game.field(d, "frame")).isFinished();
      }, 5000);
      Object dialog = dialog();
      TextBox box = (TextBox) Game.field(dialog, "textBox");
      // The script row, recorded before the dialog closes.
      short row = (Short) Game.field(Game.screen().menu, "stepIndex");
      // The speaker's name is a yellow span ahead of the text; "|" breaks the line and each part
      // is wrapped to the bubble over him, which holds two lines.
      assertTrue("the bubble over Pak Budi", (Boolean) Game.field(dialog, "hasPointer"));
      // The name, a fullwidth colon, then the text; "|" starts the second paragraph.
      assertWrapped(box, "Pak Budi\uff1aBasmi zombie di ladang", "dan bawa 2 besi.");
      int lines = ((Vector) Game.field(box, "lines")).size();
      assertTrue("the talk is longer than its bubble", lines > 2);
      // One span: yellow, from offset 0, 8 characters long, which is exactly "Pak Budi".
      assertArrayEquals(new int[]{0xffff00}, TextBox.getColors(box));
      assertArrayEquals(new short[]{0}, TextBox.getStarts(box));
      assertArrayEquals(new short[]{8}, TextBox.getLengths(box));
      assertFalse("the first line is still being revealed", lineDone(box, 0));

      // Confirm: the rest of the first page shows at once; the dialog stays.
      Game.press(Game.FIRE);
      // One confirm completes both lines of the first page but does not turn it.
      assertTrue(lineDone(box, 0) && lineDone(box, 1));
      assertFalse("the next page waits", lineDone(box, 2));
      assertSame(dialog, dialog());
      Game.frames(2);
      int[] page1 = Game.shot("text-dialog");
      // More than 20 yellow pixels, so the name is drawn and the count is not a stray pixel.
      assertTrue("the name is drawn in yellow", count(page1, 0xffff00) > 20);
      // Confirm: each next page, revealed in its turn, up to the last.
      for (int top = 2; top < lines; top += 2) {
         Game.press(Game.FIRE);
         assertEquals(top, ((Integer) Game.field(box, "topLine")).intValue());
         assertSame(dialog, dialog());
         // The last line index on this page: with 5 lines and top 4, min(5, 6) - 1 = 4.
         int last = Math.min(lines, top + 2) - 1;
         Game.waitFor("the page's last line", () -> lineDone(box, last), 5000);
      }
      assertTrue(box.isFinished());
      // The script row has not moved, so the script waits on the dialog until it closes.
      assertEquals(row, ((Short) Game.field(Game.screen().menu, "stepIndex")).shortValue());
      // Confirm on the last page: the dialog closes and the script goes on (加入任务 1 2).
      Game.press(Game.FIRE);
      assertNull(dialog());
      Game.waitFor("the next row", () -> (Short) Game.field(Game.screen().menu, "stepIndex") > row, 3000);
      Game.waitFor("the tasks taken", () -> SaveManager.doTasks != null && SaveManager.doTasks.length == 2, 3000);
      Game.confirmUntil("the end of the talk", () -> Game.idle());
      assertTrue(MathUtil.contains(SaveManager.finishedEvents, 50));
   }

   @Test
   public void choiceListsHandTheChosenTextToTheScriptRunner() throws Exception {
      play();
      faceBudi();
      Game.press('3');
      ScrollList list = choiceList("Pak Budi's choice list");
      assertEquals("Toko", list.getCurrentText());
      Game.shot("text-choice");
      // Toko: its block opens the second list (Senjata / Baju / Barang / Uang).
      Game.press(Game.FIRE);
      ScrollList shops = choiceList("the shop list");
      assertNotSame(list, shops);
      // The chosen entry's index, 0 for the first entry, Toko, and its text.
      assertArrayEquals(new String[]{"0", "Toko"}, (String[]) Game.field(Game.screen().menu, "choiceResults"));
      // Down and up move the cursor: Baju.
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      // Down twice, then up once, lands on Baju and uses both directions.
      Game.press(Game.UP);
      assertEquals("Baju", shops.getCurrentText());
      Game.press(Game.FIRE);
      // 选择了 Baju: 打开商店 2 1, the armour shop. The block's "}" dropped the choice made
      // inside it; the outer one stays.
      Game.waitFor("the armour shop", () -> Panel.currentScreen instanceof ShopPanel, 5000);
      Panel shop = Panel.currentScreen;
      Game.press(Game.SOFT_RIGHT);
      assertEquals(2, ((Byte) Game.field(shop, "shopType")).byteValue());
      assertArrayEquals(new String[]{"0", "Toko"}, (String[]) Game.field(Game.screen().menu, "choiceResults"));
      Game.waitFor("play", () -> Game.idle(), 5000);
   }

   /**
    * Named to sort last: after Ya the game is at the title menu, and play() starts a new game only
    * when there is no canvas.
    */
   @Test
   public void theYaKembaliBoxRunsItsOptionOnlyOnYa() throws Exception {
      play();
      // The system menu (hub entry 3): its last entry asks before going back to the title.
      Game.openFromHub(3);
      Game.waitFor("the system menu", () -> Panel.currentScreen instanceof MainMenuScreen2, 5000);
      ScrollList menu = (ScrollList) Game.field(Panel.currentScreen, "menu");
      // Bounded, so the loop ends even if the entry is never reached.
      for (int i = 0; i < 8 && !"Menu utama".equals(menu.getCurrentText()); i++) {
         Game.press(Game.DOWN);
      }
      Game.press(Game.FIRE);
      Game.boxOpen();
      Game.shot("text-confirm");
      // Kembali: the box closes and nothing else happens.
      Game.press(Game.SOFT_RIGHT);
      assertFalse(MessageBox.isShowing());
      // Ten frames give the option time to run if Kembali had let it.
      Game.frames(10);
      assertTrue(Game.playing());
      assertTrue(Panel.currentScreen instanceof MainMenuScreen2);
      // Ya: back to the title menu.
      Game.press(Game.FIRE);
      Game.boxOpen();
      // SOFT_LEFT answers Ya.
      Game.press(Game.SOFT_LEFT);
      assertFalse(MessageBox.isShowing());
      Game.waitFor("the title menu", () -> GameCanvas.screenState == 4 && Game.titleState() == 1, 30000);
   }

   @Test
   public void aMessageBoxWithEmptyTextShowsAndCloses() throws Exception {
      play();
      // A tip with no text (提示 with an empty word): the box shows, is drawn, and the confirm key
      // closes it.
      MessageBox.showInfo("");
      assertTrue(MessageBox.isShowing());
      Game.boxOpen();
      Game.shot("text-empty");
      Game.press(Game.FIRE);
      assertFalse(MessageBox.isShowing());
      // A toast with no text closes itself.
      MessageBox.showLoading("");
      Game.waitFor("the toast to close", () -> !MessageBox.isShowing(), 3000);
      assertTrue(Game.playing());
   }

   @Test
   public void aScrollingLabelWhoseTextFitsStaysPut() throws Exception {
      play();
      String text = "Pistol ringan.";
      int w = MathUtil.font.stringWidth(text);
      ScrollText label = new ScrollText(text, 0, 0, w + 10, MathUtil.lineHeight, 0xffffff, 0, 17);
      Graphics g = Image.createImage(w + 10, MathUtil.lineHeight).getGraphics();
      // Forty draws would have moved the offset if a label that fits scrolled.
      for (int i = 0; i < 40; i++) {
         label.draw(g);
      }
      assertEquals(0, ((Integer) Game.field(label, "scrollOffset")).intValue());
      // Text wider than the label scrolls by what does not fit.
      ScrollText narrow = new ScrollText(text, 0, 0, w - 10, MathUtil.lineHeight, 0xffffff, 0, 17);
      // Overflow is the text width minus the label width: w - (w - 10) = 10.
      assertEquals(10, ((Integer) Game.field(narrow, "overflowWidth")).intValue());
   }

   @Test
   public void textBoxesBreakWrapPageAndKeepSpansInsideALine() throws Exception {
      play();
      // Wide enough for "aaaa bbbb" with 2 px to spare, so "cccc" cannot join the first line.
      int w = MathUtil.font.stringWidth("aaaa bbbb") + 2;
      // A span that the wrap cuts gives one highlight per line, never one across a line.
      TextBox box = new TextBox((byte) 1, 0, 0, w, MathUtil.lineHeight * 2, 0);
      // The span covers "bbbb cccc" and the wrap cuts it. Offsets count through the shown text
      // "aaaa bbbb cccc dddd", so the two pieces start at 5 and 10, 4 characters each.
      box.setText("aaaa <0x00ff00bbbb cccc> dddd", "|", 20, 0xffffff);
      assertEquals("aaaa bbbb", lineText(box, 0));
      assertEquals("cccc dddd", lineText(box, 1));
      assertArrayEquals(new short[]{5, 10}, TextBox.getStarts(box));
      assertArrayEquals(new short[]{4, 4}, TextBox.getLengths(box));
      assertArrayEquals(new int[]{0x00ff00, 0x00ff00}, TextBox.getColors(box));
      // Separators: "|" and a line end break, none does not; setText appends; clear empties.
      box.clear();
      box.setText("a|b", "|", 20, 0xffffff);
      box.setText("c\r\nd", "\r\n", 20, 0xffffff);
      box.setText("e|f", null, 20, 0xffffff);
      // "a|b" gives 2 lines and "c\r\nd" gives 2, while "e|f" with no separator stays one line: 5
      // lines in all.
      assertEquals(5 * MathUtil.lineHeight, box.getHeight());
      assertEquals("e|f", lineText(box, 4));
      // Five lines, two a page: a confirm pages on until the last page.
      assertFalse(box.isConfirmed());
      assertFalse(box.isConfirmed());
      assertTrue(box.isConfirmed());
      box.clear();
      assertEquals(0, box.getHeight());
      assertTrue(box.isFinished());
   }
}
