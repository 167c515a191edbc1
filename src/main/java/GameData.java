/**
 * Shared static storage with no initialisation here; every field is null until assigned elsewhere.
 */
public final class GameData {
    public static String text;
    public static String[] labels;
    public static short[] shortValues;
    public static int[] intValues;
    public static String defaultText;
}
