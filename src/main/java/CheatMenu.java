/*
 * Lets the player type cheat codes into a one-field form and applies the matching cheat when the
 * confirm command is chosen. Most codes flip a public static flag. A few change other state at
 * once: they register missing equipment, set UI flags, clear team equipment, add items, or add a
 * team member. Both commands then switch the display back to the game canvas. Two static helpers
 * print text and outline rectangles, but only when the debug setting is on.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class CheatMenu extends Form implements CommandListener {
    private String allEquipCode = "allequip";
    private String noLimitCode = "nolimit";
    private String allModeCode = "allmode";
    private String allUiCode = "allui";
    private String closeAiCode = "closeai";
    private String godCode = "god";
    private String killCode = "kill";
    private String freeCode = "free";
    private String removeEquipCode = "removeequip";
    private String teamCode = "team";
    private String fpsCode = "fps";
    private String remCode = "rem";

    private Command confirmCommand = new Command("确定", 8, 1);
    private Command backCommand = new Command("返回", 2, 1);
    /**
     * The field accepts any text up to 20 characters, so a code, including the team prefix plus
     * its id, must fit in that length.
     */
    private TextField secretField = new TextField("秘籍", "", 20, 0);

    /**
     * The flags are static, so they keep their values after the form is dismissed and are shared
     * by every instance of the menu. Entering the same toggle code a second time turns its flag
     * back off.
     */
    public static boolean noLimitEnabled = false;
    public static boolean allModeEnabled = false;
    public static boolean closeAiEnabled = false;
    public static boolean godEnabled = false;
    public static boolean killEnabled = false;
    public static boolean freeEnabled = false;
    public static boolean fpsEnabled = false;

    public CheatMenu() {
        super("秘籍");
        addCommand(confirmCommand);
        addCommand(backCommand);
        append(secretField);
        setCommandListener(this);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == confirmCommand) {
            String inputCode = secretField.getString();
            // Codes are matched with exact, case-sensitive equals, and the first match wins. Input
            // that matches nothing changes no state, but the display still returns to the game.
            if (inputCode.equals(allEquipCode)) {
                int i;
                for (i = 0; i < ItemData.weaponIds.length; i++) {
                    // Only ids for which isPresent is false are created and registered, so
                    // entering the code again does not register a present item a second time.
                    if (!Actor.isPresent(ItemData.weaponIds[i])) {
                        short equipId;
                        Actor.register(Actor.create(equipId = ItemData.weaponIds[i]));
                    }
                }
                for (i = 0; i < ItemData.armorIds.length; i++) {
                    if (!Actor.isPresent(ItemData.armorIds[i])) {
                        short equipId;
                        Actor.register(Actor.create(equipId = ItemData.armorIds[i]));
                    }
                }
            }
            else if (inputCode.equals(noLimitCode)) {
                noLimitEnabled = !noLimitEnabled;
            }
            else if (inputCode.equals(allModeCode)) {
                allModeEnabled = !allModeEnabled;
            }
            else if (inputCode.equals(allUiCode)) {
                // Unlike the flag codes, this is not a toggle; every entry passes true.
                SaveManager.setUiFlags(true);
            }
            else if (inputCode.equals(closeAiCode)) {
                closeAiEnabled = !closeAiEnabled;
            }
            else if (inputCode.equals(godCode)) {
                godEnabled = !godEnabled;
            }
            else if (inputCode.equals(killCode)) {
                killEnabled = !killEnabled;
            }
            else if (inputCode.equals(freeCode)) {
                freeEnabled = !freeEnabled;
            }
            else if (inputCode.equals(fpsCode)) {
                fpsEnabled = !fpsEnabled;
            }
            else if (inputCode.equals(removeEquipCode)) {
                SaveManager.teamEquips = null;
            }
            else if (inputCode.equals(remCode)) {
                // Adds 1000 of each of the item ids 29 through 33.
                ItemInventory.addItem(29, 1000);
                ItemInventory.addItem(30, 1000);
                ItemInventory.addItem(31, 1000);
                ItemInventory.addItem(32, 1000);
                ItemInventory.addItem(33, 1000);
            }
            else if (inputCode.indexOf(teamCode) == 0) {
                // the text after the team code is parsed as the id of the unit to add
                short unitId = MathUtil.parseShort(inputCode.substring(teamCode.length(), inputCode.length()));
                BattleHud hud;
                // The prefix test runs after every exact match. For example, "team12" parses "12"
                // and adds a new BattleHud for unit 12, with its other three arguments set to
                // zero.
                CharacterManager.addMember(hud = new BattleHud(unitId, 0, 0, 0));
            }

            // This runs after any confirm, whether or not a code matched.
            Main.disp.setCurrent(GameCanvas.instance);
        }
        else if (cmd == backCommand) {
            Main.disp.setCurrent(GameCanvas.instance);
        }
    }

    public static void log(String message) {
        if (GameConfig.debug) {
            System.out.println(message);
        }
    }

    public static void drawDebugRect(Graphics g, int x, int y, int width, int height) {
        if (GameConfig.debug) {
            // The colour set here stays on the Graphics object after the call returns.
            g.setColor(16711680);
            GfxUtil.drawFrame(g, x, y, width, height);
        }
    }
}
