/*
 * Loads the task table once into parallel static arrays indexed by row, and wraps one row per
 * TaskManager instance whose state lives in SaveManager.taskStates at that row. loadData must run
 * before any instance is built, since the constructor indexes those arrays. loadSceneTasks builds
 * instances for the scene's tasks in state 0 or 1, and acceptTask moves one into
 * SaveManager.doTasks in state 2. addProgress counts kill-style conditions, updateAll re-evaluates
 * accept or finish conditions and places an icon over the linked NPC, and finishTask grants
 * rewards and sets state 4.
 */
import javax.microedition.lcdui.Graphics;

public final class TaskManager {
  /**
   * Each row k of sceneIds, taskIds, taskNames, taskTypes, acceptNpcIds, submitNpcIds and
   * taskDescs describes the same task.
   */
  private static short[] sceneIds;
  public static short[] taskIds;
  private static String[] taskNames;
  private static byte[] taskTypes;
  private static short[] acceptNpcIds;
  private static short[] submitNpcIds;
  private static String[] taskDescs;
  /**
   * Each condition or reward row is a short triple {kind, id, amount} parsed from "a,b,c|a,b,c".
   * It is null when the table field is "0" or absent.
   */
  private static short[][][] acceptConditions;
  private static short[][][] finishConditions;
  private static short[][][] taskRewards;
  public short id;
  /**
   * index is the task's row in the static tables and in SaveManager.taskStates, found by looking
   * up id in taskIds.
   */
  public short index;
  private short acceptNpcId;
  private short submitNpcId;
  public String name;
  public byte type;
  public String description;
  private short iconNpcId;
  private Animation icon;
  // pairs of (condition id, current count) for type 1 finish conditions
  private short[] progress;
  /**
   * Tasks of the current scene that have not been accepted yet. It is null when there are none.
   */
  private static TaskManager[] sceneTasks;
  
  /**
   * Each instance loads its own icon animation.
   */
  public TaskManager(final int taskId) {
    super();
    this.id = (short)taskId;
    this.index = ItemData.indexOfShort(TaskManager.taskIds, this.id);
    this.name = TaskManager.taskNames[this.index];
    this.type = TaskManager.taskTypes[this.index];
    this.acceptNpcId = TaskManager.acceptNpcIds[this.index];
    this.submitNpcId = TaskManager.submitNpcIds[this.index];
    this.description = TaskManager.taskDescs[this.index];
    this.setState(SaveManager.taskStates[this.index]);
    this.icon = GfxUtil.loadAnimation(null, "/battle/taskIcon.av", 1, true);
  }
  
  // states: 0/1 not accepted (1 = can be accepted), 2/3 accepted (3 = can be submitted), 4 finished
  private void updateState() {
    // A finished task skips condition checks but still falls through to hide its icon below.
    if (this.getState() != 4) {
      if (this.getState() == 0 || this.getState() == 1) {
        boolean met = true;
        // Accept conditions by kind: 1 needs at least amount of item id held, 2 needs task id
        // finished (state 4), and 3 needs the pre-event id to pass. Any other kind passes.
        if (TaskManager.acceptConditions[this.index] != null) {
          final short[][] conds = TaskManager.acceptConditions[this.index];
          for (short c = 0; conds != null && c < conds.length; ++c) {
            if (conds[c][0] == 1) {
              final short countItem = ItemInventory.countItem(conds[c][1]);
              // For example, condition {1, 101, 3} with 2 of item 101 held fails, so the state
              // becomes 0.
              if (countItem < conds[c][2]) {
                met = false;
                break;
              }
              continue;
            }
            else if (conds[c][0] == 2) {
              final short taskIndex = ItemData.indexOfShort(TaskManager.taskIds, conds[c][1]);
              if (taskIndex >= 0) {
                if (SaveManager.taskStates[taskIndex] != 4) {
                  met = false;
                  break;
                }
                continue;
              }
              else {
                // A referenced task that is not in taskIds only prints a note, and the loop goes
                // on without failing the check.
                System.out.println("\u63a5\u4efb\u52a1 \u6761\u4ef6\u4efb\u52a1 \u4e0d\u5b58\u5728\uff01");
              }
            }
            else {
              if (conds[c][0] != 3 || ScriptEventRunner.checkPreEvents(new short[] { conds[c][1] })) {
                continue;
              }
              met = false;
              break;
            }
          }
        }
        if (met) {
          this.setState((byte)1);
        }
        else {
          this.setState((byte)0);
        }
      }
      else {
        // Finish conditions by kind: 1 needs recorded progress of at least amount, 2 needs at
        // least amount of item id held, and 3 needs id in the team equipment. Kind 4 needs the
        // pre-event to pass, 5 needs mechanism id's state to equal amount, and 6 needs id in the
        // player's equip slots. Any other kind passes.
        boolean met = true;
        if (this.index >= 0 && TaskManager.finishConditions[this.index] != null) {
          final short[][] conds = TaskManager.finishConditions[this.index];
          for (short c = 0; conds != null && c < conds.length; ++c) {
            if (conds[c][0] == 1) {
              short slot = -1;
              // progress is scanned in steps of two, and the length - 1 bound keeps slot + 1
              // inside the array. With {7,2,9,1}, looking up 9 gives slot 2 and count progress[3]
              // = 1.
              for (byte p = 0; this.progress != null && p < this.progress.length - 1; p += 2) {
                if (this.progress[p] == conds[c][1]) {
                  slot = p;
                  break;
                }
              }
              if (slot < 0) {
                met = false;
                break;
              }
              if (this.progress[slot + 1] < conds[c][2]) {
                met = false;
                break;
              }
              continue;
            }
            else if (conds[c][0] == 2) {
              final short countItem = ItemInventory.countItem(conds[c][1]);
              if (countItem < conds[c][2]) {
                met = false;
                break;
              }
              continue;
            }
            else if (conds[c][0] == 3) {
              if (Actor.containsId(SaveManager.teamEquips, conds[c][1])) {
                continue;
              }
              met = false;
              break;
            }
            else if (conds[c][0] == 4) {
              if (ScriptEventRunner.checkPreEvents(new short[] { conds[c][1] })) {
                continue;
              }
              met = false;
              break;
            }
            else if (conds[c][0] == 5) {
              final short mechIndex = ItemData.indexOfShort(MechanismControl.mechIds, conds[c][1]);
              if (SaveManager.mechStates[mechIndex] != conds[c][2]) {
                met = false;
                break;
              }
              continue;
            }
            else {
              if (conds[c][0] != 6 || Actor.containsId(SaveManager.player.equipSlots, conds[c][1])) {
                continue;
              }
              met = false;
              break;
            }
          }
        }
        if (met) {
          // State 3 is recomputed on every update, so losing an item can drop a task back to 2.
          this.setState((byte)3);
        }
        else {
          this.setState((byte)2);
        }
      }
    }
    // The icon is hidden first, so a finished task, or a task whose NPC is not found, shows
    // nothing.
    this.icon.visible = false;
    if (this.getState() == 4) {
      return;
    }
    this.iconNpcId = 0;
    if (this.getState() == 1) {
      this.iconNpcId = this.acceptNpcId;
    }
    else if (this.getState() == 2 || this.getState() == 3) {
      this.iconNpcId = this.submitNpcId;
    }
    // Icon stages 0, 1 and 2 match states 1, 2 and 3. The icon is placed at the NPC's x and top
    // edge.
    final BattleActor npc = CharacterManager.findPartyMember(this.iconNpcId);
    if (npc != null) {
      if (this.getState() == 1) {
        this.setIconStage(0);
      }
      else if (this.getState() == 2) {
        this.setIconStage(1);
      }
      else if (this.getState() == 3) {
        this.setIconStage(2);
      }
      this.icon.setPosition(npc.posX, npc.getTopY());
      this.icon.visible = true;
    }
  }
  
  /**
   * The state is written into SaveManager.taskStates, so it is shared with the save data rather
   * than kept per instance.
   */
  private void setState(final byte state) {
    if (SaveManager.taskStates[this.index] != state) {
      SaveManager.taskStates[this.index] = state;
    }
  }
  
  private byte getState() {
    return SaveManager.taskStates[this.index];
  }
  
  /**
   * The frame resets only when the stage changes, so a repeated call does not restart the
   * animation.
   */
  private void setIconStage(final int stage) {
    if (this.icon.getStage() != stage) {
      this.icon.setStage(stage);
      this.icon.setFrame(0);
    }
  }
  
  private void paintIcon(final Graphics graphics) {
    if (this.icon.visible) {
      this.icon.paint(graphics);
      // The animation advances only on frames where frameCounter is a multiple of 3.
      if (GameCanvas.instance.frameCounter % 3 == 0) {
        this.icon.nextFrame(true);
      }
    }
  }
  
  public static void paintAll(final Graphics graphics, final int cameraX, final int cameraY) {
    // This shifts drawing by the camera offset and undoes it afterwards, so later painting is not
    // affected.
    graphics.translate(-cameraX, -cameraY);
    // Scene tasks are painted first, then accepted tasks. A null array is skipped.
    for (int i = 0; TaskManager.sceneTasks != null && i < TaskManager.sceneTasks.length; ++i) {
      TaskManager.sceneTasks[i].paintIcon(graphics);
    }
    for (int j = 0; SaveManager.doTasks != null && j < SaveManager.doTasks.length; ++j) {
      SaveManager.doTasks[j].paintIcon(graphics);
    }
    graphics.translate(cameraX, cameraY);
  }
  
  public static void updateAll() {
    for (byte i = 0; TaskManager.sceneTasks != null && i < TaskManager.sceneTasks.length; ++i) {
      TaskManager.sceneTasks[i].updateState();
    }
    for (byte i = 0; SaveManager.doTasks != null && i < SaveManager.doTasks.length; ++i) {
      SaveManager.doTasks[i].updateState();
    }
  }
  
  /**
   * Only tasks in state 2 count progress, so a task already raised to 3 by updateState stops
   * counting. For each kind-1 condition whose id equals targetId, the first hit appends the pair
   * (targetId, 1) and later hits increment it up to amount. With {1, 50, 3}, three calls give (50,
   * 3) and a fourth changes nothing.
   */
  public static void addProgress(final short targetId) {
    for (byte t = 0; SaveManager.doTasks != null && t < SaveManager.doTasks.length; ++t) {
      final TaskManager task = SaveManager.doTasks[t];
      if (task.getState() == 2 && task.index >= 0 && TaskManager.finishConditions[task.index] != null) {
        final short[][] conds = TaskManager.finishConditions[task.index];
        for (short c = 0; conds != null && c < conds.length; ++c) {
          if (conds[c][0] == 1) {
            final short condId = conds[c][1];
            if (condId != targetId) {
              continue;
            }
            short slot = -1;
            for (byte p = 0; task.progress != null && p < task.progress.length - 1; p += 2) {
              if (task.progress[p] == conds[c][1]) {
                slot = p;
                break;
              }
            }
            if (slot >= 0) {
              if (task.progress[slot + 1] >= conds[c][2]) {
                continue;
              }
              ++task.progress[slot + 1];
            }
            else {
              task.progress = MathUtil.append(task.progress, targetId);
              task.progress = MathUtil.append(task.progress, (short)1);
            }
          }
        }
      }
    }
  }
  
  public static void acceptTask(final short taskId) {
    // The task moves from sceneTasks to the end of doTasks and enters state 2. A task not in the
    // scene only prints a message.
    final short indexOfTask = indexOfTask(TaskManager.sceneTasks, taskId);
    if (indexOfTask >= 0) {
      SaveManager.doTasks = appendTask(SaveManager.doTasks, TaskManager.sceneTasks[indexOfTask]);
      TaskManager.sceneTasks[indexOfTask].setState((byte)2);
      final TaskManager[] array = TaskManager.sceneTasks;
      final int removed = indexOfTask;
      TaskManager[] remaining;
      // Removal shifts later entries left and then copies all but the last slot. From [A, B, C],
      // removing index 0 gives [B, C]. Removing the only entry leaves sceneTasks null.
      if (array != null && array.length != 1) {
        for (short k = (short)removed; k < array.length - 1; ++k) {
          array[k] = array[k + 1];
        }
        final TaskManager[] shrunk = new TaskManager[array.length - 1];
        System.arraycopy(array, 0, shrunk, 0, array.length - 1);
        remaining = shrunk;
      }
      else {
        remaining = null;
      }
      TaskManager.sceneTasks = remaining;
    }
    else {
      System.out.println(new StringBuffer().append("场景中无此任务！").append(taskId).toString());
    }
  }
  
  public static void finishTask(final short taskId) {
    // notFinished stays true when the task is not in doTasks or is already finished. In that case
    // the menu's advanceStep(0) runs instead of granting rewards.
    boolean notFinished = true;
    final short indexOfTask = indexOfTask(SaveManager.doTasks, taskId);
    if (indexOfTask >= 0) {
      if (SaveManager.doTasks[indexOfTask].getState() != 4) {
        final TaskManager taskManager = SaveManager.doTasks[indexOfTask];
        final StringBuffer sb = new StringBuffer();
        // Each piece of the message ends with "|" as a separator, and "<0x...>" wraps coloured
        // spans.
        sb.append(new StringBuffer().append("<0xffff00Tugas-- ").append(taskManager.name).append(" selesai>|").toString());
        if (TaskManager.taskRewards != null && TaskManager.taskRewards[taskManager.index] != null) {
          sb.append("Mendapatkan：|");
          final short[][] rewards = TaskManager.taskRewards[taskManager.index];
          for (short r = 0; rewards != null && r < rewards.length; ++r) {
            // Reward kinds: 1 adds amount to team money, 2 adds amount (third column) of item id,
            // and 3 creates and registers actor id. Any other kind is skipped.
            if (rewards[r][0] == 1) {
              SaveManager.teamMoney += rewards[r][1];
              sb.append(new StringBuffer().append("Uang ").append(rewards[r][1]).append("|").toString());
              GameCanvas.instance.gameScreen.world.addMessage(new StringBuffer().append("Uang +").append(rewards[r][1]).toString(), 0);
            }
            else if (rewards[r][0] == 2) {
              final short itemIndex = ItemData.indexOfShort(ItemData.itemIds, rewards[r][1]);
              // An item id not in itemIds gives neither item nor text.
              if (itemIndex >= 0) {
                // An itemKinds value of 2 or 4 shows the item name in the highlight colour.
                if (ItemData.itemKinds[itemIndex] != 2 && ItemData.itemKinds[itemIndex] != 4) {
                  sb.append(new StringBuffer().append(ItemData.itemNames[itemIndex]).append(" X").append(rewards[r][2]).append("|").toString());
                }
                else {
                  sb.append(new StringBuffer().append("<0xFFF043").append(ItemData.itemNames[itemIndex]).append(" X").append(rewards[r][2]).append(">|").toString());
                }
                ItemInventory.addItem(rewards[r][1], rewards[r][2]);
                GameCanvas.instance.gameScreen.world.addMessage(new StringBuffer().append(ItemData.itemNames[itemIndex]).append(" +").append(rewards[r][2]).toString(), 0);
              }
            }
            else {
              if (rewards[r][0] != 3) {
                continue;
              }
              sb.append(new StringBuffer().append("<0xFFF043").append(Actor.getName(rewards[r][1])).append(">|").toString());
              Actor.register(Actor.create(rewards[r][1]));
              GameCanvas.instance.gameScreen.world.addMessage(new StringBuffer().append("Mendapatkan ").append(Actor.getName(rewards[r][1])).toString(), 0);
            }
          }
        }
        MessageBox.showSticky(sb.toString());
        // State 4 is set after the rewards, and the state-4 check above keeps a second call from
        // granting them again.
        SaveManager.doTasks[indexOfTask].setState((byte)4);
        notFinished = false;
      }
      else {
        System.out.println(new StringBuffer().append("编号 ").append(taskId).append(" 任务已经被移除过了！").toString());
      }
    }
    if (notFinished) {
      GameCanvas.instance.gameScreen.menu.advanceStep(0);
    }
  }
  
  /**
   * New instances are appended to any existing sceneTasks, so clearSceneTasks has to run first or
   * the scene's tasks are added twice.
   */
  public static void loadSceneTasks(final short sceneId) {
    for (short k = 0; TaskManager.taskIds != null && k < TaskManager.taskIds.length; ++k) {
      // Row k is used directly as the taskStates index, the same index the constructor resolves
      // from the id.
      if (TaskManager.sceneIds[k] == sceneId && (SaveManager.taskStates[k] == 0 || SaveManager.taskStates[k] == 1)) {
        TaskManager.sceneTasks = appendTask(TaskManager.sceneTasks, new TaskManager(TaskManager.taskIds[k]));
      }
    }
  }
  
  public static void clearSceneTasks() {
    TaskManager.sceneTasks = null;
  }
  
  /**
   * Runs only while taskIds is null. Rows between "task:" and "taskEnd" are split on tabs. Columns
   * 0-6 are scene, id, name, description, type, accept NPC and submit NPC, and columns 7-9 are
   * accept conditions, finish conditions and rewards.
   */
  public static void loadData() {
    if (TaskManager.taskIds == null) {
      final String text = MathUtil.readText("/data/task.txt", true);
      final String[][] rows = MathUtil.parseTable(text, "task:", "taskEnd", null, "\t");
      if (rows != null) {
        TaskManager.acceptConditions = new short[rows.length][][];
        TaskManager.finishConditions = new short[rows.length][][];
        TaskManager.taskRewards = new short[rows.length][][];
        for (short k = 0; k < rows.length; ++k) {
          TaskManager.sceneIds = MathUtil.append(TaskManager.sceneIds, MathUtil.parseShort(rows[k][0]));
          TaskManager.taskIds = MathUtil.append(TaskManager.taskIds, MathUtil.parseShort(rows[k][1]));
          TaskManager.taskNames = MathUtil.append(TaskManager.taskNames, rows[k][2]);
          TaskManager.taskDescs = MathUtil.append(TaskManager.taskDescs, rows[k][3]);
          TaskManager.taskTypes = MathUtil.append(TaskManager.taskTypes, MathUtil.parseByte(rows[k][4]));
          TaskManager.acceptNpcIds = MathUtil.append(TaskManager.acceptNpcIds, MathUtil.parseShort(rows[k][5]));
          TaskManager.submitNpcIds = MathUtil.append(TaskManager.submitNpcIds, MathUtil.parseShort(rows[k][6]));
          if (rows[k][7] != null && !rows[k][7].equals("0")) {
            TaskManager.acceptConditions[k] = MathUtil.parseShortMatrix(rows[k][7], "|", ",");
          }
          if (rows[k][8] != null && !rows[k][8].equals("0")) {
            TaskManager.finishConditions[k] = MathUtil.parseShortMatrix(rows[k][8], "|", ",");
          }
          if (rows[k][9] != null && !rows[k][9].equals("0")) {
            TaskManager.taskRewards[k] = MathUtil.parseShortMatrix(rows[k][9], "|", ",");
          }
        }
      }
      // taskStates is allocated here with every task in state 0.
      SaveManager.taskStates = new byte[TaskManager.taskIds.length];
    }
  }
  
  /**
   * Returns a new array one longer with the task appended. A null array gives a one-element array.
   */
  public static TaskManager[] appendTask(final TaskManager[] array, final TaskManager taskManager) {
    if (array == null) {
      final TaskManager[] grown = new TaskManager[1];
      grown[0] = taskManager;
      return grown;
    }
    final TaskManager[] grown = new TaskManager[array.length + 1];
    System.arraycopy(array, 0, grown, 0, array.length);
    grown[grown.length - 1] = taskManager;
    return grown;
  }
  
  /**
   * Linear search by id. Returns -1 when the id is absent or the array is null.
   */
  public static short indexOfTask(final TaskManager[] array, final int taskId) {
    for (short k = 0; array != null && k < array.length; ++k) {
      if (array[k].id == taskId) {
        return k;
      }
    }
    return -1;
  }
}
