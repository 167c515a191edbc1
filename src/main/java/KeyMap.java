/**
 * Turns raw device key codes into the program's own action codes. Each action has a list of
 * accepted codes, which starts with built-in defaults and can be replaced from a text file by
 * loadKeys. translateKey tests the lists in a fixed order and returns on the first match, so a
 * code listed under two actions resolves to the one checked first. All state is static and shared
 * by every caller, so codes from a file only count for translations made after loadKeys has run.
 */
public final class KeyMap {
    /**
     * Each action keeps a list so that several physical keys can trigger it. loadKeys replaces a
     * whole list rather than merging into it.
     */
    private static short[] keyUp = new short[]{-1};
    private static short[] keyDown = new short[]{-2};
    private static short[] keyLeft = new short[]{-3};
    private static short[] keyRight = new short[]{-4};
    private static short[] keyOk = new short[]{-5};
    private static short[] keySoftLeftCodes = new short[]{-6, -21, 21};
    private static short[] keySoftRightCodes = new short[]{-7, -22, 22};
    /**
     * Row i holds the codes for digit i, defaulting to 48 to 57, the MIDP Canvas KEY_NUM0 to
     * KEY_NUM9 values. translateKey picks its result from the row index, not from the stored code.
     */
    private static short[][] numberKeys = new short[][]{{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}};
    private static short[] keyStar = new short[]{42};
    private static short[] keyPound = new short[]{35};
    /**
     * These are the values handed back for the soft keys; PurchaseScreen.handleKey compares
     * translated codes against these fields.
     */
    public static short softLeftCode = 998;
    public static short softRightCode = 999;

    /**
     * Each key name (u, d, l, r, ok, sl, sr, star, pound) is parsed from the same text. When
     * MathUtil.getShortArray yields null, the current list stays, so a file only overrides the
     * actions it names.
     */
    public static void loadKeys(String path) {
        short[] parsed;
        String source = MathUtil.readText(path, true);
        if ((parsed = MathUtil.getShortArray(source, "u")) != null) {
            keyUp = parsed;
        }
        if ((parsed = MathUtil.getShortArray(source, "d")) != null) {
            keyDown = parsed;
        }
        if ((parsed = MathUtil.getShortArray(source, "l")) != null) {
            keyLeft = parsed;
        }
        if ((parsed = MathUtil.getShortArray(source, "r")) != null) {
            keyRight = parsed;
        }
        if ((parsed = MathUtil.getShortArray(source, "ok")) != null) {
            keyOk = parsed;
        }
        if ((parsed = MathUtil.getShortArray(source, "sl")) != null) {
            keySoftLeftCodes = parsed;
        }
        if ((parsed = MathUtil.getShortArray(source, "sr")) != null) {
            keySoftRightCodes = parsed;
        }
        // Digit rows are matched to digits by their position inside the block between number: and
        // end. A null row keeps that digit's current codes.
        short[][] table = MathUtil.readShortRows(source, "number:", "end", "=");
        for (int i = 0; table != null && i < table.length; i++) {
            if (table[i] != null) {
                numberKeys[i] = table[i];
            }
        }
        if ((parsed = MathUtil.getShortArray(source, "star")) != null) {
            keyStar = parsed;
        }
        if ((parsed = MathUtil.getShortArray(source, "pound")) != null) {
            keyPound = parsed;
        }
    }

    /**
     * Uses numpadAsMove true, so digits 2, 4, 5, 6 and 8 act as directions and confirm.
     */
    public static int translateKey(int keyCode) {
        return translateKey(keyCode, true);
    }

    /**
     * Results equal the MIDP Canvas game-action constants: 8 (FIRE) for OK, 1 for up, 6 for down,
     * 2 for left and 5 for right. After those come the soft-key fields, 42 for star and 35 for
     * pound; an unmatched code gives 0. Because the checks run in this order, a code loaded under
     * both u and digit 2 returns 1 even when numpadAsMove is false.
     */
    public static int translateKey(int keyCode, boolean numpadAsMove) {
        int i;
        for (i = 0; i < keyOk.length; i++) {
            if (keyCode == keyOk[i]) {
                return 8;
            }
        }
        for (i = 0; i < keyUp.length; i++) {
            if (keyCode == keyUp[i]) {
                return 1;
            }
        }
        for (i = 0; i < keyDown.length; i++) {
            if (keyCode == keyDown[i]) {
                return 6;
            }
        }
        for (i = 0; i < keyLeft.length; i++) {
            if (keyCode == keyLeft[i]) {
                return 2;
            }
        }
        for (i = 0; i < keyRight.length; i++) {
            if (keyCode == keyRight[i]) {
                return 5;
            }
        }
        for (i = 0; i < keySoftLeftCodes.length; i++) {
            if (keyCode == keySoftLeftCodes[i]) {
                return softLeftCode;
            }
        }
        for (i = 0; i < keySoftRightCodes.length; i++) {
            if (keyCode == keySoftRightCodes[i]) {
                return softRightCode;
            }
        }
        for (i = 0; i < keyStar.length; i++) {
            if (keyCode == keyStar[i]) {
                return 42;
            }
        }
        for (i = 0; i < keyPound.length; i++) {
            if (keyCode == keyPound[i]) {
                return 35;
            }
        }
        // Digit rows are checked last. With numpadAsMove, row 2 gives 1, row 4 gives 2, row 5
        // gives 8, row 6 gives 5 and row 8 gives 6; otherwise, and for every other row, the result
        // is 48 plus the row. With the defaults, code 52 matches row 4 and returns 2, or 52 when
        // numpadAsMove is false.
        for (int group = 0; group < numberKeys.length; group++) {
            for (int idx = 0; idx < numberKeys[group].length; idx++) {
                if (numberKeys[group][idx] == keyCode) {
                    if (group == 0) {
                        return 48;
                    } else if (group == 1) {
                        return 49;
                    } else if (group == 2) {
                        if (numpadAsMove) {
                            return 1;
                        }
                        return 50;
                    } else if (group == 3) {
                        return 51;
                    } else if (group == 4) {
                        if (numpadAsMove) {
                            return 2;
                        }
                        return 52;
                    } else if (group == 5) {
                        if (numpadAsMove) {
                            return 8;
                        }
                        return 53;
                    } else if (group == 6) {
                        if (numpadAsMove) {
                            return 5;
                        }
                        return 54;
                    } else if (group == 7) {
                        return 55;
                    } else if (group == 8) {
                        if (numpadAsMove) {
                            return 6;
                        }
                        return 56;
                    } else if (group == 9) {
                        return 57;
                    }
                }
            }
        }
        return 0;
    }
}
