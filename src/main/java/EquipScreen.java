/*
 * Runs the equipment screen, which has three input modes: choosing one of three slots, picking an
 * item for that slot from a sliding strip at the bottom, and picking ammo for a weapon. The
 * constructor derives the whole layout from image sizes and the "equip" UI data, then fills both
 * lists. handleKey changes mode, slot and SaveManager.player's equipment, and rebuilds the lists
 * as needed. paint draws the slot column, info panel, ammo row and item strip. updateInfo
 * refreshes infoLabel after every key and after each finished slide.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquipScreen extends Panel {
    /**
     * Holds one of MODE_SLOT, MODE_EQUIP or MODE_AMMO; it decides which list takes keys and what
     * updateInfo describes.
     */
    private byte mode;
    private static final byte MODE_SLOT = 0;
    private static final byte MODE_EQUIP = 1;
    private static final byte MODE_AMMO = 2;

    /**
     * Index into SaveManager.player.equipSlots; handleKey keeps it between 0 and 2.
     */
    private byte selectedSlot;

    /**
     * Candidate items, built only on the first rebuildItems call from equipped and team items;
     * later calls reuse the array and only filter it.
     */
    private Actor[] items;
    private ScrollList equipList;
    private ScrollList ammoList;

    private Image showFont;
    private Image hiddenFont;
    private Image emptyIcon;
    private Image equippedIcon;
    private Image cornerIcon;

    private int iconSize;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int padding;
    private int listX;
    private int listY;
    private int slotWidth;
    private int slotHeight;
    private int infoHeight;
    private int infoX;
    private int infoY;
    private int infoWidth;
    private int bottomY;
    private int bottomHeight;
    private boolean showName;

    public EquipScreen() {
        String layout = ItemData.uiPosition("equip");

        showFont = GfxUtil.loadImage(null, "/sys/cureqshowfont.png", 2, true);
        hiddenFont = GfxUtil.loadImage(null, "/sys/cureqhiddenfont.png", 2, true);
        emptyIcon = GfxUtil.loadImage(null, "/sys/emptyicon.png", 2, true);
        cornerIcon = GfxUtil.loadImage(null, "/sys/iconC.png", 2, true);
        equippedIcon = GfxUtil.loadImage(null, "/sys/iconeq.png", 2, true);

        // The empty icon's height is used as the width and height of every icon cell.
        iconSize = emptyIcon.getHeight();

        panelY = 11;
        panelHeight = MathUtil.getInt(layout, "bgH");
        padding = 7;
        listX = 5;
        listY = panelY + 1;
        // The slot label image holds one frame per slot side by side, so a third of its width is
        // one label; a slot box fits a label, an icon and 8 pixels of margin.
        slotWidth = (showFont.getWidth() / 3) + iconSize + 8;
        // Three slot boxes with padding between them fill the panel height; with bgH 200 each is
        // (200 - 14 - 2) / 3 = 61 pixels.
        slotHeight = (panelHeight - (padding << 1) - 2) / 3;
        // The info panel starts 6 pixels right of the slot column and ends listX pixels from the
        // right screen edge.
        panelX = listX + slotWidth + 6;
        panelWidth = GameCanvas.instance.screenWidth - panelX - listX;
        infoHeight = MathUtil.getInt(layout, "infoBgH");
        showName = MathUtil.getByte(layout, "showName") == 1;
        infoX = panelX + 10;
        // Centres the comparison graphic, of height getWeaponSlotHeight, in the info area, below
        // the name line when names are shown; with infoBgH 60, lineHeight 16 and height 20 this
        // gives panelY + 5 + 16 + 12.
        if (showName)
            infoY = panelY + 5 + MathUtil.lineHeight + (infoHeight - MathUtil.lineHeight - getWeaponSlotHeight()) / 2;
        else
            infoY = panelY + 5 + (infoHeight - getWeaponSlotHeight()) / 2;
        // Leaves room for the weapon graphic, five green digits and a 20-pixel margin.
        infoWidth = panelWidth - (getWeaponWidth() + 5) - (GfxUtil.digitWidthGreen * 5) - 20;

        int ammoX = infoX;
        // Centres the ammo row in the panel space below the info area, leaving 20 pixels and a row
        // of blue digits.
        int ammoY = panelY + 5 + infoHeight
                + (panelHeight - 5 - infoHeight - 20 - GfxUtil.digitHeightBlue - 2) / 2;
        int ammoW = panelWidth - 20;
        int ammoH = this.iconSize;
        // The gap between ammo cells is capped at 20.
        int ammoGap = Math.min(20, (ammoW - 20 - 40) / 2);
        bottomY = panelY + panelHeight + 8;
        // The bottom strip runs from 8 pixels under the panel to the screen bottom, less the panel
        // gap and 5 pixels.
        bottomHeight = GameCanvas.instance.screenHeight - bottomY - getPanelGap() - 5;
        int equipX = 10;
        int equipY = bottomY + (bottomHeight - iconSize) / 2;
        int equipW = GameCanvas.instance.screenWidth - 20;
        int equipH = iconSize;
        // The gap between item cells is a third of the width left after three icons, at most 40.
        int equipGap = Math.min((equipW - (iconSize * 3)) / 3, 40);
        equipList = new ScrollList(
        (byte) 2, equipX, equipY, equipW, equipH, equipGap, iconSize, Graphics.HCENTER | Graphics.TOP);
        equipList.setFocused(false);
        equipList.setKeepVisible(showName);
        // rebuildItems reads equipList's cursor, so the list must exist first; the same holds for
        // ammoList and rebuildAmmo below.
        rebuildItems();

        ammoList = new ScrollList((byte) 2, ammoX, ammoY, ammoW, ammoH, ammoGap, 20, Graphics.LEFT | Graphics.TOP);
        ammoList.setFocused(false);
        ammoList.setShowCount(true);
        rebuildAmmo();

        updateInfo();

        // Keys go to the slot column first.
        mode = MODE_SLOT;
    }

    public final void paint(Graphics g) {
        drawSplitPanel(g, panelX, panelY, panelWidth, panelHeight, panelY + 5, infoHeight);

        // The name box is as wide as the text plus 10 pixels and appears only for an occupied
        // slot.
        if (showName && SaveManager.player.equipSlots[selectedSlot] != null) {
            String name = SaveManager.player.equipSlots[selectedSlot].label;
            g.setColor(0x62869E);
            g.fillRect(panelX + 5, panelY + 5, MathUtil.font.stringWidth(name) + 10, MathUtil.lineHeight);
            GfxUtil.drawText(g, name, panelX + 5 + 5, panelY + 5, 0xFFFFFF, 0, Graphics.LEFT | Graphics.TOP);
        }

        Actor item = SaveManager.player.equipSlots[selectedSlot];
        Actor candidate = null;
        // A candidate exists only while browsing items, so the panel can compare the worn item
        // with the highlighted one; otherwise it stays null.
        if (mode == MODE_EQUIP)
            candidate = Actor.findById(equipList.getCurrentId());

        // These casts require slot 2 to hold a RangedItem and the other slots to hold Unit
        // objects.
        if (selectedSlot == 2) // Weapon Slot.
            drawDefenseBar(g, (RangedItem) item, (RangedItem) candidate, infoX, infoY, infoWidth);
        else
            drawWeaponCompare(g, (Unit) item, (Unit) candidate, infoX, infoY, infoWidth);

        ammoList.drawList(g);

        // Each row is offset by padding plus slotHeight, and its label, icon and marker are
        // centred vertically on the row's middle.
        for (byte i = 0; i < SaveManager.player.equipSlots.length; ++i) {
            drawBox(g, listX, listY + ((padding + slotHeight) * i), slotWidth, slotHeight, (i == selectedSlot));
            MathUtil.drawImageFrame(g, pickImage(showFont, hiddenFont, i == selectedSlot), showFont.getWidth() / 3,
            showFont.getHeight(), i, listX + 3, listY + (slotHeight / 2) + ((padding + slotHeight) * i),
            Graphics.LEFT | Graphics.VCENTER);

            if (SaveManager.player.equipSlots[i] == null) {
                // Frame 1 of the empty icon marks the selected slot, and frame 0 the others.
                MathUtil.drawImageFrame(g, emptyIcon, iconSize, iconSize, (i == selectedSlot) ? 1 : 0,
                listX + 3 + (showFont.getWidth() / 3) + 2,
                listY + (slotHeight / 2) + ((padding + slotHeight) * i),
                Graphics.LEFT | Graphics.VCENTER);
            } else {
                drawIcon(g, Actor.getIcon(SaveManager.player.equipSlots[i].equipId), listX + 3 + (showFont.getWidth() / 3) + 2,
                listY + (slotHeight / 2) + ((padding + slotHeight) * i), Graphics.LEFT | Graphics.VCENTER,
                i == selectedSlot);

                // The slot whose index equals curWeaponPos gets a corner marker, right-anchored 2
                // pixels past the icon and just above it.
                if (i == SaveManager.player.curWeaponPos) {
                    g.drawImage(cornerIcon, listX + 3 + (showFont.getWidth() / 3) + 2 + iconSize + 2, listY
                    + (slotHeight / 2) - (iconSize / 2) - 2 + ((padding + slotHeight) * i),
                    Graphics.TOP | Graphics.RIGHT);
                }
            }
        }

        g.setColor(0x35475F);
        g.fillRect(0, bottomY, GameCanvas.instance.screenWidth, bottomHeight);
        // The slide state is read before drawScroll so the paint that ends a slide can be
        // detected.
        boolean sliding = !equipList.isIdle();
        equipList.drawScroll(g);
        // The slide moves the cursor only when it ends, so the description follows it then.
        if (sliding && equipList.isIdle())
            updateInfo();
        paintTitle(g);

        paintPanels(g, (byte) 4);
    }

    public final void handleKey(int key) {
        if (mode == MODE_SLOT) {
            if (key == Canvas.UP || key == Canvas.DOWN) {
                // Up and down move between slots 0 and 2, and both lists are then filtered again
                // for the new slot.
                selectedSlot = (byte) GfxUtil.advanceFrame(selectedSlot, 0, 2, key, true);

                rebuildItems();
                rebuildAmmo();
            } else if (key == Canvas.RIGHT) {
                // Ammo mode opens only when the slot's weapon lists some ammo; the item strip
                // likewise needs at least one entry, and otherwise a message is shown.
                if (ammoList.getCount() > 0) {
                    ammoList.setFocused(true);
                    mode = MODE_AMMO;
                }
            } else if (key == Canvas.FIRE || key == KeyMap.softLeftCode) {
                if (equipList.getCount() > 0) {
                    equipList.setFocused(true);
                    mode = MODE_EQUIP;
                } else {
                    MessageBox.showLoading("Tidak ada pelengkapan!");
                }
            } else if (key == KeyMap.softRightCode) {
                setScreen((byte) 5);
            }
        } else if (mode == MODE_AMMO) {
            if (key == Canvas.LEFT || key == Canvas.RIGHT) {
                // Left on the first ammo cell returns to slot mode; any other left or right press
                // moves the ammo cursor.
                if (key == Canvas.LEFT && ammoList.getCursor() == 0) {
                    ammoList.setFocused(false);
                    mode = MODE_SLOT;
                } else {
                    ammoList.handleKey(key, false);
                }
            } else if (key == Canvas.FIRE || key == KeyMap.softLeftCode) {
                // rebuildAmmo lists entries only for items it already casts to Weapon, so this
                // cast applies to the same item. A change is accepted only for a different ammo
                // type with a positive inventory count; each refusal shows a message.
                Weapon weapon = (Weapon) SaveManager.player.equipSlots[selectedSlot];
                if (weapon.weaponId != ammoList.getCurrentValue()) {
                    if (ammoList.getCurrentCount() > 0) {
                        weapon.setWeaponId(ammoList.getCurrentValue());

                        rebuildAmmo();
                    } else {
                        MessageBox.showLoading("Tidak memiliki peluru jenis ini!");
                    }
                } else {
                    MessageBox.showLoading("Sedang menggunakan peluru jenis ini!");
                }
            } else if (key == KeyMap.softRightCode) {
                ammoList.setFocused(false);
                mode = MODE_SLOT;
            }
        } else if (mode == MODE_EQUIP && equipList.isIdle()) {
            if (key == Canvas.LEFT || key == Canvas.RIGHT) {
                equipList.startScroll(key);
            } else if (key == Canvas.FIRE || key == KeyMap.softLeftCode) {
                // Swap parts.
                Actor item = Actor.findInArray(SaveManager.teamEquips, equipList.getCurrentId());
                // The list id is the item's serialNo; if it is found in teamEquips, the item is
                // free and gets equipped in the selected slot.
                if (item == null) {
                    // Not in the team's equipment: unequip the slot holding it.
                    byte slotId = 0;
                    // The last worn slot with a matching serial wins, and slot 0 is used when none
                    // matches.
                    for (byte i = 0; i < SaveManager.player.equipSlots.length; ++i) {
                        if (SaveManager.player.equipSlots[i] != null) {
                            if (equipList.getCurrentId() == SaveManager.player.equipSlots[i].serialNo)
                                slotId = i;
                        }
                    }

                    SaveManager.player.onActionEnd(slotId);
                } else {
                    SaveManager.player.setEquip(selectedSlot, item);
                    SaveManager.player.refresh(selectedSlot);
                }

                // Both lists are rebuilt, since the slot's item, its ammo and the equipped markers
                // may all have changed.
                rebuildAmmo();
                rebuildItems();
            } else if (key == KeyMap.softRightCode) {
                equipList.setFocused(false);
                mode = MODE_SLOT;
            }
        }

        // Runs after every key in every mode, so the description tracks the cursor and the mode.
        updateInfo();
    }

    private void rebuildItems() {
        if (items == null) {
            for (int i = 0; SaveManager.player.equipSlots != null && i < SaveManager.player.equipSlots.length; ++i)
                items = Actor.appendTo(items, SaveManager.player.equipSlots[i]);
            for (int i = 0; SaveManager.teamEquips != null && i < SaveManager.teamEquips.length; ++i)
                items = Actor.appendTo(items, SaveManager.teamEquips[i]);

            // The sort at index 0 sets the order once, because items is not rebuilt later.
            items = (Actor[]) MathUtil.sortByValue(items, 0);
        }

        // Equipped items.
        int[] equippedItems = null;
        // Collects the serials of worn items so they can be marked in the strip.
        for (byte i = 0; i < SaveManager.player.equipSlots.length; ++i) {
            if (SaveManager.player.equipSlots[i] != null)
                equippedItems = MathUtil.append(equippedItems, SaveManager.player.equipSlots[i].serialNo);
        }

        // Rebuild list.
        short cursor = equipList.getCursor();
        equipList.clear();
        for (int i = 0; items != null && i < items.length; ++i) {
            // Slots 0 and 1 take category 0 items, and slot 2 takes category 1.
            int itemType = 0;
            if (selectedSlot == 0)
                itemType = 0;
            else if (selectedSlot == 1)
                itemType = 0;
            else if (selectedSlot == 2)
                itemType = 1;

            if (items[i].category != itemType)
                continue;

            // The id is serialNo, read back by getCurrentId; the value is equipId, read by
            // getCurrentValue for descriptions. Worn items carry the equipped icon.
            equipList.addText(items[i].serialNo, items[i].equipId, 0, items[i].label, Actor.getIcon(items[i].equipId),
            MathUtil.contains(equippedItems, items[i].serialNo) ? equippedIcon : null);
        }
        equipList.setCursor(cursor);
    }

    private void rebuildAmmo() {
        short cursor = ammoList.getCursor();
        ammoList.clear();

        Actor weapon = SaveManager.player.equipSlots[selectedSlot];
        // Only category 0 items whose weaponType is not 1 get ammo entries; anything else leaves
        // the list empty.
        if (weapon != null && weapon.category == 0 && ((Unit) weapon).weaponType != 1) {
            Weapon rangedWeapon = (Weapon) weapon;

            for (byte i = 0; i < rangedWeapon.activeBullets.length; ++i) {
                short itemId = rangedWeapon.activeBullets[i];
                short ammoCount = ItemInventory.countItem(itemId);

                // The ammo name and icon come from parallel ItemData arrays indexed by the
                // position of itemId in itemIds.
                short itemIndex = ItemData.indexOfShort(ItemData.itemIds, itemId);
                String itemName = ItemData.itemNames[itemIndex];
                byte[] itemBytes = ItemData.itemIcons[itemIndex];

                // Each entry's value is the ammo item id and its count is the inventory total,
                // shown because setShowCount is on; the loaded type gets the equipped icon.
                ammoList.addText(0, itemId, ammoCount, itemName, itemBytes, rangedWeapon.getWeaponId() == itemId ? equippedIcon : null);
            }
        }
        ammoList.setCursor(cursor);
    }

    private void updateInfo() {
        if (mode == MODE_SLOT || mode == MODE_EQUIP) {
            short itemId = 0;
            if (mode == MODE_SLOT) {
                if (SaveManager.player.equipSlots[selectedSlot] != null)
                    itemId = SaveManager.player.equipSlots[selectedSlot].equipId;
            } else if (mode == MODE_EQUIP) {
                itemId = equipList.getCurrentValue();
            }

            // An empty slot leaves itemId at 0, and any value of zero or less clears the text.
            if (itemId <= 0) {
                infoLabel.setText("");
                return;
            }

            StringBuffer sb = new StringBuffer();
            // Without the name box, the name comes before the description, followed by a
            // full-width colon.
            if (!showName)
                sb.append(Actor.getName(itemId) + "\uff1a");
            sb.append(Actor.getDescription(itemId));
            infoLabel.setText(sb.toString());
        } else if (mode == MODE_AMMO) {
            short index = ItemData.indexOfShort(ItemData.itemIds, ammoList.getCurrentValue());
            // A negative index means the current value is not in ItemData.itemIds.
            if (index >= 0) {
                infoLabel.setText(ItemData.itemNames[index] + "\uff1a" + ItemData.itemDescriptions[index]);
            } else {
                infoLabel.setText("");
            }
        }
    }
}
