/**
 * PNG格式图像编辑工具
 */
public final class PngEditor {
    /**
     * Lookup table for the standard CRC-32 that PNG chunks carry, filled once by the static block
     * below.
     */
    private static int[] crcTable = new int[256];

    static {
        // Each entry is the CRC of one byte value after eight shift steps, XORing the polynomial
        // whenever the bit shifted out is 1.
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
        // Null data or targets give null. Otherwise a copy is returned, unchanged when the wanted
        // chunk is not found.
        if(data != null && targetColors != null) {
            if(data == null) {
                return null;
            }
            byte[] copy = new byte[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
            int[] chunk;
            if((chunk = findChunkData(copy)) != null) {
                // start is the first byte after the chunk type and length is the chunk's data
                // length, walked as 3-byte red, green and blue entries.
                int start = chunk[0];
                int length = chunk[1];
                for(int pos = start; pos < start + length; pos += 3) {
                    if(originalColors != null) {
                        // Each entry is compared with the original colors in order and takes the
                        // target at the same index, or the last target when targets run out:
                        // originals {0xFF0000, 0x00FF00} with targets {0x0000FF} both become
                        // 0x0000FF.
                        for(int p = 0; p < originalColors.length; p++) {
                            byte fromRed = (byte)(originalColors[p] >> 16 & 255);
                            byte fromGreen = (byte)(originalColors[p] >> 8 & 255);
                            byte fromBlue = (byte)originalColors[p];
                            byte toRed;
                            byte toGreen;
                            byte toBlue;
                            if(p < targetColors.length) {
                                toRed = (byte)(targetColors[p] >> 16 & 255);
                                toGreen = (byte)(targetColors[p] >> 8 & 255);
                                toBlue = (byte)targetColors[p];
                            } else {
                                toRed = (byte)(targetColors[targetColors.length - 1] >> 16 & 255);
                                toGreen = (byte)(targetColors[targetColors.length - 1] >> 8 & 255);
                                toBlue = (byte)targetColors[targetColors.length - 1];
                            }
                            if(copy[pos] == fromRed && copy[pos + 1] == fromGreen && copy[pos + 2] == fromBlue) {
                                copy[pos] = toRed;
                                copy[pos + 1] = toGreen;
                                copy[pos + 2] = toBlue;
                                // Stops at the first match so a replaced entry is not matched
                                // again by a later original color.
                                break;
                            }
                        }
                    } else {
                        // Without originals every entry becomes targetColors[0]; an empty
                        // targetColors throws once any entry is reached, in either branch.
                        byte red = (byte)(targetColors[0] >> 16);
                        byte green = (byte)(targetColors[0] >> 8);
                        byte blue = (byte)targetColors[0];
                        copy[pos] = red;
                        copy[pos + 1] = green;
                        copy[pos + 2] = blue;
                    }
                }
                // The CRC covers the four type bytes and the data, from start - 4, and is written
                // big-endian into the four bytes after the data; with start 41 and length 6 it
                // fills bytes 47 to 50.
                int crc = crc32(copy, chunk[0] - 4, chunk[1] + 4);
                copy[chunk[0] - 1 + chunk[1] + 4] = (byte)crc;
                copy[chunk[0] - 1 + chunk[1] + 3] = (byte)(crc >>> 8);
                copy[chunk[0] - 1 + chunk[1] + 2] = (byte)(crc >>> 16);
                copy[chunk[0] - 1 + chunk[1] + 1] = (byte)(crc >> 24);
                return copy;
            } else {
                return copy;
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
            byte[] copy = new byte[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
            int[] chunk;
            if((chunk = findChunkData(copy)) != null) {
                int k;
                for(k = chunk[0]; k < chunk[0] + chunk[1]; k += 3) {
                    short red = (short)(copy[k] & 255);
                    short green = (short)(copy[k + 1] & 255);
                    short blue = (short)(copy[k + 2] & 255);
                    // Each channel is scaled to brightness percent, so red 200 at 50 becomes 100.
                    // Above 100 nothing is written, so the copy and its CRC stay as read.
                    red = (short)(red * brightness / 100);
                    green = (short)(green * brightness / 100);
                    blue = (short)(blue * brightness / 100);
                    if(brightness <= 100) {
                        copy[k] = (byte)red;
                        copy[k + 1] = (byte)green;
                        copy[k + 2] = (byte)blue;
                    }
                }
                if(brightness <= 100) {
                    int crc;
                    // k is the last CRC byte, which takes the low byte; the high byte goes three
                    // places earlier.
                    k = chunk[0] - 1 + chunk[1] + 4;
                    copy[k] = (byte)(crc = crc32(copy, chunk[0] - 4, chunk[1] + 4));
                    copy[k - 1] = (byte)(crc >>> 8);
                    copy[k - 2] = (byte)(crc >>> 16);
                    copy[k - 3] = (byte)(crc >> 24);
                }
                return copy;
            } else {
                return copy;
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
            // The four type bytes of the wanted chunk, as hex text; dataType holds those of a chunk
            // that ends the search with null.
            String[] paletteType = new String[]{"50", "4c", "54", "45"};
            String[] dataType = new String[]{"49", "44", "41", "54"};
            int j;
            byte matched = (byte)(j = 0);
            while(j < data.length) {
                if(Integer.toHexString(data[j]).equals(paletteType[matched])) {
                    matched++;
                    if(matched >= 4) {
                        // At the fourth type byte j, the type starts at j - 3 and the big-endian
                        // length sits in the four bytes before it, so a type at 37 to 40 gives
                        // start 41 and the length from bytes 33 to 36.
                        int start = j + 1;
                        int length = ((data[j - 3 - 4] & 255) << 24) + ((data[j - 3 - 3] & 255) << 16) + ((data[j - 3 - 2] & 255) << 8) + (data[j - 3 - 1] & 255);
                        return new int[]{start, length};
                    }
                } else if(Integer.toHexString(data[j]).equals(dataType[matched])) {
                    matched++;
                    if(matched >= 4) {
                        // Reaching the dataType chunk first ends the search with no result, so
                        // only a wanted chunk placed before it is edited.
                        return null;
                    }
                } else if(matched != 0) {
                    matched = 0;
                }
                j++;
            }
            // Also null when neither chunk type occurs.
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
            byte[] copy = new byte[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
            int[] chunk;
            if((chunk = findChunkData(copy)) != null) {
                int j;
                for(j = chunk[0]; j < chunk[0] + chunk[1]; j += 3) {
                    short red = (short)(copy[j] & 255);
                    short green = (short)(copy[j + 1] & 255);
                    short blue = (short)(copy[j + 2] & 255);
                    // Weighted gray of 3 parts red, 6 green and 1 blue out of 10: (200, 100, 50)
                    // gives (600 + 600 + 50) / 10 = 125 in all three channels.
                    red = (short)((red * 3 + green * 6 + blue) / 10);
                    copy[j] = (byte)red;
                    copy[j + 1] = (byte)red;
                    copy[j + 2] = (byte)red;
                }
                int k;
                // Same position as the last CRC byte in the other methods, chunk[0] - 1 + chunk[1] + 4.
                k = chunk[0] + chunk[1] + 3;
                copy[k] = (byte)(j = crc32(copy, chunk[0] - 4, chunk[1] + 4));
                copy[k - 1] = (byte)(j >>> 8);
                copy[k - 2] = (byte)(j >>> 16);
                copy[k - 3] = (byte)(j >> 24);
                return copy;
            } else {
                return copy;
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
        // Starts from all ones and inverts at the end, as standard CRC-32 does; each byte picks a
        // table entry by the low eight bits of crc XOR that byte.
        int crc = -1;
        for(int n = 0; n < length; ++n) {
            crc = crcTable[(crc ^ data[offset + n]) & 0xFF] ^ (crc >>> 8);
        }
        return ~crc;
    }
}
