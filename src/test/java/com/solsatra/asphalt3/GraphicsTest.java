/*
 * Robolectric tests, run by GameRunner, for the 2D drawing path: PixelCanvas clipping, software
 * fills and GL batching, TextureImage decoding, blending and rotation, and TextureManager slot
 * reuse. Each test gets a new 100 x 50 canvas from the instance field. @Before points GLContext at
 * StandInGL's GL with a 480 x 320 screen, initialises SpriteBatch and rebuilds the texture table,
 * and @After drops the table again. GL effects are read from StandInGL's draws and uploads
 * counters, taken before a step and compared after it, so every expectation is a difference rather
 * than an absolute count.
 */
package com.solsatra.asphalt3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.khronos.egl.StandInGL;
import javax.microedition.khronos.opengles.GL11;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The 2D path: PixelCanvas clipping and drawing, TextureImage, SpriteBatch and TextureManager. */
@RunWith(GameRunner.class)
public class GraphicsTest {

    /**
     * JUnit makes a new test instance for each test, so every test draws on its own fresh buffer.
     */
    PixelCanvas canvas = new PixelCanvas(TextureImage.create(100, 50));

    @Before
    public void gl() {
        GLContext.gl = (GL11) StandInGL.gl();
        GLContext.width = 480;
        GLContext.height = 320;
        SpriteBatch.init();
        TextureManager.s_iGlTextures = null;
        TextureManager.numDeletedTextures = 0;
        TextureManager.initTextures();
    }

    @After
    public void freeSlots() {
        TextureManager.s_iGlTextures = null;
    }

    @Test
    public void clipToSwapsTheExtentsForTransformsFourToSeven() {
        // A 20 x 40 image drawn at x 90 on the 100-wide buffer keeps only 10 columns.
        assertTrue(canvas.clipTo(90, 0, 20, 40, 0));
        assertEquals(10, canvas.clipW);
        assertEquals(40, canvas.clipH);
        // In transforms 4 to 7 the source's 20 columns run down the screen and its 40 rows run
        // across. The across extent is cut to 10 and appears in clipH, while clipW keeps all 20.
        for (int transform = 4; transform < 8; transform++) {
            assertTrue(canvas.clipTo(90, 0, 20, 40, transform));
            assertEquals(20, canvas.clipW);
            assertEquals(10, canvas.clipH);
        }
        // Starting 5 pixels left of the edge crops 5 source columns, giving cropX 5, clipX 0 and a
        // width of 15.
        canvas.cropX = 0;
        assertTrue(canvas.clipTo(-5, 0, 20, 10, 0));
        assertEquals(5, canvas.cropX);
        assertEquals(0, canvas.clipX);
        assertEquals(15, canvas.clipW);
        // An image wholly to the right of the buffer returns false.
        assertFalse(canvas.clipTo(120, 0, 10, 10, 0));
    }

    @Test
    public void intersectClipAndSetClipKeepToTheBuffer() {
        // The rectangle at -10, 40, 30 x 30 meets the 100 x 50 buffer only from x 0 to 20 and y 40
        // to 50, so the result is 20 x 10.
        assertTrue(canvas.intersectClip(-10, 40, 30, 30));
        assertEquals(0, canvas.clipX);
        assertEquals(20, canvas.clipW);
        assertEquals(10, canvas.clipH);
        // With no overlap the result is false and the previous clip stays, so clipW is still 20.
        assertFalse(canvas.intersectClip(200, 0, 10, 10));
        assertEquals(20, canvas.clipW);
        // setClip stores edges, so clipRight is 10 + 20 = 30, and a rectangle starting at x 30
        // counts as outside.
        canvas.setClip(10, 10, 20, 20);
        assertEquals(30, canvas.clipRight);
        assertTrue(canvas.isOutside(30, 10, 5, 5));
        assertFalse(canvas.isOutside(5, 5, 5, 5));
        // A clip lying wholly off the left is expected to fall back to the whole buffer: 0 to 100
        // across and a bottom of 50.
        canvas.setClip(-50, 0, 10, 10);
        assertEquals(0, canvas.clipLeft);
        assertEquals(100, canvas.clipRight);
        assertEquals(50, canvas.clipBottom);
        int[] pixels = new int[16];
        for (int i = 0; i < 16; i++)
            pixels[i] = 0xff000000 | i;
        // two columns and one row fall off the left and the top
        canvas.drawIntArray(pixels, 0, 4, -2, -1, 4, 4, true);
        assertEquals((pixels[6] << 8) | 0xff, canvas.buffer.pixels[0]);
        assertEquals((pixels[15] << 8) | 0xff, canvas.buffer.pixels[2 * 100 + 1]);
    }

    @Test
    public void softwareFillWritesPixelsWhileGlModeBatchesAQuad() {
        canvas.setPaint(0x11223344);
        // A 5 x 5 fill at 98, 48 is clipped to 2 x 2, so 99, 49 is filled and 99, 47 is not.
        canvas.fillRect(98, 48, 5, 5);
        assertEquals(0x11223344, canvas.buffer.pixels[49 * 100 + 99]);
        assertEquals(0, canvas.buffer.pixels[47 * 100 + 99]);
        PixelCanvas gl = new PixelCanvas(TextureImage.create(480, 320));
        gl.glMode = true;
        int draws = StandInGL.draws;
        SpriteBatch.begin();
        gl.setPaint(0x11223344);
        // In GL mode fillRect only queues a quad: nothing is drawn until end(), and the pixel
        // buffer stays untouched.
        gl.fillRect(10, 10, 5, 5);
        assertEquals(draws, StandInGL.draws);
        SpriteBatch.end();
        assertEquals(draws + 1, StandInGL.draws);
        assertEquals(0, gl.buffer.pixels[10 * 480 + 10]);
    }

    @Test
    public void spriteBatchFlushesOnAColourOrModeChangeAndWhenFull() {
        PixelCanvas gl = new PixelCanvas(TextureImage.create(480, 320));
        gl.glMode = true;
        SpriteBatch.begin();
        int draws = StandInGL.draws;
        // Three sprites with the same colour and mode stay queued.
        for (int i = 0; i < 3; i++)
            SpriteBatch.addSpriteIfVisible(gl, i, 0, 4, 4, 0xff0000ff, 68);
        assertEquals(draws, StandInGL.draws);
        // A new colour flushes the queued sprites, and a new mode (64 after 68) flushes again.
        SpriteBatch.addSpriteIfVisible(gl, 0, 10, 4, 4, 0x00ff00ff, 68);
        assertEquals(draws + 1, StandInGL.draws);
        SpriteBatch.addSpriteIfVisible(gl, 0, 20, 4, 4, 0x00ff00ff, 64);
        assertEquals(draws + 2, StandInGL.draws);
        // One sprite is already queued, so 127 more make 128 with no flush, and the next one
        // triggers a flush because the batch is full.
        for (int i = 0; i < 127; i++)
            SpriteBatch.addSpriteIfVisible(gl, i, 30, 4, 4, 0x00ff00ff, 64);
        assertEquals(draws + 2, StandInGL.draws);
        SpriteBatch.addSpriteIfVisible(gl, 0, 40, 4, 4, 0x00ff00ff, 64);
        assertEquals(draws + 3, StandInGL.draws);
        // This sprite lies past the 480 x 320 screen set in @Before.
        SpriteBatch.addSpriteIfVisible(gl, 500, 500, 4, 4, 0x00ff00ff, 64);
        int first = TextureManager.createTexture(new int[4], 2, 2);
        int second = TextureManager.createTexture(new int[4], 2, 2);
        // Each texture change flushes what is queued, and end() flushes what the last advance
        // added.
        SpriteBatch.setTextureMode(first, 64);
        assertEquals(draws + 4, StandInGL.draws);
        SpriteBatch.advance();
        SpriteBatch.setTextureMode(second, 64);
        assertEquals(draws + 5, StandInGL.draws);
        SpriteBatch.advance();
        SpriteBatch.end();
        assertEquals(draws + 6, StandInGL.draws);
    }

    @Test
    public void decodeReadsRgbaClampsSizesAndStopsAtShortData() {
        byte[] data = {(byte) 0xd0, 0x07, 1, 0, 0, 1, 2, 3, 4, 5, 6, 7, (byte) 0xff, 8, 9, 10, (byte) 0x80};
        // The width is expected to be clamped to 32. Each pixel is four data bytes taken in order
        // as one RGBA int, and pixel 3 stays 0 because the data runs out there.
        TextureImage image = TextureImage.decode(data, 0, data.length);
        assertEquals(32, image.width);
        assertEquals(1, image.height);
        assertEquals(0x01020304, image.pixels[0]);
        assertEquals(0x08090a80, image.pixels[2]);
        assertEquals(0, image.pixels[3]);
        assertTrue(image.hasAlpha);
        // Every alpha byte here is 0xff, so hasAlpha stays false.
        TextureImage opaque = TextureImage.decode(new byte[] {1, 0, 1, 0, 0, 1, 2, 3, (byte) 0xff}, 0, 9);
        assertFalse(opaque.hasAlpha);
    }

    @Test
    public void fromArrayAndReadPixelsRoundTripAndRotatedDrawsMirror() {
        int[] argb = {0x80aa2233, 0xff445566, 0x00000000, 0x7fffffff};
        // fromArray moves alpha from the top byte to the low byte, so 0x80aa2233 becomes
        // 0xaa223380, and readPixels moves it back.
        TextureImage image = TextureImage.fromArray(argb, 2, 2, true);
        assertEquals(0xaa223380, image.pixels[0]);
        assertTrue(image.hasAlpha);
        int[] back = new int[4];
        image.readPixels(back, 0, 2, 0, 0, 2, 2);
        assertArrayEquals(argb, back);
        TextureImage row = TextureImage.fromArray(new int[] {0xff0000ff, 0xff00ff00}, 2, 1, false);
        row.hasAlpha = false;
        row.setClip(0, 0, 2, 1);
        TextureImage target = TextureImage.create(2, 1);
        // Transform 2 mirrors across, so the two pixels of the row swap places.
        row.drawRotatedTo(target, 0, 0, 2);
        assertEquals(row.pixels[1], target.pixels[0]);
        assertEquals(row.pixels[0], target.pixels[1]);
        // red 200 at alpha 128 over red 100: (200 * 128 + 100 * 127) >> 8
        TextureImage over = TextureImage.fromArray(new int[] {0x80c86432}, 1, 1, true);
        over.setClip(0, 0, 1, 1);
        TextureImage under = TextureImage.fromArray(new int[] {0xff643219}, 1, 1, false);
        over.drawTo(under, 0, 0);
        // (200 * 128 + 100 * 127) = 38300, and 38300 >> 8 = 149. Green follows the same rule:
        // (12800 + 6350) >> 8 = 74.
        assertEquals(149, under.pixels[0] >>> 24);
        assertEquals((100 * 128 + 50 * 127) >> 8, under.pixels[0] >>> 16 & 0xff);
        TextureImage turned = TextureImage.fromArray(new int[] {0xff643219}, 1, 1, false);
        // drawRotatedTo blends with the same weights as drawTo.
        over.drawRotatedTo(turned, 0, 0, 2);
        assertEquals(149, turned.pixels[0] >>> 24);
    }

    @Test
    public void textureSlotsAreReusedAfterTheDeleteQueueFlushesAndRunOut() {
        // Slots are handed out in order, so the second texture follows the first.
        int first = TextureManager.createTexture(new int[4], 2, 2);
        int second = TextureManager.createTexture(new int[4], 2, 2);
        assertEquals(first + 1, second);
        int uploads = StandInGL.uploads;
        TextureManager.queueDelete(first);
        // -1 is ignored, so only one delete is queued.
        TextureManager.queueDelete(-1);
        assertEquals(1, TextureManager.numDeletedTextures);
        // Until flushDeleted runs, the freed slot is not reused, and the next slot after second
        // comes back.
        assertEquals(second + 1, TextureManager.createTexture(new int[4], 2, 2));
        TextureManager.flushDeleted();
        // After the flush, first's slot is reused. Each create counted here uploaded once, two in
        // all.
        assertEquals(first, TextureManager.createTexture(new int[4], 2, 2));
        assertEquals(uploads + 2, StandInGL.uploads);
        TextureImage image = TextureImage.create(2, 2);
        // A compressed upload records its 2 x 2 size under the image's own texture id.
        image.uploadCompressed(new byte[4 + 16], 4, 16);
        assertEquals(2, TextureManager.m_iWidth[image.glTextureId]);
        assertEquals(2, TextureManager.m_iHeight[image.glTextureId]);
        // an upload binds its own texture, so binding the first again has to reach GL
        TextureManager.bindTexture(first);
        TextureManager.createTexture(new int[4], 2, 2);
        TextureManager.bindTexture(first);
        GLContext.gl.glEnable(GL11.GL_TEXTURE_2D);
        GLContext.gl.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        StandInGL.egl().eglSwapBuffers(null, null);
        // One draw recorded for first's GL name shows that the second bind reached GL.
        assertEquals(Integer.valueOf(1), StandInGL.lastDrawsByTexture.get(TextureManager.s_iGlTextures[first]));
        // Claiming cleared slots until none are left fills all MAX_CUSTOM_TEXTURES, after which
        // both createTexture and loadTexture return -1.
        while (TextureManager.findFirstClearedSlot() >= 0) { }
        assertEquals(-1, TextureManager.findFirstClearedSlot());
        assertEquals(TextureManager.MAX_CUSTOM_TEXTURES, TextureManager.totalTextures);
        assertEquals(-1, TextureManager.createTexture(new int[4], 2, 2));
        assertEquals(-1, TextureManager.loadTexture(new byte[16], 2, 2));
    }
}
