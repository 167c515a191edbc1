/*
 * Builds and runs a five-entry hub menu over a status panel. The constructor loads the sheet
 * images and picks a heart animation by comparing stats[1] with stats[0]. It also turns the
 * "state" layout string into fixed coordinates that paint reuses every frame. paint draws the
 * panel, the two stat bars with a scrolling heart strip between them, the team money, the five
 * menu icons, and either a caption strip or the info label text, all keyed on the shared
 * hubSelection index; handleKey moves that index or acts on it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends Panel {

	private Image menuSheet;
	private Image menuSheetDim;
	private Image titleBar;
	private Image hpBar;
	private Image phyBar;
	private Image faceIcon;
	private String[] menuLabels;
	private int margin;
	private int top;
	private int panelWidth;
	private int footerY;
	private int faceX;
	private int faceY;
	private int barX;
	private int barY;
	private int barWidth;
	private int barTop;
	private int phyY;
	private int phyRight;
	private int menuY;
	private int menuListX;
	private int menuListY;
	private int menuListW;
	private int menuItemH;
	private int menuItemGap;
	private int noteX;
	private int noteY;
	private int noteW;
	private int noteH;
	private boolean showNote;
	private Image heartIcon;
	private Image heartBg;
	private int heartOffset;
	private byte heartStep;

	public MainMenuScreen() {
		String layout = ItemData.uiPosition("state");
		menuSheet = GfxUtil.loadImage(null, "/sys/menushow.png", 2, true);
		menuSheetDim = GfxUtil.loadImage(null, "/sys/menuhidden.png", 2, true);
		titleBar = GfxUtil.loadImage(null, "/sys/titlesys.png", 2, true);
		hpBar = GfxUtil.loadImage(null, "/sys/statehp.png", 2, true);
		phyBar = GfxUtil.loadImage(null, "/sys/statephy.png", 2, true);
		faceIcon = GfxUtil.loadImage(null, "/sys/stateface.png", 2, true);
		loadChooseRect();
		String heartFile;
		// Integer thirds pick the heart: with stats[0] = 90, a stats[1] of 30 takes heartav3 with
		// step 3, 60 takes heartav2 and 61 takes heartav1, both with step 2.
		if (SaveManager.player.stats[1] <= SaveManager.player.stats[0] / 3) {
			heartFile = "/sys/heartav3.png";
			heartStep = 3;
		} else if (SaveManager.player.stats[1] <= (SaveManager.player.stats[0] << 1) / 3) {
			heartFile = "/sys/heartav2.png";
			heartStep = 2;
		} else {
			heartFile = "/sys/heartav1.png";
			heartStep = 2;
		}
		heartIcon = GfxUtil.loadImage(null, heartFile, 2, true);
		heartBg = GfxUtil.loadImage(null, "/sys/heartavbg.png", 2, true);
		margin = 4;
		top = 10;
		panelWidth = GameCanvas.instance.screenWidth - (margin << 1);
		// footerY is the screen height less the top offset, a further five pixels and the panel
		// gap.
		footerY = ((GameCanvas.instance.screenHeight - top) - 5) - getPanelGap();
		faceX = MathUtil.getInt(layout, "faceX");
		faceY = MathUtil.getInt(layout, "faceY");
		barX = MathUtil.getInt(layout, "proX");
		barY = MathUtil.getInt(layout, "proY");
		barWidth = heartBg.getWidth();
		barTop = barY;
		// The physical bar sits below the HP caption, the heart strip and an 18-pixel gap; menuY,
		// where the money is drawn, is 12 pixels under the physical bar.
		phyY = (barY + hpBar.getHeight() + heartBg.getHeight()) + 18;
		phyRight = barX + barWidth;
		menuY = (phyY + phyBar.getHeight()) + 12;
		menuListX = MathUtil.getInt(layout, "menuListX");
		menuListW = MathUtil.getInt(layout, "menuListW");
		menuListY = MathUtil.getInt(layout, "menuListY");
		menuItemH = menuSheet.getHeight();
		// The sheets hold five frames side by side, so one icon is getWidth() / 5 wide, and the
		// spare width splits into six gaps around five icons. With menuListW 200 and a 150-wide
		// sheet the gap is 8, and icon i starts at menuListX + 8 + 38 * i.
		menuItemGap = (menuListW - menuSheet.getWidth()) / 6;
		showNote = MathUtil.getByte(layout, "menuNote") == 1;
		// With the note strip on, it is placed 8 pixels under the icon row, spans the list width
		// and is 6 pixels taller than one titleBar row.
		if ((showNote) && (titleBar != null)) {
			noteX = menuListX;
			noteY = menuListY + menuItemH + 8;
			noteW = menuListW;
			noteH = titleBar.getHeight() + 6;
		} else {
			// Labels exist only when the note strip is off; paint reads them in just that
			// case.
			menuLabels = (new String[]{
				"\u88c5\u5907", "\u9053\u5177", "\u4efb\u52a1", "\u7cfb\u7edf", "\u5546\u57ce"
			});
		}
	}
	public final void paint(Graphics g) {
		drawSplitPanel(g, margin, top, panelWidth, footerY, top + 10, footerY - 15);
		if (faceIcon != null) {
			g.drawImage(faceIcon, faceX, faceY, Graphics.LEFT | Graphics.TOP);
		}
		g.drawImage(hpBar, barX, barTop, Graphics.LEFT | Graphics.TOP);
		drawLabelBar(g, SaveManager.player.stats[1], 0xff0000, SaveManager.player.stats[0], 0x480000, barX, barTop +
				hpBar.getHeight() + heartBg.getHeight(), barWidth);
		drawRangeMarker(g, SaveManager.player.stats[1], SaveManager.player.stats[0], phyRight, barTop + hpBar.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
		g.setColor(0);
		// The strip area is cleared to black each frame, and the heart is then drawn inside a clip
		// the size of the heart background, so the moving icon stays within the bar.
		g.fillRect(barX, barTop + hpBar.getHeight(), barWidth, heartBg.getHeight());
		GfxUtil.pushClip(g, barX, barTop + hpBar.getHeight(), heartBg.getWidth(), heartBg.getHeight());
		// Anchored by its right edge at barX + heartOffset, the heart enters from the left and
		// slides right by heartStep per paint. With barWidth 60 and a 20-wide heart it wraps at
		// 80, once it has fully left the bar.
		g.drawImage(heartIcon, barX + heartOffset, barTop + hpBar.getHeight(), Graphics.RIGHT | Graphics.TOP);
		g.drawImage(heartBg, barX, barTop + hpBar.getHeight(), Graphics.LEFT | Graphics.TOP);
		GfxUtil.popClip(g);
		heartOffset += heartStep;
		if (heartOffset >= barWidth + heartIcon.getWidth()) {
			heartOffset = 0;
		}
		g.setColor(0xc1eaff);
		GfxUtil.drawFrame(g, barX, barTop + hpBar.getHeight(), barWidth, heartBg.getHeight());
		g.drawImage(phyBar, barX, phyY, Graphics.LEFT | Graphics.TOP);
		drawLabelBar(g, SaveManager.player.stats[3], 0x5dff01, SaveManager.player.stats[2], 0x484200, barX, phyY +
				phyBar.getHeight(), barWidth);
		drawRangeMarker(g, SaveManager.player.stats[3], SaveManager.player.stats[2], phyRight, phyY + phyBar.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
		drawMoney(g, SaveManager.teamMoney, barX, menuY, Graphics.LEFT | Graphics.TOP);
		g.setColor(0xffffff);
		for (byte i = 0; i < 5; i += 1) {
			int x = menuListX + menuItemGap + (menuSheet.getWidth() / 5 + menuItemGap) * i;
			int y = menuListY;
			// The selected icon gets the choose rectangle centred on its frame and is drawn from
			// menuSheet; the others come from menuSheetDim.
			if (i == hubSelection) {
				drawChooseRect(g, x + menuSheet.getWidth() / 5 / 2, y + menuSheet.getHeight() / 2);
			}
			MathUtil.drawImageFrame(g, pickImage(menuSheet, menuSheetDim, hubSelection == i), menuSheet.getWidth() / 5, menuSheet.getHeight(), i, x, y, Graphics.LEFT | Graphics.TOP);
		}
		if ((showNote) && (titleBar != null)) {
			g.setColor(0x62869e);
			g.fillRect(noteX, noteY, noteW, noteH);
			MathUtil.drawImageFrame(g, titleBar, titleBar.getWidth() / 5, titleBar.getHeight(), hubSelection, noteX + noteW, noteY + noteH / 2, Graphics.RIGHT | Graphics.VCENTER);
		} else {
			// Without the note strip, the caption is the matching label, pushed into infoLabel on
			// every paint.
			infoLabel.setText(menuLabels[hubSelection]);
		}
		paintTitle(g);
		paintPanels(g, (byte) 5);
	}
	public final void handleKey(int key) {
		if ((key == Canvas.LEFT) || (key == Canvas.RIGHT)) {
			// Left and right move the selection within 0..4.
			hubSelection = (byte) GfxUtil.advanceFrame(hubSelection, 0, 4, key, false);
		} else if ((key == Canvas.FIRE) || (key == KeyMap.softLeftCode)) {
			// In survive mode the fifth entry is refused with a loading message; any other entry
			// opens the screen whose index equals the selection.
			if ((SaveManager.isSurviveMode()) && (hubSelection == 4)) {
				MessageBox.showLoading("Mode bertahan hidup tidak mengizinkan akses mal!");
			} else {
				setScreen(hubSelection);
			}
		} else if (key == KeyMap.softRightCode) {
			closeScreen();
		}
	}
}
