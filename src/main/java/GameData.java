/**
 * Public static fields with no logic: a menu link, arrays of logo paths, times and colours, and
 * about text.
 */
public final class GameData {
    public static String menuLinkUrl;
    public static String[] logoPaths;
    public static short[] logoTimes;
    public static int[] logoBgColors;
    public static String aboutText;
}
