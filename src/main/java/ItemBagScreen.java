/*
 * Runs the bag screen, which has three category tabs on the left, a list of the team's items for
 * the current tab, a name and description area below, and a popup of actions for the chosen item.
 * Input passes through three modes held in mode: 0 changes tab, 1 moves in the list, and 2 drives
 * the popup. The list is rebuilt from SaveManager.teamItems whenever the tab changes or an action
 * runs, and it keeps the cursor row. refreshHint fills the hint area only while the list has
 * focus. All layout values are worked out once in the constructor from the "item" layout data and
 * the screen size.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemBagScreen extends Panel {

	/**
	 * mode is the input state (0 tabs, 1 list, 2 popup). tab is the category from 0 to 2 that
	 * rebuildItemList filters on.
	 */
	private byte mode, tab;
	/**
	 * This is the item name drawn at the top of the hint area. It is empty when no item is
	 * focused.
	 */
	private String hintText;
	// 浮动面板
	private ScrollList itemList;
	private TextBox hintBox;
	/**
	 * Non-null only while mode is 2.
	 */
	private OptionPopup popupMenu;

	private Image slotFrame;
	private Image slotHidden;

	private int listX;
	private int topY;
	private int listWidth;
	private int panelHeight;
	private int padding;
	private int margin;
	private int startY;
	private int slotWidth;
	private int slotHeight;
	private int detailY;
	private int hintX;
	private int hintY;
	private int hintWidth;
	private int hintHeight;

	public ItemBagScreen() {

		String layout = ItemData.uiPosition("item");

		this.slotFrame = GfxUtil.loadImage(null, "/sys/itemtypeshow.png", 2, true);
		this.slotHidden = GfxUtil.loadImage(null, "/sys/itemtypehidden.png", 2, true);
		hintText = "";
		topY = 11;

		panelHeight = MathUtil.getInt(layout, "bagBgH");

		padding = 5;
		margin = 5;

		startY = topY + 1;
		// 左侧分类选项框的宽度
		slotWidth = (this.slotFrame.getWidth() / 3) + 2;

		// 三个框子之间间隔5
		slotHeight = (panelHeight - (padding << 1) - 2) / 3;

		listX = margin + (slotWidth) + 6;

		listWidth = GameCanvas.instance.screenWidth - listX - margin;
		// detailY splits the panel into the item part above and the money part below. paint
		// centers the money line between detailY and the panel bottom.
		detailY = panelHeight - getMoneyHeight() - 14;

		hintX = 4;
		hintY = topY + panelHeight + 5;
		hintWidth = GameCanvas.instance.screenWidth - (hintX << 1);
		// The hint area spans the screen less 4 pixels on each side. It starts 5 pixels under the
		// panel and runs down to 5 pixels above the bottom panel gap.
		hintHeight = GameCanvas.instance.screenHeight - hintY - getPanelGap() - 5;

		byte iconSize = MathUtil.getByte(layout, "iconSize");

		int itemListWidth = this.listWidth - 20;

		int itemListX = this.listX + ((this.listWidth - itemListWidth) / 2);

		int itemListY = getTitleHeight() + 5;

		// The list bottom lands at topY + detailY - 5, which is 5 pixels above the divider
		// measured from the panel top.
		int itemListHeight = detailY - ((itemListY - topY) + 5);
		itemList = new ScrollList((byte) 2, itemListX, itemListY, itemListWidth, itemListHeight, 8, iconSize,
				Graphics.TOP | Graphics.HCENTER);
		// The list starts unfocused because input begins on the tabs in mode 0.
		itemList.setFocused(false);
		itemList.setShowCount(true);
		rebuildItemList();

		// The description box starts one text line below hintY, which leaves that line free for
		// hintText drawn in paint.
		hintBox = new TextBox((byte) 2, hintX, hintY + MathUtil.lineHeight, hintWidth,
				hintHeight - MathUtil.lineHeight, 5);

	}

	public final void paint(Graphics g) {

		// 绘制物品面板和金钱
		drawSplitPanel(g, listX, topY, listWidth, panelHeight, topY + 5, detailY);
		drawMoney(g, SaveManager.teamMoney, listX + listWidth - 10, topY + panelHeight - ((panelHeight - detailY) / 2),
				Graphics.RIGHT | Graphics.VCENTER);
		// 绘制item描述框，绘制物品详情
		g.setColor(0x35475F);
		g.fillRect(hintX, hintY, hintWidth, hintHeight);
		GfxUtil.drawText(g, hintText, hintX + 5, hintY + 5, 0xFAFAFA, 0x243642, Graphics.LEFT | Graphics.TOP);
		hintBox.paint(g);
		itemList.drawList(g);
		paintTitle(g);
		paintPanels(g, (byte) 4);
		// The popup is painted over the list and panels, but before the tab boxes.
		if (popupMenu != null) {
			popupMenu.paint(g);
		}
		// 绘制左侧三个分类框
		for (byte i = 0; i < 3; i++) {
			// Box i sits at startY + (padding + slotHeight) * i. The selected tab gets the
			// highlighted box and the shown image.
			drawBox(g, margin, startY + ((padding + slotHeight) * i), slotWidth, slotHeight, i == tab);
			MathUtil.drawImageFrame(g, pickImage(this.slotFrame, this.slotHidden, i == tab), this.slotFrame.getWidth() / 3,
					this.slotFrame.getHeight(), i, margin + (slotWidth / 2), startY + (slotHeight / 2)
							+ ((padding + slotHeight) * i), Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public final void handleKey(int key) {

		if (mode == 0) {
			if (key == Canvas.UP || key == Canvas.DOWN) {
				// The new tab comes from advanceFrame with bounds 0 and 2, and the list is rebuilt
				// for that category at once.
				tab = (byte) GfxUtil.advanceFrame(tab, 0, 2, key, false);
				rebuildItemList();

			} else if (key == KeyMap.softLeftCode || key == Canvas.FIRE) {
				// An empty tab cannot be entered, so modes 1 and 2 always begin with at least one
				// row.
				if (itemList.getCount() > 0) {
					itemList.setFocused(true);
					mode = 1;
					refreshHint();
				} else {
					MessageBox.showLoading("Tidak ada barang!");
				}
			} else if (key == KeyMap.softRightCode) {

				setScreen((byte) 5);
			}
		} else if (mode == 1) {

			if (key == KeyMap.softLeftCode || key == Canvas.FIRE) {

				short currentItem = itemList.getCurrentValue();
				short itemOffset = ItemData.indexOfShort(ItemData.itemIds, currentItem);
				String[] selections = null;
				// The actions depend on the item kind. Kind 1 also offers a shortcut, kind 2 can
				// be used or dropped, and kinds 3 and 5 can only be dropped. Kind 4 gets no popup,
				// so the mode stays at 1.
				if (ItemData.itemKinds[itemOffset] == 1) {
					selections = new String[3];
					selections[0] = "Pintasan";
					selections[1] = "Gunakan";
					selections[2] = "Buang";
				} else if (ItemData.itemKinds[itemOffset] == 2) {
					selections = new String[2];
					selections[0] = "Gunakan";
					selections[1] = "Buang";
				} else if (ItemData.itemKinds[itemOffset] == 3
						|| ItemData.itemKinds[itemOffset] == 5) {
					selections = new String[1];
					selections[0] = "Buang";
				}
				if (selections != null) {
					popupMenu = new OptionPopup(selections);
					mode = 2;

				}
			} else if (key == KeyMap.softRightCode) {

				itemList.setFocused(false);
				mode = 0;
				refreshHint();
			} else {

				itemList.handleKey(key, true);
				refreshHint();
			}
		} else if (mode == 2) {
			if (key == KeyMap.softLeftCode || key == Canvas.FIRE) {
				// Actions are matched by their shown label, so these strings must equal the ones
				// put into selections above.
				if (popupMenu.getSelectedText().equals("Pintasan")) {
					SaveManager.player.setShortcut(itemList.getCurrentValue());
					MessageBox.showLoading(new StringBuffer().append("Item cepat：").append(itemList.getCurrentText())
							.toString());
				} else if (popupMenu.getSelectedText().equals("Gunakan")) {
					ItemInventory.useItem(itemList.getCurrentValue(), true);
				} else if (popupMenu.getSelectedText().equals("Buang")) {
					ItemInventory.removeItemById(itemList.getCurrentValue());
				}
				// 移除对应的ITEM后需要重新加载ILIST,并且要重新描绘一下
				rebuildItemList();
				refreshHint();
				// 关闭弹出框
				closePopup();
				// An emptied list sends input back to the tabs. This overrides the mode 1 that
				// closePopup has just set, which is why this check comes after it.
				if (itemList.getCount() <= 0) {
					mode = 0;
				}
			} else if (key == KeyMap.softRightCode) {
				closePopup();
			} else if (key == Canvas.UP || key == Canvas.DOWN) {
				// Only UP and DOWN reach the popup; any other key is ignored in this mode.
				popupMenu.handleKey(key, false);

			}
		}
	}

	/**
	 * Closing the popup, by cancel or after an action, returns input to the list.
	 */
	private void closePopup() {
		popupMenu = null;
		mode = 1;
	}

	/**
	 * The cursor row is saved before clearing, so the same position is selected after the rebuild.
	 * An empty list puts the cursor at 0.
	 */
	private void rebuildItemList() {
		if (itemList != null) {
			short idx = 0;
			if (itemList.getCount() > 0) {
				idx = itemList.getCursor();
			}
			itemList.clear();
			// Each teamItems row keeps the item id at index 0. That id becomes the row value that
			// getCurrentValue returns to the actions and to refreshHint.
			for (int i = 0; SaveManager.teamItems != null && i < SaveManager.teamItems.length; i++) {
				short itemOffset;
				// Items whose id is not in itemIds are left out of every tab.
				if ((itemOffset = ItemData.indexOfShort(ItemData.itemIds, SaveManager.teamItems[i][0])) >= 0) {
					// Tab 0 lists kinds 1, 2 and 4, tab 1 lists kind 3, and tab 2 lists kind 5.
					if (tab == 0) {
						if (ItemData.itemKinds[itemOffset] == 1
								|| ItemData.itemKinds[itemOffset] == 2
								|| ItemData.itemKinds[itemOffset] == 4) {
							itemList.addText(0, SaveManager.teamItems[i][0],
									SaveManager.teamItems[i][1], ItemData.itemNames[itemOffset],
									ItemData.itemIcons[itemOffset], null);
						}
					} else if (tab == 1) {
						if (ItemData.itemKinds[itemOffset] == 3) {
							itemList.addText(0, SaveManager.teamItems[i][0],
									SaveManager.teamItems[i][1], ItemData.itemNames[itemOffset],
									ItemData.itemIcons[itemOffset], null);
						}
					} else {
						if (ItemData.itemKinds[itemOffset] == 5) {
							itemList.addText(0, SaveManager.teamItems[i][0],
									SaveManager.teamItems[i][1], ItemData.itemNames[itemOffset],
									ItemData.itemIcons[itemOffset], null);
						}
					}
				}
			}
			itemList.setCursor(idx);
		}
	}

	/**
	 * The name and description are cleared first, so they stay empty in mode 0 or when the list
	 * has no rows.
	 */
	private void refreshHint() {

		hintBox.clear();

		hintText = "";
		if (itemList.getCount() > 0) {
			if (this.mode == 1 || this.mode == 2) {

				short currentItem = itemList.getCurrentValue();
				short itemOffset = ItemData.indexOfShort(ItemData.itemIds, currentItem);
				hintText = ItemData.itemNames[itemOffset];
				hintBox.setText(ItemData.itemDescriptions[itemOffset], "|", Graphics.LEFT | Graphics.TOP, 0xAAD0E5, 0x243642);
			}
		}
	}
}
