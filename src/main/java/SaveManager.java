/*
 * Keeps the game's saved state in static fields and moves it to and from MIDP record stores: one
 * store per mode and slot, plus a header store and its backup. initSaveData builds the store names
 * and empty slot titles, and it must run before the other methods, which index those arrays. The
 * header holds each slot's title and time and each mode's unlocked flag; archiveHeader writes it
 * and loadHeader reads it back in the same order. saveGame serializes the fields through
 * buildGameData into the selected slot's store, and loadGame reads them back in exactly that field
 * order. The slot menu is drawn by paint and driven by handleKey, which either saves or starts the
 * game from the chosen slot.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Every member is static, so one copy of the save state is shared by the whole game; resetAll puts
 * it back to new-game values.
 */
public class SaveManager {
   public static Player player;
   public static BattleActor[] teamRoles;
   public static Actor[] teamEquips;
   /**
    * Each row is a pair: buildGameData writes element 0 and then element 1 as ints, and loadGame
    * hands both to ItemInventory.addItem.
    */
   public static int[][] teamItems;
   public static int teamMoney;
   /**
    * Null stands for an empty list; buildGameData then writes a count of 0 and no entries, and
    * loadGame grows the array one entry at a time with MathUtil.append.
    */
   public static short[] openedBoxNums;
   public static short[] mechAlready;
   public static short[] deleteRoleIds;
   public static boolean allowShowRadar;
   public static short[] cnIds;
   public static String[] cnNames;
   public static int[] finishedEvents;
   public static int phase;
   public static TaskManager[] doTasks;
   public static boolean openRoleInfoUI = true;
   public static boolean openWeaponUI;
   public static boolean openSysUI;
   public static boolean openMapUI;
   public static boolean openShortCutUI;
   public static boolean openFindUI;
   public static boolean openTaskUI;
   public static boolean openBagUI;
   public static byte musicVolume;
   public static byte soundVolume;
   public static byte[] emVolumes;
   /**
    * Parallel to MechanismControl.mechIds: index i holds the state of the mechanism whose id is
    * mechIds[i].
    */
   public static byte[] mechStates;
   /**
    * Parallel to TaskManager.taskIds, the same way mechStates follows mechIds.
    */
   public static byte[] taskStates;
   /**
    * Parallel to ItemData.challengeNumbers; each state is saved next to its number so it can be
    * matched again on load.
    */
   public static byte[] challengeStates;
   // Set by the music prompt at start; not saved.
   public static boolean musicOn;
   public static boolean sfxOn;
   /**
    * Starts at 1000, is handed out by nextId and is put back to 1000 by resetAll.
    */
   private static short nextIdCounter = 1000;
   /**
    * Name of the header store. Its backup uses the same name with "_bak" added.
    */
   private static String saveKey;
   private static String[] modeNames;
   /**
    * Record store names indexed by mode and then slot.
    */
   private static String[][] saveNames;
   private static boolean[] modeOpened;
   /**
    * An empty string marks an empty slot; paint and hasSaves test for it, and loading an empty
    * slot is refused.
    */
   private static String[][] saveTitles;
   private static String[][] saveTimes;
   /**
    * Index into the first dimension of saveNames, saveTitles and saveTimes; changed only through
    * setMode.
    */
   private static byte mode;
   /**
    * Slot index from 0 to GameConfig.rmsCount - 1, moved by handleKey and used by saveGame and
    * loadGame.
    */
   private static byte selectedSlot;
   /**
    * When true, acting on a slot saves into it; when false, it starts the game from it.
    */
   private static boolean saveMenuSaves;
   private static boolean saveMenuShown;
   /**
    * True only while handleKey is inside saveGame, so a second save can't begin during that call.
    */
   private static boolean saveBusy;

   /**
    * Sets six of the open flags together; openTaskUI and openBagUI are not changed.
    */
   public static void setUiFlags(boolean state) {
      openRoleInfoUI = state;
      openWeaponUI = state;
      openMapUI = state;
      openSysUI = state;
      openShortCutUI = state;
      openFindUI = state;
   }

   /**
    * Post-increment, so the first call after a reset returns 1000 and the next returns 1001.
    */
   public static short nextId() {
      return nextIdCounter++;
   }

   /**
    * The null check on saveNames makes repeat calls do nothing, so titles already read by
    * loadHeader are not wiped.
    */
   public static void initSaveData() {
      if (saveNames == null) {
         modeNames = new String[]{"Mode Cerita", "Mode Infinite", "Mode Survive"};
         saveNames = new String[3][GameConfig.rmsCount];

         for (int i = 0; i < GameConfig.rmsCount; i++) {
            // Names are one-based while the array is zero-based, so slot 0 of mode 0 is
            // rmsNames[0] followed by story_1.
            saveNames[0][i] = String.valueOf(new StringBuffer().append(GameConfig.rmsNames[0]).append("story_").append(i + 1));
            saveNames[1][i] = String.valueOf(new StringBuffer().append(GameConfig.rmsNames[0]).append("recom_").append(i + 1));
            saveNames[2][i] = String.valueOf(new StringBuffer().append(GameConfig.rmsNames[0]).append("exist_").append(i + 1));
         }

         modeOpened = new boolean[3];
         // Only mode 0 starts unlocked; the other modes are unlocked by openMode or by the flags
         // read in loadHeader.
         modeOpened[0] = true;
         saveTitles = new String[3][GameConfig.rmsCount];
         saveTimes = new String[3][GameConfig.rmsCount];

         for (int i = 0; i < saveTitles.length; i++) {
            for (int j = 0; j < saveTitles[i].length; j++) {
               // Titles and times must not be null, because archiveHeader writes them with
               // writeUTF and hasSaves calls equals on them.
               saveTitles[i][j] = "";
               saveTimes[i][j] = "";
            }
         }

         saveKey = String.valueOf(new StringBuffer().append(GameConfig.rmsNames[0]).append("hand"));
      }
   }

   /**
    * Compares only with the top index, saveNames.length - 1, so with three modes ids 0 to 2 pass
    * and 3 fails.
    */
   public static boolean isValidMode(byte id) {
      return id <= saveNames.length - 1;
   }

   /**
    * An id that fails the check leaves mode unchanged and is only logged.
    */
   public static void setMode(byte id) {
      if (isValidMode(id)) {
         mode = id;
         System.out.println(new StringBuffer().append("设置模式成功 当前模式：").append(mode));
      } else {
         System.out.println(new StringBuffer().append("设置游戏模式失败，不存在的游戏模式:").append(id));
      }
   }

   public static boolean isInfiniteMode() {
      return mode == 1;
   }

   public static boolean isSurviveMode() {
      return mode == 2;
   }

   /**
    * Writes the header at once, so the unlock is stored as soon as it happens.
    */
   public static void openMode(byte id) {
      if (isValidMode(id)) {
         modeOpened[id] = true;
         archiveHeader();
      } else {
         System.out.println(new StringBuffer().append("打开游戏模式失败，不存在的游戏模式:").append(id));
      }
   }

   /**
    * Mode 0 and ids that fail isValidMode give true. Modes 1 and 2 need their unlock flag or
    * CheatMenu.allModeEnabled.
    */
   public static boolean isModeAvailable(byte id) {
      boolean available = true;
      if (isValidMode(id)) {
         if (id == 1) {
            if (!modeOpened[id] && !CheatMenu.allModeEnabled) {
               available = false;
            }
         } else if (id == 2 && !modeOpened[id] && !CheatMenu.allModeEnabled) {
            available = false;
         }
      }

      return available;
   }

   /**
    * Returns on the first slot whose title is not empty; an invalid id gives false.
    */
   public static boolean hasSaves(byte id) {
      boolean exists = false;
      if (isValidMode(id)) {
         for (int i = 0; i < saveTitles[id].length; i++) {
            if (!saveTitles[id][i].equals("")) {
               return true;
            }
         }
      }

      return exists;
   }

   /**
    * selectedSlot is not reset here, so the menu opens on the slot that was used last.
    */
   public static void showSaveMenu(boolean forSaving) {
      saveMenuSaves = forSaving;
      saveMenuShown = true;
   }

   public static boolean isSaveMenuShown() {
      return saveMenuShown;
   }

   /**
    * Draws nothing unless the menu is shown. It stacks one button per slot, each two lines tall
    * with 5 pixel gaps, centred on the screen.
    */
   public static void paint(Graphics g) {
      if (saveMenuShown) {
         int width = GameCanvas.instance.screenWidth - 10;
         int height = MathUtil.lineHeight << 1;
         // Example: with screenHeight 320, lineHeight 20 and rmsCount 3, height is 40, startY is
         // (320 - 120 - 10) / 2 = 95, and the buttons sit at 95, 140 and 185.
         int startY = (GameCanvas.instance.screenHeight - height * GameConfig.rmsCount - 5 * (GameConfig.rmsCount - 1)) / 2;
         g.setColor(858407);
         g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
         g.setColor(16777215);
         // The BOTTOM anchor at startY places the mode name just above the first button.
         g.drawString(modeNames[mode], 5, startY, Graphics.BOTTOM | Graphics.LEFT);

         for (int i = 0; i < GameConfig.rmsCount; i++) {
            short y = (short)((height + 5) * i);
            boolean isSelected = i == selectedSlot;
            Panel.drawButton(g, 5, startY + y, width, height, isSelected);
            if (isSelected) {
               g.setColor(16777215);
            } else {
               g.setColor(6456990);
            }

            // An empty slot gets one line set half a line down; a filled slot gets its title on
            // the first line and its time on the second.
            if (saveTitles[mode][i].equals("")) {
               g.drawString("Tidak ada simpanan", GameCanvas.instance.screenWidth / 2, startY + MathUtil.lineHeight / 2 + y, Graphics.HCENTER | Graphics.TOP);
            } else {
               g.drawString(saveTitles[mode][i], GameCanvas.instance.screenWidth / 2, startY + y, Graphics.HCENTER | Graphics.TOP);
               g.drawString(saveTimes[mode][i], GameCanvas.instance.screenWidth / 2, startY + MathUtil.lineHeight + y, Graphics.HCENTER | Graphics.TOP);
            }
         }

         Panel.drawTopBar(g, (byte)4);
      }
   }

   /**
    * Nothing happens unless the menu is shown. softLeftCode, 8 and 51 act on the selected slot, 1
    * and 6 move the selection within 0 to rmsCount - 1 through GfxUtil.advanceFrame, and
    * softRightCode closes the menu.
    */
   public static void handleKey(int key) {
      if (saveMenuShown) {
         if (key != KeyMap.softLeftCode && key != 8 && key != 51) {
            if (key == 1 || key == 6) {
               selectedSlot = (byte)GfxUtil.advanceFrame(selectedSlot, 0, GameConfig.rmsCount - 1, key, false);
               return;
            }

            if (key == KeyMap.softRightCode) {
               closeSaveMenu();
            }
         } else if (saveMenuSaves) {
            // After a save the menu stays open, so another slot can be chosen or the menu closed.
            if (!saveBusy) {
               saveBusy = true;
               saveGame();
               saveBusy = false;
               return;
            }
         } else if (!saveTitles[mode][selectedSlot].equals("")) {
            GameCanvas.instance.startGame();
            closeSaveMenu();
            return;
         }
      }
   }

   /**
    * Also clears saveBusy, so the next time the menu opens it can save again.
    */
   private static void closeSaveMenu() {
      saveMenuShown = false;
      saveBusy = false;
   }

   /**
    * Layout: for each mode and then each slot, the title and then the time as UTF strings,
    * followed by one boolean per mode. loadHeader reads the same order, so a change in rmsCount or
    * in the mode count changes the layout. IOException is printed, not thrown.
    */
   private static void archiveHeader() {
      try {
         System.out.println("------头记录 存档-------");
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);

         for (int i = 0; i < saveTitles.length; i++) {
            for (int j = 0; j < saveTitles[i].length; j++) {
               writeStringField(dos, saveTitles[i][j], "Model_TitleName");
               writeStringField(dos, saveTimes[i][j], "Model_Time");
            }
         }

         for (int i = 0; i < modeOpened.length; i++) {
            writeBooleanField(dos, modeOpened[i], "Model_Open");
         }

         byte[] data = baos.toByteArray();
         if (data != null) {
            writeRecord(saveKey, data);
            System.out.println(new StringBuffer().append("------存档完成,数据长度 : ").append(data.length).append("------"));
            // The backup is written after the main store and holds the same bytes.
            writeRecord(String.valueOf(new StringBuffer().append(saveKey).append("_bak")), data);
            System.out.println("------更新头文件备份存档------");
         } else {
            System.out.println("获取存储数据失败,数据为空！");
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * readRecord returns null when the store is missing or can't be read, and in that case the
    * backup is tried. A parse error is printed and leaves the entries read before it in place.
    */
   public static void loadHeader() {
      try {
         System.out.println("------头记录 取挡-------");
         byte[] data = readRecord(saveKey);
         if (data == null) {
            data = readRecord(String.valueOf(new StringBuffer().append(saveKey).append("_bak")));
            System.out.println("------头文件不存在，搜索头文件备份存档-------");
         }

         if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            for (int i = 0; i < saveTitles.length; i++) {
               for (int j = 0; j < saveTitles[i].length; j++) {
                  saveTitles[i][j] = readStringField(dis, "Model_TitleName");
                  saveTimes[i][j] = readStringField(dis, "Model_Time");
               }
            }

            for (int i = 0; i < modeOpened.length; i++) {
               modeOpened[i] = readBooleanField(dis, "Model_Open");
            }

            System.out.println(new StringBuffer().append("------取挡完成,数据长度 : ").append(data.length).append("------"));
         } else {
            System.out.println("读取存档数据失败,数据为空！");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Order of steps: build the data, set the slot's title and time, write the header, write the
    * slot's record, then reset the purchase counts and show the message. Exceptions are printed
    * and nothing is returned.
    */
   public static void saveGame() {
      try {
         System.out.println("------游戏 存档-------");
         byte[] data = buildGameData();
         if (data != null) {
            // The slot title and time are set and the header is written only once the game data
            // is built, so a save that fails to build leaves the slot and its header as they were.
            saveTitles[mode][selectedSlot] = GameCanvas.instance.gameScreen.world.getSceneName();
            saveTimes[mode][selectedSlot] = GfxUtil.getTimeStamp();
            archiveHeader();
            writeRecord(saveNames[mode][selectedSlot], data);
            PurchaseScreen.resetCounts();
            System.out.println(new StringBuffer().append("------存档完成,数据长度 : ").append(data.length).append("------"));
            MessageBox.showLoading("Tersimpan!");
         } else {
            System.out.println("获取存储数据失败,数据为空！");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads the selected slot of the current mode. Returns true only after every field has been
    * parsed, and false when the record is missing or any read throws; fields parsed before a
    * failure keep their new values. The read order must match buildGameData field for field.
    */
   public static boolean loadGame() {
      try {
         System.out.println("------游戏 取挡-------");
         byte[] data = readRecord(saveNames[mode][selectedSlot]);
         if (data != null) {
            DataInputStream dis = null;

            try {
               ByteArrayInputStream bais = new ByteArrayInputStream(data);
               dis = new DataInputStream(bais);
               GameScene.loadState(dis);
               Player.load(dis);
               // When the count is 0, teamRoles is left as it was and is not cleared.
               byte teamRoleCount = readByteField(dis, "teamRole");
               if (teamRoleCount > 0) {
                  teamRoles = new BattleActor[teamRoleCount];

                  for (int i = 0; i < teamRoleCount; i++) {
                     teamRoles[i] = new BattleHud(readShortField(dis, "teamRole"), 0, 0, 0);
                  }

                  CharacterManager.logPartySize();
               }

               byte teamEquipCount = readByteField(dis, "teamEquip");
               // Equips are rebuilt through Actor.register rather than assigned, so the array
               // is cleared first to stop loaded equips joining those already held.
               teamEquips = null;

               for (int i = 0; i < teamEquipCount; i++) {
                  // Each equip is stored as its id followed by its own saved data, so the Actor is
                  // created from the id before load reads the rest.
                  Actor equip = Actor.create(readShortField(dis, "teamEquip"));
                  equip.load(dis);
                  Actor.register(equip);
               }

               byte teamItemCount = readByteField(dis, "teamItems");
               teamItems = null;

               for (int i = 0; i < teamItemCount; i++) {
                  // Java evaluates arguments from left to right, so the first int read is element
                  // 0 of the pair and the second is element 1.
                  ItemInventory.addItem(readIntField(dis, "teamItems"), readIntField(dis, "teamItems"));
               }

               teamMoney = readIntField(dis, "teamMoney");
               // The opened box count is written as a short. The lists below are appended to, so
               // each is cleared first: a load during play (system screen or death menu, with no
               // resetAll) would otherwise add the save's entries to the running game's.
               openedBoxNums = null;
               short openedBoxCount = readShortField(dis, "openedBoxNumArr");

               for (int i = 0; i < openedBoxCount; i++) {
                  openedBoxNums = MathUtil.append(openedBoxNums, readShortField(dis, "openedBoxNumArr"));
               }

               // Saved states are (id, value) pairs matched against MechanismControl.mechIds; ids
               // not found there are skipped, and mechanisms missing from the save keep their
               // current state.
               short mechStateCount = readShortField(dis, "mechState");

               for (int i = 0; i < mechStateCount; i++) {
                  short key = readShortField(dis, "mechState_num");
                  byte mechValue = readByteField(dis, "mechState");
                  short mechIndex = ItemData.indexOfShort(MechanismControl.mechIds, key);
                  if (mechIndex >= 0) {
                     mechStates[mechIndex] = mechValue;
                  }
               }

               mechAlready = null;
               // This count is a byte, while the opened box count above is a short, because
               // buildGameData writes them that way.
               byte mechAlreadyCount = readByteField(dis, "mechAlready");

               for (int i = 0; i < mechAlreadyCount; i++) {
                  mechAlready = MathUtil.append(mechAlready, readShortField(dis, "mechAlready"));
               }

               deleteRoleIds = null;
               byte deleteRoleCount = readByteField(dis, "deleteRoleIdArr");

               for (int i = 0; i < deleteRoleCount; i++) {
                  deleteRoleIds = MathUtil.append(deleteRoleIds, readShortField(dis, "deleteRoleIdArr"));
               }

               allowShowRadar = readBooleanField(dis, "allowShowRadar");
               cnIds = null;
               cnNames = null;
               byte cnIdCount = readByteField(dis, "cnId");

               // Each id is followed by its name, so cnIds and cnNames stay the same length and
               // index i of one belongs to index i of the other.
               for (int i = 0; i < cnIdCount; i++) {
                  cnIds = MathUtil.append(cnIds, readShortField(dis, "cnId"));
                  cnNames = MathUtil.append(cnNames, readStringField(dis, "cnName"));
               }

               finishedEvents = null;
               short finishedEventCount = readShortField(dis, "finishedEvents");

               for (int i = 0; i < finishedEventCount; i++) {
                  finishedEvents = MathUtil.append(finishedEvents, readIntField(dis, "finishedEvents"));
               }

               phase = readIntField(dis, "phase");
               // Matched by id against TaskManager.taskIds in the same way as the mechanism
               // states.
               short taskStateCount = readShortField(dis, "taskState");

               for (int i = 0; i < taskStateCount; i++) {
                  short key = readShortField(dis, "taskState_num");
                  byte taskValue = readByteField(dis, "taskState");
                  short taskIndex = ItemData.indexOfShort(TaskManager.taskIds, key);
                  if (taskIndex >= 0) {
                     taskStates[taskIndex] = taskValue;
                  }
               }

               // Written as a byte and widened to short here; each entry is a task id used to
               // build a new TaskManager.
               short doTaskCount = readByteField(dis, "doTasks");
               doTasks = null;

               for (int i = 0; i < doTaskCount; i++) {
                  doTasks = TaskManager.appendTask(doTasks, new TaskManager(readShortField(dis, "doTasks")));
               }

               // The six flags come in the same order buildGameData writes them; openTaskUI and
               // openBagUI are not in the save.
               openRoleInfoUI = readBooleanField(dis, "openRoleInfoUI");
               openWeaponUI = readBooleanField(dis, "openWeaponUI");
               openSysUI = readBooleanField(dis, "openSysUI");
               openMapUI = readBooleanField(dis, "openMapUI");
               openShortCutUI = readBooleanField(dis, "openShortCutUI");
               openFindUI = readBooleanField(dis, "openFindUI");
               ShopPanel.load(dis);
               // The saved music volume goes through GameCanvas.setMusicVolume, while soundVolume
               // is assigned straight to the field.
               GameCanvas.setMusicVolume(readByteField(dis, "musicVolume"));
               soundVolume = readByteField(dis, "soundVolume");
               byte emVolCount = readByteField(dis, "alreadyBoss");
               // A fresh array is made even for a count of 0, so emVolumes is non-null after a
               // successful load.
               emVolumes = new byte[emVolCount];

               for (int i = 0; i < emVolCount; i++) {
                  emVolumes[i] = readByteField(dis, "alreadyBoss");
               }

               // Challenge states are stored as key and value byte pairs and matched by key in
               // ItemData.challengeNumbers, so unknown keys are dropped.
               byte challengeCount = readByteField(dis, "challenge");

               for (int i = 0; i < challengeCount; i++) {
                  byte challengeKey = readByteField(dis, "challenge");
                  byte challengeVal = readByteField(dis, "challenge");
                  short challengeIdx = ItemData.indexOfByte(ItemData.challengeNumbers, challengeKey);
                  if (challengeIdx >= 0) {
                     challengeStates[challengeIdx] = challengeVal;
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
               return false;
            }

            System.out.println(new StringBuffer().append("------取挡完成,数据长度 : ").append(data.length).append("------"));
            return true;
         } else {
            System.out.println("读取存档数据失败,数据为空！");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return false;
   }

   /**
    * Writes every saved field in the order loadGame reads it. Null lists are written as a count of
    * 0 with no entries. Any exception makes it return null, so saveGame then writes neither the
    * header nor the slot.
    */
   private static byte[] buildGameData() {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      try {
         GameScene.saveState(dos);
         Player.save(dos);
         // Each list count is cast to the width its reader expects: byte here and short for the
         // opened box and event lists.
         writeByteField(dos, teamRoles != null ? (byte)teamRoles.length : 0, "teamRole");

         for (int i = 0; teamRoles != null && i < teamRoles.length; i++) {
            writeShortField(dos, teamRoles[i].actorId, "teamRole");
         }

         writeByteField(dos, teamEquips != null ? (byte)teamEquips.length : 0, "teamEquip");

         for (int i = 0; teamEquips != null && i < teamEquips.length; i++) {
            writeShortField(dos, teamEquips[i].equipId, "teamEquip");
            teamEquips[i].save(dos);
         }

         writeByteField(dos, teamItems != null ? (byte)teamItems.length : 0, "teamItems");

         for (int i = 0; teamItems != null && i < teamItems.length; i++) {
            writeIntField(dos, teamItems[i][0], "teamItems");
            writeIntField(dos, teamItems[i][1], "teamItems");
         }

         writeIntField(dos, teamMoney, "teamMoney");
         writeShortField(dos, openedBoxNums != null ? (short)openedBoxNums.length : 0, "openedBoxNumArr");

         for (int i = 0; openedBoxNums != null && i < openedBoxNums.length; i++) {
            writeShortField(dos, openedBoxNums[i], "openedBoxNumArr");
         }

         // Every mechanism state is written with its id, so the loader matches by id and not by
         // position. mechIds must be at least as long as mechStates.
         writeShortField(dos, (short)mechStates.length, "mechState");

         for (int i = 0; i < mechStates.length; i++) {
            writeShortField(dos, MechanismControl.mechIds[i], "mechState_num");
            writeByteField(dos, mechStates[i], "mechState");
         }

         writeByteField(dos, mechAlready != null ? (byte)mechAlready.length : 0, "mechAlready");

         for (int i = 0; mechAlready != null && i < mechAlready.length; i++) {
            writeShortField(dos, mechAlready[i], "mechAlready");
         }

         writeByteField(dos, deleteRoleIds != null ? (byte)deleteRoleIds.length : 0, "deleteRoleIdArr");

         for (int i = 0; deleteRoleIds != null && i < deleteRoleIds.length; i++) {
            writeShortField(dos, deleteRoleIds[i], "deleteRoleIdArr");
         }

         writeBooleanField(dos, allowShowRadar, "allowShowRadar");
         writeByteField(dos, cnIds != null ? (byte)cnIds.length : 0, "cnId");

         // cnNames must have an entry for each index of cnIds, because both are written in one
         // loop.
         for (int i = 0; cnIds != null && i < cnIds.length; i++) {
            writeShortField(dos, cnIds[i], "cnId");
            writeStringField(dos, cnNames[i], "cnName");
         }

         writeShortField(dos, finishedEvents != null ? (short)finishedEvents.length : 0, "finishedEvents");

         for (int i = 0; finishedEvents != null && i < finishedEvents.length; i++) {
            writeIntField(dos, finishedEvents[i], "finishedEvents");
         }

         writeIntField(dos, phase, "phase");
         // Written in full as (id, state) pairs, like the mechanism states.
         writeShortField(dos, (short)taskStates.length, "taskState");

         for (int i = 0; i < taskStates.length; i++) {
            writeShortField(dos, TaskManager.taskIds[i], "taskState_num");
            writeByteField(dos, taskStates[i], "taskState");
         }

         writeByteField(dos, doTasks != null ? (byte)doTasks.length : 0, "doTasks");

         for (int i = 0; doTasks != null && i < doTasks.length; i++) {
            writeShortField(dos, doTasks[i].id, "doTasks");
         }

         writeBooleanField(dos, openRoleInfoUI, "openRoleInfoUI");
         writeBooleanField(dos, openWeaponUI, "openWeaponUI");
         writeBooleanField(dos, openSysUI, "openSysUI");
         writeBooleanField(dos, openMapUI, "openMapUI");
         writeBooleanField(dos, openShortCutUI, "openShortCutUI");
         writeBooleanField(dos, openFindUI, "openFindUI");
         ShopPanel.save(dos);
         writeByteField(dos, musicVolume, "musicVolume");
         writeByteField(dos, soundVolume, "soundVolume");
         // The count is cast to byte after choosing the length, to match readByteField in
         // loadGame.
         writeByteField(dos, (byte)(emVolumes != null ? emVolumes.length : 0), "alreadyBoss");

         for (int i = 0; emVolumes != null && i < emVolumes.length; i++) {
            writeByteField(dos, emVolumes[i], "emVolume");
         }

         writeByteField(dos, (byte)(challengeStates != null ? challengeStates.length : 0), "challengeState");

         // Each challenge state follows its number from ItemData.challengeNumbers, which loadGame
         // uses as the key.
         for (int i = 0; i < challengeStates.length; i++) {
            writeByteField(dos, ItemData.challengeNumbers[i], "challengeState");
            writeByteField(dos, challengeStates[i], "challengeState");
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }

      return baos.toByteArray();
   }

   /**
    * Each write helper logs its label and value through CheatMenu.log and then writes only the
    * value, so labels never reach the stream.
    */
   public static void writeIntField(DataOutputStream dos, int value, String label) throws IOException {
      CheatMenu.log(new StringBuffer().append(label).append(" ").append(value).toString());
      dos.writeInt(value);
   }

   public static void writeShortField(DataOutputStream dos, short value, String label) throws IOException {
      CheatMenu.log(new StringBuffer().append(label).append(" ").append(value).toString());
      dos.writeShort(value);
   }

   public static void writeByteField(DataOutputStream dos, byte value, String label) throws IOException {
      CheatMenu.log(new StringBuffer().append(label).append(" ").append(value).toString());
      dos.writeByte(value);
   }

   public static void writeStringField(DataOutputStream dos, String value, String label) throws IOException {
      CheatMenu.log(new StringBuffer().append(label).append(" ").append(value).toString());
      dos.writeUTF(value);
   }

   public static void writeBooleanField(DataOutputStream dos, boolean value, String label) throws IOException {
      CheatMenu.log(new StringBuffer().append(label).append(" ").append(value).toString());
      dos.writeBoolean(value);
   }

   /**
    * Each read helper reads first and then logs. An IOException such as running out of data passes
    * to the caller, where it ends the whole parse.
    */
   public static int readIntField(DataInputStream dis, String label) throws IOException {
      int value = dis.readInt();
      CheatMenu.log(new StringBuffer().append(label).append(" ").append(value).toString());
      return value;
   }

   public static short readShortField(DataInputStream dis, String label) throws IOException {
      short value = dis.readShort();
      CheatMenu.log(new StringBuffer().append(label).append(" ").append(value).toString());
      return value;
   }

   public static byte readByteField(DataInputStream dis, String label) throws IOException {
      byte value = dis.readByte();
      CheatMenu.log(new StringBuffer().append(label).append(" ").append(value).toString());
      return value;
   }

   public static String readStringField(DataInputStream dis, String label) throws IOException {
      String value = dis.readUTF();
      CheatMenu.log(new StringBuffer().append(label).append(" ").append(value).toString());
      return value;
   }

   public static boolean readBooleanField(DataInputStream dis, String label) throws IOException {
      boolean value = dis.readBoolean();
      CheatMenu.log(new StringBuffer().append(label).append(" ").append(value).toString());
      return value;
   }

   /**
    * Deleting and recreating the store leaves exactly one record in it, which is the record
    * readRecord takes. Errors are printed, not thrown, so callers can't tell whether the write
    * worked.
    */
   public static void writeRecord(String name, byte[] data) {
      RecordStore rs = null;

      // Recreate the store so it holds only this record
      try {
         rs = RecordStore.openRecordStore(name, true);
         rs.closeRecordStore();
         RecordStore.deleteRecordStore(name);
         rs = RecordStore.openRecordStore(name, true);
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         // Returns after closing so the close below is not reached on success.
         rs.addRecord(data, 0, data.length);
         rs.closeRecordStore();
         return;
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Reached only when adding the record or closing the store threw.
      if (rs != null) {
         try {
            rs.closeRecordStore();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Returns the bytes of the first record in the named store. It returns null when the store
    * doesn't exist, is empty or fails to read. The store is closed in the finally block on every
    * path.
    */
   public static byte[] readRecord(String name) {
      RecordStore rs = null;
      byte[] data = null;

      try {
         RecordEnumeration records;
         // Passing false means a missing store throws RecordStoreNotFoundException and no store is
         // created.
         rs = RecordStore.openRecordStore(name, false);
         // No filter or comparator is used; writeRecord keeps one record per store, so the
         // enumeration's order doesn't matter.
         if (rs != null && (records = rs.enumerateRecords(null, null, false)).hasNextElement()) {
            data = rs.getRecord(records.nextRecordId());
         }
      } catch (RecordStoreNotFoundException e) {
         System.out.println(String.valueOf(new StringBuffer().append("未找到指定存档：").append(name)));
         return null;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      } finally {
         try {
            if (rs != null) {
               rs.closeRecordStore();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return data;
   }

   /**
    * Restores new-game values. challengeStates, musicVolume, soundVolume, mode and the slot data
    * are left unchanged.
    */
   public static void resetAll() {
      teamRoles = null;
      teamEquips = null;
      teamItems = null;
      teamMoney = 0;
      openedBoxNums = null;
      mechAlready = null;
      deleteRoleIds = null;
      cnIds = null;
      cnNames = null;
      allowShowRadar = false;
      finishedEvents = null;
      phase = 0;
      doTasks = null;
      openRoleInfoUI = true;
      openWeaponUI = false;
      openSysUI = false;
      openMapUI = false;
      openShortCutUI = false;
      openFindUI = false;
      ShopPanel.resetEntryStates();
      emVolumes = null;
      // Copies the defaults into the existing mechStates array, which must already exist and be at
      // least as long as mechDefaults.
      System.arraycopy(MechanismControl.mechDefaults, 0, mechStates, 0, MechanismControl.mechDefaults.length);
      // A fresh array of zeros, one for each id in TaskManager.taskIds.
      taskStates = new byte[TaskManager.taskIds.length];
      nextIdCounter = 1000;
      // Built last: the Player fills the team's bag and money from team.txt.
      player = new Player(0, 0, 0);
   }
}
