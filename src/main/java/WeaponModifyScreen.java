/*
 * Shows a weapon-modification screen. A scrolling list of the player's and team's weapons sits on
 * top. Below it, the selected weapon's upgradable attributes appear as icons on the left, with a
 * comparison and cost text on the right. The screen works in two modes held in mode. In mode 1 the
 * arrow keys move the list and refreshModifiable reloads selected and modifiable. In mode 2 up and
 * down pick an attribute, and confirm pays the cost and upgrades the weapon. After every key,
 * handleKey rebuilds preview and the cost text, and the affordable flag it sets there is what the
 * next confirm checks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 武器改造界面
 */
public final class WeaponModifyScreen extends Panel {

	/**
	 * Screen state: 1 while moving through the weapon list, 2 while choosing an attribute of the
	 * selected weapon; the constructor starts in 1.
	 */
	private byte mode;

	private ScrollList itemList;
	private TextBox infoPanel;

	/** 当前列表所选武器 */
	private Weapon selected;
	/** 装备改造后的预览对象 */
	private Weapon preview;

	/** 可以升级的属性 */
	private short[] modifiable;
	/** 所选的属性 */
	private byte selectedIndex;
	/** 改造是否可以支付 */
	private boolean affordable;

	/** 属性图片 */
	private Image iconSheet;
	private Image iconHidden;
	/** 完成图标 */
	private Image finishIcon;

	/**
	 * The weapon list panel spans the screen width less marginLeft on each side, so a 240 wide
	 * screen gives panelWidth 232.
	 */
	private int marginLeft;
	private int marginTop;
	private int panelWidth;
	private int panelHeight;

	/** 行间距 */
	private int spacing;
	/** 属性列表x */
	private int listX;
	/** 属性列表y */
	private int listY;
	/** 左侧选择区域的宽度 */
	private int iconWidth;
	/** 左侧一行的高度 */
	private int rowHeight;
	/** 所有右侧区域的x */
	private int rightX;
	/** 内容区域的y */
	private int contentY;
	/** 右侧占地总宽度 */
	private int rightWidth;
	/** 内容区域的高度 */
	private int listHeight;
	/** 基本信息显示的x和y */
	private int detailX;
	private int detailY;
	/** 属性改造消耗以及说明显示的坐标 */
	private int costX;
	private int costY;
	private int costWidth;

	/**
	 * Layout comes from the "rem" position table and from the icon sheet size, so iconSheet must
	 * be loaded before iconWidth and rowHeight are computed.
	 */
	public WeaponModifyScreen() {
		String layout = ItemData.uiPosition("rem");
		iconSheet = GfxUtil.loadImage(null, "/sys/remitemshow.png", 2, true);
		iconHidden = GfxUtil.loadImage(null, "/sys/remitemhidden.png", 2, true);
		finishIcon = GfxUtil.loadImage(null, "/sys/iconfinish2.png", 2, true);

		marginLeft = 4;
		marginTop = 11;
		panelWidth = GameCanvas.instance.screenWidth - (marginLeft << 1);
		panelHeight = MathUtil.getInt(layout, "weaPanBgH");

		byte iconSize = MathUtil.getByte(layout, "iconSize");
		int itemListWidth = panelWidth - 20;
		// Centres the list inside the panel: with panelWidth 232 the list is 212 wide and starts
		// at 4 + 10 = 14.
		int itemListX = marginLeft + (panelWidth - itemListWidth) / 2;
		int itemListY = getTitleHeight() + 5;
		int itemListHeight = panelHeight - (itemListY - marginTop + 5);

		spacing = 5;
		listX = marginLeft;
		iconWidth = iconSheet.getWidth() + 4;
		rightX = listX + iconWidth + 6;
		rightWidth = GameCanvas.instance.screenWidth - rightX - marginLeft;
		contentY = marginTop + panelHeight + 8;
		listHeight = GameCanvas.instance.screenHeight - contentY - getPanelGap() - 5;

		listY = contentY + 1;
		// Row height is the smaller of one icon frame plus 6 and the height that fits five rows
		// with four gaps; with listHeight 150 and spacing 5 the second is (150 - 20 - 2) / 5 = 25.
		rowHeight = Math.min((byte) (iconSheet.getHeight() / 5 + 6), (byte) ((listHeight - (spacing << 2) - 2) / 5));
		detailX = rightX + 7;
		detailY = contentY + 10;
		costX = detailX;
		costY = detailY + MathUtil.lineHeight;
		// Width left for comparison text after the right area's padding, the weapon slot width
		// plus 5, and seven characters.
		costWidth = rightWidth - (detailX - rightX) - (getWeaponWidth() + 5) - MathUtil.charWidth * 7;
		itemList = new ScrollList((byte) 2, itemListX, itemListY, itemListWidth, itemListHeight, 8, iconSize, Graphics.HCENTER | Graphics.TOP);

		// arms stays null when no equipment qualifies, in which case the list is empty.
		Actor[] arms = null;
		// Collects category 0 equipment whose weaponType is not 1, first from the player then from
		// the team store; team entries are assumed non-null.
		for (int i = 0; i < SaveManager.player.equipSlots.length; i++) {
			boolean include = SaveManager.player.equipSlots[i] != null;
			if (include) {
				include = SaveManager.player.equipSlots[i].category == 0;
			}
			if (include) {
				include = ((Unit) SaveManager.player.equipSlots[i]).weaponType != 1;
			}
			if (include) {
				arms = Actor.appendTo(arms, SaveManager.player.equipSlots[i]);
			}
		}
		for (int i = 0; SaveManager.teamEquips != null && i < SaveManager.teamEquips.length; i++) {
			boolean include = SaveManager.teamEquips[i].category == 0;
			if (include) {
				include = ((Unit) SaveManager.teamEquips[i]).weaponType != 1;
			}
			if (include) {
				arms = Actor.appendTo(arms, SaveManager.teamEquips[i]);
			}
		}
		// The list order follows MathUtil.sortByValue with key 0, not slot order.
		arms = (Actor[]) MathUtil.sortByValue(arms, 0);
		for (int i = 0; arms != null && i < arms.length; i++) {
			// Each row keeps the weapon's serialNo as its id and its equipId as its value;
			// refreshModifiable looks the weapon up by the id, and preview is built from the
			// value.
			itemList.addText(arms[i].serialNo, arms[i].equipId, 0, arms[i].label, Actor.getIcon(arms[i].equipId), null);
		}
		// Sets selected and modifiable for the first row; with an empty list both stay null.
		refreshModifiable();

		// infoPanel sits below the cost line and weapon slot area and stretches to 5 pixels above
		// the bottom of the content area.
		infoPanel = new TextBox((byte) 2, (short) costX, (short) (costY + getWeaponSlotHeight() + 5), (short) (rightWidth - (detailX - rightX << 1)), (short) (contentY + listHeight - (short) (costY + getWeaponSlotHeight() + 5) - 5), 0);

		itemList.setFocused(true);

		mode = 1;
	}

	public final void paint(Graphics g) {
		/* 绘制面板 */
		g.setColor(0x35475F);
		g.fillRect(marginLeft, marginTop, panelWidth, panelHeight);
		itemList.drawList(g);
		drawSplitPanel(g, rightX, contentY, rightWidth, listHeight, contentY + 10, listHeight - 15);
    GfxUtil.drawText(g, itemList.getCurrentText(), detailX, detailY, 0xffffff, 0x243642, Graphics.LEFT | Graphics.TOP);
		/* 绘制全部属性和完成状态 */
		boolean selecting;
		// Each modifiable entry is an upgrade index that also picks the frame in iconSheet, which
		// holds five frames stacked vertically; rows are rowHeight plus spacing apart.
		for (byte i = 0; modifiable != null && i < modifiable.length; i++) {
			short dy = (short) ((rowHeight + spacing) * i);
			short px = (short) (listX + iconWidth / 2);
			short py = (short) (listY + rowHeight / 2 + dy);
			selecting = mode == 2 && i == selectedIndex;
			drawBox(g, listX, listY + dy, iconWidth, rowHeight, selecting);
			MathUtil.drawImageFrame(g, pickImage(iconSheet, iconHidden, selecting), iconSheet.getWidth(), iconSheet.getHeight() / 5, modifiable[i], px, py, Graphics.HCENTER | Graphics.VCENTER);
			// Attributes already upgraded get the finish icon drawn over them.
			if (selected.isUpgraded(modifiable[i])) {
				g.drawImage(finishIcon, px, py, Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		/* 绘制属性改造材料和消耗，以及预览属性 */
		if (mode == 1) {
			/* 只预览属性 */
			drawWeaponCompare(g, selected, preview, costX, costY, costWidth);
		} else if (mode == 2) {
			/* 显示所选属性的预览以及改造说明 */
			if (selected.isUpgraded(modifiable[selectedIndex])) {
				// An attribute already upgraded shows the whole comparison and no cost text.
				drawWeaponCompare(g, selected, preview, costX, costY, costWidth);
			} else {
				// Attribute indexes 0, 1, 3 and 4 show a single comparison row (2, 4, 0 and 1 in
				// that order); index 2 instead shows icons for bulletPool entries from position 1
				// onward, 23 pixels apart.
				if (modifiable[selectedIndex] == 0) {
					drawWeaponCompareRow(g, selected, preview, costX, costY, costWidth, 2);
				} else if (modifiable[selectedIndex] == 1) {
					drawWeaponCompareRow(g, selected, preview, costX, costY, costWidth, 4);
				} else if (modifiable[selectedIndex] == 2) {
					for (byte i = 1; i < selected.bulletPool.length; i++) {
						short index = ItemData.indexOfShort(ItemData.itemIds, selected.bulletPool[i]);
						Panel.drawIcon(g, ItemData.itemIcons[index], costX + 23 * (i - 1), costY, Graphics.LEFT | Graphics.TOP, false);
					}
				} else if (modifiable[selectedIndex] == 3) {
					drawWeaponCompareRow(g, selected, preview, costX, costY, costWidth, 0);
				} else if (modifiable[selectedIndex] == 4) {
					drawWeaponCompareRow(g, selected, preview, costX, costY, costWidth, 1);
				}
				// infoPanel text is built at the end of handleKey, so it shows what the last key
				// press prepared.
				infoPanel.paint(g);
			}
		}

		paintTitle(g);
		paintPanels(g, (byte) 5);
	}

	public final void handleKey(int key) {
		if (mode == 1) {
			// Fire acts the same as the left soft key; entering mode 2 needs at least one weapon
			// in the list, since paint and key handling in mode 2 index selected and modifiable.
			if (key == KeyMap.softLeftCode || key == Canvas.FIRE) {
				/* 改造属性 */
				if (itemList.getCount() > 0) {
					// The list is disabled while attributes are chosen and re-enabled when the
					// right soft key returns to mode 1.
					itemList.setEnabled(false);
					mode = 2;
				}
			} else if (key == KeyMap.softRightCode) {
				closeScreen();
			} else if (key == Canvas.LEFT || key == Canvas.RIGHT || key == Canvas.UP || key == Canvas.DOWN) {
				itemList.handleKey(key, false);
				refreshModifiable();
			}
		} else if (mode == 2) {
			if (key == Canvas.UP || key == Canvas.DOWN) {
				// Moves selectedIndex within 0 to modifiable.length - 1.
				selectedIndex = (byte) GfxUtil.advanceFrame(selectedIndex, 0, modifiable.length - 1, key, false);
			} else if (key == KeyMap.softLeftCode || key == Canvas.FIRE) {
				/** 确定改造 */
				if (!selected.isUpgraded(modifiable[selectedIndex]) && affordable) {
					// affordable here is the value computed at the end of the previous key press,
					// when the cost text for this same attribute was built.
					short upgradeIndex = ItemData.indexOfShort(ItemData.weaponIds, this.selected.equipId);
					short sceneIndex = modifiable[selectedIndex];
					int costPrice = ItemData.weaponPrices[upgradeIndex];
					// Weapon id 21 is costed as if priced 15000, whatever its table price.
					if (selected.equipId == 21) {
						costPrice = 15000;
					}
					// The multiplier is the price in thousands rounded up: 2500 gives 2 + 1 = 3,
					// and 15000 gives exactly 15.
					byte consumptionMultiplier = (byte) (costPrice / 1000 + (costPrice % 1000 > 0 ? 1 : 0));
					/** 扣除改造消耗 */
					for (byte i = 0; ItemData.upgradeCosts[sceneIndex] != null && i < ItemData.upgradeCosts[sceneIndex].length; i++) {
						// Each cost row starts with a kind: kind 1 takes [1] times the multiplier
						// from team money; kind 2 removes item [1] in quantity [2] times the
						// multiplier.
						if (ItemData.upgradeCosts[sceneIndex][i][0] == 1) {
							SaveManager.teamMoney -= ItemData.upgradeCosts[sceneIndex][i][1] * consumptionMultiplier;
						} else if (ItemData.upgradeCosts[sceneIndex][i][0] == 2) {
							ItemInventory.removeItem(ItemData.upgradeCosts[sceneIndex][i][1], ItemData.upgradeCosts[sceneIndex][i][2] * consumptionMultiplier);
						}
					}

					/** 强化装备 */
					selected.upgrade(modifiable[selectedIndex]);

					MessageBox.showTimed("Modifikasi berhasil!", 500);
				} else if (!affordable && !selected.isUpgraded(modifiable[selectedIndex])) {
					MessageBox.showLoading("Bahan tidak mencukupi!");
				}
			} else if (key == KeyMap.softRightCode) {
				/* 切换为选择装备 */
				itemList.setEnabled(true);
				mode = 1;
			}
		}

		// After every key in either mode, preview is rebuilt in mode 2. It is a fresh weapon made
		// from the row's equipId, given all of selected's current upgrades and then the chosen
		// one, so paint can compare before and after.
		preview = null;
		if (mode == 2 && !selected.isUpgraded(modifiable[selectedIndex])) {
			/** 复制当前装备 */
			preview = (Weapon) Actor.create(itemList.getCurrentValue());
			/** 升级效果预览 */
			for (byte i = 0; i < selected.upgraded.length; i++) {
				if (selected.upgraded[i]) {
					preview.upgrade(i);
				}
			}
			preview.upgrade(modifiable[selectedIndex]);
		}

		// The cost text is rebuilt the same way and recomputes affordable. It starts true, and any
		// money or item line whose need exceeds what is held turns it false and colours that line
		// red.
		infoPanel.clear();
		if (mode == 2 && !selected.isUpgraded(modifiable[selectedIndex])) {
			/** 当前属性改造费用说明 */
			short upgradeIndex = ItemData.indexOfShort(ItemData.weaponIds, this.selected.equipId);
			short sceneIndex = modifiable[selectedIndex];
			int costPrice = ItemData.weaponPrices[upgradeIndex];
			if (selected.equipId == 21) {
				costPrice = 15000;
			}
			byte consumptionMultiplier = (byte) (costPrice / 1000 + (costPrice % 1000 > 0 ? 1 : 0));
			infoPanel.setText("Biaya modifikasi：", "|", Graphics.LEFT | Graphics.TOP, 0xaad0e5, 0x243642);
			affordable = true;
			for (byte i = 0; ItemData.upgradeCosts[sceneIndex] != null && i < ItemData.upgradeCosts[sceneIndex].length; i++) {
				StringBuffer detail = new StringBuffer();
				if (ItemData.upgradeCosts[sceneIndex][i][0] == 1) {
					detail.append("Uang：");
					if (SaveManager.teamMoney >= ItemData.upgradeCosts[sceneIndex][i][1] * consumptionMultiplier) {
						detail.append("<0xAAD0E5");
					} else {
						detail.append("<0xF23131");
						affordable = false;
					}
					detail.append(ItemData.upgradeCosts[sceneIndex][i][1] * consumptionMultiplier).append(" / ").append(SaveManager.teamMoney).append(">");
				} else if (ItemData.upgradeCosts[sceneIndex][i][0] == 2) {
					short prefabIndex = ItemData.indexOfShort(ItemData.itemIds, ItemData.upgradeCosts[sceneIndex][i][1]);
					detail.append("Bahan：").append(ItemData.itemNames[prefabIndex]).append(" ");
					if (ItemInventory.countItem(ItemData.upgradeCosts[sceneIndex][i][1]) >= ItemData.upgradeCosts[sceneIndex][i][2] * consumptionMultiplier) {
						detail.append("<0xAAD0E5");
					} else {
						detail.append("<0xF23131");
						affordable = false;
					}
					detail.append(ItemData.upgradeCosts[sceneIndex][i][2] * consumptionMultiplier).append(" / ").append(ItemInventory.countItem(ItemData.upgradeCosts[sceneIndex][i][1])).append(">");
				}
				infoPanel.setText(detail.toString(), "|", Graphics.LEFT | Graphics.TOP, 0xaad0e5, 0x243642);
			}
			/** 属性描述 */
			StringBuffer description;
			(description = new StringBuffer()).append("Informasi：");
			// For attribute 2 the description names bulletPool items from position 1 on, putting a
			// comma before each middle name and "dan " before the last; other attributes use their
			// upgradeDescriptions entry.
			if (modifiable[selectedIndex] == 2) {
				description.append("Dilengkapi dengan kemampuan peluncuran setelah modifikasi: ");
				for (int i = 1; i < selected.bulletPool.length; i++) {
					short prefabIndex = ItemData.indexOfShort(ItemData.itemIds, selected.bulletPool[i]);
					if (i > 1) {
						if (i == selected.bulletPool.length - 1) {
							description.append("dan ");
						} else {
							description.append(",");
						}
					}
					description.append(ItemData.itemNames[prefabIndex]);
				}
				description.append("Kemampuan");
			} else {
				description.append(ItemData.upgradeDescriptions[sceneIndex]);
			}
			infoPanel.setText(description.toString(), "|", Graphics.LEFT | Graphics.TOP, 0xaad0e5, 0x243642);
		}
	}

	/**
	 * 刷新当前所选武器及其可改造的属性列表
	 */
	private void refreshModifiable() {
		if (itemList.getCount() > 0) {
			// selected is the weapon whose id matches the current row, and modifiable is rebuilt
			// from null each time.
			selected = (Weapon) Actor.findById(itemList.getCurrentId());

			modifiable = null;
			/** 遍历可以强化的属性列表 */
			for (byte i = 0; i < ItemData.upgradeIds.length; i++) {
				// An upgrade is offered when its allowed weapon types contain selected's type;
				// infinite mode leaves out Weapon.UPGRADE_CAPACITY.
				if (MathUtil.contains(ItemData.upgradeWeaponTypes[i], selected.weaponType)) {
					if (SaveManager.isInfiniteMode()) {
						if (i == Weapon.UPGRADE_CAPACITY) {
							continue;
						}
					}
					modifiable = MathUtil.append(modifiable, i);
				}
			}
			// Reset to the first attribute so the index stays inside the new modifiable array.
			selectedIndex = 0;
		} else {
			// With no weapons, selected and modifiable keep their old values, which are null at
			// construction.
			System.out.println("Tidak bisa, karakter tidak punya senjata!");
		}
	}

}
