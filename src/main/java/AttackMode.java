/*
 * Runs a timed, wave-based siege. start builds the single instance from the ItemData row for an
 * id, and update, called repeatedly, counts down each wave and queues the instance on TaskPool.
 * execute then builds that wave's enemies into monsters under lock, and update moves them into
 * Enemy.register. Once no waves are left and the countdown runs out again, end drops the instance.
 * In mode 2 an enemy entering the route rectangles fails the mission, and drawMenu and handleKey
 * then drive a two-option popup.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 攻城模式
 */
public final class AttackMode implements Task {
    /**
     * Zero-length array used only as a monitor for monsters, which execute fills on the task
     * thread and update drains.
     */
    private static byte[] lock = new byte[0];
    /**
     * 1 gives each spawned enemy an approach range of 2000; 2 gives range 0, hands it the routes
     * and turns on the failure check in update.
     */
    private byte mode;
    /**
     * Flat rectangle list used both as the path for mode 2 enemies and as the area that fails the
     * mission when a live enemy stands in it.
     */
    private short[] routes;
    private short[] monsterTypes;
    /**
     * Enemies per rectangle for the monster type at the same index, so it needs at least as many
     * entries as monsterTypes.
     */
    private byte[] counts;
    private byte maxWaves;
    /**
     * Seconds: entry 0 times the first countdown and, when present, entry 1 times every later one.
     */
    private byte[] waveDurations;
    /**
     * Groups of four, x, y, width and height, one group per spawn area; null or fewer than four
     * entries spawns nothing.
     */
    private short[] spawnRects;
    private byte wavesLeft;
    private long waveStartTime;
    private byte waveDuration;
    private boolean spawnPending;
    /**
     * Cleared when mode 2 fails, which stops update, while the instance stays so drawMenu and
     * handleKey keep working.
     */
    private boolean active;
    private boolean countingDown;
    private OptionPopup menu;
    /**
     * 0 waits for the camera to reach the failing enemy, 1 shows the message box, 2 paints and
     * drives the popup.
     */
    private byte menuState;
    private Vector monsters = new Vector();
    private static AttackMode instance;

    /**
     * Expects an id present in ItemData.attackModeIds; start checks this, since a missing id gives
     * index -1 here.
     */
    private AttackMode(byte id) {
        short i = ItemData.indexOfByte(ItemData.attackModeIds, id);
        this.mode = ItemData.paletteIndexBytes[i];
        this.routes = ItemData.attackModeRoutes[i];
        this.monsterTypes = ItemData.attackModeMonsters[i];
        this.maxWaves = ItemData.attackModeWaveCounts[i];
        this.counts = ItemData.attackModeSpawnCounts[i];
        this.spawnRects = ItemData.attackModeSpawnRects[i];
        this.waveDurations = ItemData.attackModeWaveTimes[i];
        this.wavesLeft = this.maxWaves;
        this.waveStartTime = System.currentTimeMillis();
        this.waveDuration = this.waveDurations[0];
        this.countingDown = true;
        this.active = true;
    }

    /**
     * Runs on TaskPool's thread after update queues it. Challenge state raises HP by 50 percent
     * per step: state 2 gives hpBonus 100, so an 80 HP enemy gets maxHp 160 and full hp.
     */
    public final void execute() {
        System.out.println("进攻模式：等待时间结束，加入怪物到场景！");
        short hpBonus = 0;
        short i;
        if(ChallengeManager.challengeNumber > 0 && (i = ItemData.indexOfByte(ItemData.challengeNumbers, ChallengeManager.challengeNumber)) >= 0) {
            hpBonus = (short)(SaveManager.challengeStates[i] * 50);
            System.out.println("挑战模式中，增加怪物血量：" + hpBonus);
        }
        // Each rectangle gets counts[b] enemies of every type b at random spots inside it: two
        // rectangles with counts {3, 1} spawn 8 enemies per wave.
        for(int a = 0; this.spawnRects != null && a < this.spawnRects.length - 3; a += 4) {
            for(int b = 0; b < this.monsterTypes.length; b++) {
                for(int c = 0; c < this.counts[b]; c++) {
                    int x = GfxUtil.randomInRange(this.spawnRects[a], this.spawnRects[a] + this.spawnRects[a + 2]);
                    int y = GfxUtil.randomInRange(this.spawnRects[a + 1], this.spawnRects[a + 1] + this.spawnRects[a + 3]);
                    int dir = GfxUtil.randomInRange(0, 3);
                    Enemy e = new Enemy(this.monsterTypes[b], x, y, dir, 3);
                    if(hpBonus > 0) {
                        e.maxHp += e.maxHp * hpBonus / 100;
                        e.hp = e.maxHp;
                    }
                    if(this.mode == 1) {
                        e.setApproachRange(2000);
                    } else if(this.mode == 2) {
                        e.setApproachRange(0);
                        e.setRoutes(this.routes);
                    }
                    // update reads and empties monsters on another thread, so every add goes
                    // through lock.
                    synchronized(lock) {
                        this.monsters.addElement(e);
                    }
                }
            }
        }
        // Cleared only after the whole wave is buffered, so update cannot treat the wave as
        // cleared while enemies are still being built.
        this.spawnPending = false;
    }

    /**
     * Draws only while a countdown runs with time left; remain 75400 ms gives 1 minute and 15
     * seconds, shown as 01:15 after zero padding.
     */
    public static void drawCountdown(Graphics g, int x, int y) {
        if(instance != null) {
            AttackMode am = instance;
            if(am.countingDown) {
                long remain;
                if((remain = am.waveDuration * 1000 - (System.currentTimeMillis() - am.waveStartTime)) > 0L && am.waveDuration > 0) {
                    byte min = (byte)(remain / 1000L / 60L);
                    byte sec = (byte)(remain / 1000L % 60L);
                    String minText = MathUtil.digitCount(min) == 2 ? min + "" : "0" + min;
                    String secText = MathUtil.digitCount(sec) == 2 ? sec + "" : "0" + sec;
                    GfxUtil.drawText(g, "Gelombang selanjutnya " + minText + ":" + secText, 0, y, 16777215, 12590879, 20);
                }
            }
        }
    }

    public static void update() {
        if(instance != null) {
            AttackMode am;
            if((am = instance).active) {
                if(am.countingDown) {
                    // A waveStartTime of 0, set after the last wave, makes this check pass at
                    // once.
                    if(System.currentTimeMillis() - am.waveStartTime >= am.waveDuration * 1000) {
                        if(am.wavesLeft > 0) {
                            // spawnPending keeps the wave from being queued twice while the task is
                            // pending.
                            if(!am.spawnPending) {
                                TaskPool.getInstance().enqueue(am);
                                am.spawnPending = true;
                                am.wavesLeft--;
                                am.countingDown = false;
                            }
                        } else {
                            // The countdown expired with no waves left, so the siege ends here.
                            end();
                        }
                    }
                } else {
                    // Moves the buffered wave into the live enemy list and empties the buffer
                    // under the same lock, so no enemy is registered twice.
                    synchronized(lock) {
                        if(am.monsters.size() > 0) {
                            for(int i = 0; i < am.monsters.size(); i++) {
                                Enemy.register((Enemy)am.monsters.elementAt(i));
                            }
                            am.monsters.removeAllElements();
                        }
                    }
                    // The next countdown starts only once the task has finished and no enemy
                    // lives. After the last wave waveStartTime becomes 0, so the next update sees
                    // the time as expired and calls end instead of waiting.
                    if(!am.spawnPending && !Enemy.anyAlive()) {
                        if(am.waveDurations.length >= 2) {
                            am.waveDuration = am.waveDurations[1];
                        }
                        if(am.wavesLeft > 0) {
                            am.waveStartTime = System.currentTimeMillis();
                        } else {
                            am.waveStartTime = 0L;
                        }
                        am.countingDown = true;
                    }
                }
                // Same as mode == 2. On the first enemy with animState other than 10 inside the
                // route rectangles, the siege stops, the screen goes to substate 7 and the camera
                // focuses on that enemy.
                if(am.mode != 1 && am.mode == 2) {
                    for(int i = 0; i < Enemy.enemies.size(); i++) {
                        Enemy e;
                        if((e = (Enemy)Enemy.enemies.elementAt(i)).animState != 10 && GfxUtil.isPointInRects(e.posX, e.posY, am.routes)) {
                            am.active = false;
                            GameCanvas.instance.gameScreen.subState = 7;
                            GameScene.setFocusSprite(e, SaveManager.player.stepSize, false);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the popup once the camera reaches the enemy, then shows the failure message, then
     * paints the popup after that message closes; each step returns, so they happen on separate
     * calls.
     */
    public static void drawMenu(Graphics g) {
        if(instance != null) {
            AttackMode am;
            if((am = instance).mode == 2) {
                if(am.menuState == 0) {
                    if(GameCanvas.instance.gameScreen.world.isCameraAtFocus()) {
                        String[] options = new String[]{"读取存档", "回主菜单"};
                        am.menu = new OptionPopup(options);
                        am.menuState++;
                        return;
                    }
                } else {
                    if(am.menuState == 1) {
                        MessageBox.showInfo("任务失败！");
                        am.menuState++;
                        return;
                    }
                    if(am.menuState == 2 && !MessageBox.isShowing()) {
                        am.menu.paint(g);
                    }
                }
            }
        }
    }

    /**
     * Acts only once the popup is showing: confirm keys act on the selected option by its text,
     * and keys 1 and 6 go to the popup to move the selection.
     */
    public static void handleKey(int keyCode) {
        if(instance != null) {
            AttackMode am;
            if((am = instance).menuState == 2 && !MessageBox.isShowing()) {
                if(keyCode == KeyMap.softLeftCode || keyCode == 8 || keyCode == 51) {
                    if(am.menu.getSelectedText().equals("读取存档")) {
                        SaveManager.showSaveMenu(false);
                    } else if(am.menu.getSelectedText().equals("回主菜单")) {
                        GameCanvas.instance.showLoading();
                    }
                } else if(keyCode == 1 || keyCode == 6) {
                    am.menu.handleKey(keyCode, false);
                }
            }
        }
    }

    /**
     * Creates the instance only when the id exists and belongs to the current scene, replacing any
     * running siege; otherwise it only logs.
     */
    public static void start(byte id) {
        short i;
        if((i = ItemData.indexOfByte(ItemData.attackModeIds, id)) >= 0 && ItemData.attackModeScenes[i] == GameCanvas.instance.gameScreen.world.getSceneId()) {
            instance = new AttackMode(id);
        } else if(i < 0) {
            System.out.println("未找到该编号的进攻模式！ 编号：" + id);
        } else {
            System.out.println("此进攻模式不属于此场景！ 编号：" + id);
        }
    }

    public static void end() {
        if(instance != null) {
            GfxUtil.playSound((byte)3);
            instance = null;
            System.out.println("结束进攻模式！");
        }
    }

    /**
     * Reports whether an instance exists, not the active flag, so it stays true after a mode 2
     * failure until end runs.
     */
    public static boolean isActive() {
        if(instance != null) {
            return true;
        }
        return false;
    }
}
