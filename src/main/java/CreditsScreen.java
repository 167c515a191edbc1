import javax.microedition.lcdui.Graphics;

public final class CreditsScreen {
	private int scrollY;
	private int holdMillis;
	private int targetY;
	private long holdStart;
	private int bgColor;
	private Animation logo;
	private TextBox textBox;
	private String copyright;
	private int centerY;
	private byte savedMode;

	private static CreditsScreen instance;

	private CreditsScreen(String content) {
		bgColor = MathUtil.getInt(content, "bgColor");
		String[] lines = MathUtil.split(content, "content:", "contentEnd", "\r\n");

		int y = 0;
		textBox = new TextBox(
		(byte) 1, 0, 0, GameCanvas.instance.screenWidth, lines.length * MathUtil.lineHeight, 0);
		for (int i = 0; i < lines.length; ++i)
			textBox.setText(lines[i], "|", Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
		y += textBox.getHeight();

		centerY = GameCanvas.instance.screenHeight / 2;
		y += centerY;

		logo = GfxUtil.loadAnimation(null, "/data/logo.av", -1, true);
		logo.setFrame(logo.getFrameCount() - 1);
		// The logo is positioned by its centre, half a screen below the text; getFrameRects()[3]
		// is used as the logo height here and below.
		logo.setPosition(GameCanvas.instance.screenWidth / 2, textBox.getHeight() + centerY + (logo.getFrameRects()[3] / 2));
		y += logo.getFrameRects()[3];

		copyright = "2011 Diproduksi oleh Sample Studio";
		y += MathUtil.lineHeight;
		// Example with screenHeight 320, text height 400, logo 60 and lineHeight 16: y =
		// 400+160+60+16-(160+30) = 446, so the sheet scrolls from 320 to -446, which takes 766
		// paints.
		y -= (GameCanvas.instance.screenHeight / 2 + (logo.getFrameRects()[3] / 2));

		scrollY = GameCanvas.instance.screenHeight;
		targetY = -y;

		holdMillis = 2000;
	}

	public static void openChapter(int index) {
		String text = MathUtil.readText("/data/chapter.txt", true);
		String content = MathUtil.getSection(text, "chapter" + 1 + ":", "chapter" + 1 + "End");
		if (content != null) {
			instance = new CreditsScreen(content);
			// savedMode keeps the current sub-state so doPaint can restore it when the credits
			// end.
			instance.savedMode = GameCanvas.instance.gameScreen.subState;
			GameCanvas.instance.gameScreen.subState = 6;
		} else {
			// If no section is found, the menu step advances at once and no credits are shown.
			GameCanvas.instance.gameScreen.menu.advanceStep(0);
		}
	}

	public static void paint(Graphics g) {
		if (instance != null) {
			instance.doPaint(g);
		}
	}

	private void doPaint(Graphics g) {
		g.setColor(bgColor);
		g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
		GfxUtil.pushClip(g, 0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
		g.translate(0, scrollY);
		{
			textBox.paint(g);
			logo.paint(g);

			g.setColor(0xFFFFFFF);
			g.drawString(copyright, GameCanvas.instance.screenWidth / 2, logo.posY + (logo.getFrameRects()[3] / 2), Graphics.HCENTER | Graphics.TOP);
		}
		g.translate(0, -scrollY);
		GfxUtil.popClip(g);
		if (scrollY > targetY) {
			--scrollY;
			if (scrollY <= targetY) {
				// holdStart marks the moment of arrival, so the else branch times the hold from
				// then.
				holdStart = System.currentTimeMillis();
			}
		} else {
			if (System.currentTimeMillis() - holdStart >= holdMillis) {
				instance = null;

				GameCanvas.instance.gameScreen.subState = savedMode;
				GameCanvas.instance.gameScreen.menu.advanceStep(0);
			}
		}
	}
}
