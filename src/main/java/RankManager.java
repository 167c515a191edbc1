/*
 * Talks to a ranking server and keeps the signed-in account for it. Each send method writes a
 * short opcode followed by its fields with DataOutputStream, hands the bytes to an HttpRequestTask
 * for the given PayClient, and records the opcode in pendingOp. isBusy and drawWaiting show a wait
 * banner until resetPending clears that opcode. A rank response goes through parseRankData, which
 * fills rankRows, the own-rank fields and a ScrollList that drawRank and handleKey use until
 * resetRank. saveAccount and loadAccount keep userName, password and nickName in one record, in a
 * fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RankManager
{
    /**
     * Sent as a field with each score upload, rank-list request and account sync.
     */
    private static String          gameCode       = "057";
    /**
     * Opcode of the request now in flight, or 0 when idle. Each send sets it after request.send(),
     * and a new send replaces it.
     */
    private static short           pendingOp;
    private static String          userName       = "";
    private static String          password       = "";
    /**
     * The value "0" marks no nickname; drawRank then shows userName instead.
     */
    private static String          nickName       = "0";
    /**
     * Holds up to four dots for the wait banner, grown and reset by drawWaiting.
     */
    private static StringBuffer    waitingText    = new StringBuffer("");
    private static String[][]      rankRows;
    private static boolean         myRankVisible;
    private static int             myRankY;
    private static int             myRankX;
    private static int             myRankWidth;
    private static int             rowHeight;
    private static int             myRank;
    private static int             myScore;
    private static ScrollList      rankMenu;
    /**
     * Record name for the account data, built from the first entry of GameConfig.rmsNames.
     */
    private static String          storeName      = String.valueOf(GameConfig.rmsNames[0]) + "net";

    /**
     * Payload is opcode 3, then userName and password as UTF strings. A write failure is only
     * printed, and whatever bytes were written are still sent.
     */
    public static void sendLogin(final PayClient client, final String userName, final String password) {
        final HttpRequestTask request = new HttpRequestTask(client);
        request.client = client;
        request.opCode = 3;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeShort(request.opCode);
            dataOutputStream.writeUTF(userName);
            dataOutputStream.writeUTF(password);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        request.payload = byteArrayOutputStream.toByteArray();
        request.send();
        RankManager.pendingOp = 3;
    }

    /**
     * Payload is opcode 4 and three UTF strings. A null extra is sent as an empty string, because
     * writeUTF cannot encode null.
     */
    public static void sendRegister(final PayClient client, final String newUserName, final String newPassword, String extra) {
        if (extra == null) {
            extra = "";
        }
        final HttpRequestTask request = new HttpRequestTask(client);
        request.client = client;
        request.opCode = 4;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeShort(request.opCode);
            dataOutputStream.writeUTF(newUserName);
            dataOutputStream.writeUTF(newPassword);
            dataOutputStream.writeUTF(extra);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        request.payload = byteArrayOutputStream.toByteArray();
        request.send();
        System.out.println("注册信息 username : " + newUserName);
        RankManager.pendingOp = 4;
    }

    /**
     * Only a non-zero score above bestScore is sent. For example, with bestScore 120 a score of
     * 100 is refused, and 150 goes out as opcode 7.
     */
    public static void uploadScore(final PayClient client, final int bestScore, final int score) {
        if (isLoggedIn()) {
            boolean canUpload = true;
            final StringBuffer message = new StringBuffer();
            if (score == 0) {
                canUpload = false;
                message.append("本次挑战积分为0，无法上传");
            }
            else if (score <= bestScore) {
                canUpload = false;
                message.append("本次挑战积分" + score + "，未高于您之前的最高积分" + bestScore + "，无法上传");
            }
            // A refused upload asks, with confirm code 7, whether to open the ranking, and sends
            // nothing.
            if (!canUpload) {
                message.append("，是否立即进入挑战排行？");
                MessageBox.showConfirm(message.toString(), (byte)7);
                return;
            }
            final HttpRequestTask request = new HttpRequestTask(client);
            request.client = client;
            request.opCode = 7;
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                // Field order: opcode, stored userName, password, gameCode, byte 1, then the score
                // as a 4-byte int.
                dataOutputStream.writeShort(request.opCode);
                dataOutputStream.writeUTF(RankManager.userName);
                dataOutputStream.writeUTF(RankManager.password);
                dataOutputStream.writeUTF(RankManager.gameCode);
                dataOutputStream.writeByte(1);
                dataOutputStream.writeInt(score);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            request.payload = byteArrayOutputStream.toByteArray();
            request.send();
            RankManager.pendingOp = 7;
        }
        else {
            // Without a signed-in account the player is offered a login through confirm code 9.
            MessageBox.showConfirm("登录逍遥游后才可上传积分，您还未登录，是否马上登录？", (byte)9);
        }
    }

    /**
     * Sends opcode 8 with gameCode, byte 1 and userName. userName is an empty string when no one
     * is signed in.
     */
    public static void requestRankList(final PayClient client) {
        final HttpRequestTask request = new HttpRequestTask(client);
        request.client = client;
        request.opCode = 8;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeShort(request.opCode);
            dataOutputStream.writeUTF(RankManager.gameCode);
            dataOutputStream.writeByte(1);
            dataOutputStream.writeUTF(RankManager.userName);
            // first page, ten entries
            dataOutputStream.writeShort(1);
            dataOutputStream.writeShort(10);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        request.payload = byteArrayOutputStream.toByteArray();
        request.send();
        RankManager.pendingOp = 8;
    }

    /**
     * Sends opcode 9 with gameCode, userName, password and byte 1, or offers a login with confirm
     * code 9 when signed out.
     */
    public static void sendAccountSync(final PayClient client) {
        if (isLoggedIn()) {
            final HttpRequestTask request = new HttpRequestTask(client);
            request.client = client;
            request.opCode = 9;
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                dataOutputStream.writeShort(request.opCode);
                dataOutputStream.writeUTF(RankManager.gameCode);
                dataOutputStream.writeUTF(RankManager.userName);
                dataOutputStream.writeUTF(RankManager.password);
                dataOutputStream.writeByte(1);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            request.payload = byteArrayOutputStream.toByteArray();
            request.send();
            RankManager.pendingOp = 9;
        }
        else {
            MessageBox.showConfirm("登录逍遥游后才可上传积分，您还未登录，是否马上登录？", (byte)9);
        }
    }

    /**
     * Clears pendingOp only when it still holds this opcode, so the reply to an older request
     * cannot end the wait for a newer one.
     */
    public static void resetPending(final int opCode) {
        if (RankManager.pendingOp == opCode) {
            RankManager.pendingOp = 0;
        }
    }

    public static boolean isBusy() {
        return RankManager.pendingOp != 0;
    }

    /**
     * Draws only while a request is pending. The caller's frame loop drives the dot animation.
     */
    public static void drawWaiting(final Graphics g) {
        if (isBusy()) {
            final short screenWidth = GameCanvas.instance.screenWidth;
            final short lineHeight = MathUtil.lineHeight;
            // The banner is one line tall and sits two line heights above the bottom of the
            // screen.
            final short top = (short)(GameCanvas.instance.screenHeight - (MathUtil.lineHeight << 1));
            GfxUtil.fillAlphaRect(g, 0, top, screenWidth, lineHeight, 16777215, 70);
            g.setColor(11206656);
            g.drawString("服务器交互中", GameCanvas.instance.screenWidth / 2, top, Graphics.HCENTER | Graphics.TOP);
            // The dots start just right of the centred label: half the screen width plus half the
            // label's width.
            g.drawString(RankManager.waitingText.toString(), GameCanvas.instance.screenWidth / 2 + MathUtil.font.stringWidth("服务器交互中") / 2, top, Graphics.TOP | Graphics.LEFT);
            // Every third frame adds a dot, and a fifth step clears the text. The dots therefore
            // go 0 through 4 and start again.
            if (GameCanvas.instance.frameCounter % 3 == 0) {
                if (RankManager.waitingText.length() < 4) {
                    RankManager.waitingText.append(".");
                }
                else {
                    RankManager.waitingText = new StringBuffer("");
                }
            }
        }
    }

    /**
     * A null response leaves the account untouched. Otherwise the new credentials and nickname are
     * set in memory before the write, so they stay set even if saving fails.
     */
    public static void saveAccount(final String userName, final String password, final String response) {
        if (response != null) {
            RankManager.userName = userName;
            RankManager.password = password;
            RankManager.nickName = MathUtil.getString(response, "nickname");
            // A missing, empty or literal "null" nickname becomes the "0" marker.
            if (RankManager.nickName == null || RankManager.nickName.equals("") || RankManager.nickName.equals("null")) {
                RankManager.nickName = "0";
            }
            try {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                // The field order written here must match the order loadAccount reads.
                SaveManager.writeStringField(dataOutputStream, RankManager.userName, "username");
                SaveManager.writeStringField(dataOutputStream, RankManager.password, "password");
                SaveManager.writeStringField(dataOutputStream, RankManager.nickName, "nickName");
                System.out.println("------Net 存档-------");
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                if (byteArray != null) {
                    SaveManager.writeRecord(RankManager.storeName, byteArray);
                    System.out.println("------存档完成,数据长度 : " + byteArray.length + "------");
                }
                else {
                    System.out.println("获取存储数据失败,数据为空！");
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            System.out.println("更新用户信息 username : " + RankManager.userName + " nickName : " + RankManager.nickName);
        }
    }

    /**
     * Signed in means a non-empty userName, whether it came from saveAccount or loadAccount.
     */
    public static boolean isLoggedIn() {
        return !RankManager.userName.equals("");
    }

    /**
     * Rows are the tab-separated lines between the markers "rank:" and "rankEnd". The method also
     * lays out the list and the own-rank bar from the current screen size.
     */
    public static void parseRankData(final String response) {
        RankManager.rankRows = MathUtil.parseTable(response, "rank:", "rankEnd", null, "\t");
        // When signed out, myRank and myScore keep their earlier values; myRankVisible is false in
        // that case anyway.
        if (isLoggedIn()) {
            RankManager.myRank = MathUtil.getInt(response, "yourRank");
            RankManager.myScore = MathUtil.getInt(response, "yourScore");
        }
        // own rank gets an extra row when it is outside the top ten or missing
        RankManager.myRankVisible = (isLoggedIn() && (RankManager.myRank > 10 || RankManager.myRank == 0));
        RankManager.myRankX = 5;
        // The bar spans the screen less 5 pixels on each side.
        RankManager.myRankWidth = GameCanvas.instance.screenWidth - (RankManager.myRankX << 1);
        RankManager.rowHeight = MathUtil.lineHeight;
        // The bar sits one row above the bottom line, with a 10-pixel gap. With a height of 320
        // and a lineHeight of 20, myRankY = 320 - 20 - 10 - 20 = 270.
        RankManager.myRankY = GameCanvas.instance.screenHeight - MathUtil.lineHeight - 10 - RankManager.rowHeight;
        final int listWidth = GameCanvas.instance.screenWidth - 10;
        final byte listTop = Panel.getHeaderHeight();
        final int baseHeight = GameCanvas.instance.screenHeight - listTop - MathUtil.lineHeight - 10;
        // When the bar shows, the list loses one line plus 10 pixels. With listTop 30 the list
        // shrinks from 260 to 230, so it ends at 260, just above the bar at 270.
        final int listHeight = RankManager.myRankVisible ? (baseHeight - (MathUtil.lineHeight + 10)) : baseHeight;
        RankManager.rankMenu = new ScrollList((byte)3, 5, listTop, listWidth, listHeight, 3, MathUtil.lineHeight, 17);
        // One ItemRow per parsed row, indexed by byte. A null parse leaves the list empty.
        for (byte index = 0; RankManager.rankRows != null && index < RankManager.rankRows.length; ++index) {
            RankManager.rankMenu.addEntry(new ItemRow(index));
        }
    }

    /**
     * Draws nothing until rank data has been parsed.
     */
    public static void drawRank(final Graphics graphics) {
        if (RankManager.rankRows == null) {
            return;
        }
        graphics.setColor(858407);
        graphics.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
        Panel.drawCenteredTitle(graphics, "挑战排行");
        RankManager.rankMenu.drawList(graphics);
        if (RankManager.myRankVisible) {
            graphics.setColor(1973790);
            graphics.fillRect(RankManager.myRankX, RankManager.myRankY, RankManager.myRankWidth, RankManager.rowHeight);
            graphics.setColor(12796225);
            // myRank 0 means the server reported no rank, so a notice replaces the rank, name and
            // score.
            if (RankManager.myRank == 0) {
                graphics.drawString("你还未上传过积分", GameCanvas.instance.screenWidth / 2, RankManager.myRankY, Graphics.HCENTER | Graphics.TOP);
            }
            else {
                graphics.drawString(new StringBuffer().append(RankManager.myRank).append("").toString(), RankManager.myRankX + 10, RankManager.myRankY, Graphics.TOP | Graphics.LEFT);
                // The name starts after the width of "999 ", leaving room for a rank of up to
                // three digits.
                graphics.drawString(RankManager.nickName.equals("0") ? RankManager.userName : RankManager.nickName, RankManager.myRankX + 10 + MathUtil.font.stringWidth("999 "), RankManager.myRankY, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(new StringBuffer().append(RankManager.myScore).append("").toString(), GameCanvas.instance.screenWidth - RankManager.myRankX - 10, RankManager.myRankY, Graphics.TOP | Graphics.RIGHT);
            }
        }
        if (isLoggedIn()) {
            Panel.drawTwoLabels(graphics, (byte)4, "更换账号", "返回");
        }
        else {
            Panel.drawTwoLabels(graphics, (byte)4, "登录", "返回");
        }
    }

    /**
     * Ignores keys until rank data exists.
     */
    public static void handleKey(final int keyCode) {
        if (RankManager.rankRows == null) {
            return;
        }
        // The left soft key or key code 8 leaves for MenuScreen2 without clearing the rank data.
        if (keyCode == KeyMap.softLeftCode || keyCode == 8) {
            Main.disp.setCurrent(new MenuScreen2((byte)0));
            return;
        }
        // Before a key 1 or 6 is passed on, the cursor moves to the top or bottom visible row. The
        // list then handles the key from that edge of the window.
        if (keyCode == 1 || keyCode == 6) {
            if (keyCode == 1) {
                RankManager.rankMenu.setCursor(RankManager.rankMenu.getScrollTop());
            }
            else {
                RankManager.rankMenu.setCursor(RankManager.rankMenu.getScrollTop() + RankManager.rankMenu.visibleRows - 1);
            }
            RankManager.rankMenu.handleKey(keyCode, false);
        }
    }

    public static boolean hasRankData() {
        return RankManager.rankRows != null;
    }

    /**
     * Returns the class to its no-data state, so drawRank and handleKey do nothing until the next
     * parseRankData.
     */
    public static void resetRank() {
        RankManager.rankRows = null;
        RankManager.rankMenu = null;
        RankManager.myRankVisible = false;
        RankManager.myRankY = 0;
        RankManager.myRankX = 0;
        RankManager.myRankWidth = 0;
        RankManager.rowHeight = 0;
        RankManager.myRank = 0;
        RankManager.myScore = 0;
    }

    /**
     * Reads the three fields in the order saveAccount wrote them. With no record, the defaults
     * stay: an empty userName, meaning signed out.
     */
    public static void loadAccount() {
        try {
            System.out.println("------Net 取挡-------");
            final byte[] record = SaveManager.readRecord(RankManager.storeName);
            if (record == null) {
                System.out.println("读取存档数据失败,数据为空！");
                return;
            }
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            RankManager.userName = SaveManager.readStringField(dataInputStream, "username");
            RankManager.password = SaveManager.readStringField(dataInputStream, "password");
            RankManager.nickName = SaveManager.readStringField(dataInputStream, "nickName");
            System.out.println("------取挡完成,数据长度 : " + record.length + "------");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    static String[][] getRankRows() {
        return RankManager.rankRows;
    }

    static ScrollList getRankMenu() {
        return RankManager.rankMenu;
    }

    static int getMyRank() {
        return RankManager.myRank;
    }
}
