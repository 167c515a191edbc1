/*
 * Runs the in-game world: it loads the scene, role and scene-route tables once, builds one scene's
 * map, actors, exits, camera and minimap on each load, and then updates and draws that scene every
 * frame. Images must be loaded by loadImages before the constructor runs, because the constructor
 * lays out the HUD from their sizes. changeScene only records a target {scene id, entry number}
 * and asks the controller to load; loadScene then consumes it, falling back to a start scene when
 * none is set. Each frame, update eases the camera toward the current focus, runs the subsystems
 * and checks the exit rectangles. paint then draws five layers in turn, or only one layer at a
 * time while ItemData.stepRender is set. Camera focus, effects, dialog keys and the table data are
 * static and shared, and static helpers reach the live instance through
 * GameCanvas.instance.gameScreen.world.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-instance fields hold the loaded scene's map, camera, HUD layout and death menu. The static
 * fields hold the data tables, camera focus, overlay effects and dialog state, so they outlive a
 * scene change until releaseResources or unloadScene clears them.
 */
public final class GameScene {
    // 场景基础数据 加载自"/data/scene.txt"
    private static short[] sceneIds;   // 场景ID
    private static String[] sceneNames;// 场景名称
    private static int[] sceneTypes;  // 场景类型
    private static String[] mapFiles;     // 场景的地形图文件
    private static String[] buildingFiles;  // 场景的建筑数据文件
    private static byte[] sceneMusicIds;    // 场景的背景音乐
    private static byte[] sceneLevels;    // 场景等级
    // 场景UI数据 加载自"/data/scene.txt"
    public static byte[] uimapIds;
    public static String[] uimapNames;
    public static short[][] uimapPositions;
    public static short[][] uimapPhases;
    public static short[][] uimapTargets;
    private static String[] uimapTexts;
    // 角色数据 加载自"/data/role.txt"
    public static short[] roleIds;   // 角色ID
    public static String[] roleNames;// 角色名称
    public static String[] roleAnimFiles;
    public static byte[] roleLevels;
    public static byte[] roleFriendly;
    public static short[] faceIds;
    public static String[] faceNames;
    // 场景传送路线～sceneChange.txt
    private static short[] sceneNumbers;
    private static short[][] connections;
    private static short[][][] sceneExits;
    private static short[][][] sceneEntries;
    // 当前场景数据
    private short sceneId;
    private short sceneIndex;
    /**
     * The row at position i is exit number i + 1 and is read as {x, y, width, height}, both for
     * the overlap test in update and for the debug outline in paint.
     */
    private short[][] exits;    // 当前场景的传送区域矩形
    /**
     * Both arrays are flat, four shorts per rectangle {x, y, width, height}, taken from map layers
     * 4 and 5 in loadScene and filled black in paint layer 2.
     */
    private short[] blockRects; // 地图阻挡矩形数组
    private short[] wallRects;     // 地图碰撞矩形数组
    public short mapWidth;
    public short mapHeight;
    /**
     * cameraX and cameraY are the world coordinates of the view's top-left corner, kept between 0
     * and map size minus screen size, and 0 whenever the map is smaller than the screen.
     */
    private short cameraX;   // 相机位置
    private short cameraY;
    private short viewWidth;
    private short viewHeight;
    /**
     * When the map is smaller than the screen, these center it; for example, a map 200 wide on a
     * 240-wide screen gives offsetX = (240 - 200) / 2 = 20. Otherwise they stay 0.
     */
    private short offsetX;  // 画面位置
    private short offsetY;
    /**
     * Minimap blinking: flashOn flips each time flashInterval milliseconds have passed since
     * lastFlashTime. It stays on 500 ms and off 200 ms, and actor dots are re-snapshotted into
     * flashSides, flashX and flashY at each switch to on.
     */
    private short flashInterval;
    private long lastFlashTime;
    private boolean flashOn;
    private byte[] flashSides;
    private short[] flashX;
    private short[] flashY;
    private CharacterManager controller;
    // 地形图
    public TileMap map;
    // 场景抖动脚本
    private byte shakeMode;
    public static byte MODE_SWING = 1;
    public static byte MODE_SEQUENCE = 2;
    public static byte MODE_REPEAT = 3;
    private boolean shaking;
    private byte shakePattern;
    private byte shakeX;
    private byte shakeY;
    /**
     * shakeSteps holds one amplitude per step, and shakeStep indexes it. The pattern decides which
     * axes receive the amplitude and with which sign.
     */
    private byte[] shakeSteps;
    private byte shakeStep;
    /**
     * loadScript reads this NPC's actorId to pick the role section of the scene's script file, so
     * it must be set before loadScript is called.
     */
    public BattleHud nearbyNpc;
    // 血迹动画
    private static Animation[] bloodEffects;
    /**
     * Pending scene target, read by loadScene as {scene id, 1-based entry number} plus, when
     * longer than two, {focus kind, x or party id, y}. saveState and loadState keep only the first
     * two entries, and null makes loadScene use the mode's start scene.
     */
    private static short[] changeSceneData;
    /**
     * Used only while ItemData.stepRender is set. paint then draws just the layer equal to
     * viewPhase and moves it through 0 to 4, one step per paint.
     */
    private byte viewPhase;
    /**
     * The dialog prompt waits for dialogKeys to be pressed in order. dialogKeyIndex is the next
     * expected key, and dialogKeyTime is the time of the last match, used by paint to restart the
     * sequence after a pause.
     */
    private static boolean dialogActive;
    private static Animation dialogEffect;
    private static int[] dialogKeys;
    private static long dialogKeyTime; // 对话交互按键最后一次被触发的时间
    private static byte dialogKeyIndex;
    // 状态栏显示图片
    private static Image imgWeaponLeft;
    private static Image imgWeaponRight;
    private static Image imgWeaponRightMask;
    private static Image imgWeaponBig;      // 大武器图标
    private static Image imgWeaponSmall;    // 小武器图标
    private static Image imgNumInf;         // 无限子弹
    private static Image imgReloading;
    private static Image imgArrowUp;
    private static Image imgArrowDown;
    private static Image imgMenuIcon;
    private static Image imgBarBg;          // 状态信息栏
    private static Image imgBarHp;
    private static Image imgBarHpBg;
    private static Image imgBarPhy;
    // 快捷按钮背景
    private static Image imgBut1;
    private static Image imgBut3;
    private static Image imgBut7;
    private static Image imgBut9;

    /**
     * Read from the "drawBul" value of the scene UI position data. When it equals 1, the HUD draws
     * one icon per bullet in the magazine and uses the left weapon image.
     */
    private boolean useBulletDraw;
    /**
     * The big and small weapon images are vertical strips of this many frames. The constructor and
     * drawHud divide image heights by it to get one frame's height.
     */
    private byte stripCount;
    /**
     * The layout fields below are computed once in the constructor from the screen size and HUD
     * image sizes, and drawHud, drawMessages and handleTouch then share them.
     */
    private short weaponRightX;
    private short hudRightY;
    private short screenRight;
    private short screenBottom;
    private short slotLeftX;
    private short slotBottomY;
    private short statusX;
    private short statusY;
    private short ammoX;
    private short ammoBottomY;
    private short arrowX;
    private short arrowUpY;
    private short arrowDownY;
    private short buttonX;
    private short smallWeaponY;
    private short buttonY;
    /**
     * Side length of the top-right touch square. The minimap is also fitted inside a square of
     * this size.
     */
    private byte touchSize;
    private byte hudX;
    private byte hudY;
    private short row2Y;
    private short supportY;
    private short but3Y;
    private short messageAreaY;
    private short messageAreaHeight;
    private short reloadIconX;
    /**
     * Cache key for weaponSprite: the bullet-table index whose icon is loaded. The initial -1
     * forces the first load.
     */
    private short weaponSlot = -1;
    private Image weaponSprite;
    // 死亡动画
    private Animation deathEffect;
    private OptionPopup deathMenu;
    /**
     * Death sequence state used by paintDeath and handleKey: 0 waits for the player's death
     * animation to end, 1 plays the death effect, and 2 shows the option menu and accepts keys.
     */
    private byte deathState;
    // 小地图
    private short minimapScale;
    private short minimapWidth;
    private short minimapHeight;
    /**
     * Set when an exit was refused during a script battle, so the message is not repeated every
     * frame while the player stays in the exit. update clears it on a frame in which no blocked
     * exit was touched.
     */
    private boolean blockedByEnemies;
    // 镜头移动速度
    private static short cameraSpeed;
    // 是否设置了镜头焦点
    private static boolean focusSet;
    // 镜头焦点的坐标
    private static short focusX;
    private static short focusY;
    // 镜头焦点的对象
    private static BattleActor focusSprite;
    /**
     * focusType 0 follows focusX and focusY, 1 follows focusSprite, and resetFocus sets -1. The
     * value is read only while focusSet is true.
     */
    private static byte focusType;
    /**
     * When set, update advances script step 0 once the camera has reached its clamped target on
     * both axes, then clears the flag.
     */
    private static boolean snapCamera; // 相机到达焦点位置时推进脚本
    /**
     * effectList and effectLife are parallel. effectLife[i] counts the plays left for effect i,
     * and paint removes the pair when it reaches 0.
     */
    private static Animation[] effectList;
    private static byte[] effectLife;
    /**
     * Emotion animations play once and are removed in paint after their last frame, each removal
     * advancing script step 2.
     */
    private static Animation[] emotionEffects;
    /**
     * Weapon switch animation state: switchOffset rises to 2 and then drops by 4 per frame. The
     * weapon is swapped once it falls to -8 or below, and the offset shifts the big and small
     * icons in opposite directions.
     */
    private boolean switchFalling;
    private byte switchOffset;
    private boolean switchingWeapon;
    /**
     * HP value shown by the trailing bar background: it jumps up to the real HP at once but falls
     * by 1 every third frame.
     */
    private int displayedHp;
    /**
     * messageLines, messageTimers and messageColors are parallel. Timers start at 10 and
     * drawMessages counts them down, removing a line once its timer is already 0.
     */
    private String[] messageLines;
    private byte[] messageTimers;
    private byte[] messageColors;

    /**
     * The image sizes read here come from loadImages, which must have run first. Most anchors are
     * measured from the bottom-right corner; for example, a 240x320 screen gives screenRight 239,
     * slotLeftX 234 and slotBottomY 314.
     */
    public GameScene(CharacterManager controller) {
        this.controller = controller;
        useBulletDraw = MathUtil.getByte(ItemData.uiPosition("scene"), "drawBul") == 1;
        stripCount = 8;
        screenRight = (short) (GameCanvas.instance.screenWidth - 1);
        screenBottom = (short) (GameCanvas.instance.screenHeight - 1);
        weaponRightX = (short) (GameCanvas.instance.screenWidth - imgWeaponRight.getWidth() - 1);
        hudRightY = (short) (GameCanvas.instance.screenHeight - 1);
        slotLeftX = (short) (screenRight - 5);
        slotBottomY = (short) (screenBottom - 5);
        statusX = (short) (screenRight - 3);
        statusY = (short) (slotBottomY - GfxUtil.digitHeightBlue - 1);
        // This leaves room for eight blue digits to the left of the ammo slot; with digitWidthBlue
        // 6, ammoX = 234 - 48 - 2 = 184.
        ammoX = (short) (slotLeftX - (GfxUtil.digitWidthBlue << 3) - 2);
        ammoBottomY = (short) (hudRightY - 3);
        arrowX = (short) (screenRight - 1);
        // The down arrow sits just above the right weapon image, the up arrow above it, and the
        // small weapon icon above both, each gap being 1 or 2 pixels.
        arrowDownY = (short) (screenBottom - imgWeaponRight.getHeight() - 2);
        arrowUpY = (short) (arrowDownY - imgArrowDown.getHeight() - 1);
        buttonX = screenRight;
        smallWeaponY = (short) (arrowUpY - imgArrowUp.getHeight() - 1);
        // With bullet drawing enabled, the reload button sits left of the left weapon image by
        // half the button width plus 20. Otherwise it is centered horizontally.
        if (useBulletDraw && imgWeaponLeft != null) {
            reloadIconX = (short) (weaponRightX - imgWeaponLeft.getWidth()
                    - imgBut9.getWidth() / 2 - 20);
        } else {
            reloadIconX = (short) (GameCanvas.instance.screenWidth / 2);

        }
        // The shortcut button's bottom edge is one small-weapon frame height plus 5 above the
        // small icon's bottom edge.
        buttonY = (short) (smallWeaponY - imgWeaponSmall.getHeight() / stripCount - 5);
        touchSize = (byte) Math.min(Panel.getListWidth(80), Panel.scaleByHeight(80));
        hudX = 4; // 状态信息的起始位置X
        hudY = 6; // 状态信息的起始位置Y
        // The second HUD row (scene name or challenge points) starts 2 pixels below the status bar
        // background, the countdown row one text line lower, and the find button a further line
        // plus 5 down.
        row2Y = (short) (hudY + imgBarBg.getHeight() + 2); // 第二行状态信息的起始位置Y
        supportY = (short) (row2Y + MathUtil.lineHeight + 2);
        but3Y = (short) (supportY + MathUtil.lineHeight + 5);
        messageAreaHeight = (short) (MathUtil.lineHeight << 2); // 提示信息区域高度
        // The message area is four text lines tall and ends 5 pixels above the menu icon's top
        // edge, which drawMessages uses as its bottom.
        messageAreaY = (short) (GameCanvas.instance.screenHeight - imgMenuIcon.getHeight() - 5 - messageAreaHeight);
    }

    // 静态方法 读取场景数据～scene.txt role.txt sceneChange.txt
    public static void loadData() {
        if (sceneIds == null) {
            String sceneText;
            // scene.txt is read once, and both its data: and uimap: sections are parsed from that
            // same text.
            String[][] table1 = MathUtil.parseTable(sceneText = MathUtil.readText("/data/scene.txt", true), "data:", "dataEnd",
                    null, "\t");
            String[][] table2 = MathUtil.parseTable(sceneText, "uimap:", "uimapEnd",
                    null, "\t");
            // 数据
            for (int i = 0; table1 != null && i < table1.length; i++) {
                // Columns in order: id, name, type, map file, building file, music id, level.
                sceneIds = MathUtil.append(sceneIds, MathUtil.parseShort(table1[i][0]));
                sceneNames = MathUtil.append(sceneNames, table1[i][1]);
                sceneTypes = MathUtil.append(sceneTypes, MathUtil.parseInt(table1[i][2]));
                mapFiles = MathUtil.append(mapFiles, table1[i][3]);
                buildingFiles = MathUtil.append(buildingFiles, table1[i][4]);
                sceneMusicIds = MathUtil.append(sceneMusicIds, MathUtil.parseByte(table1[i][5]));
                sceneLevels = MathUtil.append(sceneLevels, MathUtil.parseByte(table1[i][6]));
            }
            // UI数据
            uimapPhases = new short[table2.length][];
            for (int i = 0; table2 != null && i < table2.length; i++) {
                // Columns in order: id, name, comma-separated positions, comma-separated phases or
                // "0", comma-separated targets, text.
                uimapIds = MathUtil.append(uimapIds, MathUtil.parseInt(table2[i][0]));
                uimapNames = MathUtil.append(uimapNames, table2[i][1]);
                uimapPositions = MathUtil.append(uimapPositions, MathUtil.splitShorts(table2[i][2], ","));
                // "0" or an empty column leaves uimapPhases[i] null for that UI entry.
                if (table2[i][3] != null && !table2[i][3].equals("0")) {
                    uimapPhases[i] = MathUtil.splitShorts(table2[i][3], ",");
                }
                uimapTargets = MathUtil.append(uimapTargets, MathUtil.splitShorts(table2[i][4], ","));
                uimapTexts = MathUtil.append(uimapTexts, table2[i][5]);
            }
            // 角色数据
            String roleText;
            String[][] table3 = MathUtil.parseTable(roleText = MathUtil.readText("/data/role.txt", true), "role:", "roleEnd",
                    null, "\t");
            String[][] table4 = MathUtil.parseTable(roleText, "face:", "faceEnd",
                    null, "\t");
            // Role columns in order: id, name, animation file, level, friendly flag. The face
            // section supplies only id and name.
            for (int i = 0; table3 != null && i < table3.length; i++) {
                roleIds = MathUtil.append(roleIds, MathUtil.parseShort(table3[i][0]));
                roleNames = MathUtil.append(roleNames, table3[i][1]);
                roleAnimFiles = MathUtil.append(roleAnimFiles, table3[i][2]);
                roleLevels = MathUtil.append(roleLevels, MathUtil.parseByte(table3[i][3]));
                roleFriendly = MathUtil.append(roleFriendly, MathUtil.parseByte(table3[i][4]));
            }
            for (int i = 0; table4 != null && i < table4.length; i++) {
                faceIds = MathUtil.append(faceIds, MathUtil.parseShort(table4[i][0]));
                faceNames = MathUtil.append(faceNames, table4[i][1]);
            }
            // sceneChange.txt
            String changeText;
            // The scene numbers come from the SceneNum key, and each Connect: row is split on "="
            // into shorts.
            sceneNumbers = MathUtil.getShortArray(changeText = MathUtil.readText("/bin/sceneChange.txt", true), "SceneNum");
            connections = MathUtil.readShortRows(changeText, "Connect:", "ConnectEnd", "=");
            // Both arrays follow sceneNumbers order, so update and loadScene look up a scene's
            // rows by its position in sceneNumbers, not by its id.
            sceneExits = new short[sceneNumbers.length][][];
            sceneEntries = new short[sceneNumbers.length][][];
            // Each scene's exit areas and entry points are read from sections named S<number>A and
            // S<number>P.
            for (short i = 0; i < sceneNumbers.length; i++) {
                sceneExits[i] = MathUtil.readShortRows(changeText, "S" + sceneNumbers[i] + "A:",
                        "S" + sceneNumbers[i] + "AEnd", "=");
                sceneEntries[i] = MathUtil.readShortRows(changeText, "S" + sceneNumbers[i] + "P:",
                        "S" + sceneNumbers[i] + "PEnd", "=");
            }

        }
    }

    // update循环 游戏核心操作
    public final void update() {
        GameScene self = this;
        // cameraSpeed is 0 at start, so the first update takes the player's step size unless a
        // focus setter already set a speed.
        if (cameraSpeed == 0) {
            cameraSpeed = (short) SaveManager.player.stepSize;
        }
        short focusX = 0;
        short focusY = 0;
        // focusSet and focusType are static, so a focus set from a script applies to whichever
        // instance is updating. Without a focus, the camera follows the player.
        if (self.focusSet) {
            if (self.focusType == 0) {
                focusX = self.focusX;
                focusY = self.focusY;
            } else if (self.focusType == 1) {
                focusX = self.focusSprite.posX;
                focusY = self.focusSprite.posY;
            }
        } else {
            focusX = SaveManager.player.posX;
            focusY = SaveManager.player.posY;
        }
        // The target centers the focus on screen and is then clamped. For a 240-wide screen on a
        // 1000-wide map, focus x 100 gives -20 and is clamped to 0, while focus x 950 gives 830
        // and is clamped to 760. A map narrower than the screen makes the upper limit negative, so
        // the target becomes 0.
        short 新的相机X = (short) (focusX - GameCanvas.instance.screenWidth / 2);
        short 新的相机Y = (short) (focusY - GameCanvas.instance.screenHeight / 2);
        if (新的相机X < 0) {
            新的相机X = 0;
        } else if (新的相机X > self.mapWidth - GameCanvas.instance.screenWidth) {
            新的相机X = (short) (self.mapWidth - GameCanvas.instance.screenWidth);
            if (新的相机X < 0) {
                新的相机X = 0;
            }
        }
        if (新的相机Y < 0) {
            新的相机Y = 0;
        } else if (新的相机Y > self.mapHeight - GameCanvas.instance.screenHeight) {
            新的相机Y = (short) (self.mapHeight - GameCanvas.instance.screenHeight);
            if (新的相机Y < 0) {
                新的相机Y = 0;
            }
        }
        // 相机缓动移动
        if (self.cameraX < 新的相机X && self.cameraX < self.mapWidth - GameCanvas.instance.screenWidth) {
            self.cameraX += cameraSpeed;
            if (self.cameraX > 新的相机X) {
                self.cameraX = 新的相机X;
            }
        } else if (self.cameraX > 新的相机X && self.cameraX > 0) {
            self.cameraX -= cameraSpeed;
            if (self.cameraX < 新的相机X) {
                self.cameraX = 新的相机X;
            }
        }
        if (self.cameraY < 新的相机Y && self.cameraY < self.mapHeight - GameCanvas.instance.screenHeight) {
            self.cameraY += cameraSpeed;
            if (self.cameraY > 新的相机Y) {
                self.cameraY = 新的相机Y;
            }
        } else if (self.cameraY > 新的相机Y && self.cameraY > 0) {
            self.cameraY -= cameraSpeed;
            if (self.cameraY < 新的相机Y) {
                self.cameraY = 新的相机Y;
            }
        }
        // The view size is the smaller of screen and map, so the map and the scene never get a
        // view wider than the map itself.
        self.viewWidth = (GameCanvas.instance.screenWidth <= self.mapWidth) ? GameCanvas.instance.screenWidth : self.mapWidth;
        self.viewHeight = (GameCanvas.instance.screenHeight <= self.mapHeight) ? GameCanvas.instance.screenHeight : self.mapHeight;
        if (self.map != null) {
            self.map.setView(self.cameraX, self.cameraY, self.viewWidth, self.viewHeight);
        }
        if (CharacterManager.game != null) {
            CharacterManager.game.setViewport(self.cameraX, self.cameraY, self.viewWidth, self.viewHeight);
        }

        // 如果相机已移动到焦点
        if (snapCamera && self.cameraX == 新的相机X && self.cameraY == 新的相机Y) {
            GameCanvas.instance.gameScreen.menu.advanceStep(0);
            snapCamera = false;
        }

        Enemy.updateAll();
        BattleHud.updateAll();
        PickupEffect.checkPickups();
        PickupEffect.flushPending();
        MechanismControl.update(CharacterManager.game.actors);
        // The building scene updates only on every third frame, while the enemies, NPCs, pickups
        // and mechanisms above update every frame.
        if (GameCanvas.instance.frameCounter % 3 == 0) {
            CharacterManager.game.update();
        }

        SaveManager.player.tick();
        TaskManager.updateAll();
        BattleUnit.update();

        // Exit detection runs only in controller state 3. Exit rectangle i is exit number i+1. A
        // connections row is read as {from scene, exit number, target scene, target exit}.
        if (controller.state == 3) {
            int detected = 0;
            // 检测玩家是否进入传送区域
            for (int i = 0; self.exits != null && i < self.exits.length; i++) {
                if (GfxUtil.rectsOverlap(SaveManager.player.getFrameBounds(1),
                        self.exits[i])) {
                    // An exit already refused stays refused while the flag is set: the scan stops
                    // here without repeating the message or changing scene.
                    if (self.blockedByEnemies) {
                        detected = 1;
                        break;
                    }
                    int targetId = i + 1;
                    for (int j = 0; j < connections.length; j++) {
                        if (connections[j][0] == self.sceneId
                                && connections[j][1] == targetId) {
                            // While the script runner is busy, the change waits. In a script
                            // battle the player is stopped, told by message to clear the enemies
                            // first, and the exit is flagged as blocked; otherwise the exit is
                            // simply tried again next frame.
                            if (GameCanvas.instance.gameScreen.menu.busy) {
                                if (CharacterManager.scriptBattle) {
                                    SaveManager.player.setAnim((byte) 0);
                                    MessageBox.showInfo("Hancurkan semua zombie terlebih dahulu!");
                                    self.blockedByEnemies = true;
                                    detected = 1;
                                }
                                break;
                            }
                            // The target row's third and fourth values become {scene id, entry
                            // number}, and loadScene reads the entry position from that scene's
                            // entry rows.
                            self.changeScene(new short[]{connections[j][2], connections[j][3]});
                            break;
                        }
                    }
                }
            }
            // A frame without detection ends the block, so leaving the exit and stepping back in
            // shows the message again.
            if (self.blockedByEnemies && detected == 0) {
                self.blockedByEnemies = false;
            }
        }

        BattleHud.selectByIds(SaveManager.player.getMoveRect());

        // 场景摇晃脚本
        if (self.shaking && GameCanvas.instance.frameCounter % 3 == 0) {
            if (self.shakeMode == MODE_REPEAT || self.shakeMode == MODE_SEQUENCE) {
                if (self.shakePattern == 0) {
                    self.shakeY = self.shakeSteps[self.shakeStep];
                } else if (self.shakePattern == 1) {
                    self.shakeY = (byte) -self.shakeSteps[self.shakeStep];
                } else if (self.shakePattern == 2) {
                    self.shakeX = (byte) -self.shakeSteps[self.shakeStep];
                } else if (self.shakePattern == 3) {
                    self.shakeX = self.shakeSteps[self.shakeStep];
                } else if (self.shakePattern == 4) {
                    self.shakeX = (byte) -self.shakeSteps[self.shakeStep];
                    self.shakeY = self.shakeSteps[self.shakeStep];
                } else if (self.shakePattern == 5) {
                    self.shakeX = self.shakeSteps[self.shakeStep];
                    self.shakeY = (byte) -self.shakeSteps[self.shakeStep];
                } else if (self.shakePattern == 6) {
                    self.shakeX = (byte) -self.shakeSteps[self.shakeStep];
                    self.shakeY = (byte) -self.shakeSteps[self.shakeStep];
                } else if (self.shakePattern == 7) {
                    self.shakeX = self.shakeSteps[self.shakeStep];
                    self.shakeY = self.shakeSteps[self.shakeStep];
                }
                // MODE_REPEAT and MODE_SEQUENCE run identically here: a single pass through
                // shakeSteps and then a full reset. For example, four steps last 12 frames before
                // the offsets return to 0 and shakeSteps is dropped.
                self.shakeStep++;
                if (self.shakeStep >= self.shakeSteps.length) {
                    self.shakeStep = 0;
                    self.shakeX = 0;
                    self.shakeY = 0;
                    self.shakeSteps = null;
                    self.shaking = false;
                }
            } else if (self.shakeMode == MODE_SWING) {
                // Swing mode toggles Y between 0 and 4 with no end. Only clearShake or a new
                // setShake stops it, and any other Y value stays frozen.
                if (self.shakeY == 4) {
                    self.shakeY = 0;
                } else if (self.shakeY == 0) {
                    self.shakeY = 4;
                }
            }
        }
        AttackMode.update();
    }

    /**
     * Layers 0 to 3 are drawn in world space inside a clip shifted by the centering offset plus
     * shake, and layer 4 in screen space after the clip is popped. Effects stored in world
     * coordinates are drawn after translating by the negative camera, and each such translate is
     * undone before the next subsystem draws.
     */
    public final void paint(Graphics g) {
        // The clip shrinks both sides by offset plus shake. For example, offsetX 20 and shakeX 2
        // on a 240-wide screen give a clip starting at x 22 and 196 wide.
        GfxUtil.pushClip(g, offsetX + shakeX, offsetY + shakeY,
                GameCanvas.instance.screenWidth - ((offsetX + shakeX) << 1),
                GameCanvas.instance.screenHeight - ((offsetY + shakeY) << 1));
        g.translate(offsetX + shakeX, offsetY + shakeY);
        if (isLayerVisible(0)) {
            if (map != null) {
                map.drawBottom(g, 0, 0);
            }
            EffectPlayer.drawFading(g, cameraX, cameraY);
            // The two particle calls receive opposite flags, so for player facings 3, 5 and 7 the
            // flagged pass comes after the building's back layer, and for every other facing it
            // comes before it.
            Particle.drawParticles(g, cameraX, cameraY, !(SaveManager.player.facing == 3 || SaveManager.player.facing == 5
                    || SaveManager.player.facing == 7));
            if (CharacterManager.game != null) {
                CharacterManager.game.drawBack(g, 0, 0);
            }
            Particle.drawParticles(g, cameraX, cameraY, SaveManager.player.facing == 3 || SaveManager.player.facing == 5
                    || SaveManager.player.facing == 7);
            EffectPlayer.drawActive(g, cameraX, cameraY);
        }
        if (isLayerVisible(1)) {
            if (map != null) {
                map.drawTop(g, 0, 0);
            }
            TaskManager.paintAll(g, cameraX, cameraY);
            // The effect animations hold world positions, so the camera offset is applied here and
            // removed again before the building's front layers.
            g.translate(-cameraX, -cameraY);
            for (int i = 0; effectList != null && i < effectList.length; i++) {
                if (effectList[i] != null) {
                    effectList[i].paint(g);
                    // Effects advance every second frame. On their last frame they use up one life
                    // and restart from frame 0, so a lifespan of 2 plays the animation twice. The
                    // removal then advances script step 2, and i-- revisits the element that
                    // shifted into this slot.
                    if (GameCanvas.instance.frameCounter % 2 == 0) {
                        effectList[i].nextFrame(false);
                        if (effectList[i].getFrame() >= effectList[i].getFrameCount() - 1) {
                            effectLife[i]--;
                            effectList[i].setFrame(0);
                            if (effectLife[i] <= 0) {
                                effectList = GfxUtil.removeAnimation(effectList, i);
                                effectLife = MathUtil.removeAt(effectLife, i);
                                GameCanvas.instance.gameScreen.menu.advanceStep(2);
                                i--;
                            }
                        }
                    }
                }
            }
            g.translate(cameraX, cameraY);
            if (CharacterManager.game != null) {
                CharacterManager.game.drawFront(g, 0, 0);
            }
            if (CharacterManager.game != null) {
                CharacterManager.game.drawOverlay(g, 0, 0);
            }
        }
        if (isLayerVisible(2)) {
            g.translate(-cameraX, -cameraY);
            g.setColor(0);
            for (int i = 0; blockRects != null && i < blockRects.length; i += 4) {
                g.fillRect(blockRects[i], blockRects[i + 1], blockRects[i + 2], blockRects[i + 3]);
            }
            // A wall rectangle is left unfilled while it overlaps the player's frame bounds, with
            // the rectangle pushed down by a quarter of bodyHeight (10 pixels for a body height of
            // 40) for the depth effect.
            for (int i = 0; wallRects != null && i < wallRects.length; i += 4) {
                // 考虑立体感
                if (!GfxUtil.rectsOverlap(SaveManager.player.getFrameBounds(1),
                        new short[]{wallRects[i], (short) (wallRects[i + 1] + SaveManager.player.bodyHeight / 4), wallRects[i + 2],
                                (short) (wallRects[i + 3] + SaveManager.player.bodyHeight / 4)})) {
                    g.fillRect(wallRects[i], wallRects[i + 1], wallRects[i + 2], wallRects[i + 3]);
                }
            }
            g.translate(cameraX, cameraY);
            PickupEffect.drawAll(g, cameraX, cameraY);
            g.translate(-cameraX, -cameraY);
            byte[] effectsToRemove = null;
            // Finished emotions are only collected here and removed after the loop, so indices
            // stay stable while painting; each removal shifts the later ones down by one. Each
            // removal advances script step 2.
            for (int i = 0; emotionEffects != null && i < emotionEffects.length; i++) {
                // Each emotion is painted before it advances, so its last frame shows once before
                // the check below marks it.
                emotionEffects[i].paint(g);
                if (GameCanvas.instance.frameCounter % 2 == 0) {
                    emotionEffects[i].nextFrame(false);
                }
                if (emotionEffects[i].getFrame() >= emotionEffects[i].getFrameCount() - 1) {
                    effectsToRemove = MathUtil.append(effectsToRemove, i);
                }
            }
            g.translate(cameraX, cameraY);
            for (int i = 0; effectsToRemove != null && i < effectsToRemove.length; i++) {
                // Subtracting i accounts for the earlier removals: finished indices {1, 3} remove
                // index 1 and then index 3 - 1 = 2.
                emotionEffects = GfxUtil.removeAnimation(emotionEffects, effectsToRemove[i] - i);
                GameCanvas.instance.gameScreen.menu.advanceStep(2);
            }
            BattleUnit.paint(g, cameraX, cameraY);
            BattleHud.drawSelected(g, cameraX, cameraY);
        }
        if (isLayerVisible(3)) {
            Player.paintIndicator(g, cameraX, cameraY);
            Enemy.paint(g, cameraX, cameraY);
            if (dialogEffect != null) {
                g.translate(-cameraX, -cameraY);
                dialogEffect.paint(g);
                dialogEffect.nextFrame(true);
                g.translate(cameraX, cameraY);
                // A key sequence stalls out 399 ms after its last matching key: the index returns
                // to 0 and the dialog must be entered again from the start. The timeout is checked
                // only while the prompt is being painted.
                if (dialogKeyTime > 0L
                        && System.currentTimeMillis() - dialogKeyTime >= 399L) {
                    dialogKeyTime = 0L;
                    dialogKeyIndex = 0;
                }
            }
            BattleActor.drawDebug(g, cameraX, cameraY);
        }
        g.translate(-offsetX - shakeX, -offsetY - shakeY);
        GfxUtil.popClip(g);

        // 场景UI
        if (isLayerVisible(4)) {
            // Blood overlays use screen coordinates and advance every fifth frame. One that has
            // reached its last frame is painted once more and then removed without advancing i, so
            // the next element moves into this slot.
            int i = 0;
            while (bloodEffects != null && i < bloodEffects.length) {
                bloodEffects[i].paint(g);
                if (bloodEffects[i].getFrame() < bloodEffects[i].getFrameCount() - 1) {
                    if (GameCanvas.instance.frameCounter % 5 == 0) {
                        bloodEffects[i].nextFrame(false);
                    }
                    i++;
                    continue;
                }
                bloodEffects = GfxUtil.removeAnimation(bloodEffects, i);
            }
            // Debug drawing moves back into world space for map data, exit rectangles, event areas
            // and building boxes, coloring events found in SaveManager.finishedEvents differently
            // from the rest. It then returns to screen space to print the scene id.
            if (GameConfig.debug) {
                g.translate(offsetX, offsetY);
                g.translate(-cameraX, -cameraY);
                if (map != null) {
                    map.drawDebug(g);
                }
                // 可传送区域
                g.setColor(8255092);
                for (int k = 0; exits != null && k < exits.length; k++) {
                    g.drawRect(exits[k][0], exits[k][1], exits[k][2], exits[k][3]);
                }
                // 故事触发
                ScriptEventRunner runner = controller.menu;
                if (GameConfig.debug) {
                    for (int k = 0; runner.events != null && k < runner.events.length; k++) {
                        if (MathUtil.contains(SaveManager.finishedEvents, runner.events[k].id)) {
                            g.setColor(15597568);
                        } else {
                            g.setColor(16777215);
                        }
                        g.drawRect(runner.events[k].area[0], runner.events[k].area[1], runner.events[k].area[2], runner.events[k].area[3]);
                        g.drawString("" + runner.events[k].name, runner.events[k].area[0], runner.events[k].area[1], Graphics.TOP | Graphics.LEFT);
                    }
                }
                // 可交互物件矩形
                CharacterManager.game.drawDebug(g);
                g.translate(cameraX, cameraY);

                g.translate(-offsetX, -offsetY);
                g.setColor(65280);
                g.drawString("场景：" + sceneId, GameCanvas.instance.screenWidth / 2,
                        GameCanvas.instance.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            }
            // 游戏HUD
            if (SaveManager.openRoleInfoUI) {
                g.drawImage(imgBarBg, hudX, hudY, Graphics.TOP | Graphics.LEFT);
                // displayedHp trails the real HP downward. The background strip is clipped to
                // displayedHp and the bar to the current HP, so the lost part stays visible
                // briefly. Clip width is value × image width / max; for example, 30 of 100 on a
                // 60-pixel bar gives 18.
                if (SaveManager.player.stats[1] > displayedHp) {
                    displayedHp = SaveManager.player.stats[1];
                } else {
                    if (SaveManager.player.stats[1] < displayedHp
                            && GameCanvas.instance.frameCounter % 3 == 0) {
                        displayedHp--;
                    }
                }
                GfxUtil.pushClip(g, hudX + 2, hudY + 2,
                        (displayedHp * imgBarHpBg.getWidth())
                                / SaveManager.player.stats[0],
                        imgBarHpBg.getHeight());
                g.drawImage(imgBarHpBg, hudX + 2, hudY + 2, Graphics.TOP | Graphics.LEFT);
                GfxUtil.popClip(g);
                GfxUtil.pushClip(g, hudX + 2, hudY + 2,
                        (SaveManager.player.stats[1] * imgBarHp.getWidth())
                                / SaveManager.player.stats[0],
                        imgBarHp.getHeight());
                // At or below half of stats[0] the HP bar is skipped one frame in four, which
                // makes it blink; with a maximum of 100, 50 blinks and 51 does not.
                if (SaveManager.player.stats[1] > SaveManager.player.stats[0] / 2
                        || GameCanvas.instance.frameCounter % 4 != 0) {
                    g.drawImage(imgBarHp, hudX + 2, hudY + 2, Graphics.TOP | Graphics.LEFT);
                }
                GfxUtil.popClip(g);
                GfxUtil.pushClip(g, hudX + 2, hudY + 9,
                        (SaveManager.player.stats[3] * imgBarPhy.getWidth())
                                / SaveManager.player.stats[2],
                        imgBarPhy.getHeight());
                // The second bar, using stats[3] out of stats[2], blinks the same way while the
                // player holds a melee weapon.
                if (!SaveManager.player.hasMeleeWeapon()
                        || GameCanvas.instance.frameCounter % 4 != 0) {
                    g.drawImage(imgBarPhy, hudX + 2, hudY + 9, Graphics.TOP | Graphics.LEFT);
                }
                GfxUtil.popClip(g);
                Panel.drawRangeMarker(g, SaveManager.player.stats[1], SaveManager.player.stats[0], hudX
                                + 2 + GfxUtil.digitWidthBlue * 3, hudY + 2 + 2, Graphics.BOTTOM
                                | Graphics.HCENTER);
                // Survival mode shows challenge points on the second row, and other modes show the
                // current scene's name.
                if (SaveManager.isSurviveMode()) {
                    GfxUtil.drawText(g,
                            "Poin tantangan："
                                    + controller.challengePoints, hudX, row2Y,
                            12708607, 1645341, Graphics.TOP
                                    | Graphics.LEFT);
                } else {
                    GfxUtil.drawText(g, getSceneName(),
                            hudX, row2Y, 12708607,
                            1645341, Graphics.TOP
                                    | Graphics.LEFT);
                }
                AttackMode.drawCountdown(g, 0, supportY);
            }
            drawMinimap(g, GameCanvas.instance.screenWidth - 3, 3, Graphics.RIGHT
                    | Graphics.TOP);
            if (SaveManager.openSysUI) {
                g.drawImage(imgMenuIcon, 3, GameCanvas.instance.screenHeight - 3,
                        Graphics.LEFT | Graphics.BOTTOM);
            }
            drawHud(g);
            if (SaveManager.openShortCutUI) {
                g.drawImage(imgBut7, buttonX, buttonY, Graphics.RIGHT
                        | Graphics.BOTTOM);
                // The shortcut item's icon is drawn with a flag saying whether the bag still holds
                // any, and the count is printed just below the icon's bottom edge.
                if (SaveManager.player.getShortcut() > 0) {
                    short 物品数组索引 = ItemData.indexOfShort(ItemData.itemIds,
                            SaveManager.player.getShortcut());
                    Panel.drawIcon(
                            g,
                            ItemData.itemIcons[物品数组索引],
                            buttonX - 3,
                            buttonY
                                    - 16,
                            Graphics.RIGHT
                                    | Graphics.BOTTOM,
                            ItemInventory.countItem(SaveManager.player.getShortcut()) > 0);
                    GfxUtil.drawDigitsByType(
                            g,
                            (byte) 1,
                            ItemInventory.countItem(SaveManager.player.getShortcut()),
                            buttonX - 3 - 1,
                            buttonY
                                    - 16 + 3,
                            Graphics.TOP
                                    | Graphics.RIGHT);
                }
            }
            drawMessages(g);
            if (SaveManager.openFindUI && imgBut3 != null) {
                g.drawImage(imgBut3, hudX, but3Y, Graphics.LEFT
                        | Graphics.TOP);
            }
            // A box centered near the top-right corner shows seconds, glyph 10 and hundredths of
            // the current second. For example, 30 seconds with 2300 ms elapsed gives hundredths
            // (1000 - 300) / 10 = 70 and seconds 30 - 2 - 1 = 27, shown as 27 and 70. The box is
            // hidden once the seconds go negative.
            if (CharacterManager.losingBattleSeconds > 0) {
                long currentTimeMillis = System.currentTimeMillis();
                int width = GfxUtil.digitWidthEle2 * 5 + 10;
                int height = GfxUtil.digitHeightEle2 + 10;
                int 左上角x = GameCanvas.instance.screenWidth - width / 2 - 5;
                int 左上角y = height / 2 + 5;
                int 左上角x1 = 左上角x - width / 2;
                int 左上角y1 = 左上角y - height / 2;
                int 毫秒位数 = (int) (1000L - (currentTimeMillis - CharacterManager.losingBattleStart) % 1000L) / 10;
                int 秒位数 = (int) (CharacterManager.losingBattleSeconds
                        - (currentTimeMillis - CharacterManager.losingBattleStart) / 1000L - (毫秒位数 > 0 ? 1
                        : 2));
                if (秒位数 >= 0) {
                    g.setColor(8459541);
                    g.fillRect(左上角x1, 左上角y1, width, height);
                    g.setColor(14287365);
                    GfxUtil.drawFrame(g, 左上角x1, 左上角y1, width, height);
                    g.setColor(16692919);
                    GfxUtil.drawFrame(g, 左上角x1 + 1, 左上角y1 + 1, width - 2, height - 2);
                    GfxUtil.drawDigitsAt(g, (byte) 4, 10, 左上角x, 左上角y, Graphics.HCENTER | Graphics.VCENTER);
                    GfxUtil.drawDigitsByType(g, (byte) 4, 秒位数, 左上角x - GfxUtil.digitWidthEle2 / 2, 左上角y,
                            Graphics.RIGHT | Graphics.VCENTER);
                    GfxUtil.drawDigitsByType(g, (byte) 4, 毫秒位数, 左上角x + GfxUtil.digitWidthEle2 / 2, 左上角y,
                            Graphics.LEFT | Graphics.VCENTER);
                }
                // Expiry is measured on the same clock as the digits. The countdown is cleared on
                // expiry, so the event is called once.
                if (currentTimeMillis - CharacterManager.losingBattleStart >= CharacterManager.losingBattleSeconds * 1000) {
                    CharacterManager.losingBattleSeconds = 0;
                    GameCanvas.instance.gameScreen.menu.callEvent(CharacterManager.losingBattleEvent);
                }
            }
            CharacterManager.drawCountdown(g);
        }
        // In step render mode each paint moves to the next layer, 0 to 4 and back, so a full
        // picture takes five paints.
        if (ItemData.stepRender) {
            viewPhase++;
            if (viewPhase > 4) {
                viewPhase = 0;
            }
        }
    }

    /**
     * With stepRender off every layer is visible, and with it on only the layer matching
     * viewPhase.
     */
    private boolean isLayerVisible(int layer) {
        return !ItemData.stepRender
                || (ItemData.stepRender && layer == viewPhase);
    }

    /**
     * The prompt animation is placed at a world position because paint draws it after translating
     * by the negative camera. keys must be non-empty, since checkDialogKey reads the first entry
     * on the first key press.
     */
    public static void addDialogStart(String fname, int posX, int posY,
                                int[] keys) {
        dialogEffect = GfxUtil.loadAnimation((Animation) null,
                fname, -1, true);
        dialogEffect.setPosition(posX, posY);
        dialogKeys = keys;
        dialogActive = true;
    }

    /**
     * Returns whether the dialog is still active, so the caller can tell whether the key went to
     * the prompt. For keys {4, 6}: pressing 4 moves the index to 1, pressing 6 moves it to 2,
     * which passes the last position, so the dialog clears and script step 0 advances. A wrong key
     * leaves the index unchanged.
     */
    public static boolean checkDialogKey(int keyCode) {
        if (dialogActive) {
            if (keyCode == dialogKeys[dialogKeyIndex]) {
                dialogKeyTime = System.currentTimeMillis();
                dialogKeyIndex++;
            }
            if (dialogKeyIndex > dialogKeys.length - 1) {
                dialogActive = false;
                dialogEffect = null;
                dialogKeys = null;
                dialogKeyTime = 0L;
                dialogKeyIndex = 0;
                GameCanvas.instance.gameScreen.menu.advanceStep(0);
            }
        }
        return dialogActive;
    }


    // 底部提示信息
    public final void addMessage(String message, int lineColor) {
        if (message != null) {
            messageLines = MathUtil.append(messageLines, message);
            messageTimers = MathUtil.append(messageTimers, 10);
            messageColors = MathUtil.append(messageColors, lineColor);
        } else {
            System.out.println("物品提示加入失败： " +
                    message);
        }
    }

    /**
     * Lines are stacked upward from the bottom of the message area, newest at the bottom, with
     * lineY = lineHeight × (count - 1 - i). Only the last four lines are shown; for six lines, i 2
     * to 5 appear since i must be at least 6 - 1 - 3 = 2.
     */
    private void drawMessages(Graphics g) {
        if (messageLines != null) {
            byte i = 0;
            while (messageLines != null && i < messageLines.length) {
                short lineY = (short) (MathUtil.lineHeight * (messageLines.length - 1 - i));
                if (messageAreaHeight - MathUtil.lineHeight - lineY >= 0
                        && i >= messageLines.length - 1 - 3) {
                    if (GameConfig.alphaFill) {
                        // The translucent background is layered once per remaining timer tick, so
                        // it fades as the timer counts down. Text is drawn only while the timer is
                        // at least 2.
                        for (int j = 0; j < messageTimers[i]; j++) {
                            GfxUtil.fillAlphaRect(g, hudX, messageAreaY
                                            + messageAreaHeight - MathUtil.lineHeight - lineY,
                                    MathUtil.font.stringWidth(messageLines[i]) + 4,
                                    MathUtil.lineHeight, 1778471, 20);
                        }
                    }
                    if (messageTimers[i] >= 2) {
                        if (GameConfig.alphaFill) {
                            if (messageColors[i] == 0) {
                                g.setColor(10008776);
                            } else if (messageColors[i] == 1) {
                                g.setColor(13146264);
                            }
                        } else if (messageColors[i] == 0) {
                            g.setColor(9685989);
                        } else if (messageColors[i] == 1) {
                            g.setColor(15239304);
                        }
                        g.drawString(messageLines[i], hudX + 2, messageAreaY
                                + messageAreaHeight - lineY, Graphics.BOTTOM
                                | Graphics.LEFT);
                    }
                }
                boolean kept = true;
                // Every fifth frame the timer drops by one, and a line found at 0 is removed with
                // i left in place. A new line therefore lasts 11 such ticks, about 55 frames.
                if (GameCanvas.instance.frameCounter % 5 == 0) {
                    if (messageTimers[i] > 0) {
                        messageTimers[i]--;
                    } else {
                        messageLines = MathUtil.removeAt(messageLines, i);
                        messageTimers = MathUtil.removeAt(
                                messageTimers, i);
                        messageColors = MathUtil.removeAt(
                                messageColors, i);
                        kept = false;
                    }
                }
                if (kept) {
                    i++;
                }
            }
        }
    }

    /**
     * Sets the flag only when the player has weapons. drawHud then runs the animation and calls
     * switchWeapon at its end.
     */
    public final void startWeaponSwitch() {
        if (SaveManager.player.hasWeapons()) {
            switchingWeapon = true;
        }
    }

    /**
     * The equipped item in the current slot decides the panel: type 1 or an available Weapon shows
     * the infinity image. Any other weapon shows ammo count, glyph 10 and magazine count,
     * right-aligned from slotLeftX, or the reload image while reloading.
     */
    private void drawHud(Graphics g) {
        if (SaveManager.openWeaponUI) {
            if (SaveManager.player.equipSlots[SaveManager.player.curWeaponPos] != null) {
                Unit eq = (Unit) SaveManager.player.equipSlots[SaveManager.player.curWeaponPos];
                if (eq.weaponType == 1) {
                    g.drawImage(imgWeaponRightMask, weaponRightX, hudRightY,
                            Graphics.RIGHT | Graphics.BOTTOM);
                    g.drawImage(imgWeaponRight, screenRight, screenBottom,
                            Graphics.RIGHT | Graphics.BOTTOM);
                    g.drawImage(imgNumInf, slotLeftX, slotBottomY, Graphics.RIGHT
                            | Graphics.BOTTOM);
                } else {
                    Weapon weapon = (Weapon) eq;
                    if (Weapon.isAvailable()) {
                        g.drawImage(imgWeaponRightMask, weaponRightX, hudRightY,
                                Graphics.RIGHT | Graphics.BOTTOM);
                        g.drawImage(imgWeaponRight, screenRight, screenBottom,
                                Graphics.RIGHT | Graphics.BOTTOM);
                        g.drawImage(imgNumInf, slotLeftX, slotBottomY, Graphics.RIGHT
                                | Graphics.BOTTOM);
                    } else {
                        short 子弹数量 = weapon.getMagazine();
                        short 弹药数量 = ItemInventory.countItem(weapon.getWeaponId());
                        // 弹药数量右下角坐标
                        short ammoRightX = slotLeftX;
                        // Digits are laid out from right to left. For ammo 120 with digit width 6
                        // and slotLeftX 234, separatorX = 234 - 18 = 216 and the magazine digits
                        // end at 210.
                        short separatorX = (short) (ammoRightX - MathUtil.digitCount(弹药数量) * GfxUtil.digitWidthBlue);
                        // 子弹数量右下角坐标
                        short magazineRightX = (short) (separatorX - GfxUtil.digitWidthBlue);
                        g.drawImage(imgWeaponRight, screenRight, screenBottom,
                                Graphics.RIGHT
                                        | Graphics.BOTTOM);
                        if (useBulletDraw) {
                            g.drawImage(imgWeaponLeft, weaponRightX, hudRightY,
                                    Graphics.RIGHT
                                            | Graphics.BOTTOM);
                        } else {
                            g.drawImage(imgWeaponRightMask, weaponRightX, hudRightY,
                                    Graphics.RIGHT | Graphics.BOTTOM);

                        }
                        if (weapon.isReloading()) {
                            g.drawImage(imgReloading, ammoRightX, slotBottomY,
                                    Graphics.RIGHT
                                            | Graphics.BOTTOM);
                        } else {
                            // 弹药数量
                            GfxUtil.drawDigitsByType(g, (byte) 1, 弹药数量, ammoRightX,
                                    slotBottomY, Graphics.RIGHT
                                            | Graphics.BOTTOM);
                            // 分隔符
                            GfxUtil.drawDigitsAt(g, (byte) 1, 10, separatorX, slotBottomY,
                                    Graphics.RIGHT
                                            | Graphics.BOTTOM);
                            // 子弹数量
                            GfxUtil.drawDigitsByType(g, (byte) 1, 子弹数量, magazineRightX, slotBottomY,
                                    Graphics.RIGHT
                                            | Graphics.BOTTOM);
                            // 小子弹
                            if (useBulletDraw) {
                                short 武器序号 = ItemData.indexOfShort(ItemData.bulletIds,
                                        weapon.getWeaponId());
                                // The bullet icon is reloaded only when the weapon's position in
                                // bulletIds changes, and weaponSprite keeps the last one loaded.
                                if (weaponSlot != 武器序号) {
                                    weaponSlot = 武器序号;
                                    weaponSprite = GfxUtil.loadImage(
                                            (Image) null,
                                            new StringBuffer().append("/sys/").append(ItemData.bulletIconFiles[武器序号]).toString(),
                                            1, true);
                                }
                                // The number of bullet icons is the magazine count, capped by that
                                // weapon's bulletIconLimits entry.
                                short 子弹个数 = (short) Math.min(子弹数量,
                                        (short) ItemData.bulletIconLimits[武器序号]);
                                // Bullet icons are drawn right to left from ammoX, each shifted
                                // left by one icon width.
                                for (int i = 0; i < 子弹个数; i++) {
                                    g.drawImage(weaponSprite, ammoX - i
                                                    * weaponSprite.getWidth(), ammoBottomY,
                                            Graphics.RIGHT | Graphics.BOTTOM);
                                }
                            }
                        }
                        g.drawImage(imgBut9, reloadIconX,
                                GameCanvas.instance.screenHeight, Graphics.BOTTOM
                                        | Graphics.HCENTER);
                    }

                }
                // 切换武器
                if (switchingWeapon) {
                    if (!switchFalling) {
                        if (switchOffset < 2) {
                            switchOffset++;
                        } else {
                            switchFalling = true;
                        }
                    } else if (switchOffset > -8) {
                        switchOffset -= 4;
                    } else {
                        // 这里换枪
                        SaveManager.player.switchWeapon();
                        switchOffset = 0;
                        switchFalling = false;
                        switchingWeapon = false;
                    }
                }
                // Both weapon images are vertical strips of stripCount frames, and its iconFrame
                // selects the frame.
                MathUtil.drawImageFrame(g, imgWeaponBig, imgWeaponBig.getWidth(),
                        imgWeaponBig.getHeight() / stripCount, eq.iconFrame,
                        statusX, statusY + switchOffset, Graphics.RIGHT
                                | Graphics.BOTTOM);
                // The small icon and the arrows appear only when both slots are filled, and the
                // small icon shows the slot not currently selected.
                if (SaveManager.player.equipSlots[0] != null
                        && SaveManager.player.equipSlots[1] != null) {
                    Unit otherEq = (Unit) SaveManager.player.equipSlots[SaveManager.player.curWeaponPos == 0 ? 1
                            : 0];
                    MathUtil.drawImageFrame(g, imgWeaponSmall, imgWeaponSmall.getWidth(),
                            imgWeaponSmall.getHeight() / stripCount, otherEq.iconFrame,
                            buttonX, smallWeaponY - switchOffset, Graphics.RIGHT
                                    | Graphics.BOTTOM);
                    g.drawImage(imgArrowDown, arrowX, arrowDownY, Graphics.RIGHT
                            | Graphics.BOTTOM);
                    g.drawImage(imgArrowUp, arrowX, arrowUpY, Graphics.RIGHT
                            | Graphics.BOTTOM);
                }
            }
        }
    }

    /**
     * Regions are tested in order and the first hit wins. They map to key codes 49, 51, 55 and 57,
     * the MIDP codes for keys 1, 3, 7 and 9, which match the but1, but3, but7 and but9 images, and
     * to the soft right key for the bottom-right weapon area.
     */
    public final void handleTouch(int x, int y) {
        if (GfxUtil.isPointInRects(x, y, new short[]{
                (short) (GameCanvas.instance.screenWidth - touchSize), 0,
                (short) touchSize, (short) touchSize
        })) {
            controller.handleKeyAction(49);
        } else if (GfxUtil.isPointInRects(x, y, new short[]{
                0, (short) (but3Y - 30), (short) (imgBut3.getWidth() + 30),
                (short) (imgBut3.getHeight() + 60)
        })) {
            controller.handleKeyAction(51);
        } else if (GfxUtil.isPointInRects(x, y, new short[]{
                (short) (buttonX - imgBut7.getWidth() - 30),
                (short) (buttonY - imgBut7.getHeight()),
                (short) (imgBut7.getWidth() + 30), (short) imgBut7.getHeight()
        })) {
            controller.handleKeyAction(55);
        } else if (GfxUtil.isPointInRects(x, y, new short[]{
                (short) (reloadIconX - imgBut9.getWidth() / 2),
                (short) (GameCanvas.instance.screenHeight - imgBut9.getHeight() - 30),
                (short) imgBut9.getWidth(), (short) (imgBut9.getHeight() + 30)
        })) {
            controller.handleKeyAction(57);
        } else if (GfxUtil.isPointInRects(x, y, new short[]{
                (short) (weaponRightX - imgWeaponLeft.getWidth()),
                (short) (buttonY + 5),
                (short) (GameCanvas.instance.screenWidth - (weaponRightX - imgWeaponLeft.getWidth())),
                (short) (GameCanvas.instance.screenHeight - (buttonY + 5))
        })) {
            controller.handleKeyAction(KeyMap.softRightCode);
        }
    }

    /**
     * The screen is cleared to black and only the player is drawn, using the same offset, shake
     * and camera as paint. The death state then advances at most one step per call.
     */
    public final void paintDeath(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.instance.screenWidth,
                GameCanvas.instance.screenHeight);
        g.translate(offsetX + shakeX, offsetY + shakeY);
        g.translate(-cameraX, -cameraY);
        SaveManager.player.paint(g);
        g.translate(cameraX, cameraY);
        g.translate(-offsetX - shakeX, -offsetY - shakeY);
        GameScene self = this;
        // State 0 waits for the player's sprite to reach its last frame. It then raises the frame
        // rate, loads the death effect at half width and a third of the height, and builds the
        // menu. Survival mode gets four options, other modes three, and the first is dropped when
        // ItemData.vibrateOn is false.
        if (self.deathState == 0) {
            if (SaveManager.player.sprite.getFrame() >= SaveManager.player.sprite
                    .getFrameCount() - 1) {
                GameCanvas.instance.setFrameRate(35);
                self.deathEffect = GfxUtil.loadAnimation(
                        self.deathEffect, "/battle/died.av", -1, true);
                self.deathEffect.setPosition(GameCanvas.instance.screenWidth / 2,
                        GameCanvas.instance.screenHeight / 3);
                String[] options;
                if (SaveManager.isSurviveMode()) {
                    options = new String[]{"Kebangkitan", "Unggah poin!",
                            "Ulang kembali", "Menu utama"};
                } else {
                    options = new String[]{"Kebangkitan", "Muat data",
                            "Menu utama"};
                }
                if (!ItemData.vibrateOn) {
                    options = MathUtil.removeAt(options, 0);
                }
                self.deathMenu = new OptionPopup(options);
                self.deathState++;
                return;
            }
        } else if (self.deathState == 1 || self.deathState == 2) {
            if (!CharacterManager.losingBattle) {
                self.deathEffect.paint(g);
            }
            if (self.deathState == 1) {
                if (GameCanvas.instance.frameCounter % 2 == 0) {
                    self.deathEffect.nextFrame(false);
                }
                if (self.deathEffect.getFrame() >= self.deathEffect.getFrameCount() - 1) {
                    self.deathState++;
                    return;
                }
            } else if (CharacterManager.losingBattle) {
                GameCanvas.instance.gameScreen.menu.advanceStep(0);
                return;
            } else {
                self.deathMenu.paint(g);
            }
        }
    }

    /**
     * Drops the frame rate to 10 and switches the game screen to sub-state 4.
     */
    public static void openBattleMenu() {
        GameCanvas.instance.setFrameRate(10);
        GameCanvas.instance.gameScreen.subState = 4;
    }

    /**
     * Keys are taken only in state 2 outside a losing battle. The soft left key, 8 and 51 confirm,
     * and 1 and 6 are passed to the menu. The action is chosen by the selected label text, so
     * these strings must match the labels built in paintDeath.
     */
    public final void handleKey(int keyCode) {
        if (deathState == 2) {
            if (!CharacterManager.losingBattle) {
                if (keyCode == KeyMap.softLeftCode
                        || keyCode == 8
                        || keyCode == 51) {
                    if (deathMenu.getSelectedText().equals("Kebangkitan")) {
                        Panel.openTradeScreen(PurchaseScreen.TYPE_REVIVE);
                    } else if (deathMenu.getSelectedText().equals("Muat data")) {
                        SaveManager.showSaveMenu(false);
                    } else if (deathMenu.getSelectedText().equals("Menu utama")) {
                        GameCanvas.instance.showLoading();
                    } else if (deathMenu.getSelectedText().equals("Unggah poin!")) {
                        RankManager.sendAccountSync(new RankCallback());
                    } else if (deathMenu.getSelectedText().equals("Ulang kembali")) {
                        // As the title's new game: a fresh player, team and bag first.
                        CharacterManager.clearSession();
                        GameCanvas.instance.startNewGame();
                    }
                } else if (keyCode == 1
                        || keyCode == 6) {
                    deathMenu.handleKey(keyCode, false);
                }
            }
        }
    }

    /**
     * Checking deathEffect keeps a scene that never reached the death effect untouched. Otherwise
     * the effect, menu and state are cleared so the next death starts at state 0.
     */
    private void resetDeath() {
        if (deathEffect != null) {
            deathEffect = null;
            deathMenu = null;
            deathState = 0;
        }
    }

    /**
     * With radar allowed, a translucent minimap is drawn at the top-right from map layer 1, the
     * exits and blinking actor dots, and the method returns. With radar off, only the but1 image
     * is drawn at the corner.
     */
    private void drawMinimap(Graphics g, int x, int y, int anchor) {
        if (SaveManager.openMapUI) {
            if (SaveManager.allowShowRadar) {
                int miniX = x - minimapWidth;
                if (System.currentTimeMillis() - lastFlashTime >= flashInterval) {
                    flashOn = !flashOn;
                    if (flashOn) {
                        flashSides = null;
                        flashX = null;
                        flashY = null;
                        for (int i = 0; i < CharacterManager.game.actors.length; i++) {
                            BattleActor battler;
                            // Only actors with actorType 1 are shown; NPCs are included only while
                            // active.
                            if (CharacterManager.game.actors[i] != null
                                    && CharacterManager.game.actors[i].actorType == 1
                                    && (battler = (BattleActor) CharacterManager.game.actors[i]) != null
                                    && (battler.side != BattleActor.SIDE_NPC || ((BattleHud) battler).active)) {
                                flashSides = MathUtil.append(flashSides, battler.side);
                                // Positions are scaled into minimap space; for example, scale 10
                                // and miniX 150 put an actor at (400, 250) at (190, 28).
                                flashX = MathUtil.append(flashX, miniX
                                        + (battler.posX / minimapScale));
                                flashY = MathUtil.append(flashY, 3
                                        + (battler.posY / minimapScale));
                            }
                        }
                        flashInterval = 500;
                    } else {
                        flashInterval = 200;
                    }
                    lastFlashTime = System.currentTimeMillis();
                }
                // 地图背景
                GfxUtil.fillAlphaRect(g, miniX, 3, minimapWidth,
                        minimapHeight, 13948116, 60);
                fillRects(g, map.getLayerRects(1), miniX, 3, 6184542);
                // 可传送区域框
                for (byte i = 0; exits != null && i < exits.length; i++) {
                    fillRects(g, exits[i], miniX, 3, 2089031);
                }
                // 人物闪烁
                if (flashOn) {
                    for (int i = 0; flashX != null && flashY != null && i < flashX.length; i++) {
                        // Dots whose point falls outside the touchSize square at the minimap
                        // origin are skipped. The rest are colored by side and drawn as 3x3
                        // squares.
                        if (MathUtil.intersects(miniX, 3, touchSize,
                                touchSize, flashX[i], flashY[i], 0, 0)) {
                            byte side = flashSides[i];
                            short px = flashX[i];
                            short py = flashY[i];
                            if (side == BattleActor.SIDE_PLAYER) {
                                g.setColor(689887);
                            } else if (side == BattleActor.SIDE_ENEMY) {
                                g.setColor(16711680);
                            } else if (side == BattleActor.SIDE_NPC) {
                                g.setColor(16235369);
                            }
                            g.fillRect((px - 2), (py - 2), 3, 3);
                        }
                    }
                }
                // 小地图框
                g.setColor(12708607);
                GfxUtil.drawFrame(g, miniX - 2, 1, minimapWidth + 4,
                        minimapHeight + 4);
                return;
            }
            g.drawImage(imgBut1, GameCanvas.instance.screenWidth, 0,
                    Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * Scales flat {x, y, w, h} groups by minimapScale, adding 1 to any non-zero scaled size and
     * using at least 1. For example, at scale 10, {35, 20, 25, 4} becomes a rectangle at offset +
     * (3, 2) sized 3 by 1. Trailing values that do not fill a group of four are ignored.
     */
    private void fillRects(Graphics g, short[] rects, int offsetX,
                                   int offsetY, int color) {
        if (rects != null) {
            g.setColor(color);
            for (short i = 0; i < rects.length - 3; i += 4) {
                short x = (short) (offsetX + rects[i] / minimapScale);
                short y = (short) (offsetY + rects[i + 1] / minimapScale);
                short w = (short) ((rects[i + 2] / minimapScale) + (rects[i + 2] / minimapScale > 0 ? 1
                        : 0));
                short h = (short) ((rects[i + 3] / minimapScale) + (rects[i + 3] / minimapScale > 0 ? 1
                        : 0));
                g.fillRect(x, y, w == 0 ? 1 : w, h == 0 ? 1 : h);
            }

        }
    }

    /**
     * A value of 1000 in either position refuses the change, and the error code is logged unless
     * both are 1000. A valid target is only stored here; the controller's loading then calls
     * loadScene, which reads it.
     */
    public final void changeScene(short[] data) {
        if (data == null || data[0] == 1000
                || data[1] == 1000) {
            if (data == null) {
                System.out.println("换场景数据为空");
            } else if (data[0] != 1000 || data[1] != 1000) {
                System.out.println("无效换场景碰撞框 错误码：" + data[0]);
            }
        } else {
            changeSceneData = data;
            controller.startLoading();
        }

    }

    // 读取场景地形 进入场景
    public final void loadScene(LoadingScreen 加载动画) {
        // The order matters: the previous scene is released and collected before the new map and
        // actors are built. The player is added before the per-scene loaders run, and the camera
        // is placed after the map size is known.
        加载动画.setProgress(20);
        // With no pending target, after unloadScene or on a fresh start, the start scene for the
        // current mode is used.
        if (changeSceneData == null) {
            if (SaveManager.isSurviveMode()) {
                changeSceneData = ItemData.surviveStartScene;
            } else {
                changeSceneData = ItemData.storyStartScene;
            }
        }
        releaseResources();
        try {
            System.gc();
            Thread.sleep(200);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        加载动画.setProgress(60);

        GameScene self = this;
        short 场景序号 = ItemData.indexOfShort(sceneIds, changeSceneData[0]);
        short 传送路线 = ItemData.indexOfShort(sceneNumbers, changeSceneData[0]);
        // Entry numbers are 1-based, so target {5, 2} reads the second entry row of scene 5, taken
        // as {x, y, direction}. The direction is reduced modulo 4.
        short 出口编号 = (short) (changeSceneData[1] - 1);
        加载动画.setProgress(65);
        // 更新主角位置
        short startX = sceneEntries[传送路线][出口编号][0];
        short startY = sceneEntries[传送路线][出口编号][1];
        short startDirection = sceneEntries[传送路线][出口编号][2];
        // A player just restored from a save keeps its saved position once, and the flag is
        // cleared so the next scene change uses the entry point.
        if (SaveManager.player.loadedFromSave) {
            SaveManager.player.loadedFromSave = false;
        } else {
            SaveManager.player.setPosition(startX, startY);
            SaveManager.player.setDirection(startDirection
                    % 4);
            SaveManager.player.setAnim((byte) 0);
        }

        CharacterManager.game.setPlayer(SaveManager.player);
        Scene.setMirrorTable(new int[]{0, 1, 4, 5, 12, 13, 28, 29, 33, 34, 36, 37, 41,
                        42, 44, 45, 48, 50, 49, 51, 52, 53, 56, 58, 57, 59, 60, 61, 64, 66,
                        65, 67, 68, 69, 72, 74, 73, 75, 76, 77, 80, 82, 81, 83, 84, 85, 88, 90,
                        89, 91, 92, 93, 96, 98, 97, 99, 100, 101, 104, 106, 108, 109, 112, 114,
                        113, 115, 116, 117, 120, 122, 121, 123, 16, 17, 20, 21},
                new int[]{1, 0, 5, 4, 13, 12, 29, 28, 28, 28, 37, 36, 36, 36,
                        45, 44, 50, 48, 51, 49, 53, 52, 58, 56, 59, 57, 61, 60, 66, 64, 67,
                        65, 69, 68, 74, 72, 75, 73, 77, 76, 82, 80, 83, 81, 85, 84, 90, 88,
                        91, 89, 93, 92, 98, 96, 99, 97, 101, 100, 106, 104, 109, 108, 114,
                        112, 115, 113, 117, 116, 122, 120, 123, 121, 17, 16, 21, 20});
        CharacterManager.game.addActors(new Actor2[]{SaveManager.player});

        加载动画.setProgress(75);
        // The per-scene loaders are keyed by scene id and run after releaseResources has emptied
        // their lists.
        Enemy.loadScene(changeSceneData[0]);
        TaskManager.loadSceneTasks(changeSceneData[0]);
        BattleUnit.loadScene(changeSceneData[0]);
        MechanismControl.loadScene(changeSceneData[0]);
        BattleHud.loadRoles(changeSceneData[0]);

        short buildingIndex = ItemData.indexOfShort(sceneIds, changeSceneData[0]);
        // A scene with an empty building column loads no building. Otherwise the current phase and
        // finished events are handed to the scene before its building file is loaded.
        if (!"".equals(buildingFiles[buildingIndex])) {
            CharacterManager.game.setPhase(SaveManager.phase);
            CharacterManager.game.setFinished(SaveManager.finishedEvents);
            CharacterManager.game.loadBuilding("/building/"
                            + buildingFiles[buildingIndex] + ".dat", "/sprite/",
                    "/sprite/pics");
        }

        加载动画.setProgress(80);
        self.map = new TileMap();
        self.map
                .load("/map/" + mapFiles[场景序号]);
        self.map.loadImages("pics", 0);
        self.mapWidth = self.map.width;
        self.mapHeight = self.map.height;
        self.offsetX = 0;
        if (self.mapWidth < GameCanvas.instance.screenWidth) {
            self.offsetX = (short) ((GameCanvas.instance.screenWidth - self.mapWidth) / 2);
        }
        self.offsetY = 0;
        if (self.mapHeight < GameCanvas.instance.screenHeight) {
            self.offsetY = (short) ((GameCanvas.instance.screenHeight - self.mapHeight) / 2);
        }
        // Optional focus in the target: kind 0 focuses the point given by entries 3 and 4, and
        // kind 1 focuses the party member whose id is entry 3, logging when no such member is
        // found.
        if (changeSceneData.length > 2) {
            if (changeSceneData[2] == 0) {
                setFocusPoint(changeSceneData[3],
                        changeSceneData[4],
                        SaveManager.player.stepSize,
                        false);
            } else if (changeSceneData[2] == 1) {
                BattleActor battler = CharacterManager
                        .findPartyMember(changeSceneData[3]);
                if (battler != null) {
                    setFocusSprite(battler, SaveManager.player.stepSize,
                            false);
                } else {
                    System.out.println("焦点对象不存在");
                }
            }
        }
        short 新的焦点X = 0;
        short 新的焦点Y = 0;
        if (focusSet) {
            if (focusType == 0) {
                新的焦点X = focusX;
                新的焦点Y = focusY;
            } else if (focusType == 1) {
                新的焦点X = focusSprite.posX;
                新的焦点Y = focusSprite.posY;
            }
        } else {
            新的焦点X = SaveManager.player.posX;
            新的焦点Y = SaveManager.player.posY;
        }
        // Unlike update, the camera is placed directly on the clamped target with no easing, so
        // the new scene opens already centered on its focus.
        self.cameraX = (short) (新的焦点X - GameCanvas.instance.screenWidth / 2);
        self.cameraY = (short) (新的焦点Y - GameCanvas.instance.screenHeight / 2);
        self.viewWidth = (GameCanvas.instance.screenWidth <= self.mapWidth) ? GameCanvas.instance.screenWidth : self.mapWidth;
        self.viewHeight = (GameCanvas.instance.screenHeight <= self.mapHeight) ? GameCanvas.instance.screenHeight : self.mapHeight;
        if (self.cameraX < 0) {
            self.cameraX = 0;
        } else if (self.cameraX > self.mapWidth - GameCanvas.instance.screenWidth) {
            self.cameraX = (short) (self.mapWidth - GameCanvas.instance.screenWidth);
            if (self.cameraX < 0) {
                self.cameraX = 0;
            }
        }
        if (self.cameraY < 0) {
            self.cameraY = 0;
        } else if (self.cameraY > self.mapHeight - GameCanvas.instance.screenHeight) {
            self.cameraY = (short) (self.mapHeight - GameCanvas.instance.screenHeight);
            if (self.cameraY < 0) {
                self.cameraY = 0;
            }
        }
        self.map.setView(self.cameraX, self.cameraY, self.viewWidth,
                self.viewHeight);
        self.blockRects = self.map.getLayerRects(4);
        self.wallRects = self.map.getLayerRects(5);
        CharacterManager.game.setViewport(self.cameraX, self.cameraY, self.viewWidth,
                self.viewHeight);
        加载动画.setProgress(85);
        // A scene whose music id is not in ItemData.musicIds pauses the music.
        short 音乐ID特殊索引 = ItemData.indexOfShort(ItemData.musicIds,
                sceneMusicIds[场景序号]);
        // A negative index means the scene has no music, and playback is paused. A found track is
        // started only when musicAllowed is set.
        if (音乐ID特殊索引 >= 0) {
            String musicName = ItemData.musicFiles[音乐ID特殊索引];
            if (ItemData.musicAllowed) {
                GameCanvas.playMusic((new StringBuffer())
                        .append("/music/").append(musicName).toString());
            }
        } else {
            GameCanvas.pauseMusic();
        }

        // 小地图
        byte remainX = (byte) (self.mapWidth % self.touchSize);
        byte remainY = (byte) (self.mapHeight % self.touchSize);
        short mapMax = (short) Math.max((short) (self.mapWidth
                        - remainX + (remainX > 0 ? self.touchSize : (byte) 0)),
                (short) (self.mapHeight - remainY + (remainY > 0 ? self.touchSize
                        : (byte) 0)));
        self.minimapScale = (short) (mapMax / self.touchSize);
        self.minimapWidth = (short) (self.touchSize - (mapMax - self.mapWidth)
                / self.minimapScale);
        self.minimapHeight = (short) (self.touchSize - (mapMax - self.mapHeight)
                / self.minimapScale);

        加载动画.setProgress(90);
        // Each scene gets a fresh script runner loaded with its own event file, replacing the
        // previous scene's events.
        controller.menu = new ScriptEventRunner();
        controller.menu.loadEventFile(changeSceneData[0]);
        加载动画.setProgress(95);
        self.sceneId = changeSceneData[0];
        self.sceneIndex = ItemData.indexOfShort(sceneIds, self.sceneId);
        // sceneIndex and exits are set last, and getSceneName, getSceneLevel and nextScene read
        // sceneIndex.
        if (sceneNumbers != null) {
            short k = ItemData.indexOfShort(
                    sceneNumbers, changeSceneData[0]);
            self.exits = sceneExits[k];
        }
        // Clearing keysDown stops keys held during loading from acting in the new scene.
        GameCanvas.instance.keysDown = null;
        // In step render mode the loader pauses five times for two seconds, moving progress from
        // 96 to 100, then turns step render off.
        if (ItemData.stepRender) {
            加载动画.activate();
            for (int i = 1; i <= 5; i++) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                加载动画.setProgress(i + 95);
            }
            ItemData.stepRender = false;
            return;
        }
        加载动画.setProgress(100);
    }

    /**
     * The view is moved without clamping and without changing cameraX or cameraY. The next update
     * resets both views from the stored camera, so this lasts only until then.
     */
    public final void centerCamera(int x, int y) {
        int newCamX = x - GameCanvas.instance.screenWidth / 2;
        int newCamY = y - GameCanvas.instance.screenHeight / 2;
        if (map != null) {
            map.setView(newCamX, newCamY, viewWidth, viewHeight);
        }
        if (CharacterManager.game != null) {
            CharacterManager.game.setViewport(newCamX, newCamY, viewWidth, viewHeight);
        }
    }

    /**
     * Uses the same focus choice and clamping as update and reports whether the camera already
     * equals that target.
     */
    public final boolean isCameraAtFocus() {
        short focusX = 0;
        short focusY = 0;
        if (focusSet) {
            if (focusType == 0) {
                focusX = this.focusX;
                focusY = this.focusY;
            } else if (focusType == 1) {
                focusX = focusSprite.posX;
                focusY = focusSprite.posY;
            }
        } else {
            focusX = SaveManager.player.posX;
            focusY = SaveManager.player.posY;
        }
        short targetCX = (short) (focusX - GameCanvas.instance.screenWidth / 2);
        short targetCY = (short) (focusY - GameCanvas.instance.screenHeight / 2);
        if (targetCX < 0) {
            targetCX = 0;
        } else if (targetCX > mapWidth - GameCanvas.instance.screenWidth) {
            targetCX = (short) (mapWidth - GameCanvas.instance.screenWidth);
            if (targetCX < 0) {
                targetCX = 0;
            }
        }
        if (targetCY < 0) {
            targetCY = 0;
        } else if (targetCY > mapHeight - GameCanvas.instance.screenHeight) {
            targetCY = (short) (mapHeight - GameCanvas.instance.screenHeight);
            if (targetCY < 0) {
                targetCY = 0;
            }
        }
        if (cameraX == targetCX && cameraY == targetCY) {
            return true;
        }
        return false;
    }

    /**
     * Reads /bin/s<sceneId>c.txt and the role<actorId> section for nearbyNpc. It then looks at the
     * first "amount" groups: a group whose phase list contains SaveManager.phase wins, and
     * otherwise the first group with no phase list or with exactly {0} is the default. For
     * example, groups {1, 2} and {0} at phase 3 run the second group.
     */
    public final void loadScript() {
        String content;
        if ((content = MathUtil
                .readText(
                        new StringBuffer().append("/bin/s").append(sceneId)
                                .append("c.txt").toString(), true)) != null) {
            String roleSection = MathUtil.getSection(content,
                    new StringBuffer().append("role").append(nearbyNpc.actorId)
                            .append(":").toString(),
                    new StringBuffer().append("role").append(nearbyNpc.actorId)
                            .append("End").toString());
            byte groupCount = MathUtil.getByte(roleSection, "amount");
            String[][] defaultScript = null;
            for (byte i = 0; i < groupCount; i++) {
                String groupData;
                byte[] phases;
                if ((phases = MathUtil.getByteArray(
                        groupData = MathUtil
                                .getSection(roleSection, new StringBuffer()
                                        .append("group").append(i + 1).append(":").toString(),
                                        new StringBuffer().append("group").append(i + 1)
                                                .append("End").toString()), "phase")) == null
                        || (phases != null && phases.length == 1 && phases[0] == 0)) {
                    defaultScript = MathUtil.parseTable(groupData, "script:",
                            "scriptEnd", null, "\t");
                    break;
                }
            }
            String[][] matched = null;
            boolean found = false;
            for (byte i = 0; i < groupCount; i++) {
                String groupData;
                byte[] contains;
                if (MathUtil.contains((contains = MathUtil.getByteArray(groupData = MathUtil.getSection(roleSection,
                                new StringBuffer().append("group").append(i + 1).append(":").toString(),
                                new StringBuffer().append("group").append(i + 1).append("End").toString()), "phase")),
                        SaveManager.phase)) {
                    matched = MathUtil.parseTable(groupData, "script:", "scriptEnd", null, "\t");
                    found = true;
                    break;
                }
            }
            if (!found && defaultScript != null) {
                matched = defaultScript;
                found = true;
            }
            // The chosen script table is wrapped in a new ScriptEvent and started on the game
            // screen's runner. Nothing starts when neither a match nor a default exists.
            if (found && matched != null) {
                ScriptEvent script = new ScriptEvent();
                script.script = matched;
                GameCanvas.instance.gameScreen.menu
                        .startEvent(script);
            }
        }
    }

    /**
     * Both getters index the tables by sceneIndex, which loadScene sets for the current scene.
     */
    public final String getSceneName() {
        return sceneNames[sceneIndex];
    }

    public final byte getSceneLevel() {
        return sceneLevels[sceneIndex];
    }

    /**
     * Moves to the next position in sceneIds, wrapping from the last to the first, and always
     * enters at entry 1.
     */
    public final void nextScene() {
        short next = (short) (sceneIndex + 1);
        if (next > sceneIds.length - 1) {
            next = 0;
        }
        changeScene(new short[]{sceneIds[next], 1});
    }

    public final short getSceneId() {
        return sceneId;
    }

    /**
     * Points the camera at a fixed world position. speed replaces cameraSpeed, and instant makes
     * update advance script step 0 once the camera arrives.
     */
    public static void setFocusPoint(int x, int y, int speed,
                               boolean instant) {
        focusType = 0;
        focusX = (short) x;
        focusY = (short) y;
        focusSet = true;
        snapCamera = instant;
        cameraSpeed = (short) speed;
    }

    /**
     * Like setFocusPoint, but update reads the sprite's position every frame, so the camera
     * follows it while it moves.
     */
    public static void setFocusSprite(BattleActor sprite, int speed,
                                boolean instant) {
        focusType = 1;
        focusSprite = sprite;
        focusSet = true;
        snapCamera = instant;
        cameraSpeed = (short) speed;
    }

    /**
     * Only runs when a player exists. The camera goes back to following the player at the player's
     * step size, and the player's animation is set to 0.
     */
    public static void resetFocus(boolean instant) {
        if (SaveManager.player != null) {
            focusSet = false;
            focusX = 0;
            focusY = 0;
            focusSprite = null;
            focusType = -1;
            snapCamera = instant;
            SaveManager.player
                    .setAnim((byte) 0);
            cameraSpeed = (short) SaveManager.player.stepSize;
        }
    }

    /**
     * Returns the world instance's current camera top-left in a new two-element array.
     */
    public static short[] getFocusPosition() {
        return new short[]{
                GameCanvas.instance.gameScreen.world.cameraX,
                GameCanvas.instance.gameScreen.world.cameraY
        };
    }

    /**
     * Computes offset + screen value - camera; for example, offsetX 20, cameraX 100 and input 150
     * give 70.
     */
    public static short screenToWorldX(int screenX) {
        return (short) (GameCanvas.instance.gameScreen.world.offsetX
                + screenX - GameCanvas.instance.gameScreen.world.cameraX);
    }

    public static short screenToWorldY(int screenY) {
        return (short) (GameCanvas.instance.gameScreen.world.offsetY
                + screenY - GameCanvas.instance.gameScreen.world.cameraY);
    }

    /**
     * An id listed in SaveManager.cnIds takes its name from the matching SaveManager.cnNames
     * entry. Any other id is looked up in roleNames by its position in roleIds.
     */
    public static String getRoleName(short roleId) {
        String name = null;
        if (MathUtil.contains(SaveManager.cnIds, roleId)) {
            for (int i = 0; i < SaveManager.cnIds.length; i++) {
                if (SaveManager.cnIds[i] == roleId) {
                    return SaveManager.cnNames[i];
                }
            }
            return name;
        }
        short roleIndex = ItemData.indexOfShort(roleIds, roleId);
        name = roleNames[roleIndex];
        return name;
    }

    /**
     * lifespan is the number of full plays before paint removes the effect, and direction 1
     * mirrors it. The position is in world coordinates.
     */
    public static void addEffect(String effectFile, int anchorX, int anchorY,
                          byte direction, byte lifespan) {
        Animation effect = GfxUtil.loadAnimation(
                (Animation) null, effectFile, -1, true);
        effect.setPosition(anchorX, anchorY);
        if (direction == 1) {
            effect.mirrored = true;
        }
        effectLife = MathUtil.append(effectLife,
                lifespan);
        effectList = GfxUtil.appendAnimation(effectList, effect);
    }

    /**
     * The emotion is placed at the sprite's x and top edge as they are now and does not follow the
     * sprite afterwards.
     */
    public static void addEmotion(
            BattleActor sprite, int emotionId) {
        short emotionIndex = ItemData.indexOfShort(ItemData.emotionIds, emotionId);
        Animation emotion = GfxUtil.loadAnimation(
                (Animation) null,
                "/emotion/" + ItemData.emotionFiles[emotionIndex], 1, true);
        emotion.setPosition(sprite.posX, sprite.getTopY());
        emotionEffects = GfxUtil.appendAnimation(
                emotionEffects, emotion);
    }

    /**
     * Clears active effects, resets the player and the world's death state, then returns the game
     * screen to sub-state 0.
     */
    public static void clearAll() {
        EffectPlayer.clearActive();
        SaveManager.player.reset();
        GameCanvas.instance.gameScreen.world.resetDeath();
        GameCanvas.instance.gameScreen.subState = 0;
    }

    /**
     * Adds between GfxUtil.randomInRange(1, 3) blood overlays, each with a random stage and a
     * random screen position, since paint draws them in screen space.
     */
    public static void spawnBloodEffects() {
        byte count = (byte) GfxUtil.randomInRange(1, 3);
        for (byte i = 0; i < count; i++) {
            Animation blood = GfxUtil.loadAnimation(
                    (Animation) null, "/battle/scrBlood.av", 1, true);
            blood.setStage(GfxUtil.randomInRange(0, blood
                    .getStageCount() - 1));
            blood.setFrame(0);
            blood.setPosition(GfxUtil.randomInRange(0, GameCanvas.instance.screenWidth),
                    GfxUtil.randomInRange(0,
                            GameCanvas.instance.screenHeight));
            bloodEffects = GfxUtil.appendAnimation(bloodEffects, blood);
        }
    }

    public static void setShake(byte mode,
                          byte pattern, byte[] steps) {
        GameScene scene = GameCanvas.instance.gameScreen.world;
        // Stops the shake before swapping fields, then restarts it from step 0.
        scene.shaking = false;
        scene.shakeMode = mode;
        scene.shakePattern = pattern;
        scene.shakeSteps = steps;
        scene.shakeStep = 0;
        scene.shaking = true;
    }

    /**
     * Pattern -1 matches none of update's patterns, and zeroing both offsets puts the picture back
     * in place at once.
     */
    public static void clearShake() {
        GameScene scene = GameCanvas.instance.gameScreen.world;
        scene.shaking = false;
        scene.shakeMode = 0;
        scene.shakePattern = -1;
        scene.shakeSteps = null;
        scene.shakeX = 0;
        scene.shakeY = 0;
    }

    /**
     * Only the target scene id and entry number are written, so any focus extras in
     * changeSceneData are not saved.
     */
    public static void saveState(DataOutputStream dos)
            throws IOException {
        for (int i = 0; i < 2; i++) {
            SaveManager.writeShortField(dos,
                    changeSceneData[i], "changeSceneData");
        }

    }

    /**
     * Allocates a fresh two-entry target, so the next loadScene enters the saved scene instead of
     * the start scene, with no focus extras.
     */
    public static void loadState(DataInputStream dis)
            throws IOException {
        changeSceneData = new short[2];
        for (byte i = 0; i < 2; i++) {
            changeSceneData[i] = SaveManager.readShortField(
                    dis, "changeSceneData");
        }

    }

    /**
     * Clearing the pending target makes the next loadScene start from the mode's start scene.
     */
    public static void unloadScene() {
        resetFocus(false);
        releaseResources();
        changeSceneData = null;
    }

    /**
     * Must run before any GameScene is constructed, since the constructor reads these images'
     * sizes.
     */
    public static void loadImages() {
        imgWeaponLeft = GfxUtil.loadImage((Image) null,
                "/sys/wp_left.png", 1, true);
        imgWeaponRight = GfxUtil.loadImage((Image) null,
                "/sys/wp_right.png", 1, true);
        imgWeaponRightMask = GfxUtil.loadImage((Image) null,
                "/sys/wp_right_m.png", 1, true);
        imgWeaponBig = GfxUtil.loadImage((Image) null,
                "/sys/wea_big.png", 1, true);
        imgWeaponSmall = GfxUtil.loadImage((Image) null,
                "/sys/wea_small.png", 1, true);
        imgNumInf = GfxUtil.loadImage((Image) null,
                "/sys/num_inf.png", 1, true);
        imgReloading = GfxUtil.loadImage((Image) null,
                "/sys/reloading.png", 1, true);
        imgArrowUp = GfxUtil.loadImage((Image) null,
                "/sys/arr_up.png", 1, true);
        imgArrowDown = GfxUtil.loadImage((Image) null,
                "/sys/arr_down.png", 1, true);
        imgMenuIcon = GfxUtil.loadImage((Image) null,
                "/sys/menuicon.png", 1, true);
        imgBarBg = GfxUtil.loadImage((Image) null,
                "/sys/barbg.png", 1, true);
        imgBarHp = GfxUtil.loadImage((Image) null,
                "/sys/barhp.png", 1, true);
        imgBarHpBg = GfxUtil.loadImage((Image) null,
                "/sys/barhpbg.png", 1, true);
        imgBarPhy = GfxUtil.loadImage((Image) null,
                "/sys/barphy.png", 1, true);
        imgBut1 = GfxUtil.loadImage((Image) null, "/sys/but1.png", 1,
                true);
        imgBut3 = GfxUtil.loadImage((Image) null, "/sys/but3.png", 1,
                true);
        imgBut7 = GfxUtil.loadImage((Image) null, "/sys/but7.png", 1,
                true);
        imgBut9 = GfxUtil.loadImage((Image) null, "/sys/but9.png", 1,
                true);
        GfxUtil.loadAnimation((Animation) null, "/battle/scrBlood.av",
                1, true);
    }

    /**
     * Used by loadScene and unloadScene. It empties every per-scene subsystem and static effect
     * list, plays sound 0, and replaces the building scene with a new empty one. It also needs the
     * game screen's world instance for resetDeath, and finally binds the player to BattleUnit
     * again.
     */
    private static void releaseResources() {
        EffectPlayer.clearActive();
        EffectPlayer.clearFading();
        PickupEffect.reset();
        Particle.clear();
        BattleUnit.reset();
        Enemy.initList();
        MechanismControl.reset();
        BattleHud.initRoles();
        TaskManager.clearSceneTasks();
        Projectile.resetAll();
        AttackMode.end();
        ChallengeManager.clearChallenge();
        bloodEffects = null;
        GfxUtil.playSound((byte) 0);
        CharacterManager.game = new Scene();
        CharacterManager.clearCharacters();
        GameCanvas.instance.gameScreen.world.resetDeath();
        resetFocus(false);
        BattleUnit.bindPlayer(SaveManager.player);
    }
}
