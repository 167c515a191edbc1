import javax.microedition.lcdui.Graphics;

/**
 * A prop of the scene (kind tag 12), placed by a row of /data/prop.txt. actionKeys lists what it
 * takes: 1 the player grabs it with key 3 and pushes or pulls it, 2 shots break it, 3 blows break
 * it. Its animation stage is its status: 0 whole, 1 broken (the break plays once). The props of the
 * current scene are CharacterManager.sceneUnits, and while the player holds one it is
 * sceneUnits[activeIndex].
 */
public final class BattleUnit extends Actor2 {
    // Step of the player and the prop while pushing or pulling.
    public static byte pushStep = 2;
    // The two directions the held prop moves in: the player's facing and its opposite.
    public static byte[] moveDirs;
    // The direction that pulls: away from the prop.
    public static byte pullDir;
    /**
     * Minus one while nothing is held. Otherwise it indexes CharacterManager.sceneUnits, so it is
     * only meaningful between use taking hold and reset.
     */
    public static short activeIndex = -1;
    private static boolean holding;
    private static Player player;
    private static Animation marker;
    private static short[] sceneIds;
    private static short[] xs;
    private static short[] ys;
    private static String[] files;
    private static short[][] actionLists;
    public short[] actionKeys;

    private BattleUnit(int row) {
        this.actorType = 12;
        this.actorId = SaveManager.nextId();
        this.actionKeys = actionLists[row];
        this.sprite = GfxUtil.loadAnimation((Animation) null, "/sprite/" + files[row], 1, true);
        this.sprite.setStage(0);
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
     * The y of the target marker: 5 pixels over the top of the prop.
     */
    public final short getMarkerY() {
        // Example: posY 100 and a bounds top of -40 put the marker at y 55.
        return (short) (this.posY + this.sprite.getBounds()[1] - 5);
    }

    public final boolean hasStatus(byte status) {
        return this.sprite.getStage() == status;
    }

    /**
     * Reads the props of every scene once: scene, x, y, animation under /sprite/, actions.
     */
    public static void init() {
        // The table is read once; later calls keep it. Each row needs five cells. A missing file
        // or section gives zero props.
        if (sceneIds == null) {
            String[][] rows = MathUtil.parseTable(MathUtil.readText("/data/prop.txt", true), "prop:", "propEnd", null, "\t");
            int n = rows == null ? 0 : rows.length;
            sceneIds = new short[n];
            xs = new short[n];
            ys = new short[n];
            files = new String[n];
            actionLists = new short[n][];
            for (int i = 0; i < n; i++) {
                sceneIds[i] = MathUtil.parseShort(rows[i][0]);
                xs[i] = MathUtil.parseShort(rows[i][1]);
                ys[i] = MathUtil.parseShort(rows[i][2]);
                files[i] = rows[i][3];
                actionLists[i] = MathUtil.splitShorts(rows[i][4], ",");
            }
        }
    }

    public static void loadResources() {
        marker = GfxUtil.loadAnimation((Animation) null, "/battle/pro_button_3.av", 1, true);
    }

    public static void bindPlayer(Player p) {
        player = p;
    }

    public static void reset() {
        holding = false;
        activeIndex = -1;
        moveDirs = null;
    }

    public static void loadScene(short sceneId) {
        BattleUnit[] units = null;
        for (int i = 0; i < sceneIds.length; i++) {
            if (sceneIds[i] == sceneId) {
                // Needs init to have run, since sceneIds is read above. Every prop of the scene is
                // also added to the game's actors.
                BattleUnit unit = new BattleUnit(i);
                BattleUnit[] grown = new BattleUnit[units == null ? 1 : units.length + 1];
                if (units != null) {
                    System.arraycopy(units, 0, grown, 0, units.length);
                }
                grown[grown.length - 1] = unit;
                units = grown;
                CharacterManager.game.addActor(unit);
            }
        }
        // When no row matches the scene, this stores null rather than an empty array, so every
        // reader of sceneUnits tests for null first.
        CharacterManager.sceneUnits = units;
    }

    /**
     * Whether the player holds a prop (he then pushes and pulls it instead of walking).
     */
    public static boolean isHolding() {
        return holding;
    }

    /**
     * Key 3 (or 8 while holding): lets go of the held prop, or takes hold of the whole pushable prop
     * just ahead of the player. False when there is none.
     */
    public static boolean use(Player p) {
        // While holding, key 3 always lets go and returns true, whatever is ahead.
        if (holding) {
            reset();
            p.setAnim((byte) 0);
            return true;
        }
        short index = findAhead(p);
        if (index < 0) {
            return false;
        }
        activeIndex = index;
        // Facings pair up as 2k and 2k+1, and this swaps within the pair: facing 2 gives 3, facing
        // 1 gives 0.
        pullDir = (byte) (p.facing % 2 == 0 ? p.facing + 1 : p.facing - 1);
        moveDirs = new byte[]{p.facing, pullDir};
        holding = true;
        p.setAnim((byte) 6);
        return true;
    }

    // The first whole pushable prop that the player's box one step ahead touches; the player must
    // face straight (0 to 3).
    private static short findAhead(Player p) {
        // Facings above 3 never take hold of anything.
        if (p.facing > 3) {
            return -1;
        }
        short[] ahead = p.getMoveRect();
        for (short i = 0; CharacterManager.sceneUnits != null && i < CharacterManager.sceneUnits.length; i++) {
            BattleUnit unit = CharacterManager.sceneUnits[i];
            // A prop is taken only if it lists action 1, is whole (stage 0), and its body box
            // (type 1) meets the rect one step ahead. The first such prop in array order wins.
            if (MathUtil.contains(unit.actionKeys, 1) && unit.hasStatus((byte) 0) && GfxUtil.rectsOverlap(ahead, unit.getFrameBounds(1))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the held prop one step in dir: before the player's step when pushing, after it when
     * pulling.
     */
    public static void moveHeld(byte dir) {
        int[] step = stepOf(dir);
        // Requires holding. With activeIndex at -1 this index is out of range.
        BattleUnit unit = CharacterManager.sceneUnits[activeIndex];
        BattleActor.moveUnit(unit, step[0], step[1], false);
    }

    // One step of pushStep in direction dir, as BattleActor.applyMove takes it.
    private static int[] stepOf(byte dir) {
        long[] orbit = GfxUtil.polarToFixed(GfxUtil.angleOfDirection(dir), pushStep);
        return new int[]{FixedMath.toInt(orbit[0]), FixedMath.toInt(orbit[1])};
    }

    /**
     * True when the player cannot step back in dir (the held prop does not count).
     */
    public static boolean canPull(byte dir, BattleUnit unit, Player p) {
        int[] step = stepOf(dir);
        return BattleActor.checkCollisionExcept(p, new Actor2[]{unit}, p.getFrameBounds(1), step[0], step[1]);
    }

    /**
     * True when the prop cannot move a step in dir (the player does not count).
     */
    public static boolean canPush(byte dir, Player p, BattleUnit unit) {
        int[] step = stepOf(dir);
        return BattleActor.checkCollisionExcept(unit, new Actor2[]{p}, unit.getFrameBounds(1), step[0], step[1]);
    }

    /**
     * A blow (the attack box of a melee frame) breaks a whole prop that takes blows.
     */
    public static void applyHit(BattleUnit unit, short[] rect) {
        if (MathUtil.contains(unit.actionKeys, 3) && unit.hasStatus((byte) 0) && GfxUtil.rectsOverlap(unit.getFrameBounds(2), rect)) {
            unit.breakUp();
        }
    }

    /**
     * A whole prop stops a shot that meets its hurt box, and breaks when it takes shots.
     */
    public static boolean collidesWith(BattleUnit unit, short[] rect) {
        if (unit.hasStatus((byte) 0) && GfxUtil.rectsOverlap(unit.getFrameBounds(2), rect)) {
            if (MathUtil.contains(unit.actionKeys, 2)) {
                unit.breakUp();
            }
            return true;
        }
        return false;
    }

    private void breakUp() {
        // Letting go first keeps activeIndex from pointing at a prop that is no longer whole. It
        // also returns the player from the holding animation to state 0.
        if (holding && CharacterManager.sceneUnits[activeIndex] == this) {
            reset();
            player.setAnim((byte) 0);
        }
        this.sprite.setStage(1);
        this.sprite.setFrame(0);
    }

    /**
     * Animates the props (a break plays once) and lets go of the held prop once the player leaves
     * the push and pull states, e.g. when hit.
     */
    public static void update() {
        for (int i = 0; CharacterManager.sceneUnits != null && i < CharacterManager.sceneUnits.length; i++) {
            BattleUnit unit = CharacterManager.sceneUnits[i];
            // A whole prop loops its animation. A broken one is passed false, so its break plays
            // once.
            unit.sprite.nextFrame(unit.hasStatus((byte) 0));
        }
        // Player states 6 to 9 count as holding. Any other state, such as being hit, drops the
        // prop here, although the player's animation is left as it is.
        if (holding && (player.animState < 6 || player.animState > 9)) {
            reset();
        }
    }

    /**
     * The marker over the prop that key 3 would take hold of.
     */
    public static void paint(Graphics g, int cameraX, int cameraY) {
        if (!holding && player != null && marker != null) {
            short index = findAhead(player);
            if (index >= 0) {
                // The marker is placed in world coordinates, so the camera offset is applied here
                // and undone below.
                g.translate(-cameraX, -cameraY);
                marker.setPosition(CharacterManager.sceneUnits[index].posX, CharacterManager.sceneUnits[index].getMarkerY());
                marker.paint(g);
                // The marker animates at half the game's frame rate.
                if (GameCanvas.instance.frameCounter % 2 == 0) {
                    marker.nextFrame(true);
                }
                g.translate(cameraX, cameraY);
            }
        }
    }
}
