/**
 * Shared game tables and settings held as public static fields, plus a few helpers. indexOfByte
 * and indexOfShort scan linearly and return the first matching index as a short, or -1 when
 * nothing matches or the array is null. loadTeams reads the "team" and "finishedEvent" arrays from
 * the text in dataSource, builds one BattleHud per team id into SaveManager.teamRoles, and then
 * clears dataSource, so dataSource must be set before the call. loadUiPositions must run before
 * uiPosition, which returns the text between "key:" and "keyEnd".
 */
public final class ItemData {
	public static int[] enemySpeeds;
	public static int[] rewardIds;
	public static int[] armorPrices;
	public static int[] weaponPrices;
	public static byte[] bulletIconLimits;
	public static byte[] itemAvIconIds;
	public static byte[] attackModeIds;
	public static byte[] avIconIds;
	public static byte[] bulletSoundIds;
	public static short[] emotionIds;
	public static byte[] challengeNumbers;
	public static byte[] weaponSoundIds;
	public static byte[] partSwapIds;
	public static byte[] imgIconIds;
	public static byte[] bulletSpeeds;
	public static byte[] attackModeWaveTimes[];
	public static byte[] attackModeWaveCounts;
	public static byte[] ammoBytes;
	public static byte[] bulletHomingModes;
	public static byte[] rankBytes;
	public static byte[] unlockBytes;
	public static byte[] iconBytes[];
	public static byte[] lockBytes;
	public static byte[] weaponIcons[];
	public static byte[] endBytes;
	public static byte[] musicPreloads;
	public static byte[] attackTypeIds;
	public static byte[] upgradeWeaponTypes[];
	public static byte[] dataBytes;
	public static byte[] musicBytes;
	public static byte[] imgIconSizes;
	public static byte[] itemKinds;
	public static byte[] itemIcons[];
	public static int[] enemyAttackIntervals;
	public static byte[] weaponTypes;
	public static int[] enemyHp;
	public static byte[] armorIcons[];
	public static byte[] paletteIndexBytes;
	public static byte[] attackModeSpawnCounts[];
	public static byte[] soundBytes;
	public static byte[] animBytes;
	public static short[] speedTable;
	public static short[] damageTable;
	public static short[] attackTypeKinds;
	public static int[] itemPrices;
	public static short[] enemyChallengePoints;
	public static short[] upgradeIds;
	public static short[] surviveStartScene;
	public static short[] enemyDamage;
	public static short[] enemyApproachRanges;
	public static short[] attackModeScenes;
	public static short[] armorRanges;
	public static short[] weaponIds;
	public static short[] musicIds;
	public static short[] weaponMagazines;
	public static short[] enemyAttackRanges;
	public static short[] enemyKnockback;
	public static short[] armorIds;
	public static short[] enemyShotRanges;
	public static short[] storyStartScene;
	public static short[] itemIds;
	public static short[] weaponBaseAttacks;
	public static short[] bulletSizes;
	public static short[] attackTypeBulletIds;
	public static short[] enemyIds;
	public static short[] bulletIds;
	public static short[] bulletDamage;
	public static short[] valueTable;
	public static short[][] challengePhases;
	public static short[][] itemEffects;
	public static short[][] attackModeRoutes;
	public static short[][] weaponBulletIds;
	public static short[][] attackModeMonsters;
	public static short[][] attackModeSpawnRects;
	public static short[][] spawnTable;
	public static short[][] challengeScenes;
	public static short[][] enemyDropChances;
	public static short[][][] upgradeCosts;
	public static short[][][] enemyDrops;
	public static short[][][] collisionLayers;
	public static short[][][] mapLayers;
	public static String[] bulletHeadFiles;
	public static String[] challengeNames;
	public static String[] imgIconAltFiles;
	public static String[] bulletIconFiles;
	public static String[] itemNames;
	public static String[] avIconFiles;
	public static String[] upgradeDescriptions;
	public static String[] enemyNames;
	public static String[] bulletTrailFiles;
	public static String[] weaponNames;
	public static String[] partSwapFrom[];
	public static String[] emotionFiles;
	public static String[] armorDescriptions;
	public static String[] weaponDescriptions;
	public static String[] bulletAnimFiles;
	public static String[] upgradeNames;
	public static String[] musicFiles;
	public static String[] armorNames;
	public static String[] partSwapTo[];
	public static String[] titles;
	public static String[] imgIconFiles;
	public static String[] itemDescriptions;
	public static byte difficulty;
	private static String uiPositions;
	public static boolean stepRender;
	public static boolean vibrateOn;
	public static boolean musicAllowed;
	public static boolean soundAllowed;
	public static String[] enemyAnimFiles;
	public static byte[][] enemyAttackTypes;
	public static String dataSource;

	public static short indexOfByte(byte[] bytes, int value) {
		for (short i = 0; bytes != null && i < bytes.length; ++i) {
			if (bytes[i] == value) {
				return i;
			}
		}

		return -1;
	}

	public static short indexOfShort(short[] shorts, int value) {
		for (short i = 0; shorts != null && i < shorts.length; ++i) {
			if (shorts[i] == value) {
				return i;
			}
		}

		return -1;
	}

	public static void loadTeams() {
		short[] team;
		if ((team = MathUtil.getShortArray(dataSource, "team")) != null) {
			SaveManager.teamRoles = new BattleActor[team.length];

			for (byte i = 0; i < team.length; ++i) {
				SaveManager.teamRoles[i] = new BattleHud(team[i], 0, 0, 0);
			}
		}

		SaveManager.finishedEvents = MathUtil.getIntArray(dataSource, "finishedEvent");
		dataSource = null;
	}

	public static void loadUiPositions() {
		uiPositions = MathUtil.readText("/data/uiPos.txt", true);
	}

	public static String uiPosition(String key) {
		return MathUtil.getSection(uiPositions, key + ":", key + "End");
	}
}
