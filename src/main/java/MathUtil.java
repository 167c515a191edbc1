import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers every part of the game shares: the readers of the text data files, array
 * growth and search, a little geometry, sprite-sheet frames and the one font.
 *
 * Text grammar of the data files: UTF-8, lines end in LF or CRLF. One key=value per line, the key
 * at the start of the line and the value the rest of it. Lists are comma separated. A section is
 * the lines between a line "name:" and a line "nameEnd" (or a bare "end" where a caller asks for
 * it). A table is a section with one row per non-empty line and cells split at a separator, TAB
 * for most tables. A missing file, key or section gives null, 0 or false.
 */
public final class MathUtil {
   public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   // Height of one line of text in the game font.
   public static final short lineHeight = (short)font.getHeight();
   // Width of one wide character, used to leave room for a few characters.
   public static final int charWidth = font.charWidth('W');

   /**
    * Reads a resource as UTF-8 text (a leading byte order mark is dropped), or null when it is
    * missing.
    */
   public static String readText(String path, boolean usePack) {
      byte[] data = readFile(path, usePack);
      if(data == null) {
         return null;
      }

      // Skips the three UTF-8 byte order mark bytes when present.
      int start = data.length >= 3 && data[0] == (byte)0xEF && data[1] == (byte)0xBB && data[2] == (byte)0xBF ? 3 : 0;
      try {
         return new String(data, start, data.length - start, "UTF-8");
      } catch (IOException e) {
         // Reached if the platform lacks UTF-8 (UnsupportedEncodingException is an IOException);
         // the platform default encoding is used instead.
         return new String(data, start, data.length - start);
      }
   }

   /**
    * Reads the bytes of a resource. With usePack, an entry of the loaded ResourcePack index is
    * read from the pack files; otherwise, and for names the index lacks, from the jar. A missing
    * resource is logged and gives null.
    */
   public static byte[] readFile(String path, boolean usePack) {
      if(path == null) {
         return null;
      }

      // A pack entry takes precedence over a jar resource of the same path.
      if(usePack && ResourcePack.containsEntry(path)) {
         return ResourcePack.readEntry(path);
      }

      InputStream in = MathUtil.class.getResourceAsStream(path);
      if(in == null) {
         // A missing resource is logged, not thrown.
         System.out.println(new StringBuffer().append("the file path : ").append(path).append(" is not found!!").toString());
         return null;
      }

      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int n;
         while((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
         }

         return out.toByteArray();
      } catch (IOException e) {
         return null;
      } finally {
         // The stream is closed on every path. A read error gives null, like a missing file.
         try {
            in.close();
         } catch (IOException e) {
         }
      }
   }

   // Index of the line that starts with key (at from or later), or -1.
   private static int lineStartIndexOf(String text, String key, int from) {
      while(true) {
         int i = text.indexOf(key, from);
         // A match counts only at the start of the text or right after LF. Lines ending in CRLF
         // work too, since the character before the next line is still LF.
         if(i < 0 || i == 0 || text.charAt(i - 1) == '\n') {
            return i;
         }

         from = i + 1;
      }
   }

   // Index of the line that is exactly marker (trailing blanks and CR aside), or -1.
   private static int markerIndexOf(String text, String marker, int from) {
      while(true) {
         int i = lineStartIndexOf(text, marker, from);
         if(i < 0) {
            return -1;
         }

         int end = text.indexOf('\n', i);
         if(end < 0) {
            end = text.length();
         }

         // The marker must stand alone on its line, trailing blanks and CR aside, so "stage1" does
         // not match a line "stage10:".
         if(text.substring(i + marker.length(), end).trim().length() == 0) {
            return i;
         }

         from = i + 1;
      }
   }

   /**
    * The text between the line start and the line end, or null when either marker line is
    * missing.
    */
   public static String getSection(String text, String start, String end) {
      if(text == null) {
         return null;
      }

      int i = markerIndexOf(text, start, 0);
      if(i < 0) {
         return null;
      }

      // The section begins after the start line. A start marker on the last line, with no LF after
      // it, gives null.
      int from = text.indexOf('\n', i);
      if(from < 0) {
         return null;
      }

      // The end marker is searched only after the start line, so start and end may be equal
      // strings.
      int j = markerIndexOf(text, end, from + 1);
      return j < 0 ? null : text.substring(from + 1, j);
   }

   /**
    * The non-empty lines of a section, or null when the section is missing.
    */
   public static String[] split(String text, String start, String end, String lineSep) {
      String section = getSection(text, start, end);
      return section == null ? null : splitStrings(section, lineSep);
   }

   /**
    * A section as a table: a row per non-empty line, its cells split at colSep and trimmed. Each
    * row keeps its own length (a script row's length is its word count). A missing section gives
    * dflt.
    */
   public static String[][] parseTable(String text, String start, String end, String[][] dflt, String colSep) {
      String[] lines = split(text, start, end, "\n");
      if(lines == null) {
         return dflt;
      }

      String[][] rows = new String[lines.length][];
      for(int i = 0; i < lines.length; ++i) {
         rows[i] = splitStrings(lines[i], colSep);
      }

      return rows;
   }

   /**
    * A section of number rows: a row per non-empty line, its numbers split at sep and at commas.
    * A missing section gives null.
    */
   public static short[][] readShortRows(String text, String start, String end, String sep) {
      int[][] rows = readIntRows(text, start, end, sep);
      if(rows == null) {
         return null;
      }

      short[][] result = new short[rows.length][];
      for(int i = 0; i < rows.length; ++i) {
         result[i] = new short[rows[i].length];
         for(int j = 0; j < rows[i].length; ++j) {
            result[i][j] = (short)rows[i][j];
         }
      }

      return result;
   }

   /**
    * readShortRows with int numbers.
    */
   public static int[][] readIntRows(String text, String start, String end, String sep) {
      String[] lines = split(text, start, end, "\n");
      if(lines == null) {
         return null;
      }

      int[][] rows = new int[lines.length][];
      for(int i = 0; i < lines.length; ++i) {
         String line = lines[i];
         if(sep != null) {
            // Only the first character of sep is used. It is turned into a comma, so "1\t2,3"
            // gives 1, 2, 3.
            line = line.replace(sep.charAt(0), ',');
         }

         String[] cells = splitStrings(line, ",");
         rows[i] = new int[cells.length];
         for(int j = 0; j < cells.length; ++j) {
            rows[i][j] = parseInt(cells[j]);
         }
      }

      return rows;
   }

   /**
    * The value of key=value on a line that starts with key, trimmed, or null.
    */
   public static String getString(String text, String key) {
      if(text == null || key == null) {
         return null;
      }

      int from = 0;
      while(true) {
         int i = lineStartIndexOf(text, key, from);
         if(i < 0) {
            return null;
         }

         int j = i + key.length();
         // Blanks are allowed between the key and '='.
         while(j < text.length() && (text.charAt(j) == ' ' || text.charAt(j) == '\t')) {
            ++j;
         }

         // A line that only starts with the key, such as "boundsX=" for key "bounds", is passed
         // over and the search goes on.
         if(j < text.length() && text.charAt(j) == '=') {
            int end = text.indexOf('\n', j);
            return text.substring(j + 1, end < 0 ? text.length() : end).trim();
         }

         from = i + 1;
      }
   }

   public static boolean getBoolean(String text, String key) {
      return parseBoolean(getString(text, key));
   }

   public static byte getByte(String text, String key) {
      return (byte)parseInt(getString(text, key));
   }

   public static short getShort(String text, String key) {
      return (short)parseInt(getString(text, key));
   }

   public static int getInt(String text, String key) {
      return parseInt(getString(text, key));
   }

   public static short[] getShortArray(String text, String key) {
      return splitShorts(getString(text, key), ",");
   }

   public static byte[] getByteArray(String text, String key) {
      return splitBytes(getString(text, key), ",");
   }

   public static int[] getIntArray(String text, String key) {
      return splitInts(getString(text, key), ",");
   }

   public static String[] getStringArray(String text, String key) {
      return splitStrings(getString(text, key), ",");
   }

   /**
    * A decimal number, negative or not, or a hexadecimal one after 0x. Null or blank gives 0.
    */
   public static int parseInt(String s) {
      // Null, empty or blank text gives 0, which is how missing keys read as 0.
      if(s == null || (s = s.trim()).length() == 0) {
         return 0;
      }

      boolean negative = s.charAt(0) == '-';
      String digits = negative ? s.substring(1) : s;
      if(digits.startsWith("0x") || digits.startsWith("0X")) {
         // Parsed as long so that eight hex digits fit. "0xFFFFFFFF" gives -1 after the cast, and
         // "-0x10" gives -16.
         int value = (int)Long.parseLong(digits.substring(2), 16);
         return negative ? -value : value;
      }

      // The sign is left in s for Integer.parseInt. Any other text throws NumberFormatException.
      return Integer.parseInt(s);
   }

   public static short parseShort(String s) {
      return (short)parseInt(s);
   }

   public static byte parseByte(String s) {
      return (byte)parseInt(s);
   }

   // "true" in any case, or 1.
   public static boolean parseBoolean(String s) {
      // Any other text, and null, gives false.
      return s != null && ((s = s.trim()).equalsIgnoreCase("true") || s.equals("1"));
   }

   /**
    * The non-empty parts of s between the separators, trimmed, or null for a null s. A line
    * separator ("\n" or "\r\n") splits at either line end.
    */
   public static String[] splitStrings(String s, String sep) {
      if(s == null) {
         return null;
      }

      // Line mode trims and drops empty lines. Other separators keep empty parts between
      // separators, so "1,,2" gives "1", "", "2", but a trailing empty part is dropped: "1,2,"
      // gives "1", "2". An empty s gives an empty array.
      boolean lines = sep == null || sep.equals("\n") || sep.equals("\r\n");
      if(lines) {
         sep = "\n";
      }

      String[] parts = new String[0];
      int from = 0;
      // The <= lets the text after the last separator be read.
      while(from <= s.length()) {
         int i = s.indexOf(sep, from);
         if(i < 0) {
            i = s.length();
         }

         String part = s.substring(from, i);
         if(lines) {
            part = part.trim();
            if(part.length() > 0) {
               parts = append(parts, part);
            }
         } else if(part.trim().length() > 0 || i < s.length()) {
            parts = append(parts, part.trim());
         }

         from = i + sep.length();
      }

      return parts;
   }

   public static short[] splitShorts(String s, String sep) {
      int[] values = splitInts(s, sep);
      if(values == null) {
         return null;
      }

      short[] result = new short[values.length];
      for(int i = 0; i < values.length; ++i) {
         result[i] = (short)values[i];
      }

      return result;
   }

   public static byte[] splitBytes(String s, String sep) {
      int[] values = splitInts(s, sep);
      if(values == null) {
         return null;
      }

      byte[] result = new byte[values.length];
      for(int i = 0; i < values.length; ++i) {
         result[i] = (byte)values[i];
      }

      return result;
   }

   public static int[] splitInts(String s, String sep) {
      String[] parts = splitStrings(s, sep);
      if(parts == null) {
         return null;
      }

      int[] result = new int[parts.length];
      for(int i = 0; i < parts.length; ++i) {
         // Empty parts parse as 0, so "1,,2" gives 1, 0, 2.
         result[i] = parseInt(parts[i]);
      }

      return result;
   }

   /**
    * Rows split at rowSep, each split at colSep into numbers: "1,2|3,4" gives {{1,2},{3,4}}.
    */
   public static short[][] parseShortMatrix(String s, String rowSep, String colSep) {
      String[] rows = splitStrings(s, rowSep);
      if(rows == null) {
         return null;
      }

      short[][] result = new short[rows.length][];
      for(int i = 0; i < rows.length; ++i) {
         result[i] = splitShorts(rows[i], colSep);
      }

      return result;
   }

   /**
    * Breaks text at breakMark (when not null) and wraps each part to width pixels of the game
    * font, at a space where one fits, else between characters.
    */
   public static String[] wrapText(String text, String breakMark, int width) {
      if(text == null) {
         return null;
      }

      String[] parts = breakMark == null ? new String[]{text} : splitAt(text, breakMark);
      String[] lines = new String[0];
      for(int p = 0; p < parts.length; ++p) {
         String rest = parts[p];
         // do-while, so an empty part still yields one empty line. Blank lines between break marks
         // are kept.
         do {
            int n = fitLength(rest, width);
            lines = append(lines, rest.substring(0, n));
            rest = rest.substring(n);
            // Drops the single space at the break so the next line does not start with it.
            if(rest.startsWith(" ")) {
               rest = rest.substring(1);
            }
         } while(rest.length() > 0);
      }

      return lines;
   }

   // The parts of text between the separators, empty parts kept.
   private static String[] splitAt(String text, String sep) {
      String[] parts = new String[0];
      int from = 0;
      int i;
      while((i = text.indexOf(sep, from)) >= 0) {
         parts = append(parts, text.substring(from, i));
         from = i + sep.length();
      }

      return append(parts, text.substring(from));
   }

   // How many leading characters of s make the first wrapped line (at least one).
   private static int fitLength(String s, int width) {
      if(font.stringWidth(s) <= width) {
         return s.length();
      }

      int n = 1;
      // n starts at 1, so at least one character is taken even when it is wider than width. That
      // keeps the loop in wrapText moving.
      while(n < s.length() && font.substringWidth(s, 0, n + 1) <= width) {
         ++n;
      }

      // A space just past the fitting characters also counts. A space at index 0 is ignored so no
      // line is empty. Example: "ab cd" with room for four characters gives "ab", then "cd".
      int space = s.lastIndexOf(' ', n);
      return space > 0 ? space : n;
   }

   public static String[] append(String[] array, String value) {
      int n = array == null ? 0 : array.length;
      String[] result = new String[n + 1];
      if(n > 0) {
         System.arraycopy(array, 0, result, 0, n);
      }

      result[n] = value;
      return result;
   }

   public static byte[] append(byte[] array, int value) {
      int n = array == null ? 0 : array.length;
      byte[] result = new byte[n + 1];
      if(n > 0) {
         System.arraycopy(array, 0, result, 0, n);
      }

      result[n] = (byte)value;
      return result;
   }

   public static short[] append(short[] array, int value) {
      int n = array == null ? 0 : array.length;
      short[] result = new short[n + 1];
      if(n > 0) {
         System.arraycopy(array, 0, result, 0, n);
      }

      result[n] = (short)value;
      return result;
   }

   public static int[] append(int[] array, int value) {
      int n = array == null ? 0 : array.length;
      int[] result = new int[n + 1];
      if(n > 0) {
         System.arraycopy(array, 0, result, 0, n);
      }

      result[n] = value;
      return result;
   }

   public static boolean[] append(boolean[] array, boolean value) {
      int n = array == null ? 0 : array.length;
      boolean[] result = new boolean[n + 1];
      if(n > 0) {
         System.arraycopy(array, 0, result, 0, n);
      }

      result[n] = value;
      return result;
   }

   public static byte[][] append(byte[][] array, byte[] value) {
      int n = array == null ? 0 : array.length;
      byte[][] result = new byte[n + 1][];
      if(n > 0) {
         System.arraycopy(array, 0, result, 0, n);
      }

      result[n] = value;
      return result;
   }

   public static short[][] append(short[][] array, short[] value) {
      int n = array == null ? 0 : array.length;
      short[][] result = new short[n + 1][];
      if(n > 0) {
         System.arraycopy(array, 0, result, 0, n);
      }

      result[n] = value;
      return result;
   }

   public static int[][] append(int[][] array, int[] value) {
      int n = array == null ? 0 : array.length;
      int[][] result = new int[n + 1][];
      if(n > 0) {
         System.arraycopy(array, 0, result, 0, n);
      }

      result[n] = value;
      return result;
   }

   /**
    * The array without element index; null when nothing is left.
    */
   public static String[] removeAt(String[] array, int index) {
      // Removing the last element gives null, not an empty array. index must be within the array.
      if(array.length <= 1) {
         return null;
      }

      String[] result = new String[array.length - 1];
      System.arraycopy(array, 0, result, 0, index);
      System.arraycopy(array, index + 1, result, index, array.length - index - 1);
      return result;
   }

   public static byte[] removeAt(byte[] array, int index) {
      if(array.length <= 1) {
         return null;
      }

      byte[] result = new byte[array.length - 1];
      System.arraycopy(array, 0, result, 0, index);
      System.arraycopy(array, index + 1, result, index, array.length - index - 1);
      return result;
   }

   public static short[] removeAt(short[] array, int index) {
      if(array.length <= 1) {
         return null;
      }

      short[] result = new short[array.length - 1];
      System.arraycopy(array, 0, result, 0, index);
      System.arraycopy(array, index + 1, result, index, array.length - index - 1);
      return result;
   }

   public static int[] removeAt(int[] array, int index) {
      if(array.length <= 1) {
         return null;
      }

      int[] result = new int[array.length - 1];
      System.arraycopy(array, 0, result, 0, index);
      System.arraycopy(array, index + 1, result, index, array.length - index - 1);
      return result;
   }

   public static boolean[] removeAt(boolean[] array, int index) {
      if(array.length <= 1) {
         return null;
      }

      boolean[] result = new boolean[array.length - 1];
      System.arraycopy(array, 0, result, 0, index);
      System.arraycopy(array, index + 1, result, index, array.length - index - 1);
      return result;
   }

   public static int[][] removeAt(int[][] array, int index) {
      if(array.length <= 1) {
         return null;
      }

      int[][] result = new int[array.length - 1][];
      System.arraycopy(array, 0, result, 0, index);
      System.arraycopy(array, index + 1, result, index, array.length - index - 1);
      return result;
   }

   /**
    * The array without the first element equal to value; the array itself when none is, and null
    * when nothing is left.
    */
   public static int[] remove(int[] array, int value) {
      for(int i = 0; array != null && i < array.length; ++i) {
         if(array[i] == value) {
            return removeAt(array, i);
         }
      }

      return array;
   }

   public static short[] remove(short[] array, int value) {
      for(int i = 0; array != null && i < array.length; ++i) {
         if(array[i] == value) {
            return removeAt(array, i);
         }
      }

      return array;
   }

   public static boolean contains(byte[] array, int value) {
      for(int i = 0; array != null && i < array.length; ++i) {
         if(array[i] == value) {
            return true;
         }
      }

      return false;
   }

   public static boolean contains(short[] array, int value) {
      for(int i = 0; array != null && i < array.length; ++i) {
         if(array[i] == value) {
            return true;
         }
      }

      return false;
   }

   public static boolean contains(int[] array, int value) {
      for(int i = 0; array != null && i < array.length; ++i) {
         if(array[i] == value) {
            return true;
         }
      }

      return false;
   }

   /**
    * Sorts the elements, each a ShortProvider, by getValue: ascending for order 0, else
    * descending. The array is sorted in place, so it keeps its runtime type, and returned.
    */
   public static Object[] sortByValue(Object[] array, int order) {
      // Insertion sort with strict comparisons, so equal values keep their order.
      for(int i = 1; array != null && i < array.length; ++i) {
         Object item = array[i];
         short value = ((ShortProvider)item).getValue();
         int j = i - 1;
         while(j >= 0 && (order == 0 ? ((ShortProvider)array[j]).getValue() > value : ((ShortProvider)array[j]).getValue() < value)) {
            array[j + 1] = array[j];
            --j;
         }

         array[j + 1] = item;
      }

      return array;
   }

   public static int distance(int x1, int y1, int x2, int y2) {
      // Longs, because squaring an int difference overflows: dx 50000 squared is 2.5e9.
      long dx = x2 - x1;
      long dy = y2 - y1;
      return (int)Math.sqrt((double)(dx * dx + dy * dy));
   }

   /**
    * The direction from (x1, y1) to (x2, y2) in whole degrees 0..359: 0 is +x and 90 is +y, which
    * points down the screen.
    */
   public static int angleBetween(int x1, int y1, int x2, int y2) {
      double dx = x2 - x1;
      double dy = y2 - y1;
      if(dx == 0 && dy == 0) {
         return 0;
      }

      double ax = Math.abs(dx);
      double ay = Math.abs(dy);
      // atan of the smaller over the larger side, then folded into the right octant. CLDC has no
      // atan, so this is the polynomial approximation (error below 0.1 degree).
      double z = ax > ay ? ay / ax : ax / ay;
      // Example: dx equal to dy gives z 1 and 45 degrees.
      double a = Math.toDegrees(Math.PI / 4 * z - z * (z - 1) * (0.2447 + 0.0663 * z));
      // Folding example: dx -1 and dy -1 give 45, then 135 for negative dx, then 225 for negative
      // dy.
      if(ay > ax) {
         a = 90 - a;
      }

      if(dx < 0) {
         a = 180 - a;
      }

      if(dy < 0) {
         a = 360 - a;
      }

      // Rounds to the nearest degree. The % 360 turns 359.6 into 0 rather than 360.
      return (int)(a + 0.5) % 360;
   }

   /**
    * Whether two rectangles (x, y, width, height) touch or overlap. The edges count, so a 0x0
    * point on an edge hits.
    */
   public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // Example: 0,0,10,10 and 10,0,5,5 touch at x 10 and count as intersecting.
      return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
   }

   // Number of decimal digits of value, without the sign.
   public static int digitCount(int value) {
      int n = 1;
      // Division truncates toward zero, so 0 gives 1 and -120 gives 3.
      while((value /= 10) != 0) {
         ++n;
      }

      return n;
   }

   /**
    * Draws frame number frame of a sprite sheet cut into frameWidth x frameHeight cells, counted
    * along the rows.
    */
   public static void drawImageFrame(Graphics g, Image image, int frameWidth, int frameHeight, int frame, int x, int y, int anchor) {
      // Example: a 96-pixel-wide sheet of 32-pixel frames has 3 columns, so frame 4 is cut at 32,
      // 32.
      int columns = image.getWidth() / frameWidth;
      g.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight, 0, x, y, anchor);
   }
}
