import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Issue 12: the online ranking against the stand-in server (stubs/RankServer) on a free port.
 * The methods run in name order and share one game: the title's ranking and its login form
 * first, then survive mode's uploads, then a request with the server gone, then the death menu's
 * restart, then a rank past 127 in the player's own row.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest {
   /**
    * start(0) lets the server pick a free port. t6 starts it again and takes the new one.
    */
   private static int port;

   @BeforeClass
   public static void startServer() throws Exception {
      // A clean slate: no account kept from an earlier run.
      Game.clearStores();
      // The server must be up before the game is pointed at its address.
      port = RankServer.start(0);
      Game.start();
      GameConfig.rankServer = "127.0.0.1:" + port;
   }

   @AfterClass
   public static void stopServer() {
      RankServer.stop();
   }

   @Test
   public void t1_theTitleRankingRegistersRefusesAWrongPasswordAndLogsIn() throws Exception {
      toTitleRanking();
      // A freshly started server has no rows.
      assertEquals(0, RankManager.getRankRows().length);
      assertFalse(RankManager.isLoggedIn());

      // Soft-left on the rank screen opens the login form; its register command switches it.
      Game.press(Game.SOFT_LEFT);
      Form form = waitForForm();
      // The register command turns the same form into the register form. Its title shows which
      // mode it is in.
      command(form, "注册");
      assertEquals("注册", form.getTitle());
      // Registering has three fields: user, password and phone.
      type(form, "budi", "rahasia", "08123");
      command(form, "确定");
      Game.waitFor("the register reply", () -> !RankManager.isBusy(), 10000);
      // The server's text on the form's status line, back in login mode.
      assertEquals("登录", form.getTitle());
      assertTrue(formText(form).contains("注册成功，请登录"));

      // A wrong password: the server's refusal is shown and nobody is logged in.
      type(form, "budi", "salah");
      command(form, "确定");
      // A failed login leaves the form before the reply, so the refusal appears in a box on the
      // canvas.
      Game.waitFor("the canvas", () -> current() == GameCanvas.instance, 5000);
      Game.waitFor("the login reply", () -> !RankManager.isBusy(), 10000);
      assertEquals("用户名或密码错误", Game.boxText());
      assertFalse(RankManager.isLoggedIn());
      answerBox(Game.FIRE);
      resumeFromPause();

      // The right password logs in, keeps the account in the <rmsName>net store and reloads the
      // list.
      Game.press(Game.SOFT_LEFT);
      form = waitForForm();
      type(form, "budi", "rahasia");
      command(form, "确定");
      Game.waitFor("the canvas", () -> current() == GameCanvas.instance, 5000);
      Game.waitFor("the login reply", () -> RankManager.isLoggedIn() && !RankManager.isBusy(), 10000);
      resumeFromPause();
      assertTrue(RankManager.hasRankData());
      // The account is kept as three UTF strings in this order.
      DataInputStream account = new DataInputStream(new ByteArrayInputStream(SaveManager.readRecord(GameConfig.rmsNames[0] + "net")));
      assertEquals("budi", account.readUTF());
      assertEquals("rahasia", account.readUTF());
      assertEquals("0", account.readUTF());

      Game.press(Game.SOFT_RIGHT);
      // Soft-right leaves the rank screen for survive's sub list, state 3, and drops the rows. t2
      // starts from there.
      assertEquals(3, Game.titleState());
      assertFalse(RankManager.hasRankData());
   }

   @Test
   public void t2_survivePointsAreUploadedAndRankedAtTheirPlace() throws Exception {
      // Two other players on the board.
      seed("ani", 300);
      seed("eko", 50);
      // Back on survive's sub list (where t1 left the title), its first entry starts a game.
      ScrollList sub = (ScrollList) Game.field(Game.title(), "subList");
      while (sub.getCurrentValue() != 9) {
         Game.press(Game.UP);
      }
      Game.press(Game.FIRE);
      Game.waitFor("play", Game::playing, 30000);
      assertTrue(SaveManager.isSurviveMode());
      Game.waitFor("the first wave's message", MessageBox::isShowing, 5000);
      answerBox(Game.FIRE);

      // The system screen's "Unggah poin": no best score yet, so 120 is uploaded; "Ya" shows
      // the list with budi second.
      Game.screen().challengePoints = 120;
      Game.openFromHub(3);
      Game.waitFor("the system screen", () -> Panel.currentScreen instanceof MainMenuScreen2, 5000);
      Game.press(Game.FIRE);
      Game.waitFor("the upload reply", () -> MessageBox.isShowing() && !RankManager.isBusy(), 10000);
      assertEquals("上传成功，是否立即进入挑战排行？", Game.boxText());
      answerBox(Game.FIRE);
      // The rows come before the request ends, and a key pressed while it is busy is dropped.
      Game.waitFor("the rank list", () -> RankManager.hasRankData() && !RankManager.isBusy(), 10000);
      // 300 (ani) > 120 > 50 (eko), so budi is second.
      assertRanked("budi", 2, "120");
      Game.press(Game.SOFT_RIGHT);
      assertFalse(RankManager.hasRankData());
   }

   @Test
   public void t3_theDeathMenuUploadsOnlyABetterScore() throws Exception {
      // Soft-right twice: the system screen back to the hub, the hub back to play.
      Game.press(Game.SOFT_RIGHT);
      Game.press(Game.SOFT_RIGHT);
      Game.waitFor("play", () -> Panel.currentScreen == null, 5000);
      // Both changes are made under the canvas's monitor, so code that also synchronizes on it
      // sees them together.
      synchronized (GameCanvas.instance) {
         Game.screen().challengePoints = 100;
         Game.player().playAction(10000, 0, 0, (byte) 0, Game.player().posX, Game.player().posY);
      }
      chooseOnDeathMenu("Unggah poin!");
      // 100 is not above budi's best of 120: nothing is sent, the box offers the list instead.
      Game.waitFor("the refusal", () -> MessageBox.isShowing() && !RankManager.isBusy(), 10000);
      // 100 is not above the 120 already on the server, so no upload request is made.
      assertTrue(Game.boxText(), Game.boxText().startsWith("本次挑战积分100，未高于您之前的最高积分120，无法上传"));
      answerBox(Game.SOFT_RIGHT);

      Game.screen().challengePoints = 400;
      chooseOnDeathMenu("Unggah poin!");
      Game.waitFor("the upload reply", () -> MessageBox.isShowing() && !RankManager.isBusy(), 10000);
      assertEquals("上传成功，是否立即进入挑战排行？", Game.boxText());
      answerBox(Game.FIRE);
      // The rows come before the request ends, and a key pressed while it is busy is dropped.
      Game.waitFor("the rank list", () -> RankManager.hasRankData() && !RankManager.isBusy(), 10000);
      // 400 beats ani's 300, so budi is first.
      assertRanked("budi", 1, "400");
      Game.press(Game.SOFT_RIGHT);
      assertFalse(RankManager.hasRankData());
   }

   @Test
   public void t4_withNoServerTheRequestFailsAndKeysWorkAgain() throws Exception {
      // With the server stopped, the next request has to fail.
      RankServer.stop();
      chooseOnDeathMenu("Unggah poin!");
      Game.waitFor("the failure", () -> MessageBox.isShowing() && !RankManager.isBusy(), 10000);
      // The game's own text for a failed connection (联网失败 or 联网IO异常, by where it fails).
      assertTrue(Game.boxText(), Game.boxText().startsWith("联网"));
      answerBox(Game.FIRE);
      // A DOWN press that moves the selection shows the menu takes keys again once the request has
      // ended.
      OptionPopup menu = deathMenu();
      String chosen = menu.getSelectedText();
      Game.press(Game.DOWN);
      assertNotEquals(chosen, menu.getSelectedText());
   }

   @Test
   public void t5_theDeathMenusUlangKembaliStartsSurviveOverWithALivingPlayer() throws Exception {
      // The old screen is kept so the new run can be told apart by identity.
      CharacterManager before = Game.screen();
      before.challengePoints = 400;
      chooseOnDeathMenu("Ulang kembali");
      Game.waitFor("a new run", () -> Game.playing() && Game.screen() != before, 30000);
      Player player = Game.player();
      assertTrue(SaveManager.isSurviveMode());
      assertEquals(0, Game.screen().challengePoints);
      assertNotEquals("a living player", 10, player.animState);
      // stats[1] is back to stats[0]. When dead it is 0.
      assertEquals(player.stats[0], player.stats[1]);
      Game.waitFor("the first wave's message", MessageBox::isShowing, 5000);
      answerBox(Game.FIRE);
      int x = player.posX;
      // The key is released in finally so a held LEFT cannot leak into t6.
      GameCanvas.instance.keyPressed(Game.LEFT);
      try {
         Game.waitFor("the player to move", () -> player.posX < x, 5000);
      } finally {
         GameCanvas.instance.keyReleased(Game.LEFT);
      }
      // Dying again brings the death menu back.
      synchronized (GameCanvas.instance) {
         player.playAction(10000, 0, 0, (byte) 0, player.posX, player.posY);
      }
      // t6 starts from this open death menu.
      Game.waitFor("the death menu", () -> (byte) Game.field(Game.world(), "deathState") == 2, 15000);
   }

   @Test
   public void t6_aRankPast127IsShownInThePlayersOwnRow() throws Exception {
      // The server back, with budi's account and 130 players above him.
      port = RankServer.start(0);
      GameConfig.rankServer = "127.0.0.1:" + port;
      // A restarted server starts empty, so budi's account is made again with the same request
      // seed() uses.
      RankServer.answer(body(4, "budi", "rahasia", ""));
      // This gives 130 scores from 1001 to 1130, all above 5, so budi is 131st. That is past 127,
      // the largest signed byte.
      for (int i = 1; i <= 130; i++) {
         seed("p" + i, 1000 + i);
      }
      Game.screen().challengePoints = 5;
      chooseOnDeathMenu("Unggah poin!");
      Game.waitFor("the upload reply", () -> MessageBox.isShowing() && !RankManager.isBusy(), 10000);
      assertEquals("上传成功，是否立即进入挑战排行？", Game.boxText());
      answerBox(Game.FIRE);
      Game.waitFor("the rank list", () -> RankManager.hasRankData() && !RankManager.isBusy(), 10000);
      assertEquals(131, RankManager.getMyRank());
      assertTrue("budi's own row", (Boolean) Game.field(RankManager.class, "myRankVisible"));
   }

   private static OptionPopup deathMenu() throws Exception {
      return (OptionPopup) Game.field(Game.world(), "deathMenu");
   }

   // Waits for the death menu and chooses the entry with this text.
   private static void chooseOnDeathMenu(String text) throws Exception {
      Game.waitFor("the death menu", () -> (byte) Game.field(Game.world(), "deathState") == 2, 15000);
      // This makes at most 5 DOWN presses, then insists the entry was found.
      for (int i = 0; i < 5 && !deathMenu().getSelectedText().equals(text); i++) {
         Game.press(Game.DOWN);
      }
      assertEquals(text, deathMenu().getSelectedText());
      Game.press(Game.FIRE);
   }

   private static void toTitleRanking() throws Exception {
      Game.toTitle();
      SaveManager.openMode((byte) 2);
      Game.press(Game.FIRE);
      Game.waitFor("the mode list", () -> Game.titleState() == 2, 5000);
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      Game.waitFor("the survive sub list", () -> Game.titleState() == 3, 10000);
      ScrollList sub = (ScrollList) Game.field(Game.title(), "subList");
      while (sub.getCurrentValue() != 11) {
         Game.press(Game.DOWN);
      }
      Game.press(Game.FIRE);
      Game.waitFor("the rank screen", () -> Game.titleState() == 5 && RankManager.hasRankData() && !RankManager.isBusy(), 10000);
   }

   private static void assertRanked(String user, int rank, String score) {
      // Ranks are 1-based. Each row holds the rank text at 0, the user at 1 and the score at 3.
      String[] row = RankManager.getRankRows()[rank - 1];
      assertEquals(String.valueOf(rank), row[0]);
      assertEquals(user, row[1]);
      assertEquals(score, row[3]);
      assertEquals(rank, RankManager.getMyRank());
   }

   // An account with a best score, put on the stand-in as another phone would.
   private static void seed(String user, int score) throws Exception {
      RankServer.answer(body(4, user, "pw", ""));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The second request ends with the score as an int after the account's fields.
      out.writeShort(7);
      out.writeUTF(user);
      out.writeUTF("pw");
      out.writeUTF("057");
      out.writeByte(1);
      out.writeInt(score);
      RankServer.answer(bytes.toByteArray());
   }

   private static byte[] body(int op, String... fields) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Each request is a short op code followed by its fields as writeUTF strings, each with a
      // 2-byte length prefix.
      out.writeShort(op);
      for (String field : fields) {
         out.writeUTF(field);
      }
      return bytes.toByteArray();
   }

   private static Displayable current() {
      return Main.disp.getCurrent();
   }

   private static Form waitForForm() throws Exception {
      // The login form is a MenuScreen2 and is returned as a Form.
      Game.waitFor("the login form", () -> current() instanceof MenuScreen2, 5000);
      return (Form) current();
   }

   // Types into the form's text fields in their order (user, password, phone).
   private static void type(Form form, String... texts) {
      int t = 0;
      // This stops at whichever runs out first. With two texts, the phone field keeps what it had.
      for (int i = 0; i < form.size() && t < texts.length; i++) {
         if (form.get(i) instanceof TextField) {
            ((TextField) form.get(i)).setString(texts[t++]);
         }
      }
   }

   private static String formText(Form form) {
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < form.size(); i++) {
         if (form.get(i) instanceof javax.microedition.lcdui.StringItem) {
            text.append(((javax.microedition.lcdui.StringItem) form.get(i)).getText()).append('\n');
         }
      }
      return text.toString();
   }

   // Chooses the form's command with this label, as the device's soft button does.
   private static void command(Form form, String label) throws Exception {
      // getCommands is not public on Displayable, so it is reached by reflection.
      java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
      commands.setAccessible(true);
      Vector<?> list = (Vector<?>) commands.invoke(form);
      for (Object c : list) {
         if (((Command) c).getLabel().equals(label)) {
            // The command goes through the display access, the same path a soft-button press
            // takes.
            MIDletBridge.getMIDletAccess(Main.self).getDisplayAccess().commandAction((Command) c, form);
            return;
         }
      }
      fail("no command " + label + " on the form");
   }

   // The canvas was hidden by the form: back on it, the game shows its pause screen, and 5
   // returns.
   private static void resumeFromPause() throws Exception {
      Game.waitFor("the pause screen", () -> GameCanvas.screenState == 6, 5000);
      // '5' is passed as the key code.
      Game.press('5');
      Game.waitFor("the screen before the pause", () -> GameCanvas.screenState != 6, 5000);
   }

   // Answers the message box once it has opened (keys are ignored while it grows).
   private static void answerBox(int key) throws Exception {
      Game.boxOpen();
      // The box object is held so its closing can be seen as a change of MessageBox's current box.
      Object box = Game.field(MessageBox.class, "current");
      Game.press(key);
      Game.waitFor("the box to close", () -> Game.field(MessageBox.class, "current") != box, 5000);
   }

}
