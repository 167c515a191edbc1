/*
 * Draws one entry of a MenuScreen list, reading images, list sizes and state from its owner
 * through MenuScreen's static accessors. Owner state 2 draws from the main list's image pairs with
 * lock markers, and state 3 from the sub list's four-frame strips. The entry's index picks the
 * frame in each strip, and the selected entry adds a highlight, aim and fire animation.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 菜单列表项
 */
final class BuildingSlot implements Listable {
    /**
     * Frame row in the image strips; entries 1 and 2 also get a lock marker.
     */
    private byte index;
    private short width;
    private String label;
    private final MenuScreen owner;

    public BuildingSlot(MenuScreen menuScreen, byte idx, int w, String label) {
        this.owner = menuScreen;
        this.index = idx;
        this.width = (short)w;
        this.label = label;
    }

    public final short getY() {
        return 0;
    }

    public final int getSlot() {
        return 0;
    }

    public final String getName() {
        return this.label;
    }

    public final short getX() {
        return this.width;
    }

    /**
     * x is the cell's left edge: images are centered at centerX, half a cell in, and markers start
     * at the cell's right edge, x plus cellWidth. Other owner states draw nothing.
     */
    public final void drawAt(Graphics g, int x, int y, boolean selected) {
        if(MenuScreen.state(this.owner) == 2) {
            int centerX = x + MenuScreen.mainList(this.owner).cellWidth / 2;
            if(selected) {
                // The highlight spans the whole screen width, not just the cell, at alpha 70.
                GfxUtil.fillAlphaRect(g, 0, y, GameCanvas.instance.screenWidth, MenuScreen.mainList(this.owner).cellHeight, 8624546, 70);
                // gunFired hides the icon, lock and aim, but the gun below is still painted.
                if(!MenuScreen.gunFired(this.owner)) {
                    // Frames are stacked vertically, each image height divided by visibleCount
                    // tall, and index picks the row. Panel.pickImage chooses between the two
                    // images by whether this mode is available.
                    MathUtil.drawImageFrame(g, Panel.pickImage(MenuScreen.itemImageB(this.owner), MenuScreen.itemImageA(this.owner), SaveManager.isModeAvailable(this.index)), MenuScreen.itemImageB(this.owner).getWidth(), MenuScreen.itemImageB(this.owner).getHeight() / MenuScreen.visibleCount(this.owner), this.index, centerX, y, Graphics.HCENTER | Graphics.TOP);
                    if(this.index == 1 || this.index == 2) {
                        // The lock image holds two side-by-side frames: frame 1 is drawn when the
                        // mode is available, frame 0 when it is not.
                        MathUtil.drawImageFrame(g, MenuScreen.lockImage(this.owner), MenuScreen.lockImage(this.owner).getWidth() / 2, MenuScreen.lockImage(this.owner).getHeight(), SaveManager.isModeAvailable(this.index) ? 1 : 0, centerX + MenuScreen.mainList(this.owner).cellWidth / 2, y + MenuScreen.mainList(this.owner).cellHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                    }
                    // Extra icon for entry 1 only, when vibrateOn is set, mode 2 is available and
                    // mode 1 is not; it sits just right of one lock frame's width.
                    if(ItemData.vibrateOn && this.index == 1 && SaveManager.isModeAvailable((byte)2) && !SaveManager.isModeAvailable((byte)1)) {
                        g.drawImage(MenuScreen.smsImage(this.owner), centerX + MenuScreen.mainList(this.owner).cellWidth / 2 + MenuScreen.lockImage(this.owner).getWidth() / 2, y + MenuScreen.mainList(this.owner).cellHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                    }
                    MenuScreen.drawAim(this.owner, g, centerX, y + MenuScreen.mainList(this.owner).cellHeight / 2);
                }
                // Drawn whether or not gunFired is set, from one cell width left of the center to
                // the center, both at mid-cell height.
                MenuScreen.drawFireAnimation(this.owner, g, centerX - MenuScreen.mainList(this.owner).cellWidth, y + MenuScreen.mainList(this.owner).cellHeight / 2, centerX, y + MenuScreen.mainList(this.owner).cellHeight / 2);
            } else {
                // Unselected entries use the gray image pair, with no highlight, aim or fire
                // animation.
                MathUtil.drawImageFrame(g, Panel.pickImage(MenuScreen.itemImageAGray(this.owner), MenuScreen.itemImageBGray(this.owner), SaveManager.isModeAvailable(this.index)), MenuScreen.itemImageAGray(this.owner).getWidth(), MenuScreen.itemImageAGray(this.owner).getHeight() / MenuScreen.visibleCount(this.owner), this.index, centerX, y, Graphics.HCENTER | Graphics.TOP);
                if(this.index == 1 || this.index == 2) {
                    MathUtil.drawImageFrame(g, MenuScreen.lockImage(this.owner), MenuScreen.lockImage(this.owner).getWidth() / 2, MenuScreen.lockImage(this.owner).getHeight(), SaveManager.isModeAvailable(this.index) ? 1 : 0, centerX + MenuScreen.mainList(this.owner).cellWidth / 2, y + MenuScreen.mainList(this.owner).cellHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                }
                if(ItemData.vibrateOn && this.index == 1 && SaveManager.isModeAvailable((byte)2) && !SaveManager.isModeAvailable((byte)1)) {
                    g.drawImage(MenuScreen.smsImage(this.owner), centerX + MenuScreen.mainList(this.owner).cellWidth / 2 + MenuScreen.lockImage(this.owner).getWidth() / 2, y + MenuScreen.mainList(this.owner).cellHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                }
            }
        } else if(MenuScreen.state(this.owner) == 3) {
            int cx = x + MenuScreen.subList(this.owner).cellWidth / 2;
            if(selected) {
                GfxUtil.fillAlphaRect(g, 0, y, GameCanvas.instance.screenWidth, MenuScreen.subList(this.owner).cellHeight, 8624546, 70);
                if(!MenuScreen.gunFired(this.owner)) {
                    // Sub list strips always hold four frames, so index is expected to be 0 to 3.
                    MathUtil.drawImageFrame(g, MenuScreen.item2ImageA(this.owner), MenuScreen.item2ImageA(this.owner).getWidth(), MenuScreen.item2ImageA(this.owner).getHeight() / 4, this.index, x + MenuScreen.subList(this.owner).cellWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                    MenuScreen.drawAim(this.owner, g, cx, y + MenuScreen.subList(this.owner).cellHeight / 2);
                }
                MenuScreen.drawFireAnimation(this.owner, g, cx - MenuScreen.subList(this.owner).cellWidth, y + MenuScreen.subList(this.owner).cellHeight / 2, cx, y + MenuScreen.subList(this.owner).cellHeight / 2);
            } else {
                MathUtil.drawImageFrame(g, MenuScreen.item2ImageB(this.owner), MenuScreen.item2ImageB(this.owner).getWidth(), MenuScreen.item2ImageB(this.owner).getHeight() / 4, this.index, x + MenuScreen.subList(this.owner).cellWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }
}
