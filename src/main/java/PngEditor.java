/**
 * PNG格式图像编辑工具
 */
public final class PngEditor {
    /**
     * CRC-32 table for the reflected polynomial 0xEDB88320, the checksum PNG stores after each
     * chunk.
     */
    private static int[] crcTable = new int[256];

    static {
        for(int n = 0; n < 256; ++n) {
            int c = n;
            for(int k = 0; k < 8; ++k) {
                if((c & 0x01) == 1) {
                    c = 0xEDB88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            crcTable[n] = c;
        }
    }

    /**
     * 替换图片中的颜色
     * @param data 图片数据
     * @param originalColors 原始颜色数组
     * @param targetColors 目标颜色数组
     * @return 修改后的图片数据
     */
    public static byte[] replaceColors(byte[] data, int[] originalColors, int[] targetColors) {
        if(data != null && targetColors != null) {
            if(data == null) {
                return null;
            }
            // Always works on a copy; when the chunk is not found the copy comes back unchanged.
            byte[] e = new byte[data.length];
            System.arraycopy(data, 0, e, 0, data.length);
            int[] d;
            if((d = findChunkData(e)) != null) {
                int k = d[0];
                int l = d[1];
                int[] m = targetColors;
                int[] n = originalColors;
                int i1 = l;
                int j1 = k;
                byte[] i = e;
                // The chunk data is read as 3-byte RGB entries.
                for(int k1 = j1; k1 < j1 + i1; k1 += 3) {
                    if(n != null) {
                        for(int p = 0; p < n.length; p++) {
                            byte b = (byte)(n[p] >> 16 & 255);
                            byte b1 = (byte)(n[p] >> 8 & 255);
                            byte b2 = (byte)n[p];
                            byte b3;
                            byte b4;
                            byte b5;
                            // When targetColors is shorter than originalColors, its last color is
                            // reused for the remaining entries.
                            if(p < m.length) {
                                b3 = (byte)(m[p] >> 16 & 255);
                                b4 = (byte)(m[p] >> 8 & 255);
                                b5 = (byte)m[p];
                            } else {
                                b3 = (byte)(m[m.length - 1] >> 16 & 255);
                                b4 = (byte)(m[m.length - 1] >> 8 & 255);
                                b5 = (byte)m[m.length - 1];
                            }
                            if(i[k1] == b && i[k1 + 1] == b1 && i[k1 + 2] == b2) {
                                i[k1] = b3;
                                i[k1 + 1] = b4;
                                i[k1 + 2] = b5;
                                // Only the first matching original color is applied to each entry.
                                break;
                            }
                        }
                    } else {
                        // With no originalColors, every entry becomes targetColors[0].
                        byte b = (byte)(m[0] >> 16);
                        byte b1 = (byte)(m[0] >> 8);
                        byte b2 = (byte)m[0];
                        i[k1] = b;
                        i[k1 + 1] = b1;
                        i[k1 + 2] = b2;
                    }
                }
                // The CRC covers the 4 type bytes plus the data and is written big-endian right
                // after the data. Data at 41 with length 48 gives CRC input 37..88 and CRC bytes
                // 89..92.
                int sk = crc32(e, d[0] - 4, d[1] + 4);
                e[d[0] - 1 + d[1] + 4] = (byte)sk;
                e[d[0] - 1 + d[1] + 3] = (byte)(sk >>> 8);
                e[d[0] - 1 + d[1] + 2] = (byte)(sk >>> 16);
                e[d[0] - 1 + d[1] + 1] = (byte)(sk >> 24);
                return e;
            } else {
                return e;
            }
        } else {
            return null;
        }
    }

    /**
     * 调整图片亮度
     * @param data 图片数据
     * @param brightness 亮度值（0-100）
     * @return 修改后的图片数据
     */
    public static byte[] adjustBrightness(byte[] data, int brightness) {
        if(data == null) {
            return null;
        } else {
            byte[] e = new byte[data.length];
            System.arraycopy(data, 0, e, 0, data.length);
            int[] d;
            if((d = findChunkData(e)) != null) {
                int k;
                for(k = d[0]; k < d[0] + d[1]; k += 3) {
                    short s = (short)(e[k] & 255);
                    short s1 = (short)(e[k + 1] & 255);
                    short s2 = (short)(e[k + 2] & 255);
                    s = (short)(s * brightness / 100);
                    s1 = (short)(s1 * brightness / 100);
                    s2 = (short)(s2 * brightness / 100);
                    // Applied only up to 100, so channels never exceed 255; a higher value returns
                    // the copy unchanged. At 50, channel 200 becomes 100.
                    if(brightness <= 100) {
                        e[k] = (byte)s;
                        e[k + 1] = (byte)s1;
                        e[k + 2] = (byte)s2;
                    }
                }
                if(brightness <= 100) {
                    int sk;
                    k = d[0] - 1 + d[1] + 4;
                    e[k] = (byte)(sk = crc32(e, d[0] - 4, d[1] + 4));
                    e[k - 1] = (byte)(sk >>> 8);
                    e[k - 2] = (byte)(sk >>> 16);
                    e[k - 3] = (byte)(sk >> 24);
                }
                return e;
            } else {
                return e;
            }
        }
    }

    /**
     * 查找数据块
     * @param data 图片数据
     * @return 数据块信息（偏移量和长度）
     */
    private static int[] findChunkData(byte[] data) {
        if(data == null) {
            return null;
        } else {
            // The four type bytes of the wanted chunk, as hex text; s1 holds those of a chunk that
            // ends the search with null.
            String[] s = new String[]{"50", "4c", "54", "45"};
            String[] s1 = new String[]{"49", "44", "41", "54"};
            int j;
            byte b = (byte)(j = 0);
            while(j < data.length) {
                if(Integer.toHexString(data[j]).equals(s[b])) {
                    b++;
                    if(b >= 4) {
                        int k = j + 1;
                        // Returns the offset just past the type and the big-endian length from the
                        // 4 bytes before the type.
                        int i = ((data[j - 3 - 4] & 255) << 24) + ((data[j - 3 - 3] & 255) << 16) + ((data[j - 3 - 2] & 255) << 8) + (data[j - 3 - 1] & 255);
                        return new int[]{k, i};
                    }
                } else if(Integer.toHexString(data[j]).equals(s1[b])) {
                    b++;
                    if(b >= 4) {
                        return null;
                    }
                } else if(b != 0) {
                    b = 0;
                }
                j++;
            }
            return null;
        }
    }

    /**
     * 将图片转换为灰度
     * @param data 图片数据
     * @param palette 调色板（未使用）
     * @return 修改后的图片数据
     */
    public static byte[] toGrayscale(byte[] data, int[] palette) {
        if(data == null) {
            return null;
        } else {
            byte[] e = new byte[data.length];
            System.arraycopy(data, 0, e, 0, data.length);
            int[] d;
            if((d = findChunkData(e)) != null) {
                int j;
                for(j = d[0]; j < d[0] + d[1]; j += 3) {
                    short s = (short)(e[j] & 255);
                    short s1 = (short)(e[j + 1] & 255);
                    short s2 = (short)(e[j + 2] & 255);
                    // Weighted 3:6:1 over 10: (200, 100, 50) becomes (600 + 600 + 50) / 10 = 125.
                    s = (short)((s * 3 + s1 * 6 + s2) / 10);
                    e[j] = (byte)s;
                    e[j + 1] = (byte)s;
                    e[j + 2] = (byte)s;
                }
                int k;
                // Same position as the last CRC byte in the other methods, d[0] - 1 + d[1] + 4.
                k = d[0] + d[1] + 3;
                e[k] = (byte)(j = crc32(e, d[0] - 4, d[1] + 4));
                e[k - 1] = (byte)(j >>> 8);
                e[k - 2] = (byte)(j >>> 16);
                e[k - 3] = (byte)(j >> 24);
                return e;
            } else {
                return e;
            }
        }
    }

    /**
     * 计算CRC32校验和
     * @param data 数据数组
     * @param offset 偏移量
     * @param length 长度
     * @return CRC32校验和
     */
    private static int crc32(byte[] data, int offset, int length) {
        // Starts from all ones and returns the complement, as PNG's CRC requires.
        int i = -1;
        for(int n = 0; n < length; ++n) {
            i = crcTable[(i ^ data[offset + n]) & 0xFF] ^ (i >>> 8);
        }
        return ~i;
    }
}
