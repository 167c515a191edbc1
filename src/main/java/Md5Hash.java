/**
 * Computes the MD5 digest of a string's bytes and returns it as 32 lowercase hex characters. hash
 * resets the four chaining words and the bit counter, then feeds the input through update, which
 * buffers partial 64-byte blocks and hands full ones to transform. It then appends padding and the
 * encoded length the same way. transform runs the four 16-step rounds built from roundF through
 * roundI and adds the result into state, and encodeState writes state out little-endian for the
 * hex loop. The buffers and counters are instance fields reused by every call, and md5Hex makes a
 * new object for each string.
 */
public final class Md5Hash {

	private static byte[] padding;
	/**
	 * These are the chaining words. Only their low 32 bits reach the output, since each round
	 * truncates its sum with an int cast and encodeState writes just the low four bytes.
	 */
	private long[] state;
	/**
	 * Message length in bits, low word first; update adds to it and hash encodes it before
	 * padding.
	 */
	private long[] count;
	private byte[] buffer;
	private String hexDigest;
	private byte[] digest;

	public final String hash(String s) {
		reset();
		// Every byte of getBytes() is hashed, also where a character encodes to more than one.
		update(s.getBytes(), s.getBytes().length);
		byte lengthBytes[] = new byte[8];
		// The length has to be captured here, before the padding calls below also add to count.
		encodeState(lengthBytes, count, 8);
		int index = (int) (((count[0] >>> 3) & 0x3f));
		// Padding brings the length to 56 mod 64 so the 8 length bytes finish a block. A 3-byte
		// input gets 53 pad bytes and makes one 64-byte block; a 60-byte input gets 60 and makes
		// two.
		int padLen = (index < 56) ? (56 - index) : (120 - index);
		update(padding, padLen);
		update(lengthBytes, 8);
		encodeState(digest, state, 16);
		hexDigest = "";
		for (int i = 0; i < 16; i++) {
			hexDigest = (new StringBuffer(String.valueOf(hexDigest))).append(toHex(digest[i])).toString();
		}
		return hexDigest;
	}

	public Md5Hash() {
		state = new long[4];
		count = new long[2];
		buffer = new byte[64];
		digest = new byte[16];
		reset();
	}

	private void reset() {
		count[0] = 0L;
		count[1] = 0L;
		state[0] = 0x67452301L;
		state[1] = 0xefcdab89L;
		state[2] = 0x98badcfeL;
		state[3] = 0x10325476L;
	}

	private static long roundF(long a, long b, long c, long d, long x, long s, long t) {
		long sum;
		return ((int) (sum = a + ((b & c | ~b & d) + x + t)) << (int) s | (int) sum >>> (int) (32L - s)) + b;
	}

	private static long roundG(long a, long b, long c, long d, long x, long s, long t) {
		long sum;
		return ((int) (sum = a + ((b & d | c & ~d) + x + t)) << (int) s | (int) sum >>> (int) (32L - s)) + b;
	}

	private static long roundH(long a, long b, long c, long d, long x, long s, long t) {
		long sum;
		return ((int) (sum = a + ((b ^ c ^ d) + x + t)) << (int) s | (int) sum >>> (int) (32L - s)) + b;
	}

	private static long roundI(long a, long b, long c, long d, long x, long s, long t) {
		long sum;
		return ((int) (sum = a + ((c ^ (b | ~d)) + x + t)) << (int) s | (int) sum >>> (int) (32L - s)) + b;
	}

	private void update(byte[] in, int len) {
		byte[] block = new byte[64];
		int i = 0;
		// index is the number of bytes already waiting in buffer, taken from the bit count.
		int index = (int) (count[0] >>> 3) & 0x3f;
		if ((count[0] += len << 3) < (len << 3)) {
			count[1]++;
		}
		count[1] += len >>> 29;
		int partLen = 64 - index;
		// Once the input can fill the buffer, its tail is topped up to 64 bytes and transformed,
		// and whole blocks are then taken straight from the input. With 10 bytes buffered and len
		// 100, 54 bytes complete the buffer and the other 46 are stored from index 0.
		if (len >= partLen) {
			copyBytes(buffer, in, index, 0, partLen);
			transform(buffer);
			for (i = partLen; i + 63 < len; i += 64) {
				copyBytes(block, in, 0, i, 64);
				transform(block);
			}

			index = 0;
		}
		copyBytes(buffer, in, index, i, len - i);
	}

	private static void copyBytes(byte target[], byte source[], int targetOffset, int sourceOffset, int length) {
		for (int k = 0; k < length; k++) {
			target[targetOffset + k] = source[sourceOffset + k];
		}
	}

	private void transform(byte[] buffer) {
		long x[] = new long[16];
		long a = state[0];
		long b = state[1];
		long c = state[2];
		long d = state[3];
		int bufferIndex = 0;
		for (int i = 0; i < 64; i += 4) {
			// Each group of four bytes forms one word, least significant byte first.
			x[bufferIndex] = unsignedByte(buffer[i]) | unsignedByte(buffer[i + 1]) << 8 | unsignedByte(buffer[i + 2]) << 16 | unsignedByte(buffer[i + 3]) << 24;
			bufferIndex++;
		}

		a = roundF(a, b, c, d, x[0], 7L, 0xd76aa478L);
		d = roundF(d, a, b, c, x[1], 12L, 0xe8c7b756L);
		c = roundF(c, d, a, b, x[2], 17L, 0x242070dbL);
		b = roundF(b, c, d, a, x[3], 22L, 0xc1bdceeeL);
		a = roundF(a, b, c, d, x[4], 7L, 0xf57c0fafL);
		d = roundF(d, a, b, c, x[5], 12L, 0x4787c62aL);
		c = roundF(c, d, a, b, x[6], 17L, 0xa8304613L);
		b = roundF(b, c, d, a, x[7], 22L, 0xfd469501L);
		a = roundF(a, b, c, d, x[8], 7L, 0x698098d8L);
		d = roundF(d, a, b, c, x[9], 12L, 0x8b44f7afL);
		c = roundF(c, d, a, b, x[10], 17L, 0xffff5bb1L);
		b = roundF(b, c, d, a, x[11], 22L, 0x895cd7beL);
		a = roundF(a, b, c, d, x[12], 7L, 0x6b901122L);
		d = roundF(d, a, b, c, x[13], 12L, 0xfd987193L);
		c = roundF(c, d, a, b, x[14], 17L, 0xa679438eL);
		b = roundF(b, c, d, a, x[15], 22L, 0x49b40821L);
		a = roundG(a, b, c, d, x[1], 5L, 0xf61e2562L);
		d = roundG(d, a, b, c, x[6], 9L, 0xc040b340L);
		c = roundG(c, d, a, b, x[11], 14L, 0x265e5a51L);
		b = roundG(b, c, d, a, x[0], 20L, 0xe9b6c7aaL);
		a = roundG(a, b, c, d, x[5], 5L, 0xd62f105dL);
		d = roundG(d, a, b, c, x[10], 9L, 0x2441453L);
		c = roundG(c, d, a, b, x[15], 14L, 0xd8a1e681L);
		b = roundG(b, c, d, a, x[4], 20L, 0xe7d3fbc8L);
		a = roundG(a, b, c, d, x[9], 5L, 0x21e1cde6L);
		d = roundG(d, a, b, c, x[14], 9L, 0xc33707d6L);
		c = roundG(c, d, a, b, x[3], 14L, 0xf4d50d87L);
		b = roundG(b, c, d, a, x[8], 20L, 0x455a14edL);
		a = roundG(a, b, c, d, x[13], 5L, 0xa9e3e905L);
		d = roundG(d, a, b, c, x[2], 9L, 0xfcefa3f8L);
		c = roundG(c, d, a, b, x[7], 14L, 0x676f02d9L);
		b = roundG(b, c, d, a, x[12], 20L, 0x8d2a4c8aL);
		a = roundH(a, b, c, d, x[5], 4L, 0xfffa3942L);
		d = roundH(d, a, b, c, x[8], 11L, 0x8771f681L);
		c = roundH(c, d, a, b, x[11], 16L, 0x6d9d6122L);
		b = roundH(b, c, d, a, x[14], 23L, 0xfde5380cL);
		a = roundH(a, b, c, d, x[1], 4L, 0xa4beea44L);
		d = roundH(d, a, b, c, x[4], 11L, 0x4bdecfa9L);
		c = roundH(c, d, a, b, x[7], 16L, 0xf6bb4b60L);
		b = roundH(b, c, d, a, x[10], 23L, 0xbebfbc70L);
		a = roundH(a, b, c, d, x[13], 4L, 0x289b7ec6L);
		d = roundH(d, a, b, c, x[0], 11L, 0xeaa127faL);
		c = roundH(c, d, a, b, x[3], 16L, 0xd4ef3085L);
		b = roundH(b, c, d, a, x[6], 23L, 0x4881d05L);
		a = roundH(a, b, c, d, x[9], 4L, 0xd9d4d039L);
		d = roundH(d, a, b, c, x[12], 11L, 0xe6db99e5L);
		c = roundH(c, d, a, b, x[15], 16L, 0x1fa27cf8L);
		b = roundH(b, c, d, a, x[2], 23L, 0xc4ac5665L);
		a = roundI(a, b, c, d, x[0], 6L, 0xf4292244L);
		d = roundI(d, a, b, c, x[7], 10L, 0x432aff97L);
		c = roundI(c, d, a, b, x[14], 15L, 0xab9423a7L);
		b = roundI(b, c, d, a, x[5], 21L, 0xfc93a039L);
		a = roundI(a, b, c, d, x[12], 6L, 0x655b59c3L);
		d = roundI(d, a, b, c, x[3], 10L, 0x8f0ccc92L);
		c = roundI(c, d, a, b, x[10], 15L, 0xffeff47dL);
		b = roundI(b, c, d, a, x[1], 21L, 0x85845dd1L);
		a = roundI(a, b, c, d, x[8], 6L, 0x6fa87e4fL);
		d = roundI(d, a, b, c, x[15], 10L, 0xfe2ce6e0L);
		c = roundI(c, d, a, b, x[6], 15L, 0xa3014314L);
		b = roundI(b, c, d, a, x[13], 21L, 0x4e0811a1L);
		a = roundI(a, b, c, d, x[4], 6L, 0xf7537e82L);
		d = roundI(d, a, b, c, x[11], 10L, 0xbd3af235L);
		c = roundI(c, d, a, b, x[2], 15L, 0x2ad7d2bbL);
		b = roundI(b, c, d, a, x[9], 21L, 0xeb86d391L);
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
	}

	private static void encodeState(byte[] target, long state[], int length) {
		int idx = 0;
		for (int i = 0; i < length; i += 4) {
			target[i] = (byte) (state[idx] & 0xFF);
			target[i + 1] = (byte) ((state[idx] >>> 8) & 0xFF);
			target[i + 2] = (byte) ((state[idx] >>> 16) & 0xFF);
			target[i + 3] = (byte) ((state[idx] >>> 24) & 0xFF);
			idx++;
		}
	}

	private static long unsignedByte(byte b) {
		// Gives 0..255, so sign extension cannot set the high bits of a word.
		return (b >= 0) ? (int) b : b & 0xFF;
	}

	private static String toHex(byte b) {
		char hexDigit[] = new char[2];
		// Masking after the shift keeps negative bytes right: -1 gives "ff".
		hexDigit[0] = "0123456789abcdef".charAt((b >>> 4) & 0xf);
		hexDigit[1] = "0123456789abcdef".charAt(b & 0xf);
		return new String(hexDigit);
	}

	static {
		padding = new byte[64];
		// -128 is the single 0x80 byte that starts the padding; the rest stays zero.
		padding[0] = -128;
	}

	public static String md5Hex(String msg) {
		return new Md5Hash().hash(msg);
	}
}
