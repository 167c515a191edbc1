/*
 * Plays a full-screen black screen transition in one of four randomly chosen patterns: sliding
 * bars, growing squares, widening vertical strips or staggered horizontal bands. start begins the
 * covering phase and reverse begins the revealing phase. paint draws one frame and advances
 * progress each time it is called. isFinished reports true once the current phase ends, so a
 * caller runs start, paints until finished, swaps what is behind, then calls reverse and paints
 * again. All frame state sits in progress, with cellSize as the step unit for three of the styles.
 */
import javax.microedition.lcdui.Graphics;

public final class TransitionEffect
{
    /**
     * One of the four STYLE_ values, chosen again on each start.
     */
    private byte                 style;
    private static byte          STYLE_BARS     = 0;
    private static byte          STYLE_SQUARES  = 1;
    private static byte          STYLE_STRIPS   = 2;
    private static byte          STYLE_BANDS    = 3;
    private short                screenWidth;
    private short                screenHeight;
    /**
     * revealing and covering are the two phases; paint sets the active one false when it ends.
     */
    private boolean              revealing;
    private boolean              covering;
    /**
     * Per-style frame position: an x offset for bars, a square side for squares, a strip width for
     * strips and a band height for bands.
     */
    private int                  progress;
    /**
     * Square and strip size in pixels. Strips and bands also finish once progress reaches cellSize
     * + 6.
     */
    private int                  cellSize;

    public TransitionEffect() {
        this.cellSize = 30;
        this.screenWidth = GameCanvas.instance.screenWidth;
        this.screenHeight = GameCanvas.instance.screenHeight;
    }

    /**
     * Picks the style with GfxUtil.randomInRange(0, 3) and enters the covering phase.
     */
    public final void start() {
        this.style = (byte)GfxUtil.randomInRange(0, 3);
        this.revealing = false;
        this.covering = true;
        if (this.style == TransitionEffect.STYLE_BARS) {
            // Bars start one screen width off the left edge and slide in.
            this.progress = -this.screenWidth;
        }
        else {
            this.progress = 0;
        }
    }

    /**
     * Bars restart at x 0 and squares start at full size. Strips and bands keep progress, which
     * their covering phase left at 0.
     */
    public final void reverse() {
        this.revealing = true;
        this.covering = false;
        if (this.style == TransitionEffect.STYLE_BARS) {
            this.progress = 0;
        }
        else if (this.style == TransitionEffect.STYLE_SQUARES) {
            this.progress = this.cellSize;
        }
    }

    public final boolean isFinished() {
        return !this.revealing && !this.covering;
    }

    /**
     * Draws in black and advances one step. Each frame must be drawn over the scene because only
     * the black parts are painted.
     */
    public final void paint(final Graphics graphics) {
        graphics.setColor(0);
        if (this.style == TransitionEffect.STYLE_BARS) {
            if (this.revealing) {
                // Thin bars of width 4, 8, 12 and 16, spaced 20 apart, trail a solid block
                // starting at progress + 80. Each frame moves all of them 20 pixels right, and the
                // reveal ends once progress passes the screen width.
                graphics.fillRect(this.progress, 0, 4, this.screenHeight);
                graphics.fillRect(this.progress + 20, 0, 8, this.screenHeight);
                graphics.fillRect(this.progress + 40, 0, 12, this.screenHeight);
                graphics.fillRect(this.progress + 60, 0, 16, this.screenHeight);
                graphics.fillRect(this.progress + 80, 0, this.screenWidth, this.screenHeight);
                this.progress += 20;
                if (this.progress > this.screenWidth) {
                    this.revealing = false;
                }
            }
            else if (this.covering) {
                // Covering ends on the frame after progress reaches 0. That frame still paints the
                // full block at x 0, so the screen ends fully black.
                if (this.progress >= 0) {
                    this.covering = false;
                }
                graphics.fillRect(this.progress, 0, 4, this.screenHeight);
                graphics.fillRect(this.progress + 20, 0, 8, this.screenHeight);
                graphics.fillRect(this.progress + 40, 0, 12, this.screenHeight);
                graphics.fillRect(this.progress + 60, 0, 16, this.screenHeight);
                graphics.fillRect(this.progress, 0, this.screenWidth, this.screenHeight);
                // Bars narrowing from 16 to 4 run off the leading right edge of the solid block.
                graphics.fillRect(this.progress + this.screenWidth + 20 - 16, 0, 16, this.screenHeight);
                graphics.fillRect(this.progress + this.screenWidth + 40 - 12, 0, 12, this.screenHeight);
                graphics.fillRect(this.progress + this.screenWidth + 60 - 8, 0, 8, this.screenHeight);
                graphics.fillRect(this.progress + this.screenWidth + 80 - 4, 0, 4, this.screenHeight);
                // The last step is clamped to 0. With a width of 250, progress goes -250, -230 …
                // -10, then 0 instead of 10.
                if (this.progress + 20 > 0) {
                    this.progress = 0;
                }
                else {
                    this.progress += 20;
                }
            }
        }
        else if (this.style == TransitionEffect.STYLE_SQUARES) {
            // One extra column and row cover a partial last cell: a 240 by 320 screen gives 9
            // columns and 11 rows of 30-pixel cells.
            byte columns = (byte)(this.screenWidth / this.cellSize + 1);
            byte rows = (byte)(this.screenHeight / this.cellSize + 1);
            if (this.revealing) {
                for (int col = 0; col < columns; ++col) {
                    for (int row = 0; row < rows; ++row) {
                        graphics.fillRect(col * this.cellSize, row * this.cellSize, this.progress, this.progress);
                    }
                }
                // Squares shrink 3 pixels a frame, and the reveal ends once the side drops below
                // 0.
                this.progress -= 3;
                if (this.progress < 0) {
                    this.revealing = false;
                }
            }
            else if (this.covering) {
                for (int col = 0; col < columns; ++col) {
                    for (int row = 0; row < rows; ++row) {
                        graphics.fillRect(col * this.cellSize, row * this.cellSize, this.progress, this.progress);
                    }
                }
                this.progress += 3;
                // Covering ends once squares grow past cellSize, which fills each cell, and
                // progress resets for the next use.
                if (this.progress > this.cellSize) {
                    this.covering = false;
                    this.progress = 0;
                }
            }
        }
        else if (this.style == TransitionEffect.STYLE_STRIPS) {
            // Ceiling of width over cellSize: 240 gives 8 strips and 250 gives 9.
            int stripCount = this.screenWidth / this.cellSize;
            if (this.screenWidth % this.cellSize != 0) {
                ++stripCount;
            }
            if (this.revealing) {
                for (int strip = 0; strip < stripCount; ++strip) {
                    // Each strip narrows by 3 pixels a frame. Once progress passes cellSize the
                    // width is zero or less, and fillRect draws nothing.
                    graphics.fillRect(strip * this.cellSize, 0, this.cellSize - this.progress, this.screenHeight);
                }
                this.progress += 3;
                if (this.progress >= this.cellSize + 6) {
                    this.revealing = false;
                }
            }
            else if (this.covering) {
                for (int strip = 0; strip < stripCount; ++strip) {
                    graphics.fillRect(strip * this.cellSize, 0, this.progress, this.screenHeight);
                }
                this.progress += 3;
                // Both phases run until progress reaches 36 with cellSize 30, which takes 12
                // frames.
                if (this.progress >= this.cellSize + 6) {
                    this.covering = false;
                    this.progress = 0;
                }
            }
        }
        else if (this.style == TransitionEffect.STYLE_BANDS) {
            if (this.revealing) {
                // Bands are 8 pixels apart. Reveal bands are taken from the bottom, because the
                // shift applies after the subtraction: (bandCount - 1 - band) << 3.
                final int bandCount = this.screenHeight / 8;
                for (int band = 0; band < bandCount; ++band) {
                    // Each band's height is cut by its index, so bands shrink one pixel apart. The
                    // clip is pushed and popped around each fill.
                    GfxUtil.pushClip(graphics, 0, bandCount - 1 - band << 3, this.screenWidth, this.cellSize - this.progress - band);
                    graphics.fillRect(0, bandCount - 1 - band << 3, this.screenWidth, this.cellSize - this.progress - band);
                    GfxUtil.popClip(graphics);
                }
                this.progress += 3;
                if (this.progress >= this.cellSize + 6) {
                    this.revealing = false;
                }
            }
            else if (this.covering) {
                final int bandCount = this.screenHeight / 8;
                for (int band = 0; band < bandCount; ++band) {
                    // While covering, band n grows as progress - n from y = n * 8, so upper bands
                    // start before lower ones.
                    GfxUtil.pushClip(graphics, 0, band << 3, this.screenWidth, this.progress - band);
                    graphics.fillRect(0, band << 3, this.screenWidth, this.progress - band);
                    GfxUtil.popClip(graphics);
                }
                this.progress += 3;
                if (this.progress >= this.cellSize + 6) {
                    this.covering = false;
                    this.progress = 0;
                }
            }
        }
    }
}
