/*
 * Wraps a HitBoxSet as a positioned actor with a current stage and frame. The load methods create
 * and fill the map. While the map is null, counts read 0, rect queries return null and painting
 * draws nothing; getBounds, though, needs a loaded map. getFrameBounds, getRectsAt and both paint
 * methods pass the actor's position and mirrored flag to the map, and the setters keep the frame
 * inside the map's frame counts.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation extends Actor2 {
	public HitBoxSet map;
	private short stage;
	private short frame;
	boolean mirrored;

	public final int getStage() {
		return this.stage;
	}

	public final int getStageCount() {
		return this.map != null ? this.map.getStageCount() : 0;
	}

	public final short[] getFrameBounds(int type) {
		if (this.map != null) {
			return this.map.getRects(this.stage, this.frame, this.posX, this.posY, type, this.mirrored);
		}
		return null;
	}

	public final short[] getRectsAt(int stage, int frame, int type) {
		if (this.map != null) {
			return this.map.getRects(stage, frame, this.posX, this.posY, type, this.mirrored);
		}
		return null;
	}

	public final short[] getFrameRects() {
		if (this.map != null) {
			return this.map.getFrameRects(this.stage, this.frame);
		}
		return null;
	}

	/**
	 * Both arguments are ignored; it returns the map's rects for stage 0, frame 0 whatever the
	 * current stage is.
	 */
	public final short[] getDefaultRects(int unused0, int unused1) {
		if (this.map != null) {
			return this.map.getFrameRects(0, 0);
		}
		return null;
	}

	public final int getFrame() {
		return this.frame;
	}

	public final int getFrameCount() {
		if (this.stage < 0 || this.map == null) {
			return 0;
		}
		return this.map.getFrameCount(this.stage);
	}

	public final int getFrameCountOf(int stage) {
		if (this.stage < 0 || this.map == null) {
			return 0;
		}
		return this.map.getFrameCount(stage);
	}

	public final short[] getBounds() {
		if (!this.mirrored) {
			return this.map.getBounds();
		}
		// Mirroring maps x to -(x + width): a box at x=-10 with width 30 (spanning -10..20)
		// becomes x=-20 (spanning -20..10), and y, width and height are kept.
		short[] bounds = this.map.getBounds();
		// flip the box horizontally around the origin
		return new short[] { (short)-(bounds[0] + bounds[2]), bounds[1], bounds[2], bounds[3] };
	}

	public final void nextFrame(boolean loop) {
		// At the last frame it wraps to 0 only when loop is set, otherwise it stays there: with 4
		// frames, frame 3 becomes 0 with loop and stays 3 without it.
		if (this.frame < this.getFrameCountOf(this.stage) - 1) {
			++this.frame;
		} else if (loop) {
			this.frame = 0;
		}
	}

	public final void paint(Graphics g) {
		if (this.visible && this.map != null) {
			this.map.paint(g, this.stage, this.frame, this.posX, this.posY, this.mirrored);
		}
	}

	public final void drawAt(Graphics g, int x, int y) {
		if (this.visible && this.map != null) {
			this.map.paint(g, this.stage, this.frame, (short)x, (short)y, this.mirrored);
		}
	}

	public final void paintOverlay(Graphics g) {
		// Draws the rects of types 1, 2 and 3, each type in its own color; each rect is four
		// shorts: x, y, width, height.
		short[] rects = this.getRectsAt(this.stage, this.frame, 1);
		g.setColor(16711680);

		for (int i = 0; rects != null && i < rects.length; i += 4) {
			g.drawRect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
		}

		rects = this.getRectsAt(this.stage, this.frame, 2);
		g.setColor(255);

		int i;
		for (i = 0; rects != null && i < rects.length; i += 4) {
			g.drawRect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
		}

		rects = this.getRectsAt(this.stage, this.frame, 3);
		g.setColor(16711935);

		for (i = 0; rects != null && i < rects.length; i += 4) {
			g.drawRect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
		}

	}

	public final boolean loadData(String path, String imageDir, int mode) {
		this.map = new HitBoxSet();
		// A failed load sets map back to null, so the return value matches later null checks.
		if (this.map.load(path)) {
			this.map.setData(imageDir, null, null, null, null, -1, this.mirrored, false, mode);
		} else {
			this.map = null;
		}
		return this.map != null;
	}

	public final boolean loadArrays(String sourceFile, String imgFile, String[] rectInfo, String[] animInfo,
			int frameLevel) {
		return this.loadTiles(sourceFile, imgFile, rectInfo, animInfo, null, null, frameLevel);
	}

	public final boolean loadTiles(String sourceFile, String imgFile, String[] rectData, String[] animData,
			int[] tileX, int[] tileY, int frameLevel) {
		// Without tile coordinates a missing file leaves no map.
		if (tileX != null || tileY != null) {
			this.map = new HitBoxSet();
			if (this.map.load(sourceFile)) {
				// Passes the actor's mirrored flag, whereas the branch without tiles always passes
				// false.
				this.map.setData(imgFile, rectData, animData, tileX, tileY, -1, this.mirrored, false, frameLevel);
				return true;
			}
		} else {
			this.map = new HitBoxSet();
			if (this.map.load(sourceFile)) {
				this.map.setData(imgFile, rectData, animData, null, null, -1, false, false, frameLevel);
				return true;
			}
			this.map = null;
		}

		return false;
	}

	public final void setStage(int stage) {
		// Negative stages are ignored entirely; a stage past the last keeps the old stage but
		// still clamps the frame below.
		if (stage >= 0) {
			if (stage <= this.getStageCount() - 1) {
				this.stage = (short)stage;
			}

			// Clamps only when the stage has frames: frame 5 on a 3-frame stage becomes 2.
			if (this.frame > this.getFrameCountOf(this.stage) - 1 && this.getFrameCountOf(this.stage) - 1 >= 0) {
				this.frame = (short)(this.getFrameCountOf(this.stage) - 1);
			}

		}
	}

	public final void setFrame(int frame) {
		// Only the upper bound is checked; a frame past the last one is ignored.
		if (frame <= this.getFrameCountOf(this.stage) - 1) {
			this.frame = (short)frame;
		}

	}
}
