/*
 * Shows the challenges as a scrolling list with one rated row each, starts the chosen challenge by
 * storing its number and changing scene, and records clears in the saved states. Rows whose phase
 * does not match show "?????" and cannot be started, unless debug mode is on. The static
 * challengeNumber and challengeIdle work as a pair. Starting a challenge sets the number and
 * clears the flag, so the next clearChallenge only rearms the flag and a later call zeroes the
 * number. completeChallenge raises a saved state by one, up to 5, and gives item 49 when that step
 * brings every state to 5.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChallengeManager extends Panel {

	private Image starShown;
	private Image starHidden;

	private ScrollList challengeList;
	// 为true时下次清除会真正清除挑战编号
	private static boolean challengeIdle = true;
	// 当前挑战编号
	public static byte challengeNumber;

	public ChallengeManager() {
		this.starShown = GfxUtil.loadImage(null, "/sys/starshow.png", 1, true);
		this.starHidden = GfxUtil.loadImage(null, "/sys/starhidden.png", 1, true);
		// Row height is the taller of the hidden-star image and one text line, plus 10 pixels of
		// spacing.
		byte itemSize = (byte) (Math.max(this.starHidden.getHeight(), MathUtil.lineHeight) + 10);

		int listWidth = GameCanvas.instance.screenWidth - 20;
		// The list keeps 10 pixels free on each side and stops 5 pixels above the bottom panel
		// gap.
		int listHeight = GameCanvas.instance.screenHeight - 20 - getPanelGap() - 5;
		this.challengeList = new ScrollList((byte) 3, 10, 20, listWidth, listHeight, 5, itemSize,
				Graphics.TOP | Graphics.HCENTER);

		// Rows are added in challengeNumbers order, so the list cursor indexes challengePhases,
		// challengeScenes, challengeNumbers and challengeStates directly.
		for (byte i = 0; i < ItemData.challengeNumbers.length; i++) {

			String showContent = "?????";
			if (ScriptEventRunner.isPhaseMatch(ItemData.challengePhases[i]) || GameConfig.debug) {
				showContent = ItemData.challengeNames[i];
			}

			this.challengeList.addEntry(new RatingItem(this, showContent, SaveManager.challengeStates[i]));

		}

	}

	public final void paint(Graphics g) {

		this.challengeList.drawList(g);
		paintPanels(g, (byte) 5);
	}

	public final void handleKey(int key) {
		// Key codes 1 and 6 are Canvas.UP and Canvas.DOWN, and 8 is Canvas.FIRE.
		if (key == 1 || key == 6) {
			this.challengeList.handleKey(key, true);
		} else if (key == 8 || key == KeyMap.softLeftCode) {

			short selectedIndex = challengeList.getCursor();

			// This is the same check the constructor uses for the row name, so a row shown as
			// ????? cannot be started outside debug mode.
			if (ScriptEventRunner.isPhaseMatch(ItemData.challengePhases[selectedIndex]) || GameConfig.debug) {
				closeScreen();
				challengeNumber = ItemData.challengeNumbers[selectedIndex];
				// Clearing the flag here makes the next clearChallenge call keep the number that
				// was just set.
				challengeIdle = false;
				System.out.println(new StringBuffer().append("设置当前挑战编号：").append(challengeNumber).toString());
				GameCanvas.instance.gameScreen.world.changeScene(ItemData.challengeScenes[selectedIndex]);
			} else {
				MessageBox.showLoading("Terkunci");

			}

		} else if (key == KeyMap.softRightCode) {
			closeScreen();
		}
	}

	/**
	 * Right after a challenge starts, two calls are needed to zero the number. When no challenge
	 * has been started since the last reset, every call zeroes it.
	 */
	public static void clearChallenge() {
		if (challengeIdle) {
			// 清除本次挑战
			challengeNumber = 0;
			System.out.println("清除当前挑战编号！");
		} else {
			// 否则等下次调用
			challengeIdle = true;
		}
	}

	// 通关一次指定编号的挑战，等级未满时增加
	public static void completeChallenge(byte number) {

		short index;
		// A negative index means the number is not in challengeNumbers, and the call only prints a
		// console message.
		if ((index = ItemData.indexOfByte(ItemData.challengeNumbers, number)) >= 0) {
			// 当前关卡数值未达到上限时才增长
			if (SaveManager.challengeStates[index] < 5) {
				SaveManager.challengeStates[index]++;
				// This scan runs only after an increment. The medal is therefore given on the call
				// that brings the last state to 5, and calls on states already at 5 skip it.
				boolean completeAll = true;
				for (byte i = 0; i < SaveManager.challengeStates.length; i++) {
					if (SaveManager.challengeStates[i] < 5) {
						completeAll = false;
						break;
					}
				}
				if (completeAll) {
					// 通关所有的挑战模式奖励一个勋章
					ItemInventory.addItem(49, 1);
					MessageBox.showInfo("Menyelesaikan semua tantangan, mendapatkan medali pahlawan");

				}
			}
		} else {
			System.out.println("不存在的挑战编号！");
		}
	}

	/**
	 * These static accessors let code outside this class read the private list and star images of
	 * a given instance.
	 */
	static ScrollList getList(ChallengeManager manager) {
		return manager.challengeList;
	}

	static Image getStarOn(ChallengeManager manager) {
		return manager.starShown;
	}

	static Image getStarOff(ChallengeManager manager) {
		return manager.starHidden;
	}
}
