/**
 * Holds settings that loadConfig reads once from a text config file into static fields, which the
 * rest of the program then reads directly. loadConfig loads the whole file as one string and pulls
 * each key out with MathUtil getters; several keys are read and their results dropped. Four
 * display flags (useCarmarkCache, fillMapBackColor, outline, alphaFill) change only when their key
 * has a non-empty value, so their initializers act as defaults, while every other field is
 * overwritten. Afterwards rmsCount falls back to 3 when zero, model to a single space when null,
 * and noCache is cleared if any cache flag is set. PayClient's constructor reads rankServer, so
 * the addresses it builds depend on whether loadConfig ran first.
 */
public final class GameConfig {
   public static byte mapCutMode;
   public static byte avCutMode;
   public static boolean allowMusic;
   public static boolean notUseMusicClose;
   public static boolean touchScreen;
   public static boolean allowDebug;
   public static boolean debug;
   private static String model;
   public static String[] rmsNames;
   public static short[] screenSize;
   public static byte rmsCount;
   // Cleared as soon as any of the cache options is switched on
   public static boolean noCache = true;
   public static String[] crackNames;
   public static boolean cacheTxt;
   public static byte cacheTxtGroup;
   public static boolean cacheMap;
   public static byte cacheMapGroup;
   public static boolean cacheAv;
   public static byte cacheAvGroup;
   public static boolean cacheMusic;
   public static byte cacheMusicGroup;
   public static boolean needCopyRight;
   public static boolean useImgColorTable;
   public static boolean useGlassMirror = true;
   public static boolean useAlphaMirror = true;
   public static boolean useCarmarkCache = true;
   public static boolean fillMapBackColor;
   public static boolean outline = true;
   public static boolean alphaFill = true;
   // Host and port of the ranking server (e.g. 127.0.0.1:8089); null keeps PayClient's built-in
   // addresses.
   public static String rankServer;

   /**
    * Reads the file at configFile and assigns each field from its key. The order only matters for
    * the derived values: the rmsCount fallback and noCache are set after the keys they depend on.
    */
   public static void loadConfig(String configFile) {
      String data = MathUtil.readText(configFile, false);
      mapCutMode = MathUtil.getByte(data, "cutMapImg");
      avCutMode = MathUtil.getByte(data, "cutAvImg");
      MathUtil.getByte(data, "cutImg");
      allowMusic = MathUtil.getBoolean(data, "allowMusic");
      MathUtil.getBoolean(data, "playMusic");
      notUseMusicClose = MathUtil.getBoolean(data, "notUseMusicClose");
      touchScreen = MathUtil.getBoolean(data, "touchScreen");
      // The key is looked up exactly as spelled here, "alowDebug", so a config file must use that
      // spelling to set allowDebug.
      allowDebug = MathUtil.getBoolean(data, "alowDebug");
      debug = MathUtil.getBoolean(data, "debug");
      model = MathUtil.getString(data, "model");
      rankServer = MathUtil.getString(data, "rankServer");
      MathUtil.getBoolean(data, "allowUseFrameSkip");
      // This assignment is unconditional, unlike the string-checked flags below, so the true
      // initializer of useGlassMirror (and of useAlphaMirror) only holds until loadConfig runs.
      useGlassMirror = MathUtil.getBoolean(data, "useGlassMirror");
      MathUtil.getBoolean(data, "useWaterMirror");
      useAlphaMirror = MathUtil.getBoolean(data, "useAlphaMirror");
      MathUtil.getBoolean(data, "useMoonicNetPay");
      // Read as a string so that an absent or empty value leaves the field at its initializer;
      // parseBoolean is applied only to a non-empty value.
      String useCarCache = MathUtil.getString(data, "useCarmarkCache");
      if (useCarCache != null && !useCarCache.equals("")) {
         useCarmarkCache = MathUtil.parseBoolean(useCarCache);
      }

      String fillColor = MathUtil.getString(data, "fillMapBackColor");
      if (fillColor != null && !fillColor.equals("")) {
         fillMapBackColor = MathUtil.parseBoolean(fillColor);
      }

      String useOutline = MathUtil.getString(data, "outline");
      if (useOutline != null && !useOutline.equals("")) {
         outline = MathUtil.parseBoolean(useOutline);
      }

      String useAlpha = MathUtil.getString(data, "alphaFill");
      if (useAlpha != null && !useAlpha.equals("")) {
         alphaFill = MathUtil.parseBoolean(useAlpha);
      }

      // The value is parsed but the result is not stored anywhere.
      String useSms = MathUtil.getString(data, "useSms");
      if (useSms != null && !useSms.equals("")) {
         MathUtil.parseBoolean(useSms);
      }

      // A missing model key becomes a single space, so later readers of model never see null after
      // loading.
      if (model == null) {
         model = " ";
      }

      MathUtil.getString(data, "modelNo");
      screenSize = MathUtil.getShortArray(data, "screenSize");
      rmsCount = MathUtil.getByte(data, "rmsCount");
      rmsNames = MathUtil.getStringArray(data, "rmsName");
      // Zero, including the value for a missing key if getByte gives 0, is replaced by 3; rmsNames
      // is read independently and is not adjusted to match.
      if (rmsCount == 0) {
         rmsCount = 3;
      }

      crackNames = MathUtil.getStringArray(data, "crack");
      cacheTxt = MathUtil.getBoolean(data, "cacheTxt");
      cacheTxtGroup = MathUtil.getByte(data, "cacheTxtGroup");
      cacheMap = MathUtil.getBoolean(data, "cacheMap");
      cacheMapGroup = MathUtil.getByte(data, "cacheMapGroup");
      cacheAv = MathUtil.getBoolean(data, "cacheAv");
      cacheAvGroup = MathUtil.getByte(data, "cacheAvGroup");
      cacheMusic = MathUtil.getBoolean(data, "cacheMusic");
      cacheMusicGroup = MathUtil.getByte(data, "cacheMusicGroup");
      needCopyRight = MathUtil.getBoolean(data, "needCopyRight");
      useImgColorTable = MathUtil.getBoolean(data, "useImgColorTable");
      // noCache starts true and is only ever cleared here, so calling loadConfig again with all
      // cache flags off does not set it back to true.
      if (cacheTxt || cacheMap || cacheAv || cacheMusic) {
         noCache = false;
      }

      // The remaining keys are read and their values discarded.
      MathUtil.getBoolean(data, "useStart");
      MathUtil.getBoolean(data, "useEnemyFlash");
      MathUtil.getBoolean(data, "unloadBeforeBattle");
      MathUtil.getBoolean(data, "moreSleep");
      MathUtil.getByte(data, "pansShowType");
      MathUtil.getStringArray(data, "logo");
      MathUtil.getShortArray(data, "logoTime");
      MathUtil.getInt(data, "logoBgColor");
   }
}
