/*
 * Robolectric tests, run by GameRunner, that load the game's text and font packs before each test.
 * They check pack reads, text lookup, frame timing, sprite-sheet parsing, text measuring, wrapping
 * and painting, scaling, and AssetCache loading. The @Before method fills the static buffers and
 * tables of GameEngine and SpriteSheet, points GLContext at StandInGL's GL, and sets up textures
 * and the index and vertex buffers. The @After method clears cached models, resets the load cursor
 * and drops the texture slot table. Tests that change other shared statics, such as the game size
 * or AssetCache entries, set what they need themselves.
 */
package com.solsatra.asphalt3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import javax.microedition.khronos.egl.StandInGL;
import javax.microedition.khronos.opengles.GL11;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Reading the game's data: packs, the text table, sprite sheets and text, the asset loaders. */
@RunWith(GameRunner.class)
public class DataTest {

    /**
     * The game's font sheet, parsed anew from entry 0 of the font pack before every test.
     */
    SpriteSheet font;

    @Before
    public void load() {
        AssetLoader.setAssetManager(RuntimeEnvironment.getApplication().getAssets());
        // The shared static scratch buffers are set up first, before any pack is opened or any
        // sheet is parsed below.
        GameEngine.dataBuffer = new byte[0x80000];
        SpriteSheet.rowBuffer = new int[0x20000];
        // From the text pack, entry 0 becomes the table of text end offsets as shorts and entry 1
        // the text bytes that labelFor slices.
        GameEngine.open("/text", false);
        GameEngine.textEnds = GameEngine.toShorts(GameEngine.readEntry(0, false));
        GameEngine.textBytes = GameEngine.readEntry(1, false);
        // From the font pack, entry 0 is the glyph sheet and entry 1 the character map that text
        // bytes are looked up through.
        GameEngine.open("/font", false);
        font = new SpriteSheet();
        font.parseData(GameEngine.readEntry(0, false), 0);
        SpriteSheet.charMap = GameEngine.readEntry(1, false);
        GameEngine.close();
        // GL has to be in place before initTextures and the buffer setup that follow.
        GLContext.gl = (GL11) StandInGL.gl();
        // Nulled before initTextures, as @After also does, so each test's texture table comes from
        // this call.
        TextureManager.s_iGlTextures = null;
        TextureManager.initTextures();
        TriangleStripIndices.initBuffers();
        VertexBuffer.initBuffers();
    }

    @After
    public void freeSlots() {
        AssetCache.clearAllModels();
        AssetCache.resetCursor();
        TextureManager.s_iGlTextures = null;
    }

    /**
     * Latin-1 gives exactly one byte per character, so each byte matches the character code that
     * the font's char map indexes.
     */
    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void packsGiveEntriesOfTheirExactLengthAndNullPastTheEndOrWithoutAFile() {
        GameEngine.open("/math", false);
        // Entry 0 of the math pack is 1025 shorts at two bytes each, and entry 1 is 513 bytes.
        assertEquals(1025 * 2, GameEngine.readEntry(0, false).length);
        assertEquals(513, GameEngine.readEntry(1, false).length);
        // An index one past the last entry gives null, and so does a negative one.
        assertNull(GameEngine.readEntry(2, false));
        assertNull(GameEngine.readEntry(-1, false));
        // A read with true caches its array, so a later plain read returns the same object until
        // clearPackageCache, after which a new array comes back.
        byte[] cached = GameEngine.readEntry(1, true);
        assertSame(cached, GameEngine.readEntry(1, false));
        GameEngine.clearPackageCache();
        assertNotSame(cached, GameEngine.readEntry(1, false));
        // Opening a missing pack does not throw: reads from it give null, and the one-argument
        // open reports -1 instead.
        GameEngine.open("/no-such-pack", false);
        assertNull(GameEngine.readEntry(0, false));
        assertEquals(-1, GameEngine.open("/no-such-file"));
        GameEngine.close();
    }

    @Test
    public void textEntriesDropTheirLastByteAndEmptyOnesAreEmpty() {
        GameEngine game = new GameEngine();
        // labelFor finds an entry by index between the offsets in textEnds and returns it without
        // its last byte.
        assertEquals("NIGHT RACER", game.labelFor(GameEngine.TEXT_TITLE));
        assertEquals("HINTS", game.labelFor(GameEngine.ACTION_HINTS));
        // Entry 20 is expected to be empty, which gives an empty string rather than null.
        assertEquals("", game.labelFor(20));
        assertEquals("RIGHT", game.labelFor(GameEngine.textEnds.length - 1));
    }

    @Test
    public void framesShorterThanATickWaitOutTheRest() {
        // frameDelay returns what is left of TICK_MS after a frame of the given length, floored at
        // 0. So 20 ms gives TICK_MS - 20, and 500 ms gives 0.
        assertEquals(GameEngine.TICK_MS, GameEngine.frameDelay(0));
        assertEquals(GameEngine.TICK_MS - 20, GameEngine.frameDelay(20));
        assertEquals(0, GameEngine.frameDelay(GameEngine.TICK_MS));
        assertEquals(0, GameEngine.frameDelay(500));
    }

    /** A sheet of one 3 x 1 frame, an ARGB palette of two colours and run-length pixels. */
    static byte[] sheet(boolean whole) {
        byte[] data = {0, 0, 0x10, 0, 0, 1, 1, 0, 3, 0, 1, 0, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            (byte) 0x88, (byte) 0x88, 1, 2, 0, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xf0, 0x64, 1, 0, 5, 1,
            1, 0, 3, 0, 1, 0, 0, 0, 0, 0};
        // With false the data is cut to its first 40 bytes, so the file ends partway through what
        // parseData reads.
        return whole ? data : java.util.Arrays.copyOf(data, 40);
    }

    @Test
    public void parseDataReadsPalettesAndRunsAndKeepsWhatItReadOfABadFile() {
        SpriteSheet sheet = new SpriteSheet();
        sheet.parseData(sheet(true), 0);
        assertEquals(1, sheet.frameCount);
        // The frame is 3 wide, but the sheet's single texture image is expected to be 4 wide.
        assertEquals(3, sheet.widths[0]);
        assertEquals(1, sheet.textureCount);
        assertEquals(4, sheet.imageWidths[0]);
        // decodeImagePixels returns ARGB ints, and only the frame's three columns are compared.
        assertArrayEquals(new int[] {0xffff0000, 0xffff0000, 0xffff0000}, java.util.Arrays.copyOf(sheet.decodeImagePixels(0, 0), 3));
        // The truncated sheet keeps the header values parsed before it ran out, so the width is
        // still 3, but it has no pixel data and decodes to null.
        SpriteSheet bad = new SpriteSheet();
        bad.parseData(sheet(false), 0);
        assertEquals(3, bad.widths[0]);
        assertNull(bad.pixelData);
        assertNull(bad.decodeImagePixels(0, 0));
        // the game's own font: ninety-five glyphs in two palettes
        assertEquals(95, font.frameCount);
        assertEquals(2, font.paletteCount);
    }

    @Test
    public void measuringAddsGlyphsAndSpacingAndSkipsControlCodes() {
        // partData[1] is the gap that, by the assertions below, separates two glyphs.
        int spacing = font.partData[1];
        font.measureText(bytes("A"));
        int a = font.maxLineWidth;
        font.measureText(bytes("B"));
        int b = font.maxLineWidth;
        font.measureText(bytes("AB"));
        assertEquals(a + b + spacing, font.maxLineWidth);
        // A space adds getAdvance on top of the two glyphs and one gap.
        font.measureText(bytes("A B"));
        assertEquals(a + b + spacing + font.getAdvance(), font.maxLineWidth);
        // Code 1 and its one argument byte add no width, so {1, 1, 'A'} measures the same as 'A'.
        font.measureText(new byte[] {1, 1, 'A'});
        assertEquals(a, font.maxLineWidth);
        // Code 2 takes the next byte as a char-map value and draws that glyph, so the bytes
        // measure like "BA".
        font.measureText(new byte[] {2, SpriteSheet.charMap['B'], 'A'});
        assertEquals(a + b + spacing, font.maxLineWidth);
        font.measureText(bytes("A\nAB"));
        assertEquals(a + spacing, font.lineWidths[0]);
        assertEquals(a + b + 2 * spacing, font.lineWidths[1]);
        assertEquals(2 * font.getLineHeight(), SpriteSheet.textHeight);
    }

    @Test
    public void wrappingBreaksAtTheLastSpaceThatFits() {
        font.measureText(bytes("AAA BBB"));
        int two = font.maxLineWidth;
        font.measureText(bytes("AAA"));
        int one = font.maxLineWidth;
        // The limit is two pixels more than the width of "AAA BBB", so the break falls at the
        // second space.
        byte[] wrapped = font.wrapBytes(bytes("AAA BBB CCC"), two + 2);
        assertEquals("AAA BBB\nCCC", new String(wrapped, StandardCharsets.ISO_8859_1));
        // Here only "AAA" fits, so the break falls at the first space.
        byte[] narrow = font.wrapBytes(bytes("AAA BBB"), one + 2);
        assertEquals("AAA\nBBB", new String(narrow, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void codeOneSwitchesThePaletteForOneCallOnly() {
        PixelCanvas canvas = new PixelCanvas(TextureImage.create(64, 32));
        // The bytes {1, 1} select palette 1 for this call, so the painted glyph's colour comes
        // from that palette.
        font.paintTextBytes(canvas, new byte[] {1, 1, 'I'}, 0, 0, 0);
        int yellow = 0;
        for (int pixel : canvas.buffer.pixels)
            if (pixel != 0)
                yellow = pixel;
        assertEquals(0xffd040ff, yellow);
        PixelCanvas plain = new PixelCanvas(TextureImage.create(64, 32));
        // Plain text painted right after is expected in palette 0's colour, which shows code 1
        // does not carry over to the next call.
        font.paintTextBytes(plain, bytes("I"), 0, 0, 0);
        int white = 0;
        for (int pixel : plain.buffer.pixels)
            if (pixel != 0)
                white = pixel;
        assertEquals(0xffffffff, white);
        // a palette loaded as a mirror of another draws with that palette's textures
        font.loadFrameImages(0, 0, -1, -1);
        font.loadFrameImages(1, 0, -1, 0);
        // In GL mode the glyph is queued in SpriteBatch, and end() issues exactly one draw for it.
        PixelCanvas gl = new PixelCanvas(TextureImage.create(64, 32));
        gl.glMode = true;
        SpriteBatch.init();
        SpriteBatch.begin();
        int draws = StandInGL.draws;
        font.paintTextBytes(gl, new byte[] {1, 1, 'I'}, 0, 0, 0);
        SpriteBatch.end();
        assertEquals(draws + 1, StandInGL.draws);
    }

    @Test
    public void scalingFollowsTheGameSizeAndNeverLosesAThinPart() {
        GameEngine.gameWidth = 240;
        GameEngine.gameHeight = 160;
        // With a 240 x 160 game size, mode 1 halves sizes, so 10 becomes 5. A size of 1 stays 1
        // and -1 stays -1, so a thin part never scales to zero.
        font.setScreenMode(1, false, 14);
        assertEquals(5, font.scaleX(10));
        assertEquals(1, font.scaleX(1));
        assertEquals(-1, font.scaleY(-1));
        GameEngine.gameWidth = 480;
        GameEngine.gameHeight = 320;
        // At 480 x 320 the scale is 1, so 10 stays 10.
        font.setScreenMode(1, false, 14);
        assertEquals(10, font.scaleX(10));
    }

    @Test
    public void loadersResumeWhereALimitStoppedThemAndANegativeLimitRestarts() {
        AssetCache.clearAll();
        // Four entries of type 2 in slots 1 to 4.
        for (int i = 1; i <= 4; i++)
            AssetCache.createEntry(2, i, false, false, 10497, 10497, false, false);
        AssetCache.resetCursor();
        // A limit of 3 loads slots 1 to 3 and returns -1 because slot 4 is still pending. The next
        // call resumes there and returns 0.
        assertEquals(-1, AssetCache.loadPending(3));
        assertTrue(AssetCache.loaded[2][3] && !AssetCache.loaded[2][4]);
        assertEquals(0, AssetCache.loadPending(3));
        assertTrue(AssetCache.loaded[2][4]);
        // With nothing left, a call returns 0 at once.
        assertEquals(0, AssetCache.loadPending(1));
        // Slot 1 is cleared by hand, and a negative limit restarts the walk from the first entry,
        // so slot 1 is loaded again.
        AssetCache.loaded[2][1] = false;
        assertEquals(0, AssetCache.loadPending(-1));
        assertTrue(AssetCache.loaded[2][1]);
    }

    @Test
    public void flushQueueSizesTextureEntriesAndComposesSingleLodOnes() {
        AssetCache.clearAll();
        AssetCache wall = AssetCache.createEntry(2, 1, false, false, 10497, 10497, false, false);
        // slot 10 is the bike's paint, a sprite sheet
        AssetCache paint = AssetCache.createEntry(0, 10, false, false, 10497, 10497, true, false);
        // Each pass is preceded by resetCursor so that it walks the entries from the start, in the
        // order loadTextures, loadPending, flushQueue.
        AssetCache.resetCursor();
        assertEquals(0, AssetCache.loadTextures(0));
        AssetCache.resetCursor();
        assertEquals(0, AssetCache.loadPending(0));
        AssetCache.resetCursor();
        int uploads = StandInGL.uploads;
        // flushQueue is expected to size the atlases (32 for the wall, 64 for the paint sheet),
        // compose the paint image, upload textures and empty the queue.
        assertEquals(0, AssetCache.flushQueue(0));
        assertEquals(32, wall.atlasWidth);
        assertEquals(64, paint.atlasWidth);
        assertNotNull(paint.image);
        assertEquals(0xff8000ff, paint.image.pixels[0]);
        assertTrue(StandInGL.uploads > uploads);
        assertEquals(0, AssetCache.queued);
    }

    @Test
    public void createEntryRefusesTypesAndSlotsOutsideItsTables() {
        AssetCache.clearAll();
        // Type 3 lies outside the type table, and slots -1 and 200 lie outside 0 to 199, so each
        // gives null. Slot 199 is the last one accepted.
        assertNull(AssetCache.createEntry(3, 0, false, false, 0, 0, false, false));
        assertNull(AssetCache.createEntry(0, -1, false, false, 0, 0, false, false));
        assertNull(AssetCache.createEntry(0, 200, false, false, 0, 0, false, false));
        assertNotNull(AssetCache.createEntry(0, 199, false, false, 0, 0, false, false));
        // The queue is flushed with a negative limit before the test ends.
        AssetCache.flushQueue(-1);
    }
}
