import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A box of wrapped text lines, one TypewriterText per line. Mode 1 and 2 show each line at once;
 * mode 3 and 4 reveal the lines one after another. Lines that do not fit the box wait below it:
 * mode 3 shows them a page at a time on handleKey, mode 4 moves up a line whenever the next line
 * to reveal is below the box, and update moves any box up a line at a time.
 *
 * The margin is kept free inside the box on all four sides, and lines are MathUtil.lineHeight
 * apart. setText appends: the text is split into paragraphs at sep (a line end splits at either
 * line end, null does not split), and each paragraph is wrapped to the width. A span
 * <0xRRGGBBtext> shows text in colour RRGGBB; the tag is dropped and the span recorded as one
 * highlight per wrapped line it covers (paragraph id, start in the paragraph, length, colour).
 */
final class TextBox {
	// Frames each line stays before update moves the text up by one line.
	private static final int SCROLL_FRAMES = 60;
	private byte mode;
	private int x;
	private int y;
	private int width;
	private int height;
	private int margin;
	private Vector lines = new Vector();
	// Index of the first line shown.
	private int topLine;
	// How many lines have been started (modes 3 and 4).
	private int started;
	private byte paragraphs;
	private int scrollTicks;
	private byte[] targetIds;
	private short[] starts;
	private short[] lengths;
	private int[] colors;

	public TextBox(byte mode, int x, int y, int width, int height, int margin) {
		this.mode = mode;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.margin = margin;
	}

	public final void setText(String text, String sep, int anchor, int color) {
		addText(text, sep, anchor, color, 0, (byte) 1);
	}

	/**
	 * Lines added with an outline colour are drawn outlined.
	 */
	public final void setText(String text, String sep, int anchor, int color, int outline) {
		addText(text, sep, anchor, color, outline, (byte) 2);
	}

	private void addText(String text, String sep, int anchor, int color, int outline, byte style) {
		if (text == null) {
			return;
		}
		// Together with the trailing "\r" cut below, CRLF and LF texts split into the same
		// paragraphs.
		if ("\r\n".equals(sep)) {
			sep = "\n";
		}
		int from = 0;
		// With <=, a text ending in sep gives a last, empty paragraph, and "" gives one empty
		// paragraph.
		while (from <= text.length()) {
			int end = sep == null ? -1 : text.indexOf(sep, from);
			if (end < 0) {
				end = text.length();
			}
			String part = text.substring(from, end);
			if (part.endsWith("\r")) {
				part = part.substring(0, part.length() - 1);
			}
			addParagraph(part, anchor, color, outline, style);
			// With no sep the step of 1 takes from past the end, so the loop runs once.
			from = end + (sep == null ? 1 : sep.length());
		}
	}

	private void addParagraph(String part, int anchor, int color, int outline, byte style) {
		// A byte: past 127 paragraphs the ids wrap to negative values.
		byte id = paragraphs++;
		// The colour tags are taken out; each span is kept as start, length and colour in the
		// plain text.
		StringBuffer plain = new StringBuffer();
		short[] spanStarts = null;
		short[] spanLengths = null;
		int[] spanColors = null;
		int i = 0;
		while (i < part.length()) {
			int open = part.indexOf("<0x", i);
			int close = open < 0 ? -1 : part.indexOf('>', open);
			// A tag needs "<0x", six hex digits and then '>', so close must be at least open + 9.
			// With no "<0x" both are -1 and the rest is plain. Example: "<0xFF0000red>" has open 0
			// and close 12, giving a span of length 3.
			if (close < open + 9) {
				plain.append(part.substring(i));
				break;
			}
			plain.append(part.substring(i, open));
			// Span starts count in the plain text, after the earlier tags were taken out.
			spanStarts = MathUtil.append(spanStarts, plain.length());
			spanLengths = MathUtil.append(spanLengths, close - open - 9);
			spanColors = MathUtil.append(spanColors, Integer.parseInt(part.substring(open + 3, open + 9), 16));
			plain.append(part.substring(open + 9, close));
			i = close + 1;
		}
		String text = plain.toString();
		String[] wrapped = MathUtil.wrapText(text, null, getWidth(this));
		// pos is where each wrapped line starts in the paragraph; wrapText drops one space at
		// each break.
		int pos = 0;
		for (int n = 0; n < wrapped.length; ++n) {
			String line = wrapped[n];
			lines.addElement(new TypewriterText(this, style, line, anchor, color, outline, id, (short) pos));
			// A span is cut at the line ends, so no highlight crosses a line.
			for (int k = 0; spanStarts != null && k < spanStarts.length; ++k) {
				// Example: a span at 8 of length 10 over a line at pos 0 of length 12 gives 8,
				// length 4; the next line at pos 13 gives 13, length 5.
				int start = Math.max(spanStarts[k], pos);
				int end = Math.min(spanStarts[k] + spanLengths[k], pos + line.length());
				if (start < end) {
					targetIds = MathUtil.append(targetIds, id);
					starts = MathUtil.append(starts, start);
					lengths = MathUtil.append(lengths, end - start);
					colors = MathUtil.append(colors, spanColors[k]);
				}
			}
			pos += line.length();
			if (pos < text.length() && text.charAt(pos) == ' ') {
				++pos;
			}
		}
	}

	private TypewriterText line(int index) {
		return (TypewriterText) lines.elementAt(index);
	}

	// Lines that fit inside the margins.
	private int getRows() {
		// Integer division: a height of 100, a margin of 10 and a line height of 16 give 5 rows.
		return (height - 2 * margin) / MathUtil.lineHeight;
	}

	public final void paint(Graphics g) {
		int rows = getRows();
		// Modes 3 and 4 start the next line once the one before it is fully shown; mode 3 waits
		// for handleKey at the end of a page, mode 4 moves the text up instead.
		if ((mode == 3 || mode == 4) && started < lines.size() && (started == 0 || line(started - 1).isDone())) {
			// Mode 4 moves the top so the new line is the last row of the page.
			if (mode == 4 && started >= topLine + rows) {
				topLine = started - rows + 1;
			}
			// In mode 3 the line past the page waits until handleKey or isConfirmed move topLine.
			if (started < topLine + rows) {
				line(started).start();
				++started;
			}
		}
		int lineY = y + margin;
		for (int i = topLine; i < lines.size() && i < topLine + rows; ++i) {
			line(i).draw(g, x + margin, lineY);
			lineY += line(i).height;
		}
	}

	/**
	 * Moves text taller than the box up one line every SCROLL_FRAMES calls, until the last line
	 * shows. Call once per frame.
	 */
	public final void update() {
		// The count only runs while lines are hidden below the box.
		if (topLine + getRows() < lines.size() && ++scrollTicks >= SCROLL_FRAMES) {
			scrollTicks = 0;
			++topLine;
		}
	}

	/**
	 * Shows the rest of the lines on the page at once; when they are all shown, turns to the
	 * next page.
	 */
	public final void handleKey(int key) {
		int end = Math.min(lines.size(), topLine + getRows());
		boolean revealed = false;
		for (int i = topLine; i < end; ++i) {
			if (!line(i).isDone()) {
				line(i).setRevealing(false);
				revealed = true;
			}
		}
		if (revealed) {
			// Moved to the page end so paint does not start the revealed lines again.
			if (started < end) {
				started = end;
			}
		} else if (end < lines.size()) {
			// The last page may hold fewer lines than the box has rows.
			topLine = end;
		}
	}

	/**
	 * A confirm: true on the last page, otherwise turns to the next page and gives false.
	 */
	public final boolean isConfirmed() {
		if (topLine + getRows() < lines.size()) {
			topLine += getRows();
			return false;
		}
		return true;
	}

	/**
	 * True once the last line is on the page and fully shown (at once for an empty box).
	 */
	public final boolean isFinished() {
		return lines.size() == 0 || (topLine + getRows() >= lines.size() && line(lines.size() - 1).isDone());
	}

	// Height of all the lines, the margins not counted.
	public final int getHeight() {
		return lines.size() * MathUtil.lineHeight;
	}

	// Back to the first line; the lines are kept.
	public final void reset() {
		// started is kept, so lines already revealed are not typed again.
		topLine = 0;
		scrollTicks = 0;
	}

	public final void clear() {
		lines.removeAllElements();
		topLine = 0;
		started = 0;
		paragraphs = 0;
		scrollTicks = 0;
		targetIds = null;
		starts = null;
		lengths = null;
		colors = null;
	}

	static byte getMode(TextBox tb) {
		return tb.mode;
	}

	// Width inside the margins.
	static int getWidth(TextBox tb) {
		return tb.width - 2 * tb.margin;
	}

	static byte[] getTargetIds(TextBox tb) {
		return tb.targetIds;
	}

	static short[] getStarts(TextBox tb) {
		return tb.starts;
	}

	static short[] getLengths(TextBox tb) {
		return tb.lengths;
	}

	static int[] getColors(TextBox tb) {
		return tb.colors;
	}
}
