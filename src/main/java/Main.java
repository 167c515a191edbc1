/*
 * Starts the MIDlet. The constructor stores itself and its Display in static fields, loads the
 * resource index, config and key map, and copies menu link, logo and about entries from
 * /data/sms.txt into GameData. It then creates the canvas, starts the canvas thread and shows it.
 * Task pool and UI positions load last. Pause and resume go to the canvas, and destroy stops the
 * canvas thread first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet {
    public static Display disp;
    public GameCanvas sceneCanvas;
    public static Main self;
    public static boolean pauseAppHideNotify = false;

    public Main() {
        self = this;
        disp = Display.getDisplay(this);
        ResourcePack.loadIndex("/icon");
        GameConfig.loadConfig("/data/config.txt");
        KeyMap.loadKeys("/data/key.txt");
        String cfg = MathUtil.readText("/data/sms.txt", true);
        MathUtil.getString(cfg, "addMenu");
        GameData.menuLinkUrl = MathUtil.getString(cfg, "addMenuLink");
        GameData.logoPaths = MathUtil.getStringArray(cfg, "logo");
        GameData.logoTimes = MathUtil.getShortArray(cfg, "logoTime");
        GameData.logoBgColors = MathUtil.getIntArray(cfg, "logoBgColor");
        GameData.aboutText = MathUtil.getSection(cfg, "aboutus:", "aboutusEnd");
        this.sceneCanvas = new GameCanvas();
        this.sceneCanvas.startThread();
        disp.setCurrent(this.sceneCanvas);
        if (this.sceneCanvas.slideShow == null) {
            // With no slide show yet, screen state 1 is set before a new SlideShow is attached.
            GameCanvas.screenState = 1;
            this.sceneCanvas.slideShow = new SlideShow();
        }
        TaskPool.init();
        ItemData.loadUiPositions();
    }

    protected void startApp() {
        if (this.sceneCanvas != null) {
            this.sceneCanvas.resume();
        }
    }

    protected void pauseApp() {
        if (this.sceneCanvas != null) {
            this.sceneCanvas.pause();
        }
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        this.stopThread();
        notifyDestroyed();
    }

    public void stopThread() {
        if (this.sceneCanvas != null) {
            this.sceneCanvas.stopThread();
            try {
                // Blocks two seconds after asking the canvas thread to stop, so notifyDestroyed
                // comes only after that wait.
                Thread.sleep(2000L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}
