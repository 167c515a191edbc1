/*
 * Centers a small list of text options on screen, sized to fit their count, and reports the
 * highlighted option's text.
 */
import javax.microedition.lcdui.Graphics;

// 选择弹出框
final class OptionPopup {

	private int x;
	private int y;
	private int width = 40 + (MathUtil.lineHeight << 2);
	private int height;
	private ScrollList list;

	public OptionPopup(String[] options) {

		x = (GameCanvas.instance.screenWidth - width) / 2;
		// 弹窗高度随着选项数量而变化

		height = 20 + options.length * (MathUtil.lineHeight) + (options.length - 1) * 2;

		y = (GameCanvas.instance.screenHeight - height) / 2;

		list = new ScrollList((byte) 0, x + 5, y + 10, width - 10, height - 20, 2, MathUtil.lineHeight,
				Graphics.TOP | Graphics.HCENTER);
		list.addTexts(options);
	}

	public final void paint(Graphics g) {
		GfxUtil.drawPanel(g, 3, x, y, width, height);
		list.drawList(g);
	}

	public final String getSelectedText() {
		return list.getCurrentText();
	}

	public final void handleKey(int key, boolean pulse) {

		list.handleKey(key, false);

	}

}
