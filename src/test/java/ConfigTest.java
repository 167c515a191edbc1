import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped settings: config.txt as GameConfig reads it, key.txt as KeyMap maps the emulator's
 * key codes.
 */
public class ConfigTest {
   @BeforeClass
   public static void load() throws Exception {
      TestDevice.boot();
      GameConfig.loadConfig("/data/config.txt");
      KeyMap.loadKeys("/data/key.txt");
   }

   @Test
   public void shippedConfig() {
      assertArrayEquals(new short[]{240, 320}, GameConfig.screenSize);
      assertEquals(3, GameConfig.rmsCount);
      assertNotNull(GameConfig.rmsNames[0]);
      assertTrue(GameConfig.allowMusic);
      assertFalse(GameConfig.touchScreen);
      assertTrue(GameConfig.needCopyRight);
      assertFalse(GameConfig.allowDebug);
   }

   @Test
   public void emulatorKeysGiveLogicalCodes() {
      // Emulator codes: -1 (up) gives 1, -5 (fire) gives 8, and the soft keys give their own
      // codes.
      assertEquals(1, KeyMap.translateKey(-1, true));
      assertEquals(8, KeyMap.translateKey(-5, true));
      assertEquals(KeyMap.softLeftCode, KeyMap.translateKey(-6, true));
      assertEquals(KeyMap.softRightCode, KeyMap.translateKey(-7, true));
      // Digit 2 moves up, or stays '2' when the keypad is not used for moving.
      assertEquals(1, KeyMap.translateKey('2', true));
      assertEquals('2', KeyMap.translateKey('2', false));
      // '*' stays 42, its character code, in either keypad mode.
      assertEquals(42, KeyMap.translateKey('*', true));
      // An unmapped code gives 0.
      assertEquals(0, KeyMap.translateKey(-99, true));
   }
}
