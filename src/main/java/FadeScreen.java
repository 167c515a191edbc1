/*
 * Draws a letterbox transition. Black bars grow from the top and bottom edges by 2 pixels per
 * paint, up to an eighth of the screen height, then advance the menu step once and stay until
 * hide. They then shrink to zero, advance the step again and remove the single instance.
 */
import javax.microedition.lcdui.Graphics;

public final class FadeScreen {
    /**
     * On a 320-pixel screen the bars reach 40 pixels after 20 paints.
     */
    private final byte maxHeight = (byte) (GameCanvas.instance.screenHeight / 8);
    private short currentHeight;
    private boolean fadingIn;
    private boolean finished;

    private static FadeScreen instance;

    private FadeScreen() {
        fadingIn = true;
    }

    public static void paint(Graphics g) {
        if (instance != null) {
            instance.doPaint(g);
        }
    }

    private void doPaint(Graphics g) {
        if (fadingIn) {
            if (currentHeight < maxHeight) {
                currentHeight += 2;
            } else {
                // finished keeps the step advance to one call while the bars hold at full height.
                if (!finished) {
                    GameCanvas.instance.gameScreen.menu.advanceStep(0);
                    finished = true;
                }
            }
        } else {
            if (currentHeight > 0) {
                currentHeight -= 2;
            } else {
                GameCanvas.instance.gameScreen.menu.advanceStep(0);
                instance = null;
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.instance.screenWidth, currentHeight);
        g.fillRect(0, GameCanvas.instance.screenHeight - currentHeight, GameCanvas.instance.screenWidth, currentHeight);
    }

    public static void show() {
        instance = new FadeScreen();
    }

    public static void hide() {
        // show must have run first, because instance is read directly.
        instance.fadingIn = false;
    }
}
