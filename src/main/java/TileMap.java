import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scene's map: two layers of tiles cut from one tile sheet, drawn under the actors, and numbered
 * layers of rects (x, y, w, h in map pixels) that the callers ask by number: 1 the walls that stop
 * walking (also drawn on the minimap), 4 black blocks, 5 walls drawn black, 6 boxes that stop shots
 * by angle, 7 walls that stop shots and blows. The file format is in README.
 */
public final class TileMap {
    private static final int LAYER_COUNT = 10;
    private static final int[] debugColors = {16777215, 16711680, 65280, 255, 16776960, 16711935, 65535,
            16744448, 8421504, 0};
    // Map size in pixels.
    public short width;
    public short height;
    private String folder;
    private String sheetName;
    private Image sheet;
    private short tileSize;
    private short[][] bottom;
    private short[][] top;
    private short[][] layers = new short[LAYER_COUNT][];
    private short viewX;
    private short viewY;
    private short viewWidth;
    private short viewHeight;

    /**
     * Reads the map file; false when it is missing.
     */
    public final boolean load(String path) {
        String text = MathUtil.readText(path, true);
        if (text == null) {
            return false;
        }
        // Keeps the trailing '/'; a path without one gives "", so the sheet is looked up from dir
        // alone.
        folder = path.substring(0, path.lastIndexOf('/') + 1);
        tileSize = MathUtil.getShort(text, "tileSize");
        // Cast to short: a map wider or taller than 32767 pixels wraps.
        width = (short) (MathUtil.getShort(text, "columns") * tileSize);
        height = (short) (MathUtil.getShort(text, "rows") * tileSize);
        sheetName = MathUtil.getString(text, "tiles");
        bottom = MathUtil.readShortRows(text, "bottom:", "bottomEnd", null);
        top = MathUtil.readShortRows(text, "top:", "topEnd", null);
        for (int n = 0; n < LAYER_COUNT; n++) {
            // Each layer's rows are run together into one array, four shorts per rect; the rows
            // need not hold whole rects.
            short[][] rows = MathUtil.readShortRows(text, "layer" + n + ":", "layer" + n + "End", null);
            for (int i = 0; rows != null && i < rows.length; i++) {
                for (int j = 0; j < rows[i].length; j++) {
                    layers[n] = MathUtil.append(layers[n], rows[i][j]);
                }
            }
        }
        return true;
    }

    /**
     * Loads the tile sheet from the folder dir beside the map file.
     */
    public final void loadImages(String dir, int mode) {
        if (sheetName != null) {
            sheet = GfxUtil.loadImage((Image) null, folder + dir + "/" + sheetName, mode, true);
        }
    }

    public final void setView(int x, int y, int width, int height) {
        viewX = (short) x;
        viewY = (short) y;
        viewWidth = (short) width;
        viewHeight = (short) height;
    }

    public final void drawBottom(Graphics g, int x, int y) {
        drawTiles(g, bottom, x, y);
    }

    public final void drawTop(Graphics g, int x, int y) {
        drawTiles(g, top, x, y);
    }

    // Tile k (from 1) is cell k-1 of the sheet, counted along its rows; 0 is none. Only the tiles
    // in the view are drawn (a view may start left of or above the map: centerCamera).
    private void drawTiles(Graphics g, short[][] tiles, int x, int y) {
        if (tiles == null || sheet == null || tileSize <= 0) {
            return;
        }
        // Division rounds toward zero, so a view above the map gives row 0 after the clamp.
        // Example: a tile size of 16 and viewY of -20 give -1, which becomes 0.
        int firstRow = Math.max(0, viewY / tileSize);
        // Inclusive: viewY 0, a view height of 160 and a tile size of 16 give rows 0 to 9.
        int lastRow = (viewY + viewHeight - 1) / tileSize;
        int firstColumn = Math.max(0, viewX / tileSize);
        int lastColumn = (viewX + viewWidth - 1) / tileSize;
        for (int r = firstRow; r <= lastRow && r < tiles.length; r++) {
            // Checked per row, so short rows and a view past the map edge are cut off.
            for (int c = firstColumn; c <= lastColumn && c < tiles[r].length; c++) {
                if (tiles[r][c] > 0) {
                    MathUtil.drawImageFrame(g, sheet, tileSize, tileSize, tiles[r][c] - 1,
                            x + c * tileSize - viewX, y + r * tileSize - viewY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Outlines of the rect layers, one colour per layer, in map coordinates.
     */
    public final void drawDebug(Graphics g) {
        for (int n = 0; n < LAYER_COUNT; n++) {
            g.setColor(debugColors[n]);
            // Stopping at length - 3 leaves out a trailing incomplete rect.
            for (int i = 0; layers[n] != null && i < layers[n].length - 3; i += 4) {
                g.drawRect(layers[n][i], layers[n][i + 1], layers[n][i + 2], layers[n][i + 3]);
            }
        }
    }

    /**
     * The rects of layer n, four shorts each, or null when the map has none.
     */
    public final short[] getLayerRects(int n) {
        // An out-of-range n gives null, which collides treats as no walls.
        return n >= 0 && n < LAYER_COUNT ? layers[n] : null;
    }

    /**
     * Whether a rect of rects (four shorts each) meets a rect of layer n; edges count.
     */
    public final boolean collides(short[] rects, int n) {
        short[] walls = getLayerRects(n);
        for (int i = 0; rects != null && walls != null && i < rects.length - 3; i += 4) {
            for (int j = 0; j < walls.length - 3; j += 4) {
                if (MathUtil.intersects(rects[i], rects[i + 1], rects[i + 2], rects[i + 3], walls[j], walls[j + 1],
                        walls[j + 2], walls[j + 3])) {
                    return true;
                }
            }
        }
        return false;
    }
}
