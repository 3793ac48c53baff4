/*
 * Stand-in for the device's EGL context (android-all's loads native GL): its GL is the stand-in
 * GL of StandInGL. EGL10.EGL_NO_CONTEXT is one of these too.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.StandInGL;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {

    long mEGLContext;

    public EGLContextImpl(long context) {
        mEGLContext = context;
    }

    @Override
    public GL getGL() {
        return StandInGL.gl();
    }
}
