/*
 * Runs an in-game menu with two states: 0 shows a scrolling list, and 1 shows the sub-screen of
 * the selected entry. Both paint and handleKey choose the sub-screen by comparing the list's
 * current text with fixed labels. In state 0, picking an entry prepares its screen (save/load
 * list, music images, help) and moves to state 1. In state 1, keys go to that screen, and the
 * right soft key returns to state 0 and undoes what was loaded.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen2 extends Panel {
	private byte state;
	private String[] menuItems;
	private ScrollList menu;
	private TextBox textPanel;
	private int margin;
	private int top;
	private int width;
	private int height;
	private int menuX;
	private int menuY;
	private int menuWidth;
	private int menuHeight;

	{
		// Layout: the panel is inset by margin on both sides (width = screenWidth - 8), and the
		// list sits 12 pixels further in on each side (x = 16, width = panel width - 24) and 10
		// above the panel's bottom.
		this.margin = 4;
		this.top = 11;
		this.width = GameCanvas.instance.screenWidth - (this.margin << 1);
		this.height = GameCanvas.instance.screenHeight - this.top - getPanelGap() - 5;
		this.menuX = this.margin + 12;
		this.menuY = this.top + getHeaderHeight() + 5;
		this.menuWidth = this.width - 24;
		this.menuHeight = this.height - (this.menuY - this.top) - 10;
	}

	/**
	 * Menu entries are matched later by their exact text, so these labels and the ones in
	 * handleKey and paint must stay identical.
	 */
	public MainMenuScreen2() {
		if (SaveManager.isSurviveMode()) {
			// The trailing space in this label is part of the text that handleKey compares
			// against.
			this.menuItems = MathUtil.append(this.menuItems, "Unggah poin ");
		} else {
			this.menuItems = MathUtil.append(this.menuItems, "Muat data");
		}

		if (ItemData.musicAllowed || ItemData.soundAllowed) {
			this.menuItems = MathUtil.append(this.menuItems, "Pengaturan");
		}

		if (GameConfig.debug) {
			this.menuItems = MathUtil.append(this.menuItems, "Simpan data");
		}

		this.menuItems = MathUtil.append(this.menuItems, "Bantuan");
		this.menuItems = MathUtil.append(this.menuItems, "Pengembang");
		this.menuItems = MathUtil.append(this.menuItems, "Menu utama");
		this.menu = new ScrollList((byte)1,
				this.menuX, this.menuY, this.menuWidth, this.menuHeight, 5,
				MathUtil.lineHeight + 10, Graphics.HCENTER | Graphics.TOP);
		this.menu.addTexts(this.menuItems);
		this.textPanel = new TextBox((byte)1,
				this.margin, getHeaderHeight(), this.width,
				GameCanvas.instance.screenHeight - getPanelGap() - getHeaderHeight() - 5, 0);
		// Takes the chapter1 section of the chapter text, splits out each content block, and hands
		// the blocks to setText in order.
		String text = MathUtil.getSection(MathUtil.readText("/data/chapter.txt", true), "chapter1:", "chapter1End");
		String[] messages = MathUtil.split(text, "content:", "contentEnd", "\r\n");

		for (int i = 0; i < messages.length; ++i) {
			this.textPanel.setText(messages[i], "|", Graphics.HCENTER | Graphics.TOP, 16777215);
		}

	}

	public final void paint(Graphics g) {
		String title = "";
		// In state 0 only the panel and list are drawn; paintTitle and paintPanels below run in
		// every state.
		if (this.state == 0) {
			drawPanel(g, this.margin, this.top, this.width, this.height);
			this.menu.drawList(g);
		}
		else if (this.state == 1) {
			// The save and load screens are both drawn by SaveManager and use the selected label
			// as their title.
			if (!this.menu.getCurrentText().equals("Muat data") && !this.menu.getCurrentText().equals("Simpan data")) {
				if (this.menu.getCurrentText().equals("Bantuan")) {
					drawHelp(g);
					// The help title appears only once isHelpList reports true.
					if (isHelpList()) {
						title = "Bantuan";
					}
				} else if (this.menu.getCurrentText().equals("Pengaturan")) {
					drawMusicPanel(g);
					title = "Pengaturan";
				} else if (this.menu.getCurrentText().equals("Pengembang")) {
					this.textPanel.paint(g);
					// Updating inside paint advances the developer text once per painted frame.
					this.textPanel.update();
					title = "Pengembang";
				}
			} else {
				SaveManager.paint(g);
				title = this.menu.getCurrentText();
			}

			drawCenteredTitle(g, title);
		}

		this.paintTitle(g);
		this.paintPanels(g, (byte)4);
	}

	/**
	 * In state 0 the left soft key or fire activates the selection, up and down move the
	 * cursor, and the right soft key leaves.
	 */
	public final void handleKey(int keyCode) {
		if (this.state == 0) {
			if (keyCode == KeyMap.softLeftCode || keyCode == Canvas.FIRE) {
				if (this.menu.getCurrentText().equals("Simpan data")) {
					SaveManager.showSaveMenu(true);
					this.state = 1;
				} else if (this.menu.getCurrentText().equals("Unggah poin ")) {
					// Upload and the return to the main menu change no state; the list stays
					// active behind the request or confirm box.
					RankManager.sendAccountSync(new RankCallback());
				} else if (this.menu.getCurrentText().equals("Muat data")) {
					SaveManager.showSaveMenu(false);
					this.state = 1;
				} else if (this.menu.getCurrentText().equals("Pengaturan")) {
					loadMusicImages();
					this.state = 1;
				} else if (this.menu.getCurrentText().equals("Bantuan")) {
					loadHelp();
					this.state = 1;
				} else if (this.menu.getCurrentText().equals("Pengembang")) {
					this.state = 1;
				} else if (this.menu.getCurrentText().equals("Menu utama")) {
					MessageBox.showConfirm("Kembali ke menu utama?", (byte)4);
				}
			} else if (keyCode == Canvas.UP || keyCode == Canvas.DOWN) {
				this.menu.handleKey(keyCode, true);
			} else if (keyCode == KeyMap.softRightCode) {
				setScreen((byte)5);
			}
		} else if (this.state == 1) {
			// State 1 still dispatches on the list's current text, because the selection does not
			// move while a sub-screen is open.
			if (this.menu.getCurrentText().equals("Bantuan")) {
				if (keyCode == KeyMap.softRightCode) {
					// From help, the right soft key returns to the menu only once isHelpList is
					// true; otherwise help handles it.
					if (isHelpList()) {
						this.state = 0;
						resetHelp();
					} else {
						super.handleHelpKey(keyCode);
					}
				} else {
					super.handleHelpKey(keyCode);
				}
			} else if (this.menu.getCurrentText().equals("Pengembang")) {
				if (keyCode == KeyMap.softRightCode) {
					this.textPanel.reset();
					this.state = 0;
				}
			} else if (this.menu.getCurrentText().equals("Pengaturan")) {
				if (keyCode == KeyMap.softRightCode) {
					this.state = 0;
					unloadMusicImages();
				} else {
					super.handleMusicKey(keyCode);
				}
			} else if (this.menu.getCurrentText().equals("Simpan data")
					|| this.menu.getCurrentText().equals("Muat data")) {
				// SaveManager gets every key first, including the right soft key that then returns
				// to the list.
				SaveManager.handleKey(keyCode);
				if (keyCode == KeyMap.softRightCode) {
					this.state = 0;
				}
			}
		}

	}
}
