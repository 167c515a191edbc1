import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One parsed .av animation: stages of frames, each frame drawing part images at offsets from
 * the foot origin and carrying typed rectangles (1 body, 2 hurt box, 3 attack box or muzzle,
 * 4 shell-eject point, 6 bullet-blocking, 7 wall; 0 is the frame rectangle).
 *
 * The file is text in the data grammar:
 *   bounds=x,y,w,h          the box of the whole animation, from the origin
 *   equip=name,name         the part names equipment may swap (optional)
 *   stage0: ... stage0End   one section per stage, numbered from 0 without gaps; a row per line,
 *                           cells split at TAB:
 *     frame  part  name  x  y        draws pics/name.png with its top-left corner at x, y
 *     frame  rect  type  x  y  w  h  a rectangle of that type
 * Frames are numbered from 0 within their stage; parts are drawn in row order. The part images
 * come from the image folder beside the .av file (/role/player.av with "pics" reads
 * /role/pics/name.png).
 */
public final class HitBoxSet {
	// Folder of the .av file, with its trailing slash.
	private String folder;
	private short[] bounds;
	private String[] equipNames;
	// Every part name the frames draw, in order of first use; images and imageNames are parallel.
	private String[] partNames;
	private String[] imageNames;
	private Image[] images;
	// [stage][frame] = part index, x, y for each part drawn.
	private short[][][] parts;
	// [stage][frame][type] = x, y, w, h for each rectangle of the type.
	private short[][][][] rects;
	private String imagePath;
	private int imageMode;
	private String[] swapFrom;
	private String[] swapTo;
	// Translucent copies of the images, drawn instead while flashMode equals flashBufferMode.
	public Image[] flashBuffer;
	private int flashBufferMode;
	public int flashMode;

	/**
	 * Reads and parses the file; false when it is missing. The images are loaded by setData.
	 */
	public final boolean load(String path) {
		String text = MathUtil.readText(path, true);
		if (text == null) {
			return false;
		}

		// Keeps the trailing slash: "/role/player.av" gives "/role/".
		this.folder = path.substring(0, path.lastIndexOf('/') + 1);
		this.bounds = MathUtil.getShortArray(text, "bounds");
		this.equipNames = MathUtil.getStringArray(text, "equip");
		if (this.equipNames == null) {
			this.equipNames = new String[0];
		}

		this.partNames = new String[0];
		this.parts = new short[0][][];
		this.rects = new short[0][][][];
		String[][] rows;
		// Stages are read until the first missing number, so a gap hides every later stage.
		for (int stage = 0; (rows = MathUtil.parseTable(text, "stage" + stage + ":", "stage" + stage + "End", null,
				"\t")) != null; ++stage) {
			int frameCount = 0;
			for (int i = 0; i < rows.length; ++i) {
				// The frame count is the highest frame number plus one. A frame with no rows keeps
				// null parts, so nothing is drawn, and null rects.
				if (MathUtil.parseInt(rows[i][0]) + 1 > frameCount) {
					frameCount = MathUtil.parseInt(rows[i][0]) + 1;
				}
			}

			short[][] stageParts = new short[frameCount][];
			// Eight slots per frame, so a rect type in the file must be 0 to 7.
			short[][][] stageRects = new short[frameCount][8][];
			for (int i = 0; i < rows.length; ++i) {
				int frame = MathUtil.parseInt(rows[i][0]);
				if ("part".equals(rows[i][1])) {
					int index = 0;
					// Part names are shared across all stages. The index found here is the slot in
					// images and imageNames.
					while (index < this.partNames.length && !this.partNames[index].equals(rows[i][2])) {
						++index;
					}

					if (index == this.partNames.length) {
						this.partNames = MathUtil.append(this.partNames, rows[i][2]);
					}

					// Three shorts per drawn part: part index, x, y.
					stageParts[frame] = MathUtil.append(stageParts[frame], index);
					stageParts[frame] = MathUtil.append(stageParts[frame], MathUtil.parseInt(rows[i][3]));
					stageParts[frame] = MathUtil.append(stageParts[frame], MathUtil.parseInt(rows[i][4]));
				} else if ("rect".equals(rows[i][1])) {
					int type = MathUtil.parseInt(rows[i][2]);
					for (int j = 3; j < 7; ++j) {
						// Several rects of one type in a frame are concatenated, four shorts each.
						stageRects[frame][type] = MathUtil.append(stageRects[frame][type], MathUtil.parseInt(rows[i][j]));
					}
				}
			}

			short[][][] grownParts = new short[stage + 1][][];
			System.arraycopy(this.parts, 0, grownParts, 0, stage);
			grownParts[stage] = stageParts;
			this.parts = grownParts;
			short[][][][] grownRects = new short[stage + 1][][][];
			System.arraycopy(this.rects, 0, grownRects, 0, stage);
			grownRects[stage] = stageRects;
			this.rects = grownRects;
		}

		// Every image is null until setData loads it, and paint skips null images.
		this.imageNames = new String[this.partNames.length];
		this.images = new Image[this.partNames.length];
		return true;
	}

	/**
	 * Sets the image folder (beside the .av file), the part-name swap and the load mode passed to
	 * GfxUtil.loadImage, then loads the images. The tile lists, the int before mirror, mirror and
	 * the flag after it are not read: every frame is mirrored when it is drawn or queried.
	 */
	public final void setData(String imageDir, String[] from, String[] to, int[] tileX, int[] tileY, int unused,
			boolean mirror, boolean unusedFlag, int mode) {
		this.imagePath = this.folder + imageDir + "/";
		this.imageMode = mode;
		this.refreshEquip(from, to);
	}

	public final String[] getEquipNames() {
		return this.equipNames;
	}

	/**
	 * Draws each part named from[i] with the image named to[i] instead, replacing the previous
	 * swap, and reloads the images whose name changes.
	 */
	public final void refreshEquip(String[] from, String[] to) {
		this.swapFrom = from;
		this.swapTo = to;
		for (int i = 0; i < this.partNames.length; ++i) {
			String name = this.partNames[i];
			for (int j = 0; this.swapFrom != null && this.swapTo != null && j < this.swapFrom.length
					&& j < this.swapTo.length; ++j) {
				if (this.swapFrom[j].equals(name)) {
					name = this.swapTo[j];
					break;
				}
			}

			// imageNames starts out null, so the first call loads every image. A later call
			// reloads only the names that changed. Any reload drops flashBuffer, so initFlash must
			// run again for translucent copies.
			if (!name.equals(this.imageNames[i])) {
				this.imageNames[i] = name;
				this.images[i] = GfxUtil.loadImage((Image)null,
						new StringBuffer().append(this.imagePath).append(name).append(".png").toString(), this.imageMode,
						true);
				this.flashBuffer = null;
			}
		}
	}

	public final int getStageCount() {
		return this.parts.length;
	}

	/**
	 * Zero for a stage the file does not have.
	 */
	public final int getFrameCount(int stage) {
		return stage >= 0 && stage < this.parts.length ? this.parts[stage].length : 0;
	}

	private boolean hasFrame(int stage, int frame) {
		return frame >= 0 && frame < this.getFrameCount(stage);
	}

	public final short[] getBounds() {
		return this.bounds;
	}

	/**
	 * A copy of the frame rectangle (type 0) from the origin, or null.
	 */
	public final short[] getFrameRects(int stage, int frame) {
		if (!this.hasFrame(stage, frame) || this.rects[stage][frame][0] == null) {
			return null;
		}

		short[] rect = new short[4];
		// A copy, so callers cannot alter the stored rectangle.
		System.arraycopy(this.rects[stage][frame][0], 0, rect, 0, 4);
		return rect;
	}

	/**
	 * A new array of the frame's rectangles of one type, moved to the origin x, y and, when
	 * mirrored, flipped about it; null when the frame has none.
	 */
	public final short[] getRects(int stage, int frame, int x, int y, int type, boolean mirror) {
		if (!this.hasFrame(stage, frame) || type < 0 || type > 7 || this.rects[stage][frame][type] == null) {
			return null;
		}

		short[] source = this.rects[stage][frame][type];
		short[] result = new short[source.length];
		for (int i = 0; i < source.length; i += 4) {
			// Mirroring flips about x. Example: x 100 with a rect at left 10 and width 20 covers
			// 110 to 130, mirrored 70 to 90.
			result[i] = (short)(mirror ? x - (source[i] + source[i + 2]) : x + source[i]);
			result[i + 1] = (short)(y + source[i + 1]);
			result[i + 2] = source[i + 2];
			result[i + 3] = source[i + 3];
		}

		return result;
	}

	/**
	 * Draws the frame's parts with the origin at x, y; mirrored, each part is flipped and placed on
	 * the other side of the origin. A part whose image is missing is skipped.
	 */
	public final void paint(Graphics g, int stage, int frame, int x, int y, boolean mirror) {
		if (!this.hasFrame(stage, frame)) {
			return;
		}

		// The translucent copies are used only while flashMode equals the mode given to initFlash.
		Image[] source = this.flashBuffer != null && this.flashMode == this.flashBufferMode ? this.flashBuffer
				: this.images;
		short[] frameParts = this.parts[stage][frame];
		for (int i = 0; frameParts != null && i < frameParts.length; i += 3) {
			Image image = source[frameParts[i]];
			if (image != null) {
				if (mirror) {
					// Transform 2 is Sprite.TRANS_MIRROR.
					GfxUtil.drawImageRegion(g, image, 2, x - (frameParts[i + 1] + image.getWidth()), y + frameParts[i + 2], Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(image, x + frameParts[i + 1], y + frameParts[i + 2], Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Builds the copies drawn while flashMode is mode: each image at alphaPercent of its opacity.
	 */
	public final void initFlash(int alphaPercent, int mode) {
		this.flashBufferMode = mode;
		this.flashBuffer = new Image[this.images.length];
		for (int i = 0; i < this.images.length; ++i) {
			if (this.images[i] != null) {
				int width = this.images[i].getWidth();
				int height = this.images[i].getHeight();
				int[] pixels = new int[width * height];
				this.images[i].getRGB(pixels, 0, width, 0, 0, width, height);
				for (int p = 0; p < pixels.length; ++p) {
					// Only the alpha is scaled and the colour is kept. Example: alpha 255 at 50
					// percent becomes 127.
					pixels[p] = ((pixels[p] >>> 24) * alphaPercent / 100 << 24) | (pixels[p] & 0xFFFFFF);
				}

				this.flashBuffer[i] = Image.createRGBImage(pixels, width, height, true);
			}
		}
	}
}
