/*
 * Reads assets from a pack split over numbered files, using an index that loadIndex reads into
 * static arrays. Each entry records its size, the number of its first pack file and its byte
 * offset in that file. readEntry reads from that offset and, when the entry runs past the end of
 * the file, continues from byte 0 of each following file until the size is met. loadIndex must
 * succeed before readEntry or containsEntry can find anything. The pack files are looked up in the
 * index file's directory.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 资源包：一个索引文件加上一个或多个包文件。
 * 
 * 索引格式：
 * 包头"jzy"、版本号[byte]、名字[UTF]、资源项数量[int]、资源项的[名字[UTF]、大小[int]、起始包文件号[byte]、偏移[int]]
 *
 */
public final class ResourcePack {

	// 资源包背后的资源包们的名字（实体文件）
	private static String packName;

	private static String packDir;

	// 资源数量
	private static int entryCount;
	// 资源名称
	private static String[] entryNames;
	// 资源长度
	private static int[] entrySizes;
	// 资源起始包号
	private static short[] entryStarts;
	// 资源偏移量
	private static int[] entryOffsets;

	private static Object lock = new Object();

	// 加载资源包的索引文件（JAR包内资源）
	public static boolean loadIndex(String indexPath) {

		InputStream packStream = null;
		// Only a missing resource returns false. The lookup goes through this class, as the pack
		// files' does through MathUtil (Object's class finds nothing on a desktop Java of 9 or
		// later), and indexPath needs a leading '/' to be absolute.
		if (null == (packStream = ResourcePack.class.getResourceAsStream(indexPath))) {
			return false;
		} else {

			DataInputStream resStream = new DataInputStream(packStream);
			byte[] header = new byte[3];
			try {
				resStream.read(header);
				if ("jzy".equals(new String(header))) {
					if (1 == resStream.readByte()) {// 只有版本1
						packName = resStream.readUTF();
						entryCount = resStream.readInt();
						entryNames = new String[entryCount];
						entrySizes = new int[entryCount];
						entryStarts = new short[entryCount];
						entryOffsets = new int[entryCount];
						for (int i = 0; i < entryCount; i++) {
							entryNames[i] = resStream.readUTF();
							entrySizes[i] = resStream.readInt();
							// Masking reads the byte as unsigned, so 0xC8 gives 200 rather than
							// -56.
							entryStarts[i] = (short) (resStream.readByte() & 0x00ff);// 必须要安全无符号
							entryOffsets[i] = resStream.readInt();
						}
						// packDir is the index path up to its last '/', so "/res/data.idx" gives
						// "/res".
						packDir = indexPath.substring(0, indexPath.lastIndexOf('/'));
					}
				}
				resStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return true;

	}

	// 读取资源项（找到资源数组的序号-->找到起始文件号-->循环加载文件读取字节流-->数组返回字节流）
	public static synchronized byte[] readEntry(String entry) {
		// Lookups ignore one leading '/', so "/a.png" and "a.png" match the same entry.
		if (entry.startsWith("/")) {
			entry = entry.substring(1);
		}
		if (entryNames != null) {
			for (int i = 0; i < entryNames.length; i++) {
				if (entry.equals(entryNames[i])) {
					byte[] buffer;
					short startIndex = entryStarts[i];
					int entrySize = entrySizes[i];
					int packIndex = 0;
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					while (entrySize > 0) {
						// 读取包文件
						String path = new StringBuffer(String.valueOf(packDir)).append('/').append(packName)
								.append(startIndex + packIndex).toString();
						if (null == (buffer = MathUtil.readFile(path, false))) {
							System.out.println(new StringBuffer("读取包文件").append(path).append("失败").toString());
							return null;
						}
						// Only the first file is read from the stored offset. Example: size 100 at
						// offset 950 in a 1000-byte file takes 50 bytes, then 50 bytes from the
						// start of the next file.
						if (packIndex == 0) {
							int writable = (entrySize <= buffer.length - entryOffsets[i]) ? entrySize
									: buffer.length - entryOffsets[i];
							body.write(buffer, entryOffsets[i], writable);
							entrySize -= writable;
						} else {
							int writable = (entrySize <= buffer.length) ? entrySize : buffer.length;
							body.write(buffer, 0, writable);
							entrySize -= writable;
						}
						packIndex++;
					}
					return body.toByteArray();
				}
			}
		} else {
			return null;
		}
		// An unknown name returns null, the same as a missing index.
		return null;
	}

	// 判断是否存在资源
	public static boolean containsEntry(String path) {
		if (path == null) {
			return false;
		}
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		// 遍历资源包中的所有资源名称，查询path匹配的资源
		if (entryNames != null) {
			for (int i = 0; i < entryNames.length; i++) {
				if (path.equals(entryNames[i])) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

}
