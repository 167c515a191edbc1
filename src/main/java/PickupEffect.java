/*
 * Shows money or items lying in the world, which the player collects by touching them. A popup
 * queued with addPending reaches activePopups and CharacterManager.game only when flushPending
 * runs, all under a shared lock. checkPickups credits each waiting popup that overlaps the player
 * and then switches it to the floating state. drawAll then paints a rising "+amount" above the
 * player until the popup removes itself from activePopups. All lists are static and shared by
 * every popup.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Has two states: 1 waits on the ground to be picked up, and STATE_FLOATING shows the collected
 * amount above the player.
 */
public final class PickupEffect extends Actor2 {
    private static final byte STATE_FLOATING = 2;
    private byte popupState;
    private byte kind; // 1 money, 2 item
    private short itemId; // kind=2
    private short amount; // kind=1/2
    private Animation icon;
    private byte iconSize;
    /**
     * Counts paints while floating and doubles as the number of pixels the popup has risen above
     * the player's top.
     */
    private byte floatTicks = 0;
    /**
     * Holds popups that are still waiting or floating; checkPickups and drawAll both walk this
     * list.
     */
    private static Vector activePopups = new Vector();
    private static byte[] lock; // pendingPopups 的同步锁

    /**
     * attrs[0] picks the kind. Money reads its amount from attrs[1] and uses icon file 1; an item
     * reads its id from attrs[1] and its amount from attrs[2]. Any other kind keeps icon file 0.
     * The file name is found by locating iconFile in avIconIds and loading the entry at the same
     * index under /icon/.
     */
    public PickupEffect(short[] attrs, int x, int y) {
        this.actorType = 2;
        this.kind = (byte) attrs[0];
        byte iconFile = 0;
        if (this.kind == 1) {
            this.amount = attrs[1];
            iconFile = 1;
        } else if (this.kind == 2) {
            this.itemId = attrs[1];
            this.amount = attrs[2];
            // The icon file for an item comes from the entry at the same index in itemAvIconIds; this
            // assumes the item id is present in itemIds.
            short healIdx = ItemData.indexOfShort(ItemData.itemIds, this.itemId);
            iconFile = ItemData.itemAvIconIds[healIdx];
        }
        this.icon = GfxUtil.loadAnimation((Animation) null, "/icon/" + ItemData.avIconFiles[ItemData.indexOfByte(ItemData.avIconIds, iconFile)], 1, false);
        this.icon.setStage(0);
        this.icon.setFrame(0);
        // Kept as a byte and used as both the horizontal and vertical offset of the floating text.
        this.iconSize = (byte) this.icon.getBounds()[2];
        setPosition(x, y);
        this.popupState = 1;
    }

    /**
     * In state 1 the icon is drawn at the popup's own position. In the floating state it follows
     * the player instead, and every call advances floatTicks, so it rises one pixel per paint for
     * 21 paints (ticks 0 to 20). On the next call the popup removes itself from activePopups and
     * draws nothing. In any other state the icon is drawn at 0,0.
     */
    public final void paint(Graphics g) {
        short x = 0;
        short y = 0;
        if (this.popupState == 1) {
            x = this.posX;
            y = this.posY;
        } else if (this.popupState == STATE_FLOATING) {
            String popup = " +" + this.amount;
            if (this.floatTicks <= 20) {
                // Centres the text on the player, for example a " +50" that is 24 pixels wide
                // starts 12 pixels left of posX.
                x = (short) (SaveManager.player.posX - (MathUtil.font.stringWidth(popup) / 2));
                y = (short) (SaveManager.player.getTopY() - this.floatTicks);
                this.floatTicks = (byte) (this.floatTicks + 1);
            } else {
                activePopups.removeElement(this);
                return;
            }
            g.setColor(16777215);
            // The text sits half an icon right of and above the icon, with
            // the font/icon height difference centred, e.g. fontHeight 16 and icon 12 raises it 2
            // more pixels.
            g.drawString(popup, x + (this.iconSize / 2), (y - (this.iconSize / 2)) - ((MathUtil.lineHeight - this.iconSize) / 2), Graphics.TOP | Graphics.LEFT);
        }
        this.icon.setPosition(x, y);
        this.icon.paint(g);
        // The icon animation advances on every paint, in either state.
        this.icon.nextFrame(true);
    }

    /**
     * Only frameIndex -1 yields a rectangle, taken from icon.getRectsAt for the current stage;
     * every other value returns null.
     */
    public final short[] getFrameBounds(int frameIndex) {
        short[] bounds = null;
        if (frameIndex != 1 && frameIndex == -1) {
            bounds = this.icon.getRectsAt(this.icon.getStage(), 0, 1);
        }
        return bounds;
    }

    public final short[] getBounds() {
        return this.icon.getBounds();
    }

    /**
     * Outlines the same rectangle that checkPickups tests for overlap.
     */
    public final void paintOverlay(Graphics g) {
        g.setColor(16711680);
        short[] bounds = getFrameBounds(-1);
        g.drawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    private boolean isState(byte targetState) {
        return this.popupState == targetState;
    }

    /**
     * Moves the Graphics origin by the camera offset so popups are drawn in world coordinates,
     * then restores it; waiting popups are not drawn here.
     */
    public static void drawAll(Graphics g, int cameraX, int cameraY) {
        g.translate(-cameraX, -cameraY); // 设置为绝对坐标
        for (int i = 0; i < activePopups.size(); i++) {
            PickupEffect popup = (PickupEffect) activePopups.elementAt(i);
            if (popup.isState(STATE_FLOATING)) { // 仅绘制STATE_FLOATING状态的弹窗
                popup.paint(g);
            }
        }
        g.translate(cameraX, cameraY);
    }

    /**
     * A popup is credited only once, because its state leaves 1 as soon as it is collected. It
     * stays in activePopups, now floating, until paint removes it. The label is "Uang" for money
     * or the item's name, sent to the world message list with the amount.
     */
    public static void checkPickups() {
        for (short i = 0; i < activePopups.size(); i++) {
            PickupEffect pickup = (PickupEffect) activePopups.elementAt(i);
            if (pickup.isState((byte) 1)) {
                if (pickup.popupState == 1 && GfxUtil.rectsOverlap(SaveManager.player.getFrameBounds(1), pickup.getFrameBounds(-1))) {
                    if (pickup.kind == 1) {
                        SaveManager.teamMoney += pickup.amount;
                    } else if (pickup.kind == 2) {
                        ItemInventory.addItem(pickup.itemId, pickup.amount);
                    }
                    String label = "";
                    if (pickup.kind == 1) {
                        label = "Uang";
                    } else if (pickup.kind == 2) {
                        short healIdx = ItemData.indexOfShort(ItemData.itemIds, pickup.itemId);
                        label = ItemData.itemNames[healIdx];
                    }
                    GameCanvas.instance.gameScreen.world.addMessage(label + " +" + pickup.amount, 0);
                    CharacterManager.game.removeActor(pickup);
                    pickup.popupState = STATE_FLOATING;
                }
            }
        }
    }

    /**
     * Builds no popup here; the attributes and position go to TaskPool as a PopupEvent.
     */
    public static void post(short[] attrs, int x, int y, boolean immediate) {
        TaskPool.getInstance().enqueue(new PopupEvent(attrs, x, y, immediate));
    }

    /**
     * Drops every queued and active popup by swapping in empty lists. Actors already added to
     * CharacterManager.game are left there.
     */
    public static void reset() {
        activePopups = new Vector();
        pendingPopups = new Vector();
    }

    // 先写入待加入列表，由 flushPending 加入 activePopups 与 CharacterManager.game
    private static Vector pendingPopups = new Vector(); // 待加入队列

    public static void flushPending() {
        // Popups queued from another thread are moved over only here, so activePopups and
        // CharacterManager.game are never changed outside the game loop.
        synchronized (lock) {
            if (pendingPopups.size() > 0) {
                for (int i = 0; i < pendingPopups.size(); i++) {
                    PickupEffect popup = (PickupEffect) pendingPopups.elementAt(i);
                    activePopups.addElement(popup); // 加入activePopups，触发绘制
                    CharacterManager.game.addActor(popup);
                }
                // Cleared while the lock is still held, so no popup added between the copy and the
                // clear can be lost.
                pendingPopups.removeAllElements();
            }
        }
    }

    /**
     * Can be called off the game loop, since only the pending queue is touched, under the lock.
     */
    static void addPending(PickupEffect popup) {
        synchronized (lock) {
            pendingPopups.addElement(popup);
        }
    }

    static {
        // A zero-length array serves purely as the monitor for pendingPopups; it is set during
        // class initialization, before any method can lock on it.
        lock = new byte[0];
    }
}
