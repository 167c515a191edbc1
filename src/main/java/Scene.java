import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The objects of the current scene (CharacterManager.game): the actors (player, NPCs, enemies,
 * pickups, shots, props, mechanisms) and the building, the props of the scene's building file,
 * each a Sprite placed at a point. Drawing goes by layers: back pieces lie under every actor, front
 * pieces are sorted with the actors by their foot y, overlay pieces lie over every actor.
 */
public final class Scene {
    // Rect type that marks the glass of a mirror prop in its .av (Sprite.draw).
    public static final int MIRROR_GLASS = 5;
    /**
     * Layer values, the fourth field (index 3) of a piece.
     */
    private static final short LAYER_BACK = 0;
    private static final short LAYER_FRONT = 1;
    private static final short LAYER_OVERLAY = 2;
    // Stage seen in a mirror: mirrorFrom[i] is shown as mirrorTo[i].
    private static int[] mirrorFrom;
    private static int[] mirrorTo;

    public Actor2[] actors = new Actor2[0];
    // The building's sprites, and the pieces shown in this phase: {sprite, x, y, layer, event,
    // phases...}, sorted by y.
    public Sprite[] sprites;
    public short[][] shownPieces;
    private short[][] pieces;
    private Actor2[] drawOrder = new Actor2[0];
    private Player player;
    private int phase;
    private int[] finished;
    private short viewX;
    private short viewY;
    private short viewWidth;
    private short viewHeight;

    public static void setMirrorTable(int[] from, int[] to) {
        mirrorFrom = from;
        mirrorTo = to;
    }

    /**
     * The stage a mirror shows for an actor in this stage; a stage the table lacks stays itself.
     */
    public static int mirroredStage(int stage) {
        // The bounds check covers both arrays, so with no table, or with tables of unequal length,
        // an unmatched stage comes back as itself.
        for (int i = 0; mirrorFrom != null && i < mirrorFrom.length && i < mirrorTo.length; i++) {
            if (mirrorFrom[i] == stage) {
                return mirrorTo[i];
            }
        }
        return stage;
    }

    /**
     * Sorts in place by posY: ascending for order 0 (painting order, the lower on screen drawn
     * later), else descending (a mirror draws the image deepest in the glass first).
     */
    public static void sortByDepth(Actor2[] list, int order) {
        for (int i = 1; list != null && i < list.length; i++) {
            Actor2 actor = list[i];
            int j = i - 1;
            // The strict comparisons leave actors with equal posY in their present order, so two
            // actors on one line do not swap from frame to frame.
            while (j >= 0 && (order == 0 ? list[j].posY > actor.posY : list[j].posY < actor.posY)) {
                list[j + 1] = list[j];
                j--;
            }
            list[j + 1] = actor;
        }
    }

    public final void addActor(Actor2 actor) {
        addActors(new Actor2[]{actor});
    }

    public final void addActors(Actor2[] list) {
        // A new array is built each time; setActors then copies it into drawOrder.
        Actor2[] grown = new Actor2[actors.length + list.length];
        System.arraycopy(actors, 0, grown, 0, actors.length);
        System.arraycopy(list, 0, grown, actors.length, list.length);
        setActors(grown);
    }

    /**
     * An actor that is not in the scene is ignored.
     */
    public final void removeActor(Actor2 actor) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] == actor) {
                // Only the first match is removed; an actor added twice stays once.
                Actor2[] shrunk = new Actor2[actors.length - 1];
                System.arraycopy(actors, 0, shrunk, 0, i);
                System.arraycopy(actors, i + 1, shrunk, i, shrunk.length - i);
                setActors(shrunk);
                return;
            }
        }
    }

    public final void setActors(Actor2[] list) {
        actors = list;
        refresh();
    }

    /**
     * Takes the actors into the drawing order; drawFront sorts it on every frame.
     */
    public final void refresh() {
        // A copy, so sorting the draw order on every frame never reorders actors.
        drawOrder = new Actor2[actors.length];
        System.arraycopy(actors, 0, drawOrder, 0, actors.length);
    }

    public final void setPlayer(Player player) {
        this.player = player;
    }

    public final void setViewport(int x, int y, int width, int height) {
        viewX = (short) x;
        viewY = (short) y;
        viewWidth = (short) width;
        viewHeight = (short) height;
    }

    /**
     * Steps the animated sprites of the building one frame.
     */
    public final void update() {
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            sprites[i].refreshActor();
        }
    }

    public final void drawBack(Graphics g, int x, int y) {
        // Undone by the exact inverse translate below, so the caller's origin is the same after
        // the call.
        g.translate(x - viewX, y - viewY);
        for (int k = 0; shownPieces != null && k < shownPieces.length; k++) {
            if (shownPieces[k][3] == LAYER_BACK) {
                drawPiece(g, shownPieces[k]);
            }
        }
        g.translate(viewX - x, viewY - y);
    }

    /**
     * Actors and front pieces by their foot y, so the lower one on screen covers the other; a piece
     * is drawn before an actor standing on its line.
     */
    public final void drawFront(Graphics g, int x, int y) {
        g.translate(x - viewX, y - viewY);
        sortByDepth(drawOrder, 0);
        int k = 0;
        // i runs one past the last actor so that the front pieces lower than every actor are still
        // drawn, after the last actor.
        for (int i = 0; i <= drawOrder.length; i++) {
            // The merge needs shownPieces in ascending y: loadBuilding keeps pieces sorted and
            // selectPieces keeps their order. With <=, a piece on an actor's line goes first.
            while (shownPieces != null && k < shownPieces.length
                    && (i == drawOrder.length || shownPieces[k][2] <= drawOrder[i].posY)) {
                if (shownPieces[k][3] == LAYER_FRONT) {
                    drawPiece(g, shownPieces[k]);
                }
                // k moves past pieces of every layer, so back and overlay pieces are skipped here
                // and do not hold up the merge.
                k++;
            }
            if (i < drawOrder.length && drawOrder[i].visible) {
                drawOrder[i].paint(g);
            }
        }
        g.translate(viewX - x, viewY - y);
    }

    /**
     * An overlay piece whose box holds the player's foot point is left out, so he is not lost
     * under a roof.
     */
    public final void drawOverlay(Graphics g, int x, int y) {
        g.translate(x - viewX, y - viewY);
        for (int k = 0; shownPieces != null && k < shownPieces.length; k++) {
            if (shownPieces[k][3] == LAYER_OVERLAY) {
                short[] bounds = sprites[shownPieces[k][0]].getBounds();
                // The player's foot is tested as a zero-size rect at posX, posY; with no player or
                // no sprite box the piece is always drawn.
                if (player == null || bounds == null || !MathUtil.intersects(shownPieces[k][1] + bounds[0],
                        shownPieces[k][2] + bounds[1], bounds[2], bounds[3], player.posX, player.posY, 0, 0)) {
                    drawPiece(g, shownPieces[k]);
                }
            }
        }
        g.translate(viewX - x, viewY - y);
    }

    // A piece whose sprite box lies outside the viewport is not drawn.
    private void drawPiece(Graphics g, short[] piece) {
        Sprite sprite = sprites[piece[0]];
        short[] bounds = sprite.getBounds();
        // A sprite without a box is always drawn; the box is relative to the piece's point.
        if (bounds == null || MathUtil.intersects(piece[1] + bounds[0], piece[2] + bounds[1], bounds[2], bounds[3],
                viewX, viewY, viewWidth, viewHeight)) {
            sprite.draw(g, piece[1], piece[2]);
        }
    }

    /**
     * Outlines of the actors' rects and of the pieces' hit boxes, in map coordinates.
     */
    public final void drawDebug(Graphics g) {
        for (int i = 0; i < actors.length; i++) {
            actors[i].paintOverlay(g);
        }
        for (int k = 0; shownPieces != null && k < shownPieces.length; k++) {
            sprites[shownPieces[k][0]].drawHitBoxes(g, shownPieces[k][1], shownPieces[k][2]);
        }
    }

    /**
     * Whether rect meets a box of this type of a piece of the building (1 is the boxes that stop
     * walking).
     */
    public final boolean collidesWithScene(short[] rect, int type) {
        for (int k = 0; shownPieces != null && k < shownPieces.length; k++) {
            // The first overlapping piece ends the search.
            if (GfxUtil.rectsOverlap(rect, sprites[shownPieces[k][0]].getTransformedHitBoxes(shownPieces[k][1],
                    shownPieces[k][2], type))) {
                return true;
            }
        }
        return false;
    }

    public final void setPhase(int phase) {
        this.phase = phase;
        selectPieces();
    }

    public final void setFinished(int[] finished) {
        this.finished = finished;
        selectPieces();
    }

    /**
     * Reads the building file (format in README): its sprites, a .av from spriteDir (part images
     * from the pics folder beside it) or an image from picsDir, and the pieces placed with them.
     */
    public final void loadBuilding(String file, String spriteDir, String picsDir) {
        String text = MathUtil.readText(file, true);
        String[][] spriteRows = MathUtil.parseTable(text, "sprite:", "spriteEnd", null, "\t");
        String[][] pieceRows = MathUtil.parseTable(text, "piece:", "pieceEnd", null, "\t");
        sprites = spriteRows != null ? new Sprite[spriteRows.length] : null;
        pieces = null;
        for (int i = 0; spriteRows != null && i < spriteRows.length; i++) {
            short[] boxes = null;
            // A missing column or "0" gives a sprite without hit boxes.
            if (spriteRows[i][1] != null && !spriteRows[i][1].equals("0")) {
                boxes = MathUtil.splitShorts(spriteRows[i][1], ",");
            }
            if (spriteRows[i][0].endsWith(".av")) {
                Animation animation = GfxUtil.loadAnimation((Animation) null, spriteDir + spriteRows[i][0], 0, true);
                sprites[i] = new Sprite(animation, boxes);
            } else {
                Image image = GfxUtil.loadImage((Image) null, picsDir + "/" + spriteRows[i][0], 0, true);
                sprites[i] = new Sprite(image, boxes);
            }
        }
        // A row is {sprite, x, y, layer, event} and then its phases ("0" gives none).
        for (int i = 0; pieceRows != null && i < pieceRows.length; i++) {
            // The file has phases in column 4 and the event in column 5; the piece stores the
            // event at index 4 so its phases can follow from 5.
            short[] piece = new short[]{MathUtil.parseShort(pieceRows[i][0]), MathUtil.parseShort(pieceRows[i][1]),
                    MathUtil.parseShort(pieceRows[i][2]), MathUtil.parseShort(pieceRows[i][3]),
                    MathUtil.parseShort(pieceRows[i][5])};
            short[] phases = MathUtil.splitShorts(pieceRows[i][4], ",");
            for (int j = 0; phases != null && j < phases.length; j++) {
                // Phase 0 entries are dropped, so a row of "0" keeps length 5 and shows in every
                // phase.
                if (phases[j] != 0) {
                    piece = MathUtil.append(piece, phases[j]);
                }
            }
            int j = pieces != null ? pieces.length : 0;
            pieces = MathUtil.append(pieces, piece);
            // Insertion keeps pieces in ascending y; the strict > keeps file order among pieces of
            // equal y, which is then their drawing order.
            while (j > 0 && pieces[j - 1][2] > piece[2]) {
                pieces[j] = pieces[j - 1];
                j--;
            }
            pieces[j] = piece;
        }
        selectPieces();
    }

    /**
     * Keeps the pieces of this phase whose event holds: 0 always, id > 0 once that event is
     * finished, id < 0 while event -id is not.
     */
    private void selectPieces() {
        // Rebuilt from all pieces whenever the phase, the finished events or the building change.
        // The rows are shared with pieces, not copied.
        shownPieces = null;
        for (int i = 0; pieces != null && i < pieces.length; i++) {
            short event = pieces[i][4];
            boolean shown = event == 0 || (event > 0 ? MathUtil.contains(finished, event)
                    : !MathUtil.contains(finished, -event));
            // With a phase list, the piece shows only when one entry equals the current phase.
            if (shown && pieces[i].length > 5) {
                shown = false;
                for (int j = 5; j < pieces[i].length; j++) {
                    if (pieces[i][j] == phase) {
                        shown = true;
                    }
                }
            }
            if (shown) {
                shownPieces = MathUtil.append(shownPieces, pieces[i]);
            }
        }
    }
}
