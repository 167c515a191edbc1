/*
 * Runs the game's screen loop on a canvas. A thread calls repaint and serviceRepaints at a fixed
 * frame delay, and paint draws the screen selected by the static screenState before the shared
 * overlays and the touch pad. Key events are mapped through KeyMap, recorded in keysDown, and then
 * offered to RankManager, MessageBox and Panel before the current screen receives them. Touches on
 * the virtual pad become the same key presses. The class also owns the background music player, a
 * single script sound player, and three round-robin players for each preloaded sound effect. paint
 * and key handling both lock on the canvas, so input never changes state while a frame is being
 * drawn.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Static so other classes can read and set it; states not handled by paint, such as 0 while a
     * save loads, draw only the overlays.
     */
    public static byte screenState; // 0=初始化 1=幻灯片 2=音乐提示 4=加载 5=游戏 6=暂停

    public short screenWidth;
    public short screenHeight;

    /**
     * Counts 0..126 and wraps; incremented once per paint.
     */
    public short frameCounter; // 帧计数器，用于动画同步
    private boolean running; // 线程运行标志

    private boolean paused; // 暂停标志
    private long frameStartTime; // FPS计算：帧开始时间
    private long frameEndTime; // FPS计算：帧结束时间
    private long frameStopTime; // FPS计算：帧停止时间
    private long fps; // 当前帧率
    private short frameDelay; // 目标帧延迟(ms)

    private static byte savedScreenState; // 暂停前的屏幕状态
    /**
     * Key codes currently held, after mapping; resume sets it to null so keys held while hidden do
     * not stay down.
     */
    public int[] keysDown; // 当前按下的按键集合

    /**
     * Toggled on every fourth painted frame.
     */
    public byte blinkPhase; // 闪烁动画阶段 (0或1)

    private static String debugMessage; // 调试消息（异常捕获后显示）
    public static GameCanvas instance; // 单例引用
    public static Random random; // 全局随机数生成器

    private Thread gameThread; // 游戏主线程
    public SlideShow slideShow; // 幻灯片屏
    private MenuScreen loadingScreen; // 加载/开始界面
    public CharacterManager gameScreen; // 主游戏逻辑
    private Image musicIcon;

    // 是否使用替代键码映射
    public static boolean useAltKeys;

    // ===== Sound =====
    private static Ammo bgMusic; // 背景音乐播放器
    private static Ammo sfxPlayer; // 脚本音效播放器
    private static String[] musicNames; // 音效文件名数组
    /**
     * The three players for musicNames[i] sit at indices i*3 .. i*3+2.
     */
    private static Ammo[] musicPlayers; // 音效播放器数组(每个音效3个)
    /**
     * For each name, which of its three players findMusicPlayer hands out next, always 0..2.
     */
    private static byte[] musicIndexes; // 音效播放器轮换索引
    // ===== Virtual Joystick Pad =====
    private static Image padBaseImage; // 摇杆底座
    private static Image padArrowImageA; // 方向箭头
    private static Image padArrowImageB; // 方向箭头
    private static Image pad5ImageA; // 按钮"5"亮态
    private static Image pad5ImageB; // 按钮"5"暗态
    private static Image pad3ImageA; // 按钮"3"亮态
    private static Image pad3ImageB; // 按钮"3"暗态
    private static Image padRsImageA; // "Rs"亮态
    private static Image padRsImageB; // "Rs"暗态
    private static short padCenterX; // 摇杆中心X
    private static short padCenterY; // 摇杆中心Y
    private static short pad3X; // 左侧按钮X
    private static short pad3Y; // 左侧按钮Y
    private static short padRsX; // 右侧按钮X
    private static short padRsY; // 右侧按钮Y
    private static short padRadius; // 摇杆半径
    private static short padButtonRadius; // 按钮半径
    private static boolean padEnabled; // 摇杆是否启用
    /**
     * 0 while no pad touch is held; otherwise the key code the current touch is pressing.
     */
    private static int padDir; // 当前按下的触摸键码
    /**
     * Angle from the pad centre to the touch, compared against the 45/135/225/315 sector limits.
     */
    private static int padAngle; // 摇杆角度
    private static int pad3Dir; // 左侧按钮键码
    private static Image activeImageA; // 左侧按钮亮态
    private static Image activeImageB; // 左侧按钮暗态
    private static int padRsDir; // 右侧按钮键码
    private static Image shownImageA; // 右侧按钮亮态
    private static Image shownImageB; // 右侧按钮暗态

    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        // 35 frames per second gives a frame delay of 1000/35 = 28 ms.
        setFrameRate(35);
        running = false;
        paused = false;

        // Only the first canvas creates and seeds the shared generator.
        if (random == null) {
            random = new Random();
            random.setSeed(System.currentTimeMillis());
        }

        // A configured size is used once and then cleared, so a later canvas falls back to the
        // real canvas size.
        if (GameConfig.screenSize != null && GameConfig.screenSize[0] > 0 && GameConfig.screenSize[1] > 0) {
            screenWidth = (short) GameConfig.screenSize[0];
            screenHeight = (short) GameConfig.screenSize[1];
            GameConfig.screenSize = null;
        } else {
            // 默认使用全尺寸
            screenWidth = (short) super.getWidth();
            screenHeight = (short) super.getHeight();
        }
    }

    /**
     * With music allowed this shows the music prompt (state 2); otherwise it goes straight to the
     * menu. The slide show is released in both cases.
     */
    public final void showIntro() {
        if (GameConfig.allowMusic) {
            musicIcon = GfxUtil.loadImage(null, "/sys/musicicon.png", -1, true);
            screenState = 2;
        } else {
            showLoading();
        }
        slideShow = null;
    }

    /**
     * Switches to the menu (state 4), frees the prompt icon and labels the right touch button as
     * the soft-right key.
     */
    public final void showLoading() {
        loadingScreen = new MenuScreen();
        loadingScreen.show();
        screenState = 4;

        musicIcon = null;
        setRightButtonKey(KeyMap.softRightCode);
    }

    // 进入主菜单/游戏流程
    public final void startNewGame() {
        // Clears the previous game state before a new CharacterManager is built.
        CharacterManager.reset();
        // A new game starts the story at phase 1; a loaded game keeps the phase it saved.
        SaveManager.phase = 1;
        // screenState becomes 5 before gameScreen is assigned; paint and key handling check
        // gameScreen for null, which covers the gap.
        screenState = 5;
        gameScreen = new CharacterManager();
        gameScreen.startLoading();
        loadingScreen = null;

        GfxUtil.clearAlphaCache();
        PurchaseScreen.applyArchivedCounts();
        // In game the right touch button sends KEY_NUM3 instead of soft-right.
        setRightButtonKey(Canvas.KEY_NUM3);
    }

    // 读档并进入游戏
    public final void startGame() {
        // State 0 while the save loads, so paint draws only overlays and keys reach no screen.
        screenState = 0;
        CharacterManager.reset();
        gameScreen = new CharacterManager();
        // A save that cannot be read whole starts no game: back to the title menu.
        if (!SaveManager.loadGame()) {
            showLoading();
            return;
        }
        screenState = 5;
        gameScreen.startLoading();
        loadingScreen = null;

        GfxUtil.clearAlphaCache();
        PurchaseScreen.applyArchivedCounts();
        setRightButtonKey(Canvas.KEY_NUM3);
    }

    public final void startThread() {
        // gameThread is never set back to null, so this starts the loop at most once per canvas,
        // even after stopThread.
        if (gameThread == null && !running) {
            running = true;
            gameThread = new Thread(this);
            gameThread.start();
            CheatMenu.log("启动游戏主线程");
        }
    }

    /**
     * The loop exits after its current iteration; while paused that can take up to the 2-second
     * sleep.
     */
    public final void stopThread() {
        running = false;
    }

    protected final void paint(Graphics graphics) {
        synchronized (this) {
            try {
                graphics.setFont(MathUtil.font);
                graphics.setColor(0);
                // Every frame starts from a black screen of the configured size.
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                if (screenState == 1) {
                    if (slideShow != null) {
                        slideShow.draw(graphics);
                    }
                } else if (screenState == 2) {
                    graphics.setColor(10122077);
                    // The text is centred; the mark is placed at its right end.
                    graphics.drawString("Gunakan musik", instance.screenWidth / 2, instance.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
                    graphics.drawString("？",
                            instance.screenWidth / 2 + MathUtil.font.stringWidth("Gunakan musik") / 2,
                            instance.screenHeight / 2,
                            Graphics.LEFT | Graphics.BOTTOM);

                    graphics.setColor(16711680);
                    // The credit fits on one line if it is at most 20 pixels narrower than the
                    // screen; otherwise it is split across two lines below the prompt.
                    if (MathUtil.font.stringWidth("Eko Wijaya dan Studio Contoh    ") <= screenWidth - 20) {
                        graphics.drawString("Eko Wijaya dan Studio Contoh    ", instance.screenWidth / 2, instance.screenHeight / 2 + MathUtil.lineHeight,
                                Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        graphics.drawString("Project Game:", instance.screenWidth / 2, instance.screenHeight / 2 + MathUtil.lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
                        graphics.drawString("  Eko Wijaya dan Studio Contoh       ", instance.screenWidth / 2,
                                instance.screenHeight / 2 + (MathUtil.lineHeight << 1), Graphics.HCENTER | Graphics.BOTTOM);
                    }

                    // The icon's bottom edge sits one line height plus 5 pixels above the screen
                    // centre, so it stays above the prompt text.
                    graphics.drawImage(musicIcon, instance.screenWidth / 2, instance.screenHeight / 2 - MathUtil.lineHeight - 5,
                            Graphics.HCENTER | Graphics.BOTTOM);

                    Panel.drawTwoLabels(graphics, (byte) 4, "Ya", "Tidak");
                } else if (screenState == 4) {
                    if (loadingScreen != null) {
                        loadingScreen.paint(graphics);
                    }
                } else if (screenState == 5) {
                    if (gameScreen != null) {
                        gameScreen.draw(graphics);
                    }
                } else if (screenState == 6) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, instance.screenWidth, instance.screenHeight);
                    graphics.setColor(16777215);
                    graphics.drawString("Tekan 5 untuk melanjutkan", instance.screenWidth >> 1, instance.screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
                }

                // Everything below is drawn after the current screen, so message box, debug text,
                // rank waiting, panel and pad appear on top.
                MessageBox.paint(graphics);

                graphics.setColor(0xff0000);
                if (GameConfig.debug) {
                    // Free and total memory are shown in KB (shifted right by 10).
                    graphics.drawString("内存:" + (Runtime.getRuntime().freeMemory() >> 10) + "/" + (Runtime.getRuntime().totalMemory() >> 10),
                            2, instance.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
                    if (debugMessage != null) {
                        graphics.setColor(0xffffff);
                        graphics.drawString(debugMessage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    }
                }
                if (GameConfig.debug || CheatMenu.fpsEnabled) {
                    graphics.drawString("FPS:" + fps, 2, instance.screenHeight - MathUtil.lineHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
                }

                frameCounter++;
                // Wraps after 126, so the sequence runs ...125, 126, 0, 1...
                if (frameCounter >= 127) {
                    frameCounter = 0;
                }

                // Because of the wrap, the toggles at 124 and at 0 are only three frames apart.
                if (instance.frameCounter % 4 == 0) {
                    if (blinkPhase == 0) {
                        blinkPhase = 1;
                    } else {
                        blinkPhase = 0;
                    }
                }

                RankManager.drawWaiting(graphics);

                // While the panel is up it is painted over the screen, and handleKeyPress sends
                // every key to it.
                if (Panel.suppressReset) {
                    Panel.paintScreen(graphics);
                }

                // The pad is drawn last, over everything else, and only after loadImages enabled
                // it.
                if (GameConfig.touchScreen && padEnabled) {
                    graphics.drawImage(padBaseImage, padCenterX, padCenterY, Graphics.HCENTER | Graphics.VCENTER);
                    // The arrow for the held direction is drawn beside the centre; DOWN and RIGHT
                    // reuse the UP and LEFT arrow images through GfxUtil.drawImageRegion with a
                    // mode argument.
                    if (padDir == Canvas.DOWN) {
                        GfxUtil.drawImageRegion(graphics, padArrowImageA, 3, padCenterX, padCenterY,
                                Graphics.HCENTER | Graphics.TOP);
                    } else if (padDir == Canvas.UP) {
                        graphics.drawImage(padArrowImageA, padCenterX, padCenterY, Graphics.HCENTER | Graphics.BOTTOM);
                    } else if (padDir == Canvas.LEFT) {
                        graphics.drawImage(padArrowImageB, padCenterX, padCenterY, Graphics.RIGHT | Graphics.VCENTER);
                    } else if (padDir == Canvas.RIGHT) {
                        GfxUtil.drawImageRegion(graphics, padArrowImageB, 2, padCenterX, padCenterY,
                                Graphics.LEFT | Graphics.VCENTER);
                    }

                    // Each button picks one of its two images depending on whether the pad's held
                    // key equals that button's key.
                    graphics.drawImage(Panel.pickImage(activeImageA, activeImageB, padDir == pad3Dir), pad3X, pad3Y,
                            Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(Panel.pickImage(shownImageA, shownImageB, padDir == padRsDir), padRsX, padRsY,
                            Graphics.HCENTER | Graphics.VCENTER);
                }

            } catch (Exception e) {
                // The exception message is kept and shown at the top left while debug mode is on;
                // the frame is left partly drawn.
                debugMessage = e.getMessage();
                e.printStackTrace();
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        // Raw codes go through KeyMap first; touch input calls handleKeyPress directly with codes
        // that are already mapped.
        handleKeyPress(mapKey(keyCode));
    }

    private void handleKeyPress(int keyCode) {
        synchronized (this) {
            try {
                // The key is recorded as held before any handler can consume the press, and it is
                // never added twice.
                if (!MathUtil.contains(keysDown, keyCode)) {
                    keysDown = MathUtil.append(keysDown, keyCode);
                }

                // Order matters: a busy rank wait swallows the key, then an open message box, then
                // the panel; only keys left over reach the screens.
                if (RankManager.isBusy()) {
                    return;
                }

                if (MessageBox.keyPressed(keyCode)) {
                    return;
                }

                if (Panel.suppressReset) {
                    Panel.sendKey(keyCode);
                    return;
                }

                // Debug keys are not consumed; after toggling or opening the cheat menu the key
                // still goes on to the current screen.
                if (GameConfig.allowDebug) {
                    // '*' toggles the debug overlay, '#' opens the cheat menu.
                    if (keyCode == Canvas.KEY_STAR) {
                        GameConfig.debug = !GameConfig.debug;
                    } else if (keyCode == Canvas.KEY_POUND) {
                        Main.disp.setCurrent(new CheatMenu());
                    }
                }

                if (screenState == 1) {
                    // The slide show can be skipped by a key only when debug is allowed.
                    if (slideShow != null && GameConfig.allowDebug) {
                        instance.showIntro();
                    }
                } else if (screenState == 2) {
                    // Fire is accepted as "yes" alongside the left soft key; "yes" turns on both
                    // music and sound effects.
                    if (keyCode == KeyMap.softLeftCode || keyCode == Canvas.FIRE) {
                        SaveManager.musicOn = true;
                        SaveManager.sfxOn = true;
                        showLoading();
                    } else if (keyCode == KeyMap.softRightCode) {
                        showLoading();
                    }
                } else if (screenState == 4) {
                    if (loadingScreen != null) {
                        loadingScreen.keyPressed(keyCode);
                    }
                } else if (screenState == 5) {
                    if (gameScreen != null) {
                        gameScreen.handleKey(keyCode);
                    }
                } else if (screenState == 6 && keyCode == Canvas.FIRE) {
                    screenState = savedScreenState;
                }
            } catch (Exception e) {
                debugMessage = e.getMessage();
                e.printStackTrace();
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        handleKeyRelease(mapKey(keyCode));
    }

    /**
     * Only updates the held set; no screen is told about releases.
     */
    private void handleKeyRelease(int keyCode) {
        synchronized (this) {
            if (MathUtil.contains(keysDown, keyCode)) {
                keysDown = MathUtil.remove(keysDown, keyCode);
            }
        }
    }

    public static boolean isKeyDown(int keyCode) {
        // Needs a canvas to exist, since it reads the instance's held keys.
        return MathUtil.contains(instance.keysDown, keyCode);
    }

    private static int mapKey(int keyCode) {
        int result;
        // The alternate mapping uses the two-argument overload with false.
        if (useAltKeys) {
            result = KeyMap.translateKey(keyCode, false);
        } else {
            result = KeyMap.translateKey(keyCode);
        }
        return result;
    }

    // 触摸屏按下
    public final void pointerPressed(int x, int y) {
        int handled = 0;
        if (GameConfig.touchScreen && padEnabled && padDir == 0) {
            int zone = 0;
            // The stick circle is tested before the two buttons, so where they overlap the stick
            // wins.
            if (MathUtil.distance(padCenterX, padCenterY, x, y) <= padRadius) {
                // Angles in [45, 315) are split into three 90-degree sectors; everything else,
                // including angles near 0, becomes RIGHT. For example 100 maps to DOWN and 200
                // maps to LEFT.
                if ((padAngle = MathUtil.angleBetween(padCenterX, padCenterY, x, y)) < 315 && padAngle >= 45) {
                    if (padAngle >= 45 && padAngle < 135) {
                        zone = Canvas.DOWN;
                    } else if (padAngle >= 135 && padAngle < 225) {
                        zone = Canvas.LEFT;
                    } else if (padAngle >= 225 && padAngle < 315) {
                        zone = Canvas.UP;
                    }
                } else {
                    zone = Canvas.RIGHT;
                }
            } else if (MathUtil.distance(pad3X, pad3Y, x, y) <= padButtonRadius) {
                zone = pad3Dir;
            } else if (MathUtil.distance(padRsX, padRsY, x, y) <= padButtonRadius) {
                zone = padRsDir;
            }
            // padDir is set after the press, and being non-zero blocks further pad presses until
            // pointerReleased clears it.
            if (zone != 0) {
                handleKeyPress(zone);
                padDir = zone;
                handled = 1;
            }
        }
        if (handled != 0) {
            return;
        }
        if (MessageBox.pointerPressed(x, y)) {
            return;
        }
        if (GameCanvas.screenState == 6) {
            handleKeyPress(Canvas.FIRE);
            return;
        }
        // Rectangles are {x, y, w, h}; on a 240x320 screen the soft-key zones are {0, 270, 50, 50}
        // and {190, 270, 50, 50}.
        short[] bottomLeft = {0, (short) (screenHeight - 50), 50, 50};
        short[] bottomRight = {(short) (screenWidth - 50), (short) (screenHeight - 50), 50, 50};
        short[] topRight = {(short) (screenWidth - 50), 0, 50, 50};
        if (GfxUtil.isPointInRects(x, y, bottomLeft)) {
            handleKeyPress(KeyMap.softLeftCode);
            return;
        }
        if (GfxUtil.isPointInRects(x, y, bottomRight)) {
            handleKeyPress(KeyMap.softRightCode);
            return;
        }
        GfxUtil.isPointInRects(x, y, topRight);
        // On the menu, any touch outside the corners calls the menu's onTimeout.
        if (GameCanvas.screenState == 4) {
            if (loadingScreen != null) {
                loadingScreen.onTimeout();
                return;
            }
        } else if (GameCanvas.screenState == 5 && this.gameScreen != null) {
            CharacterManager screen = this.gameScreen;

            // In game, touches reach the view only in main state 3 and when touch input is
            // enabled; an open overlay takes the touch as fire first.
            if (screen.state == 3) {
                if (DialogueManager.isShowing()) {
                    DialogueManager.handleKey(Canvas.FIRE);
                    return;
                } else if (CharacterManager.canAct()) {
                    // subState selects the target: 0 the world view, 3 the mechanism control, 5
                    // the current enemy, 2 a message tick.
                    if (screen.subState == 0) {
                        screen.world.handleTouch(x, y);
                        return;
                    } else if (screen.subState == 3) {
                        MechanismControl.pointerPressed(x, y);
                        return;
                    } else if (screen.subState == 5) {
                        Enemy.touchCurrent(x, y);
                        return;
                    } else if (screen.subState == 2) {
                        Message.onTick();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Only a held direction is steered, not a held button. The sector is taken from the angle
     * alone, so dragging outside the circle still steers.
     */
    public final void pointerDragged(int x, int y) {
        int handled = 0;
        if (GameConfig.touchScreen && padEnabled && (padDir == Canvas.DOWN || padDir == Canvas.UP
                || padDir == Canvas.LEFT || padDir == Canvas.RIGHT)) {
            int zone = 0;
            if ((padAngle = MathUtil.angleBetween(padCenterX, padCenterY, x, y)) < 315 && padAngle >= 45) {
                if (padAngle >= 45 && padAngle < 135) {
                    zone = Canvas.DOWN;
                } else if (padAngle >= 135 && padAngle < 225) {
                    zone = Canvas.LEFT;
                } else if (padAngle >= 225 && padAngle < 315) {
                    zone = Canvas.UP;
                }
            } else {
                zone = Canvas.RIGHT;
            }
            // On a sector change the old direction is released before the new one is pressed, so
            // keysDown never holds two pad directions.
            if (zone != padDir) {
                handleKeyRelease(padDir);
                padDir = zone;
                handleKeyPress(padDir);
                handled = 1;
            }
        }
        if (handled != 0) {
            return;
        }
    }

    /**
     * A held pad key is released and the touch ends there; otherwise in subState 3 the release
     * goes to the mechanism control.
     */
    public final void pointerReleased(int x, int y) {
        int handled = 0;
        if (GameConfig.touchScreen && padEnabled && padDir != 0) {
            handleKeyRelease(padDir);
            padDir = 0;
            handled = 1;
        }
        if (handled != 0) {
            return;
        }
        if (GameCanvas.screenState == 5 && this.gameScreen != null) {
            if (this.gameScreen.subState == 3) {
                MechanismControl.pointerReleased();
            }
        }
    }

    // 游戏主循环线程
    public final void run() {
        while (running) {
            if (!paused) {
                frameStartTime = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                frameEndTime = System.currentTimeMillis();

                // 帧率控制 - 如果绘制耗时不足帧延迟则休眠
                if (frameEndTime - frameStartTime < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - (frameEndTime - frameStartTime));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                frameStopTime = System.currentTimeMillis();
                // The guard prevents a division by zero when no time passed; a 28 ms frame gives
                // 1000/28 = 35 fps.
                if (frameStopTime > frameStartTime) {
                    fps = 1000L / (frameStopTime - frameStartTime);
                }
            } else {
                // 暂停时休眠2秒
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected final void showNotify() {
        resume();
    }

    protected final void hideNotify() {
        pause();
    }

    /**
     * The shared flag pairs this with pause: only a resume that follows a pause shows the pause
     * screen (state 6) and restarts the music, but keys are always cleared.
     */
    public final void resume() {
        if (Main.pauseAppHideNotify) {
            Main.pauseAppHideNotify = false;
            screenState = 6; // 暂停状态
            resumeMusic(); // 恢复音乐
        }
        keysDown = null; // 清除按键状态
        paused = false;
    }

    public final void pause() {
        if (!Main.pauseAppHideNotify) {
            Main.pauseAppHideNotify = true;
            // A second pause leaves the saved state alone, so resuming does not return to the
            // pause screen itself.
            if (screenState != 6) {
                savedScreenState = screenState; // 保存当前屏幕状态
            }
            pauseMusic(); // 暂停音乐
        }
        paused = true;
    }

    public final void setFrameRate(int frameRate) {
        // Integer division: 35 gives 28 ms, which is about 35.7 frames per second; a rate of 0
        // would throw ArithmeticException.
        frameDelay = (short) (1000 / frameRate); // 计算帧延迟(ms)
    }

    /**
     * A single player is reused: any previous track is stopped and released before the new path
     * loads. The track starts only through resumeMusic, so it stays silent while music is off or
     * the volume is 0.
     */
    public static void playMusic(String path) {
        if (ItemData.musicAllowed) {
            if (path != null && !path.equals("")) {
                if (bgMusic == null) {
                    bgMusic = new Ammo();
                } else {
                    bgMusic.stop();
                    bgMusic.release();
                }
                bgMusic.load(path);
                bgMusic.setLoopCount(-1);
                bgMusic.setVolume(SaveManager.musicVolume);
                resumeMusic();
            } else {
                System.out.println("背景音乐路径错误！");
            }
        }
    }

    public static void resumeMusic() {
        if (ItemData.musicAllowed && bgMusic != null) {
            // Music plays only while it is switched on and the volume is above zero; otherwise it
            // is stopped.
            if (SaveManager.musicOn && SaveManager.musicVolume > 0) {
                bgMusic.start();
            } else {
                bgMusic.stop();
            }
        }
    }

    public static void pauseMusic() {
        if (ItemData.musicAllowed && bgMusic != null) {
            bgMusic.stop();
        }
    }

    /**
     * The volume is stored even when no track is loaded; setting it to 0 stops a playing track
     * through resumeMusic.
     */
    public static void setMusicVolume(byte volume) {
        if (ItemData.musicAllowed) {
            SaveManager.musicVolume = volume;
            if (bgMusic != null) {
                bgMusic.setVolume(SaveManager.musicVolume);
                resumeMusic();
            }
        }
    }

    // 播放脚本音效
    public static void playSound(String path, int loopCount) {
        // Script sounds use the music switch and volume, not the effect settings, and each new
        // call cuts off the previous one.
        if (ItemData.musicAllowed && SaveManager.musicOn && SaveManager.musicVolume > 0) {
            if (path != null && !path.equals("")) {
                if (sfxPlayer == null) {
                    sfxPlayer = new Ammo();
                } else {
                    sfxPlayer.stop();
                    sfxPlayer.release();
                }
                sfxPlayer.load(path);
                sfxPlayer.setLoopCount(loopCount);
                sfxPlayer.setVolume(SaveManager.musicVolume);
                sfxPlayer.start();
            } else {
                System.out.println("脚本音效路径错误！");
            }
        }
    }

    public static void playSoundByName(String name) {
        if (ItemData.soundAllowed && SaveManager.sfxOn && SaveManager.soundVolume > 0) {
            playSoundPlayer(findMusicPlayer(name));
        }
    }

    public static void playSoundPlayer(Ammo player) {
        if (ItemData.soundAllowed && player != null && SaveManager.sfxOn && SaveManager.soundVolume > 0) {
            player.setVolume(SaveManager.soundVolume);
            player.start();
        }
    }

    public static Ammo getSoundPlayer(short soundId) {
        Ammo player = null;
        // The id is looked up in ItemData.musicIds and mapped to its file name; ids of 0 or below
        // give null.
        if (ItemData.soundAllowed && SaveManager.sfxOn && SaveManager.soundVolume > 0 && soundId > 0) {
            player = findMusicPlayer(ItemData.musicFiles[ItemData.indexOfShort(ItemData.musicIds, soundId)]);
        }
        return player;
    }

    // 按文件名取一个音效播放器，每个音效3个播放器轮换使用
    private static Ammo findMusicPlayer(String name) {
        Ammo player = null;
        if (ItemData.soundAllowed && SaveManager.sfxOn
                && SaveManager.soundVolume > 0 && name != null && !name.equals("")) {
            String[] names = musicNames;
            short index = 0;
            short slot;
            while (true) {
                if (names == null || index >= names.length) {
                    slot = -1;
                    break;
                }
                if (names[index].equals(name)) {
                    slot = index;
                    break;
                }
                index++;
            }

            if (slot >= 0) {
                // Round robin over the three players: for slot 2 with index 1 this returns player
                // 7 and moves to 2; the next calls return 8 and then 6, so up to three plays of
                // one sound can overlap.
                player = musicPlayers[slot * 3 + musicIndexes[slot]];
                musicIndexes[slot]++;
                if (musicIndexes[slot] > 2) {
                    musicIndexes[slot] = 0;
                }
            }
        }
        return player;
    }

    /**
     * Only entries with a musicPreloads value of 1 or 2 get preloaded players; names are appended, so
     * calling this twice duplicates the list.
     */
    public static void loadMusicList() {
        if (ItemData.soundAllowed) {
            byte i;
            for (i = 0; ItemData.musicIds != null && i < ItemData.musicIds.length; i++) {
                if (ItemData.musicPreloads[i] == 1 || ItemData.musicPreloads[i] == 2) {
                    musicNames = MathUtil.append(musicNames, ItemData.musicFiles[i]);
                }
            }

            if (musicNames != null) {
                // Recreated on every call and sized for the whole name list; each name's players
                // load from /music/ and play once.
                musicPlayers = new Ammo[musicNames.length * 3];
                for (i = 0; musicNames != null && i < musicNames.length; i++) {
                    for (byte j = 0; j < 3; j++) {
                        musicPlayers[i * 3 + j] = new Ammo();
                        musicPlayers[i * 3 + j].load("/music/" + musicNames[i]);
                        musicPlayers[i * 3 + j].setLoopCount(1);
                    }
                }
                // All rotation indexes start at 0.
                musicIndexes = new byte[musicNames.length];
            }
        }
    }

    public static void loadImages() {
        if (GameConfig.touchScreen) {
            // Pad images are loaded only on touch screens; the pad is enabled only when the base
            // image loads.
            padBaseImage = GfxUtil.loadImage(null, "/sys/point_dir_1.png", 1, true);
            padArrowImageA = GfxUtil.loadImage(null, "/sys/point_dir_2_a.png", 1, true);
            padArrowImageB = GfxUtil.loadImage(null, "/sys/point_dir_2_b.png", 1, true);
            pad5ImageA = GfxUtil.loadImage(null, "/sys/point_5_a.png", 1, true);
            pad5ImageB = GfxUtil.loadImage(null, "/sys/point_5_b.png", 1, true);
            pad3ImageA = GfxUtil.loadImage(null, "/sys/point_3_a.png", 1, true);
            pad3ImageB = GfxUtil.loadImage(null, "/sys/point_3_b.png", 1, true);
            padRsImageA = GfxUtil.loadImage(null, "/sys/point_rs_a.png", 1, true);
            padRsImageB = GfxUtil.loadImage(null, "/sys/point_rs_b.png", 1, true);

            if (padBaseImage != null) {
                // Layout example on a 240x320 screen with an 80-pixel base: centre (60, 170) and
                // touch radius 50. The right button sits 10 pixels in from the right edge at the
                // pad's height, and the FIRE button is placed further in and lower, by the width
                // of the "5" image.
                padCenterX = (short) (padBaseImage.getWidth() / 2 + 20);
                padCenterY = (short) (instance.screenHeight / 2 + 10);
                padRsX = (short) (instance.screenWidth - pad3ImageA.getWidth() / 2 - 10);
                padRsY = padCenterY;
                pad3X = (short) (instance.screenWidth - pad5ImageA.getWidth() * 3 / 2 - 10);
                pad3Y = (short) (padCenterY + pad5ImageA.getWidth() * 3 / 4);
                padRadius = (short) (padBaseImage.getWidth() / 2 + 10);
                padButtonRadius = (short) (pad5ImageB.getWidth() / 2 + 5);

                padEnabled = true;
                // The left button is fixed to FIRE with the "5" images.
                int dirCode = Canvas.FIRE;
                // pad3Dir starts at 0, so the first call binds the left button to FIRE and its "5"
                // images.
                if (GameConfig.touchScreen && padEnabled && pad3Dir != dirCode) {
                    pad3Dir = dirCode;
                    if (dirCode == Canvas.FIRE) {
                        activeImageA = pad5ImageA;
                        activeImageB = pad5ImageB;
                    }
                }
                // The right button starts as the soft-right key until a game switches it to
                // KEY_NUM3.
                setRightButtonKey(KeyMap.softRightCode);
            }
        }
    }

    /**
     * Only KEY_NUM3 and the soft-right key pick images; any other code changes the key but leaves
     * the previous images.
     */
    public static void setRightButtonKey(int keyCode) {
        // Does nothing before loadImages has enabled the pad, or when the key is already set.
        if (GameConfig.touchScreen && padEnabled && padRsDir != keyCode) {
            padRsDir = keyCode;
            if (keyCode == Canvas.KEY_NUM3) {
                shownImageA = pad3ImageA;
                shownImageB = pad3ImageB;
            } else if (padRsDir == KeyMap.softRightCode) {
                shownImageA = padRsImageA;
                shownImageB = padRsImageB;
            }
        }
    }

}
