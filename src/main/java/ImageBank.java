import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵图形资源类：解析精灵数据、解码调色板图像、绘制帧以及位图字体文本。
 */
final class ImageBank {

    // ---- 染色标志 ----

    /** 是否启用图像染色 */
    private static boolean tintEnabled;

    /** 染色 RGB 值 {R, G, B} */
    private static int[] tintRgb = {100, 100, 100};

    /** 调色板颜色表：[调色板索引][颜色索引] */
    private int[][] palettes;

    /** 未使用的标志 */
    private static boolean unusedFlag = false;

    // ==============================
    // Graphics 渲染环境
    // ==============================

    /** 渲染上下文 */
    private static Graphics graphics;

    /** 翻转标志（低 3 位）到绘制变换常量的映射表 */
    private static int[] flipMap = {0, 2, 1, 3, 5, 7, 4, 6};

    /** 像素解码缓冲区 */
    private static int[] pixelBuffer;

    // ---- 文本布局 ----

    /** 最近一次测量得到的最大行宽（像素） */
    static int maxLineWidth;

    /** 最近一次测量得到的文本总高度（像素） */
    private static int textHeight;

    /** 字符映射散列表：每个桶为 {字符, 帧, [字符, 帧]...} */
    private static short[][] charMap;

    /** 字符映射散列表的桶数量 */
    private static int charMapSize;

    /** 文本行高（像素） */
    private int lineHeight = 0;

    /** 文本行间距（像素） */
    private static int lineGap = 0;

    /** 文本渲染起始索引，负数表示从头开始 */
    static int rangeStart = -1;

    /** 文本渲染结束索引，负数表示到结尾 */
    static int rangeEnd = -1;

    /** 当前文本样式索引，0 为默认样式 */
    private int styleIndex = 0;

    /** 自动换行的断行位置 */
    private static int[] lineBreaks = new int[100];

    /** 渲染范围下界，-1 表示不限制 */
    private static int lowerBound = -1;

    /** 渲染范围上界，-1 表示不限制 */
    private static int upperBound = -1;

    /** CRC32 查找表 */
    private static int[] crcTable;

    // ==============================
    // 帧数据
    // ==============================

    /** 帧数量 */
    private int frameCount;

    /** 帧类型数组：0=图像帧，1、2=纯色矩形帧，5=空帧 */
    byte[] frameTypes;

    /** 帧偏移 X（纯色帧时为颜色低 16 位） */
    private short[] frameOffsetX;

    /** 帧偏移 Y（纯色帧时为颜色高 16 位） */
    private short[] frameOffsetY;

    /** 帧宽度 */
    private short[] frameWidths;

    /** 帧高度 */
    private short[] frameHeights;

    /** 帧瓦片数量 */
    private byte[] frameTileCount;

    /** 帧瓦片起始索引 */
    private short[] frameTileStart;

    /** 帧矩形数据（每帧 4 个值） */
    private short[] frameAnchors;

    /** 瓦片索引数组 */
    private byte[] tileIndices;

    /** 瓦片偏移 X */
    private short[] tileOffsetX;

    /** 瓦片偏移 Y */
    private short[] tileOffsetY;

    /** 瓦片属性 */
    byte[] tileAttrs;

    /** 瓦片标志（翻转/嵌套帧等） */
    private byte[] tileFlags;

    /** 组合帧包含的部件数量 */
    byte[] pieceIndices;

    /** 组合帧部件起始偏移 */
    short[] pieceStart;

    /** 部件引用的帧索引 */
    private byte[] pieceTiles;

    /** 部件子索引 */
    private byte[] pieceSubIndices;

    /** 部件偏移 X */
    short[] pieceDx;

    /** 部件偏移 Y */
    short[] pieceDy;

    /** 部件标志 */
    byte[] pieceFlags;

    /** 帧索引映射表 */
    private short[][] paletteMaps;

    /** 当前使用的帧索引映射，-1 表示不映射 */
    private int paletteMapIndex = -1;

    // ==============================
    // 渲染/编码标志
    // ==============================

    /** 格式标志（位标识字段宽度、图像存储方式等） */
    private int formatFlags;

    /** 多调色板打包数据 */
    private byte[] packedFrames;

    /** 调色板数量 */
    private int paletteCount;

    /** 调色板大小 */
    private int paletteSize;

    /** 当前调色板索引 */
    private int currentPalette;

    // ==============================
    // 压缩标志
    // ==============================

    /** 像素编码类型 */
    private short compression;

    /** 颜色索引掩码 */
    private int paletteMask;

    /** 重复次数的右移位数 */
    private int paletteShift;

    // ==============================
    // 帧数据缓存
    // ==============================

    /** 帧像素数据 */
    private byte[] frameData;

    /** 帧数据偏移量数组 */
    private int[] frameDataOffsets;

    // ==============================
    // 图像缓存
    // ==============================

    /** 图像银行数量 */
    private byte imageBankCount;

    /** 图像缓存：[银行索引][图像索引] */
    private Image[][] images;

    /** 原始数据缓存：[银行索引][图像索引] */
    private byte[][][] rawImages;

    /** 是否保存原始数据 */
    private boolean keepRaw;

    // ---- 测量 ----

    /** 测量模式标志（1 表示只测量不绘制） */
    private static int measureMode;

    /** 测量边框最小 X */
    private static int measureMinX;

    /** 测量边框最小 Y */
    private static int measureMinY;

    /** 测量边框最大 X */
    private static int measureMaxX;

    /** 测量边框最大 Y */
    private static int measureMaxY;

    /** 行字符索引 */
    private static int[] lineStarts;

    /** 行宽数组 */
    private static int[] lineWidths;

    /** 行计数 */
    static int lineCount;

    // ==============================
    // 染色设置
    // ==============================

    /**
     * 设置图像染色。
     *
     * @param enabled 是否启用染色
     * @param r       染色 R 通道值（0-255）
     * @param g       染色 G 通道值（0-255）
     * @param b       染色 B 通道值（0-255）
     */
    public static void setTint(boolean enabled, int r, int g, int b) {
        tintEnabled = enabled;
        // Each channel is masked to 0..255, so 300 becomes 44. Tint is applied only while PNG
        // images are loaded, so it has to be set before loading.
        tintRgb[0] = r & 0xFF;
        tintRgb[1] = g & 0xFF;
        tintRgb[2] = b & 0xFF;
    }

    // ==============================
    // 图像加载
    // ==============================

    /**
     * 加载图像数据（保存原始数据版本）。
     *
     * @param data 图像数据
     * @param idx 未使用
     * @param flag 未使用
     */
    final void loadKeepRaw(byte[] data, int idx, boolean flag) {
        parseAsprite(data, 0, 0XFFFFFF, null, true);
    }

    /**
     * 加载图像数据。
     *
     * @param data 图像数据
     * @param idx 未使用
     */
    final void load(byte[] data, int idx) {
        parseAsprite(data, 0, 0XFFFFFF, null, false);
    }

    /**
     * 加载图像并构建调色板图像缓存。
     *
     * @param data 图像数据
     * @param idx 未使用
     * @param mask 未使用
     * @param keepRaw 未使用
     */
    final void loadImage(byte[] data, int idx, int mask, boolean keepRaw) {
        parseAsprite(data, 0, 0XFFFFFF, null, false);
        // Images of every palette must be built before clearData, because decoding reads
        // frameData. A PNG sheet has one slot, already built.
        buildPaletteImages(0, 0, -1, -1);
        for (int pal = 1; pal < images.length; pal++) {
            buildPaletteImages(pal, 0, -1, -1);
        }
        clearData();
    }

    // ==============================
    // Asprite 格式解析
    // ==============================

    /**
     * 解析 Asprite 二进制格式数据。
     *
     * @param data 完整 Asprite 数据
     * @param off  起始偏移
     * @param cutIdx 要加载的调色板位掩码
     * @param palData 调色板到存储位置的映射
     * @param keepRaw 是否保存原始数据
     */
    final void parseAsprite(byte[] data, int off, int cutIdx, int[] palData, boolean keepRaw) {
        if (data == null) {
            return;
        }
        try {
            int pos = off;
            // The first two bytes of the data are not used.
            pos++;
            pos++;
            // 格式标志
            formatFlags = (data[pos++] & 0xFF)
                    + ((data[pos++] & 0xFF) << 8)
                    + ((data[pos++] & 0xFF) << 16)
                    + ((data[pos++] & 0xFF) << 24);

            // 帧数量
            frameCount = (short) ((data[pos++] & 0xFF)
                    + ((data[pos++] & 0xFF) << 8));

            // Frame counts are read as a signed short, so a count of 0x8000 or more allocates
            // nothing.
            if (frameCount > 0) {
                frameOffsetX = new short[frameCount];
                frameOffsetY = new short[frameCount];
                frameWidths = new short[frameCount];
                frameHeights = new short[frameCount];
                frameTypes = new byte[frameCount];

                boolean hasPos = false;
                boolean hasSize = false;
                boolean hasBounds = false;

                for (int k = 0; k < frameCount; k++) {
                    // 帧类型；未知标记时沿用上一帧的字段设置
                    if ((data[pos] & 0xFF) == 0) {
                        // If the marker byte is none of the four known values, it is not consumed
                        // and is read as frame data.
                        pos++;
                        frameTypes[k] = 0;
                        hasPos = false;
                        hasSize = true;
                        hasBounds = true;
                    }
                    else if ((data[pos] & 0xFF) == 0xFF) {
                        pos++;
                        frameTypes[k] = 1;
                        hasPos = true;
                        hasSize = true;
                        hasBounds = false;
                    }
                    else if ((data[pos] & 0xFF) == 0xFE) {
                        pos++;
                        frameTypes[k] = 2;
                        hasPos = true;
                        hasSize = true;
                        hasBounds = false;
                    }
                    else if ((data[pos] & 0xFF) == 0xFD) {
                        pos++;
                        frameTypes[k] = 5;
                        hasPos = false;
                        hasSize = true;
                        hasBounds = false;
                    }

                    // 32 位值拆分为两个 16 位
                    if (hasPos) {
                        // Solid frames store one 32-bit colour across both offset arrays: the low
                        // half goes in X and the high half in Y. drawPiece joins them again.
                        int v = data[pos++] & 0xFF
                                | (data[pos++] & 0xFF) << 8
                                | (data[pos++] & 0xFF) << 16
                                | (data[pos++] & 0xFF) << 24;
                        frameOffsetX[k] = (short) v;
                        frameOffsetY[k] = (short) (v >> 16);
                    }

                    // 帧偏移
                    if (hasBounds) {
                        // For image frames these two values are later used by drawPiece as the
                        // source x and y in the sheet image. Type 0 frames never read a position
                        // value, so nothing here is overwritten.
                        if ((formatFlags & 0x20) != 0) {
                            short width = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                            short height = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                            frameOffsetX[k] = width;
                            frameOffsetY[k] = height;
                        } else if ((formatFlags & 2) != 0) {
                            short width = (short) (data[pos++] & 0xFF);
                            short height = (short) (data[pos++] & 0xFF);
                            frameOffsetX[k] = width;
                            frameOffsetY[k] = height;
                        }
                    }

                    // 帧尺寸
                    if (hasSize) {
                        if ((formatFlags & 0x10) != 0) {
                            frameWidths[k] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                            frameHeights[k] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                        } else {
                            frameWidths[k] = (short) (data[pos++] & 0xFF);
                            frameHeights[k] = (short) (data[pos++] & 0xFF);
                        }
                    }
                }
            }

            // 读取瓦片数据
            short tileCount = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));

            if (tileCount > 0) {
                tileIndices = new byte[tileCount];
                tileOffsetX = new short[tileCount];
                tileOffsetY = new short[tileCount];
                tileFlags = new byte[tileCount];
                tileAttrs = new byte[tileCount];

                for (int k = 0; k < tileCount; k++) {
                    tileIndices[k] = data[pos++];
                    // Format bit 0x400 selects 16-bit tile offsets; otherwise the bytes are
                    // sign-extended, giving -128..127.
                    if ((formatFlags & 0x400) != 0) {
                        // 16 位偏移
                        short tw = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                        short th = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                        tileOffsetX[k] = tw;
                        tileOffsetY[k] = th;
                    } else {
                        byte bw = data[pos++];
                        byte bh = data[pos++];
                        tileOffsetX[k] = (short) bw;
                        tileOffsetY[k] = (short) bh;
                    }
                    tileFlags[k] = data[pos++]; // 标志
                }
            }

            // 跳过 2 字节
            if ((formatFlags & 0x8000) != 0) {
                pos++;
                pos++;
            }

            // 读取帧瓦片数据
            short tileCount2 = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
            if (tileCount2 > 0) {
                frameTileCount = new byte[tileCount2];
                frameTileStart = new short[tileCount2];

                for (int k = 0; k < tileCount2; k++) {
                    // One record per tile-frame: a tile count byte, a skipped byte, and a 16-bit
                    // start into the tile arrays.
                    frameTileCount[k] = data[pos++]; // 数量
                    pos++;                       // 跳过 1 字节
                    frameTileStart[k] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                }

                // 读取帧矩形数据
                if ((formatFlags & 0x1000) == 0) {
                    // Four values per tile-frame. In 8-bit form they are stored sign-extended, and
                    // getAnchorX/getAnchorY mask them back to 0..255.
                    int anchorCount = tileCount2 << 2;
                    frameAnchors = new short[anchorCount];

                    if ((formatFlags & 0x400) == 0) {
                        for (int k = 0; k < frameAnchors.length; k++) {
                            frameAnchors[k] = data[pos++];
                        }
                    } else {
                        for (int k = 0; k < frameAnchors.length; k++) {
                            frameAnchors[k] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                        }
                    }
                }
            }

            // 读取部件列表
            short pieceCount = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));

            if (pieceCount > 0) {
                pieceTiles = new byte[pieceCount];
                pieceSubIndices = new byte[pieceCount];
                pieceDx = new short[pieceCount];
                pieceDy = new short[pieceCount];
                pieceFlags = new byte[pieceCount];

                for (int k = 0; k < pieceCount; k++) {
                    pieceTiles[k] = data[pos++];
                    pieceSubIndices[k] = data[pos++];

                    if ((formatFlags & 0x40000) == 0) {
                        // 8 位偏移
                        pieceDx[k] = data[pos++];
                        pieceDy[k] = data[pos++];
                    } else {
                        // 16 位偏移
                        pieceDx[k] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                        pieceDy[k] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                    }
                    pieceFlags[k] = data[pos++];
                }
            }

            // 读取组合帧索引
            short pieceIndexCount = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));

            if (pieceIndexCount > 0) {
                pieceIndices = new byte[pieceIndexCount];
                pieceStart = new short[pieceIndexCount];

                for (int k = 0; k < pieceIndexCount; k++) {
                    pieceIndices[k] = data[pos++];
                    pos++;                        // 跳过
                    pieceStart[k] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                }
            }

            // 读取图像数据
            if ((formatFlags & 0x20000000) != 0) {
                // 以 PNG 形式存储的图像数据
                loadFrameImages(pos, data, cutIdx, palData, keepRaw);
            } else if (pos < data.length) {
                // Type codes are compared as signed shorts, so codes at or above 0x8000 appear
                // below as negative literals.
                short paletteType = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));

                // 调色板数量
                paletteCount = data[pos++] & 0xFF;
                // 调色板大小
                paletteSize = data[pos++] & 0xFF;
                if (paletteSize == 0) {
                    paletteSize = 256;
                }
                // 初始化调色板数组
                if (palettes == null) {
                    // The array is created once and kept across loads; a data set with more than
                    // 18 palettes fails inside the try.
                    palettes = new int[18][];
                }

                // 读取调色板颜色
                for (int pal = 0; pal < paletteCount; pal++) {
                    palettes[pal] = new int[paletteSize];
                    if (paletteType == -30584) {
                        // 32 位 ARGB 调色板
                        for (int c = 0; c < paletteSize; c++) {
                            int color = (data[pos++] & 0xFF)
                                    + ((data[pos++] & 0xFF) << 8)
                                    + ((data[pos++] & 0xFF) << 16)
                                    + ((data[pos++] & 0xFF) << 24);
                            palettes[pal][c] = color;
                        }
                    } else if (paletteType == 0x6505) {
                        // 16 位 RGB565 调色板
                        for (int c = 0; c < paletteSize; c++) {
                            short rgb565 = (short) ((data[pos++] & 0xFF)
                                    + ((data[pos++] & 0xFF) << 8));
                            int alpha = 0xFF000000;
                            // 品红色为透明色
                            if ((rgb565 & 0xFFFF) == 0xF81F) {
                                alpha = 0x00000000;
                            }
                            // RGB565 bits are shifted into the top of each 8-bit channel, and the
                            // low bits stay zero. For example, white 0xFFFF becomes 0xFFF8FCF8.
                            int color = alpha
                                    | ((rgb565 & 0xF800) << 8)
                                    | ((rgb565 & 0x07E0) << 5)
                                    | ((rgb565 & 0x001F) << 3);
                            // Transparent magenta first becomes 0x00F800F8. It is then replaced by
                            // 0x00FF00FF, which keeps alpha at zero.
                            if (color == 0xF800F8) {
                                color = 0xFF00FF;
                            }
                            palettes[pal][c] = color;
                        }
                    }
                }

                // 像素编码类型
                compression = (short) ((data[pos++] & 0xFF)
                        + ((data[pos++] & 0xFF) << 8));

                // 计算 mask 和 shift（用于解码）
                if (compression == 0x64F0 || compression == -22976) {
                    // This computes the index bit count from the palette size. With 16 colours the
                    // loop runs 4 times, giving mask 15 and shift 4. With 256 colours it gives
                    // mask 255 and shift 8.
                    int tempMask = paletteSize - 1;
                    paletteMask = 1;
                    paletteShift = 0;
                    while (tempMask != 0) {
                        tempMask >>= 1;
                        paletteMask <<= 1;
                        paletteShift++;
                    }
                    paletteMask--;
                }

                // 读取帧数据偏移
                if (frameCount >= 1) {
                    frameDataOffsets = new int[frameCount];
                    int offset = 0;
                    int dataStart = pos; // 记录起始位置
                    for (int k = 0; k < frameCount; k++) {
                        int size;
                        if ((formatFlags & 0x80) != 0) {
                            size = (data[pos++] & 0xFF)
                                    + ((data[pos++] & 0xFF) << 8)
                                    + ((data[pos++] & 0xFF) << 16)
                                    + ((data[pos++] & 0xFF) << 24);
                        } else {
                            size = (short) ((data[pos++] & 0xFF)
                                    | ((data[pos++] & 0xFF) << 8));
                        }
                        frameDataOffsets[k] = offset;
                        offset += size;
                        pos += size;
                    }
                    // The second pass has to re-read the same size fields, so the read position
                    // goes back to the start of the table.
                    pos = dataStart; // 恢复到起始位置

                    frameData = new byte[offset];
                    for (int k = 0; k < frameCount; k++) {
                        int size;
                        if ((formatFlags & 0x80) != 0) {
                            size = (data[pos++] & 0xFF)
                                    + ((data[pos++] & 0xFF) << 8)
                                    + ((data[pos++] & 0xFF) << 16)
                                    + ((data[pos++] & 0xFF) << 24);
                        } else {
                            size = (short) ((data[pos++] & 0xFF)
                                    | ((data[pos++] & 0xFF) << 8));
                        }
                        System.arraycopy(data, pos, frameData, frameDataOffsets[k], size);
                        pos += size;
                    }
                }
            }

            // Any loaded index map is dropped on every parse, so loadPaletteMap must run after
            // parseAsprite.
            paletteMaps = new short[16][];
            paletteMapIndex = -1;

            System.gc();
        } catch (Exception ex) {
            // Reads past the end of data land here. Fields assigned before the failure keep their
            // new values.
            ex.printStackTrace();
            System.out.println("Load Asprite errors");
        }
    }

    /**
     * 加载以 PNG 形式存储的图像数据，每个调色板生成一张图像。
     *
     * @param pos 当前读取位置
     * @param data 完整数据
     * @param cutIdx 要加载的调色板位掩码
     * @param palData 调色板到存储位置的映射
     * @param keepRaw 是否保存原始数据
     * @return 读取完毕后的位置
     */
    private int loadFrameImages(int pos, byte[] data, int cutIdx, int[] palData, boolean keepRaw) {
        imageBankCount = 1;
        // In PNG mode images has a single bank indexed by palette. In decoded mode it is indexed
        // [palette][frame] instead.
        images = new Image[imageBankCount][];
        this.keepRaw = keepRaw;
        if (keepRaw) {
            rawImages = new byte[imageBankCount][][];
        }
        if ((formatFlags & 0x20000000) != 0) {
            // 读取 PNG 数据长度
            int len;
            if ((formatFlags & 0x80) != 0) {
                len = (data[pos++] & 0xFF)
                        + ((data[pos++] & 0xFF) << 8)
                        + ((data[pos++] & 0xFF) << 16)
                        + ((data[pos++] & 0xFF) << 24);
            } else {
                len = (short) ((data[pos++] & 0xFF)
                        | ((data[pos++] & 0xFF) << 8));
            }
            frameData = new byte[len];
            System.arraycopy(data, pos, frameData, 0, len);
            pos += len;

            paletteCount = data[pos++] & 0xFF;
            paletteSize = data[pos++] & 0xFF;
            if (paletteSize == 0) {
                paletteSize = 256;
            }
            // Offset 41 comes from the PNG layout: the 8-byte signature, then the 25-byte IHDR
            // chunk (4 length, 4 type, 13 data, 4 CRC), then the PLTE length and type fields. Each
            // palette record is the PLTE data plus its CRC, followed by the tRNS data plus its
            // CRC. For 16 colours that is 52 + 20 = 72 bytes.
            int size1 = paletteSize * 3 + 4;   // PLTE 块数据 + CRC
            int size2 = paletteSize + 4;        // tRNS 块数据 + CRC
            int totalSize = size1 + size2;
            packedFrames = new byte[paletteCount * totalSize];
            // 第一个调色板取自 PNG 数据本身（偏移 41 处为 PLTE 块数据）
            System.arraycopy(frameData, 41, packedFrames, 0, size1);
            // The tRNS data starts 8 bytes past the PLTE CRC, skipping tRNS's own length and type
            // fields. This only works if tRNS comes directly after PLTE and holds one alpha byte
            // per colour. With 16 colours the offset is 41 + 52 + 8 = 101.
            System.arraycopy(frameData, 41 + size1 + 8, packedFrames, size1, size2);
            // 其余调色板
            System.arraycopy(data, pos, packedFrames, totalSize, (paletteCount - 1) * totalSize);
            pos += (paletteCount - 1) * totalSize;

            // 加载图像
            images[0] = new Image[paletteCount];
            if (keepRaw) {
                rawImages[0] = new byte[paletteCount][];
            }

            for (int idx = 0; idx < paletteCount; idx++) {
                // Only palettes whose bit is set in cutIdx are built; a single palette is always
                // built. The loaders pass 0xFFFFFF, which covers the first 24.
                if (paletteCount == 1 || (cutIdx & (1 << idx)) != 0) {
                    int index = idx;
                    if (palData != null) {
                        // palData decides which slot in images[0] receives each palette. Its
                        // values must be below paletteCount.
                        index = palData[idx];
                    }
                    // 把当前调色板写回 PNG 数据
                    System.arraycopy(packedFrames, idx * totalSize, frameData, 41, size1);
                    System.arraycopy(packedFrames, idx * totalSize + size1, frameData, 41 + size1 + 8, size2);
                    // 染色
                    if (tintEnabled) {
                        BattleScreen.applyTint(frameData, 0, len, tintRgb[0], tintRgb[1], tintRgb[2]);
                    }
                    // 生成图像
                    try {
                        // With keepRaw only the PNG bytes are kept; images are created later by
                        // restoreImages.
                        if (keepRaw) {
                            rawImages[0][index] = new byte[len];
                            System.arraycopy(frameData, 0, rawImages[0][index], 0, len);
                        } else {
                            images[0][index] = Image.createImage(frameData, 0, len);
                        }
                    } catch (Exception ex) {
                        System.out.println("IMG IDX=" + 0);
                        ex.printStackTrace();
                    }
                }
            }
            packedFrames = null;
            frameData = null;
        }
        return pos;
    }

    /**
     * 释放图像缓存（保存原始数据时使用）。
     *
     * @return 是否释放了图像
     */
    final boolean releaseImages() {
        boolean result = false;
        // Returns false when images were not kept as raw bytes, because they could not be rebuilt.
        if (keepRaw) {
            for (int bank = 0; bank < images.length; bank++) {
                for (int idx = 0; idx < images[bank].length; idx++) {
                    if (images[bank][idx] != null) {
                        images[bank][idx] = null;
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 从原始数据重建图像缓存。
     */
    final void restoreImages() {
        if (keepRaw) {
            for (int bank = 0; bank < images.length; bank++) {
                for (int idx = 0; idx < images[bank].length; idx++) {
                    // Only slots that were released and still have raw bytes are recreated.
                    if (images[bank][idx] == null && rawImages[bank][idx] != null) {
                        try {
                            images[bank][idx] = Image.createImage(rawImages[bank][idx], 0, rawImages[bank][idx].length);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    // ==============================
    // 调色板图像构建
    // ==============================

    /**
     * 用指定调色板把所有图像帧解码为图像并缓存。
     *
     * @param idx       调色板索引
     * @param palIndex  未使用
     * @param mask      未使用
     * @param cutIdx    未使用
     */
    final void buildPaletteImages(int idx, int palIndex, int mask, int cutIdx) {
        if (images == null) {
            images = new Image[paletteCount][];
        }
        final int last = frameCount - 1;

        if (frameCount == 0) return;

        if (images[idx] == null) {
            images[idx] = new Image[frameCount];
        }

        // 临时切换调色板以解码图像
        int oldIdx = currentPalette;
        // decodeFramePixels reads currentPalette, so it is switched for the loop and restored
        // after it.
        currentPalette = idx;
        for (int i = 0; i <= last; i++) {
            // 图像帧
            if (frameTypes[i] == 0) {
                final int w = getFrameWidth(i);
                final int h = getFrameHeight(i);
                if (w > 0 && h > 0) {
                    int[] buffer = decodeFramePixels(i);
                    if (buffer != null) {
                        // 创建图像
                        images[idx][i] = Image.createRGBImage(buffer, w, h, true);
                    }
                }
            }
        }
        System.gc();
        currentPalette = oldIdx;
        System.gc();
    }

    /**
     * 释放帧像素数据。
     */
    final void clearData() {
        frameDataOffsets = null;
        frameData = null;
    }

    // ==============================
    // 帧信息读取
    // ==============================

    /** 获取部件子索引。 */
    final int getPieceSubIndex(int i, int i6) {
        return pieceSubIndices[pieceStart[i] + i6] & 0xFF;
    }

    /** 获取组合帧的部件数量。 */
    final int getPieceIndex(int idx) {
        return pieceIndices[idx] & 0xFF;
    }

    /** 获取指定帧中的瓦片数量。 */
    final int getTileCount(int frameIdx) {
        return frameTileCount[frameIdx] & 0xFF;
    }

    /** 获取帧宽度。 */
    final int getFrameWidth(int frameIdx) {
        return frameWidths[frameIdx] & 0xFFFF;
    }

    /** 获取帧高度。 */
    private int getFrameHeight(int frameIdx) {
        return frameHeights[frameIdx] & 0xFFFF;
    }

    /** 获取帧 177 的最小 X 坐标（参数未使用）。 */
    final int getFrameMinX(int frameIdx) {
        int[] rect = new int[4];
        // This always measures frame 0xB1 at the origin, whatever frameIdx is.
        this.measureFrame(rect, 0xB1, 0, 0, 0);
        return rect[0];
    }

    /** 获取帧矩形的第 3 个值。 */
    final int getAnchorX(int frameIdx) {
        if ((formatFlags & 0x400) == 0) {
            // Without format bit 0x400 the values were stored sign-extended, so they are masked
            // back to 0..255 here.
            return frameAnchors[(frameIdx << 2) + 2] & 0xFF;
        } else {
            return frameAnchors[(frameIdx << 2) + 2] & 0xFFFF;
        }
    }

    /** 获取帧矩形的第 4 个值。 */
    final int getAnchorY(int frameIdx) {
        if ((formatFlags & 0x400) == 0) {
            return frameAnchors[(frameIdx << 2) + 3] & 0xFF;
        } else {
            return frameAnchors[(frameIdx << 2) + 3] & 0xFFFF;
        }
    }

    /** 获取瓦片偏移 X。 */
    final int getTileOffsetX(int frameIdx, int tileIdx) {
        return tileOffsetX[frameTileStart[frameIdx] + tileIdx];
    }

    /** 获取瓦片偏移 Y。 */
    final int getTileOffsetY(int frameIdx, int tileIdx) {
        return tileOffsetY[frameTileStart[frameIdx] + tileIdx];
    }

    /** 获取部件引用的帧索引。 */
    final int getPieceTile(int frameIdx, int tileIdx) {
        return pieceTiles[pieceStart[frameIdx] + tileIdx] & 0xFF;
    }

    /** 获取瓦片引用的帧索引（嵌套帧返回 -1）。 */
    final int getTileIndex(int frameIdx, int tileIdx) {
        int tile = tileFlags[frameTileStart[frameIdx] + tileIdx] & 0xFF;
        // Tile flag 0x10 marks a reference to another tile-frame rather than an image frame.
        if ((tile & 0x10) != 0) {
            return -1;
        }
        return tileIndices[frameTileStart[frameIdx] + tileIdx] & 0xFF;
    }

    // ==============================
    // 渲染相关方法
    // ==============================

    /** 设置 Graphics 渲染环境。 */
    static void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * 在指定上下文中绘制一行文本。
     */
    private void drawLine(Graphics g, String text, int x, int y, int align) {
        // The given Graphics stays in the static field and is used by all later draws.
        graphics = g;
        drawString(text, x, y, align);
    }

    /**
     * 测量帧边框。
     * @param bounds 边框数组 [minX, minY, maxX, maxY]
     */
    final void measureFrame(int[] bounds, int idx, int x, int y, int flags) {
        // The sentinels stay in place if nothing is measured, so an empty frame returns a min
        // larger than its max.
        measureMinX = 26214400;
        measureMinY = 26214400;
        measureMaxX = -26214400;
        measureMaxY = -26214400;
        // While measureMode is 1, drawPiece only extends the bounds and never touches graphics.
        measureMode = 1;
        paintFrame(idx, x, y, flags);
        measureMode = 0;
        bounds[0] = measureMinX;
        bounds[1] = measureMinY;
        bounds[2] = measureMaxX;
        bounds[3] = measureMaxY;
    }

    /**
     * 测量单个图像帧边框。
     * @param bounds 边框数组 [minX, minY, maxX, maxY]
     */
    final void measureDrawnFrame(int[] bounds, int idx, int x, int y, int flags) {
        measureMinX = 100 * 1024;
        measureMinY = 100 * 1024;
        measureMaxX = -100 * 1024;
        measureMaxY = -100 * 1024;
        measureMode = 1;
        drawPiece(idx, x, y, flags, 0, 0);
        measureMode = 0;
        bounds[0] = measureMinX;
        bounds[1] = measureMinY;
        bounds[2] = measureMaxX;
        bounds[3] = measureMaxY;
    }

    /**
     * 测量部件边框。
     * @param bounds 边框数组 [minX, minY, maxX, maxY]
     */
    final void measurePlacedFrame(int[] bounds, int idx, int slotIdx, int x, int y, int flags) {
        measureMinX = 100 * 1024;
        measureMinY = 100 * 1024;
        measureMaxX = -100 * 1024;
        measureMaxY = -100 * 1024;
        measureMode = 1;
        placePiece(idx, slotIdx, x, y, flags);
        measureMode = 0;
        bounds[0] = measureMinX;
        bounds[1] = measureMinY;
        bounds[2] = measureMaxX;
        bounds[3] = measureMaxY;
    }

    /**
     * 测量帧边框（同 measureFrame）。
     * @param bounds 边框数组 [minX, minY, maxX, maxY]
     */
    final void measureFrameCopy(int[] bounds, int idx, int x, int y, int flags) {
        this.measureFrame(bounds, idx, x, y, flags);
    }

    /**
     * 绘制组合帧中的一个部件。
     */
    final void placePiece(int piece, int flag, int x, int y, int flags) {
        // 计算部件索引和引用的帧
        int pieceIdx = pieceStart[piece] + flag;
        // Same 10-bit index scheme as tiles: bits 6 and 7 of the piece flag extend the frame byte.
        int piece2 = (pieceTiles[pieceIdx] & 0xFF) | (pieceFlags[pieceIdx] & 0xC0) << 2;

        int ox1;
        int oy;
        // Both branches of this test compute the same offset; only bits 0 and 1 mirror the piece
        // offset.
        if ((flags & 0x4) != 0) {
            if ((flags & 0x1) != 0) {
                ox1 = x - pieceDx[pieceIdx];
            } else {
                ox1 = x + pieceDx[pieceIdx];
            }
            if ((flags & 0x2) != 0) {
                oy = y - pieceDy[pieceIdx];
            } else {
                oy = y + pieceDy[pieceIdx];
            }
        } else {
            if ((flags & 0x1) != 0) {
                ox1 = x - pieceDx[pieceIdx];
            } else {
                ox1 = x + pieceDx[pieceIdx];
            }
            if ((flags & 0x2) != 0) {
                oy = y - pieceDy[pieceIdx];
            } else {
                oy = y + pieceDy[pieceIdx];
            }
        }
        this.paintFrame(piece2, ox1, oy, flags ^ pieceFlags[pieceIdx] & 0x0F);
    }

    /**
     * 绘制帧所有瓦片。
     */
    final void paintFrame(int frameIdx, int x, int y, int flags) {
        if (frameTileCount.length <= frameIdx) {
            System.out.println("PaintFrame frame over = " + frameIdx);
            return;
        }
        int tileCount = frameTileCount[frameIdx] & 0xFF;

        for (int tile = 0; tile < tileCount; tile++) {
            int tileIdx = frameTileStart[frameIdx] + tile;
            int flag = tileFlags[tileIdx] & 0xFF;
            int tileId = tileIndices[tileIdx] & 0xFF;
            int palIdx = currentPalette;
            int mod = flag & 0xC0;
            if (mod != 0) {
                // Bits 6 and 7 of the tile flag become bits 8 and 9 of the frame index, giving
                // 10-bit indices. For example, index byte 0x05 with flag 0x40 gives frame 0x105
                // (261).
                tileId = tileId | ((flag & 0xC0) << 2);
            }
            int pieceId = tileId;
            if ((flag & 0x10) == 0 && paletteMapIndex >= 0) {
                // Only image tiles go through the index map; nested-frame references keep their
                // index. The lookup uses the full 10-bit index, so the map must cover every index
                // that can occur. The mapped index places the tile; drawPiece maps pieceId itself.
                tileId = (int) paletteMaps[paletteMapIndex][tileId];
            }
            int ox1;
            int ox2;
            // With flip bit 2 set, the axes swap: the tile's X offset moves the target along the
            // screen Y axis and its Y offset moves it along X.
            if ((flags & 0x4) != 0) {
                if ((flag & 0x10) != 0) {
                    if ((flags & 0x1) != 0) {
                        ox2 = y - tileOffsetX[tileIdx];
                    } else {
                        ox2 = y + tileOffsetX[tileIdx];
                    }
                    if ((flags & 0x2) != 0) {
                        ox1 = x - tileOffsetY[tileIdx];
                    } else {
                        ox1 = x + tileOffsetY[tileIdx];
                    }
                } else {
                    if ((flags & 0x1) != 0) {
                        ox2 = y - (tileOffsetX[tileIdx] + (frameWidths[tileId] & 0xFFFF));
                    } else {
                        ox2 = y + tileOffsetX[tileIdx];
                    }
                    if ((flags & 0x2) != 0) {
                        ox1 = x - (tileOffsetY[tileIdx] + (frameHeights[tileId] & 0xFFFF));
                    } else {
                        ox1 = x + tileOffsetY[tileIdx];
                    }
                }
            } else if ((flag & 0x10) != 0) {
                // Nested frames move only by their offset, because they apply the combined flip to
                // their own tiles when recursed into.
                if ((flags & 0x1) != 0) {
                    ox1 = x - tileOffsetX[tileIdx];
                } else {
                    ox1 = x + tileOffsetX[tileIdx];
                }
                if ((flags & 0x2) != 0) {
                    ox2 = y - tileOffsetY[tileIdx];
                } else {
                    ox2 = y + tileOffsetY[tileIdx];
                }
            } else {
                // On a mirrored axis the tile is placed by its far edge, so it lands mirrored
                // about x. For example, offset 10 and width 16 at x = 100 span 110..126
                // unmirrored, and 74..90 when mirrored. If tile flag bit 2 is set, the tile is
                // itself quarter-turned, so its footprint width is the frame's height.
                if ((flags & 0x1) != 0) {
                    if ((flag & 0x4) != 0) {
                        ox1 = x - (tileOffsetX[tileIdx] + (frameHeights[tileId] & 0xFFFF));
                    } else {
                        ox1 = x - (tileOffsetX[tileIdx] + (frameWidths[tileId] & 0xFFFF));
                    }
                } else {
                    ox1 = x + tileOffsetX[tileIdx];
                }
                if ((flags & 0x2) != 0) {
                    if ((flag & 0x4) != 0) {
                        ox2 = y - (tileOffsetY[tileIdx] + (frameWidths[tileId] & 0xFFFF));
                    } else {
                        ox2 = y - (tileOffsetY[tileIdx] + (frameHeights[tileId] & 0xFFFF));
                    }
                } else {
                    ox2 = y + tileOffsetY[tileIdx];
                }
            }
            if ((flag & 0x10) != 0) {
                // & binds tighter than ^, so only the low four bits of the tile flag toggle the
                // caller's flip bits; the 0x10 and 0xC0 bits never leak into them.
                this.paintFrame(tileId, ox1, ox2, flags ^ flag & 0x0F);
            } else {
                this.drawPiece(pieceId, ox1, ox2, flags ^ flag & 0x0F, flag, palIdx);
            }
        }
    }

    /**
     * 用当前调色板把帧像素数据解码为 ARGB 缓冲区。
     *
     * @param frameIdx 帧编号
     * @return ARGB 像素数据（共享缓冲区）
     */
    private int[] decodeFramePixels(int frameIdx) {
        // Returns null once clearData has run, because the compressed pixels are gone.
        if (frameDataOffsets == null) {
            return null;
        }
        if (frameData == null) {
            return null;
        }

        byte[] data = frameData;
        int ptr = frameDataOffsets[frameIdx];
        int frameWidth = getFrameWidth(frameIdx);
        int frameHeight = getFrameHeight(frameIdx);
        int size = frameWidth * frameHeight;

        // A single 8192-entry buffer is shared by all banks and calls. Width times height must fit
        // in it (128 x 64 fits exactly), and each result must be used before the next decode
        // overwrites it.
        if (pixelBuffer == null) {
            pixelBuffer = new int[8192];
        }

        int pos = 0;
        if (palettes != null) {
            int[] palette = palettes[currentPalette];

            // 低位为颜色索引、高位为额外重复次数
            if (compression == 0x64F0) {
                // Each byte holds a colour index in its low bits and an extra repeat count above
                // them. With 16 colours, byte 0x35 writes colour 5 four times. With 256 colours
                // the shift is 8, so every byte is a single pixel. Runs must end exactly at w * h,
                // because pos is not checked inside a run.
                while (pos < size) {
                    int val = data[ptr++] & 0xFF;
                    int color = palette[val & paletteMask];
                    int count = val >> paletteShift;
                    for (; count >= 0; count--) {
                        pixelBuffer[pos++] = color;
                    }
                }
            }
            // 大于 127：下一颜色重复 (n-128) 次；否则为单个像素
            else if (compression == 0x27F1) {
                // For example, bytes 0x85 0x03 write colour 3 five times, and 0x80 writes nothing
                // but still consumes the colour byte.
                while (pos < size) {
                    int val = data[ptr++] & 0xFF;
                    if (val <= 127) {
                        // 单个像素
                        int color = palette[val];
                        pixelBuffer[pos++] = color;
                    } else {
                        // 重复像素
                        int color = palette[data[ptr++] & 0xFF];
                        val -= 128;
                        for (; val > 0; val--) {
                            pixelBuffer[pos++] = color;
                        }
                    }
                }
            }
            // 不大于 127：下一颜色重复 n 次；否则后跟 (n-128) 个独立像素
            else if (compression == 0x56F2) {
                // For example, 0x05 0x03 writes colour 3 five times, and 0x83 a b c writes the
                // three colours a, b, c.
                while (pos < size) {
                    int val = data[ptr++] & 0xFF;
                    if (val <= 127) {
                        // 重复像素
                        int color = palette[data[ptr++] & 0xFF];
                        for (; val > 0; val--) {
                            pixelBuffer[pos++] = color;
                        }
                    } else {
                        // 独立像素
                        val -= 128;
                        for (; val > 0; val--) {
                            pixelBuffer[pos++] = palette[data[ptr++] & 0xFF];
                        }
                    }
                }
            }
            // 每字节两个 4 位索引
            else if (compression == 0x1600) {
                // This rounds up to whole bytes. For an odd size the final low nibble fills one
                // slot past the frame: 5 pixels read 3 bytes and write 6 slots. The & 0x0f cancels
                // the sign extension of the byte.
                int halfSize = (size + (((size & 1) == 0) ? 0 : 2)) >> 1;
                for (; --halfSize >= 0;) {
                    int v = (int) data[ptr++];
                    pixelBuffer[pos++] = palette[(v >> 4) & 0x0f];
                    pixelBuffer[pos++] = palette[v & 0x0f];
                }
            }
            // 每字节一个 8 位索引
            else if (compression == 0x5602) {
                for (; --size >= 0;) {
                    pixelBuffer[pos++] = palette[data[ptr++] & 0xFF];
                }
            }
        }
        return pixelBuffer;
    }

    /**
     * 绘制单个图像帧。
     *
     * @param p  帧编号
     * @param ox X 坐标
     * @param oy Y 坐标
     * @param flags 翻转模式
     * @param angleFlag 瓦片标志
     * @param palIdx 调色板索引（PNG 存储方式时使用）
     */
    final void drawPiece(int p, int ox, int oy, int flags, int angleFlag, int palIdx) {
        if (paletteMapIndex >= 0) {
            p = (int) paletteMaps[paletteMapIndex][p];
        }

        int w = frameWidths[p] & 0xFFFF;
        int h = frameHeights[p] & 0xFFFF;

        if (w <= 0 || h <= 0) {
            return;
        }

        // 非图像帧
        if (frameTypes[p] != 0) {
            // Type 5 frames are neither drawn nor counted in measurements.
            if (frameTypes[p] == 5) {
                return;
            }
            if (measureMode == 1) {
                if (ox < measureMinX) {
                    measureMinX = ox;
                }
                if (oy < measureMinY) {
                    measureMinY = oy;
                }
                if (ox + w > measureMaxX) {
                    measureMaxX = ox + w;
                }
                if (oy + h > measureMaxY) {
                    measureMaxY = oy + h;
                }
                return;
            }
            // 填充矩形框
            int color = (frameOffsetY[p] << 16) | (frameOffsetX[p] & 0xFFFF);
            // The colour was split across the two offset arrays at load time. For example,
            // 0xFF336699 was stored as X = 0x6699 and Y = 0xFF33. Y sign-extends, so (0xFFFFFF33
            // << 16) | 0x6699 gives back 0xFF336699, alpha included.
            graphics.setColor(color);
            graphics.fillRect(ox, oy, frameWidths[p], frameHeights[p]);
            return;
        }

        // 计算翻转模式对应的宽高
        int tw = w;
        int th = h;
        // Every branch here comes down to one rule: width and height swap exactly when bit 2 is
        // set. Bits 0 and 1 do not change the footprint.
        if ((flags & 0x1) != 0) {
            if ((flags & 0x2) != 0) {
                if ((flags & 0x4) != 0) {
                    tw = h;
                    th = w;
                }
            } else if ((flags & 0x4) != 0) {
                tw = h;
                th = w;
            }
        } else if ((flags & 0x2) != 0) {
            if ((flags & 0x4) != 0) {
                tw = h;
                th = w;
            }
        } else if ((flags & 0x4) != 0) {
            tw = h;
            th = w;
        }

        if (measureMode == 1) {
            if (ox < measureMinX) measureMinX = ox;
            if (oy < measureMinY) measureMinY = oy;
            if (ox + tw > measureMaxX) measureMaxX = ox + tw;
            if (oy + th > measureMaxY) measureMaxY = oy + th;
            return;
        }

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        // Frames entirely outside the clip are skipped. The edges are inclusive, so a frame whose
        // right edge exactly touches clipX is still drawn.
        if (ox + tw >= clipX && oy + th >= clipY
                && ox < clipX + clipW && oy < clipY + clipH) {
            if ((formatFlags & 0x20000000) != 0) {
                // The same flip bits are mapped to Sprite transforms here too. When bit 2 is set,
                // bit 0 of the tile flag picks between the two quarter-turn transforms of each
                // pair (6/5 or 7/4).
                int imgFlags = 0;
                if ((flags & 0x1) != 0) {
                    if ((flags & 0x2) != 0) {
                        if ((flags & 0x4) != 0) {
                            if ((angleFlag & 0x1) != 0) {
                                imgFlags = 6;
                            } else {
                                imgFlags = 5;
                            }
                        } else {
                            imgFlags = 3;
                        }
                    } else if ((flags & 0x4) != 0) {
                        if ((angleFlag & 0x1) != 0) {
                            imgFlags = 7;
                        } else {
                            imgFlags = 4;
                        }
                    } else {
                        imgFlags = 2;
                    }
                } else if ((flags & 0x2) != 0) {
                    if ((flags & 0x4) != 0) {
                        if ((angleFlag & 0x1) != 0) {
                            imgFlags = 7;
                        } else {
                            imgFlags = 4;
                        }
                    } else {
                        imgFlags = 1;
                    }
                } else if ((flags & 0x4) != 0) {
                    if ((angleFlag & 0x1) != 0) {
                        imgFlags = 6;
                    } else {
                        imgFlags = 5;
                    }
                }

                // In PNG mode all frames share one sheet image per palette. The frame's two offset
                // values give the source x and y of its w by h region.
                graphics.drawRegion(images[0][palIdx], frameOffsetX[p], frameOffsetY[p], w, h, imgFlags, ox, oy, 0);
                return;
            }

            Image img = null;
            if (images != null && images[currentPalette] != null) {
                img = images[currentPalette][p];
            }
            // Frames with no cached image are decoded on every draw. With bit 2 set the image is
            // built with width and height exchanged; the pixel count stays w * h.
            if (img == null) {
                int[] pixels = decodeFramePixels(p);
                if ((flags & 0x4) != 0) {
                    img = Image.createRGBImage(pixels, h, w, true);
                } else {
                    img = Image.createRGBImage(pixels, w, h, true);
                }
            }

            int imgW = img.getWidth();
            int imgH = img.getHeight();

            // flipMap turns the flip bits into MIDP Sprite transforms. Bit 0 gives TRANS_MIRROR
            // (2), bit 1 gives TRANS_MIRROR_ROT180 (1), both give TRANS_ROT180 (3), and bit 2 adds
            // a quarter turn (for example 4 maps to TRANS_ROT90, 5). A result of 0 takes the
            // cheaper drawImage path.
            if (flipMap[flags & 0x7] == 0) {
                graphics.drawImage(img, ox, oy, 0);
            } else {
                graphics.drawRegion(img, 0, 0, imgW, imgH, flipMap[flags & 0x7], ox, oy, 0);
            }
        }
    }

    // ==============================
    // 字库相关方法
    // ==============================

    /**
     * 加载字符到帧的映射表。
     */
    final void loadFontTable(byte[] data) {
        int pos = 0;

        byte flags = data[pos++];
        int count;
        if ((flags & 0x08) != 0) {
            count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        } else {
            count = data[pos++] & 0xFF;
        }

        // 读取 16 位数据
        short[] temp = new short[count];
        for (int k = 0; k < count; k++) {
            temp[k] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
        }

        // 首个值为桶数量，随后每桶一对 {字符, 帧}
        charMapSize = temp[0] & 0xFFFF;
        // temp[0] holds the bucket count. Each bucket then starts with one {char, frame} pair.
        charMap = new short[charMapSize][];
        pos = 1;
        for (int i = 0; i < charMapSize; i++) {
            charMap[i] = new short[2];
            charMap[i][0] = temp[pos++];
            charMap[i][1] = temp[pos++];
        }
        // 冲突链：桶号、对数，然后是若干 {字符, 帧}
        while (pos < temp.length) {
            int src = temp[pos++];
            int size = temp[pos++];
            short[] array = new short[2 + (size << 1)];
            // The chain array keeps the bucket's first pair in slots 0 and 1, so lookupChar's
            // direct check still works.
            array[0] = charMap[src][0];
            array[1] = charMap[src][1];
            for (int n = 0; n < size; n++) {
                array[(n << 1) + 2] = temp[pos++]; // 字符
                array[(n << 1) + 3] = temp[pos++]; // 帧
            }
            charMap[src] = array;
        }

        // Line metrics come from the Y offsets of frame 0's first three tiles. For offsets 0, 2
        // and 14 this gives lineGap 2 and lineHeight 12. lineGap is static, so loading any font
        // changes it for all instances.
        this.lineHeight = this.getTileOffsetY(0, 2) - this.getTileOffsetY(0, 1);
        lineGap = -this.getTileOffsetY(0, 0) + this.getTileOffsetY(0, 1);
    }

    /**
     * 查找字符在字库表中对应的帧 ID。
     *
     * @param c 字符 Unicode
     * @return 帧 ID（无对应字符返回 1）
     */
    private static int lookupChar(int c) {
        // charMapSize must be nonzero, so loadFontTable must run first. With 97 buckets,
        // characters 65 and 162 share bucket 65 and are told apart through the chain.
        int idx = c % charMapSize;
        if (charMap[idx][0] == c) {
            return charMap[idx][1];
        } else {
            int length = charMap[idx].length;
            int n = 2;
            while (n < length && charMap[idx][n] != c) {
                n += 2;
            }
            if (n < length) {
                return charMap[idx][n + 1];
            } else {
                // Unmapped characters are drawn as frame 1.
                return 1;
            }
        }
    }

    /** 获取行高。 */
    final int getLineHeight() {
        return this.lineHeight;
    }

    /** 获取行间距。 */
    static int getLineGap() {
        return lineGap;
    }

    // ------------------- 文字布局与绘制 -------------------

    /**
     * 计算文字布局信息（最大行宽和总高度）。
     */
    final void layoutText(String text) {
        maxLineWidth = 0;
        // Height starts at one gap and each newline adds a line pitch; the last line's own height
        // is not included. Two newlines with lineHeight 12 and gap 2 give 2 + 28 = 30.
        textHeight = lineGap;
        int x = 0;

        int start = (rangeStart >= 0) ? rangeStart : 0;
        int end = (rangeEnd >= 0) ? rangeEnd : text.length();
        int pos = start;

        while (pos < end) {
            int c = text.charAt(pos++) & 0xFFFF;
            // 可见字符
            if (c > 0x20) {
                int tileId = lookupChar(c);
                // A glyph's advance is the X offset of the first tile in its frame.
                x += this.getTileOffsetX(tileId, 0);
            }
            // 换行符
            else if (c == 0x000A) {
                if (x > maxLineWidth) {
                    maxLineWidth = x;
                }
                x = 0;
                textHeight += lineHeight + lineGap;
            }
            // 样式控制符
            else if (c == 0x000D) {
                // The character after \r is a style digit and takes no width. Other control
                // characters are ignored.
                pos++; // 跳过样式编号
            }
            // 空格
            else if (c == 0x20) {
                // Spaces advance by the low 8 bits of frame 0's width.
                x += frameWidths[0] & 0xFF;
            }
        }
        if (x > maxLineWidth) {
            maxLineWidth = x;
        }
        if (maxLineWidth > 0) {
            // This subtracts the X offset of the bank's first tile from the widest line.
            maxLineWidth -= tileOffsetX[0];
        }
    }

    /**
     * 按最大行宽计算自动换行位置和各行宽度。
     */
    final void measureLines(String text, int maxWidth) {
        int length = text.length();
        int x = 0;
        int lineStart = -1;
        int lineWidth = 0;
        int lineIdx = 0;

        for (int i = 0; i < length; i++) {
            int c = text.charAt(i) & 0xFFFF;
            // The overflow check runs before character i is handled. It rewinds to the last space,
            // so the next line starts just after that space. The break's width includes the space.
            // A line with no space is not broken; it runs on to its first space.
            if (x > maxWidth && lineStart >= 0) {
                // 回到上一个空格处断行
                i = lineStart;
                // lineStarts and lineWidths hold 10 entries, so at most nine breaks fit.
                lineStarts[lineIdx] = lineStart;
                lineWidths[lineIdx] = lineWidth;
                lineIdx++;
                x = 0;
                lineStart = -1;
            } else if (c > 0x20) {
                int tileId = lookupChar(c);
                x += this.getTileOffsetX(tileId, 0);
            } else if (c == 0x20) {
                x += frameWidths[0] & 0xFF;
                lineStart = i;
                lineWidth = x;
            }
        }
        lineStarts[lineIdx] = length;
        lineWidths[lineIdx] = x;
        // lineCount counts breaks only; the last line is not included.
        lineCount = lineIdx;
    }

    /**
     * 绘制文字。
     */
    final void drawString(String text, int x, int y, int align) {
        // Shifts y by frame 0's first tile Y offset, so the given y is the top of the glyphs.
        y -= this.getTileOffsetY(0, 0);

        // These bits are MIDP Graphics anchors: 0x2b is HCENTER, VCENTER, RIGHT and BOTTOM, the
        // four that need the text measured first.
        if ((align & 0x2b) != 0) {
            this.layoutText(text);
            if ((align & 0x08) != 0) {
                x -= maxLineWidth;
            } else if ((align & 0x01) != 0) {
                x -= maxLineWidth >> 1;
            }
            if ((align & 0x20) != 0) {
                y -= textHeight;
            } else if ((align & 0x02) != 0) {
                y -= textHeight >> 1;
            }
        }

        int cx = x;
        int cy = y;

        int start = (rangeStart >= 0) ? rangeStart : 0;
        int end = (rangeEnd >= 0) ? rangeEnd : text.length();
        int pos = start;

        while (pos < end) {
            int ch = text.charAt(pos++) & 0xFFFF;
            // 可见字符
            if (ch > 0x20) {
                int tileId = lookupChar(ch);
                this.paintFrame(tileId, cx, cy, 0);
                cx += this.getTileOffsetX(tileId, 0);
            }
            // 空格（连续空格只计一次）
            else if (ch == 0x20) {
                // A space directly after another space adds no width. A space at the start of the
                // range always does.
                if (pos - 1 <= 0 || text.charAt(pos - 2) != 0x20) {
                    cx += frameWidths[0] & 0xFF;
                }
            }
            // 样式控制符，后跟样式编号
            else if (ch == 0x000D) {
                ch = text.charAt(pos++) & 0xFFFF;
                int ps = ch - 0x30;
                // Digits '0' to '6' are kept and anything else becomes 0; the % 6 then also turns
                // '6' into 0.
                if ((ps < 0) || (ps > 6)) {
                    ps = 0;
                }
                ps = ps % 6;
                // The style stays in effect after this call; drawLines reapplies it at its start.
                this.styleIndex = ps;
                // Indices at or above paletteCount leave the palette unchanged.
                setColor(ps);
            }
            // 换行符
            else if (ch == 0x000A) {
                cx = x;
                cy += lineHeight + lineGap;
            }
        }
    }

    /**
     * 文字换行显示（按行宽自动换行）。
     * 返回换行后的行数；g 不为空时同时绘制。
     *
     * @param g 渲染上下文
     * @param text 文字内容
     * @param x X 坐标
     * @param y Y 坐标
     * @param maxWidth 最大行宽
     * @param align 对齐模式
     * @return 行数
     */
    final int drawWrappedString(Graphics g, String text, int x, int y, int maxWidth, int align) {
        int lineCount = 0;
        int textLength = text.length();
        int lastLine = 0;
        int lineWidth = 0;

        // 计算每行内容范围
        for (int i = 0; i < textLength; i++) {
            // Words end at a space not followed by ']' or at the last character. Each word is
            // measured from the previous break point, so its leading space counts toward the
            // width.
            if ((text.charAt(i) == ' ')
                    && ((i + 1 >= textLength) || (text.charAt(i + 1) != ']'))
                    || (i == textLength - 1)) {
                rangeStart = lastLine;
                if (i == textLength - 1) {
                    rangeEnd = i + 1;
                } else {
                    rangeEnd = i;
                }
                layoutText(text);
                lineWidth += maxLineWidth;
                if (lineWidth > maxWidth) {
                    // On overflow, the break is placed at the previous word's boundary and the new
                    // line starts with this word's width.
                    lineBreaks[lineCount++] = lastLine;
                    lineWidth = maxLineWidth;
                }
                lastLine = i;
            }
        }
        // lineBreaks holds 100 entries.
        lineBreaks[lineCount++] = textLength; // 记录最后一行的结束位置

        // With no Graphics, only the line count is computed.
        if (g == null) {
            return lineCount;
        }

        // 文本总高度
        textHeight = (lineHeight + lineGap) * (lineCount - 1) + (frameHeights[0] & 0xFF) + 1;
        // textHeight above is the line pitch times (lines - 1) plus frame 0's height plus 1. Three
        // lines at 12 + 2 with height 14 give 43.
        if ((align & 0x20) != 0) {
            y -= textHeight;
        } else if ((align & 0x02) != 0) {
            y -= textHeight >> 1;
        }

        for (int i = 0; i < lineCount; i++) {
            // 计算每行内容范围
            rangeStart = (i > 0) ? lineBreaks[i - 1] + 1 : 0;
            // Each line starts one past the break to skip the space. A '-' at the break stays on
            // the line that ends there.
            rangeEnd = (lineBreaks[i] >= textLength) || (text.charAt(lineBreaks[i]) != '-')
                    ? lineBreaks[i] : lineBreaks[i] + 1;
            // A bound of -1 means unlimited; otherwise the line's range is clamped to lowerBound
            // and upperBound.
            if ((rangeStart > lowerBound) || (lowerBound == -1)) {
            } else {
                rangeStart = lowerBound;
            }
            if ((rangeEnd <= upperBound) || (upperBound == -1)) {
            } else {
                rangeEnd = upperBound;
            }

            // Vertical alignment was already applied above, so only the horizontal anchor bits are
            // passed on.
            drawLine(g, text, x, y + i * (lineHeight + lineGap), align & 0x0D);
        }
        rangeStart = -1;
        rangeEnd = -1;
        return lineCount;
    }

    /**
     * 文字换行显示（空格或连字符处可换行）。
     *
     * @param g        渲染上下文
     * @param text     文字内容
     * @param x        X 坐标
     * @param y        Y 坐标
     * @param maxWidth 最大行宽
     * @param align    未使用
     * @return 行数
     */
    final int wrapTextOnDash(Graphics g, String text, int x, int y, int maxWidth, int align) {
        int lineCount = 0;
        int totalLength = text.length();
        int lastLinePos = 0;
        int lineWidth = 0;

        // 计算每行内容范围
        for (int i = 0; i < totalLength; i++) {
            // Line breaks can also happen at '-'. Every line is drawn with the LEFT anchor, and
            // vertical alignment is not applied.
            if ((text.charAt(i) == ' ')
                    && (i + 1 >= totalLength || (text.charAt(i + 1) != ']'))
                    || (text.charAt(i) == '-')
                    || (i == totalLength - 1)) {
                rangeStart = lastLinePos;
                if (i == totalLength - 1) {
                    rangeEnd = i + 1;
                } else {
                    rangeEnd = i;
                }
                layoutText(text);
                lineWidth += maxLineWidth;
                if (lineWidth > maxWidth) {
                    lineBreaks[lineCount++] = lastLinePos;
                    lineWidth = maxLineWidth;
                }
                lastLinePos = i;
            }
        }
        lineBreaks[lineCount++] = totalLength; // 记录最后一行的结束位置

        // 文本总高度
        textHeight = (lineHeight + lineGap) * (lineCount - 1) + (frameHeights[0] & 0xFF) + 1;

        for (int i = 0; i < lineCount; i++) {
            // 计算每行内容范围
            rangeStart = (i > 0) ? lineBreaks[i - 1] + 1 : 0;
            rangeEnd = (lineBreaks[i] >= totalLength) || (text.charAt(lineBreaks[i]) != '-')
                    ? lineBreaks[i] : lineBreaks[i] + 1;
            if ((rangeStart > lowerBound) || (lowerBound == -1)) {
            } else {
                rangeStart = lowerBound;
            }
            if ((rangeEnd <= upperBound) || (upperBound == -1)) {
            } else {
                rangeEnd = upperBound;
            }

            drawLine(g, text, x, y + i * (lineHeight + lineGap), 0x04);
        }
        rangeStart = -1;
        rangeEnd = -1;
        return lineCount;
    }

    /**
     * 按最大行宽自动换行绘制文字（带样式切换）。
     *
     * @param text      文字内容
     * @param x         X 坐标
     * @param y         Y 坐标
     * @param align     对齐方式
     * @param maxWidth  最大行宽
     */
    final void drawLines(String text, int x, int y, int align, int maxWidth) {
        int startX = x;

        // 恢复当前文字样式
        if (this.styleIndex != 0) {
            // styleIndex is left over from earlier text, so the last selected style carries into
            // this call.
            setColor(this.styleIndex);
        }

        measureLines(text, maxWidth);

        int cx = x;
        y -= this.getTileOffsetY(0, 0);
        int length = text.length();
        int lineIdx = 0;

        if ((align & 0x2b) != 0) {
            this.layoutText(text);
            if ((align & 0x08) != 0) {
                cx -= lineWidths[0];
            } else if ((align & 0x01) != 0) {
                cx -= lineWidths[0] >> 1;
            }
            if ((align & 0x20) != 0) {
                y -= textHeight;
            } else if ((align & 0x02) != 0) {
                // This parses as (lineCount * textHeight) >> 1.
                y -= lineCount * textHeight >> 1;
            }
        }

        int cy = y;

        for (int i = 0; i < length; i++) {
            int ch = text.charAt(i) & 0xFFFF;

            // The break position is a space. It is skipped, and the next line is aligned using its
            // own width from lineWidths.
            if (i == lineStarts[lineIdx]) {
                // 换行并按下一行宽度对齐
                cx = startX;
                if ((align & 0x08) != 0) {
                    cx -= lineWidths[lineIdx + 1];
                } else if ((align & 0x01) != 0) {
                    cx -= lineWidths[lineIdx + 1] >> 1;
                }
                lineIdx++;
                cy += lineHeight + lineGap;
                continue;
            }

            // 可见字符
            if (ch > 0x20) {
                int tileId = lookupChar(ch);
                this.paintFrame(tileId, cx, cy, 0);
                cx += this.getTileOffsetX(tileId, 0);
            }
            // 空格
            else if (ch == 0x20) {
                cx += frameWidths[0] & 0xFF;
            }
            // 样式控制符，后跟样式编号
            else if (ch == 0x000D) {
                i++;
                ch = text.charAt(i) & 0xFFFF;
                int ps = ch - 0x30;
                if (ps < 0 || ps > 6) {
                    ps = 0;
                }
                ps = ps % 6;
                this.styleIndex = ps;
                setColor(ps);
            }
        }
    }

    // ==============================
    // 其他辅助方法
    // ==============================

    /** 选择调色板。 */
    final void setColor(int idx) {
        if (idx < paletteCount) {
            currentPalette = idx;
        }
    }

    /** 设置当前活动调色板（别名）。 */
    final void setActivePalette(int idx) {
        if (idx < paletteCount) {
            currentPalette = idx;
        }
    }

    /** 获取瓦片偏移 X（别名）。 */
    public final int getOffsetX(int slotIdx, int tileIdx) {
        return getTileOffsetX(slotIdx, tileIdx);
    }

    /** 获取瓦片偏移 Y（别名）。 */
    public final int getOffsetY(int slotIdx, int tileIdx) {
        return getTileOffsetY(slotIdx, tileIdx);
    }

    // ---- other names callers use for the members above ----

    final void drawFrame(int frameIdx, int x, int y, int flags) {
        paintFrame(frameIdx, x, y, flags);
    }

    final void draw(int frameIdx, int x, int y, int flags) {
        paintFrame(frameIdx, x, y, flags);
    }

    final void drawAnimFrame(int anim, int aframe, int x, int y, int flags) {
        placePiece(anim, aframe, x, y, flags);
    }

    final void getFrameBounds(int[] bounds, int idx, int x, int y, int flags) {
        measureFrame(bounds, idx, x, y, flags);
    }

    /** Frames of animation anim. */
    final int getFrameCount(int anim) {
        return getPieceIndex(anim);
    }

    /** Ticks of frame aframe of animation anim. */
    final int getFrameDuration(int anim, int aframe) {
        return getPieceSubIndex(anim, aframe);
    }

    /** Width of frame frameIdx's rect. */
    final int getWidth(int frameIdx) {
        return getAnchorX(frameIdx);
    }

    static void setTarget(Graphics g) {
        setGraphics(g);
    }

    final int getPosX(int frameIdx, int part) {
        return getTileOffsetX(frameIdx, part);
    }

    final int getPosY(int frameIdx, int part) {
        return getTileOffsetY(frameIdx, part);
    }

    final int getPartX(int frameIdx, int part) {
        return getTileOffsetX(frameIdx, part);
    }

    final int getPartY(int frameIdx, int part) {
        return getTileOffsetY(frameIdx, part);
    }

    final int getX(int frameIdx, int part) {
        return getTileOffsetX(frameIdx, part);
    }

    final int getY(int frameIdx, int part) {
        return getTileOffsetY(frameIdx, part);
    }

    final int getFrameX(int frameIdx, int part) {
        return getTileOffsetX(frameIdx, part);
    }

    final int getFrameY(int frameIdx, int part) {
        return getTileOffsetY(frameIdx, part);
    }

    final int getPointX(int frameIdx, int part) {
        return getTileOffsetX(frameIdx, part);
    }

    final int getPointY(int frameIdx, int part) {
        return getTileOffsetY(frameIdx, part);
    }

    /** The x distance from part p1 to part p2 of frame frameIdx (getOffsetDeltaX). */
    final int getOffsetX(int frameIdx, int p1, int p2) {
        return getOffsetDeltaX(frameIdx, p1, p2);
    }

    final int getOffsetY(int frameIdx, int p1, int p2) {
        return getOffsetDeltaY(frameIdx, p1, p2);
    }

    /** 获取瓦片偏移 Delta X。 */
    public final int getOffsetDeltaX(int slotIdx, int tileIdx1, int tileIdx2) {
        return getTileOffsetX(slotIdx, tileIdx2) - getTileOffsetX(slotIdx, tileIdx1);
    }

    /** 获取瓦片偏移 Delta Y。 */
    public final int getOffsetDeltaY(int slotIdx, int tileIdx1, int tileIdx2) {
        return getTileOffsetY(slotIdx, tileIdx2) - getTileOffsetY(slotIdx, tileIdx1);
    }

    /**
     * 加载帧索引映射表（成对的 16 位 {原索引, 新索引}）。
     */
    final void loadPaletteMap(int idx, byte[] data) {
        // The map always lives in slot 1 and starts as the identity mapping; idx is not used.
        if (paletteMaps[1] == null) {
            paletteMaps[1] = new short[frameCount];
            for (int i = 0; i < frameCount; i++) {
                paletteMaps[1][i] = (short) i; // 初始为恒等映射
            }
        }
        if (data == null) {
            return;
        }
        int pos = 0;
        while (pos < data.length) {
            // Entries are little-endian 16-bit pairs {frame, replacement}. The key must be below
            // frameCount.
            int key = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            int val = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            paletteMaps[1][key] = (short) val;
        }
    }

    /** 启用帧索引映射。 */
    final void enablePaletteMap(int idx) {
        // Always selects slot 1; idx is not used.
        paletteMapIndex = 1;
    }

    static {
        // PNG 结构常量（未使用）
        byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
        byte[] chunkIhdr = {73, 72, 68, 82};
        byte[] chunkPlte = {80, 76, 84, 69};
        byte[] chunkTrns = {116, 82, 78, 83};
        byte[] chunkIdat = {73, 68, 65, 84};
        byte[] chunkIend = {73, 69, 78, 68};
        byte[] ihdrTrueColorAlpha = {8, 6, 0, 0, 0};
        byte[] ihdrIndexed = {8, 3, 0, 0, 0};
        byte[] iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        byte[] zlibHeader = {120, -100, 1};

        // CRC32 查找表
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int c = i;
            int k = 8;
            while (--k >= 0) {
                if ((c & 1) == 1) {
                    c = (c >>> 1) ^ 0xEDB88320;
                } else {
                    c = c >>> 1;
                }
            }
            crcTable[i] = c;
        }

        measureMode = 0;
        lineStarts = new int[10];
        lineWidths = new int[10];
        lineCount = 0;
    }
}
