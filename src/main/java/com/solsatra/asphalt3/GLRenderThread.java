/*
 * Runs an OpenGL ES render loop on its own thread for a GameView, keeping EGL display, config,
 * context and surface in fields of that host view. Lifecycle methods called from other threads
 * only set flags under this object's lock and notify, while renderLoop reads them under the same
 * lock and sleeps whenever rendering cannot proceed. A pause tears EGL down entirely, and on
 * resume EGL is rebuilt and the window surface recreated. Each surface creation republishes GL
 * handles and viewport size through GLContext statics and re-runs texture, sprite and renderer
 * setup before frames are drawn.
 */
package com.solsatra.asphalt3;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

class GLRenderThread extends Thread {
    private boolean running;
    private boolean surfaceReady;
    private boolean waiting;
    private boolean paused;
    private boolean sizeChanged = true;
    private boolean finished = false;
    final GameView host;
    private int width = 0;
    private int height = 0;
    
    GLRenderThread(final GameView hostingView, final SurfaceHolder holder) {
        this.host = hostingView;
    }
    
    /**
     * True when any of paused, surface not ready, not running or waiting holds, but finished
     * overrides all of them so a finishing thread never blocks here.
     */
    private boolean shouldWait() {
        return (this.paused || !this.surfaceReady || !this.running || this.waiting) && !this.finished;
    }
    
    /**
     * Unbinds and destroys any previous surface first so the context is never current on a
     * destroyed surface, then binds the new one. The order afterwards matters: GLContext must hold
     * the GL handles and viewport before textures, sprites and the renderer are set up against
     * them.
     */
    public GL createSurface(final SurfaceHolder holder) {
        if (this.host.eglSurface != null) {
            this.host.egl.eglMakeCurrent(this.host.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            this.host.egl.eglDestroySurface(this.host.eglDisplay, this.host.eglSurface);
        }
        this.host.eglSurface = this.host.egl.eglCreateWindowSurface(this.host.eglDisplay, this.host.eglConfig, holder, null);
        this.host.egl.eglMakeCurrent(this.host.eglDisplay, this.host.eglSurface, this.host.eglSurface, this.host.eglContext);
        final GL gl = this.host.eglContext.getGL();
        // Width and height are read here without the lock, so they reflect the latest setSize that
        // this thread can see.
        GLContext.viewportWidth = this.width;
        GLContext.viewportHeight = this.height;
        GLContext.gl = (GL11)this.host.eglContext.getGL();
        GLContext.glExt = (GL11Ext)this.host.eglContext.getGL();
        GLContext.initGL(this.width, this.height);
        Graphics3D.beginFrame();
        TextureManager.initTextures();
        Lifecycle.onStart();
        SpriteBatch.init();
        if (GameView.renderer != null) {
            GameView.renderer.onSurfaceCreated();
        }
        return gl;
    }
    
    public void renderLoop() throws InterruptedException {
        // EGL is created before the first frame; surfaceless until a size change triggers
        // createSurface.
        this.initEgl();
        while (!this.finished) {
            boolean sizeChanged;
            boolean eglLost;
            synchronized (this) {
                // the EGL context is dropped while paused and rebuilt afterwards
                if (this.paused) {
                    // Called while still holding the lock, so a pause leaves no EGL objects alive
                    // while the thread then waits in shouldWait below.
                    this.destroyEgl();
                    eglLost = true;
                }
                else {
                    eglLost = false;
                }
                if (this.finished) {
                    break;
                }
                if (this.shouldWait()) {
                    // Loop rather than a single wait, because notify is issued for several flag
                    // changes and the conditions must be re-checked after each wake.
                    while (this.shouldWait()) {
                        this.wait();
                    }
                }
                // Copied and cleared under the lock so a setSize arriving during a frame is kept
                // for the next iteration instead of lost.
                sizeChanged = this.sizeChanged;
                this.sizeChanged = false;
            }
            if (eglLost) {
                this.initEgl();
                // A rebuilt context has no surface, so surface creation is forced even without a
                // resize.
                sizeChanged = true;
            }
            if (sizeChanged) {
                this.createSurface(this.host.mHolder);
                // If an event was still pending when the surface is rebuilt, all 16 low bits of
                // eventFlags are set; the pending marker is then reset to -1 either way.
                if (GameEngine.pendingEvent != -1) {
                    GameEngine.eventFlags = 65535;
                }
                GameEngine.pendingEvent = -1;
            }
            GLContext.resetCounters();
            final long currentTimeMillis = System.currentTimeMillis();
            GameView.renderer.renderFrame();
            this.host.egl.eglSwapBuffers(this.host.eglDisplay, this.host.eglSurface);
            // Measures renderFrame plus the buffer swap, in milliseconds.
            GLContext.frameTime = System.currentTimeMillis() - currentTimeMillis;
            GLContext.endFrame();
        }
        this.destroyEgl();
    }
    
    public void setSize(final int width, final int height) {
        synchronized (this) {
            this.width = width;
            this.height = height;
            this.sizeChanged = true;
        }
    }
    
    public void setSurfaceReady(final boolean surfaceReady) {
        synchronized (this) {
            this.surfaceReady = surfaceReady;
            // Only becoming ready can let the loop continue, so a notify is sent just in that
            // case.
            if (this.surfaceReady) {
                this.notify();
            }
        }
    }
    
    public void initEgl() {
        final int[] configAttribs = { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
        this.host.egl = (EGL10)EGLContext.getEGL();
        this.host.eglDisplay = this.host.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        final int[] version = new int[2];
        this.host.egl.eglInitialize(this.host.eglDisplay, version);
        final EGLConfig[] configs = new EGLConfig[1];
        final int[] configCount = new int[1];
        this.host.egl.eglChooseConfig(this.host.eglDisplay, configAttribs, configs, 1, configCount);
        // Takes the first config matching a 16-bit depth buffer request.
        this.host.eglConfig = configs[0];
        this.host.eglContext = this.host.egl.eglCreateContext(this.host.eglDisplay, this.host.eglConfig, EGL10.EGL_NO_CONTEXT, null);
        // Cleared so createSurface does not try to destroy a surface from the previous display.
        this.host.eglSurface = null;
    }
    
    public void destroyEgl() {
        // Each part is null-checked and nulled after release, so calling this again, as renderLoop
        // does after a paused pass and at exit, does nothing.
        if (this.host.eglSurface != null) {
            this.host.egl.eglMakeCurrent(this.host.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            this.host.egl.eglDestroySurface(this.host.eglDisplay, this.host.eglSurface);
            this.host.eglSurface = null;
        }
        if (this.host.eglContext != null) {
            this.host.egl.eglDestroyContext(this.host.eglDisplay, this.host.eglContext);
            this.host.eglContext = null;
        }
        if (this.host.eglDisplay != null) {
            this.host.egl.eglTerminate(this.host.eglDisplay);
            this.host.eglDisplay = null;
        }
    }
    
    public void onStart() {
        synchronized (this) {
            this.running = true;
            this.waiting = false;
            this.notify();
        }
    }
    
    public void onStop() {
        synchronized (this) {
            this.running = false;
            this.notify();
        }
    }
    
    public void onPause() {
        synchronized (this) {
            // No notify: pausing can only make the thread wait, never wake it.
            this.paused = true;
            GameEngine.pauseRequested = true;
        }
    }
    
    public void onResume() {
        synchronized (this) {
            this.paused = false;
            this.notify();
        }
    }
    
    @Override
    public void run() {
        try {
            // A permit is held for the whole loop and returned in finally, also when an interrupt
            // during wait ends the thread.
            GameView.frameSemaphore.acquire();
            this.renderLoop();
        }
        catch (InterruptedException ex) {}
        finally {
            GameView.frameSemaphore.release();
        }
    }
}
