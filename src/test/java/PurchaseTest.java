import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 11: the purchase page as a player reaches it. The billing stand-in answers unpaid, so
 * buying shows "Pembelian gagal!" and changes nothing; only the test's own
 * PaymentHelper.setPaid(true) makes a purchase go through, which the `<rmsName>sms` store keeps
 * for a new start (a child JVM). The activation page is Sari's "Aktivasi" (script 未发送 1 /
 * 发送 1). The methods run in name order, one game through them all.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
   /**
    * This prefix starts the child's result line and is also handed to runFreshStart. The expected
    * list holds the line without it.
    */
   private static final String OUT = "PURCHASETEST ";

   @Test
   public void a_unpaidActivationShowsPurchaseFailedAndChangesNothing() throws Exception {
      // No record from an earlier run may exist here, or smsStore() would not be null and mode 1
      // could already be open.
      Game.clearStores();
      Game.newGame(0);
      Game.playScript();
      openActivation();
      String before = purse();
      Game.press(Game.SOFT_LEFT);
      Game.waitFor("the answer", () -> Game.boxText() != null, 5000);
      assertEquals("Pembelian gagal!", Game.boxText());
      // A failed purchase closes the page as well as showing the box.
      assertNull(Panel.currentScreen);
      assertEquals(before, purse());
      assertNull(PurchaseScreen.archive);
      assertNull(smsStore());
      assertFalse(SaveManager.isModeAvailable((byte) 1));
      // Dismissing the box lets Sari's script go on to its end.
      Game.boxOpen();
      Game.press(Game.FIRE);
      Game.waitFor("the script's end", () -> !Game.screen().menu.busy, 5000);
      // Talking again takes the 未发送 1 branch again: the page opens again.
      openActivation();
   }

   @Test
   public void b_cancellingOnThePageClosesItAndChangesNothing() throws Exception {
      // This depends on a_ having left the activation page open, so it only works in name order.
      assertTrue(Panel.currentScreen instanceof PurchaseScreen);
      String before = purse();
      Game.press(Game.SOFT_RIGHT);
      Game.waitFor("the page to close", () -> Panel.currentScreen == null && Game.boxText() != null, 5000);
      Game.boxOpen();
      Game.press(Game.FIRE);
      Game.waitFor("the script's end", () -> !Game.screen().menu.busy, 5000);
      assertEquals(before, purse());
      assertNull(smsStore());
   }

   @Test
   public void c_paidActivationIsGrantedArchivedAndReadBackInANewStart() throws Exception {
      openActivation();
      int money = SaveManager.teamMoney;
      // Paid is reset in finally, so a timeout here cannot leave billing paid for d_, which
      // expects every purchase refused.
      PaymentHelper.setPaid(true);
      try {
         Game.press(Game.SOFT_LEFT);
         Game.waitFor("the answer", () -> Game.boxText() != null, 5000);
      } finally {
         PaymentHelper.setPaid(false);
      }
      assertTrue(Game.boxText(), Game.boxText().startsWith("Aktifkan versi asli"));
      // The activation adds 3000 to the team's money.
      assertEquals(money + 3000, SaveManager.teamMoney);
      assertEquals("[1]", Arrays.toString(PurchaseScreen.archive));
      // The store: one archived id (1), then the activation, money and revive counters.
      assertEquals("[1, 1, 1, 0, 0]", Arrays.toString(smsStore()));
      Game.boxOpen();
      Game.press(Game.FIRE);
      Game.waitFor("the script's end", () -> !Game.screen().menu.busy, 5000);
      // Now Sari's script skips the 未发送 1 branch: no page, she says so.
      Game.talkTo(330, 420, Game.LEFT);
      Game.choose("Aktivasi");
      Game.waitFor("Sari's answer", DialogueManager::isShowing, 5000);
      assertNull(Panel.currentScreen);
      Game.playScript();

      // The child JVM shares only the stores with this one, so whatever it reports was read back
      // from them.
      List<String> out = Game.runFreshStart("PurchaseTest$NewStart", OUT);
      // The new game gets the unsaved purchase again (team.txt's 300 + 3000).
      assertEquals(Arrays.asList("archive [1] counts 1,0,0 money 3300"), out);
   }

   @Test
   public void d_everyOtherWayToThePageRefusesUnpaid() throws Exception {
      // This is a snapshot of the record. No unpaid route below may write to it.
      byte[] store = smsStore();
      // Pak Budi's "Uang" (发送 6): the page closes and his script goes on.
      Game.talkTo(240, 250, Game.UP);
      Game.choose("Toko");
      Game.choose("Uang");
      Game.waitFor("the page", () -> Panel.currentScreen instanceof PurchaseScreen, 5000);
      String before = purse();
      buyUnpaid();
      assertNull(Panel.currentScreen);
      Game.boxOpen();
      Game.press(Game.FIRE);
      Game.waitFor("Budi's script to go on", () -> !Game.screen().menu.busy, 5000);
      assertEquals(before, purse());

      // The mall in the hub: "Beli Uang", then back to the mall's list.
      Game.openFromHub(4);
      Game.waitFor("the mall", () -> Panel.currentScreen instanceof PurchaseScreen, 5000);
      Game.press(Game.FIRE);
      // Mode 2 is the mall's buy page. After the refused buy it drops back to 1, the mall's list.
      Game.waitFor("the page", () -> ((Byte) Game.field(Panel.currentScreen, "mode")) == 2, 5000);
      buyUnpaid();
      assertEquals(1, ((Byte) Game.field(Panel.currentScreen, "mode")).intValue());
      Game.boxOpen();
      Game.press(Game.FIRE);
      // One soft-right leaves the mall and the next leaves the hub. subState 0 is what this test
      // waits on as play.
      Game.press(Game.SOFT_RIGHT);
      Game.press(Game.SOFT_RIGHT);
      Game.waitFor("play", () -> Game.screen().subState == 0, 5000);
      assertEquals(before, purse());

      // The death menu's "Kebangkitan": still dead, back on the death menu.
      Game.player().playAction(999, 0, 0, (byte) 0, Game.player().posX, Game.player().posY);
      Game.waitFor("the death menu", () -> ((Byte) Game.field(Game.world(), "deathState")) == 2, 10000);
      Game.press(Game.FIRE);
      Game.waitFor("the page", () -> Panel.currentScreen instanceof PurchaseScreen, 5000);
      buyUnpaid();
      assertEquals(before, purse());
      assertEquals(0, Game.player().stats[1]);
      assertEquals(4, Game.screen().subState);
      Game.boxOpen();
      Game.press(Game.FIRE);

      // The title menu's locked "Mode Infinite" (mode 2 opened as setup): mode 1 stays locked.
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      Game.waitFor("the title menu", () -> GameCanvas.screenState == 4 && Game.titleState() == 1, 30000);
      SaveManager.openMode((byte) 2);
      Game.press(Game.FIRE);
      Game.waitFor("the mode list", () -> Game.titleState() == 2, 5000);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      Game.waitFor("the page", () -> Panel.currentScreen instanceof PurchaseScreen, 5000);
      buyUnpaid();
      assertFalse(SaveManager.isModeAvailable((byte) 1));
      // Both sides are compared as strings, so a missing record ("null") still matches a missing
      // one.
      assertEquals(Arrays.toString(store), Arrays.toString(smsStore()));
   }

   /** The second start: a new story game, then what the purchase store gave back. */
   public static class NewStart {
      /**
       * Throwable is caught so a failure still prints a prefixed line. System.exit ends the child
       * even if other threads keep running.
       */
      public static void main(String[] args) throws Exception {
         try {
            Game.newGame(0);
            System.out.println(OUT + "archive " + Arrays.toString(PurchaseScreen.archive) + " counts "
                  + Game.field(PurchaseScreen.class, "copyRightTimes") + "," + Game.field(PurchaseScreen.class, "moneyTimes")
                  + "," + Game.field(PurchaseScreen.class, "reliveTimes") + " money " + SaveManager.teamMoney);
         } catch (Throwable t) {
            System.out.println(OUT + "failed: " + t);
         }
         System.exit(0);
      }
   }

   /** Sari's "Aktivasi" while unpaid: the activation page. */
   private static void openActivation() throws Exception {
      Game.talkTo(330, 420, Game.LEFT);
      Game.choose("Aktivasi");
      Game.waitFor("the activation page", () -> Panel.currentScreen instanceof PurchaseScreen, 5000);
      // Sari's page must be itemType 1. Other pages may open PurchaseScreen too.
      assertEquals(1, ((Byte) Game.field(Panel.currentScreen, "itemType")).intValue());
   }

   /** Buys on the open page with the stand-in unpaid: "Pembelian gagal!". */
   private static void buyUnpaid() throws Exception {
      Game.press(Game.SOFT_LEFT);
      Game.waitFor("the answer", () -> Game.boxText() != null, 5000);
      assertEquals("Pembelian gagal!", Game.boxText());
   }

   /** What a purchase may change: money, bag, archive and the purchase store. */
   private static String purse() {
      // The purchase record is part of the text, so a written record shows up as a difference.
      return SaveManager.teamMoney + " " + Arrays.deepToString(SaveManager.teamItems) + " " + Arrays.toString(PurchaseScreen.archive)
            + " " + Arrays.toString(smsStore());
   }

   /** The purchase store's record, read as the game reads it (null: no store). */
   private static byte[] smsStore() {
      // The record name is the first rms name with "sms" appended.
      return SaveManager.readRecord(GameConfig.rmsNames[0] + "sms");
   }

   /** The text of the message box on screen, or null. */
}
