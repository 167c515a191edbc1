import javax.microedition.lcdui.Graphics;

/**
 * A mechanism (kind tag 5): one row of /data/mech.txt. Its state is kept in SaveManager.mechStates
 * at its index in mechIds and shown as the stage of its animation, whose type-1 rects block walking
 * and shots in that state and whose type-2 rects are where it is worked. A switch (kind 1) is worked
 * with key 3: the mechanism screen (subState 3) picks one of its named states. A plate (kind 2) is
 * in state 1 while a character or a prop stands on it, else in state 0. Scripts set states with
 * operate (操作机关) and read them through mechIds and SaveManager.mechStates (机关状态).
 */
public final class MechanismControl extends Actor2 {
    public static short[] mechIds;
    public static byte[] mechDefaults;
    private static short[] sceneIds;
    private static short[] xs;
    private static short[] ys;
    private static byte[] kinds;
    private static String[] files;
    private static String[] names;
    private static String[][] stateNames;
    // The switch on the mechanism screen, the state picked there and the touched part of it (-1
    // left, 1 right, 2 middle, 3 outside).
    private static MechanismControl current;
    private static byte choice;
    private static byte touchZone;
    private short index;

    private MechanismControl(int row) {
        this.actorType = 5;
        this.actorId = SaveManager.nextId();
        this.index = (short) row;
        this.sprite = GfxUtil.loadAnimation((Animation) null, "/sprite/" + files[row], 1, true);
        // The stage comes from the saved state, so a mechanism changed in another scene shows that
        // state here.
        this.sprite.setStage(SaveManager.mechStates[row]);
        this.sprite.setFrame(0);
        this.setPosition(xs[row], ys[row]);
        this.sprite.setPosition(this.posX, this.posY);
    }

    public final short[] getBounds() {
        return this.sprite.getBounds();
    }

    public final short[] getFrameBounds(int type) {
        return this.sprite.getFrameBounds(type);
    }

    public final void paint(Graphics g) {
        this.sprite.paint(g);
    }

    public final void paintOverlay(Graphics g) {
        this.sprite.paintOverlay(g);
    }

    /**
     * Reads every mechanism once: id, scene, x, y, kind, animation under /sprite/, default state,
     * name, state names. The states themselves live in SaveManager.mechStates.
     */
    public static void init() {
        if (mechIds == null) {
            String[][] rows = MathUtil.parseTable(MathUtil.readText("/data/mech.txt", true), "mech:", "mechEnd", null, "\t");
            // A missing or empty table gives zero-length arrays, and no mechanism is ever found.
            int n = rows == null ? 0 : rows.length;
            mechIds = new short[n];
            sceneIds = new short[n];
            xs = new short[n];
            ys = new short[n];
            kinds = new byte[n];
            files = new String[n];
            mechDefaults = new byte[n];
            names = new String[n];
            stateNames = new String[n][];
            for (int i = 0; i < n; i++) {
                mechIds[i] = MathUtil.parseShort(rows[i][0]);
                sceneIds[i] = MathUtil.parseShort(rows[i][1]);
                xs[i] = MathUtil.parseShort(rows[i][2]);
                ys[i] = MathUtil.parseShort(rows[i][3]);
                kinds[i] = MathUtil.parseByte(rows[i][4]);
                files[i] = rows[i][5];
                mechDefaults[i] = MathUtil.parseByte(rows[i][6]);
                names[i] = rows[i][7];
                stateNames[i] = MathUtil.splitStrings(rows[i][8], ",");
            }
            // States start as a copy of the defaults. The mechIds guard lets this happen only
            // once, so later calls keep the states already set.
            SaveManager.mechStates = new byte[n];
            System.arraycopy(mechDefaults, 0, SaveManager.mechStates, 0, n);
        }
    }

    public static void loadScene(short sceneId) {
        MechanismControl[] list = null;
        for (int i = 0; i < mechIds.length; i++) {
            if (sceneIds[i] == sceneId) {
                MechanismControl mech = new MechanismControl(i);
                // The list grows by one per match. A scene without mechanisms leaves
                // sceneMechanisms null, which every loop over it checks for.
                MechanismControl[] grown = new MechanismControl[list == null ? 1 : list.length + 1];
                if (list != null) {
                    System.arraycopy(list, 0, grown, 0, list.length);
                }
                grown[grown.length - 1] = mech;
                list = grown;
                CharacterManager.game.addActor(mech);
            }
        }
        CharacterManager.sceneMechanisms = list;
    }

    public static void reset() {
        current = null;
        touchZone = 0;
    }

    /**
     * Sets the state of mechanism mechId; one in this scene shows it at once. An unknown id is only
     * logged.
     */
    public static void operate(int mechId, int state) {
        short i = ItemData.indexOfShort(mechIds, mechId);
        if (i < 0) {
            System.out.println("机关不存在！ 编号：" + mechId);
            return;
        }
        // The state is stored as a byte, and stage and frame are set only for mechanisms loaded in
        // this scene.
        SaveManager.mechStates[i] = (byte) state;
        for (int k = 0; CharacterManager.sceneMechanisms != null && k < CharacterManager.sceneMechanisms.length; k++) {
            // Scene mechanisms are matched by row index, not by id, so every one showing that row
            // is updated.
            if (CharacterManager.sceneMechanisms[k].index == i) {
                CharacterManager.sceneMechanisms[k].sprite.setStage(state);
                CharacterManager.sceneMechanisms[k].sprite.setFrame(0);
            }
        }
    }

    // The first mechanism of the kind whose working area (type-2 rects) one of the actors' bodies
    // meets.
    private static MechanismControl findAt(Actor2[] actors, byte kind) {
        for (int k = 0; CharacterManager.sceneMechanisms != null && k < CharacterManager.sceneMechanisms.length; k++) {
            MechanismControl mech = CharacterManager.sceneMechanisms[k];
            if (kinds[mech.index] == kind) {
                for (int a = 0; actors != null && a < actors.length; a++) {
                    if (actors[a] != null && actors[a].visible && (actors[a].actorType == 1 || actors[a].actorType == 12)
                            && GfxUtil.rectsOverlap(actors[a].getFrameBounds(1), mech.getFrameBounds(2))) {
                        return mech;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Key 3: a switch where one of the actors stands opens the mechanism screen.
     */
    public static boolean isTriggered(Actor2[] actors) {
        MechanismControl mech = findAt(actors, (byte) 1);
        if (mech == null) {
            return false;
        }
        current = mech;
        // The screen opens on the switch's present state, so confirming without stepping sets the
        // same state again.
        choice = SaveManager.mechStates[mech.index];
        touchZone = 0;
        GameCanvas.instance.gameScreen.subState = 3;
        return true;
    }

    /**
     * Whether the player stands at a switch (the marker over him shows it).
     */
    public static boolean hasActiveMechanism() {
        return findAt(new Actor2[]{SaveManager.player}, (byte) 1) != null;
    }

    /**
     * A shot ends on the mechanism's blocking rects in its present state.
     */
    public static boolean hitsProjectile(MechanismControl mech, Projectile shot, short[] rect) {
        return Projectile.intersects(shot, rect, mech.getFrameBounds(1));
    }

    /**
     * Plays the animations and sets each plate by what stands on it.
     */
    public static void update(Actor2[] actors) {
        for (int k = 0; CharacterManager.sceneMechanisms != null && k < CharacterManager.sceneMechanisms.length; k++) {
            MechanismControl mech = CharacterManager.sceneMechanisms[k];
            // Every mechanism plays on each update, whatever its kind.
            mech.sprite.nextFrame(true);
            if (kinds[mech.index] == 2) {
                byte state = 0;
                for (int a = 0; actors != null && a < actors.length; a++) {
                    // Only visible actors of type 1 or 12 press a plate or reach a switch, the
                    // same test findAt uses.
                    if (actors[a] != null && actors[a].visible && (actors[a].actorType == 1 || actors[a].actorType == 12)
                            && GfxUtil.rectsOverlap(actors[a].getFrameBounds(1), mech.getFrameBounds(2))) {
                        state = 1;
                        break;
                    }
                }
                // Only a change calls operate, since operate puts the animation back to frame 0
                // and would otherwise restart it every update while something stands on the plate.
                if (SaveManager.mechStates[mech.index] != state) {
                    operate(mechIds[mech.index], state);
                }
            }
        }
    }

    // The screen's box: x, y, w, h, centred.
    private static int[] box() {
        // For example, a 240-pixel screen gives w = 180 and x = 30.
        int w = GameCanvas.instance.screenWidth * 3 / 4;
        int h = MathUtil.lineHeight * 4 + 20;
        return new int[]{(GameCanvas.instance.screenWidth - w) / 2, (GameCanvas.instance.screenHeight - h) / 2, w, h};
    }

    /**
     * The mechanism screen: the switch's name and the state picked, between arrows.
     */
    public static void drawMechanism(Graphics g) {
        if (current != null) {
            int[] b = box();
            GfxUtil.drawPanel(g, 3, b[0], b[1], b[2], b[3]);
            int cx = b[0] + b[2] / 2;
            GfxUtil.drawText(g, names[current.index], cx, b[1] + 10, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
            String[] labels = stateNames[current.index];
            // With no state names, or a choice outside them, the state number is shown.
            String label = labels != null && choice >= 0 && choice < labels.length ? labels[choice] : String.valueOf(choice);
            GfxUtil.drawText(g, "<  " + label + "  >", cx, b[1] + 10 + MathUtil.lineHeight * 3 / 2, 16776960, 0, Graphics.TOP | Graphics.HCENTER);
            GfxUtil.drawText(g, "OK", b[0] + 6, b[1] + b[3] - 6, 16777215, 0, Graphics.BOTTOM | Graphics.LEFT);
            GfxUtil.drawText(g, "Batal", b[0] + b[2] - 6, b[1] + b[3] - 6, 16777215, 0, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Left/up and right/down step through the states, fire or the left soft key sets the one shown,
     * the right soft key leaves it as it was.
     */
    public static void handleKey(int key) {
        if (current == null) {
            return;
        }
        if (key == 2 || key == 1) {
            step(-1);
        } else if (key == 5 || key == 6) {
            step(1);
        } else if (key == 8 || key == KeyMap.softLeftCode) {
            // This sets the state even when the choice equals the present one, and that restarts
            // its animation at frame 0.
            operate(mechIds[current.index], choice);
            close();
        } else if (key == KeyMap.softRightCode) {
            close();
        }
    }

    private static void step(int delta) {
        String[] labels = stateNames[current.index];
        int count = labels == null ? 2 : labels.length;
        // Adding count before the modulo keeps the left side non-negative, because Java's % keeps
        // the sign of the dividend. With 3 states, stepping left from 0 gives (0 - 1 + 3) % 3 = 2,
        // so the choice wraps to the last state. A switch without state names steps between 0 and
        // 1.
        choice = (byte) ((choice + delta + count) % count);
    }

    private static void close() {
        current = null;
        GameCanvas.instance.gameScreen.subState = 0;
    }

    /**
     * A touch on the screen's left or right third steps the state, on its middle sets it, outside it
     * leaves; it acts when the touch is lifted.
     */
    public static void pointerPressed(int x, int y) {
        int[] b = box();
        // Edges count as inside the box. A touch outside it is taken as the right soft key, which
        // leaves the state as it was.
        if (x < b[0] || x > b[0] + b[2] || y < b[1] || y > b[1] + b[3]) {
            touchZone = 3;
        } else if (x < b[0] + b[2] / 3) {
            touchZone = -1;
        } else if (x > b[0] + b[2] * 2 / 3) {
            touchZone = 1;
        } else {
            touchZone = 2;
        }
    }

    public static void pointerReleased() {
        if (touchZone == -1) {
            handleKey(2);
        } else if (touchZone == 1) {
            handleKey(5);
        } else if (touchZone == 2) {
            handleKey(8);
        } else if (touchZone == 3) {
            handleKey(KeyMap.softRightCode);
        }
        // The zone is cleared after each release, so a release without a new press does nothing.
        touchZone = 0;
    }
}
