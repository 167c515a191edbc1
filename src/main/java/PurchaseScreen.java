/*
 * Runs a two-mode purchase panel: an entry list (mode 1) and a detail page (mode 2) that describes
 * one purchase type. Confirming on the detail page appends a price to the description and passes
 * it to TaskLauncher with this panel as the callback. If CheatMenu.freeEnabled is set, it instead
 * runs onDismiss and onOption(0) directly. onDismiss counts the purchase, grants its reward and
 * saves, while onOption closes or returns to the list and shows the result. Counts and the archive
 * list are static, stored through SaveManager under storeName. applyArchivedCounts re-grants
 * rewards from those counts, so loadArchive must run before it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class PurchaseScreen extends Panel implements Callback {
    private byte mode; // 当前分页：1=入口列表，2=购买详情页
    private String[] menuItems;
    private ScrollList menu;
    /**
     * Static so the list cursor survives between instances; it is cleared when the entry list is
     * left with the right soft key.
     */
    private static short selectedIndex;
    private int margin;
    private int top;
    private int width;
    private int height;
    private int left;
    private int right;
    private int menuWidth;
    private int menuHeight;
    private byte itemType; // 标记当前购买目标：激活/复活/买币/无限子弹
    private String description;
    private TextBox descriptionBox;
    private boolean fromScript; // 由脚本“发送”打开：脚本等待本页关闭
    private static byte TYPE_ACTIVATE = 1;
    public static byte TYPE_REVIVE = 2;
    private static byte TYPE_COINS = 6;
    public static byte TYPE_UNLIMITED_AMMO = 17;
    /**
     * Holds the type byte of each activation purchase, appended in onDismiss and saved with a
     * leading length byte.
     */
    public static byte[] archive;
    private static byte copyRightTimes;
    private static byte moneyTimes;
    private static byte reliveTimes;
    private static final String storeName = GameConfig.rmsNames[0] + "sms";

    /**
     * Opens on the entry list. When ItemData.vibrateOn is false, "Beli Uang" is removed and only
     * "Toko Portabel" remains.
     */
    public PurchaseScreen() {
        this.menuItems = new String[]{"Beli Uang", "Toko Portabel"};
        if (!ItemData.vibrateOn) {
            this.menuItems = MathUtil.removeAt(this.menuItems, 0);
        }
        this.margin = 4;
        this.top = 11;
        // Leaves the margin on both sides, so a 240-pixel-wide screen gives width 232 and, with
        // the 12-pixel inset on each side, menuWidth 208.
        this.width = GameCanvas.instance.screenWidth - (margin << 1);
        this.height = GameCanvas.instance.screenHeight - top - getPanelGap() - 5;
        this.left = margin + 12;
        // Despite its name, this is the list's top y, 5 pixels below the header.
        this.right = top + getHeaderHeight() + 5;
        this.menuWidth = width - 24;
        this.menuHeight = height - (right - top) - getMoneyHeight() - 10;
        this.menu = new ScrollList((byte) 1, left, right, menuWidth, menuHeight, 5,
                MathUtil.lineHeight + 10, 10 + 5 + 2);
        this.menu.addTexts(menuItems);
        this.menu.setCursor(selectedIndex);
        this.mode = 1;
    }

    /**
     * Opens straight on the detail page. menu stays null and the layout fields stay 0; onOption
     * relies on the null menu to close instead of returning to a list.
     */
    public PurchaseScreen(byte purchaseType) { // 实例化 PurchaseScreen第2页界面
        showItemDetail(purchaseType);
        this.mode = 2;
        // In play, away from the death menu, only the script command 发送 opens this page, and
        // its script waits until the page closes.
        this.fromScript = GameCanvas.screenState == 5 && GameCanvas.instance.gameScreen.menu.busy
                && GameCanvas.instance.gameScreen.state == 3 && GameCanvas.instance.gameScreen.subState != 4;
    }

    // 绘制
    public final void paint(Graphics g) {
        if (this.mode == 1) {
            drawPanel(g, margin, top, width, height);
            drawMoney(g, SaveManager.teamMoney, (margin + width) - 10, top + height - 6, 40);
            this.menu.drawList(g);
            paintTitle(g);
            paintPanels(g, (byte) 4);
            return;
        } else if (this.mode == 2) {
            // The detail page covers the whole screen, and calling update on every paint keeps the
            // description box's own animation or scrolling moving.
            g.setColor(858407);
            g.fillRect(0, 0, GameCanvas.instance.screenWidth,
                    GameCanvas.instance.screenHeight);
            drawCenteredTitle(g, "Informasi Pembelian");
            this.descriptionBox.paint(g);
            this.descriptionBox.update();
            drawTopBar(g, (byte) 4);
        }
    }

    // 控制逻辑
    public final void handleKey(int keyType) {
        // Codes are expected as KeyMap.translateKey returns them: 8 for confirm, 1 and 6 for up
        // and down, plus the soft-key fields. On the list, confirm dispatches by the selected
        // text, so it still works when the first entry was removed.
        int code = keyType;
        if (this.mode == 1) {// 第1页时按键
            if (code == 8 || code == KeyMap.softLeftCode) {
                if (this.menu.getCurrentText().equals("Beli Uang")) {
                    showItemDetail(TYPE_COINS);
                    this.mode = 2;
                    return;
                } else if (this.menu.getCurrentText().equals("Toko Portabel")) {
                    openEditScreen((byte) 3, ItemData.difficulty, (byte) 1);
                    return;
                }
            } else if (code == KeyMap.softRightCode) {
                setScreen((byte) 5);
                selectedIndex = 0; // 回到主界面时清上次选择
                return;
            } else if (code == 1 || code == 6) {
                this.menu.handleKey(code, true);
                selectedIndex = this.menu.getCursor();
                return;
            }
        } else if (this.mode == 2) { // 第2页时按键
            if (code == 8 || code == KeyMap.softLeftCode) {
                // Pads the type to two digits, so 6 becomes "06" and 17 stays "17".
                String type = MathUtil.digitCount(itemType) == 1 ? "0" + itemType : "" + itemType;
                // The same tag serves as the price number in the text and as an argument to
                // TaskLauncher: 4 for activation, 2 for every other type.
                int tag = itemType == TYPE_ACTIVATE ? 4 : 2;
                // 描述末尾以全角逗号收尾后追加价格
                String text = description;
                StringBuffer priced = new StringBuffer();
                char last = text.charAt(text.length() - 1);
                // The description ends in a full-width comma before the price. Text ending in a
                // full-width exclamation mark, question mark or comma is kept; an ideographic full
                // stop is swapped for the comma; any other end gets the comma appended. For
                // example, the coins text ends in "n", so it becomes the text plus "，Harga2Yuan".
                if (last != '\uff01' && last != '\uff1f' && last != '\uff0c') {
                    if (last == '\u3002') {
                        priced.append(text.substring(0, text.length() - 1));
                        priced.append("\uff0c");
                    } else {
                        priced.append(text);
                        priced.append("\uff0c");
                    }
                } else {
                    priced.append(text);
                }
                priced.append("Harga" + tag + "Yuan");
                String descWithPrice = priced.toString();
                // Only the TaskLauncher branch returns here; with the free flag, the success path
                // below runs at once in the same order a successful purchase would use.
                if (!CheatMenu.freeEnabled) {
                    new TaskLauncher().launch(Main.self,
                            Main.disp.getCurrent(),
                            descWithPrice,
                            "173", "57",
                            type, tag, this);
                    return;
                }
                onDismiss();
                onOption(0);
            } else if (code == KeyMap.softRightCode) {
                // Cancelling reports a failure result, so the page closes or returns to the list
                // and shows "Pembelian gagal!".
                onOption(1);
                return;
            }
        }
    }

////////////////////////////////////////////////////////

    private void showItemDetail(byte purchaseType) {// 显示购买详情
        // Types other than the four known ones get a null description.
        StringBuffer detail = new StringBuffer();
        this.itemType = purchaseType;
        this.description = this.itemType == TYPE_ACTIVATE
                ? "Aktifkan aktivasi asli untuk terus menikmati perjalanan bertahan hidup yang mendebarkan dan dapatkan uang 3.000 sebagai hadiah."
                : this.itemType == TYPE_COINS
                ? "Dapatkan uang 10.000 setelah pembelian"
                : this.itemType == TYPE_REVIVE ? "Segera Hidupkan kembali di tempat dan memberikan kamu sebotol spray emergency、 100 butir amunisi pistol、 dan 1.000 emas."
                : this.itemType == TYPE_UNLIMITED_AMMO
                ? "Mulai “Mode Peluru Tak Terbatas” yang super keren sekarang."
                : null;
        detail.append(this.description);
        detail.append(", klik Konfirmasi untuk masuk ke antarmuka pembelian。");
        // The box is built once per instance and then reused: clear followed by setText replaces
        // the previous text when the type changes.
        if (this.descriptionBox == null) {
            byte startY = getHeaderHeight(); // 描述绘制起始Y坐标
            int contentHalfHeight = GameCanvas.instance.screenWidth - 20; // 间距10
            this.descriptionBox = new TextBox((byte) 1, 10, startY, contentHalfHeight,
                    GameCanvas.instance.screenHeight - startY - (Panel.getOrbHeight() + 3) - 5, 5);
        }
        this.descriptionBox.clear();
        this.descriptionBox.setText(detail.toString(), null, 20, 16777215);
    }

    /**
     * Activation is counted and also recorded in archive; coins and revive are only counted, and
     * revive first calls GameScene.clearAll. Unlimited ammo calls SaveManager.openMode(1) and
     * keeps no count, and grantReward gives it nothing. The counts are saved so that
     * applyArchivedCounts can grant the rewards again after a load.
     */
    public final void onDismiss() { // 购买成功：记录次数、发放奖励并存档
        if (this.itemType == TYPE_ACTIVATE) {
            archive = MathUtil.append(archive, this.itemType);
            copyRightTimes = (byte) (copyRightTimes + 1);
        } else if (this.itemType == TYPE_COINS) {
            moneyTimes = (byte) (moneyTimes + 1);
        } else if (this.itemType == TYPE_REVIVE) {
            GameScene.clearAll();
            reliveTimes = (byte) (reliveTimes + 1);
        } else if (this.itemType == TYPE_UNLIMITED_AMMO) {
            SaveManager.openMode((byte) 1);
        }
        System.out.println("Meningkatkan simpanan pembelian billing point。");
        grantReward(this.itemType, 1);
        saveArchive();
    }

    /**
     * Activation closes the panel and shows a sticky box, then returns before the script step.
     * Coins returns to the entry list if one exists; revive and unlimited ammo close the panel.
     * Any resultType other than 0 shows the failure text.
     */
    public final void onOption(int resultType) { // 显示购买结果：0=成功，其他=失败
        int i = resultType;
        boolean pendingPurchaseSaved = false;
        if (this.itemType == TYPE_ACTIVATE) {
            Panel.closeScreen();
            pendingPurchaseSaved = true;
        } else if (this.itemType == TYPE_COINS) {
            // A page opened on its own has no entry list to go back to, so it closes.
            if (this.menu != null) {
                this.mode = (byte) 1;
            } else {
                Panel.closeScreen();
            }
        } else if (this.itemType == TYPE_REVIVE) {
            Panel.closeScreen();
        } else if (this.itemType == TYPE_UNLIMITED_AMMO) {
            Panel.closeScreen();
        }
        String text = null;
        if (i == 0) {
            text = this.itemType == TYPE_ACTIVATE
                    ? "Aktifkan versi asli dan dapatkan uang 3.000 serta Kamu dapat terus menikmati plot lengkapnya。"
                    : this.itemType == TYPE_COINS
                    ? "Pembelian berhasil dan Kamu mendapatkan uang 10.000。"
                    : this.itemType == TYPE_REVIVE
                    ? "Setelah kebangkitan berhasil、 Kamu akan menerima sebotol Spray emergency、 100 butir amunisi pistol、 dan 1.000 uang。"
                    : this.itemType == TYPE_UNLIMITED_AMMO
                    ? "Mode tak terbatas berhasil diaktifkan、 dan Kamu dapat langsung menikmati mode penembakan peluru tak terbatas sesuka hati dan dengan penuh kegembiraan。"
                    : null;

        } else {
            text = "Pembelian gagal!";
        }
        if (pendingPurchaseSaved) {
            MessageBox.showSticky(text);
            return;
        }
        // The sticky activation box resumes the script when dismissed; the other pages resume it
        // here, as they close.
        if (this.fromScript) {
            GameCanvas.instance.gameScreen.menu.advanceStep(0);
        }
        MessageBox.showInfo(text);
    }
    /////////////////////////////////////////////////////

    private static void grantReward(int purchaseType, int times) { // 发放购买奖励
        // Every amount scales with times. For example, two revives add 2 of item 4, 200 of item 6
        // and 2000 money. When times is 0 or less, or the type is unlimited ammo, nothing is
        // granted.
        if (times > 0) {
            int i = purchaseType;
            int j = times;
            if (purchaseType == TYPE_ACTIVATE) {
                SaveManager.teamMoney += j * 3000;
                return;
            } else if (i == TYPE_COINS) {
                SaveManager.teamMoney += j * 10000;
                return;
            } else if (i == TYPE_REVIVE) {
                ItemInventory.addItem((short) 4, j * 1);
                ItemInventory.addItem((short) 6, j * 100);
                SaveManager.teamMoney += j * 1000;
                return;
            }
        }
    }

    /**
     * Adds rewards for all stored counts, so moneyTimes 3 adds 30000 money; each call adds them
     * again.
     */
    public static void applyArchivedCounts() { // 加载计费时，将归档中购买情况落实角色背包
        grantReward(TYPE_ACTIVATE, copyRightTimes);
        grantReward(TYPE_COINS, moneyTimes);
        grantReward(TYPE_REVIVE, reliveTimes);
        System.out.println("Tambahkan item terkait yang diperoleh dengan membeli poin pengisian daya ：," + copyRightTimes + ","
                + moneyTimes + "," + reliveTimes);
    }

    /**
     * Only the three counts are cleared; archive keeps its entries and is saved as it is.
     */
    public static void resetCounts() { // 清零购买次数并存档
        copyRightTimes = (byte) 0;
        moneyTimes = (byte) 0;
        reliveTimes = (byte) 0;
        saveArchive();
        System.out.println("Hapus simpanan jumlah billing poin yang dibeli。");
    }

    /**
     * Writes fields in this order: the archive length, each archive byte, then the activation,
     * coins and revive counts. loadArchive reads the same order, so the two must change together.
     * An exception is printed and nothing is written.
     */
    private static void saveArchive() { // 存档
        try {
            System.out.println("------Sms 存档-------");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(buffer);
            SaveManager.writeByteField(dout, (byte) (archive != null ? archive.length : 0), "Sms");
            for (byte idx = 0; archive != null && idx < archive.length; idx =
                    (byte) (idx + 1)) {
                SaveManager.writeByteField(dout, archive[idx], "Sms");
            }
            SaveManager.writeByteField(dout, copyRightTimes, "buyCopyRightTimes");
            SaveManager.writeByteField(dout, moneyTimes, "buyMoneyTimes");
            SaveManager.writeByteField(dout, reliveTimes, "buyReliveTimes");
            byte[] data = buffer.toByteArray();
            if (data != null) {
                SaveManager.writeRecord(storeName, data);
                System.out.println("------存档完成,数据长度 : " + data.length + "------");
                return;
            }
            System.out.println("Gagal mendapatkan data yang disimpan, datanya kosong!");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When no record exists, archive and the counts keep their current values. Fields are read in
     * the exact order saveArchive writes them.
     */
    public static void loadArchive() { // 取档
        try {
            System.out.println("------Sms 取档-------");
            byte[] data = SaveManager.readRecord(storeName);
            if (data != null) {
                DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
                archive = new byte[SaveManager.readByteField(din, "Sms")];
                for (byte i = (byte) 0; i < archive.length; i = (byte) (i + 1)) {
                    archive[i] = SaveManager.readByteField(din, "Sms");
                }
                copyRightTimes = SaveManager.readByteField(din, "buyCopyRightTimes");
                moneyTimes = SaveManager.readByteField(din, "buyMoneyTimes");
                reliveTimes = SaveManager.readByteField(din, "buyReliveTimes");
                System.out.println("------取档完成,数据长度 : " + data.length + "------");
                return;
            }
            System.out.println("Gagal membaca data yang diarsipkan, datanya kosong!");
        } catch (Exception th) {
            th.printStackTrace();
        }
    }
}
