/*
 * Parses one binary sprite resource into frames, parts, sequences, sub-sprite records, palettes
 * and compressed pixel data, then draws from it, either as sprites or as a bitmap font whose
 * glyphs are the parts of sequence 0. parseData fills the tables. decodeImagePixels expands a
 * frame through palettes[currentPalette]. loadFrameImages and buildTextures turn the decoded
 * frames into power-of-two atlases with GL handles, one set per palette. paintSequence, paintPart
 * and paintPartFrame recurse through parts and nested sequences down to single frames, and the
 * text methods walk bytes through charMap into paintPart. Several static fields (the clip range,
 * line widths, maxLineWidth, textHeight, rowBuffer and bounds) are shared by every instance and
 * overwritten on each call. The expected order is parseData, then setScreenMode and rescale, and
 * only then drawing.
 */
package com.solsatra.asphalt3;

class SpriteSheet
{

    /**
     * Shared scratch rectangle {left, top, right, bottom} that computeBounds and computePartBounds
     * fill; getFrameWidth and the other measuring methods reuse it, so its contents only hold
     * until the next such call.
     */
    static int[] bounds = new int[4];
    /**
     * Maps the low three flip bits of a draw flag to the transform code given to SpriteBatch and
     * drawImageRegion; for example flags 1 gives 2, flags 2 gives 1 and flags 3 gives 3.
     */
    static final int transformTable[] = { 0, 2, 1, 3, 5, 7, 4, 6 };
    /**
     * Filled by initCrcTable; crc32 reads it, so initCrcTable has to run first.
     */
    public static int crcTable[];
    static int cache[] = null;
    static short lineBuffer[] = new short[100];
    /**
     * When zero or above, clipStart and clipEnd limit the byte range that measureText and
     * paintTextBytes walk; -1 means the whole array. Callers set them, call, and put them back to
     * -1, because every later text call sees the same static values.
     */
    static int clipStart = -1;
    static int clipEnd = -1;
    /**
     * Width of each line found by the last measureText, read by paintTextBytes for right and
     * centre alignment; it has room for 20 lines.
     */
    static int lineWidths[] = new int[20];
    /**
     * Output array of decodeImagePixels, shared by all sheets; nothing in this class allocates it,
     * so it must be set up before the first decode.
     */
    static int rowBuffer[] = null;
    static boolean initialized;
    /**
     * Turns a text byte above 32 into a glyph index, meaning a part of sequence 0.
     */
    static byte charMap[];
    /**
     * Widest line in pixels from the last measureText or paintTextBytes.
     */
    static int maxLineWidth;
    /**
     * Canvas type that setDefaultScreenMode passes to setScreenMode.
     */
    static int defaultScreenMode = 0;
    /**
     * Total text height from the last measureText, paintWrappedText or wrapBytes.
     */
    static int textHeight;
    /**
     * Number of parts in each sequence, read as an unsigned byte.
     */
    byte partCounts[];
    /**
     * Index of each sequence's first part; shifted left by 2 it becomes the offset of that part in
     * partData.
     */
    short frameStarts[];
    byte auxBytes[];
    byte spareBytes[];
    /**
     * Four shorts per part: frame id (or a nested sequence id when bit 0x10 of the fourth is set),
     * x offset, y offset and flip bits. The text code also reads part 0's x as extra letter
     * spacing and its y as the baseline offset.
     */
    short partData[];
    /**
     * Per entry a record count, read through getSequenceId.
     */
    byte sequenceIds[];
    /**
     * Per entry, the first record in subSpriteData, counted in 5-byte records.
     */
    short sequenceOffsets[];
    /**
     * 5-byte records: byte 0 is a sequence id, bytes 2 and 3 are signed x and y offsets, and the
     * low nibble of byte 4 holds flip bits.
     */
    byte subSpriteData[];
    int bufferCache[][];
    int flags;
    /**
     * One ARGB int array per palette; parseData makes 16 slots.
     */
    int palettes[][];
    byte rawPalettes[][];
    /**
     * For each palette, a colour block of paletteSize*3+4 bytes followed by an alpha block of
     * paletteSize+4 bytes, which loadFrameImages patches into pixelData.
     */
    byte paletteBlocks[];
    int paletteCount;
    int paletteSize;
    /**
     * Set by parseData when any palette entry is not fully opaque.
     */
    boolean translucent;
    /**
     * Chooses the run-length or bit-packing scheme in decodeImagePixels and decodePixels.
     */
    short pixelFormat;
    /**
     * Used only by format 25840: the low indexShift bits of a byte are a palette index masked by
     * indexMask, and the high bits a repeat count.
     */
    int indexMask;
    int indexShift;
    /**
     * The compressed data of all frames, laid end to end, or one encoded image when flag
     * 0x20000000 is set.
     */
    byte pixelData[];
    TextureImage scratchImage;
    /**
     * Start of each frame's data inside pixelData.
     */
    int pixelOffsets[];
    /**
     * Per palette and frame, a drawable image; after buildTextures each entry refers to the atlas
     * that holds the frame.
     */
    TextureImage images[][];
    /**
     * Per palette and frame, a copy of the decoded ARGB pixels, used instead of images when
     * Config.useArgb is set.
     */
    int pixelRows[][][];
    TextureImage spriteImages[];
    int cacheA[];
    int cacheB[];
    int cacheC[];
    int cacheD[];
    int cacheE[];
    /**
     * Position of each frame inside its atlas, with imageY.
     */
    int imageX[];
    int imageY[];
    /**
     * For each frame, the index of the atlas texture it lives in, not a palette.
     */
    int paletteIndex[];
    /**
     * Atlas sizes, with imageHeights, rounded up to powers of two.
     */
    int imageWidths[];
    int imageHeights[];
    /**
     * Per palette, the atlas images built by buildTextures; a null entry means that palette is not
     * loaded yet.
     */
    public TextureImage textures[][];
    /**
     * GL handles parallel to textures.
     */
    int textureHandles[][];
    int textureCount;
    /**
     * Palette used by decoding and drawing; text control code 1 changes it for one call.
     */
    private int currentPalette;
    /**
     * 0 draws with widths and heights; any other value switches to scaledWidths and scaledHeights,
     * which scaleImages must fill first.
     */
    int scaleMode;
    /**
     * Extra pixels added to the glyph height between text lines.
     */
    private int lineSpacing;
    /**
     * Design resolution chosen by setScreenMode, with canvasHeight; scaling maps it onto
     * screenWidth by screenHeight.
     */
    int canvasWidth;
    int canvasHeight;
    int screenWidth;
    int screenHeight;
    /**
     * Screen-to-canvas ratio in fixed point with 12 fraction bits, so 4096 is 1.0; scaleYFixed is
     * the same for y.
     */
    int scaleXFixed;
    int scaleYFixed;
    boolean scaled;
    boolean flipped;
    /**
     * Palette to return to when text code 1 is followed by 0xff, and at the end of paintTextBytes.
     */
    int savedPalette;
    int frameCount;
    /**
     * Per-frame anchor offsets, with offsetY; allocated only when flag 2 or 0x20 is set.
     */
    short offsetX[];
    short offsetY[];
    short widths[];
    short heights[];
    short scaledWidths[];
    short scaledHeights[];

    /**
     * The scaled size arrays stay null until scaleImages runs, so scaleMode starts at 0.
     */
    SpriteSheet()
    {
        scaleMode = 0;
        lineSpacing = 0;
        flipped = false;
        scaledWidths = null;
        scaledHeights = null;
    }

    /**
     * Finds the delimiters in bytes[from, to) and returns the number of segments. out[0] is
     * from-1, each delimiter index follows, and the last slot is to, so segment k runs from
     * out[k]+1 to out[k+1]. For "ab\ncd" with from 0 and to 5, out becomes {-1, 2, 5} and 2 is
     * returned. out needs room for the delimiter count plus 2.
     */
    static int splitIndices(byte bytes[], int from, int to, char delim, int out[])
    {
        int i = 0;
        out[0] = from - 1;
        for(; from < to; from++)
            if(bytes[from] == delim)
            {
                i++;
                out[i] = from;
            }

        i++;
        out[i] = to;
        return i;
    }

    /**
     * Standard CRC-32: the register starts as the complement of seed and is complemented at the
     * end. A seed of 0 gives the plain CRC of the range, and passing an earlier result as the seed
     * continues it over more bytes.
     */
    public static int crc32(byte bytes[], int from, int count, int seed)
    {
        int crc = ~seed;
        while(count-- != 0)
        {
            crc = crc >>> 8 ^ crcTable[(bytes[from] ^ crc) & 0xff];
            from++;
        }

        return ~crc;
    }

    static void setClip(int start, int end)
    {
        clipStart = start;
        clipEnd = end;
    }

    /**
     * Builds the 256-entry lookup table for the reflected CRC-32 polynomial 0xedb88320 by shifting
     * each byte value eight times; it must run before crc32.
     */
    public static void initCrcTable()
    {
        crcTable = new int[256];
        for(int i = 0; i < 256; i++)
        {
            int c = i;
            for(int k = 8; k > 0; k--)
                if((c & 1) == 1)
                    c = c >>> 1 ^ 0xedb88320;
                else
                    c >>>= 1;

            crcTable[i] = c;
        }

    }

    /**
     * + binds tighter than <<, so the offset is (frameStarts[sequenceId] + partIndex) * 4. For
     * example, a first part 5 and part 2 give offset 28, and the x offset is partData[29].
     */
    int getPartX(int sequenceId, int partIndex)
    {
        int off = frameStarts[sequenceId] + partIndex << 2;
        return partData[off + 1];
    }

    /**
     * Returns where a line starting at from should break so it fits in maxWidth. Words end at a
     * space, except a space followed by '-', '!' or '?', which stays inside the word. Each word is
     * measured with measureText, and each space adds getBaseWidth. The result is the last space
     * that still fit, or the end or newline position when the rest fits. If the first word already
     * overflows, from is returned. The shared clip range is overwritten and left at -1.
     */
    int wrapText(byte bytes[], int from, int maxWidth)
    {
        int length = bytes.length;
        int i = from;
        int width = 0;
        boolean first = true;
        int ch = 0;
        int newlineAt = from;
        // Example with maxWidth 50, words 20 wide and spaces 5 wide on "aa bb cc": "aa" gives 20
        // and marks space 2; the space gives 25; "bb" gives 45 and marks space 5; the next space
        // reaches 50, the loop stops, and 5 is returned.
        while(width < maxWidth) 
        {
            if(i < length)
                ch = bytes[i] & 0xff;
            // End of text or a newline: the word in progress is measured, and this position counts
            // as the break only if everything still fits.
            if(i == length || ch == 10)
            {
                if(first)
                {
                    clipStart = from;
                    clipEnd = i;
                    measureText(bytes);
                    clipStart = clipEnd = -1;
                    width += maxLineWidth;
                }
                newlineAt = width < maxWidth ? i : newlineAt;
                break;
            }
            // Between words: spaces add width, and the first non-space starts a new word at i.
            if(!first)
            {
                if(ch == 32)
                {
                    width += getBaseWidth();
                    i++;
                    continue;
                }
                first = true;
                from = i;
                continue;
            }
            // spaces followed by '-', '!' or '?' do not end a word
            if(ch != 32 || i < length - 1 && (bytes[i + 1] == 45 || bytes[i + 1] == 33 || bytes[i + 1] == 63))
            {
                i++;
                continue;
            }
            // A word ends here; maxLineWidth from measureText is its width without the trailing
            // letter spacing.
            clipStart = from;
            clipEnd = i;
            measureText(bytes);
            clipStart = clipEnd = -1;
            width += maxLineWidth;
            if(width >= maxWidth)
                break;
            first = false;
            newlineAt = i;
        }
        return newlineAt;
    }

    /**
     * Queues deletion of every GL handle and drops the parsed tables, pixel data and caches, so
     * parseData must run again before the sheet is drawn. pixelRows is dropped only in ARGB mode.
     */
    void release()
    {
        if(textureHandles != null)
        {
            for(int p = 0; p < paletteCount; p++)
                if(textureHandles[p] != null)
                {
                    for(int t = 0; t < textureCount; t++)
                    {
                        TextureManager.queueDelete(textureHandles[p][t]);
                        textureHandles[p][t] = -1;
                    }

                }

        }
        textureHandles = (int[][])null;
        widths = null;
        heights = null;
        offsetX = null;
        offsetY = null;
        partCounts = null;
        frameStarts = null;
        auxBytes = null;
        spareBytes = null;
        partData = null;
        sequenceIds = null;
        sequenceOffsets = null;
        subSpriteData = null;
        if(bufferCache != null)
        {
            for(int i = 0; i < bufferCache.length; i++)
                bufferCache[i] = null;

        }
        if(palettes != null)
        {
            for(int i = 0; i < palettes.length; i++)
                palettes[i] = null;

        }
        if(rawPalettes != null)
        {
            for(int i = 0; i < rawPalettes.length; i++)
                rawPalettes[i] = null;

        }
        paletteBlocks = null;
        pixelData = null;
        pixelOffsets = null;
        scratchImage = null;
        if(images != null)
        {
            for(int i = 0; i < images.length; i++)
                images[i] = null;

        }
        if(Config.useArgb)
            pixelRows = null;
        spriteImages = null;
        cacheA = null;
        cacheB = null;
        cacheC = null;
        cacheD = null;
        cacheE = null;
    }

    /**
     * Called with a palette index. It creates textureCount blank atlases at the power-of-two
     * sizes, copies each decoded frame to imageX and imageY in its atlas, then points that frame's
     * images entry at the atlas so draws use a region of it. Last, each atlas's pixels are
     * uploaded to a new GL handle.
     */
    final void buildTextures(int frame)
    {
        textures[frame] = new TextureImage[textureCount];
        for(int i = 0; i < textureCount; i++)
            textures[frame][i] = TextureImage.create(imageWidths[i], imageHeights[i]);

        for(int i = 0; i < frameCount; i++)
            if(images[frame][i] != null)
            {
                textures[frame][paletteIndex[i]].getRenderer().drawImage(images[frame][i], imageX[i], imageY[i]);
                images[frame][i] = textures[frame][paletteIndex[i]];
            }

        textureHandles[frame] = new int[textureCount];
        for(int i = 0; i < textureCount; i++)
            textureHandles[frame][i] = TextureManager.createTexture(textures[frame][i].pixels, textures[frame][i].width, textures[frame][i].height);

    }

    /**
     * Lays parts out left to right: each part after startPart gets its x set to the previous
     * part's x plus the previous frame's scaled width. endPart -1 means every part of the
     * sequence. For example, part 0 at x 0 with scaled width 10 puts part 1 at x 10. scaleImages
     * must have run, since scaledWidths is read.
     */
    public void offsetParts(int sequenceId, int startPart, int endPart)
    {
        int count = endPart != -1 ? endPart : partCounts[sequenceId] & 0xff;
        for(int i = startPart + 1; i < count; i++)
        {
            int prev = frameStarts[sequenceId] + i - 1 << 2;
            int cur = frameStarts[sequenceId] + i << 2;
            partData[cur + 1] = (short)(scaledWidths[partData[prev]] + partData[prev + 1]);
        }

    }

    /**
     * Builds the images, or the ARGB pixel rows when Config.useArgb is set, for one palette.
     * Returns at once when there are no frames or that palette's textures already exist. With
     * mirrorPalette >= 0, that palette's entries, textures and texture handles are shared rather
     * than decoded, so it has to be loaded first.
     */
    void loadFrameImages(int paletteIndex, int sourcePalette, int reserved, int mirrorPalette)
    {
        // Nothing to build, or this palette is already loaded.
        if(frameCount == 0 || textures[paletteIndex] != null)
            return;
        int first = 0;
        int last = frameCount - 1;
        if(Config.useArgb)
        {
            if(pixelRows == null)
                pixelRows = new int[paletteCount][][];
        } else
        if(images == null)
            images = new TextureImage[paletteCount][];
        // Flag 0x1000000: frames are stored as palette-indexed pixel data.
        if((flags & 0x1000000) != 0)
        {
            if(Config.useArgb)
            {
                if(pixelRows[paletteIndex] == null)
                    pixelRows[paletteIndex] = new int[frameCount][];
            } else
            if(images[paletteIndex] == null)
                images[paletteIndex] = new TextureImage[frameCount];
            // A mirrored palette shares arrays with the one it copies instead of decoding again.
            if(mirrorPalette >= 0)
                if(Config.useArgb)
                {
                    for(; first <= last; first++)
                        pixelRows[paletteIndex][first] = pixelRows[mirrorPalette][first];

                } else
                {
                    for(; first <= last; first++)
                        images[paletteIndex][first] = images[mirrorPalette][first];

                    textures[paletteIndex] = textures[mirrorPalette];
                    textureHandles[paletteIndex] = textureHandles[mirrorPalette];
                }
            else
            {
                // decodeImagePixels reads palettes[currentPalette], so the palette is switched for
                // the loop and restored after buildTextures.
                int previousPalette = currentPalette;
                currentPalette = paletteIndex;
                for(; first <= last; first++)
                {
                    // The result is the shared rowBuffer, so it is either wrapped into an image
                    // here or copied below before the next frame overwrites it.
                    int pixels[] = decodeImagePixels(first, 0);
                    int width = widths[first] & 0xffff;
                    int height = heights[first] & 0xffff;
                    if(pixels == null)
                        continue;
                    if(!Config.useArgb)
                    {
                        // A frame is translucent if any pixel has an alpha other than 0xff.
                        boolean translucent = false;
                        int count = width * height;
                        for(int i = 0; i < count; i++)
                            if((pixels[i] & 0xff000000) != 0xff000000)
                            {
                                translucent = true;
                                break;
                            }

                        images[paletteIndex][first] = TextureImage.fromArray(pixels, width, height, translucent);
                        continue;
                    }
                    // A copy is needed because rowBuffer is reused for the next frame.
                    pixelRows[paletteIndex][first] = new int[width * height];
                    System.arraycopy(pixels, 0, pixelRows[paletteIndex][first], 0, width * height);
                }

                buildTextures(paletteIndex);
                currentPalette = previousPalette;
            }
        }
        // Flag 0x20000000: pixelData holds one encoded image, and the palette is swapped in by
        // patching its bytes.
        if((flags & 0x20000000) != 0)
            try
            {
                if(images[paletteIndex] == null)
                    images[paletteIndex] = new TextureImage[1];
                // Example with paletteSize 16: colour block 52 bytes, alpha block 20, 72 bytes per
                // palette, so palette 2 starts at offset 144 in paletteBlocks.
                int colorBlockSize = paletteSize * 3 + 4;
                int alphaBlockSize = paletteSize + 4;
                // patch this palette's color and alpha blocks, with fresh CRCs, into the image data
                System.arraycopy(paletteBlocks, (colorBlockSize + alphaBlockSize) * paletteIndex, pixelData, 41, colorBlockSize);
                // The CRC covers the 4 bytes at 37 to 40 and the paletteSize*3 colour bytes from
                // 41. It is written big-endian at 41+paletteSize*3, over the last 4 bytes of the
                // block just copied. With paletteSize 16 that is offsets 89 to 92.
                int crc = crc32(pixelData, 37, paletteSize * 3 + 4, 0);
                int pos = paletteSize * 3 + 41;
                pixelData[pos++] = (byte)(crc >> 24 & 0xff);
                pixelData[pos++] = (byte)(crc >> 16 & 0xff);
                pixelData[pos++] = (byte)(crc >> 8 & 0xff);
                pixelData[pos++] = (byte)(crc & 0xff);
                // The alpha block goes 8 bytes after the colour block ends (offset 101 for
                // paletteSize 16). Its CRC covers the 4 bytes before it plus paletteSize bytes and
                // is written right after them (offset 117).
                System.arraycopy(paletteBlocks, (colorBlockSize + alphaBlockSize) * paletteIndex + colorBlockSize, pixelData, colorBlockSize + 41 + 8, alphaBlockSize);
                int alphaStart = paletteSize * 3 + 41 + 4 + 4;
                crc = crc32(pixelData, alphaStart, paletteSize + 4, 0);
                pos = alphaStart + 4 + paletteSize;
                pixelData[pos++] = (byte)(crc >> 24 & 0xff);
                pixelData[pos++] = (byte)(crc >> 16 & 0xff);
                pixelData[pos++] = (byte)(crc >> 8 & 0xff);
                pixelData[pos++] = (byte)(crc & 0xff);
                TextureImage img = TextureImage.decode(pixelData, 0, pixelData.length);
                if(Config.useArgb)
                    img.readPixels(pixelRows[paletteIndex][0], 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
                else
                    images[paletteIndex][0] = img;
            }
            catch(Exception e)
            {
                // A failed decode is only logged; the image slot keeps its previous value.
                GLContext.logException(e);
            }
    }

    public void setDefaultScreenMode(int mode, boolean flipped)
    {
        setScreenMode(mode, flipped, defaultScreenMode);
    }

    /**
     * Picks the design canvas size for type. Some types swap width and height with
     * GLContext.isLandscape, and unknown types fall back to 176 by 220. It then stores the game
     * size and the fixed-point ratios; for example, gameWidth 640 over canvasWidth 320 gives
     * scaleXFixed 8192, which is 2.0. Sizes already loaded are not changed until rescale runs.
     */
    public void setScreenMode(int mode, boolean flipped, int type)
    {
        initialized = true;
        scaled = true;
        this.flipped = flipped;
        if(type == 0)
        {
            if(GLContext.isLandscape)
            {
                canvasWidth = 320;
                canvasHeight = 240;
            } else
            {
                canvasWidth = 240;
                canvasHeight = 320;
            }
        } else
        if(type == 1)
        {
            canvasWidth = 176;
            canvasHeight = 220;
        } else
        if(type == 3)
        {
            canvasWidth = 280;
            canvasHeight = 320;
        } else
        if(type == 4)
        {
            canvasWidth = 320;
            canvasHeight = 240;
        } else
        if(type == 9)
        {
            canvasWidth = 240;
            canvasHeight = 320;
        } else
        if(type == 5)
        {
            canvasWidth = 400;
            canvasHeight = 300;
        } else
        if(type == 6)
        {
            canvasWidth = 370;
            canvasHeight = 300;
        } else
        if(type == 7)
        {
            canvasWidth = 352;
            canvasHeight = 316;
        } else
        if(type == 8)
        {
            canvasWidth = 291;
            canvasHeight = 291;
        } else
        if(type == 10)
        {
            if(GLContext.isLandscape)
            {
                canvasWidth = 480;
                canvasHeight = 240;
            } else
            {
                canvasWidth = 240;
                canvasHeight = 480;
            }
        } else
        if(type == 11)
        {
            if(GLContext.isLandscape)
            {
                canvasWidth = 480;
                canvasHeight = 320;
            } else
            {
                canvasWidth = 352;
                canvasHeight = 316;
            }
        } else
        if(type == 12)
        {
            if(GLContext.isLandscape)
            {
                canvasWidth = 420;
                canvasHeight = 320;
            } else
            {
                canvasWidth = 352;
                canvasHeight = 316;
            }
        } else
        if(type == 13)
        {
            if(GLContext.isLandscape)
            {
                canvasWidth = 480;
                canvasHeight = 320;
            } else
            {
                canvasWidth = 240;
                canvasHeight = 640;
            }
        } else
        if(type == 14)
        {
            canvasWidth = 480;
            canvasHeight = 320;
        } else
        {
            canvasWidth = 176;
            canvasHeight = 220;
        }
        screenWidth = GameEngine.gameWidth;
        screenHeight = GameEngine.gameHeight;
        scaleMode = mode;
        // scaled was set true above, so this branch runs on every call.
        if(scaled)
        {
            scaleXFixed = (GameEngine.gameWidth << 12) / canvasWidth;
            scaleYFixed = (GameEngine.gameHeight << 12) / canvasHeight;
        }
    }

    /**
     * Parts are painted in order, so later parts cover earlier ones.
     */
    void paintSequence(PixelCanvas canvas, int sequenceId, int x, int y, int flags)
    {
        int count = partCounts[sequenceId] & 0xff;
        for(int i = 0; i < count; i++)
            paintPart(canvas, sequenceId, i, x, y, flags);

    }

    /**
     * Reads 5-byte record sequenceOffsets[subIndex]+sequenceId and draws its sequence at the
     * record's offset, mirrored by flag bits 1 and 2. & binds tighter than ^, so the record's flip
     * nibble is XORed into flags; for example, flags 1 with record flips 1 draws unflipped.
     */
    void paintSubSprite(PixelCanvas canvas, int subIndex, int sequenceId, int x, int y, int flags)
    {
        int off = (sequenceOffsets[subIndex] + sequenceId) * 5;
        int paletteId = subSpriteData[off] & 0xff;
        int px = (flags & 1) != 0 ? x - subSpriteData[off + 2] : x + subSpriteData[off + 2];
        int py = (flags & 2) != 0 ? y - subSpriteData[off + 3] : y + subSpriteData[off + 3];
        paintSequence(canvas, paletteId, px, py, flags ^ subSpriteData[off + 4] & 0xf);
    }

    /**
     * ISO-8859-1 gives one byte per character for charMap; if encoding fails, nothing is drawn.
     */
    void paintText(PixelCanvas canvas, String text, int x, int y, int flags)
    {
        try
        {
            paintTextBytes(canvas, text.getBytes("ISO8859_1"), x, y, flags);
        }
        catch(Exception e) { }
    }

    /**
     * Draws bytes as glyphs from sequence 0. Mask 0x2b covers flags 0x20 (bottom anchor), 2
     * (vertical centre), 8 (right align) and 1 (horizontal centre), which need measureText first.
     * Bytes at or below 32 are controls: space, newline, 1 (palette select plus an argument byte)
     * and 2 (a raw glyph index next); other ones are skipped. maxLineWidth is updated as it goes.
     */
    void paintTextBytes(PixelCanvas canvas, byte text[], int x, int y, int flags)
    {
        maxLineWidth = 0;
        // Part 0's y offset is subtracted so y names the baseline rather than the glyph top.
        int py = y - partData[2];
        if((flags & 0x2b) != 0)
        {
            measureText(text);
            if((flags & 0x20) != 0)
                py -= textHeight;
            else
            if((flags & 2) != 0)
                py -= textHeight >> 1;
        }
        int lineIndex = 0;
        int px;
        if((flags & 8) != 0)
        {
            // lineWidths comes from the measureText call above; each newline moves on to the next
            // entry.
            px = x - lineWidths[lineIndex++];
        } else
        if((flags & 1) != 0)
            px = x - (lineWidths[lineIndex++] >> 1);
        else
            px = x;
        savedPalette = currentPalette;
        int from = clipStart >= 0 ? clipStart : 0;
        int to = clipEnd >= 0 ? clipEnd : text.length;
        for(int i = from; i < to; i++)
        {
            int ch = text[i] & 0xff;
            if(ch <= 32)
            {
                if(ch == 32)
                {
                    // A space advances by frame 0's width plus the letter spacing.
                    px += widths[0] & 0xff;
                    px += partData[1];
                    continue;
                }
                if(ch == 10)
                {
                    if((flags & 8) != 0)
                        px = x - lineWidths[lineIndex++];
                    else
                    if((flags & 1) != 0)
                        px = x - (lineWidths[lineIndex++] >> 1);
                    else
                        px = x;
                    // Each newline moves down by the glyph height plus lineSpacing.
                    py += lineSpacing + (heights[0] & 0xff);
                    continue;
                }
                if(ch == 1)
                {
                    // control code 1 selects a palette; 0xff restores the previous one
                    i++;
                    // The argument is a signed byte, so 0xff reads as -1, passes the first test
                    // and sets -1; the second test then replaces it with savedPalette. That only
                    // works because the two checks run in this order.
                    if(text[i] < paletteCount)
                        currentPalette = text[i];
                    if((text[i] & 0xff) == 255)
                        currentPalette = savedPalette;
                    continue;
                }
                if(ch != 2)
                    continue;
                // Code 2: the next byte is used directly as a glyph index, without charMap.
                i++;
                ch = text[i];
            } else
            {
                ch = charMap[ch] & 0xff;
            }
            // partData is indexed directly with ch<<2, which matches paintPart's part ch of
            // sequence 0 only when frameStarts[0] is 0.
            int partId = partData[ch << 2] & 0xff;
            paintPart(canvas, 0, ch, px, py, 0);
            // Advance: glyph frame width plus the part's x offset plus letter spacing.
            px += widths[partId] & 0xff;
            px += partData[(ch << 2) + 1];
            px += partData[1];
            if(maxLineWidth < px - x)
                maxLineWidth = px - x;
        }

        if(maxLineWidth < px - x)
            maxLineWidth = px - x;
        // The palette is restored so colour codes do not carry into later calls.
        currentPalette = savedPalette;
    }

    /**
     * Splits text[from, to) at newlines and draws each line through paintTextBytes with the clip
     * range set. Flags 0x20 and 2 shift the block up by all or half of (lines-1) line heights. For
     * example, 3 lines of height 12 with flag 0x20 start 24 pixels above y. breaks holds 100
     * entries, which limits it to 98 newlines. textHeight then covers all lines.
     */
    void paintWrappedText(PixelCanvas canvas, byte text[], int x, int y, int flags, int from, int to)
    {
        int breaks[] = new int[100];
        int count = splitIndices(text, from, to, '\n', breaks);
        int lineHeight = lineSpacing + (heights[0] & 0xff);
        int startY = y;
        if((flags & 0x20) != 0)
            startY = y - (count - 1) * lineHeight;
        else
        if((flags & 2) != 0)
            startY = y - ((count - 1) * lineHeight >> 1);
        for(int i = 0; i < count; i++)
        {
            // +1 skips the newline byte itself.
            clipStart = breaks[i] + 1;
            clipEnd = breaks[i + 1];
            paintTextBytes(canvas, text, x, startY + i * lineHeight, flags);
        }

        textHeight = lineHeight * count;
        clipStart = clipEnd = -1;
    }

    /**
     * Computes each line's width into lineWidths, the widest into maxLineWidth, and textHeight as
     * one glyph height plus glyph height and lineSpacing per newline. Glyph advances follow the
     * same rules as paintTextBytes. The last step removes one letter spacing from the widest line.
     * For example, two glyphs of width 6, x offset 0 and spacing 1 give 14, reported as 13. The
     * entries in lineWidths keep that trailing spacing.
     */
    void measureText(byte text[])
    {
        maxLineWidth = 0;
        textHeight = heights[0] & 0xff;
        int from = clipStart >= 0 ? clipStart : 0;
        int to = clipEnd >= 0 ? clipEnd : text.length;
        lineWidths[0] = 0;
        int lineIndex = 0;
        int width = 0;
        for(int i = from; i < to; i++)
        {
            int ch = text[i] & 0xff;
            if(ch > 32)
            {
                ch = charMap[ch] & 0xff;
            } else
            {
                if(ch == 32)
                {
                    width += widths[0] & 0xff;
                    width += partData[1];
                    continue;
                }
                if(ch == 10)
                {
                    if(width > maxLineWidth)
                        maxLineWidth = width;
                    lineWidths[lineIndex++] = width;
                    lineWidths[lineIndex] = 0;
                    textHeight += lineSpacing + (heights[0] & 0xff);
                    width = 0;
                    continue;
                }
                // Code 1 carries a palette argument, which takes no width.
                if(ch == 1)
                {
                    i++;
                    continue;
                }
                if(ch != 2)
                    continue;
                i++;
                ch = text[i];
            }
            int partId = partData[ch << 2] & 0xff;
            width += widths[partId] & 0xff;
            width += partData[(ch << 2) + 1];
            width += partData[1];
        }

        if(width > maxLineWidth)
            maxLineWidth = width;
        lineWidths[lineIndex] = width;
        if(maxLineWidth > 0)
            maxLineWidth -= partData[1];
    }

    /**
     * Reads the little-endian layout starting at start: 2 skipped bytes, 32-bit flags, 16-bit
     * frame count with per-frame offsets and sizes, then parts, sequences, sub-sprite records and
     * aux entries. When there are frames it also reads palettes and pixel data, or the encoded
     * image, and the atlas table. Any exception is printed and leaves the fields partly filled.
     */
    void parseData(byte data[], int start)
    {
        int off = start;
        try
        {
            // two-byte header, not used
            off += 2;
            flags = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8) + ((data[off++] & 0xff) << 16) + ((data[off++] & 0xff) << 24);
            frameCount = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8);
            if(frameCount > 0)
            {
                // Flag 2 stores offsets as signed bytes, flag 0x20 as 16-bit values; either one
                // needs the arrays.
                if((flags & 0x22) != 0)
                {
                    offsetX = new short[frameCount];
                    offsetY = new short[frameCount];
                }
                widths = new short[frameCount];
                heights = new short[frameCount];
                for(int i = 0; i < frameCount; i++)
                {
                    if((flags & 2) != 0)
                    {
                        offsetX[i] = (short)data[off++];
                        offsetY[i] = (short)data[off++];
                    }
                    if((flags & 0x20) != 0)
                    {
                        offsetX[i] = (short)((data[off++] & 0xff) + ((data[off++] & 0xff) << 8));
                        offsetY[i] = (short)((data[off++] & 0xff) + ((data[off++] & 0xff) << 8));
                    }
                    // Flag 0x10 selects 16-bit sizes; otherwise each size is one unsigned byte.
                    if((flags & 0x10) != 0)
                    {
                        widths[i] = (short)((data[off++] & 0xff) + ((data[off++] & 0xff) << 8));
                        heights[i] = (short)((data[off++] & 0xff) + ((data[off++] & 0xff) << 8));
                    } else
                    {
                        widths[i] = (short)(data[off++] & 0xff);
                        heights[i] = (short)(data[off++] & 0xff);
                    }
                }

            }
            int partDataSize = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8);
            if(partDataSize > 0)
            {
                // Four shorts per part, as read by getPartX and paintPart.
                partData = new short[partDataSize << 2];
                // Flag 0x400: wide parts of 6 bytes (signed frame byte, 16-bit x, 16-bit y, flip
                // byte); otherwise four signed bytes.
                if((flags & 0x400) != 0)
                {
                    for(int i = 0; i < partDataSize; i++)
                    {
                        partData[i << 2] = (short)data[off++];
                        partData[(i << 2) + 1] = (short)((data[off++] & 0xff) + ((data[off++] & 0xff) << 8));
                        partData[(i << 2) + 2] = (short)((data[off++] & 0xff) + ((data[off++] & 0xff) << 8));
                        partData[(i << 2) + 3] = (short)data[off++];
                    }

                } else
                {
                    for(int i = 0; i < partData.length; i++)
                        partData[i] = (short)data[off++];

                }
            }
            int seqCount = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8);
            if(seqCount > 0)
            {
                partCounts = new byte[seqCount];
                frameStarts = new short[seqCount];
                // Each sequence takes 4 bytes: part count, a skipped byte, and a 16-bit first-part
                // index.
                for(int i = 0; i < seqCount; i++)
                {
                    partCounts[i] = data[off++];
                    off++;
                    frameStarts[i] = (short)((data[off++] & 0xff) + ((data[off++] & 0xff) << 8));
                }

                // A second table of 4 bytes per sequence follows and is skipped.
                off += seqCount << 2;
            }
            int subSpriteCount = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8);
            if(subSpriteCount > 0)
            {
                subSpriteData = new byte[subSpriteCount * 5];
                System.arraycopy(data, off, subSpriteData, 0, subSpriteData.length);
                off += subSpriteData.length;
            }
            int auxSize = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8);
            if(auxSize > 0)
            {
                // Each aux entry takes 4 bytes: a record count, a skipped byte, and a 16-bit first
                // record in subSpriteData.
                sequenceIds = new byte[auxSize];
                sequenceOffsets = new short[auxSize];
                for(int i = 0; i < auxSize; i++)
                {
                    sequenceIds[i] = data[off++];
                    off++;
                    int extraSize = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8);
                    sequenceOffsets[i] = (short)extraSize;
                }

            }
            if(frameCount > 0)
            {
                if((flags & 0x1000000) != 0)
                {
                    // The format value picks one of four colour encodings below; any other value
                    // leaves the palettes zero-filled.
                    short paletteFormat = (short)((data[off++] & 0xff) + ((data[off++] & 0xff) << 8));
                    paletteCount = data[off++] & 0xff;
                    paletteSize = data[off++] & 0xff;
                    // A size byte of 0 stands for 256 entries.
                    if(paletteSize == 0)
                        paletteSize = 256;
                    // Room for at most 16 palettes.
                    palettes = new int[16][];
                    for(int i = 0; i < paletteCount; i++)
                    {
                        palettes[i] = new int[paletteSize];
                        // 32-bit entries are stored as read.
                        if(paletteFormat == -30584)
                        {
                            for(int colorIndex = 0; colorIndex < paletteSize; colorIndex++)
                            {
                                int color = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8) + ((data[off++] & 0xff) << 16) + ((data[off++] & 0xff) << 24);
                                if((color & 0xff000000) != 0xff000000)
                                    translucent = true;
                                palettes[i][colorIndex] = color;
                            }

                        } else
                        if(paletteFormat == 17476)
                        {
                            for(int colorIndex = 0; colorIndex < paletteSize; colorIndex++)
                            {
                                int color = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8);
                                if((color & 0xf000) != 61440)
                                    translucent = true;
                                palettes[i][colorIndex] = (color & 0xf000) << 16 | (color & 0xf000) << 12 | (color & 0xf00) << 12 | (color & 0xf00) << 8 | (color & 0xf0) << 8 | (color & 0xf0) << 4 | (color & 0xf) << 4 | color & 0xf;
                            }

                        } else
                        if(paletteFormat == 21781)
                        {
                            for(int colorIndex = 0; colorIndex < paletteSize; colorIndex++)
                            {
                                int color = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8);
                                int alpha = 0xff000000;
                                if((color & 0x8000) != 0x8000)
                                {
                                    translucent = true;
                                    alpha = 0;
                                }
                                palettes[i][colorIndex] = alpha | (color & 0x7c00) << 9 | (color & 0x3e0) << 6 | (color & 0x1f) << 3;
                            }

                        } else
                        if(paletteFormat == 25861)
                        {
                            for(int colorIndex = 0; colorIndex < paletteSize; colorIndex++)
                            {
                                int color = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8);
                                int alpha = 0xff000000;
                                if(color == 63519)
                                {
                                    translucent = true;
                                    alpha = 0;
                                }
                                palettes[i][colorIndex] = alpha | (color & 0xf800) << 8 | (color & 0x7e0) << 5 | (color & 0x1f) << 3;
                            }

                        }
                    }

                    pixelFormat = (short)((data[off++] & 0xff) + ((data[off++] & 0xff) << 8));
                    // Works out how many bits a palette index needs. For example, paletteSize 16
                    // gives indexShift 4 and indexMask 15, so byte 0x35 means colour 5 repeated 3
                    // more times. paletteSize 1 gives shift 0 and mask 0, and the whole byte is a
                    // repeat count.
                    if(pixelFormat == 25840)
                    {
                        // index bits needed for the palette; the rest of a byte is the run length
                        int bits = paletteSize - 1;
                        indexMask = 1;
                        indexShift = 0;
                        while(bits != 0) 
                        {
                            bits >>= 1;
                            indexMask <<= 1;
                            indexShift++;
                        }
                        indexMask--;
                    }
                    // Two passes over the same records: the first adds up the sizes to allocate
                    // pixelData once and note offsets, and the second copies the bytes. Each
                    // record is a 16-bit size followed by that many bytes.
                    if(frameCount > 0)
                    {
                        pixelOffsets = new int[frameCount];
                        int prefix = off;
                        int size = 0;
                        for(int i = 0; i < frameCount; i++)
                        {
                            int frameSize = (data[prefix++] & 0xff) + ((data[prefix++] & 0xff) << 8);
                            pixelOffsets[i] = size;
                            size += frameSize;
                            prefix += frameSize;
                        }

                        pixelData = new byte[size];
                        for(int i = 0; i < frameCount; i++)
                        {
                            int frameSize = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8);
                            System.arraycopy(data, off, pixelData, pixelOffsets[i], frameSize);
                            off += frameSize;
                        }

                    }
                }
                // The encoded image replaces any pixelData read above; each palette block pair
                // follows it.
                if((flags & 0x20000000) != 0)
                {
                    int size = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8);
                    pixelData = new byte[size];
                    System.arraycopy(data, off, pixelData, 0, size);
                    off += size;
                    paletteCount = data[off++] & 0xff;
                    paletteSize = data[off++] & 0xff;
                    if(paletteSize == 0)
                        paletteSize = 256;
                    int entrySize = paletteSize * 3 + 4 + paletteSize + 4;
                    paletteBlocks = new byte[entrySize * paletteCount];
                    System.arraycopy(data, off, paletteBlocks, 0, entrySize * paletteCount);
                    off += entrySize * paletteCount;
                }
                // Atlas table: per texture, a 16-bit count of the consecutive frames it holds,
                // then its 16-bit width and height. Counts 3 and 2 put frames 0 to 2 in texture 0
                // and frames 3 and 4 in texture 1.
                textureCount = data[off++] & 0xff;
                paletteIndex = new int[frameCount];
                imageWidths = new int[textureCount];
                imageHeights = new int[textureCount];
                int firstFrame = 0;
                for(int i = 0; i < textureCount; i++)
                {
                    int groupCount = (data[off++] & 0xff) | (data[off++] & 0xff) << 8;
                    for(int j = firstFrame; j < firstFrame + groupCount; j++)
                        paletteIndex[j] = i;

                    firstFrame += groupCount;
                    imageWidths[i] = data[off++] & 0xff;
                    imageWidths[i] |= (data[off++] & 0xff) << 8;
                    imageHeights[i] = data[off++] & 0xff;
                    imageHeights[i] |= (data[off++] & 0xff) << 8;
                    imageWidths[i] = GLContext.nextPowerOfTwo(imageWidths[i]);
                    imageHeights[i] = GLContext.nextPowerOfTwo(imageHeights[i]);
                }

                // Allocated per palette, but filled only when loadFrameImages runs for that
                // palette.
                textures = new TextureImage[paletteCount][];
                textureHandles = new int[paletteCount][];
                imageX = new int[frameCount];
                imageY = new int[frameCount];
                for(int i = 0; i < frameCount; i++)
                {
                    imageX[i] = data[off++] & 0xff;
                    imageX[i] |= (data[off++] & 0xff) << 8;
                    imageY[i] = data[off++] & 0xff;
                    imageY[i] |= (data[off++] & 0xff) << 8;
                }

            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Decodes a frame to bytes in R, G, B (and A when hasAlpha) order using the same schemes as
     * decodeImagePixels. It returns without writing when the output would exceed 0x80000 bytes;
     * for example, 512 by 512 RGB needs 786432 bytes. Formats not listed here leave data as it
     * was. padded then averages 2 by 2 blocks.
     */
    void decodePixels(byte data[], int frame, boolean hasAlpha, boolean padded)
    {
        if(pixelData == null || pixelOffsets == null)
            return;
        int width = widths[frame] & 0xffff;
        int height = heights[frame] & 0xffff;
        if(data == null)
            return;
        byte cmds[] = pixelData;
        int off = pixelOffsets[frame];
        int count = width * height;
        if(count * (hasAlpha ? 4 : 3) > 0x80000)
            return;
        int pal[] = palettes[currentPalette];
        if(pal == null)
            return;
        int step = hasAlpha ? 4 : 3;
        if(pixelFormat == 25840)
        {
            int pos = off;
            int idx = 0;
            while(idx < count) 
            {
                int pack = cmds[pos++] & 0xff;
                int color = pal[pack & indexMask];
                // The repeat count comes from the high bits, and the loop runs it plus one times.
                for(int repeat = pack >> indexShift; repeat >= 0; repeat--)
                {
                    data[idx * step + 0] = (byte)(color >> 16 & 0xff);
                    data[idx * step + 1] = (byte)(color >> 8 & 0xff);
                    data[idx * step + 2] = (byte)(color & 0xff);
                    if(hasAlpha)
                        data[idx * step + 3] = (byte)(color >> 24 & 0xff);
                    idx++;
                }

            }
        } else
        if(pixelFormat == 10225)
        {
            int pos = off;
            int idx = 0;
            while(idx < count) 
            {
                int cmd = cmds[pos++] & 0xff;
                // A byte above 127 means a run: the next byte's colour is repeated cmd-128 times.
                // Otherwise the byte is itself a palette index for one pixel. For example, 0x83
                // 0x05 gives three pixels of colour 5.
                if(cmd > 127)
                {
                    int color = pal[cmds[pos++] & 0xff];
                    for(int repeat = cmd - 128; repeat-- > 0;)
                    {
                        data[idx * step + 0] = (byte)(color >> 16 & 0xff);
                        data[idx * step + 1] = (byte)(color >> 8 & 0xff);
                        data[idx * step + 2] = (byte)(color & 0xff);
                        if(hasAlpha)
                            data[idx * step + 3] = (byte)(color >> 24 & 0xff);
                        idx++;
                    }

                } else
                {
                    data[idx * step + 0] = (byte)(pal[cmd] >> 16 & 0xff);
                    data[idx * step + 1] = (byte)(pal[cmd] >> 8 & 0xff);
                    data[idx * step + 2] = (byte)(pal[cmd] & 0xff);
                    if(hasAlpha)
                        data[idx * step + 3] = (byte)(pal[cmd] >> 24 & 0xff);
                    idx++;
                }
            }
        } else
        if(pixelFormat == 22258)
        {
            int pos = off;
            int idx = 0;
            while(idx < count) 
            {
                int cmd = cmds[pos++] & 0xff;
                // A byte above 127 is followed by cmd-128 literal index bytes; otherwise the next
                // index byte is repeated cmd times.
                if(cmd > 127)
                {
                    for(int repeat = cmd - 128; repeat-- > 0;)
                    {
                        int color = pal[cmds[pos++] & 0xff];
                        data[idx * step + 0] = (byte)(color >> 16 & 0xff);
                        data[idx * step + 1] = (byte)(color >> 8 & 0xff);
                        data[idx * step + 2] = (byte)(color & 0xff);
                        if(hasAlpha)
                            data[idx * step + 3] = (byte)(color >> 24 & 0xff);
                        idx++;
                    }

                } else
                {
                    for(int color = pal[cmds[pos++] & 0xff]; cmd-- > 0; idx++)
                    {
                        data[idx * step + 0] = (byte)(color >> 16 & 0xff);
                        data[idx * step + 1] = (byte)(color >> 8 & 0xff);
                        data[idx * step + 2] = (byte)(color & 0xff);
                        if(hasAlpha)
                            data[idx * step + 3] = (byte)(color >> 24 & 0xff);
                    }

                }
            }
        } else
        if(pixelFormat == 5632)
        {
            int pos = off;
            for(int idx = 0; idx < count;)
            {
                for(int nibble = 0; nibble < 2; nibble++)
                {
                    // - binds tighter than >>, so the shift is 4 and then 0, giving the high
                    // nibble first; & 0xf discards sign extension.
                    int color = pal[cmds[pos] >> 4 - nibble * 4 & 0xf];
                    data[idx * step + 0] = (byte)(color >> 16 & 0xff);
                    data[idx * step + 1] = (byte)(color >> 8 & 0xff);
                    data[idx * step + 2] = (byte)(color & 0xff);
                    if(hasAlpha)
                        data[idx * step + 3] = (byte)(color >> 24 & 0xff);
                    idx++;
                }

                pos++;
            }

        } else
        if(pixelFormat == 1024)
        {
            int pos = off;
            for(int idx = 0; idx < count;)
            {
                for(int nibble = 0; nibble < 4; nibble++)
                {
                    // Four 2-bit indices per byte, at shifts 6, 4, 2 and 0.
                    int color = pal[cmds[pos] >> 6 - nibble * 2 & 3];
                    data[idx * step + 0] = (byte)(color >> 16 & 0xff);
                    data[idx * step + 1] = (byte)(color >> 8 & 0xff);
                    data[idx * step + 2] = (byte)(color & 0xff);
                    if(hasAlpha)
                        data[idx * step + 3] = (byte)(color >> 24 & 0xff);
                    idx++;
                }

                pos++;
            }

        } else
        if(pixelFormat == 22018)
        {
            int pos = off;
            int idx = 0;
            while(idx < count) 
            {
                int color = pal[cmds[pos++] & 0xff];
                data[idx * step + 0] = (byte)(color >> 16 & 0xff);
                data[idx * step + 1] = (byte)(color >> 8 & 0xff);
                data[idx * step + 2] = (byte)(color & 0xff);
                if(hasAlpha)
                    data[idx * step + 3] = (byte)(color >> 24 & 0xff);
                idx++;
            }
        }
        int hw = width >> 1;
        int hh = height >> 1;
        // Downsamples in place to width/2 by height/2. Each output position stays at or behind the
        // first input byte of its block, so the source is read before it is overwritten. Pairs are
        // averaged and then averaged again; for example, 10, 11, 12 and 13 give (10 + 12) / 2 =
        // 11.
        if(padded)
        {
            // average each 2x2 block into one pixel, in place
            int out = 0;
            for(int y = 0; y < hh; y++)
            {
                for(int x = 0; x < hw; x++)
                {
                    int oa = y * 2 * step * width + x * 2 * step;
                    int a1 = data[oa] & 0xff;
                    int a2 = data[oa + 1] & 0xff;
                    int a3 = data[oa + 2] & 0xff;
                    int a4 = data[oa + 3] & 0xff;
                    oa = y * 2 * step * width + x * 2 * step + step;
                    int b1 = data[oa] & 0xff;
                    int b2 = data[oa + 1] & 0xff;
                    int b3 = data[oa + 2] & 0xff;
                    int b4 = data[oa + 3] & 0xff;
                    oa = (y * 2 + 1) * step * width + x * 2 * step;
                    int c1 = data[oa] & 0xff;
                    int c2 = data[oa + 1] & 0xff;
                    int c3 = data[oa + 2] & 0xff;
                    int c4 = data[oa + 3] & 0xff;
                    oa = (y * 2 + 1) * step * width + x * 2 * step + step;
                    int d1 = data[oa] & 0xff;
                    int d2 = data[oa + 1] & 0xff;
                    int d3 = data[oa + 2] & 0xff;
                    int d4 = data[oa + 3] & 0xff;
                    int a4b4 = (a4 + b4) / 2;
                    int c4d4 = (c4 + d4) / 2;
                    int a4b4c4d4 = (a4b4 + c4d4) / 2;
                    data[out++] = (byte)(((a1 + b1) / 2 + (c1 + d1) / 2) / 2 & 0xff);
                    data[out++] = (byte)(((a2 + b2) / 2 + (c2 + d2) / 2) / 2 & 0xff);
                    data[out++] = (byte)(((a3 + b3) / 2 + (c3 + d3) / 2) / 2 & 0xff);
                    if(hasAlpha)
                        data[out++] = (byte)(a4b4c4d4 & 0xff);
                }

            }

        }
    }

    /**
     * Unions the rectangles of the sequence's parts into sequence[], which doubles as scratch for
     * each part and ends holding the result. The last lines place the extents relative to x and y,
     * mirrored when flag bit 1 or 2 is set. With x, y, flags, width and height all 0, the result
     * is {xMin, yMin, xMin+xMax, yMin+yMax}.
     */
    void computeBounds(int sequence[], int sequenceIndex, int x, int y, int flags, int width, int height)
    {
        int partCount = partCounts[sequenceIndex] & 0xff;
        int xMin = 0;
        int xMax = 0;
        int yMin = 0;
        int yMax = 0;
        for(int i = 0; i < partCount; i++)
        {
            computePartBounds(sequence, sequenceIndex, i, x, y, flags, width, height);
            if(sequence[0] < xMin)
                xMin = sequence[0];
            if(sequence[1] < yMin)
                yMin = sequence[1];
            xMax = sequence[2] > xMin + xMax ? sequence[2] - xMin : xMax;
            yMax = sequence[3] > yMin + yMax ? sequence[3] - yMin : yMax;
        }

        int offsetY = (flags & 2) != 0 ? yMin + yMax + height : height - yMin;
        sequence[0] = x - ((flags & 1) != 0 ? xMin + xMax + width : width - xMin);
        sequence[1] = y - offsetY;
        sequence[2] = sequence[0] + xMax;
        sequence[3] = sequence[1] + yMax;
    }

    /**
     * Rectangle of one part relative to the sequence origin, using the scaled size when scaleMode
     * is not 0; x, y, flags, width and height do not change the result.
     */
    void computePartBounds(int sequence[], int sequenceIndex, int frameIndex, int x, int y, int flags, int width, int height)
    {
        sequence[0] = getPartX(sequenceIndex, frameIndex);
        sequence[1] = getPartY(sequenceIndex, frameIndex);
        sequence[2] = sequence[0] + getPartWidth(sequenceIndex, frameIndex);
        sequence[3] = sequence[1] + getPartHeight(sequenceIndex, frameIndex);
    }

    /**
     * getSequenceWidth and getSubSpriteHeight read this as the number of sub-sprite records of an
     * aux entry.
     */
    int getSequenceId(int frameIndex)
    {
        return sequenceIds[frameIndex] & 0xff;
    }

    /**
     * Same part layout as getPartX; the y offset is the third short.
     */
    int getPartY(int sequenceId, int partIndex)
    {
        int off = frameStarts[sequenceId] + partIndex << 2;
        return partData[off + 2];
    }

    /**
     * After this, decodeImagePixels returns null, so only frames already held in images can still
     * be drawn.
     */
    void clearBuffers()
    {
        pixelData = null;
        pixelOffsets = null;
        scratchImage = null;
        palettes = (int[][])null;
    }

    /**
     * Draws one frame in palette currentPalette. It uses the cached image if there is one.
     * Otherwise, on a hardware-accelerated canvas, it builds the images first. Failing both, it
     * decodes the pixels on every call.
     */
    void paintPartFrame(PixelCanvas canvas, int frameId, int x, int y, int flags)
    {
        int width;
        int height;
        if(scaleMode == 0)
        {
            width = widths[frameId] & 0xffff;
            height = heights[frameId] & 0xffff;
        } else
        {
            width = scaledWidths[frameId] & 0xffff;
            height = scaledHeights[frameId] & 0xffff;
        }
        // Frames with no area, or lying outside the canvas, are skipped before any decoding.
        if(width <= 0 || height <= 0 || canvas.isOutside(x, y, width, height))
            return;
        TextureImage image = null;
        if(images != null && images[currentPalette] != null)
            image = images[currentPalette][frameId];
        if(image == null && canvas.glMode)
        {
            loadFrameImages(currentPalette, 0, -1, -1);
            image = images[currentPalette][frameId];
        }
        // Software path: the frame is decoded again on every call and clipped at the left and top
        // edges. srcY*width+srcX is the first visible pixel in row-major order, with width as the
        // row stride.
        if(image == null)
        {
            int pixels[] = decodeImagePixels(frameId, flags);
            if(pixels == null)
                return;
            int srcX = 0;
            int srcY = 0;
            int drawWidth;
            if(x < 0)
            {
                drawWidth = width + x;
                srcX = -x;
                x = 0;
            } else
            {
                drawWidth = width;
            }
            int drawY;
            if(y < 0)
            {
                drawY = 0;
                height += y;
                srcY = -y;
            } else
            {
                drawY = y;
            }
            if(drawWidth > 0 && height > 0)
                canvas.drawIntArray(pixels, srcY * width + srcX, width, x, drawY, drawWidth, height, true);
        } else
        {
            // Atlas holding this frame.
            int texture = paletteIndex[frameId];
            if(canvas.glMode)
            {
                // Binds the palette's atlas and draws the frame's region. In scaled mode the
                // source size stays unscaled while the destination uses the scaled size.
                SpriteBatch.setTexture(textureHandles[currentPalette][texture]);
                if(scaleMode == 0)
                    SpriteBatch.drawSprite(canvas, imageX[frameId], imageY[frameId], width, height, imageWidths[texture], imageHeights[texture], x, y, transformTable[flags & 7]);
                else
                    SpriteBatch.drawSpriteScaled(canvas, imageX[frameId], imageY[frameId], widths[frameId] & 0xffff, heights[frameId] & 0xffff, imageWidths[texture], imageHeights[texture], x, y, width, height, transformTable[flags & 7]);
                SpriteBatch.flipQuad(transformTable[flags & 7]);
            } else
            {
                // Offscreen canvases draw the atlas region directly and log each call.
                GLContext.log(new StringBuilder().append("Paint to offscreen at ").append(x).append(" ").append(y).toString());
                canvas.drawImageRegion(textures[currentPalette][texture], imageX[frameId], imageY[frameId], widths[frameId], heights[frameId], transformTable[flags & 7], x, y, 0);
            }
        }
    }

    /**
     * When bit 0x10 of the part's flip byte is set, frameId names a nested sequence, drawn
     * recursively at the part's offset with the flips combined. Otherwise a flipped axis mirrors
     * the offset and subtracts the frame size. For example, x 100, px 10 and width 20 cover 110 to
     * 130, or 70 to 90 with flag 1.
     */
    void paintPart(PixelCanvas canvas, int sequenceId, int partIndex, int x, int y, int flags)
    {
        int off = frameStarts[sequenceId] + partIndex << 2;
        int flipRev = partData[off + 3];
        int frameId = partData[off + 0];
        int px = partData[off + 1];
        int py = partData[off + 2];
        if((flipRev & 0x10) != 0)
        {
            int dx = (flags & 1) != 0 ? x - px : x + px;
            int dy = (flags & 2) != 0 ? y - py : y + py;
            // & binds tighter than ^, so only the part's low nibble of flip bits is XORed into
            // flags.
            paintSequence(canvas, frameId, dx, dy, flags ^ flipRev & 0xf);
            return;
        }
        int dx;
        if((flags & 1) != 0)
        {
            if(scaleMode == 0)
                dx = x - (px + (widths[frameId] & 0xffff));
            else
                dx = x - (px + (scaledWidths[frameId] & 0xffff));
        } else
        {
            dx = x + px;
        }
        int dy;
        if((flags & 2) != 0)
        {
            if(scaleMode == 0)
                dy = y - (py + (heights[frameId] & 0xffff));
            else
                dy = y - (py + (scaledHeights[frameId] & 0xffff));
        } else
        {
            dy = y + py;
        }
        paintPartFrame(canvas, frameId, dx, dy, flags ^ flipRev & 0xf);
    }

    /**
     * Draws the whole array as wrapped lines.
     */
    void paintTextBytesWhole(PixelCanvas canvas, byte text[], int x, int y, int flags)
    {
        paintWrappedText(canvas, text, x, y, flags, 0, text.length);
    }

    /**
     * Copies text and turns each break that wrapText returns into a newline. The for loop's i++
     * then steps past it, and measuring keeps reading the original array. For example, a break at
     * space 5 writes 10 there and the scan resumes at 6. textHeight becomes (breaks + 1) line
     * heights.
     */
    byte[] wrapBytes(byte text[], int width)
    {
        int length = text.length;
        byte result[] = new byte[length];
        System.arraycopy(text, 0, result, 0, length);
        int lines = 0;
        for(int i = 0; i < length; i++)
        {
            i = wrapText(text, i, width);
            if(i < length)
            {
                result[i] = 10;
                lines++;
            }
        }

        textHeight = (lines + 1) * (lineSpacing + (heights[0] & 0xff));
        return result;
    }

    int getPartCount(int sequenceId)
    {
        return partCounts[sequenceId] & 0xff;
    }

    int getSequenceCount()
    {
        return partCounts.length;
    }

    /**
     * The frame id is read as an unsigned byte here.
     */
    int getPartWidth(int sequenceId, int partIndex)
    {
        int off = frameStarts[sequenceId] + partIndex << 2;
        int frameId = partData[off] & 0xff;
        return (scaleMode == 0 ? widths[frameId] : scaledWidths[frameId]) & 0xffff;
    }

    /**
     * Re-uploads the pixels of every built atlas into its existing GL handle; palettes with no
     * textures are skipped.
     */
    void refreshTextures()
    {
        for(int p = 0; p < paletteCount; p++)
        {
            if(textures[p] == null)
                continue;
            for(int t = 0; t < textureCount; t++)
                TextureManager.uploadTexture(textures[p][t].pixels, textures[p][t].width, textures[p][t].height, textureHandles[p][t]);

        }

    }

    /**
     * GameEngine.textEnds holds cumulative end offsets into GameEngine.textBytes. String index
     * runs from the previous end up to its own end minus one byte. For example, ends {6, 10} make
     * index 1 cover bytes 6 to 8. An empty string draws nothing.
     */
    void paintIndexed(PixelCanvas canvas, int index, int x, int y, int flags)
    {
        int from = index != 0 ? GameEngine.textEnds[index - 1] & 0xffff : 0;
        int count = (GameEngine.textEnds[index] & 0xffff) - from - 1;
        if(count == 0)
        {
            return;
        } else
        {
            clipStart = from;
            clipEnd = from + count;
            paintTextBytes(canvas, GameEngine.textBytes, x, y, flags);
            clipStart = clipEnd = -1;
            return;
        }
    }

    /**
     * One width per frame, so this is the frame count.
     */
    int getImageCount()
    {
        return widths.length;
    }

    int getImageWidth(int index)
    {
        return (scaleMode == 0 ? widths[index] : scaledWidths[index]) & 0xffff;
    }

    int getPartHeight(int sequenceId, int partIndex)
    {
        int off = frameStarts[sequenceId] + partIndex << 2;
        int frameId = partData[off] & 0xff;
        return (scaleMode == 0 ? heights[frameId] : scaledHeights[frameId]) & 0xffff;
    }

    int getImageHeight(int index)
    {
        return (scaleMode == 0 ? heights[index] : scaledHeights[index]) & 0xffff;
    }

    /**
     * Byte 0 of the record is the sequence id.
     */
    int getSubSpriteFrame(int parentSequence, int childIndex)
    {
        int off = (sequenceOffsets[parentSequence] + childIndex) * 5;
        return subSpriteData[off] & 0xff;
    }

    int getLineSpacing()
    {
        return lineSpacing;
    }

    /**
     * Takes a sequence index and returns the width of its combined bounds, read through the shared
     * bounds array.
     */
    int getFrameWidth(int frameIndex)
    {
        computeBounds(bounds, frameIndex, 0, 0, 0, 0, 0);
        int xMin = bounds[2] - bounds[0];
        return xMin < 0 ? -xMin : xMin;
    }

    /**
     * Decodes one frame into ARGB ints through palettes[currentPalette]. The result is the shared
     * static rowBuffer, which the next decode overwrites, so callers that keep the pixels must
     * copy them. rowBuffer must be allocated before the first call. Runs are not cut at
     * width*height, and packed formats fill whole bytes, so it needs room for that overshoot.
     * Returns null once pixelData or the current palette is gone.
     */
    int[] decodeImagePixels(int frameIndex, int flags)
    {
        if(pixelData == null || pixelOffsets == null)
            return null;
        int width = widths[frameIndex] & 0xffff;
        int height = heights[frameIndex] & 0xffff;
        byte cmds[] = pixelData;
        int off = pixelOffsets[frameIndex];
        int count = width * height;
        int out[] = rowBuffer;
        int pal[] = palettes[currentPalette];
        if(pal == null)
            return null;
        if(pixelFormat == 25840)
        {
            int pos = off;
            int idx = 0;
            while(idx < count) 
            {
                int pack = cmds[pos++] & 0xff;
                int color = pal[pack & indexMask];
                for(int repeat = pack >> indexShift; repeat >= 0; repeat--)
                    out[idx++] = color;

            }
        } else
        if(pixelFormat == 10225)
        {
            int pos = off;
            int idx = 0;
            while(idx < count) 
            {
                int cmd = cmds[pos++] & 0xff;
                if(cmd > 127)
                {
                    int color = pal[cmds[pos++] & 0xff];
                    for(int repeat = cmd - 128; repeat-- > 0; idx++)
                        out[idx] = color;

                } else
                {
                    out[idx] = pal[cmd];
                    idx++;
                }
            }
        } else
        if(pixelFormat == 22258)
        {
            int pos = off;
            int idx = 0;
            while(idx < count) 
            {
                int cmd = cmds[pos++] & 0xff;
                if(cmd > 127)
                {
                    for(int repeat = cmd - 128; repeat-- > 0; idx++)
                        out[idx] = pal[cmds[pos++] & 0xff];

                } else
                {
                    int color = pal[cmds[pos++] & 0xff];
                    for(int repeat = cmd; repeat-- > 0; idx++)
                        out[idx] = color;

                }
            }
        } else
        if(pixelFormat == 5632)
        {
            int pos = off;
            for(int idx = 0; idx < count;)
            {
                out[idx++] = pal[cmds[pos] >> 4 & 0xf];
                out[idx++] = pal[cmds[pos] & 0xf];
                pos++;
            }

        } else
        if(pixelFormat == 1024)
        {
            int pos = off;
            for(int idx = 0; idx < count;)
            {
                out[idx++] = pal[cmds[pos] >> 6 & 3];
                out[idx++] = pal[cmds[pos] >> 4 & 3];
                out[idx++] = pal[cmds[pos] >> 2 & 3];
                out[idx++] = pal[cmds[pos] & 3];
                pos++;
            }

        } else
        if(pixelFormat == 512)
        {
            int pos = off;
            for(int idx = 0; idx < count;)
            {
                out[idx++] = pal[cmds[pos] >> 7 & 1];
                out[idx++] = pal[cmds[pos] >> 6 & 1];
                out[idx++] = pal[cmds[pos] >> 5 & 1];
                out[idx++] = pal[cmds[pos] >> 4 & 1];
                out[idx++] = pal[cmds[pos] >> 3 & 1];
                out[idx++] = pal[cmds[pos] >> 2 & 1];
                out[idx++] = pal[cmds[pos] >> 1 & 1];
                out[idx++] = pal[cmds[pos] & 1];
                pos++;
            }

        } else
        if(pixelFormat == 22018)
        {
            int pos = off;
            int idx = 0;
            while(idx < count) 
                out[idx++] = pal[cmds[pos++] & 0xff];
        }
        return out;
    }

    /**
     * Height counterpart of getFrameWidth, taking a sequence index.
     */
    int getSequenceHeight(int frameIndex)
    {
        computeBounds(bounds, frameIndex, 0, 0, 0, 0, 0);
        int yMin = bounds[3] - bounds[1];
        return yMin < 0 ? -yMin : yMin;
    }

    /**
     * Half the glyph height; for example, 12-pixel glyphs get 6.
     */
    void computeLineSpacing()
    {
        lineSpacing = (heights[0] & 0xff) >> 1;
    }

    int getLineHeight()
    {
        return heights[0] & 0xff;
    }

    /**
     * Unions the x extent of every part of the sequences named by records 1 up to count-1; record
     * 0 is not read. The origin is always inside the range because xMin and xMax start at 0.
     * Record offsets are not applied, and a count of 0 returns 0.
     */
    int getSequenceWidth(int sequenceId)
    {
        int lastFrame = getSequenceId(sequenceId);
        if(lastFrame == 0)
            return 0;
        int xMin = 0;
        int xMax = 0;
        for(int i = 1; i < lastFrame; i++)
        {
            int subFrame = getSubSpriteFrame(sequenceId, i);
            int partCount = partCounts[subFrame] & 0xff;
            for(int j = 0; j < partCount; j++)
            {
                computePartBounds(bounds, subFrame, j, 0, 0, 0, 0, 0);
                xMin = bounds[0] < xMin ? bounds[0] : xMin;
                xMax = bounds[2] > xMax ? bounds[2] : xMax;
            }

        }

        return xMax - xMin < 0 ? -(xMax - xMin) : xMax - xMin;
    }

    /**
     * Gives every entry of palette i whose alpha is not 0 the new alpha, keeping the RGB. Entries
     * that are already transparent stay so, and setting alpha 0 is one-way, because later calls
     * skip those entries.
     */
    void setAlpha(int i, int alpha)
    {
        alpha &= 0xff;
        for(int j = 0; j < palettes[i].length; j++)
            if((palettes[i][j] & 0xff000000) != 0)
                palettes[i][j] = alpha << 24 | palettes[i][j] & 0xffffff;

    }

    /**
     * Frame 0's width, used as the width of a space.
     */
    int getBaseWidth()
    {
        return widths[0] & 0xff;
    }

    /**
     * Height counterpart of getSequenceWidth, with the same record range.
     */
    int getSubSpriteHeight(int sequenceId)
    {
        int lastFrame = getSequenceId(sequenceId);
        if(lastFrame == 0)
            return 0;
        int yMin = 0;
        int yMax = 0;
        for(int i = 1; i < lastFrame; i++)
        {
            int subFrame = getSubSpriteFrame(sequenceId, i);
            int partCount = partCounts[subFrame] & 0xff;
            for(int j = 0; j < partCount; j++)
            {
                computePartBounds(bounds, subFrame, j, 0, 0, 0, 0, 0);
                yMin = bounds[1] < yMin ? bounds[1] : yMin;
                yMax = bounds[3] > yMax ? bounds[3] : yMax;
            }

        }

        return yMax - yMin < 0 ? -(yMax - yMin) : yMax - yMin;
    }

    /**
     * Advance of a space: frame 0's width plus the letter spacing.
     */
    int getAdvance()
    {
        return (widths[0] & 0xff) + partData[1];
    }

    void setLineSpacing(int spacing)
    {
        lineSpacing = spacing;
    }

    /**
     * setScreenMode must run first, since scaleX and scaleY divide by the canvas size.
     */
    public void scaleImages()
    {
        scaledWidths = new short[widths.length];
        scaledHeights = new short[heights.length];
        for(int i = 0; i < widths.length; i++)
        {
            scaledWidths[i] = (short)scaleX(widths[i] & 0xffff);
            scaledHeights[i] = (short)scaleY(heights[i] & 0xffff);
        }

    }

    /**
     * Measures string paletteId of GameEngine.textBytes into maxLineWidth, lineWidths and
     * textHeight. Unlike paintIndexed, its range runs up to the end offset itself.
     */
    void paintClipped(int paletteId)
    {
        int start = paletteId != 0 ? GameEngine.textEnds[paletteId - 1] & 0xffff : 0;
        int end = GameEngine.textEnds[paletteId] & 0xffff;
        setClip(start, end);
        measureText(GameEngine.textBytes);
        setClip(-1, -1);
    }

    /**
     * Scales every part's x and y offsets in place; each call scales again from the current
     * values.
     */
    public void scaleParts()
    {
        for(int i = 0; i < partCounts.length; i++)
        {
            int partCount = partCounts[i] & 0xff;
            for(int j = 0; j < partCount; j++)
            {
                int off = frameStarts[i] + j << 2;
                partData[off + 1] = (short)scaleXExact(partData[off + 1]);
                partData[off + 2] = (short)scaleYExact(partData[off + 2]);
            }

        }

    }

    /**
     * Indices at or above paletteCount are ignored.
     */
    void setCurrentPalette(int index)
    {
        if(index < paletteCount)
            currentPalette = index;
    }

    /**
     * When scaling is set and the y factor is larger, x uses the y factor, so both axes use the
     * larger one. Rounding is to the nearest value via +2048>>12, and a nonzero input never
     * becomes 0. For example, coordinate 7 on a 480 screen with a 240 canvas gives 14, or 18 with
     * a y factor of 10240.
     */
    public int scaleX(int coord)
    {
        int scaled = this.scaled && scaleYFixed > scaleXFixed ? (coord * scaleYFixed + 2048) >> 12 : ((coord * screenWidth << 12) / canvasWidth + 2048) >> 12;
        if(scaled == 0)
            if(coord < 0)
                scaled = -1;
            else
            if(coord > 0)
                scaled = 1;
        return scaled;
    }

    /**
     * Sizes first, then offsets; run once after setScreenMode, as scaleParts changes partData in
     * place.
     */
    public void rescale()
    {
        scaleImages();
        scaleParts();
    }

    /**
     * Mirror of scaleX: y uses the x factor when that one is larger.
     */
    public int scaleY(int coord)
    {
        int scaled = this.scaled && scaleXFixed > scaleYFixed ? (coord * scaleXFixed + 2048) >> 12 : ((coord * screenHeight << 12) / canvasHeight + 2048) >> 12;
        if(scaled == 0)
            if(coord < 0)
                scaled = -1;
            else
            if(coord > 0)
                scaled = 1;
        return scaled;
    }

    /**
     * Same as scaleX except that the ratio branch truncates. For example, coordinate 7 with screen
     * 400 and canvas 240 gives 11, where scaleX gives 12.
     */
    public int scaleXExact(int coord)
    {
        int scaled = this.scaled && scaleYFixed > scaleXFixed ? (coord * scaleYFixed + 2048) >> 12 : (coord * screenWidth) / canvasWidth;
        if(scaled == 0)
            if(coord < 0)
                scaled = -1;
            else
            if(coord > 0)
                scaled = 1;
        return scaled;
    }

    /**
     * Truncating counterpart of scaleY, used for part offsets.
     */
    public int scaleYExact(int coord)
    {
        int scaled = this.scaled && scaleXFixed > scaleYFixed ? (coord * scaleXFixed + 2048) >> 12 : (coord * screenHeight) / canvasHeight;
        if(scaled == 0)
            if(coord < 0)
                scaled = -1;
            else
            if(coord > 0)
                scaled = 1;
        return scaled;
    }

}
