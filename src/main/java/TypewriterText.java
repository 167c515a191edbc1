/*
 * Draws one line of text that can appear character by character, with coloured spans from the
 * parent TextBox's target tables drawn over it. Revealing only turns on when the parent's mode is
 * 3 or 4; otherwise isDone is true and the full line shows at once. Once start has been called,
 * draw advances the reveal and paints the text, then paints each span that falls on this line.
 */
import javax.microedition.lcdui.Graphics;

final class TypewriterText {
	private final TextBox parent;
	private byte style;
	private String text;
	private int align;
	private int color;
	private int shadowColor;
	private byte targetId;
	private short startIndex;
	public int height;
	private boolean started;
	private byte visibleChars;
	private boolean revealing;
	public TypewriterText(TextBox tb, byte style, String text, int align, int color, int shadow, byte targetId, short startIndex) {
		parent = tb;
		this.style = style;
		this.text = text;
		this.align = align;
		this.color = color;
		shadowColor = shadow;
		this.targetId = targetId;
		this.startIndex = startIndex;
		height = MathUtil.lineHeight;
		setRevealing(true);
	}
	public final void setRevealing(boolean revealing) {
		if ((TextBox.getMode(parent) == 3) || (TextBox.getMode(parent) == 4)) {
			this.revealing = revealing;
		}
	}
	public final void start() {
		started = true;
	}
	public final boolean isDone() {
		if (!revealing) {
			return true;
		}
		return false;
	}
	public final void draw(Graphics g, int x, int y) {
		if ((revealing) && (started)) {
			if (GameCanvas.instance.frameCounter % 2 == 0) {
				// One more character shows every second frame. The reveal ends when visibleChars
				// reaches length - 1, and the whole text is drawn from then on.
				if (visibleChars < (text.length() - 1)) {
					visibleChars += 1;
				} else {
					revealing = false;
				}
			}
		}
		if ((style == 1) || (style == 2)) {
			String visibleText = text;
			if (revealing) {
				visibleText = text.substring(0, visibleChars);
			}
			if ((align & Graphics.LEFT) == Graphics.LEFT) {
				drawText(g, visibleText, x, y, color, shadowColor, align);
			} else if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
				drawText(g, visibleText, x + TextBox.getWidth(parent) / 2, y, color, shadowColor, align);
			}
			for (byte i = 0; (TextBox.getTargetIds(parent) != null) && (i < TextBox.getTargetIds(parent).length); i += 1) {
				// A span applies when its id matches and its start lies within this line's
				// characters, startIndex to startIndex + length - 1.
				if ((targetId == TextBox.getTargetIds(parent)[i]) && (TextBox.getStarts(parent)[i] >= startIndex) && (TextBox.getStarts(parent)[i] <= ((startIndex + text.length()) - 1))) {
					int start = TextBox.getStarts(parent)[i] - startIndex;
					int end = (start + TextBox.getLengths(parent)[i]) - 1;
					int offset = 0;
					if (start >= 0) {
						if ((align & Graphics.LEFT) == Graphics.LEFT) {
							offset = MathUtil.font.stringWidth(text.substring(0, start));
						} else if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
							offset = (TextBox.getWidth(parent) / 2 - MathUtil.font.stringWidth(text) / 2) + MathUtil.font.stringWidth(text.substring(0, start));
						}
					}
					String highlightText = text.substring(start, end + 1);
					// While revealing, a span is cut to the characters already shown: with start
					// 2, end 4 and visibleChars 3, only the third character is drawn.
					if (revealing) {
						if (visibleChars > start) {
							if (visibleChars <= end) {
								highlightText = text.substring(start, visibleChars);
							}
						} else {
							highlightText = "";
						}
					}
					drawText(g, highlightText, x + offset, y, TextBox.getColors(parent)[i], shadowColor, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}
	private void drawText(Graphics g, String text, int x, int y, int color, int shadowColor, int align) {
		if ((text != null) && (!text.equals(""))) {
			// Style 1 draws plainly and style 2 draws through GfxUtil with the shadow colour;
			// other styles and empty text draw nothing.
			if (style == 1) {
				g.setColor(color);
				g.drawString(text, x, y, align);
			} else if (style == 2) {
				GfxUtil.drawText(g, text, x, y, color, shadowColor, align);
			}
		}
	}
}
