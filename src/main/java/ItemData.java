/**
 * Shared static game tables; they hold whatever the loaders place in them and nothing here fills
 * them except the team, event and UI position data.
 */
public final class ItemData {
	public static int[] counts;
	public static int[] rewardIds;
	public static int[] stepCounts;
	public static int[] priceTable;
	public static byte[] statusBytes;
	public static byte[] trapBytes;
	public static byte[] fadeBytes;
	public static byte[] volumeBytes;
	public static byte[] fleeBytes;
	public static short[] lightBytes;
	public static byte[] leverBytes;
	public static byte[] questBytes;
	public static byte[] shakeBytes;
	public static byte[] soundFlags;
	public static byte[] skillBytes;
	public static byte[] switchBytes[];
	public static byte[] gemBytes;
	public static byte[] ammoBytes;
	public static byte[] shopBytes;
	public static byte[] rankBytes;
	public static byte[] unlockBytes;
	public static byte[] iconBytes[];
	public static byte[] lockBytes;
	public static byte[] paletteBytes[];
	public static byte[] endBytes;
	public static byte[] doorBytes;
	public static byte[] saveFlags;
	public static byte[] tileBytes[];
	public static byte[] dataBytes;
	public static byte[] musicBytes;
	public static byte[] colorBytes;
	public static byte[] weatherBytes;
	public static byte[] bossBytes[];
	public static int[] stepBytes;
	public static byte[] idleBytes;
	public static int[] flags;
	public static byte[] itemBytes[];
	public static byte[] paletteIndexBytes;
	public static byte[] coinBytes[];
	public static byte[] soundBytes;
	public static byte[] animBytes;
	public static short[] speedTable;
	public static short[] damageTable;
	public static short[] hitX;
	public static int[] itemPrices;
	public static short[] offsetY;
	public static short[] keyTable;
	public static short[] surviveStartScene;
	public static short[] sizeW;
	public static short[] posX;
	public static short[] fontTable;
	public static short[] xpTable;
	public static short[] scoreTable;
	public static short[] speedTable2;
	public static short[] cooldownTable;
	public static short[] posY;
	public static short[] sizeH;
	public static short[] ratioTable;
	public static short[] offsetX;
	public static short[] storyStartScene;
	public static short[] healTable;
	public static short[] timeTable;
	public static short[] limitTable;
	public static short[] hitY;
	public static short[] tileIds;
	public static short[] rateTable;
	public static short[] bulletDamage;
	public static short[] valueTable;
	public static short[][] waveTable;
	public static short[][] enemyTable;
	public static short[][] bulletTable;
	public static short[][] pathTable;
	public static short[][] bombTable;
	public static short[][] portalTable;
	public static short[][] spawnTable;
	public static short[][] rewardTable;
	public static short[][] tileRows;
	public static short[][][] sceneTable;
	public static short[][][] levelGrid;
	public static short[][][] collisionLayers;
	public static short[][][] mapLayers;
	public static String[] tips;
	public static String[] cutsceneNames;
	public static String[] messageLines;
	public static String[] iconLabels;
	public static String[] bossNames;
	public static String[] dialogLines;
	public static String[] sceneNames;
	public static String[] labelNames;
	public static String[] achievements;
	public static String[] hints;
	public static String[] gridNames[];
	public static String[] fontNames;
	public static String[] names2;
	public static String[] menuLabels;
	public static String[] textLines;
	public static String[] questNames;
	public static String[] storyLines;
	public static String[] descriptions;
	public static String[] gridLabels[];
	public static String[] titles;
	public static String[] buttonLabels;
	public static String[] itemNames;
	public static byte difficulty;
	private static String uiPositions;
	public static boolean stepRender;
	public static boolean vibrateOn;
	public static boolean showHelp;
	public static boolean showTutorial;
	public static String[] nameList;
	public static byte[][] frameData;
	public static String dataSource;

	/**
	 * Returns the first matching index, or -1 when the value is absent or the array is null.
	 */
	public static short indexOfByte(byte[] bytes, int value) {
		// The index is a short, so only the first 32767 entries are searched before it overflows.
		for (short i = 0; bytes != null && i < bytes.length; ++i) {
			if (bytes[i] == value) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Same search as indexOfByte, over shorts, with the same -1 result and short index limit.
	 */
	public static short indexOfShort(short[] shorts, int value) {
		for (short i = 0; shorts != null && i < shorts.length; ++i) {
			if (shorts[i] == value) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Builds the team from the "team" entry of dataSource, one BattleHud per id, then reads the
	 * finished events.
	 */
	public static void loadTeams() {
		short[] team;
		if ((team = MathUtil.getShortArray(dataSource, "team")) != null) {
			// Without a team entry the existing team array is kept as is.
			SaveManager.teamRoles = new BattleActor[team.length];

			for (byte i = 0; i < team.length; ++i) {
				SaveManager.teamRoles[i] = new BattleHud(team[i], 0, 0, 0);
			}
		}

		SaveManager.finishedEvents = MathUtil.getIntArray(dataSource, "finishedEvent");
		// dataSource is cleared afterwards, so a second call finds no team entry.
		dataSource = null;
	}

	/**
	 * Must run before uiPosition, which searches the loaded text.
	 */
	public static void loadUiPositions() {
		uiPositions = MathUtil.readText("/data/uiPos.txt", true);
	}

	/**
	 * Returns the text between "key:" and "keyEnd", so each key needs both markers in the file.
	 */
	public static String uiPosition(String key) {
		return MathUtil.getSection(uiPositions, key + ":", key + "End");
	}
}
