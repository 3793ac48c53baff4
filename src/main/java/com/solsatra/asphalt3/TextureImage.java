/*
 * Keeps a software image as one int per pixel, with colour in the upper three bytes and alpha in
 * the low byte, plus a clip rectangle that limits the source area drawTo and drawRotatedTo copy.
 * decode, fromArray and writePixels fill that layout, and readPixels converts back to ARGB.
 * Drawing blends by the low-byte alpha when hasAlpha is set; otherwise it copies every clipped
 * pixel whose low byte is nonzero. reupload and uploadCompressed replace the GL texture id after
 * queueing the old one for deletion.
 */
package com.solsatra.asphalt3;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

public final class TextureImage
{
    public int height;
    public int width;

    public int[] pixels;

    public PixelCanvas renderer;

    public int glTextureId;

    public int clipX, clipY, clipWidth, clipHeight;

    private static byte[] scratchBytes = new byte[1024*600];
    private static int[] scratchPixels = new int[1024*150];
    public boolean hasAlpha;

    // Maps a position inside the clip rectangle to a pixel index for one of the eight flip/rotate modes
    private  final int pixelIndex(int x, int y, int mode) {
		int index;
        // x and y arrive already offset by the clip origin, and the flipped modes mirror inside
        // the clip: mode 2 with clipX 0 and clipWidth 8 sends x 0 to column 7. Modes 4 to 7 swap
        // the roles of x and y, and any mode above 7 behaves like mode 0.
        switch (mode) {
            case 0:
                index = width * y + x;
                break;

            case 1:
                index = (clipY + clipHeight - y - 1) * width + x;
                break;

            case 2:
                index = (clipX + clipWidth - x - 1) + (width * y);
                break;

            case 3:
                index = (clipX + clipWidth - x - 1) + ((clipY + clipHeight - y - 1) * width);
                break;

            case 4:
                index = (clipY + clipHeight - y - 1) + ((clipX + clipWidth - x - 1) * width);
                break;

            case 5:
                index = ((clipX + clipWidth - x - 1) * width) + y;
                break;

            case 6:
                index = (clipY + clipHeight - y - 1) + (width * x);
                break;

            case 7:
                index = (width * x) + y;
                break;

            default:
                index = width * y + x;
                break;
        }
        
        return index;
    }

    public TextureImage(int width, int height)
    {
        pixels = new int[width * height];
        this.width = width;
        this.height = height;
        
        hasAlpha = false;

        renderer = new PixelCanvas(this);
        
        glTextureId = -1;

        resetClip();
    }
    
    public static TextureImage create(int width, int height)
    {
        return new TextureImage(width, height);
    }

    /// Decodes an image from a 5-byte header (width, height, flags) followed by 4 bytes per pixel
    public static TextureImage decode(byte[] data, int offset, int len)
    {
        // Width and height are little-endian 16-bit values, and one above 1024 becomes 32: header
        // bytes 0x00 0x08 give 2048, which falls back to 32.
        int w = (data[offset + 0] & 0xFF) | (data[offset + 1] & 0xFF) << 8, h = (data[offset + 2] & 0xFF) | (data[offset + 3] & 0xFF) << 8;
        if (w < 0 || w > 1024) w = 32;
        if (h < 0 || h > 1024) h = 32;
        
        int flags = data[offset + 4] & 0xFF;
        
        int v = offset + 5;
        // Needs offset + 5 + 4 × w × h bytes, so a 2 by 2 image read from offset 0 needs 21.
        int count = w * h;

        TextureImage timg = TextureImage.create(w, h);

        for(int i = 0; i < count; ) {
            try {
                int r, g, b;
                int a;
                a = data[v] & 0xFF;
                v++;
                r = data[v] & 0xFF;
                v++;
                g = data[v] & 0xFF;
                v++;
                b = data[v] & 0xFF;
                v++;

                if(!timg.hasAlpha && (b > 0 && b < 255)) {
                    timg.hasAlpha = true;
                }

                // The four bytes are packed high to low in read order, so the fourth byte fills
                // the low alpha byte that the hasAlpha check above tests for values 1 to 254.
                timg.pixels[i] = b << 0 | r << 16 | g << 8 | a << 24;
                
                // len is compared with the absolute read position, so it acts as an end index into
                // data. The break comes after the store, so that pixel is kept and later ones stay
                // 0.
                if(v >= len) break;
                i++;
            } catch(Exception e) {
                // A read past the end of data ends up here, and the partly decoded image is still
                // returned.
                GLContext.logException(e);
                break;
            }
        }
        return timg;
    }

    public static TextureImage fromArray(int[] array, int w, int h, boolean processAlpha) {

        TextureImage timg = new TextureImage(w, h);
        int v = 0;
        for(int y = 0; y < h; y++) {
            int i = y * timg.width;
            for(int x = 0; x < w; x++) {
                int alpha = (array[v] >>> 24) & 0xff;
                if(!timg.hasAlpha && (alpha > 0 && alpha < 255)) {
                    timg.hasAlpha = true;
                }
                // Moves the ARGB alpha to the low byte and the colour up one byte, so 0x80FF0000
                // becomes 0xFF000080; hasAlpha is set by any alpha from 1 to 254.
                timg.pixels[i] = (alpha << 0) | (array[v] << 8);
                v++;
                i++;
            }
        }
        return timg;
    }

    public void release() {
        TextureManager.queueDelete(glTextureId);
        this.pixels = null;
    }

    public void setClip(int x, int y, int w, int h)
    {
        // Clips the rectangle to the image: setClip(-5, 0, 20, 10) on a 10-wide image first
        // becomes x 0, width 15, then width 10.
        if(x < 0)
        {
            w += x;
            x = 0;
        }

        if(y < 0)
        {
            h += y;
            y = 0;
        }

        if(x + w > width)
        {
            w = width - x;
        }

        if(y + h > height)
        {
            h = height - y;
        }

        // A width that is still negative after clamping collapses the clip to an empty rectangle
        // at the origin.
        if((w < 0) || (y < 0))
        {
            h = 0;
            w = 0;
            y = 0;
            x = 0;
        }

        this.clipX = x;
        this.clipY = y;
        this.clipWidth = w;
        this.clipHeight = h;
    }

    public void uploadBitmap(Bitmap bmp) {
        // Replaces the existing texture's contents from its origin with the bitmap, so the bitmap
        // must fit inside that texture.
        TextureManager.bindTexture(this.glTextureId);
        GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bmp, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE);
    }

    public void drawTo(TextureImage target, int x, int y)
    {
        // Copies the source clip to (x, y) with no bounds checks, so that rectangle must lie
        // inside target. Each colour byte becomes (source × a + target × (255 − a)) >> 8, where a
        // is the source's low byte. For a 255 source byte, a = 255 gives 254; a = 0 leaves roughly
        // the target value.
        if(this.hasAlpha) {
            for(int dy = y; dy < y + this.clipHeight; dy++) {
                int targetOffset = target.width * dy + x;
                int sourceOffset = this.clipX + (dy - y + this.clipY) * this.width;
                for(int dx = x; dx < x + this.clipWidth; dx++) {

                    // Blend the source over the target using the source's low-byte alpha
                    int tbRbAlpha = this.pixels[sourceOffset] >>> 0 & 255;
                    int sbRbAlpha = 255 - tbRbAlpha;
                    int targetPixel = target.pixels[targetOffset];
                    target.pixels[targetOffset] = (((this.pixels[sourceOffset] >>> 24) * tbRbAlpha + (targetPixel >>> 24) * sbRbAlpha) >> 8) << 24;
                    target.pixels[targetOffset] |= ((255) << 16) & (((this.pixels[sourceOffset] & ((255) << 16)) * tbRbAlpha + (targetPixel & ((255) << 16)) * sbRbAlpha) >> 8);
                    target.pixels[targetOffset] |= ((255) << 8) & (((this.pixels[sourceOffset] & ((255) << 8)) * tbRbAlpha + (targetPixel & ((255) << 8)) * sbRbAlpha) >> 8);
                    // The blended pixel's low byte is always 255, so the result is opaque.
                    target.pixels[targetOffset] |= 0xFF;

                    targetOffset++;
                    sourceOffset++;
                }
            }
        } else {
            for(int dy = y; dy < y + this.clipHeight; dy++) {
                int targetOffset = target.width * dy + x;
                int sourceOffset = this.clipX + (dy - y + this.clipY) * this.width;
                for(int dx = x; dx < x + this.clipWidth; dx++) {

                    // Without partial alpha, a pixel with a nonzero low byte is copied whole, and
                    // pixels with alpha 0 leave the target untouched.
                    if((this.pixels[sourceOffset] & 0xFF) != 0)
                        target.pixels[targetOffset] = this.pixels[sourceOffset];

                    targetOffset++;
                    sourceOffset++;
                }
            }
        }
    }

    /**
     * Same blending and copy rules as drawTo, but each source pixel is looked up through
     * pixelIndex with rotation as the mode, so the clip is read flipped or transposed.
     */
    public void drawRotatedTo(TextureImage target, int x, int y, int rotation) {
        if(this.hasAlpha) {
            for(int dy = y; dy < y + this.clipHeight; dy++) {

                int targetOffset = target.width * dy + x;

                for(int dx = x; dx < x + this.clipWidth; dx++) {
                    int offset2 = pixelIndex(dx - x + this.clipX, dy - y + this.clipY, rotation);

                    int tbRbAlpha = this.pixels[offset2] >>> 0 & 255;
                    int sbRbAlpha = 255 - tbRbAlpha;
                    int targetPixel = target.pixels[targetOffset];
                    target.pixels[targetOffset] = (((this.pixels[offset2] >>> 24) * tbRbAlpha + (targetPixel >>> 24) * sbRbAlpha) >> 8) << 24;
                    target.pixels[targetOffset] |= ((255) << 16) & (((this.pixels[offset2] & ((255) << 16)) * tbRbAlpha + (targetPixel & ((255) << 16)) * sbRbAlpha) >> 8);
                    target.pixels[targetOffset] |= ((255) << 8) & (((this.pixels[offset2] & ((255) << 8)) * tbRbAlpha + (targetPixel & ((255) << 8)) * sbRbAlpha) >> 8);
                    target.pixels[targetOffset] |= 0xFF;

                    targetOffset++;
                }
            }
        } else {
            for(int dy = y; dy < y + this.clipHeight; dy++) {
                int targetOffset = target.width * dy + x;
                for(int dx = x; dx < x + this.clipWidth; dx++) {
                    int offset2 = pixelIndex(dx - x + this.clipX, dy - y + this.clipY, rotation);
                    if((this.pixels[offset2] & 0xFF) != 0)
                        target.pixels[targetOffset] = this.pixels[offset2];
                    targetOffset++;
                }
            }
        }
    }

    public void readPixels(int[] targetArray, int offset, int pitch, int x, int y, int w, int h) {
        for (int dx = x; dx < x + w; dx++) {
            for(int dy = y; dy < y + h; dy++) {
                // Converts back to ARGB, so 0xFF000080 becomes 0x80FF0000. pitch is the row stride
                // of targetArray and offset is its start.
                targetArray[(dx - x) + ((dy - y) * pitch) + offset] = (this.pixels[(width * dy) + dx] >> 0 & 0xFF) << 24 | (this.pixels[(width * dy) + dx] >>> 8);
            }
        }
    }

    /**
     * source is read as ARGB and stored with alpha in the low byte.
     */
    public void writePixels(int[] source, int offset, int pitch, int x, int y, int w, int h, boolean processAlpha) {

        for(int dy = y; dy < y + h; dy++)
        {
            int targetOffset = (dy * width) + x;
            int sourceOffset = ((dy - y) * pitch) + offset;

            for(int dx = x; dx < x + w; dx++)
            {
                int a = (source[sourceOffset] >>> 24) & 255;
                // Source pixels with alpha 0 are skipped, so the image keeps what it already holds
                // there.
                if(a != 0)
                {
                    this.pixels[targetOffset] = (source[sourceOffset] << 8) | (a << 0);
                }
                targetOffset++;
                sourceOffset++;
            }
        }
    }

    /**
     * Zeroed pixels have alpha 0, so the non-blending draw path skips them.
     */
    public void clear()
    {
        for(int idx = 0; idx < pixels.length; idx++)
        {
            pixels[idx] = 0;
        }
    }

    public void reupload() {
        TextureManager.queueDelete(glTextureId);
        glTextureId = TextureManager.createTexture(pixels, width, height);
    }
    
    /**
     * Copies the whole image, ignoring the clip and alpha, with its top-left at (x, y) in dst; dst
     * must be large enough to hold it.
     */
    public void copyTo(TextureImage dst, int x, int y)
    {
        for(int dy = y; dy < y + height; dy++)
        {
            int targetOffset = dst.width * dy + x;
            int sourceOffset = (dy - y) * width;

            for(int dx = x; dx < x + width; dx++)
            {
                dst.pixels[targetOffset] = this.pixels[sourceOffset];
                targetOffset++;
                sourceOffset++;
            }
        }
    }

    public void uploadCompressed(byte[] data, int dataOffset, int dataLen)
    {
        TextureManager.queueDelete(glTextureId);

        // Only the bytes from dataOffset up to dataOffset + dataLen are passed on, together with
        // this image's size.
        glTextureId = TextureManager.loadTexture(java.util.Arrays.copyOfRange(data, dataOffset, dataOffset + dataLen), width, height);
    }

    public PixelCanvas getRenderer()
    {
        return renderer;
    }

    public int getHeight()
    {
        return height;
    }

    public int getWidth()
    {
        return width;
    }
    
    public void resetClip() {
        clipX = 0;
        clipY = 0;
        clipWidth = width;
        clipHeight = height;
    }
}
