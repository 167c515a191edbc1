/*
 * Draws one list row as a button with a label and a five-star rating, sized and aligned from the
 * owner's list.
 */
import javax.microedition.lcdui.Graphics;

final class RatingItem implements Listable {

	private String label;
	private byte level;
	private final ChallengeManager owner;

	public RatingItem(ChallengeManager challengeManager, String label, int level) {
		this.owner = challengeManager;
		this.label = label;
		this.level = (byte) level;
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
		Panel.drawButton(g, x, y, ChallengeManager.getList(owner).cellWidth, ChallengeManager.getList(owner).cellHeight, selected);
		int color = 0x0ff0000;
		// Levels of 5 and up switch the label from red to green.
		if (level >= 5) {
			color = 0x00ff15;
		}
		GfxUtil.drawText(g, label, x + 10, y + (ChallengeManager.getList(owner).cellHeight - MathUtil.lineHeight) / 2, color, 0, Graphics.LEFT | Graphics.TOP);
		for (byte k = 0; k < 5; k++) {
			// Stars are laid out from ten pixels inside the list's right edge, spaced by the star
			// height. Star k is lit when level exceeds k, so level 3 lights the three leftmost.
			g.drawImage(Panel.pickImage(ChallengeManager.getStarOn(owner), ChallengeManager.getStarOff(owner), level > k), (ChallengeManager.getList(owner).originX + ChallengeManager.getList(owner).boxWidth) - 10 - ChallengeManager.getStarOff(owner).getHeight() * (4 - k), y + ChallengeManager.getList(owner).cellHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
		}
	}
}
