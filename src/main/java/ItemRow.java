/*
 * Draws one leaderboard row from RankManager.getRankRows at index. The background is shaded by the
 * rank in column 0, with ranks 1 to 3 getting their own colors. Column 0 is drawn at the left,
 * then column 2 or 1, and column 3 right-aligned.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 排行榜列表项
 */
final class ItemRow implements Listable {
    private byte index;

    public ItemRow(byte index) {
        this.index = index;
    }

    public final int getSlot() {
        return 0;
    }

    public final short getX() {
        return 0;
    }

    public final short getY() {
        return 0;
    }

    public final String getName() {
        return null;
    }

    public final void drawAt(Graphics g, int x, int y, boolean selected) {
        byte rank;
        if((rank = MathUtil.parseByte(RankManager.getRankRows()[this.index][0])) == 1) {
            g.setColor(6184542);
        } else if(rank == 2) {
            g.setColor(3947580);
        } else if(rank == 3) {
            g.setColor(2960685);
        } else {
            g.setColor(1973790);
        }
        g.fillRect(x, y, RankManager.getRankMenu().cellWidth, RankManager.getRankMenu().cellHeight);
        // Text takes the highlight color when the logged-in player's own rank equals this row's
        // rank.
        if(RankManager.isLoggedIn() && rank == RankManager.getMyRank()) {
            g.setColor(12796225);
        } else {
            g.setColor(16777215);
        }
        g.drawString(RankManager.getRankRows()[this.index][0], x + 10, y, Graphics.LEFT | Graphics.TOP);
        // Column 2 is shown unless it is the text 0, in which case column 1 is; it starts after
        // the width of 999 and a space, room for a three-digit rank.
        g.drawString(RankManager.getRankRows()[this.index][2].equals("0") ? RankManager.getRankRows()[this.index][1] : RankManager.getRankRows()[this.index][2], x + MathUtil.font.stringWidth("999 "), y, Graphics.LEFT | Graphics.TOP);
        // This text ends 10 pixels inside the edge opposite x.
        g.drawString(RankManager.getRankRows()[this.index][3], GameCanvas.instance.screenWidth - x - 10, y, Graphics.RIGHT | Graphics.TOP);
    }
}
