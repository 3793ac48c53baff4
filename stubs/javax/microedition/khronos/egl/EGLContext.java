/*
 * Stand-in for the device's EGL entry point, compiled onto the test class path ahead of
 * android-all, whose EGLContext loads native EGL that Robolectric lacks. getEGL hands out the
 * stand-in EGL10 of StandInGL.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {

    public static EGL getEGL() {
        return StandInGL.egl();
    }

    public abstract GL getGL();
}
