import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class MathUtilTest {
   /**
    * The text uses CRLF line ends, has a blank row inside the weapon section, and closes two
    * sections with the same bare "end". The tests below depend on each of these.
    */
   private static final String DATA = "name=Kota Tua\r\nlogoTime=1500,-3,0x10\r\nscreenSize=240,320\r\n"
         + "weapon:\r\n1\tPistol\t0\t5\r\n2\tSenapan\r\n\r\nweaponEnd\r\n"
         + "curEquip:\r\n1=0\r\n101\r\nend\r\nbagEquip:\r\n2\r\nend\r\n";

   @BeforeClass
   public static void device() throws Exception {
      TestDevice.boot();
   }

   @Test
   public void keysGiveTheirValueOrNothing() {
      assertEquals("Kota Tua", MathUtil.getString(DATA, "name"));
      assertNull(MathUtil.getString(DATA, "nama"));
      assertEquals(0, MathUtil.getInt(DATA, "nama"));
      assertFalse(MathUtil.getBoolean(null, "name"));
      // "screenSize" is not found inside another key, nor "Time" inside "logoTime".
      assertNull(MathUtil.getString(DATA, "Time"));
      // "0x10" is read as hex, giving 16, and "-3" keeps its sign in a short.
      assertArrayEquals(new short[]{1500, -3, 16}, MathUtil.getShortArray(DATA, "logoTime"));
   }

   @Test
   public void fixedPointAnglesTurnRadiansToDegreesAndBack() {
      // Fixed point is x4096: pi is 12868.
      assertEquals(FixedMath.fromInt(180), FixedMath.toDegrees(12868L));
      // 180 * 4096 * pi / 180 = 12867.96, which rounds to 12868. The round trip must land on the
      // same value.
      assertEquals(12868L, FixedMath.toRadians(FixedMath.fromInt(180)));
   }

   @Test
   public void sectionsAndTables() {
      String[][] weapons = MathUtil.parseTable(DATA, "weapon:", "weaponEnd", null, "\t");
      // The blank row between "Senapan" and "weaponEnd" is skipped, so there are two rows, not
      // three.
      assertEquals(2, weapons.length);
      assertEquals("Pistol", weapons[0][1]);
      assertEquals("0", weapons[0][2]);
      // A row keeps its own length.
      assertEquals(2, weapons[1].length);
      assertNull(MathUtil.parseTable(DATA, "armor:", "armorEnd", null, "\t"));
      // A bare "end" closes the nearest section.
      short[][] equip = MathUtil.readShortRows(DATA, "curEquip:", "end", "=");
      assertArrayEquals(new short[]{1, 0}, equip[0]);
      assertArrayEquals(new short[]{101}, equip[1]);
      assertEquals(1, MathUtil.readShortRows(DATA, "bagEquip:", "end", "=").length);
   }

   @Test
   public void wrapsAtTheBreakMarkAndTheWidth() {
      // The width is exactly that of "Selamat datang", so "di" moves to the next line. "|" forces
      // a break before "Tekan 5".
      String[] lines = MathUtil.wrapText("Selamat datang di kota|Tekan 5", "|", MathUtil.font.stringWidth("Selamat datang"));
      assertArrayEquals(new String[]{"Selamat datang", "di kota", "Tekan 5"}, lines);
   }

   @Test
   public void readsAnEntryThatRunsAcrossTwoPackFiles() throws Exception {
      // The pack files go in "pk" beside the compiled test classes, where "/pk/idx" is then found
      // as a resource.
      File dir = new File(new File(MathUtilTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "pk");
      dir.mkdirs();
      write(new File(dir, "p0"), "xyzab=c".getBytes("UTF-8"));
      write(new File(dir, "p1"), "d\nrest".getBytes("UTF-8"));
      DataOutputStream index = new DataOutputStream(new FileOutputStream(new File(dir, "idx")));
      index.writeBytes("jzy");
      index.writeByte(1);
      index.writeUTF("p");
      index.writeInt(1);
      index.writeUTF("packed.txt");
      // The entry is 6 bytes from offset 3 of p0. That is the 4 bytes left there ("ab=c") plus 2
      // from p1 ("d\n"), as the read below expects.
      index.writeInt(6);
      index.writeByte(0);
      index.writeInt(3);
      index.close();
      assertTrue(ResourcePack.loadIndex("/pk/idx"));
      assertEquals("ab=cd\n", MathUtil.readText("/packed.txt", true));
      assertNull(MathUtil.readText("/packed.txt", false));
   }

   private static void write(File file, byte[] data) throws Exception {
      FileOutputStream out = new FileOutputStream(file);
      out.write(data);
      out.close();
   }
}
