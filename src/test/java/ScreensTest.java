import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Issue 9, the in-game screens, in one story game through the shipped data: soft-left in play
 * opens the hub, which opens the equipment, bag, task, system and mall screens; the scripts'
 * screens (shop, weapon upgrade, world map, challenges) are opened as their script commands do
 * (Panel.openEditScreen / Panel.setScreen), since reaching the NPC is not the job under test.
 */
public class ScreensTest {
   /**
    * Static because JUnit makes a new instance for each test, while the story start must run only
    * once per JVM.
    */
   private static boolean started;

   /**
    * Once: a new story game, through the start event with the confirm key. Before each test: play
    * in Desa (scene 1) at phase 1 with no screen or message open (an earlier test may have
    * travelled or opened phase 2).
    */
   @Before
   public void inPlay() throws Exception {
      if (!started) {
         Game.storyPastStart();
         started = true;
      }
      // An open message box takes the keys, so the setup waits for it to close before anything
      // else.
      Game.waitFor("no message", () -> !MessageBox.isShowing(), 5000);
      // The map test raises the phase to 2, so it is put back to 1 for each test.
      SaveManager.phase = 1;
      // subState 1 means a screen is open. It is closed under the canvas's lock, the lock the
      // canvas paints under.
      if (Game.screen().subState == 1) {
         synchronized (GameCanvas.instance) {
            Panel.closeScreen();
         }
      }
      if (Game.world().getSceneId() != 1) {
         synchronized (GameCanvas.instance) {
            // Scene 1 at its entry 2.
            Game.world().changeScene(new short[]{1, 2});
         }
         Game.waitFor("Desa", () -> Game.playing() && Game.world().getSceneId() == 1, 20000);
      }
      // A few frames so the scene and the screen state settle before the checks.
      Game.frames(5);
      assertTrue(Game.playing());
      assertEquals(0, Game.screen().subState);
   }

   /**
    * Paints the open screen as the canvas does (a fault in its paint fails the test here, where
    * the canvas would swallow it) and keeps the picture in target/shots/screens-<name>.png.
    */
   private static void drawn(String name) throws Exception {
      assertNotNull("no screen open for " + name, Panel.currentScreen);
      GameCanvas canvas = GameCanvas.instance;
      // The image is the canvas's size, so the screen lays out as it would on the canvas.
      Image image = Image.createImage(canvas.screenWidth, canvas.screenHeight);
      synchronized (canvas) {
         Graphics g = image.getGraphics();
         g.setFont(MathUtil.font);
         Panel.paintScreen(g);
         // The message box is painted over the screen, so the picture shows both.
         MessageBox.paint(g);
      }
      Game.pixels(image, "screens-" + name);
   }

   private static String message() throws Exception {
      Object box = Game.field(MessageBox.class, "current");
      assertNotNull("no message shown", box);
      String[] lines = (String[]) Game.field(box, "lines");
      StringBuffer text = new StringBuffer();
      // Lines are joined without separators, so a message is compared as one string.
      for (int i = 0; lines != null && i < lines.length; i++) {
         text.append(lines[i]);
      }
      return text.toString();
   }

   @Test
   public void theHubOpensEachOfItsFiveScreensAndSoftRightReturns() throws Exception {
      Game.press(Game.SOFT_LEFT);
      assertTrue(Panel.currentScreen instanceof MainMenuScreen);
      // subState 1 while any screen is open over play.
      assertEquals(1, Game.screen().subState);
      drawn("hub");
      // The hub's order: RIGHT moves to the next entry, and entry i is the hubSelection value i.
      Class<?>[] screens = {EquipScreen.class, ItemBagScreen.class, TaskPanel.class, MainMenuScreen2.class, PurchaseScreen.class};
      for (int i = 0; i < screens.length; i++) {
         Game.press(Game.FIRE);
         assertEquals(screens[i], Panel.currentScreen.getClass());
         drawn("hub-" + i);
         Game.press(Game.SOFT_RIGHT);
         assertTrue(Panel.currentScreen instanceof MainMenuScreen);
         // The hub keeps its cursor on the screen it opened.
         assertEquals(i, Panel.hubSelection);
         Game.press(Game.RIGHT);
      }
      // Soft-right on the hub closes it back to play.
      Game.press(Game.SOFT_RIGHT);
      assertNull(Panel.currentScreen);
      assertEquals(0, Game.screen().subState);
   }

   @Test
   public void equipmentSwapsAWeaponAndTheHudShowsIt() throws Exception {
      Player player = Game.player();
      // Setup: the pistol (weapon 2) taken off into the bag, the blade (weapon 1) held in slot 0.
      synchronized (GameCanvas.instance) {
         player.onActionEnd((byte) 1);
      }
      assertEquals(1, player.equipSlots[0].equipId);
      assertEquals(0, player.curWeaponPos);

      Game.openFromHub(0);
      assertTrue(Panel.currentScreen instanceof EquipScreen);
      ScrollList candidates = (ScrollList) Game.field(Panel.currentScreen, "equipList");
      // Slot 0: OK shows the weapons (worn blade, pistol in the bag); right slides to the next.
      Game.press(Game.FIRE);
      assertEquals(2, candidates.getCount());
      // The list opens with its cursor on the worn weapon, matched by serial number.
      assertEquals(player.equipSlots[0].serialNo, candidates.getCurrentId());
      Game.press(Game.RIGHT);
      // The current value only changes once the slide has ended.
      Game.waitFor("the slide", candidates::isIdle, 3000);
      assertEquals(2, candidates.getCurrentValue());
      // The info label catches up with the new entry a few frames later.
      Game.frames(3);
      assertEquals("Pistol ringan.", Game.field(Panel.currentScreen.infoLabel, "text"));
      drawn("equip");
      Game.press(Game.FIRE);

      assertEquals(2, player.equipSlots[0].equipId);
      // The blade taken off goes to the end of the bag.
      assertEquals(1, SaveManager.teamEquips[SaveManager.teamEquips.length - 1].equipId);
      // The HUD draws equipSlots[curWeaponPos]; the held weapon follows it.
      assertEquals(2, player.equipSlots[player.curWeaponPos].equipId);
      assertEquals(2, player.curWeapon.equipId);
      // Three soft-rights back out of the candidate list, the equipment screen and the hub.
      Game.press(Game.SOFT_RIGHT);
      Game.press(Game.SOFT_RIGHT);
      Game.press(Game.SOFT_RIGHT);
      assertEquals(0, Game.screen().subState);
   }

   @Test
   public void equipmentShowsTheWornArmourByNameAndSwapsIt() throws Exception {
      Player player = Game.player();
      // The new game wears armour 101, the jacket.
      assertEquals(101, player.equipSlots[2].equipId);
      Game.openFromHub(0);
      ScrollList candidates = (ScrollList) Game.field(Panel.currentScreen, "equipList");
      // Slot 2, the armour: its name is drawn above the stats (uiPos showName=1).
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      assertEquals("Jaket", player.equipSlots[2].label);
      drawn("equip-armour");
      // OK lists the armours by name (the worn jacket, the vest in the bag); the vest is worn.
      Game.press(Game.FIRE);
      assertEquals(2, candidates.getCount());
      // Each step waits for its slide, since the value only changes once the slide is idle.
      while (candidates.getCurrentValue() != 102) {
         Game.press(Game.RIGHT);
         Game.waitFor("the slide", candidates::isIdle, 3000);
      }
      assertEquals("Rompi", candidates.getCurrentText());
      Game.press(Game.FIRE);
      assertEquals("Rompi", player.equipSlots[2].label);
      // The vest's defense is 5.
      assertEquals(5, ((RangedItem) player.equipSlots[2]).getDefense());
      drawn("equip-armour-swapped");
      Game.press(Game.SOFT_RIGHT);
      Game.press(Game.SOFT_RIGHT);
      Game.press(Game.SOFT_RIGHT);
      assertEquals(0, Game.screen().subState);
   }

   @Test
   public void aSlideAcrossACellWiderThan127PixelsEndsOnTheNextEntry() throws Exception {
      // A one-column list as wide as the screen, sliding right as the equipment list does.
      int w = GameCanvas.instance.screenWidth - 20;
      ScrollList list = new ScrollList((byte) 0, 10, 10, w, MathUtil.lineHeight, 0, MathUtil.lineHeight, 17);
      list.addTexts(new String[]{"Parang", "Pistol"});
      short originX = list.originX;
      Graphics g = Image.createImage(GameCanvas.instance.screenWidth, 40).getGraphics();
      list.startScroll(5);
      // The cap of w / 10 draws ends the loop even when the slide never goes idle, and the
      // assertion below then fails.
      for (int i = 0; i <= w / 10 && !list.isIdle(); i++) {
         list.drawScroll(g);
      }
      assertTrue("the slide ends", list.isIdle());
      assertEquals("Pistol", list.getCurrentText());
      // After the slide, the list's origin is back where it started.
      assertEquals(originX, list.originX);
   }

   @Test
   public void theBagUsesAnItem() throws Exception {
      // Setup: hurt, with bandages (item 1, heals 30) in the bag.
      Game.player().stats[1] = 50;
      short bandages = ItemInventory.countItem(1);
      assertTrue(bandages > 0);

      Game.openFromHub(1);
      assertTrue(Panel.currentScreen instanceof ItemBagScreen);
      ScrollList list = (ScrollList) Game.field(Panel.currentScreen, "itemList");
      // Tab 0, OK into the list: the first entry is the bandage; OK opens its popup.
      Game.press(Game.FIRE);
      assertEquals(1, list.getCurrentValue());
      Game.press(Game.FIRE);
      OptionPopup popup = (OptionPopup) Game.field(Panel.currentScreen, "popupMenu");
      assertNotNull(popup);
      // "Gunakan" is the popup's second entry.
      Game.press(Game.DOWN);
      assertEquals("Gunakan", popup.getSelectedText());
      drawn("bag");
      Game.press(Game.FIRE);

      assertEquals(bandages - 1, ItemInventory.countItem(1));
      assertEquals(80, Game.player().stats[1]);
      // The list's count for the entry follows the bag's count.
      assertEquals(bandages - 1, list.getCurrentCount());
   }

   @Test
   public void theTaskLogListsAnAcceptedTask() throws Exception {
      // Setup: task 1 accepted, as Pak Budi's script (加入任务 1) does.
      synchronized (GameCanvas.instance) {
         TaskManager.acceptTask((short) 1);
      }
      Game.openFromHub(2);
      assertTrue(Panel.currentScreen instanceof TaskPanel);
      ScrollList list = (ScrollList) Game.field(Panel.currentScreen, "taskList");
      assertEquals(1, list.getCount());
      assertEquals("Basmi zombie", list.getCurrentText());
      Game.press(Game.FIRE);
      assertEquals(1, list.getCurrentValue());
      drawn("tasks");
      // Task 1 is of type 0; the other tab lists nothing.
      Game.press(Game.SOFT_RIGHT);
      Game.press(Game.DOWN);
      assertEquals(0, list.getCount());
   }

   @Test
   public void theShopSellsAnItemAndRefusesWhenMoneyIsShort() throws Exception {
      // Pak Budi's 打开商店 3 1: item shop 1 (bandage first).
      synchronized (GameCanvas.instance) {
         // The last argument is the difficulty, 2, under which the price has no markup.
         Panel.openEditScreen((byte) 3, 1, (byte) 2);
      }
      assertTrue(Panel.currentScreen instanceof ShopPanel);
      ScrollList list = (ScrollList) Game.field(Panel.currentScreen, "list");
      assertEquals(1, list.getCurrentValue());
      int price = 50; // data.txt item 1, no markup outside the mall's shop (difficulty 2)
      SaveManager.teamMoney = 300;
      short bandages = ItemInventory.countItem(1);

      Game.press(Game.FIRE);
      assertTrue((Boolean) Game.field(Panel.currentScreen, "detailOpen"));
      RectAnimation dialog = (RectAnimation) Game.field(Panel.currentScreen, "anim");
      // The buy key is pressed only once the dialog's opening animation has finished.
      Game.waitFor("the buy dialog", dialog::isFinished, 3000);
      drawn("shop");
      Game.press(Game.FIRE);
      assertEquals(bandages + 1, ItemInventory.countItem(1));
      assertEquals(300 - price, SaveManager.teamMoney);
      // Closes the purchase message by pressing OK while it shows.
      Game.waitFor("the message to close", () -> {
         if (MessageBox.isShowing()) {
            Game.press(Game.FIRE);
         }
         return !MessageBox.isShowing();
      }, 3000);

      // One short of the price: the dialog does not open, and neither the bag nor the money
      // change.
      SaveManager.teamMoney = price - 1;
      Game.press(Game.FIRE);
      assertFalse((Boolean) Game.field(Panel.currentScreen, "detailOpen"));
      assertEquals("Uang kurang!", message());
      assertEquals(bandages + 1, ItemInventory.countItem(1));
      assertEquals(price - 1, SaveManager.teamMoney);
   }

   @Test
   public void theShopRefusesEquipmentAlreadyOwned() throws Exception {
      // Pak Budi's 打开商店 1 1 and 2 1: the weapon shop (blade, pistol), the armour shop (jacket
      // worn, vest in the bag); the first entry of each is owned.
      SaveManager.teamMoney = 300;
      // Type 1 is the weapon shop and type 2 the armour shop.
      for (byte type = 1; type <= 2; type++) {
         synchronized (GameCanvas.instance) {
            Panel.openEditScreen(type, 1, (byte) 2);
         }
         ScrollList list = (ScrollList) Game.field(Panel.currentScreen, "list");
         assertTrue(Actor.isPresent(list.getCurrentValue()));
         Game.press(Game.FIRE);
         assertFalse((Boolean) Game.field(Panel.currentScreen, "detailOpen"));
         assertEquals("Stok habis!", message());
         assertEquals(300, SaveManager.teamMoney);
         // The box must be gone first, or it would take the soft-right.
         Game.waitFor("the message to close", () -> !MessageBox.isShowing(), 3000);
         Game.press(Game.SOFT_RIGHT);
      }
   }

   @Test
   public void theShopsSoftRightGoesBackToTheMallOrToPlay() throws Exception {
      // From the hub's mall, "Toko Portabel" opens the portable shop; soft-right returns to the mall.
      Game.openFromHub(4);
      assertTrue(Panel.currentScreen instanceof PurchaseScreen);
      ScrollList menu = (ScrollList) Game.field(Panel.currentScreen, "menu");
      while (!"Toko Portabel".equals(menu.getCurrentText())) {
         Game.press(Game.DOWN);
      }
      Game.press(Game.FIRE);
      assertTrue(Panel.currentScreen instanceof ShopPanel);
      // The mall's shop takes the game's difficulty, not the 2 that a script passes.
      assertEquals(ItemData.difficulty, ((Byte) Game.field(Panel.currentScreen, "difficulty")).byteValue());
      drawn("mall-shop");
      // Soft-right returns along the way in: the mall, then the hub, then play.
      Game.press(Game.SOFT_RIGHT);
      assertTrue(Panel.currentScreen instanceof PurchaseScreen);
      Game.press(Game.SOFT_RIGHT);
      assertTrue(Panel.currentScreen instanceof MainMenuScreen);
      Game.press(Game.SOFT_RIGHT);

      // A shop a script opened closes back to play.
      synchronized (GameCanvas.instance) {
         Panel.openEditScreen((byte) 3, 1, (byte) 2);
      }
      Game.press(Game.SOFT_RIGHT);
      assertNull(Panel.currentScreen);
      assertEquals(0, Game.screen().subState);
   }

   @Test
   public void theWeaponUpgradeRaisesAStatAndTakesItsPrice() throws Exception {
      // Sari's 打开界面 6. The list holds the pistol (weapon type 5), its first attribute accuracy,
      // which costs 20 money (transform row 1) times ceil(price / 1000) = 1.
      SaveManager.teamMoney = 300;
      synchronized (GameCanvas.instance) {
         Panel.setScreen((byte) 6);
      }
      assertTrue(Panel.currentScreen instanceof WeaponModifyScreen);
      Weapon pistol = (Weapon) Game.field(Panel.currentScreen, "selected");
      assertEquals(2, pistol.equipId);
      assertFalse(pistol.isUpgraded(0));
      // Accuracy is the spread, the last spreadTable entry (the screen's bar shows 18 - spread).
      int spread = pistol.spreadTable[pistol.spreadTable.length - 1];

      Game.press(Game.FIRE);
      drawn("upgrade");
      Game.press(Game.FIRE);
      assertTrue(pistol.isUpgraded(0));
      // The upgrade halves the spread.
      assertEquals(spread / 2, pistol.spreadTable[pistol.spreadTable.length - 1]);
      assertEquals(280, SaveManager.teamMoney);
   }

   // Holds an arrow until the map cursor's coordinate reaches the bound.
   private static void holdUntil(int key, String axis, int bound) throws Exception {
      // The key is held until the cursor reaches the bound, then a few frames let the screen
      // react.
      Game.holdUntil(key, "the map cursor", () -> (Integer) Game.field(Panel.currentScreen, axis) >= bound);
      Game.frames(3);
   }

   /**
    * The place's index in the uimap arrays, or -1 when the scene has none.
    */
   private static int place(short sceneId) {
      for (int i = 0; i < GameScene.uimapIds.length; i++) {
         if (GameScene.uimapIds[i] == sceneId) {
            return i;
         }
      }
      return -1;
   }

   @Test
   public void theMapTravelsToAnUnlockedPlaceAndNotToALockedOne() throws Exception {
      // Ladang (scene 2) opens at phase 2, which Pak Budi's script sets once the tasks are
      // accepted; a new story game is at phase 1.
      int desa = place((short) 1), ladang = place((short) 2);
      short[] ladangAt = GameScene.uimapPositions[ladang];
      // Ladang's phase does not match the new game's phase 1.
      assertFalse(ScriptEventRunner.isPhaseMatch(GameScene.uimapPhases[ladang]));

      // Sari's 打开界面 10: the cursor starts on Desa, where the player is.
      synchronized (GameCanvas.instance) {
         Panel.setScreen((byte) 10);
      }
      assertTrue(Panel.currentScreen instanceof MapScreen);
      assertEquals(GameScene.uimapPositions[desa][0], ((Integer) Game.field(Panel.currentScreen, "cursorX")).intValue());

      // Next to locked Ladang: no snap, and OK does nothing.
      holdUntil(Game.RIGHT, "cursorX", ladangAt[0] - 10);
      holdUntil(Game.DOWN, "cursorY", ladangAt[1] - 10);
      // Twenty frames give a snap time to happen. selectedIndex stays -1 because the place is
      // locked.
      Game.frames(20);
      assertEquals(-1, ((Byte) Game.field(Panel.currentScreen, "selectedIndex")).intValue());
      drawn("map-locked");
      Game.press(Game.FIRE);
      assertTrue(Panel.currentScreen instanceof MapScreen);
      assertEquals(1, Game.world().getSceneId());

      // Unlocked, the cursor snaps onto it, and OK travels there.
      SaveManager.phase = 2;
      Game.waitFor("the snap", () -> ((Byte) Game.field(Panel.currentScreen, "selectedIndex")) == ladang, 3000);
      drawn("map");
      Game.press(Game.FIRE);
      // Travelling closes the map.
      assertNull(Panel.currentScreen);
      Game.waitFor("Ladang", () -> Game.playing() && Game.world().getSceneId() == 2, 20000);
   }

   @Test
   public void theChallengeListStartsAnUnlockedChallengeAndSaysTerkunciOnALockedOne() throws Exception {
      // The first unlocked and the first locked challenge, in data order, which is the list's
      // order.
      int open = -1, locked = -1;
      for (int i = 0; i < ItemData.challengeNumbers.length; i++) {
         if (ScriptEventRunner.isPhaseMatch(ItemData.challengePhases[i])) {
            open = open < 0 ? i : open;
         } else {
            locked = locked < 0 ? i : locked;
         }
      }
      // The test needs both kinds of challenge in the data.
      assertTrue("the data has no locked challenge", locked >= 0 && open >= 0);

      // Sari's 打开界面 11.
      synchronized (GameCanvas.instance) {
         Panel.setScreen((byte) 11);
      }
      assertTrue(Panel.currentScreen instanceof ChallengeManager);
      ScrollList list = (ScrollList) Game.field(Panel.currentScreen, "challengeList");
      // Down once for each row above the locked challenge.
      for (int i = 0; i < locked; i++) {
         Game.press(Game.DOWN);
      }
      Game.press(Game.FIRE);
      assertEquals("Terkunci", message());
      drawn("challenges");
      assertTrue(Panel.currentScreen instanceof ChallengeManager);
      Game.waitFor("the message to close", () -> !MessageBox.isShowing(), 3000);

      // Up from the locked row until the cursor reaches the open one.
      while (list.getCursor() != open) {
         Game.press(Game.UP);
      }
      Game.press(Game.FIRE);
      assertNull(Panel.currentScreen);
      // The number is set as the challenge starts.
      assertEquals(ItemData.challengeNumbers[open], ChallengeManager.challengeNumber);
      short scene = ItemData.challengeScenes[open][0];
      Game.waitFor("the challenge scene", () -> Game.playing() && Game.world().getSceneId() == scene, 20000);
      // The scene change's clearChallenge keeps the number for the challenge just started.
      assertEquals(ItemData.challengeNumbers[open], ChallengeManager.challengeNumber);
   }

   @Test
   public void theSystemScreensSettingsTurnMusicOff() throws Exception {
      // A new game starts with music on.
      assertTrue(SaveManager.musicOn);
      Game.openFromHub(3);
      assertTrue(Panel.currentScreen instanceof MainMenuScreen2);
      ScrollList menu = (ScrollList) Game.field(Panel.currentScreen, "menu");
      Game.press(Game.DOWN);
      assertEquals("Pengaturan", menu.getCurrentText());
      // The first OK opens the settings and the second switches the music off.
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      assertFalse(SaveManager.musicOn);
      drawn("settings");
      // Switched back on for the tests that follow.
      Game.press(Game.FIRE);
      assertTrue(SaveManager.musicOn);
   }
}
