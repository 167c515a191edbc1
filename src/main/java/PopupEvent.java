/**
 * Drops an item on the ground by queuing a PickupEffect at a chosen map point. The constructor
 * stores the item data and position and advances the SaveManager id counter without keeping its
 * value. execute checks that the data is long enough for its type, optionally jitters the point by
 * up to 8 units each way until it is free and inside the map, and then queues the effect.
 */
final class PopupEvent implements Task {

    private short[] itemData;

    private short posX;

    private short posY;

    private boolean randomize;

    public PopupEvent(short[] data, int x, int y, boolean rnd) {
        itemData = data;
        posX = (short) x;
        posY = (short) y;
        randomize = rnd;
        SaveManager.nextId();
    }

    public final void execute() {
        boolean valid = true;
        // Type 1 needs at least 2 entries and type 2 at least 3; any other type passes.
        if (itemData[0] == 1 && itemData.length < 2) {
            valid = false;
        } else if (itemData[0] == 2 && itemData.length < 3) {
            valid = false;
        }
        if (valid) {
            short placeX = posX;
            short placeY = posY;
            if (randomize) {
                byte attempts = 0;
                boolean retry = true;
                do {
                    placeX = (short) GfxUtil.randomInRange(posX - 8, posX + 8);
                    placeY = (short) GfxUtil.randomInRange(posY - 8, posY + 8);
                    boolean occupied = GameCanvas.instance.gameScreen.world.map.collides(new short[]{placeX, placeY, 0, 0}, 1);
                    boolean outOfMap = !GfxUtil.isPointInRects(placeX, placeY, new short[]{0, 0, GameCanvas.instance.gameScreen.world.map.width, GameCanvas.instance.gameScreen.world.map.height});
                    retry = occupied || outOfMap;
                    // Ten rejected picks in a row restore the original point.
                    if (retry) {
                        attempts++;
                    }
                    // give up after 10 tries and use the original position
                    if (attempts >= 10) {
                        placeX = posX;
                        placeY = posY;
                        retry = false;
                        System.out.println("循环次数满，强行设置地面物品位置");
                    }
                } while (retry);
            }
            PickupEffect.addPending(new PickupEffect(itemData, placeX, placeY));
        } else {
            System.out.println("地面物品信息参数错误！ length : " + (itemData != null ? itemData.length : 0));
        }
    }
}
