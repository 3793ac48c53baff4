/*
 * Wraps one GL texture that TextureManager creates from a PixelBuffer's pixels. It also keeps env,
 * blend, wrap and filter settings, which are stored here but not applied. release and reload pass
 * the current handle to TextureManager.queueDelete instead of deleting it directly.
 */
package com.solsatra.asphalt3;

import javax.microedition.khronos.opengles.GL10;

public class GlTexture extends Transformable
{
    public int envMode = GL10.GL_MODULATE;
    public int blendMode = 210;
    public int blendFunc = 208;
    public int wrapS = GL10.GL_REPEAT;
    public int wrapT = GL10.GL_REPEAT;
    public int minFilter = GL10.GL_NEAREST;

    int glHandle;

    public GlTexture(PixelBuffer pixBuf)
    {
        position = null;
        GLContext.gl.glEnable(GL10.GL_TEXTURE_2D);
        glHandle = TextureManager.createTexture(pixBuf.pixels, pixBuf.width, pixBuf.height);
    }

    protected void release()
    {
        TextureManager.queueDelete(glHandle);
    }

    public void setEnvMode(int mode)
    {
        envMode = mode;
    }

    /**
     * The first argument becomes blendFunc and the second becomes blendMode.
     */
    public void setBlend(int srcAlpha, int oneMinusSrcAlpha)
    {
        blendFunc = srcAlpha;
        blendMode = oneMinusSrcAlpha;
    }

    /**
     * A null buffer leaves the current handle in place.
     */
    public void reload(PixelBuffer tex) {
        if (tex != null) {
            TextureManager.queueDelete(glHandle);
            GLContext.gl.glEnable(GL10.GL_TEXTURE_2D);
            glHandle = TextureManager.createTexture(tex.pixels, tex.width, tex.height);
        }
    }

    public int getHandle() {
        return glHandle;
    }

    public void setWrap(int wrapS, int wrapT)
    {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }
}
