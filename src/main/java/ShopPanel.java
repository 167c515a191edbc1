/*
 * Runs a shop screen for one of three kinds of goods, chosen by shopType: 1 weapons, 2 armor, 3
 * items. The static loadShopData reads /data/shop.txt into index-aligned arrays of rows, each with
 * a difficulty, a progress value and a list of ids. It also registers one continueInfos entry per
 * (shopType, difficulty) pair, whose progress byte setEntryState, save, load and resetEntryStates
 * maintain. An instance lists the first row matching its difficulty and that progress, and shows
 * the selected entry's name, price, description and ownership. The buy key opens an animated
 * detail page, and confirming it calls purchase, which spends money and grants the goods.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopPanel extends Panel
{
    /**
     * shopType picks the branch in every method; difficulty picks the shop.txt rows and, for
     * items, whether the surcharge applies; footer 1 draws panel strip 4 and makes the right soft
     * key go to screen 4, footer 2 draws strip 5 and makes it close the screen.
     */
    private byte shopType, difficulty, footer;
    private ScrollList list;
    private TextBox textBox;
    private ScrollText scrollText;
    private Image iconSell, arrowImage;
    /**
     * Background of the list area: marginX on each side, top fixed at 11, height read from the UI
     * position data under the "shop" tag.
     */
    private int marginX, top, width, bgHeight;
    /**
     * Strip at the bottom of the screen holding the ownership or bag count on the left and the
     * team money on the right.
     */
    private int infoLeft, infoTop, infoWidth, infoHeight;
    /**
     * Frame between the list background and the info strip, inset by listMargin on both sides.
     */
    private int listMargin, listInnerWidth, listTop, frameHeight;
    /**
     * textX and textY place the name line; iconX, iconY and iconWidth are set only for weapons and
     * armor, where the stat comparison is drawn.
     */
    private int textX, textY, iconX, iconY, iconWidth;
    /**
     * anim plays the opening of the purchase detail page and must be finished before its content
     * is drawn or its keys are handled.
     */
    private RectAnimation anim;
    /**
     * True while the purchase detail page is shown; handleKey switches mode on it.
     */
    private boolean detailOpen;
    /**
     * Quantity to buy: set to 1 when the page opens, changed only for items, and reset to 0 when
     * the page closes.
     */
    private int count;
    /**
     * One row per (shopType, difficulty) pair as {shopType, difficulty, progress}; progress picks
     * which shop.txt row of that pair is on sale, and these rows are what save and load persist.
     */
    private static byte[][] continueInfos;
    /**
     * Index-aligned with weaponNames: entry i holds the difficulty and progress of weapon row i of
     * shop.txt, and weaponNames[i] holds its ids; the armor and item arrays have the same layout.
     */
    private static byte[] weaponTypes, weaponProgresses;
    private static short[][] weaponNames;
    private static byte[] armorTypes, armorProgresses;
    private static short[][] armorNames;
    private static byte[] itemTypes, itemProgresses;
    private static short[][] itemNames;
    /**
     * Geometry of the detail page: pageX inset on both sides, seven text lines tall, centered
     * vertically.
     */
    private int pageX, pageWidth, pageHeight, contentY;

    public ShopPanel(byte shopType, byte difficulty, byte footer)
    {
        String tag = ItemData.uiPosition("shop");
        this.iconSell = GfxUtil.loadImage(null, "/sys/iconsell.png", 2, true);
        this.arrowImage = GfxUtil.loadImage(null, "/sys/arrow_w_2.png", 2, true);

        this.marginX = 4;
        this.top = 11;
        // Example: a 240-pixel-wide screen gives 240 - 8 = 232.
        this.width = GameCanvas.instance.screenWidth - (this.marginX << 1);
        this.bgHeight = MathUtil.getInt(tag, "shopPanBgH");
        byte iconSize = MathUtil.getByte(tag, "iconSize");

        // The list is 20 pixels narrower than the background and centered in it, so listX =
        // marginX + 10.
        int listWidth = this.width - 20;
        int listX = this.marginX + (this.width - listWidth) / 2;
        int listY = this.getTitleHeight() + 5;
        // The list fills the background below listY, leaving 5 pixels at its bottom edge.
        int listHeight = this.bgHeight - (listY - this.top + 5);

        this.infoLeft = 4;
        this.infoWidth = GameCanvas.instance.screenWidth - (this.infoLeft << 1);
        this.infoHeight = Math.max(MathUtil.lineHeight, this.getMoneyHeight());
        // The strip height is the larger of one text line and the money display; the strip ends 5
        // pixels above the panel gap.
        this.infoTop = GameCanvas.instance.screenHeight - this.getPanelGap() - 5 - this.infoHeight;

        this.listMargin = 4;
        this.listInnerWidth = GameCanvas.instance.screenWidth - (this.listMargin << 1);
        this.listTop = this.top + this.bgHeight + 5;
        // This reduces to infoTop - listTop - 5, so the frame stops 5 pixels above the info strip.
        this.frameHeight = GameCanvas.instance.screenHeight - this.listTop - (GameCanvas.instance.screenHeight - this.infoTop) - 5;

        this.textX = this.listMargin + 8;
        this.textY = this.listTop + 7;
        int textAreaX = this.textX;
        int textAreaWidth = this.listInnerWidth - 16;
        // The description box starts below the name line and the price line, with 4 pixels of
        // spacing.
        int textAreaY = this.textY + MathUtil.lineHeight + this.getMoneyHeight() + 4;
        int textAreaHeight = this.listTop + this.frameHeight - textAreaY - 10;

        if (shopType == 1 || shopType == 2) {
            // weapons and armor share the text area with an icon on the right half
            textAreaWidth /= 2;
            this.iconX = this.listMargin + this.listInnerWidth / 2 + 3;
            this.iconY = this.textY + 2;
            this.iconWidth = textAreaWidth - (this.getWeaponWidth() + 5) - GfxUtil.digitWidthBlue * 3;
        }

        this.pageX = 15;
        this.pageHeight = MathUtil.lineHeight * 7;
        this.contentY = (GameCanvas.instance.screenHeight - this.pageHeight) / 2;
        this.pageWidth = GameCanvas.instance.screenWidth - (this.pageX << 1);

        this.shopType = shopType;
        this.difficulty = difficulty;
        // The list must exist before reloadItems, which does nothing while list is null.
        this.list = new ScrollList((byte)2, listX, listY, listWidth, listHeight, 8, iconSize, 17);
        this.reloadItems();
        this.textBox = new TextBox((byte)2, textAreaX, textAreaY, textAreaWidth, textAreaHeight, 0);
        this.scrollText = new ScrollText("", this.textX, this.textY, textAreaWidth, MathUtil.lineHeight, 16777215, 0x243642, 20);

        // Runs only after textBox exists, since refreshInfo returns early while textBox is null;
        // fills the name and description for the restored cursor.
        this.refreshInfo();
        this.footer = footer;
    }

    public final void paint(Graphics g)
    {
        // Draw order: list background, list, then the split frame below it.
        g.setColor(0x35475f);
        g.fillRect(this.marginX, this.top, this.width, this.bgHeight);
        this.list.drawList(g);
        this.drawSplitPanel(g, this.listMargin, this.listTop, this.listInnerWidth, this.frameHeight, this.listTop + 5, this.frameHeight - 8);

        this.scrollText.draw(g);

        short x = (short)this.textX;
        short y = (short)(this.textY + MathUtil.lineHeight + 2);
        // Price of the selected entry, drawn one line below the name plus 2 pixels.
        this.drawMoney(g, this.getPrice(), x, y, 20);
        this.textBox.paint(g);

        // The current list value is an actor id; it is cast to Unit or RangedItem according
        // to the shop type.
        if (this.shopType == 1)
            this.drawWeaponCompare(g, (Unit)Actor.create(this.list.getCurrentValue()), null, this.iconX, this.iconY, this.iconWidth);
        else if (this.shopType == 2)
            this.drawDefenseBar(g, (RangedItem)Actor.create(this.list.getCurrentValue()), null, this.iconX, this.iconY, this.iconWidth);

        g.setColor(0x35475f);
        g.fillRect(this.infoLeft, this.infoTop, this.infoWidth, this.infoHeight);
        short availableCount;
        String statusText = null;
        int color = 0;

        // The item shop shows how many of the selected item the bag holds; weapon and armor shops
        // show owned in green or not owned in red. Any other shopType leaves statusText null.
        if (this.shopType == 3)
        {
            if ((availableCount = ItemInventory.countItem(this.list.getCurrentValue())) > 0)
                statusText = new StringBuffer().append("Ada di tas ").append(availableCount).append("个").toString();
            else
                statusText = "Tidak ada di tas";

            color = 16777215;
        }
        else if (this.shopType == 1 || this.shopType == 2)
        {
            if (Actor.isPresent(this.list.getCurrentValue()))
            {
                statusText = " Sudah dimiliki!"; color = 0x00ff00;
            }
            else
            {
                statusText = " tidak dimiliki!"; color = 0xff0000;
            }
        }

        GfxUtil.drawText(g, statusText, this.infoLeft + 3, this.infoTop + (this.infoHeight - MathUtil.lineHeight) / 2, color, 0, 20);
        drawMoney(g, SaveManager.teamMoney, this.infoLeft + this.infoWidth - 10, this.infoTop + this.infoHeight / 2, 10);
        paintTitle(g);

        if (this.footer == 2)
            this.paintPanels(g, (byte)5);
        else if (this.footer == 1)
            this.paintPanels(g, (byte)4);

        // While the page is open, only the animation is drawn until it finishes; after that the
        // labels and values are drawn on top.
        if (detailOpen == true)
        {
            anim.paint(g);
            if (anim.isFinished() == true)
            {
                g.setColor(16777215);
                g.drawString("Beli", this.pageX + this.pageWidth / 2, this.contentY, 17);
                g.drawLine(this.pageX + 5, this.contentY + MathUtil.lineHeight, this.pageX + this.pageWidth - 5, this.contentY + MathUtil.lineHeight);
                int detailY = this.contentY + MathUtil.lineHeight + 3;
                int detailX = this.pageX + 10;
                g.drawString("Beli", detailX, detailY, 20);
                g.drawString("Harga", detailX, detailY + MathUtil.lineHeight, 20);
                g.drawString("Jumlah", detailX, detailY  + (MathUtil.lineHeight << 1), 20);
                g.drawString("Total", detailX, detailY  + MathUtil.lineHeight * 3, 20);
                // The value column starts four character widths to the right of the labels.
                detailX += MathUtil.charWidth << 2;
                g.setColor(0x24fe00);
                g.drawString(this.list.getCurrentText(), detailX, detailY, 20);
                g.setColor(0xffff00);
                g.drawString(new StringBuffer().append("").append(this.getPrice()).toString(), detailX, detailY + MathUtil.lineHeight, 20);
                g.drawString(new StringBuffer().append("").append(count).toString(), detailX, detailY + (MathUtil.lineHeight << 1), 20);
                // Total is count times the current price, recomputed each frame.
                g.drawString(new StringBuffer().append("").append(count * this.getPrice()).toString(), detailX, detailY + MathUtil.lineHeight * 3, 20);
                drawLabelPair(g, (byte)4, "Konfirmasi", "Kembali", this.pageX + 5, this.contentY + this.pageHeight - 1, this.pageX + this.pageWidth - 5, this.contentY + this.pageHeight - 1);

                // Only the item shop lets the quantity change, so weapon and armor purchases stay
                // at 1.
                if (this.shopType == 3)
                {
                    // The two arrows are the left and right halves of arrowImage (frames 0 and 1),
                    // pushed outward by blinkPhase so they move.
                    MathUtil.drawImageFrame(g, this.arrowImage, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight(), 0, detailX - 2 - GameCanvas.instance.blinkPhase, detailY + (MathUtil.lineHeight << 1) + (MathUtil.lineHeight >> 1), 10);
                    MathUtil.drawImageFrame(g, this.arrowImage, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight(), 1, detailX + MathUtil.font.stringWidth(new StringBuffer().append("").append(count).toString()) + 2 + GameCanvas.instance.blinkPhase, detailY + (MathUtil.lineHeight << 1) + (MathUtil.lineHeight >> 1), 6);

                    // The quantity is read from held keys here, once per painted frame: key 2
                    // subtracts 1, key 5 adds 1, key 1 adds 10 and key 6 subtracts 10.
                    if (GameCanvas.isKeyDown(2))
                    {
                        count --;
                    }
                    else if (GameCanvas.isKeyDown(5))
                    {
                        count ++;
                    }
                    else if (GameCanvas.isKeyDown(1))
                    {
                        count += 10;
                    }
                    else if (GameCanvas.isKeyDown(6))
                    {
                        count -= 10;
                    }

                    // Clamp to at least 1 and at most what the team money buys; example: money 250
                    // and price 30 give a cap of 250 / 30 = 8.
                    if (count <= 0)
                    {
                        count = 1;
                    }
                    else if (count > SaveManager.teamMoney / getPrice())
                    {
                        count = SaveManager.teamMoney / getPrice();
                    }
                }
            }
        }
    }

    /**
     * In list mode, soft left or key 8 tries to open the page, soft right leaves and keys 1, 2, 5
     * and 6 move the cursor. In page mode, keys are ignored until anim finishes.
     */
    public final void handleKey(int key)
    {
        if (detailOpen != true)
        {
            if (key == KeyMap.softLeftCode || key == 8)
            {
                // An owned weapon or armor cannot be bought again; otherwise money must cover at
                // least one unit to open the page.
                if ((this.shopType == 1 || this.shopType == 2) && Actor.isPresent(this.list.getCurrentValue()))
                    MessageBox.showLoading("Stok habis!");
                else if (SaveManager.teamMoney >= this.getPrice())
                {
                    count = 1;
                    anim = new RectAnimation(1, this.pageX, this.contentY, this.pageWidth, this.pageHeight, 3);
                    detailOpen = true;
                }
                else
                    MessageBox.showLoading("Uang kurang!");
            }
            else if (key == KeyMap.softRightCode)
            {
                if (this.footer == 1)
                {
                    setScreen((byte)4);
                }
                else if (this.footer == 2)
                {
                    closeScreen();
                }
            }
            else if (key == 2 || key == 5 || key == 1 || key == 6)
            {
                this.list.handleKey(key, false);
                // Keeps the name line and description matched to the new selection.
                this.refreshInfo();
            }
        }
        else if (anim.isFinished())
        {
            if (key == KeyMap.softLeftCode || key == 8 || key == KeyMap.softRightCode)
            {
                // purchase runs before count is reset because it multiplies the price by count.
                if (key == KeyMap.softLeftCode || key == 8)
                    this.purchase();

                count = 0;
                // Resetting lets the next opening play the animation again.
                anim.reset();
                detailOpen = false;
            }
        }
    }

    /**
     * Money for price times count is taken first and refunded only in the weapon 21 case. Weapons
     * and armor become registered actors and the list is rebuilt so the owned marker appears;
     * items go into the inventory with count. A message then names what was gained.
     */
    public final void purchase()
    {
        SaveManager.teamMoney -= this.getPrice() * count;
        if (this.shopType == 1)
        {
            // Weapon id 21 can only be bought once every other weapon in weaponIds is owned.
            // Example: with 3 others still missing, the money is refunded and the message asks for
            // 3 more.
            if (this.list.getCurrentValue() == 21)
            {
                byte unownedCount = 0;
                for (byte i = 0; i < ItemData.weaponIds.length; i ++)
                {
                    if (ItemData.weaponIds[i] != 21 && !Actor.isPresent(ItemData.weaponIds[i]))
                    {
                        unownedCount ++;
                    }
                }

                if (unownedCount > 0)
                {
                    // not for sale: hand the money back
                    SaveManager.teamMoney += this.getPrice() * count;
                    MessageBox.showInfo(new StringBuffer().append("Tidak untuk dijual, kamu akan mendapatkannya secara gratis jika sudah mendapatkan semua senjatanya. (masih perlu mengumpulkan ").append(unownedCount).append(" Senjata)").toString());
                    return;
                }
            }

            Actor.createAndRegister(this.list.getCurrentValue());
            // Rebuilding keeps the cursor index and shows iconSell on the weapon just bought.
            this.reloadItems();
        }
        else if (this.shopType == 2)
        {
            Actor.createAndRegister(this.list.getCurrentValue());
            this.reloadItems();
        }
        else if (this.shopType == 3)
        {
            ItemInventory.addItem(this.list.getCurrentValue(), count);
        }

        StringBuffer text;
        (text = new StringBuffer()).append((new StringBuffer().append("Mendapatkan ").append(this.list.getCurrentText()).toString()));
        // For items the message ends with the quantity, e.g. "x3".
        if (this.shopType == 3)
            text.append(new StringBuffer().append("x").append(count).toString());

        MessageBox.showInfo(text.toString());
    }

    /**
     * Looks up the current id in the id table of the shop type and returns the price at the same
     * index; an unknown id or any other shop type gives 0.
     */
    private int getPrice()
    {
        int price = 0; short index;
        short value = this.list.getCurrentValue();
        if (this.shopType == 1)
        {
            if ((index = ItemData.indexOfShort(ItemData.weaponIds, value)) >= 0)
            {
                price = ItemData.weaponPrices[index];
            }
            else
            {
                System.out.println(new StringBuffer().append("不存在的武器编号：").append(value).toString());
            }
        }
        else if (this.shopType == 2)
        {
            if ((index = ItemData.indexOfShort(ItemData.armorIds, value)) >= 0)
            {
                price = ItemData.armorPrices[index];
            }
            else
            {
                System.out.println(new StringBuffer().append("不存在的防具编号：").append(value).toString());
            }
        }
        else if (this.shopType == 3)
        {
            if ((index = ItemData.indexOfShort(ItemData.itemIds, value)) >= 0)
            {
                price = ItemData.itemPrices[index];
                // The surcharge applies only when this panel's difficulty equals
                // ItemData.difficulty, the same condition addShopItems uses.
                if (this.difficulty == ItemData.difficulty)
                {
                    // 10% surcharge, at least 1
                    int diffMarkup;
                    // Integer division: price 25 gives 250 / 100 = 2, so 27; price 5 gives 0,
                    // raised to 1, so 6.
                    if ((diffMarkup = (price * 10) / 100) <= 0)
                    {
                        diffMarkup = 1;
                    }
                    price += diffMarkup;
                }
            }
            else
            {
                System.out.println(new StringBuffer().append("不存在的道具编号：").append(value).toString());
            }
        }

        return price;
    }

    /**
     * Rebuilds the list from the first shop.txt row of this shop type whose difficulty equals this
     * panel's and whose progress equals the stored progress of that pair; the break stops at that
     * row. If no row matches, the list stays empty. The previous cursor index is restored
     * afterwards.
     */
    private void reloadItems()
    {
        if (this.list != null)
        {
            // The cursor is read only from a non-empty list; otherwise 0 is restored.
            short lastCursor = 0;
            if (this.list.getCount() > 0)
            {
                lastCursor = this.list.getCursor();
            }

            this.list.clear();
            byte i, j;
            if (this.shopType == 1)
            {
                for (i = 0; i < weaponTypes.length; i ++)
                {
                    if (weaponTypes[i] == this.difficulty && weaponProgresses[i] == findEntryState(this.shopType, this.difficulty))
                    {
                        for (j = 0; weaponNames[i] != null && j < weaponNames[i].length; j ++)
                        {
                            // nameIndex is not checked here, unlike in the item branch; any weapon
                            // id listed in shop.txt must be present in weaponIds.
                            short nameIndex = ItemData.indexOfShort(ItemData.weaponIds, weaponNames[i][j]);
                            // Owned weapons carry iconSell as a marker; weapon icons come from
                            // Actor, while armor and item icons come from ItemData.
                            this.list.addText(0, weaponNames[i][j], 1, ItemData.weaponNames[nameIndex], Actor.getIcon(weaponNames[i][j]), Actor.isPresent(weaponNames[i][j]) ? this.iconSell : null);
                        }

                        break;
                    }
                }
            }
            else if (this.shopType == 2)
            {
                for (i = 0; i < armorTypes.length; i ++)
                {
                    if (armorTypes[i] == this.difficulty && armorProgresses[i] == findEntryState(this.shopType, this.difficulty))
                    {
                        for (j = 0; armorNames[i] != null && j < armorNames[i].length; j ++)
                        {
                            short nameIndex = ItemData.indexOfShort(ItemData.armorIds, armorNames[i][j]);
                            this.list.addText(0, armorNames[i][j], 1, ItemData.armorNames[nameIndex], ItemData.armorIcons[nameIndex], Actor.isPresent(armorNames[i][j]) ? this.iconSell : null);
                        }

                        break;
                    }
                }
            }
            else if (this.shopType == 3)
            {
                for (i = 0; i < itemTypes.length; i ++)
                {
                    if (itemTypes[i] == this.difficulty && itemProgresses[i] == findEntryState(this.shopType, this.difficulty))
                    {
                        for (j = 0; itemNames[i] != null && j < itemNames[i].length; j ++)
                        {
                            short nameIndex;
                            if ((nameIndex = ItemData.indexOfShort(ItemData.itemIds, itemNames[i][j])) >= 0)
                            {
                                this.list.addText(0, itemNames[i][j], 1, ItemData.itemNames[nameIndex], ItemData.itemIcons[nameIndex], null);
                            }
                            else
                            {
                                System.out.println(new StringBuffer().append("不存在的道具编号:").append(itemNames[i][j]).toString());
                            }
                        }

                        // Linked ids are appended only after a matching row was found, below its
                        // fixed entries.
                        this.addShopItems();
                        break;
                    }
                }
            }

            this.list.setCursor(lastCursor);
        }
    }

    /**
     * Collects the positive linked ids of the player's equipSlots and team equips, skipping
     * duplicates, so each is listed once. Ids already in the fixed rows can still appear twice.
     */
    private void addShopItems()
    {
        // Runs only for the item shop at the current ItemData difficulty.
        if (this.shopType == 3 && this.difficulty == ItemData.difficulty)
        {
            short[] tmpItems = null;
            byte i, j;
            for (i = 0; i < SaveManager.player.equipSlots.length; i ++)
            {
                // Each equip slot contributes the ids returned by getActiveBullets; ids of 0 or
                // below are skipped.
                short[] ids = Actor.getActiveBullets(SaveManager.player.equipSlots[i]);
                for (j = 0; ids != null && j < ids.length; j ++)
                {
                    if (ids[j] > 0 && !MathUtil.contains(tmpItems, ids[j]))
                    {
                        tmpItems = MathUtil.append(tmpItems, ids[j]);
                    }
                }
            }

            for (i = 0; SaveManager.teamEquips != null && i < SaveManager.teamEquips.length; i ++)
            {
                short[] ids = Actor.getActiveBullets(SaveManager.teamEquips[i]);
                for (j = 0; ids != null && j < ids.length; j ++)
                {
                    if (ids[j] > 0 && !MathUtil.contains(tmpItems, ids[j]))
                    {
                        tmpItems = MathUtil.append(tmpItems, ids[j]);
                    }
                }
            }

            short nameIndex;
            for (i = 0; tmpItems != null && i < tmpItems.length; i ++)
            {
                // Ids missing from itemIds are left out of the list and only logged to the
                // console.
                if ((nameIndex = ItemData.indexOfShort(ItemData.itemIds, tmpItems[i])) >= 0)
                {
                    this.list.addText(0, tmpItems[i], 1, ItemData.itemNames[nameIndex], ItemData.itemIcons[nameIndex], null);
                }
                else
                {
                    System.out.println(new StringBuffer().append("加入到随身商店的物品 编号错误：").append(tmpItems[i]).toString());
                }
            }
        }
    }

    /**
     * Returns the progress of the first entry for the pair, or 0 when no entry exists.
     * continueInfos must already be set by loadShopData or load, since its length is read
     * directly.
     */
    private static byte findEntryState(byte shopType, byte difficulty)
    {
        byte i = 0;
        for (i = 0; i < continueInfos.length; i ++)
            if (shopType == continueInfos[i][0] && difficulty == continueInfos[i][1])
                return continueInfos[i][2];

        return 0;
    }

    private void refreshInfo()
    {
        if (this.textBox != null)
        {
            // Both the name line and the description follow the current list entry.
            this.scrollText.setText(this.list.getCurrentText());
            this.textBox.clear();
            short value = this.list.getCurrentValue(); short index;
            String text = null;
            if (this.shopType == 1)
            {
                if ((index = ItemData.indexOfShort(ItemData.weaponIds, value)) >= 0)
                    text = ItemData.weaponDescriptions[index];
                else
                    System.out.println(new StringBuffer().append("不存在的武器编号：").append(value).toString());
            }
            else if (this.shopType == 2)
            {
                if ((index = ItemData.indexOfShort(ItemData.armorIds, value)) >= 0)
                    text = ItemData.armorDescriptions[index];
                else
                    System.out.println(new StringBuffer().append("不存在的防具编号：").append(value).toString());
            }
            else if (this.shopType == 3)
            {
                if ((index = ItemData.indexOfShort(ItemData.itemIds, value)) >= 0)
                    text = ItemData.itemDescriptions[index];
                else
                    System.out.println(new StringBuffer().append("不存在的道具编号：").append(value).toString());
            }

            // text stays null when the id is not found in the table for this shop type.
            this.textBox.setText(text, "|", 20, 0xaad0e5, 0x243642);
        }
    }

    /**
     * Each section between its start and end markers is parsed as a tab-separated table: column 0
     * is the difficulty, column 1 the progress and column 2 a comma-separated id list. Rows are
     * appended to the static arrays, which are extended rather than replaced.
     */
    public static void loadShopData()
    {
        String[][] weapons;
        String[][] armors;
        String[][] items;
        String fileContent = MathUtil.readText("/data/shop.txt", true);
        weapons = MathUtil.parseTable(fileContent, "weapon:", "weaponEnd", null, "\t");
        armors = MathUtil.parseTable(fileContent, "armor:", "armorEnd", null, "\t");
        items = MathUtil.parseTable(fileContent, "item:", "itemEnd", null, "\t");

        byte i;
        for (i = 0; weapons != null && i < weapons.length; i ++)
        {
            weaponTypes = MathUtil.append(weaponTypes, MathUtil.parseByte(weapons[i][0]));
            weaponProgresses = MathUtil.append(weaponProgresses, MathUtil.parseByte(weapons[i][1]));
            weaponNames = MathUtil.append(weaponNames, MathUtil.splitShorts(weapons[i][2], ","));
            // Indexing weaponTypes by i relies on each array growing by exactly one per row, so
            // entry i is the row just parsed.
            addEntry(new byte[]{1, weaponTypes[i], weaponProgresses[i]});
        }

        for (i = 0; armors != null && i < armors.length; i ++)
        {
            armorTypes = MathUtil.append(armorTypes, MathUtil.parseByte(armors[i][0]));
            armorProgresses = MathUtil.append(armorProgresses, MathUtil.parseByte(armors[i][1]));
            armorNames = MathUtil.append(armorNames, MathUtil.splitShorts(armors[i][2], ","));
            addEntry(new byte[]{2, armorTypes[i], armorProgresses[i]});
        }

        for (i = 0; items != null && i < items.length; i ++)
        {
            itemTypes = MathUtil.append(itemTypes, MathUtil.parseByte(items[i][0]));
            itemProgresses = MathUtil.append(itemProgresses, MathUtil.parseByte(items[i][1]));
            itemNames = MathUtil.append(itemNames, MathUtil.splitShorts(items[i][2], ","));
            addEntry(new byte[]{3, itemTypes[i], itemProgresses[i]});
        }
    }

    /**
     * Adds the pair only if no entry has the same shopType and difficulty, with progress forced to
     * 0. Example: weapon rows with difficulty 1 and progresses 0 and 1 produce the single entry
     * {1, 1, 0}.
     */
    private static void addEntry(byte[] entryData)
    {
        byte i = 0;
        boolean isNewEntry = true;
        for (i = 0; continueInfos != null && i < continueInfos.length; i ++)
        {
            if (entryData[0] == continueInfos[i][0] && entryData[1] == continueInfos[i][1])
            {
                isNewEntry = false;
                break;
            }
        }

        if (isNewEntry)
        {
            entryData[2] = 0;
            continueInfos = MathUtil.append(continueInfos, entryData);
        }
    }

    /**
     * Changes the progress of the matching pair, so the next reloadItems for it lists the row with
     * that progress; a pair with no entry is left unchanged.
     */
    public static void setEntryState(byte shopType, byte difficulty, byte progress)
    {
        for (byte i = 0; i < continueInfos.length; i ++)
        {
            if (shopType == continueInfos[i][0] && difficulty == continueInfos[i][1])
            {
                continueInfos[i][2] = progress;
                break;
            }
        }
    }

    /**
     * Writes the entry count, then three bytes per entry in shopType, difficulty, progress order,
     * each under the "shop" tag; load reads the same order.
     */
    public static void save(DataOutputStream dos) throws IOException
    {
        SaveManager.writeByteField(dos, (byte)(continueInfos != null ? continueInfos.length : 0), "shop");
        for (byte i = 0; continueInfos != null && i < continueInfos.length; i ++)
        {
            SaveManager.writeByteField(dos, continueInfos[i][0], "shop");
            SaveManager.writeByteField(dos, continueInfos[i][1], "shop");
            SaveManager.writeByteField(dos, continueInfos[i][2], "shop");
        }
    }

    /**
     * Replaces continueInfos with only the saved entries, dropping any registered by loadShopData
     * that the save lacks.
     */
    public static void load(DataInputStream dis) throws IOException
    {
        byte count;
        continueInfos = new byte[count = SaveManager.readByteField(dis, "shop")][3];
        for (byte i = 0; i < count; i ++)
        {
            byte shopType = SaveManager.readByteField(dis, "shop");
            byte difficulty = SaveManager.readByteField(dis, "shop");
            byte progress = SaveManager.readByteField(dis, "shop");
            continueInfos[i] = new byte[]{shopType, difficulty, progress};
        }
    }

    /**
     * Returns every pair to progress 0 and keeps all entries.
     */
    public static void resetEntryStates()
    {
        for (byte i = 0; continueInfos != null && i < continueInfos.length; i ++)
        {
            continueInfos[i][2] = 0;
        }
    }
}
