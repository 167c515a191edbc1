final class PopupEvent implements Task {

    private short[] itemData;

    private short tileX;

    private short tileY;

    private boolean randomize;

    public PopupEvent(short[] data, int x, int y, boolean rnd) {
        itemData = data;
        tileX = (short) x;
        tileY = (short) y;
        randomize = rnd;
        SaveManager.nextId();
    }

    public final void execute() {
        boolean valid = true;
        if (itemData[0] == 1 && itemData.length < 2) {
            valid = false;
        } else if (itemData[0] == 2 && itemData.length < 3) {
            valid = false;
        }
        if (valid) {
            short place_x = tileX;
            short place_y = tileY;
            if (randomize) {
                byte attempts = 0;
                boolean retry = true;
                do {
                    place_x = (short) GfxUtil.randomInRange(tileX - 8, tileX + 8);
                    place_y = (short) GfxUtil.randomInRange(tileY - 8, tileY + 8);
                    boolean occupied = GameCanvas.instance.gameScreen.world.map.collides(new short[]{place_x, place_y, 0, 0}, 1);
                    boolean out_of_map = !GfxUtil.isPointInRects(place_x, place_y, new short[]{0, 0, GameCanvas.instance.gameScreen.world.map.width, GameCanvas.instance.gameScreen.world.map.height});
                    retry = occupied || out_of_map;
                    if (retry) {
                        attempts++;
                    }
                    // give up after 10 tries and use the original position
                    if (attempts >= 10) {
                        place_x = tileX;
                        place_y = tileY;
                        retry = false;
                        System.out.println("循环次数满，强行设置地面物品位置");
                    }
                } while (retry);
            }
            PickupEffect.addPending(new PickupEffect(itemData, place_x, place_y));
        } else {
            System.out.println("地面物品信息参数错误！ length : " + (itemData != null ? itemData.length : 0));
        }
    }
}
