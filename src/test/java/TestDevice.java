import java.lang.reflect.Field;
import java.util.ArrayList;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up MicroEmulator's default device once per test JVM, with record stores kept in memory,
 * so that fonts, images and RMS work without a MIDlet.
 */
final class TestDevice {
   private static boolean ready;

   /**
    * Synchronized with the flag, so concurrent callers wait for the first set-up and none runs it
    * twice.
    */
   static synchronized void boot() throws Exception {
      if (!ready) {
         Headless headless = new Headless();
         // The emulator field is not public, so reflection reaches its Common to pass the
         // parameters.
         Field emulator = Headless.class.getDeclaredField("emulator");
         emulator.setAccessible(true);
         ArrayList<String> args = new ArrayList<String>();
         // "--rms memory" keeps record stores in memory.
         args.add("--rms");
         args.add("memory");
         ((Common) emulator.get(headless)).initParams(args,
               new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
         // Set only once initParams has returned; if it throws, the next call tries again.
         ready = true;
      }
   }
}
