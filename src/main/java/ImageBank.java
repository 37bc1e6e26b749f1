import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite bank: parses sprite data, decodes palette images, and draws frames and bitmap-font text.
 */
final class ImageBank {

    // ---- tint ----

    /** Whether images are tinted */
    private static boolean tintEnabled;

    /** Tint RGB values {R, G, B} */
    private static int[] tintRgb = {100, 100, 100};

    /** Palette colours: [palette][colour index] */
    private int[][] palettes;

    /** Unused flag */
    private static boolean unusedFlag = false;

    // ==============================
    // drawing target
    // ==============================

    /** The Graphics drawn into */
    private static Graphics graphics;

    /** Flip flags (low 3 bits) to draw transform constants */
    private static int[] flipMap = {0, 2, 1, 3, 5, 7, 4, 6};

    /** Pixel decode buffer */
    private static int[] pixelBuffer;

    // ---- text layout ----

    /** Widest line of the last measured text (pixels) */
    static int maxLineWidth;

    /** Total height of the last measured text (pixels) */
    private static int textHeight;

    /** Char-to-frame hash table: each bucket is {char, frame, [char, frame]...} */
    private static short[][] charMap;

    /** Bucket count of the char table */
    private static int charMapSize;

    /** Text line height (pixels) */
    private int lineHeight = 0;

    /** Text line gap (pixels) */
    private static int lineGap = 0;

    /** First char index drawn; negative means from the start */
    static int rangeStart = -1;

    /** End char index drawn; negative means to the end */
    static int rangeEnd = -1;

    /** Current text style, 0 the default */
    private int styleIndex = 0;

    /** Break positions of wrapped text */
    private static int[] lineBreaks = new int[100];

    /** Lower bound of the drawn range, -1 for none */
    private static int lowerBound = -1;

    /** Upper bound of the drawn range, -1 for none */
    private static int upperBound = -1;

    /** CRC32 lookup table */
    private static int[] crcTable;

    // ==============================
    // frame data
    // ==============================

    /** Frame count */
    private int frameCount;

    /** Frame types: 0 image, 1 and 2 solid-colour rectangle, 5 empty */
    byte[] frameTypes;

    /** Frame offset X (the colour's low 16 bits for a solid frame) */
    private short[] frameOffsetX;

    /** Frame offset Y (the colour's high 16 bits for a solid frame) */
    private short[] frameOffsetY;

    /** Frame widths */
    private short[] frameWidths;

    /** Frame heights */
    private short[] frameHeights;

    /** Tile count of each tile-frame */
    private byte[] frameTileCount;

    /** First tile of each tile-frame */
    private short[] frameTileStart;

    /** Tile-frame rects: x, y, width and height each */
    private short[] frameRects;

    /** Frame index of each tile */
    private byte[] tileIndices;

    /** Tile offset X */
    private short[] tileOffsetX;

    /** Tile offset Y */
    private short[] tileOffsetY;

    /** Tile attributes */
    byte[] tileAttrs;

    /** Tile flags (flips, nested tile-frame, ...) */
    private byte[] tileFlags;

    /** Piece count of each animation */
    byte[] animPieceCounts;

    /** First piece of each animation */
    short[] pieceStart;

    /** Tile-frame each piece shows */
    private byte[] pieceTiles;

    /** Ticks each piece is shown */
    private byte[] pieceDurations;

    /** Piece offset X */
    short[] pieceDx;

    /** Piece offset Y */
    short[] pieceDy;

    /** Piece flags */
    byte[] pieceFlags;

    /** Frame index maps */
    private short[][] paletteMaps;

    /** Frame index map in use, -1 for none */
    private int paletteMapIndex = -1;

    // ==============================
    // drawing and encoding flags
    // ==============================

    /** Format flags (bits pick field widths, image storage, ...) */
    private int formatFlags;

    /** Packed data of all palettes */
    private byte[] packedFrames;

    /** Palette count */
    private int paletteCount;

    /** Palette size */
    private int paletteSize;

    /** Current palette */
    private int currentPalette;

    // ==============================
    // compression
    // ==============================

    /** Pixel encoding */
    private short compression;

    /** Colour index mask */
    private int paletteMask;

    /** Right shift of the repeat count */
    private int paletteShift;

    // ==============================
    // frame data cache
    // ==============================

    /** Frame pixel data */
    private byte[] frameData;

    /** Offset of each frame's data */
    private int[] frameDataOffsets;

    // ==============================
    // image cache
    // ==============================

    /** Image bank count */
    private byte imageBankCount;

    /** Image cache: [bank][image] */
    private Image[][] images;

    /** Raw data cache: [bank][image] */
    private byte[][][] rawImages;

    /** Whether the raw data is kept */
    private boolean keepRaw;

    // ---- measuring ----

    /** Measure mode (1 measures without drawing) */
    private static int measureMode;

    /** Measured box min X */
    private static int measureMinX;

    /** Measured box min Y */
    private static int measureMinY;

    /** Measured box max X */
    private static int measureMaxX;

    /** Measured box max Y */
    private static int measureMaxY;

    /** Char index of each line break */
    private static int[] lineStarts;

    /** Line widths */
    private static int[] lineWidths;

    /** Line count */
    static int lineCount;

    // ==============================
    // tint setting
    // ==============================

    /**
     * Sets the image tint.
     *
     * @param enabled whether images are tinted
     * @param r       tint red (0-255)
     * @param g       tint green (0-255)
     * @param b       tint blue (0-255)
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
    // image loading
    // ==============================

    /**
     * Loads image data, keeping the raw data.
     *
     * @param data image data
     * @param idx unused
     * @param flag unused
     */
    final void loadKeepRaw(byte[] data, int idx, boolean flag) {
        parseAsprite(data, 0, 0XFFFFFF, null, true);
    }

    /**
     * Loads image data.
     *
     * @param data image data
     * @param idx unused
     */
    final void load(byte[] data, int idx) {
        parseAsprite(data, 0, 0XFFFFFF, null, false);
    }

    /**
     * Loads image data and builds the images of every palette.
     *
     * @param data image data
     * @param idx unused
     * @param mask unused
     * @param keepRaw unused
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
    // Asprite format
    // ==============================

    /**
     * Parses binary Asprite data.
     *
     * @param data the whole Asprite data
     * @param off  start offset
     * @param cutIdx bit mask of the palettes to load
     * @param palData storage slot of each palette
     * @param keepRaw whether to keep the raw data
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
            // Format flags
            formatFlags = (data[pos++] & 0xFF)
                    + ((data[pos++] & 0xFF) << 8)
                    + ((data[pos++] & 0xFF) << 16)
                    + ((data[pos++] & 0xFF) << 24);

            // Frame count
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
                    // Frame type; an unknown marker keeps the previous frame's field settings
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

                    // A 32-bit value split into two 16-bit halves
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

                    // Frame offset
                    if (hasBounds) {
                        // For image frames these two values are later used by drawPiece as the
                        // source x and y in the sheet image. Type 0 frames never read a position
                        // value, so nothing here is overwritten.
                        if ((formatFlags & 0x20) != 0) {
                            frameOffsetX[k] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                            frameOffsetY[k] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                        } else if ((formatFlags & 2) != 0) {
                            frameOffsetX[k] = (short) (data[pos++] & 0xFF);
                            frameOffsetY[k] = (short) (data[pos++] & 0xFF);
                        }
                    }

                    // Frame size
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

            // Tiles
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
                        // 16-bit offsets
                        tileOffsetX[k] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                        tileOffsetY[k] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                    } else {
                        tileOffsetX[k] = data[pos++];
                        tileOffsetY[k] = data[pos++];
                    }
                    tileFlags[k] = data[pos++]; // flags
                }
            }

            // 2 skipped bytes
            if ((formatFlags & 0x8000) != 0) {
                pos++;
                pos++;
            }

            // Tile-frames
            short tileFrameCount = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
            if (tileFrameCount > 0) {
                frameTileCount = new byte[tileFrameCount];
                frameTileStart = new short[tileFrameCount];

                for (int k = 0; k < tileFrameCount; k++) {
                    // One record per tile-frame: a tile count byte, a skipped byte, and a 16-bit
                    // start into the tile arrays.
                    frameTileCount[k] = data[pos++]; // count
                    pos++;                       // 1 skipped byte
                    frameTileStart[k] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                }

                // Tile-frame rects
                if ((formatFlags & 0x1000) == 0) {
                    // Four values per tile-frame. In 8-bit form they are stored sign-extended, and
                    // getRectWidth/getRectHeight mask them back to 0..255.
                    int rectValueCount = tileFrameCount << 2;
                    frameRects = new short[rectValueCount];

                    if ((formatFlags & 0x400) == 0) {
                        for (int k = 0; k < frameRects.length; k++) {
                            frameRects[k] = data[pos++];
                        }
                    } else {
                        for (int k = 0; k < frameRects.length; k++) {
                            frameRects[k] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                        }
                    }
                }
            }

            // Pieces
            short pieceCount = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));

            if (pieceCount > 0) {
                pieceTiles = new byte[pieceCount];
                pieceDurations = new byte[pieceCount];
                pieceDx = new short[pieceCount];
                pieceDy = new short[pieceCount];
                pieceFlags = new byte[pieceCount];

                for (int k = 0; k < pieceCount; k++) {
                    pieceTiles[k] = data[pos++];
                    pieceDurations[k] = data[pos++];

                    if ((formatFlags & 0x40000) == 0) {
                        // 8-bit offsets
                        pieceDx[k] = data[pos++];
                        pieceDy[k] = data[pos++];
                    } else {
                        // 16-bit offsets
                        pieceDx[k] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                        pieceDy[k] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                    }
                    pieceFlags[k] = data[pos++];
                }
            }

            // Animations
            short animCount = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));

            if (animCount > 0) {
                animPieceCounts = new byte[animCount];
                pieceStart = new short[animCount];

                for (int k = 0; k < animCount; k++) {
                    animPieceCounts[k] = data[pos++];
                    pos++;                        // skipped
                    pieceStart[k] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                }
            }

            // Image data
            if ((formatFlags & 0x20000000) != 0) {
                // Images stored as PNG
                loadFrameImages(pos, data, cutIdx, palData, keepRaw);
            } else if (pos < data.length) {
                // Type codes are compared as signed shorts, so codes at or above 0x8000 appear
                // below as negative literals.
                short paletteType = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));

                // Palette count
                paletteCount = data[pos++] & 0xFF;
                // Palette size
                paletteSize = data[pos++] & 0xFF;
                if (paletteSize == 0) {
                    paletteSize = 256;
                }
                // The palette array
                if (palettes == null) {
                    // The array is created once and kept across loads; a data set with more than
                    // 18 palettes fails inside the try.
                    palettes = new int[18][];
                }

                // Palette colours
                for (int pal = 0; pal < paletteCount; pal++) {
                    palettes[pal] = new int[paletteSize];
                    if (paletteType == -30584) {
                        // 32-bit ARGB palette
                        for (int c = 0; c < paletteSize; c++) {
                            int color = (data[pos++] & 0xFF)
                                    + ((data[pos++] & 0xFF) << 8)
                                    + ((data[pos++] & 0xFF) << 16)
                                    + ((data[pos++] & 0xFF) << 24);
                            palettes[pal][c] = color;
                        }
                    } else if (paletteType == 0x6505) {
                        // 16-bit RGB565 palette
                        for (int c = 0; c < paletteSize; c++) {
                            short rgb565 = (short) ((data[pos++] & 0xFF)
                                    + ((data[pos++] & 0xFF) << 8));
                            int alpha = 0xFF000000;
                            // Magenta is transparent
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

                // Pixel encoding
                compression = (short) ((data[pos++] & 0xFF)
                        + ((data[pos++] & 0xFF) << 8));

                // Mask and shift for decoding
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

                // Frame data offsets
                if (frameCount >= 1) {
                    frameDataOffsets = new int[frameCount];
                    int offset = 0;
                    int dataStart = pos; // the table's start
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
                    pos = dataStart; // back to the table's start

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
     * Loads images stored as PNG, one image per palette.
     *
     * @param pos the read position
     * @param data the whole data
     * @param cutIdx bit mask of the palettes to load
     * @param palData storage slot of each palette
     * @param keepRaw whether to keep the raw data
     * @return the position after the images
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
            // PNG data length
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
            int size1 = paletteSize * 3 + 4;   // PLTE chunk data + CRC
            int size2 = paletteSize + 4;        // tRNS chunk data + CRC
            int totalSize = size1 + size2;
            packedFrames = new byte[paletteCount * totalSize];
            // The first palette comes from the PNG itself (PLTE chunk data at offset 41)
            System.arraycopy(frameData, 41, packedFrames, 0, size1);
            // The tRNS data starts 8 bytes past the PLTE CRC, skipping tRNS's own length and type
            // fields. This only works if tRNS comes directly after PLTE and holds one alpha byte
            // per colour. With 16 colours the offset is 41 + 52 + 8 = 101.
            System.arraycopy(frameData, 41 + size1 + 8, packedFrames, size1, size2);
            // The other palettes
            System.arraycopy(data, pos, packedFrames, totalSize, (paletteCount - 1) * totalSize);
            pos += (paletteCount - 1) * totalSize;

            // Images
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
                    // Writes this palette into the PNG data
                    System.arraycopy(packedFrames, idx * totalSize, frameData, 41, size1);
                    System.arraycopy(packedFrames, idx * totalSize + size1, frameData, 41 + size1 + 8, size2);
                    // Tint
                    if (tintEnabled) {
                        BattleScreen.applyTint(frameData, 0, len, tintRgb[0], tintRgb[1], tintRgb[2]);
                    }
                    // Creates the image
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
     * Releases the cached images (when the raw data is kept).
     *
     * @return whether an image was released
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
     * Rebuilds the cached images from the raw data.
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
    // palette images
    // ==============================

    /**
     * Decodes every image frame with the given palette and caches the images.
     *
     * @param idx       palette index
     * @param palIndex  unused
     * @param mask      unused
     * @param cutIdx    unused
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

        // Switches the palette for decoding
        int oldIdx = currentPalette;
        // decodeFramePixels reads currentPalette, so it is switched for the loop and restored
        // after it.
        currentPalette = idx;
        for (int i = 0; i <= last; i++) {
            // Image frames
            if (frameTypes[i] == 0) {
                final int w = getFrameWidth(i);
                final int h = getFrameHeight(i);
                if (w > 0 && h > 0) {
                    int[] buffer = decodeFramePixels(i);
                    if (buffer != null) {
                        // Creates the image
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
     * Releases the frame pixel data.
     */
    final void clearData() {
        frameDataOffsets = null;
        frameData = null;
    }

    // ==============================
    // frame queries
    // ==============================

    /** Ticks of frame aframe of animation anim. */
    final int getFrameDuration(int anim, int aframe) {
        return pieceDurations[pieceStart[anim] + aframe] & 0xFF;
    }

    /** Frames (pieces) of animation anim. */
    final int getFrameCount(int anim) {
        return animPieceCounts[anim] & 0xFF;
    }

    /** Tile count of a tile-frame. */
    final int getTileCount(int frameIdx) {
        return frameTileCount[frameIdx] & 0xFF;
    }

    /** Frame width. */
    final int getFrameWidth(int frameIdx) {
        return frameWidths[frameIdx] & 0xFFFF;
    }

    /** Frame height. */
    private int getFrameHeight(int frameIdx) {
        return frameHeights[frameIdx] & 0xFFFF;
    }

    /** Min x of frame 177 (the parameter is unused). */
    final int getFrameMinX(int frameIdx) {
        int[] rect = new int[4];
        // This always measures frame 0xB1 at the origin, whatever frameIdx is.
        this.measureFrame(rect, 0xB1, 0, 0, 0);
        return rect[0];
    }

    /** Width of a tile-frame's rect. */
    final int getRectWidth(int frameIdx) {
        if ((formatFlags & 0x400) == 0) {
            // Without format bit 0x400 the values were stored sign-extended, so they are masked
            // back to 0..255 here.
            return frameRects[(frameIdx << 2) + 2] & 0xFF;
        } else {
            return frameRects[(frameIdx << 2) + 2] & 0xFFFF;
        }
    }

    /** Height of a tile-frame's rect. */
    final int getRectHeight(int frameIdx) {
        if ((formatFlags & 0x400) == 0) {
            return frameRects[(frameIdx << 2) + 3] & 0xFF;
        } else {
            return frameRects[(frameIdx << 2) + 3] & 0xFFFF;
        }
    }

    /** Tile offset X. */
    final int getTileOffsetX(int frameIdx, int tileIdx) {
        return tileOffsetX[frameTileStart[frameIdx] + tileIdx];
    }

    /** Tile offset Y. */
    final int getTileOffsetY(int frameIdx, int tileIdx) {
        return tileOffsetY[frameTileStart[frameIdx] + tileIdx];
    }

    /** Tile-frame a piece shows. */
    final int getPieceTile(int anim, int aframe) {
        return pieceTiles[pieceStart[anim] + aframe] & 0xFF;
    }

    /** Frame a tile shows (-1 for a nested tile-frame). */
    final int getTileIndex(int frameIdx, int tileIdx) {
        int tile = tileFlags[frameTileStart[frameIdx] + tileIdx] & 0xFF;
        // Tile flag 0x10 marks a reference to another tile-frame rather than an image frame.
        if ((tile & 0x10) != 0) {
            return -1;
        }
        return tileIndices[frameTileStart[frameIdx] + tileIdx] & 0xFF;
    }

    // ==============================
    // drawing
    // ==============================

    /** Sets the Graphics drawn into. */
    static void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Draws one line of text into g.
     */
    private void drawLine(Graphics g, String text, int x, int y, int align) {
        // The given Graphics stays in the static field and is used by all later draws.
        graphics = g;
        drawString(text, x, y, align);
    }

    /**
     * Measures a tile-frame's box.
     * @param bounds receives [minX, minY, maxX, maxY]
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
     * Measures one image frame's box.
     * @param bounds receives [minX, minY, maxX, maxY]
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
     * Measures a piece's box.
     * @param bounds receives [minX, minY, maxX, maxY]
     */
    final void measurePlacedFrame(int[] bounds, int anim, int aframe, int x, int y, int flags) {
        measureMinX = 100 * 1024;
        measureMinY = 100 * 1024;
        measureMaxX = -100 * 1024;
        measureMaxY = -100 * 1024;
        measureMode = 1;
        drawAnimFrame(anim, aframe, x, y, flags);
        measureMode = 0;
        bounds[0] = measureMinX;
        bounds[1] = measureMinY;
        bounds[2] = measureMaxX;
        bounds[3] = measureMaxY;
    }

    /**
     * Draws one piece of an animation.
     */
    final void drawAnimFrame(int anim, int aframe, int x, int y, int flags) {
        // The piece's index and the tile-frame it shows
        int pieceIdx = pieceStart[anim] + aframe;
        // Same 10-bit index scheme as tiles: bits 6 and 7 of the piece flag extend the frame byte.
        int tileFrame = (pieceTiles[pieceIdx] & 0xFF) | (pieceFlags[pieceIdx] & 0xC0) << 2;

        int ox;
        int oy;
        // Both branches of this test compute the same offset; only bits 0 and 1 mirror the piece
        // offset.
        if ((flags & 0x4) != 0) {
            if ((flags & 0x1) != 0) {
                ox = x - pieceDx[pieceIdx];
            } else {
                ox = x + pieceDx[pieceIdx];
            }
            if ((flags & 0x2) != 0) {
                oy = y - pieceDy[pieceIdx];
            } else {
                oy = y + pieceDy[pieceIdx];
            }
        } else {
            if ((flags & 0x1) != 0) {
                ox = x - pieceDx[pieceIdx];
            } else {
                ox = x + pieceDx[pieceIdx];
            }
            if ((flags & 0x2) != 0) {
                oy = y - pieceDy[pieceIdx];
            } else {
                oy = y + pieceDy[pieceIdx];
            }
        }
        this.paintFrame(tileFrame, ox, oy, flags ^ pieceFlags[pieceIdx] & 0x0F);
    }

    /**
     * Draws every tile of a tile-frame.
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
                tileId = paletteMaps[paletteMapIndex][tileId];
            }
            int ox;
            int oy;
            // With flip bit 2 set, the axes swap: the tile's X offset moves the target along the
            // screen Y axis and its Y offset moves it along X.
            if ((flags & 0x4) != 0) {
                if ((flag & 0x10) != 0) {
                    if ((flags & 0x1) != 0) {
                        oy = y - tileOffsetX[tileIdx];
                    } else {
                        oy = y + tileOffsetX[tileIdx];
                    }
                    if ((flags & 0x2) != 0) {
                        ox = x - tileOffsetY[tileIdx];
                    } else {
                        ox = x + tileOffsetY[tileIdx];
                    }
                } else {
                    if ((flags & 0x1) != 0) {
                        oy = y - (tileOffsetX[tileIdx] + (frameWidths[tileId] & 0xFFFF));
                    } else {
                        oy = y + tileOffsetX[tileIdx];
                    }
                    if ((flags & 0x2) != 0) {
                        ox = x - (tileOffsetY[tileIdx] + (frameHeights[tileId] & 0xFFFF));
                    } else {
                        ox = x + tileOffsetY[tileIdx];
                    }
                }
            } else if ((flag & 0x10) != 0) {
                // Nested frames move only by their offset, because they apply the combined flip to
                // their own tiles when recursed into.
                if ((flags & 0x1) != 0) {
                    ox = x - tileOffsetX[tileIdx];
                } else {
                    ox = x + tileOffsetX[tileIdx];
                }
                if ((flags & 0x2) != 0) {
                    oy = y - tileOffsetY[tileIdx];
                } else {
                    oy = y + tileOffsetY[tileIdx];
                }
            } else {
                // On a mirrored axis the tile is placed by its far edge, so it lands mirrored
                // about x. For example, offset 10 and width 16 at x = 100 span 110..126
                // unmirrored, and 74..90 when mirrored. If tile flag bit 2 is set, the tile is
                // itself quarter-turned, so its footprint width is the frame's height.
                if ((flags & 0x1) != 0) {
                    if ((flag & 0x4) != 0) {
                        ox = x - (tileOffsetX[tileIdx] + (frameHeights[tileId] & 0xFFFF));
                    } else {
                        ox = x - (tileOffsetX[tileIdx] + (frameWidths[tileId] & 0xFFFF));
                    }
                } else {
                    ox = x + tileOffsetX[tileIdx];
                }
                if ((flags & 0x2) != 0) {
                    if ((flag & 0x4) != 0) {
                        oy = y - (tileOffsetY[tileIdx] + (frameWidths[tileId] & 0xFFFF));
                    } else {
                        oy = y - (tileOffsetY[tileIdx] + (frameHeights[tileId] & 0xFFFF));
                    }
                } else {
                    oy = y + tileOffsetY[tileIdx];
                }
            }
            if ((flag & 0x10) != 0) {
                // & binds tighter than ^, so only the low four bits of the tile flag toggle the
                // caller's flip bits; the 0x10 and 0xC0 bits never leak into them.
                this.paintFrame(tileId, ox, oy, flags ^ flag & 0x0F);
            } else {
                this.drawPiece(pieceId, ox, oy, flags ^ flag & 0x0F, flag, palIdx);
            }
        }
    }

    /**
     * Decodes a frame's pixels to ARGB with the current palette.
     *
     * @param frameIdx frame index
     * @return the ARGB pixels (a shared buffer)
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

            // Low bits a colour index, high bits extra repeats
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
            // Above 127: the next colour (n-128) times; else one pixel
            else if (compression == 0x27F1) {
                // For example, bytes 0x85 0x03 write colour 3 five times, and 0x80 writes nothing
                // but still consumes the colour byte.
                while (pos < size) {
                    int val = data[ptr++] & 0xFF;
                    if (val <= 127) {
                        // One pixel
                        int color = palette[val];
                        pixelBuffer[pos++] = color;
                    } else {
                        // Repeated pixel
                        int color = palette[data[ptr++] & 0xFF];
                        val -= 128;
                        for (; val > 0; val--) {
                            pixelBuffer[pos++] = color;
                        }
                    }
                }
            }
            // Up to 127: the next colour n times; else (n-128) single pixels follow
            else if (compression == 0x56F2) {
                // For example, 0x05 0x03 writes colour 3 five times, and 0x83 a b c writes the
                // three colours a, b, c.
                while (pos < size) {
                    int val = data[ptr++] & 0xFF;
                    if (val <= 127) {
                        // Repeated pixel
                        int color = palette[data[ptr++] & 0xFF];
                        for (; val > 0; val--) {
                            pixelBuffer[pos++] = color;
                        }
                    } else {
                        // Single pixels
                        val -= 128;
                        for (; val > 0; val--) {
                            pixelBuffer[pos++] = palette[data[ptr++] & 0xFF];
                        }
                    }
                }
            }
            // Two 4-bit indices per byte
            else if (compression == 0x1600) {
                // This rounds up to whole bytes. For an odd size the final low nibble fills one
                // slot past the frame: 5 pixels read 3 bytes and write 6 slots. The & 0x0f cancels
                // the sign extension of the byte.
                int halfSize = (size + (((size & 1) == 0) ? 0 : 2)) >> 1;
                for (; --halfSize >= 0;) {
                    int v = data[ptr++];
                    pixelBuffer[pos++] = palette[(v >> 4) & 0x0f];
                    pixelBuffer[pos++] = palette[v & 0x0f];
                }
            }
            // One 8-bit index per byte
            else if (compression == 0x5602) {
                for (; --size >= 0;) {
                    pixelBuffer[pos++] = palette[data[ptr++] & 0xFF];
                }
            }
        }
        return pixelBuffer;
    }

    /**
     * Draws one image frame.
     *
     * @param p  frame index
     * @param ox x
     * @param oy y
     * @param flags flip bits
     * @param angleFlag tile flags
     * @param palIdx palette index (for PNG storage)
     */
    final void drawPiece(int p, int ox, int oy, int flags, int angleFlag, int palIdx) {
        if (paletteMapIndex >= 0) {
            p = paletteMaps[paletteMapIndex][p];
        }

        int w = frameWidths[p] & 0xFFFF;
        int h = frameHeights[p] & 0xFFFF;

        if (w <= 0 || h <= 0) {
            return;
        }

        // Not an image frame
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
            // Fills the rectangle
            int color = (frameOffsetY[p] << 16) | (frameOffsetX[p] & 0xFFFF);
            // The colour was split across the two offset arrays at load time. For example,
            // 0xFF336699 was stored as X = 0x6699 and Y = 0xFF33. Y sign-extends, so (0xFFFFFF33
            // << 16) | 0x6699 gives back 0xFF336699, alpha included.
            graphics.setColor(color);
            graphics.fillRect(ox, oy, frameWidths[p], frameHeights[p]);
            return;
        }

        // Footprint width and height for the flip bits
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
    // font
    // ==============================

    /**
     * Loads the char-to-frame table.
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

        // 16-bit values
        short[] values = new short[count];
        for (int k = 0; k < count; k++) {
            values[k] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
        }

        charMapSize = values[0] & 0xFFFF;
        // values[0] holds the bucket count. Each bucket then starts with one {char, frame} pair.
        charMap = new short[charMapSize][];
        pos = 1;
        for (int i = 0; i < charMapSize; i++) {
            charMap[i] = new short[2];
            charMap[i][0] = values[pos++];
            charMap[i][1] = values[pos++];
        }
        // Collision chains: bucket, pair count, then {char, frame} pairs
        while (pos < values.length) {
            int bucket = values[pos++];
            int pairs = values[pos++];
            short[] chain = new short[2 + (pairs << 1)];
            // The chain keeps the bucket's first pair in slots 0 and 1, so lookupChar's
            // direct check still works.
            chain[0] = charMap[bucket][0];
            chain[1] = charMap[bucket][1];
            for (int n = 0; n < pairs; n++) {
                chain[(n << 1) + 2] = values[pos++]; // char
                chain[(n << 1) + 3] = values[pos++]; // frame
            }
            charMap[bucket] = chain;
        }

        // Line metrics come from the Y offsets of frame 0's first three tiles. For offsets 0, 2
        // and 14 this gives lineGap 2 and lineHeight 12. lineGap is static, so loading any font
        // changes it for all instances.
        this.lineHeight = this.getTileOffsetY(0, 2) - this.getTileOffsetY(0, 1);
        lineGap = -this.getTileOffsetY(0, 0) + this.getTileOffsetY(0, 1);
    }

    /**
     * Looks up the frame of a char.
     *
     * @param c the char's code
     * @return the frame (1 for an unmapped char)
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

    /** Line height. */
    final int getLineHeight() {
        return this.lineHeight;
    }

    /** Line gap. */
    static int getLineGap() {
        return lineGap;
    }

    // ------------------- text layout and drawing -------------------

    /**
     * Measures text: the widest line and the total height.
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
            // Visible char
            if (c > 0x20) {
                int tileId = lookupChar(c);
                // A glyph's advance is the X offset of the first tile in its frame.
                x += this.getTileOffsetX(tileId, 0);
            }
            // Newline
            else if (c == 0x000A) {
                if (x > maxLineWidth) {
                    maxLineWidth = x;
                }
                x = 0;
                textHeight += lineHeight + lineGap;
            }
            // Style marker
            else if (c == 0x000D) {
                // The character after \r is a style digit and takes no width. Other control
                // characters are ignored.
                pos++; // skips the style digit
            }
            // Space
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
     * Finds the wrap points and line widths for a maximum width.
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
                // Breaks at the last space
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
     * Draws text.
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
            // Visible char
            if (ch > 0x20) {
                int tileId = lookupChar(ch);
                this.paintFrame(tileId, cx, cy, 0);
                cx += this.getTileOffsetX(tileId, 0);
            }
            // Space (a run of spaces counts once)
            else if (ch == 0x20) {
                // A space directly after another space adds no width. A space at the start of the
                // range always does.
                if (pos - 1 <= 0 || text.charAt(pos - 2) != 0x20) {
                    cx += frameWidths[0] & 0xFF;
                }
            }
            // Style marker, followed by the style digit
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
                setActivePalette(ps);
            }
            // Newline
            else if (ch == 0x000A) {
                cx = x;
                cy += lineHeight + lineGap;
            }
        }
    }

    /**
     * Draws text wrapped at a maximum width.
     * Returns the line count; draws only when g is not null.
     *
     * @param g the Graphics
     * @param text the text
     * @param x x
     * @param y y
     * @param maxWidth maximum line width
     * @param align anchor
     * @return the line count
     */
    final int drawWrappedString(Graphics g, String text, int x, int y, int maxWidth, int align) {
        int lineCount = 0;
        int textLength = text.length();
        int lastLine = 0;
        int lineWidth = 0;

        // Each line's char range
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
        lineBreaks[lineCount++] = textLength; // end of the last line

        // With no Graphics, only the line count is computed.
        if (g == null) {
            return lineCount;
        }

        // Total text height
        textHeight = (lineHeight + lineGap) * (lineCount - 1) + (frameHeights[0] & 0xFF) + 1;
        // textHeight above is the line pitch times (lines - 1) plus frame 0's height plus 1. Three
        // lines at 12 + 2 with height 14 give 43.
        if ((align & 0x20) != 0) {
            y -= textHeight;
        } else if ((align & 0x02) != 0) {
            y -= textHeight >> 1;
        }

        for (int i = 0; i < lineCount; i++) {
            // Each line's char range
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
     * Draws text wrapped at spaces or hyphens.
     *
     * @param g        the Graphics
     * @param text     the text
     * @param x        x
     * @param y        y
     * @param maxWidth maximum line width
     * @param align    unused
     * @return the line count
     */
    final int wrapTextOnDash(Graphics g, String text, int x, int y, int maxWidth, int align) {
        int lineCount = 0;
        int totalLength = text.length();
        int lastLinePos = 0;
        int lineWidth = 0;

        // Each line's char range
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
        lineBreaks[lineCount++] = totalLength; // end of the last line

        // Total text height
        textHeight = (lineHeight + lineGap) * (lineCount - 1) + (frameHeights[0] & 0xFF) + 1;

        for (int i = 0; i < lineCount; i++) {
            // Each line's char range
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
     * Draws text wrapped at a maximum width, with style markers.
     *
     * @param text      the text
     * @param x         x
     * @param y         y
     * @param align     anchor
     * @param maxWidth  maximum line width
     */
    final void drawLines(String text, int x, int y, int align, int maxWidth) {
        int startX = x;

        // Restores the current text style
        if (this.styleIndex != 0) {
            // styleIndex is left over from earlier text, so the last selected style carries into
            // this call.
            setActivePalette(this.styleIndex);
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
                // Next line, aligned by its own width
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

            // Visible char
            if (ch > 0x20) {
                int tileId = lookupChar(ch);
                this.paintFrame(tileId, cx, cy, 0);
                cx += this.getTileOffsetX(tileId, 0);
            }
            // Space
            else if (ch == 0x20) {
                cx += frameWidths[0] & 0xFF;
            }
            // Style marker, followed by the style digit
            else if (ch == 0x000D) {
                i++;
                ch = text.charAt(i) & 0xFFFF;
                int ps = ch - 0x30;
                if (ps < 0 || ps > 6) {
                    ps = 0;
                }
                ps = ps % 6;
                this.styleIndex = ps;
                setActivePalette(ps);
            }
        }
    }

    // ==============================
    // other helpers
    // ==============================

    /** Selects a palette; an index past the last palette is ignored. */
    final void setActivePalette(int idx) {
        if (idx < paletteCount) {
            currentPalette = idx;
        }
    }

    /** Difference of two tile offsets X. */
    public final int getOffsetDeltaX(int frameIdx, int tileIdx1, int tileIdx2) {
        return getTileOffsetX(frameIdx, tileIdx2) - getTileOffsetX(frameIdx, tileIdx1);
    }

    /** Difference of two tile offsets Y. */
    public final int getOffsetDeltaY(int frameIdx, int tileIdx1, int tileIdx2) {
        return getTileOffsetY(frameIdx, tileIdx2) - getTileOffsetY(frameIdx, tileIdx1);
    }

    /**
     * Loads the frame index map (16-bit {index, new index} pairs).
     */
    final void loadPaletteMap(int idx, byte[] data) {
        // The map always lives in slot 1 and starts as the identity mapping; idx is not used.
        if (paletteMaps[1] == null) {
            paletteMaps[1] = new short[frameCount];
            for (int i = 0; i < frameCount; i++) {
                paletteMaps[1][i] = (short) i; // starts as the identity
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

    /** Enables the frame index map. */
    final void enablePaletteMap(int idx) {
        // Always selects slot 1; idx is not used.
        paletteMapIndex = 1;
    }

    static {
        // PNG structure constants (unused)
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

        // CRC32 lookup table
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
