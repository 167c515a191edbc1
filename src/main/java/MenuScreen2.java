/*
 * Login and registration form that sends credentials through RankManager. setMode rebuilds the
 * form for mode 0 (login, with a register command) or mode 1 (registration, with phone field and
 * hint) and clears all fields. commandAction validates the fields and starts the request with a
 * LoginCallback. The static accessors let that callback read the submitted user, password and
 * entry mode, write the status line and return the form to login.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class MenuScreen2 extends Form implements CommandListener {
    /**
     * 0 is the login layout and 1 the registration layout, set only by setMode.
     */
    private byte mode;

    private Command confirmCommand;
    private Command backCommand;
    private Command registerCommand;

    private TextField userField;
    private TextField passwordField;
    private TextField phoneField;
    private StringItem hintItem;
    private StringItem statusItem;

    /**
     * Captured when confirm is pressed, so the callback still sees the submitted values after
     * setMode clears the fields.
     */
    private String user;
    private String password;
    /**
     * Stored at construction and only read back through getEntryMode.
     */
    private byte entryMode;

    public MenuScreen2(byte entryMode) {
        super("");
        this.entryMode = entryMode;
        // All three commands share priority 1.
        this.confirmCommand = new Command("确定", Command.ITEM, 1);
        this.registerCommand = new Command("注册", Command.ITEM, 1);
        this.backCommand = new Command("返回", Command.BACK, 1);
        this.userField = new TextField("用户名", "", 20, TextField.ANY);
        this.passwordField = new TextField("密码", "", 20, TextField.ANY);
        this.phoneField = new TextField("电话", "", 20, TextField.ANY);
        this.hintItem = new StringItem("", "请填写您的真实电话号码，以便正确上传积分！");
        this.statusItem = new StringItem("", "");
        this.setCommandListener(this);
        this.setMode((byte) 0);
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        // While a request is running every command, back included, is ignored.
        if (RankManager.isBusy()) {
            System.out.println("服务器交互中。。。");
            return;
        }
        if (command == this.confirmCommand) {
            this.user = this.userField.getString();
            this.password = this.passwordField.getString();
            // Empty user or password stops here with a status message, before the phone or mode is
            // looked at.
            if (this.user == null || this.user.equals("")) {
                this.statusItem.setText("请填写用户名");
                return;
            }
            if (this.password == null || this.password.equals("")) {
                this.statusItem.setText("请填写密码");
                return;
            }
            // Login hands the display back to the game canvas at once, and the callback handles
            // the reply.
            if (this.mode == 0) {
                RankManager.sendLogin(new LoginCallback(this), this.user, this.password);
                Main.disp.setCurrent(GameCanvas.instance);
                return;
            }
            if (this.mode == 1) {
                String phone;
                if ((phone = this.phoneField.getString()) == null || phone.equals("")) {
                    this.statusItem.setText("请填写您的电话号码");
                    return;
                }
                // Registration keeps this form shown with a waiting status until the callback
                // answers.
                RankManager.sendRegister(new LoginCallback(this), this.user, this.password, phone);
                this.statusItem.setText("服务器交互中。。。");
                return;
            }
        } else if (command == this.backCommand) {
            if (this.mode == 0) {
                Main.disp.setCurrent(GameCanvas.instance);
                return;
            }
            // Back from registration clears the status and returns to the login layout instead of
            // leaving the form.
            if (this.mode == 1) {
                this.statusItem.setText("");
                this.setMode((byte) 0);
                return;
            }
        } else if (command == this.registerCommand) {
            this.statusItem.setText("");
            this.setMode((byte) 1);
        }
    }

    private void setMode(byte mode) {
        // deleteAll removes items but not commands, so the register command has to be removed
        // explicitly for mode 1.
        this.deleteAll();
        if (mode == 0) {
            this.setTitle("登录");
            this.addCommand(this.confirmCommand);
            this.addCommand(this.registerCommand);
            this.addCommand(this.backCommand);
            this.append(this.userField);
            this.append(this.passwordField);
            this.append(this.statusItem);
        } else if (mode == 1) {
            this.setTitle("注册");
            this.addCommand(this.confirmCommand);
            this.addCommand(this.backCommand);
            this.append(this.userField);
            this.append(this.passwordField);
            this.append(this.phoneField);
            this.removeCommand(this.registerCommand);
            this.append(this.statusItem);
            this.append(this.hintItem);
        }
        this.userField.setString("");
        this.passwordField.setString("");
        this.phoneField.setString("");
        // Focusing the user field also makes this form the current screen.
        Display.getDisplay(Main.self).setCurrentItem(this.userField);
        this.mode = mode;
    }

    // Accessors for LoginCallback
    static String getUser(MenuScreen2 screen) {
        return screen.user;
    }

    static String getPassword(MenuScreen2 screen) {
        return screen.password;
    }

    static byte getEntryMode(MenuScreen2 screen) {
        return screen.entryMode;
    }

    /**
     * The mode argument is unused; this always restores the login layout with empty fields.
     */
    static void resetToLogin(MenuScreen2 screen, byte mode) {
        screen.setMode((byte) 0);
    }

    static StringItem getStatusItem(MenuScreen2 screen) {
        return screen.statusItem;
    }
}
