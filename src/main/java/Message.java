/*
 * Shows one full-screen message at a time through the static current field; each show method
 * replaces it. Kind 1 is static black-screen text, kind 2 is text that ends after a duration, and
 * kind 3 is an image over a text box. Creating a message saves gameScreen.subState and sets it to
 * 2; paintCurrent, called each frame, fades in, draws the content, fades out, then restores the
 * saved subState and clears current.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Message {
	private byte kind;
	private byte phase;
	private TransitionEffect transition;
	private byte savedMode;
	private long startTime;
	private int duration;
	private String[] lines;
	private Image image;
	private TextBox textPanel;
	private byte imageY;
	private static Message current;

	private Message(byte kind, String imageFile, String text, int duration) {
		this.kind = kind;
		if (this.kind == 1) {
			this.lines = MathUtil.wrapText(text, "|", GameCanvas.instance.screenWidth);
		} else if (this.kind == 2) {
			this.lines = MathUtil.wrapText(text, "|", GameCanvas.instance.screenWidth);
			this.duration = duration;
		} else if (this.kind == 3) {
			this.imageY = (byte)Panel.scaleByHeight(35);
			this.image = GfxUtil.loadImage(null, imageFile, -1, true);
			int boxX = 15;
			int boxY = this.imageY;
			int boxWidth = GameCanvas.instance.screenWidth - 30;
			// Example for kind 3 with a 240x320 screen, a lineHeight of 16, an imageY of 35 and a
			// 200x100 image: the box is at x=20, y=145, and is 156 high; the height never drops
			// below one line.
			int boxHeight = GameCanvas.instance.screenHeight - boxY - MathUtil.lineHeight - 3;
			if (this.image != null) {
				boxWidth = this.image.getWidth();
				boxX = (GameCanvas.instance.screenWidth - boxWidth) / 2;
				boxY = this.imageY + this.image.getHeight() + 10;
				if ((boxHeight = GameCanvas.instance.screenHeight - boxY - MathUtil.lineHeight - 3) < MathUtil.lineHeight) {
					boxHeight = MathUtil.lineHeight;
				}
			}

			this.textPanel = new TextBox((byte)4, boxX, boxY, boxWidth,
					boxHeight, 0);
			this.textPanel.setText(text, "|", Graphics.LEFT | Graphics.TOP, 13421772, 1251875);
		}

		this.transition = new TransitionEffect();
		this.savedMode = GameCanvas.instance.gameScreen.subState;
		GameCanvas.instance.gameScreen.subState = 2;
		this.transition.start();
		this.phase = 0;
	}

	private void skipToEnd() {
		// Only an image message whose text has finished can be closed by a key or tick; kinds 1
		// and 2 end only through dismiss or their timer.
		if (this.kind == 3 && this.textPanel.isFinished() && this.phase != 2) {
			this.transition.reverse();
			this.phase = 2;
		}

	}

	private void drawLines(Graphics g) {
		g.setColor(16777215);

		// Centers the block vertically: with 3 lines, a lineHeight of 16 and a 320-pixel screen,
		// the bottom anchors fall at 136, 152 and 168.
		for (int i = 0; this.lines != null && i < this.lines.length; ++i) {
			g.drawString(this.lines[i], GameCanvas.instance.screenWidth / 2,
					GameCanvas.instance.screenHeight / 2 - this.lines.length * MathUtil.lineHeight / 2 + MathUtil.lineHeight * i, Graphics.HCENTER | Graphics.BOTTOM);
		}

	}

	public static void show(String text) {
		current = new Message((byte)1, null, text, 0);
	}

	public static void showTimed(String text, int duration) {
		current = new Message((byte)2, null, text, duration);
	}

	public static void showImage(String imageFile, String text) {
		current = new Message((byte)3, imageFile, text, 0);
	}

	public static void dismiss() {
		// Needs a message to be showing; it starts the fade-out for any kind.
		current.transition.reverse();
		current.phase = 2;
	}

	public static void updateLines(String text) {
		// Only a kind 1 message can have its text replaced; any other case just prints to the
		// console.
		if (current != null && current.kind == 1) {
			current.lines = MathUtil.wrapText(text, "|", GameCanvas.instance.screenWidth);
		} else {
			System.out.println("非法操作，不在黑屏状态下的信息更改！");
		}

	}

	public static void paintCurrent(Graphics g) {
		if (current != null) {
			Message msg = current;
			// phase 0: fade in, phase 1: show content, phase 2: fade out
			if (msg.phase == 0) {
				msg.transition.paint(g);
				if (msg.transition.isFinished()) {
					if (msg.kind == 1) {
						GameCanvas.instance.gameScreen.menu.advanceStep(0);
					} else if (msg.kind == 2) {
						// The timer starts once the fade-in ends, so the duration covers only the
						// fully shown text.
						msg.startTime = System.currentTimeMillis();
					}

					msg.phase = 1;
				}
			} else if (msg.phase == 1) {
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
				if (msg.kind == 1) {
					msg.drawLines(g);
				} else if (msg.kind == 2) {
					msg.drawLines(g);
					// A duration of 0 or less never expires, so such a message stays until
					// dismissed.
					if (msg.duration > 0 && System.currentTimeMillis() - msg.startTime >= msg.duration) {
						msg.transition.reverse();
						msg.phase = 2;
					}
				} else if (msg.kind == 3) {
					if (msg.image != null) {
						g.drawImage(msg.image, GameCanvas.instance.screenWidth / 2, msg.imageY, Graphics.HCENTER | Graphics.TOP);
					}

					msg.textPanel.paint(g);
					if (msg.textPanel.isFinished()) {
						g.setColor(3048695);
						g.drawString("Tekan 5 untuk melanjutkan...", GameCanvas.instance.screenWidth / 2,
								GameCanvas.instance.screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
					}
				}
			} else if (msg.phase == 2) {
				msg.transition.paint(g);
				if (msg.transition.isFinished()) {
					GameCanvas.instance.gameScreen.subState = msg.savedMode;
					GameCanvas.instance.gameScreen.menu.advanceStep(0);
					current = null;
				}
			}
		}

	}

	public static void onKey(int keyCode) {
		if (current != null) {
			current.skipToEnd();
		}

	}

	public static void onTick() {
		if (current != null) {
			current.skipToEnd();
		}

	}

	public static boolean isShowing() {
		return current != null;
	}

	public static boolean isReady() {
		// Needs a message to be showing; it is true only between the fade-in and the fade-out.
		return current.phase == 1;
	}

	public static void clear() {
		current = null;
	}
}
