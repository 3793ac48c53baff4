/*
 * Manages a table of 3 rows by 200 slots, one row per asset directory, where a slot holds a GL
 * texture or a sprite sheet together with its decoded pixels, its size and a loaded flag.
 * createEntry registers a slot and queues an entry. loadTextures then reads row 0 from single
 * resources, loadPending reads rows 1 and 2 from the archives in dirNames, and flushQueue
 * completes the queued entries, composing an image for each sheet-backed one. The three loaders
 * resume from a shared static cursor, stop after limit items and restart on a negative limit.
 * clearAll, clearAllModels, unloadMeshes, reloadAll and release reset, free or re-upload slots.
 */
package com.solsatra.asphalt3;

import javax.microedition.khronos.opengles.GL10;

/**
 * Each instance is one queued request bound to a slot (type, index): it holds the sprite sheet and
 * texture it uses and, for sheet-backed entries, the image composed from that sheet.
 */
public class AssetCache
{
    /**
     * 8 by 8 RGB placeholder built by clearAll; new textures start from it, and the canvas path of
     * composeImage uploads it before painting.
     */
    public static PixelBuffer blankTexture;
    /**
     * Number of entries in pending and also the next free index there; createEntry stores at it
     * and flushQueue resets it to 0.
     */
    public static int queued;
    /**
     * Base names for row 0 slots, looked up by slot index; loadTextures prefixes /res/ and appends
     * .png or .tex.
     */
    static final String[] assetNames = {"aston_martin", "ruf_rt", "corvette_z06", "galardo_spider", "lp_640", "minicooper_s", "mustang", "pagani_zonda", "skyline", "kawazaki_z1000", "biker", "aston_martin_wheels", "corvette_z06_wheels", "galardo_spider_wheels", "lp640_wheels", "minicooper_wheels", "mustang_wheels", "ruf_rt_wheels", "pagani_zonda_wheels", "skyline_wheels", "ducati_desmodedici", "ducati_desmodedici_wheel", "kawazaki_z1000_wheel", "kawazaki_z10r", "kawazaki_z10r_wheel", "copter_body", "copter_pales", "vegas_trafficlight", "vegas_building0", "vegas_building1", "vegas_building2", "vegas_HOTEL", "vegas_bridge", "vegas_pole", "vegas_tunel", "vegas_CASINO", "vegas_CASINO2", "vegas_signs", "vegas_tower", "vegas_billboard7", "vegas_billboard8", "vegas_billboard9", "vegas_bush", "vegas_cactus", "frisco_tree", "frisco_goldengate", "frisco_building1", "frisco_building2", "frisco_building3", "frisco_building4", "frisco_building5", "frisco_building6", "frisco_building7", "frisco_building8", "frisco_building9", "frisco_building10", "frisco_pole", "frisco_billboard", "frisco_buildings_far", "frisco_bigsign", "frisco_farhouses", "frisco_fence", "start", "frisco_res1", "vegas_billboard1", "vegas_billboard2", "vegas_pyramid", "vegas_airplane", "vegas_airtower", "frisco_ground", "sankt_bridge", "sankt_building0", "sankt_building1", "sankt_building2", "sankt_building3", "sankt_firtree", "sankt_museum", "sankt_polewater", "sankt_rustic1", "sankt_rustic2", "sankt_ship", "sankt_signs", "sankt_trafficlight", "sankt_tree", "sankt_tunel", "sankt_water", "sankt_arcadebuilding", "sankt_church", "hawaii_bigboat", "hawaii_bigsign", "hawaii_billboard", "hawaii_boat", "hawaii_building0", "hawaii_building1", "hawaii_building2", "hawaii_building4", "hawaii_building5", "hawaii_building6", "hawaii_lifeguard", "hawaii_palm", "hawaii_trafficlight", "hawaii_tunel", "hawaii_building7", "hawaii_building8", "hawaii_fence", "hawaii_building9", "hawaii_trees", "tourist1", "tourist2", "tourist3", "police", "bonus_nitro", "bonus_flico", "shadow", "siren", "menu_garage", "menu_garage_neons", "rome_trafficlight", "rome_building0", "rome_ruin1", "rome_tree1", "rome_building1", "rome_tree2", "rome_fence", "rome_buildblock", "rome_building2", "rome_building3", "rome_viaduct", "rome_building4", "rome_ruin2", "rome_building5", "rome_building67", "rome_building8", "rome_building9", "mumbay_building1", "mumbay_building2", "mumbay_building3", "mumbay_house1", "mumbay_palace", "mumbay_tower1", "mumbay_tower2", "mumbay_tower3", "mumbay_palm", "mumbay_building4", "mumbay_building5", "mumbay_buildblock", "mumbay_building6", "tokyo_bridge", "tokyo_buildblock", "tokyo_building1", "tokyo_building2", "tokyo_building3", "tokyo_building4", "tokyo_building5", "tokyo_billboards", "tokyo_building6", "tokyo_building7", "tokyo_arcade", "tokyo_tree", "tokyo_arcade2", "tokyo_building9", "tokyo_tower", "driver", "engine"};
    /**
     * Decoded pixels of each loaded texture slot, kept so reloadAll can upload them again without
     * decoding.
     */
    public static PixelBuffer[][] models ;
    public static GlTexture[][] textures;
    /**
     * Per slot choice between RGBA and RGB when the loaders build the slot's PixelBuffer.
     */
    public static boolean[][] hasAlpha;
    /**
     * Image size of each slot as decoded by the loaders, with heights alongside; flushQueue copies
     * both into the atlas size of plain texture entries.
     */
    public static short[][] widths;
    public static short[][] heights;
    /**
     * True once a slot's texture or sheet has been read; the loaders skip marked slots, and
     * clearAll, clearAllModels, unloadMeshes and release reset it so a later pass reads the slot
     * again.
     */
    public static boolean[][] loaded;
    public static SpriteSheet[][] meshes;
    /**
     * Queue of up to 1000 entries awaiting flushQueue; createEntry writes at index queued, so a
     * 1001st entry before a flush throws ArrayIndexOutOfBoundsException.
     */
    public static AssetCache[] pending;
    static final String[] dirNames;
    /**
     * Number of slots each row's loader scans: 164 for row 0, 7 for row 1 and 27 for row 2, so
     * columns past these are never loaded.
     */
    static final int[] dirCounts;
    /**
     * Resume point shared by loadPending, loadTextures and flushQueue; currentIndex is an item in
     * the loaders but a queue position in flushQueue, so pass a negative limit when switching to
     * another of them.
     */
    public static int currentDir;
    public static int currentIndex;
    /**
     * Row whose archive is open, or -1; it stays set when loadPending stops mid-row, so the next
     * call keeps reading the same archive without reopening it.
     */
    public static int openDir;
    /**
     * One-shot overlay: the sheet, sequence (pendingIndex) and palette (pendingSlot) painted over
     * the next composed image, after which composeImage clears pendingMesh.
     */
    static SpriteSheet pendingMesh;
    static int pendingIndex;
    static int pendingSlot;
    SpriteSheet mesh;
    GlTexture texture;
    PixelBuffer image;
    /**
     * Column of this entry's slot in the static tables; type below is its row.
     */
    short index;
    /**
     * Size of the composed image, or of the slot's decoded image for plain texture entries once
     * flushQueue has run.
     */
    short atlasWidth;
    short atlasHeight;
    short wrapS;
    short wrapT;
    /**
     * Bit 1 marks a sheet-backed entry, bit 4 makes drawing and composing work at half size, and
     * flushQueue skips composing when bit 2 is set.
     */
    byte flags;
    byte type;
    /**
     * Palette used by the last composeImage; flushQueue sets it to -1 before composing.
     */
    byte lastLod;
    /**
     * lod selects the palette of this.mesh and level the sequence composed from it.
     */
    byte lod;
    byte level;
    static
    {

        models = new PixelBuffer[3][200];
        textures= new GlTexture[3][200];
        hasAlpha= new boolean[3][200];
        widths= new short[3][200];
        heights = new short[3][200];
        loaded= new boolean[3][200];
        meshes= new SpriteSheet[3][200];
        pending = new AssetCache[1000];
        dirNames = new String[] {"/meshtex", "/tracktex", "/commontex"};
        dirCounts = new int[] {164, 7, 27};
        currentDir = 0;
        currentIndex = 0;
        openDir = -1;
        pendingMesh = null;
        pendingIndex = -1;
        pendingSlot = -1;
    }

    AssetCache()
    {
    }

    /**
     * Loads rows 1 and 2, reading archive entry itemIdx into slot itemIdx. A limit above 0 caps
     * loads per call: with limit 5 and seven pending slots in row 1, the first call loads slots 0
     * to 4 and returns -1 with the cursor on slot 5, and the next call resumes there. A limit of 0
     * loads everything; the return is 0 once every row is done.
     */
    public static int loadPending(int limit)
    {
        // A negative limit restarts from row 0 and then loads without a cap.
        if (limit < 0) {
            resetCursor();
        }

        int dirIdx = currentDir;
        int itemIdx = currentIndex;
        int loaded = 0;

        while (dirIdx < 3) {
            for (; itemIdx < dirCounts[dirIdx]; ++itemIdx) {
                currentDir = dirIdx;
                currentIndex = itemIdx;
                // The cap is checked before the item is examined, so the call returns at the item
                // after the limit-th load whether or not it needs loading; the cursor was just
                // saved, so that item is examined again next time.
                if (limit > 0 && loaded >= limit) {
                    return -1;
                }

                // Row 0 is left to loadTextures. A slot with a texture is loaded as an image even
                // if it also has a sheet.
                if (textures[dirIdx][itemIdx] != null && !AssetCache.loaded[dirIdx][itemIdx] && dirIdx != 0) {
                    // The archive is opened only at the row's first load, so a row with nothing
                    // pending is never opened.
                    if (openDir < 0) {
                        GameEngine.open(dirNames[dirIdx], false);
                        openDir = dirIdx;
                    }

                    byte[] data = GameEngine.readEntry(itemIdx, false);
                    TextureImage img = TextureImage.decode(data, 0, data.length);
                    widths[dirIdx][itemIdx] = (short)img.getWidth();
                    heights[dirIdx][itemIdx] = (short)img.getHeight();
                    models[dirIdx][itemIdx] = new PixelBuffer(hasAlpha[dirIdx][itemIdx] ? PixelBuffer.RGBA : PixelBuffer.RGB, img);
                    textures[dirIdx][itemIdx].reload(models[dirIdx][itemIdx]);
                    AssetCache.loaded[dirIdx][itemIdx] = true;
                    ++loaded;
                } else if (meshes[dirIdx][itemIdx] != null && !AssetCache.loaded[dirIdx][itemIdx] && dirIdx != 0) {
                    if (openDir < 0) {
                        GameEngine.open(dirNames[dirIdx], false);
                        openDir = dirIdx;
                    }

                    meshes[dirIdx][itemIdx].parseData(GameEngine.readEntry(itemIdx, false), 0);
                    AssetCache.loaded[dirIdx][itemIdx] = true;
                    ++loaded;
                }
            }

            // Closes the row's archive once the row is finished, before moving to the next row.
            if (openDir >= 0) {
                GameEngine.close();
                openDir = -1;
            }

            ++dirIdx;
            itemIdx = 0;
        }

        // Marks every row done, so further calls without a reset skip the loop and return 0.
        currentDir = 3;
        return 0;
    }

    /**
     * Registers slot (type, index) and queues a new entry for flushQueue; returns null and queues
     * nothing when type is outside 0 to 2 or index outside 0 to 199. Pixels and sheet data are
     * read later by loadTextures or loadPending.
     */
    public static AssetCache createEntry(int type, int index, boolean alpha, boolean compress, int wrapS, int wrapT, boolean singleLod, boolean preLoad)
    {
        if (type >= 0 && type < 3 && index >= 0 && index < 200) {
            AssetCache entry = new AssetCache();
            entry.type = (byte)type;
            entry.index = (short)index;
            entry.wrapS = (short)wrapS;
            entry.wrapT = (short)wrapT;
            entry.flags = 0;
            // Bit 1 marks a sheet-backed entry; bit 4 makes drawFrame and composeImage work at
            // half size.
            if (singleLod) {
                entry.flags |= 1;
            }

            if (preLoad) {
                entry.flags |= 4;
            }

            entry.lod = 0;
            entry.level = 0;
            pending[queued++] = entry;
            GlTexture texture;
            // Each entry gets its own GlTexture over the shared sheet; every call overwrites the
            // slot's alpha flag.
            if (singleLod) {
                SpriteSheet mesh = meshes[type][index];
                hasAlpha[type][index] = alpha;
                if (mesh == null) {
                    mesh = new SpriteSheet();
                    meshes[type][index] = mesh;
                }

                entry.mesh = mesh;
                // blankTexture is assigned in clearAll; until that call it is null here.
                texture = new GlTexture(blankTexture);
                entry.texture = texture;
                // compress changes only the first blend argument; the second always follows
                // Config.useAltBlend.
                entry.texture.setBlend(compress ? (Config.useAltBlend?209:210) : 208, Config.useAltBlend?209:210);
                entry.texture.setWrap(wrapS, wrapT);
                entry.texture.setEnvMode(GL10.GL_REPLACE);
            } else {
                texture = textures[type][index];
                // The slot texture is shared, so only the first entry's alpha, blend and wrap
                // settings apply.
                if (texture == null) {
                    texture = new GlTexture(blankTexture);
                    textures[type][index] = texture;
                    hasAlpha[type][index] = alpha;
                    texture.setBlend(compress ? (Config.useAltBlend?209:210) : 208, Config.useAltBlend?209:210);
                    texture.setWrap(wrapS, wrapT);
                    texture.setEnvMode(GL10.GL_REPLACE);
                }

                entry.texture = texture;
            }

            return entry;
        } else {
            return null;
        }
    }

    /**
     * Rebuilds the blank placeholder and marks every slot unloaded without freeing anything, so
     * the next loader pass reads every registered slot again.
     */
    public static void clearAll()
    {
        TextureImage tex = TextureImage.create(8, 8);
        blankTexture = new PixelBuffer(PixelBuffer.RGB, tex);

        for(int dir = 0; dir < 3; ++dir) {
            for(int slot = 0; slot < 200; ++slot) {
                loaded[dir][slot] = false;
            }
        }

        return;
    }

    /**
     * Loads row 0 from single resources: image slots from /res/<name>.png, and sheet slots by
     * opening /res/<name>.tex and parsing GameEngine.dataBuffer. It uses only currentIndex, with
     * the same limit rules and return values as loadPending.
     */
    public static int loadTextures(int limit)
    {
        if (limit < 0) {
            resetCursor();
        }

        int count = 0;

        for(int idx = currentIndex; idx < dirCounts[0]; ++idx) {
            currentIndex = idx;
            if (limit > 0 && count >= limit) {
                return -1;
            }

            if (textures[0][idx] != null && !loaded[0][idx]) {
                TextureImage img = null;
                try {
                    img = GameEngine.loadImage("/res/" + assetNames[idx] + ".png");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                widths[0][idx] = (short)img.getWidth();
                heights[0][idx] = (short)img.getHeight();
                models[0][idx] = new PixelBuffer(hasAlpha[0][idx] ? PixelBuffer.RGBA : PixelBuffer.RGB, img);
                textures[0][idx].reload(models[0][idx]);
                loaded[0][idx] = true;
                ++count;
            } else if (meshes[0][idx] != null && !loaded[0][idx]) {
                GameEngine.open("/res/" + assetNames[idx] + ".tex");
                meshes[0][idx].parseData(GameEngine.dataBuffer, 0);
                loaded[0][idx] = true;
                ++count;
            }
        }

        // Parks the cursor at the end of row 0, so a later call without a reset does nothing.
        currentIndex = dirCounts[0];
        return 0;
    }

    /**
     * Completes queued entries in queue order and then empties the queue. Sheet-backed entries
     * compose their image and count toward limit; plain entries only copy their slot's width and
     * height, so before the loader has read that slot they copy 0 or whatever size is still
     * stored.
     */
    public static int flushQueue(int limit)
    {
        if (limit < 0) {
            resetCursor();
        }

        int count = 0;

        for(int index = currentIndex; index < 1000; ++index) {
            currentIndex = index;
            if (limit > 0 && count >= limit) {
                return -1;
            }

            // Finished entries are nulled as they go, so a partial flush resumes at the saved
            // position without redoing them.
            if (pending[index] != null) {
                AssetCache entry = pending[index];
                if ((entry.flags & 1) != 0) {
                    if ((entry.flags & 2) == 0) {
                        // -1 marks the entry as not yet composed until composeImage stores the
                        // palette it used.
                        entry.lastLod = -1;
                        entry.composeImage();
                    }

                    ++count;
                } else {
                    entry.atlasWidth = widths[entry.type][entry.index];
                    entry.atlasHeight = heights[entry.type][entry.index];
                }

                pending[index] = null;
            }
        }

        // queued returns to 0 only once the whole queue is done; entries created during a partial
        // flush are appended after those still waiting.
        queued = 0;
        currentIndex = 1000;
        return 0;
    }

    /**
     * Frees every slot's texture and sheet and drops the decoded pixels, unlike clearAll, which
     * only clears the loaded flags; entries created earlier keep their own texture and sheet
     * references.
     */
    public static void clearAllModels()
    {
        for(int dir = 0; dir < 3; ++dir) {
            for(int slot = 0; slot < 200; ++slot) {
                models[dir][slot] = null;
                if (textures[dir][slot] != null) {
                    textures[dir][slot].release();
                    textures[dir][slot] = null;
                }

                if (meshes[dir][slot] != null) {
                    meshes[dir][slot].release();
                    meshes[dir][slot] = null;
                }

                loaded[dir][slot] = false;
            }
        }

        return;
    }

    /**
     * Uses clearBuffers, not release, and leaves texture slots and their loaded flags alone.
     */
    public static void unloadMeshes()
    {
        for(int dir = 0; dir < 3; ++dir) {
            for(int slot = 0; slot < 200; ++slot) {
                if (meshes[dir][slot] != null) {
                    meshes[dir][slot].clearBuffers();
                    meshes[dir][slot] = null;
                    loaded[dir][slot] = false;
                }
            }
        }

        return;
    }

    /**
     * Rewinds the cursor shared by loadPending, loadTextures and flushQueue; a negative limit to
     * any of them calls this.
     */
    public static void resetCursor()
    {
        currentDir = 0;
        currentIndex = 0;
        openDir = -1;
    }

    /**
     * Uploads each kept PixelBuffer to its slot texture again and lets each sheet refresh its
     * textures; this needs a texture in every slot that has a model, which holds because the
     * loaders set models only for slots whose texture is non-null.
     */
    public static void reloadAll()
    {
        for(int dir = 0; dir < 3; ++dir) {
            for(int slot = 0; slot < 200; ++slot) {
                if (models[dir][slot] != null) {
                    textures[dir][slot].reload(models[dir][slot]);
                }

                if (meshes[dir][slot] != null) {
                    meshes[dir][slot].refreshTextures();
                }
            }
        }

        return;
    }

    /**
     * Draws every part of sequence part of sheet into this.image, with this.lod as the palette
     * (see drawAll).
     */
    void drawMesh(SpriteSheet sheet, int part, boolean alpha)
    {
        this.drawAll(this.image, sheet, part, alpha);
        return;
    }

    /**
     * Draws the single part index of this.mesh at this.level into target, with image as the
     * palette.
     */
    void drawPart(PixelBuffer target, int index, int image, boolean alpha)
    {
        this.drawFrame(target, this.mesh, this.level, index, image, alpha);
        return;
    }

    /**
     * Draws parts 0 to getPartCount(part) - 1 in order, each with palette this.lod.
     */
    void drawAll( PixelBuffer  target,  SpriteSheet sheet, int part, boolean alpha)
    {
        final int count = sheet.getPartCount(part);
        for (int i = 0;  i < count;  ++i)
            drawFrame( target, sheet, part,  i,this.lod, alpha);
    }

    /**
     * Decodes one part of sequence part into GameEngine.dataBuffer and copies it into target at
     * that part's position; an index at or past the part count draws nothing. Part records take
     * four bytes from frameStarts[part], and each record's first byte is the key to decode.
     */
    void drawFrame( PixelBuffer       target,
                    SpriteSheet    sheet,
                    int                part,
                     int                index,
                     int                image,
                    boolean    alpha)
    {
        if (index < sheet.getPartCount(part))
        {
            // The shift binds looser than the plus: frameStarts 3 and index 2 give (3 + 2) << 2 =
            // 20.
            final int offset = sheet.frameStarts[part] + index << 2;
            final int key   = sheet.partData[offset] & 0xFF;
            int             px    = 0,
                    py    = 0,
                    w     = 0,
                    h     = 0;

            sheet.setCurrentPalette(image);
            sheet.decodePixels(GameEngine.dataBuffer, key, alpha, (flags & 4) != 0);

            px = sheet.getPartX(part, index);
            py = sheet.getPartY(part, index);
            w  = sheet.getPartWidth (part, index);
            h  = sheet.getPartHeight(part, index);
            // At half size, position and size are halved to match the half-size decode; odd values
            // round down, so x 13 and width 7 become 6 and 3.
            if ((flags & 4) != 0)
            {
                h >>= 1;
                w >>= 1;


                py >>= 1;
                px >>= 1;
            }


            target.setPixelsRgb(px, py, w, h, GameEngine.dataBuffer);
        }
    }

    /**
     * Frees this entry's own sheet and texture, then the slot's shared one of the same kind (the
     * texture table for plain entries, the sheet table for sheet-backed ones), and marks the slot
     * unloaded.
     */
    public void release()
    {
        this.image = null;
        if (this.mesh != null) {
            this.mesh.release();
            this.mesh = null;
        }

        if (this.texture != null) {
            this.texture.release();
            this.texture = null;
        }

        models[this.type][this.index] = null;
        if ((this.flags & 1) == 0) {
            if (textures[this.type][this.index] != null) {
                textures[this.type][this.index].release();
                textures[this.type][this.index] = null;
            }
        } else if (meshes[this.type][this.index] != null) {
            meshes[this.type][this.index].release();
            meshes[this.type][this.index] = null;
        }

        loaded[this.type][this.index] = false;
    }

    void setLod(int lod)
    {
        this.lod = (byte)lod;
        return;
    }

    /**
     * Uploads the composed image to this entry's texture again, when it has a texture.
     */
    public void applyState()
    {
        if (this.texture != null) {
            this.texture.reload(this.image);
        }

        return;
    }

    int getLod()
    {
        return this.lod;
    }

    /**
     * Builds this entry's image from the mesh frame at level, blends in pendingMesh once, and
     * uploads it to the entry's texture, which must be set.
     */
    void composeImage()
    {
        // Size comes from the frame width and sequence height at level; bit 4 halves both.
        this.atlasWidth = (short) this.mesh.getFrameWidth(this.level);
        this.atlasHeight = (short) this.mesh.getSequenceHeight(this.level);
        if ((this.flags & 4) != 0) {
            this.atlasWidth >>= 1;
            this.atlasHeight >>= 1;
        }

        // Offscreen mode decodes parts into dataBuffer and writes them into a kept PixelBuffer;
        // the other path paints on a fresh canvas on each call.
        if (Config.useOffscreen) {
            if (this.image == null) {
                // Allocated at the first composed size and reused by later calls.
                this.image = new PixelBuffer(PixelBuffer.RGB, this.atlasWidth, this.atlasHeight);
            }

            if (pendingMesh != null) {
                try {
                    pendingMesh.setCurrentPalette(pendingSlot);
                    // The overlay rectangle starts at the position of its first part and reaches
                    // the frame width and sequence height of pendingIndex.
                    int srcX = pendingMesh.getPartX(pendingIndex, 0);
                    int srcY = pendingMesh.getPartY(pendingIndex, 0);
                    int srcWidth = pendingMesh.getFrameWidth(pendingIndex) - srcX;
                    int srcHeight = pendingMesh.getSequenceHeight(pendingIndex) - srcY;
                    int offset;
                    int partCount;
                    int key;
                    int written;

                    // With wideStride the rectangle is halved, and the source index below steps
                    // two pixels per column with a row stride of srcWidth * 2.
                    if (GameEngine.wideStride) {
                        srcHeight >>= 1;
                        srcWidth >>= 1;
                        srcY >>= 1;
                        srcX >>= 1;
                    }

                    offset = pendingMesh.frameStarts[pendingIndex] << 2;
                    key = pendingMesh.partData[offset] & 255;
                    // The overlay's first part is decoded into SpriteSheet.rowBuffer, whose values
                    // are read with alpha in the top byte.
                    SpriteSheet.rowBuffer = pendingMesh.decodeImagePixels(key, 0);
                    this.mesh.setCurrentPalette(this.lod);
                    partCount = this.mesh.getPartCount(0);

                    // written counts the overlay columns already blended, so each part continues
                    // from where the previous part stopped.
                    written = 0;

                    for (int part = 0; part < partCount; ++part) {
                        offset = this.mesh.frameStarts[0] + part << 2;
                        key = this.mesh.partData[offset] & 255;
                        this.mesh.decodePixels(GameEngine.dataBuffer, key, false, (this.flags & 4) != 0);
                        int partX = this.mesh.getPartX(this.level, part);
                        int partY = this.mesh.getPartY(this.level, part);
                        int currentWidth = this.mesh.getPartWidth(this.level, part);
                        int currentHeight = this.mesh.getPartHeight(this.level, part);


                        if ((this.flags & 4) != 0) {
                            partX >>= 1;
                            partY >>= 1;
                            currentWidth >>= 1;
                            currentHeight >>= 1;
                        }

                        // blend the overlay into the columns where it overlaps this part
                        if (srcX < partX + currentWidth && srcX + srcWidth > partX) {
                            // left is the first overlapped column inside the part and left2 the
                            // same column in overlay x. For a part at x 0 with width 32 and an
                            // overlay at x 20 with width 30: left 20, right 32, 12 columns. The
                            // next part, at x 32, gets left 0 and 18 columns, reading overlay
                            // columns 12 to 29.
                            int left = partX + currentWidth < srcX ?  partX + currentWidth : srcX;
                            left -= partX;
                            if (left < 0) {
                                left = 0;
                            }

                            int right = partX + currentWidth < srcX + srcWidth ? partX + currentWidth : srcX + srcWidth;

                            int left2 = partX > srcX ? partX : srcX;

                            int currentCol = right - left2 ;
                            for (int setY = 0; setY < srcHeight; ++setY) {
                                for (int sx = 0; sx < currentCol; ++sx) {
                                    int dstPos;
                                    int srcPos;
                                    if (GameEngine.wideStride) {
                                        srcPos = (written + sx) * 2 + setY * srcWidth * 2;
                                    } else {
                                        srcPos = written + sx + setY * srcWidth;
                                    }

                                    // dataBuffer holds 3 bytes per pixel with a row width of
                                    // currentWidth, and overlay row setY lands on part row setY +
                                    // srcY.
                                    dstPos = (sx + left + (setY + srcY) * currentWidth) * 3;
                                    int color = SpriteSheet.rowBuffer[srcPos];
                                    int alpha = color >> 24 & 255;
                                    // Fully transparent overlay pixels leave the part unchanged.
                                    if (alpha > 0) {
                                        int cr = GameEngine.dataBuffer[dstPos + 0] & 255;
                                        int cg = GameEngine.dataBuffer[dstPos + 1] & 255;
                                        int cb = GameEngine.dataBuffer[dstPos + 2] & 255;
                                        int nr = (color >> 16 & 255)  - cr;
                                        int ng = (color >> 8  & 255) - cg;
                                        int nb = (color >> 0  & 255) - cb;
                                        // Moves each channel toward the overlay by alpha / 256:
                                        // current 100, overlay 200 and alpha 128 give 100 + (100 *
                                        // 128 >> 8) = 150, while alpha 255 gives 199, never the
                                        // full overlay value.
                                        GameEngine.dataBuffer[dstPos + 0] = (byte)((cr + (nr * alpha >> 8)));
                                        GameEngine.dataBuffer[dstPos + 1] = (byte)((cg + (ng * alpha >> 8)));
                                        GameEngine.dataBuffer[dstPos + 2] = (byte)((cb + (nb * alpha >> 8)));
                                    }
                                }
                            }

                            written += currentCol;
                        }

                        this.image.setPixelsRgb(partX, partY, currentWidth, currentHeight, GameEngine.dataBuffer);
                    }
                } catch (Exception e) {
                    // A failure is only printed; pendingMesh is still cleared below, so the
                    // overlay is applied at most once.
                    e.printStackTrace();
                }

                pendingMesh = null;
            } else {
                // Without an overlay, the sequence at level is drawn straight into image.
                this.drawMesh(this.mesh, this.level, false);
            }

            this.texture.reload(this.image);
        } else {
            // Canvas path: the texture shows the placeholder while a new image is painted, and the
            // previous image is dropped.
            this.texture.reload(blankTexture);
            this.image = null;
            TextureImage canvas = TextureImage.create(this.atlasWidth, this.atlasHeight);
            PixelCanvas canvasTex = canvas.getRenderer();
            this.mesh.setCurrentPalette(this.lod);
            // Paints the sequence at full alpha with palette lod, then the overlay on top with its
            // own palette.
            this.mesh.setAlpha(this.lod, 255);
            this.mesh.paintSequence(canvasTex, this.level, 0, 0, 0);
            if (pendingMesh != null) {
                pendingMesh.setCurrentPalette(pendingSlot);
                pendingMesh.paintSequence(canvasTex, pendingIndex, 0, 0, 0);
                pendingMesh = null;
            }

            this.image = new PixelBuffer(PixelBuffer.RGB, canvas);
            this.texture.reload(this.image);
        }

        // Records which palette the current image was built with.
        this.lastLod = this.lod;
    }
}
