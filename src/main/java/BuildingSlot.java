import javax.microedition.lcdui.Graphics;

/**
 * 菜单列表项
 */
final class BuildingSlot implements Listable {
    /**
     * Also used as the frame number in the owner's image strips and as the mode number checked
     * with SaveManager.isModeAvailable.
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

    /**
     * Returns the width given at construction, not a position.
     */
    public final short getX() {
        return this.width;
    }

    public final void drawAt(Graphics g, int x, int y, boolean selected) {
        // State 2 draws from the main list and state 3 from the sub list; any other state draws
        // nothing.
        if(MenuScreen.getState(this.owner) == 2) {
            int centerX = x + MenuScreen.getMainList(this.owner).itemWidth / 2;
            if(selected) {
                // The highlight spans the whole screen width, not just the item, and is painted
                // first so the images sit on top.
                GfxUtil.fillAlphaRect(g, 0, y, GameCanvas.instance.screenWidth, MenuScreen.getMainList(this.owner).itemHeight, 8624546, 70);
                // isFlagB hides the icon, lock and aim, but the gun below is still painted.
                if(!MenuScreen.isFlagB(this.owner)) {
                    // Frames are stacked vertically, each one image height divided by the visible
                    // count; pickImage chooses between the two images by mode availability.
                    MathUtil.drawImageFrame(g, Panel.pickImage(MenuScreen.getItemImageA(this.owner), MenuScreen.getItemImageB(this.owner), SaveManager.isModeAvailable(this.index)), MenuScreen.getItemImageA(this.owner).getWidth(), MenuScreen.getItemImageA(this.owner).getHeight() / MenuScreen.getVisibleCount(this.owner), this.index, centerX, y, 17);
                    // Only entries 1 and 2 carry a lock: a strip of two side-by-side frames, frame
                    // 1 when the mode is available, anchored VCENTER|LEFT at the item's right
                    // edge.
                    if(this.index == 1 || this.index == 2) {
                        MathUtil.drawImageFrame(g, MenuScreen.getLockImage(this.owner), MenuScreen.getLockImage(this.owner).getWidth() / 2, MenuScreen.getLockImage(this.owner).getHeight(), SaveManager.isModeAvailable(this.index) ? 1 : 0, centerX + MenuScreen.getMainList(this.owner).itemWidth / 2, y + MenuScreen.getMainList(this.owner).itemHeight / 2, 6);
                    }
                    // Drawn just right of the lock, only for entry 1 while mode 2 is available and
                    // mode 1 is not.
                    if(ItemData.vibrateOn && this.index == 1 && SaveManager.isModeAvailable((byte)2) && !SaveManager.isModeAvailable((byte)1)) {
                        g.drawImage(MenuScreen.getSmsImage(this.owner), centerX + MenuScreen.getMainList(this.owner).itemWidth / 2 + MenuScreen.getLockImage(this.owner).getWidth() / 2, y + MenuScreen.getMainList(this.owner).itemHeight / 2, 6);
                    }
                    MenuScreen.paintAim(this.owner, g, centerX, y + MenuScreen.getMainList(this.owner).itemHeight / 2);
                }
                MenuScreen.paintGun(this.owner, g, centerX - MenuScreen.getMainList(this.owner).itemWidth, y + MenuScreen.getMainList(this.owner).itemHeight / 2, centerX, y + MenuScreen.getMainList(this.owner).itemHeight / 2);
            } else {
                // Unselected rows use the scaled images; the lock and extra-image rules here must
                // stay in step with the selected branch.
                MathUtil.drawImageFrame(g, Panel.pickImage(MenuScreen.getItemImageAScaled(this.owner), MenuScreen.getItemImageBScaled(this.owner), SaveManager.isModeAvailable(this.index)), MenuScreen.getItemImageAScaled(this.owner).getWidth(), MenuScreen.getItemImageAScaled(this.owner).getHeight() / MenuScreen.getVisibleCount(this.owner), this.index, centerX, y, 17);
                if(this.index == 1 || this.index == 2) {
                    MathUtil.drawImageFrame(g, MenuScreen.getLockImage(this.owner), MenuScreen.getLockImage(this.owner).getWidth() / 2, MenuScreen.getLockImage(this.owner).getHeight(), SaveManager.isModeAvailable(this.index) ? 1 : 0, centerX + MenuScreen.getMainList(this.owner).itemWidth / 2, y + MenuScreen.getMainList(this.owner).itemHeight / 2, 6);
                }
                if(ItemData.vibrateOn && this.index == 1 && SaveManager.isModeAvailable((byte)2) && !SaveManager.isModeAvailable((byte)1)) {
                    g.drawImage(MenuScreen.getSmsImage(this.owner), centerX + MenuScreen.getMainList(this.owner).itemWidth / 2 + MenuScreen.getLockImage(this.owner).getWidth() / 2, y + MenuScreen.getMainList(this.owner).itemHeight / 2, 6);
                }
            }
        } else if(MenuScreen.getState(this.owner) == 3) {
            int cx = x + MenuScreen.getSubList(this.owner).itemWidth / 2;
            if(selected) {
                GfxUtil.fillAlphaRect(g, 0, y, GameCanvas.instance.screenWidth, MenuScreen.getSubList(this.owner).itemHeight, 8624546, 70);
                if(!MenuScreen.isFlagB(this.owner)) {
                    // Sub-list images hold four stacked frames, so index must stay below 4.
                    MathUtil.drawImageFrame(g, MenuScreen.getItem2ImageB(this.owner), MenuScreen.getItem2ImageB(this.owner).getWidth(), MenuScreen.getItem2ImageB(this.owner).getHeight() / 4, this.index, x + MenuScreen.getSubList(this.owner).itemWidth / 2, y, 17);
                    MenuScreen.paintAim(this.owner, g, cx, y + MenuScreen.getSubList(this.owner).itemHeight / 2);
                }
                MenuScreen.paintGun(this.owner, g, cx - MenuScreen.getSubList(this.owner).itemWidth, y + MenuScreen.getSubList(this.owner).itemHeight / 2, cx, y + MenuScreen.getSubList(this.owner).itemHeight / 2);
            } else {
                MathUtil.drawImageFrame(g, MenuScreen.getItem2ImageA(this.owner), MenuScreen.getItem2ImageA(this.owner).getWidth(), MenuScreen.getItem2ImageA(this.owner).getHeight() / 4, this.index, x + MenuScreen.getSubList(this.owner).itemWidth / 2, y, 17);
            }
        }
    }
}
