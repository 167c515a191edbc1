/*
 * Shows a scrollable world map with a crosshair cursor, marks the places whose phase matches, and
 * travels to the place the cursor rests on. Cursor movement and snapping run inside paint, once
 * per frame, from held keys. paint also sets selectedIndex, which handleKey reads to choose the
 * target scene. The map is clipped to a window sized from the screen and capped at the map image
 * size. The window scrolls to keep the cursor centered as far as the map edges allow. The cursor
 * starts on the current scene's place, and arrows mark the sides where part of the map is hidden.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen extends Panel {

	private Image mapBg, mapPos, mapRole;

	private Image arrowHoriz, arrowVert;

	private Image cornerImg;

	private Image frameImg;

	/**
	 * Index of the place the cursor sat exactly on in the last painted frame, or -1. It is reset
	 * at the start of every paint.
	 */
	private byte selectedIndex;

	/**
	 * cursorX and cursorY are in map image pixels, clamped to the map size. scrollX and scrollY
	 * are the map pixel shown at the window's top-left.
	 */
	private int scrollX, scrollY, cursorX, cursorY;

	private Animation cursorSprite;

	private int viewX, viewY, viewWidth, viewHeight;

	public MapScreen() {

		this.arrowHoriz = GfxUtil.loadImage(null, "/sys/arrow_w.png", 2, true);
		this.arrowVert = GfxUtil.loadImage(null, "/sys/arrow_h.png", 2, true);
		this.mapBg = GfxUtil.loadImage(null, "/sys/uimapbg.png", 2, true);
		this.mapPos = GfxUtil.loadImage(null, "/sys/uimappos.png", 2, true);
		this.mapRole = GfxUtil.loadImage(null, "/sys/maprole.png", 2, true);

		this.cornerImg = GfxUtil.loadImage(null, "/sys/mapconner.png", 2, true);
		this.frameImg = GfxUtil.loadImage(null, "/sys/mapframe.png", 2, true);

		this.cursorSprite = GfxUtil.loadAnimation(null, "/sys/mapcurchoose.av", 2, true);
		this.viewX = 18;

		this.viewY = 19 + 10;
		this.viewWidth = GameCanvas.instance.screenWidth - (this.viewX << 1);

		this.viewHeight = GameCanvas.instance.screenHeight - this.viewY - getPanelGap() - 19;

		// A map smaller than the window shrinks the window to the map and centers it; vertically,
		// viewY moves down by half the slack. Example: a 240 screen with viewX 18 gives width 204,
		// and a 180-wide map then makes the width 180 and viewX 30.
		if (this.viewWidth > this.mapBg.getWidth()) {
			this.viewWidth = this.mapBg.getWidth();
			this.viewX = (GameCanvas.instance.screenWidth - this.viewWidth) / 2;
		}
		if (this.viewHeight > this.mapBg.getHeight()) {
			this.viewY += (this.viewHeight - this.mapBg.getHeight()) / 2;
			this.viewHeight = this.mapBg.getHeight();
		}

		// 记录主角的当前位置作为初始位置
		for (byte i = 0; i < GameScene.uimapPositions.length; i++) {
			if (GameCanvas.instance.gameScreen.world.getSceneId() == GameScene.uimapIds[i]) {
				moveCursorX(GameScene.uimapPositions[i][0]);
				moveCursorY(GameScene.uimapPositions[i][1]);
				break;
			}
		}
		GameCanvas.instance.keysDown = null;
	}

	public final void paint(Graphics g) {
		// 逻辑处理需要暂放到绘制方法中
		selectedIndex = -1;
		// 移动光标
		if (GameCanvas.isKeyDown(Canvas.LEFT)) {
			// At most one direction moves per frame, by 3 pixels, checked left, right, up, then
			// down. Snapping runs only when no direction is held, so selectedIndex stays -1 while
			// the cursor moves.
			moveCursorX(-3);
		} else if (GameCanvas.isKeyDown(Canvas.RIGHT)) {
			moveCursorX(3);
		} else if (GameCanvas.isKeyDown(Canvas.UP)) {
			moveCursorY(-3);
		} else if (GameCanvas.isKeyDown(Canvas.DOWN)) {
			moveCursorY(3);
		} else {

			for (byte i = 0; i < GameScene.uimapPositions.length; i++) {
				if (ScriptEventRunner.isPhaseMatch(GameScene.uimapPhases[i])) {
					// 光标靠近地点时自动吸附
					if (Math.abs(GameScene.uimapPositions[i][0] - cursorX) <= 15
							&& Math.abs(GameScene.uimapPositions[i][1] - cursorY) <= 15) {

						if (cursorX < GameScene.uimapPositions[i][0]) {
							moveCursorX(1);
						} else if (cursorX > GameScene.uimapPositions[i][0]) {
							moveCursorX(-1);
						}

						if (cursorY < GameScene.uimapPositions[i][1]) {
							moveCursorY(1);
						} else if (cursorY > GameScene.uimapPositions[i][1]) {
							moveCursorY(-1);
						}

						// 光标已经停在了某个地图的位置了,记录下这个值,等下确定的时候需要使用
						if (cursorX == GameScene.uimapPositions[i][0] && cursorY == GameScene.uimapPositions[i][1]) {
							selectedIndex = i;
						}
					}
				}
			}
		}
		// 背景阴影
		drawPanel(g, this.viewX - 1 - 7 - 6, this.viewY - 2 - 5 - 10, this.viewWidth + 2 + 14 + 12, this.viewHeight + 4
				+ 10 + 10 + 5);
		// 绘制地图
		g.setColor(0);
		g.fillRect(this.viewX - 1 - 7, this.viewY - 2 - 5, this.viewWidth + 2 + 14, (this.viewHeight + 4 + 10));
		g.setColor(0x62869E);
		g.fillRect(this.viewX - 1, this.viewY - 3, this.viewWidth + 2, (this.viewHeight + 6));

		// 限制地图的显示只在指定区域
		GfxUtil.pushClip(g, this.viewX, this.viewY, this.viewWidth, this.viewHeight);
		// Example: cursorX 300 in a 204-wide window over a 400-wide map gives 300 - 102 = 198,
		// which is clamped to 400 - 204 = 196. The inner check keeps 0 when the map is narrower
		// than the window.
		scrollX = cursorX - (viewWidth / 2);
		if (scrollX < 0) {
			scrollX = 0;
		} else if (scrollX > mapBg.getWidth() - viewWidth) {
			scrollX = mapBg.getWidth() - viewWidth;
			if (scrollX < 0)
				scrollX = 0;
		}
		// 地图显示区域上下滚动（光标保持在显示区域中心）
		scrollY = cursorY - (viewHeight / 2);
		if (scrollY < 0) {
			scrollY = 0;
		} else if (scrollY > mapBg.getHeight() - viewHeight) {
			scrollY = mapBg.getHeight() - viewHeight;
			if (scrollY < 0)
				scrollY = 0;
		}
		// From here until the reverse translate, all drawing uses map coordinates.
		g.translate(this.viewX - scrollX, this.viewY - scrollY);
		// 地图背景
		g.drawImage(this.mapBg, 0, 0, Graphics.TOP | Graphics.LEFT);
		// 光标处十字架
		g.setColor(0x15FFED);
		// The crosshair lines span the whole map, and the clip limits them to the window.
		g.drawLine(cursorX, 0, cursorX, this.mapBg.getHeight());
		g.drawLine(0, cursorY, this.mapBg.getWidth(), cursorY);
		for (byte i = 0; i < GameScene.uimapPositions.length; i++) {
			if (ScriptEventRunner.isPhaseMatch(GameScene.uimapPhases[i])) {
				// 角色所在点的 图片
				if (GameCanvas.instance.gameScreen.world.getSceneId() == GameScene.uimapIds[i]) {
					g.drawImage(mapRole, GameScene.uimapPositions[i][0], GameScene.uimapPositions[i][1], Graphics.HCENTER
							| Graphics.VCENTER);
				} else {
					// 其它所有可用的位置之间的转换点
					g.drawImage(mapPos, GameScene.uimapPositions[i][0], GameScene.uimapPositions[i][1], Graphics.HCENTER
							| Graphics.VCENTER);
					// 可选的地图白光闪烁
					if (i == selectedIndex) {

						this.cursorSprite.setPosition(GameScene.uimapPositions[i][0], GameScene.uimapPositions[i][1]);
						this.cursorSprite.paint(g);
						// The animation advances only on even frames, so it runs at half the frame
						// rate.
						if (GameCanvas.instance.frameCounter % 2 == 0) {
							this.cursorSprite.nextFrame(true);
						}
					}
				}
				// 在选中点显示文字
				if (Math.abs(GameScene.uimapPositions[i][0] - cursorX) <= 15
						&& Math.abs(GameScene.uimapPositions[i][1] - cursorY) <= 15) {
					short popX = (short) (GameScene.uimapPositions[i][0] + 10);
					short popY = (short) (GameScene.uimapPositions[i][1] - 5 - MathUtil.lineHeight - 4);
					short popWidth = (short) (MathUtil.font.stringWidth(GameScene.uimapNames[i]) + 4);
					short popHeight = (short) (MathUtil.lineHeight + 4);
					if (popX + popWidth > mapBg.getWidth() - 3) {
						popX = (short) (mapBg.getWidth() - popWidth - 3);
					}
					if (popY < 3) {
						popY = 3;
					}
					g.setColor(0x9CC6DE);
					GfxUtil.drawFrame(g, popX, popY, popWidth, popHeight);
					g.setColor(0x35475F);
					g.fillRect(popX + 1, popY + 1, popWidth - 2, popHeight - 2);
					GfxUtil.drawText(g, GameScene.uimapNames[i], popX + 2, popY + 2, 0xC1EAFF, 0x191B1D, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		// 恢复translate（）
		g.translate(-(this.viewX - scrollX), -(this.viewY - scrollY));
		// 解除clip对地图的限制，继续绘制画布其它内容
		GfxUtil.popClip(g);
		if (this.frameImg != null) {
			// 小地图四角的装饰框
			g.drawImage(this.frameImg, viewX + 7, viewY + 8, Graphics.TOP | Graphics.LEFT);
			GfxUtil.drawImageRegion(g, this.frameImg, 2, viewX + viewWidth - 7, viewY + 8, Graphics.TOP
					| Graphics.RIGHT);
			GfxUtil.drawImageRegion(g, this.frameImg, 1, viewX + 7, viewY + viewHeight - 8, Graphics.BOTTOM
					| Graphics.LEFT);
			GfxUtil.drawImageRegion(g, this.frameImg, 3, viewX + viewWidth - 7, viewY + viewHeight - 8, Graphics.BOTTOM
					| Graphics.RIGHT);
		}

		// The corner pieces are drawn only when alphaFill is on.
		if (GameConfig.alphaFill && this.cornerImg != null) {
			// 小地图四角的装饰框
			g.drawImage(this.cornerImg, viewX, viewY, Graphics.TOP | Graphics.LEFT);
			GfxUtil.drawImageRegion(g, this.cornerImg, 2, viewX + viewWidth, viewY, Graphics.TOP | Graphics.RIGHT);
			GfxUtil.drawImageRegion(g, this.cornerImg, 1, viewX, viewY + viewHeight, Graphics.BOTTOM | Graphics.LEFT);
			GfxUtil.drawImageRegion(g, this.cornerImg, 3, viewX + viewWidth, viewY + viewHeight, Graphics.BOTTOM
					| Graphics.RIGHT);
		}

		// 当地图显示向右被平移时,需要在画布左侧显示箭头来暗示还有地图未显示
		if (scrollX > 0) {
			MathUtil.drawImageFrame(g, this.arrowHoriz, this.arrowHoriz.getWidth() / 2, this.arrowHoriz.getHeight(), 0, viewX
					+ GameCanvas.instance.blinkPhase, viewY + viewHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
		}
		// 右侧还有未显示的地图时在画布右侧显示箭头
		if (scrollX < mapBg.getWidth() - viewWidth) {
			MathUtil.drawImageFrame(g, this.arrowHoriz, this.arrowHoriz.getWidth() / 2, this.arrowHoriz.getHeight(), 1,
					viewX + viewWidth - GameCanvas.instance.blinkPhase, viewY + viewHeight / 2,
					Graphics.VCENTER | Graphics.LEFT);
		}

		// 向下被平移（画布高度够显示放大后的所有地图时则不要显示！）地图上方有未显示的地图存在
		if (scrollY > 0) {
			MathUtil.drawImageFrame(g, this.arrowVert, this.arrowVert.getWidth(), this.arrowVert.getHeight() / 2, 0, viewX
					+ (viewWidth / 2), viewY + GameCanvas.instance.blinkPhase, Graphics.BOTTOM | Graphics.HCENTER);
		}
		// 向上被平移（画布高度够显示放大后的所有地图时则不要显示！）地图下方有未显示的地图存在
		if (scrollY < mapBg.getHeight() - viewHeight) {
			MathUtil.drawImageFrame(g, this.arrowVert, this.arrowVert.getWidth(), this.arrowVert.getHeight() / 2, 1, viewX
					+ (viewWidth / 2), viewY + viewHeight - GameCanvas.instance.blinkPhase, Graphics.TOP
					| Graphics.HCENTER);
		}

		paintTitle(g);
		paintPanels(g, (byte) 5);

	}

	private void moveCursorX(int addition) {
		cursorX += addition;
		// The cursor range runs from 0 up to and including the map width.
		if (cursorX > mapBg.getWidth()) {
			cursorX = mapBg.getWidth();
		} else if (cursorX < 0) {
			cursorX = 0;
		}
	}

	private void moveCursorY(int addition) {
		cursorY += addition;
		if (cursorY > mapBg.getHeight()) {
			cursorY = mapBg.getHeight();
		} else if (cursorY < 0) {
			cursorY = 0;
		}
	}

	public final void handleKey(int key) {

		if (key == Canvas.FIRE || key == KeyMap.softLeftCode) {

			// selectedIndex comes from the last paint, so a place counts as chosen only once the
			// cursor has snapped exactly onto it.
			if (selectedIndex >= 0) {
				if (GameScene.uimapIds[selectedIndex] != GameCanvas.instance.gameScreen.world.getSceneId()) {
					closeScreen();
					// Travel goes to uimapTargets, while the check against the current scene uses
					// uimapIds.
					GameCanvas.instance.gameScreen.world.changeScene(GameScene.uimapTargets[selectedIndex]);
				} else {
					System.out.println("已经在这了！");
				}
			} else {
				System.out.println("不可用的位置！");
			}
		} else if (key == KeyMap.softRightCode) {
			closeScreen();
		}
	}
}
