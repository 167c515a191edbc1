import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 5: the rules under equip, use an item, buy and upgrade, through the shipped data: the
 * data.txt tables as the title loader fills them, the items, and a weapon's save. One survive game
 * (scene 2, the monsters far off for the first seconds) serves every method, in name order; the
 * last one saves and loads it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EquipmentTest {
   @BeforeClass
   public static void playSurvive() throws Exception {
      Game.clearStores();
      Game.newGame(2);
      ready();
   }

   // Dismisses the wave's notice ("Bertahanlah ...") until the player may act.
   private static void ready() throws Exception {
      Game.waitFor("the wave notice", MessageBox::isShowing, 10000);
      while (MessageBox.isShowing()) {
         // Key 5 is pressed until no box shows, which closes a run of notices.
         Game.press('5');
      }
      Game.waitFor("the player's turn", CharacterManager::canAct, 5000);
   }

   @Test
   public void a_dataTablesFindAWeaponAnArmourAndAnItemByIdWithNameAndPrice() throws Exception {
      // weapon 2 Pistol 500, armor 101 Jaket 200, item 1 Perban 50
      assertEquals("Pistol", Actor.getName(2));
      // indexOfShort gives the id's row, which indexes the parallel price table.
      assertEquals(500, ItemData.weaponPrices[ItemData.indexOfShort(ItemData.weaponIds, 2)]);
      assertEquals("Jaket", Actor.getName(101));
      assertEquals(200, ItemData.armorPrices[ItemData.indexOfShort(ItemData.armorIds, 101)]);
      short item = ItemData.indexOfShort(ItemData.itemIds, 1);
      assertEquals("Perban", ItemData.itemNames[item]);
      assertEquals(50, ItemData.itemPrices[item]);

      // create builds each kind from its own row: the melee Parang, the gun, the armour.
      Actor parang = Actor.create(1);
      Weapon pistol = (Weapon) Actor.create(2);
      RangedItem jaket = (RangedItem) Actor.create(101);
      // Each kind is built from its own row: the Parang as an Animator, the pistol as a Weapon,
      // the Jaket as a RangedItem.
      assertTrue(parang instanceof Animator);
      assertEquals("Parang", parang.label);
      assertEquals("Pistol", pistol.label);
      assertEquals(12, pistol.getMagazine());
      // The pistol's bullet pool is rows 6 and 7.
      assertArrayEquals(new short[]{6, 7}, pistol.bulletPool);
      assertEquals(2, jaket.getDefense());
      assertEquals(1, jaket.category);
   }

   @Test
   public void b_theShortcutHealingItemRaisesHpAndTakesOneAndIsKeptAtFullHp() throws Exception {
      Player player = Game.player();
      player.setShortcut(1);
      short perban = ItemInventory.countItem(1);
      player.stats[1] = 50;
      Game.press('7');
      // Perban heals 30, so 50 becomes 80.
      assertEquals(80, player.stats[1]);
      assertEquals(perban - 1, ItemInventory.countItem(1));

      player.stats[1] = player.stats[0];
      Game.press('7');
      // At full HP the item is kept: HP stays at the most and the count is still perban - 1.
      assertEquals(player.stats[0], player.stats[1]);
      assertEquals(perban - 1, ItemInventory.countItem(1));
   }

   @Test
   public void c_theOtherItemRulesAndAnUnknownId() throws Exception {
      Player player = Game.player();
      // Kotak obat (4): HP to full, one taken.
      ItemInventory.addItem(4, 1);
      player.stats[1] = 10;
      // useItem returns the text shown to the player.
      assertEquals("HP terisi!", ItemInventory.useItem(4, false));
      assertEquals(player.stats[0], player.stats[1]);
      assertEquals(0, ItemInventory.countItem(4));

      // Minuman (2): stamina +50 up to the most, refused and kept when full.
      short minuman = ItemInventory.countItem(2);
      // 20 below the most, so +50 is cut off at the most.
      player.stats[3] = player.stats[2] - 20;
      ItemInventory.useItem(2, false);
      assertEquals(player.stats[2], player.stats[3]);
      assertEquals(minuman - 1, ItemInventory.countItem(2));
      ItemInventory.addItem(2, 1);
      // The count is back to minuman after the add, so the refused drink was kept.
      assertEquals("Kekuatan fisik penuh", ItemInventory.useItem(2, false));
      assertEquals(minuman, ItemInventory.countItem(2));

      // Kupon rompi (3): a voucher becomes the Rompi (102) in the team's equipment, not a bag item.
      int equips = SaveManager.teamEquips == null ? 0 : SaveManager.teamEquips.length;
      ItemInventory.addItem(3, 1);
      assertEquals(0, ItemInventory.countItem(3));
      assertEquals(equips + 1, SaveManager.teamEquips.length);
      assertEquals(102, SaveManager.teamEquips[equips].equipId);

      // An id the bag does not hold is refused and changes nothing; equipment id 0 is none.
      int hp = player.stats[1] = 40;
      int bag = SaveManager.teamItems.length;
      assertNull(ItemInventory.useItem(99, false));
      assertEquals(hp, player.stats[1]);
      assertEquals(bag, SaveManager.teamItems.length);
      // Id 0 adds nothing: the equipment count stays at equips + 1.
      Actor.createAndRegister(0);
      assertEquals(equips + 1, SaveManager.teamEquips.length);
   }

   @Test
   public void d_aWeaponWithTwoUpgradesSavesAndLoadsBackEqual() throws Exception {
      Weapon pistol = (Weapon) Game.player().equipSlots[1];
      // Upgrades 0 and 4 should come back as upgraded[0] and upgraded[4] true.
      pistol.upgrade(0);
      pistol.upgrade(4);
      // Shots (the pistol in hand: right soft key), so the magazine is not a new one's: fire is
      // held until the magazine has dropped, not for a time.
      Game.press(Game.SOFT_RIGHT);
      Game.waitFor("the pistol in hand", () -> Game.player().curWeapon == pistol, 3000);
      Game.holdUntil(Game.FIRE, "a shot from the pistol", () -> pistol.getMagazine() < 12);
      assertTrue(pistol.getMagazine() < 12);
      SaveManager.saveGame();
      // The slot menu's load ("Lanjutkan", a saved slot).
      GameCanvas.instance.startGame();
      Game.waitFor("play", Game::playing, 30000);

      Weapon loaded = (Weapon) Game.player().equipSlots[1];
      // The loaded pistol is a different object, so every equality below comes from the save, not
      // a shared reference.
      assertNotSame(pistol, loaded);
      assertEquals(2, loaded.equipId);
      assertArrayEquals(new boolean[]{true, false, false, false, true}, loaded.upgraded);
      assertArrayEquals(pistol.spreadTable, loaded.spreadTable);
      assertEquals(pistol.baseAttack, loaded.baseAttack);
      assertEquals(pistol.power, loaded.power);
      assertEquals(pistol.shotRange, loaded.shotRange);
      assertEquals(pistol.clipSize, loaded.clipSize);
      assertEquals(pistol.getMagazine(), loaded.getMagazine());
      assertEquals(pistol.weaponId, loaded.weaponId);
      assertArrayEquals(pistol.activeBullets, loaded.activeBullets);
   }
}
