/*
 * Stand-in for the device around the game: it launches the activity under Robolectric and plays
 * the system's part (the surface created and sized 480x320, window focus, input, lifecycle steps).
 * The start (GameStart) and the tests drive the game through it.
 */
package com.solsatra.asphalt3;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.StandInGL;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class GameHost {

    public final ActivityController<Asphalt3> controller;
    public final Asphalt3 activity;

    /** Launches the activity, then gives it its surface and the window focus. */
    public GameHost() {
        // a device knows its media; every source here plays for two seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        controller = Robolectric.buildActivity(Asphalt3.class).setup();
        activity = controller.get();
        GameView view = activity.glView;
        view.surfaceCreated(view.mHolder);
        view.surfaceChanged(view.mHolder, 1, 480, 320);
        view.onWindowFocusChanged(true);
    }

    public GameEngine game() {
        return GameView.renderer;
    }

    public static int frames() {
        return StandInGL.frames;
    }

    /** Waits until frame n has been swapped. */
    public void waitFrame(int n) {
        long end = System.currentTimeMillis() + 60000;
        while (StandInGL.frames < n) {
            if (System.currentTimeMillis() > end) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
                    if (e.getKey() instanceof GLRenderThread)
                        System.out.println(e.getKey().getState() + " " + java.util.Arrays.toString(e.getValue()));
                throw new IllegalStateException("no frame " + n + " within a minute; at " + StandInGL.frames);
            }
            // a real wait: SystemClock.sleep would run Robolectric's clock on, and the main looper
            // would then play whole minutes of looping music at the next idle
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }

    /** Waits for count more frames. */
    public void frames(int count) {
        waitFrame(StandInGL.frames + count);
    }

    public void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    public void key(int action, int keyCode) {
        KeyEvent event = new KeyEvent(action, keyCode);
        if (action == KeyEvent.ACTION_DOWN)
            activity.onKeyDown(keyCode, event);
        else
            activity.onKeyUp(keyCode, event);
    }

    /** A key pressed and let go. */
    public void press(int keyCode) {
        key(KeyEvent.ACTION_DOWN, keyCode);
        key(KeyEvent.ACTION_UP, keyCode);
    }

    public void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.onTouchEvent(event);
        event.recycle();
    }

    /** A tap: down and up at one place. */
    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    public void trackball(int action, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, dx, dy, 0);
        activity.onTrackballEvent(event);
        event.recycle();
    }

    /** Draw calls of the last frame with the texture of this cache entry (0 when it has none). */
    public static int drawsWith(AssetCache entry) {
        if (entry == null || entry.texture == null)
            return 0;
        Integer draws = StandInGL.lastDrawsByTexture.get(TextureManager.s_iGlTextures[entry.texture.getHandle()]);
        return draws == null ? 0 : draws;
    }

    /** Draw calls of the last frame with the texture of world-object material slot, 0 when none. */
    public static int drawsWithMaterial(int slot) {
        GlTexture texture = AssetCache.textures[0][slot];
        Integer draws = texture == null ? null : StandInGL.lastDrawsByTexture.get(TextureManager.s_iGlTextures[texture.getHandle()]);
        return draws == null ? 0 : draws;
    }

    /**
     * Pauses and stops the activity (unless it was destroyed), then ends its render thread, which
     * waits while paused.
     */
    public void end() {
        if (!activity.isDestroyed())
            controller.pause().stop();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof GLRenderThread)
                thread.interrupt();
    }
}
