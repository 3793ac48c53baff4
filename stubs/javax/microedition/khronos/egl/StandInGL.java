/*
 * Stand-in for the device's EGL and OpenGL ES 1.x: nothing runs on a GPU. EGL hands out plain
 * displays, configs, contexts and surfaces and counts swapped frames; GL hands out texture names
 * and counts texture uploads, draw calls and triangles, so that runs and tests can read what the
 * game drew. Every other call does nothing and answers zero or false.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import com.google.android.gles_jni.EGLContextImpl;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public final class StandInGL {

    public static volatile int frames;
    public static volatile int uploads;
    public static volatile int textureNames;
    /** Draw calls and triangles of the frame being drawn, and of the last frame swapped. */
    public static volatile int draws, triangles, lastDraws, lastTriangles;
    /** Draw calls of the last frame swapped, by the texture name bound (0: texturing off). */
    public static volatile Map<Integer, Integer> lastDrawsByTexture = new HashMap<>();
    private static Map<Integer, Integer> drawsByTexture = new HashMap<>();
    private static int boundTexture;
    private static boolean texturing;

    private static EGL10 egl;
    private static GL gl;

    public static synchronized EGL10 egl() {
        if (egl == null) {
            egl = (EGL10) Proxy.newProxyInstance(StandInGL.class.getClassLoader(), new Class<?>[] {EGL10.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "eglGetDisplay":
                                return new EGLDisplay() { };
                            // Attributes are ignored, so one config is always returned and the
                            // count is set to 1, whereas EGL returns only the configs that match
                            // the attribute list.
                            case "eglChooseConfig":
                                ((EGLConfig[]) args[2])[0] = new EGLConfig() { };
                                ((int[]) args[4])[0] = 1;
                                return true;
                            case "eglCreateContext":
                                return new EGLContextImpl(1);
                            case "eglCreateWindowSurface":
                                return new EGLSurface() { };
                            // Nothing is shown on a swap, unlike EGL, which posts the back buffer;
                            // here the swap only moves the frame's counters into the last-frame
                            // fields.
                            case "eglSwapBuffers":
                                lastDraws = draws;
                                lastTriangles = triangles;
                                lastDrawsByTexture = drawsByTexture;
                                drawsByTexture = new HashMap<>();
                                draws = triangles = 0;
                                frames++;
                                return true;
                            default:
                                return defaultFor(method.getReturnType());
                        }
                    });
        }
        return egl;
    }

    public static synchronized GL gl() {
        if (gl == null) {
            gl = (GL) Proxy.newProxyInstance(StandInGL.class.getClassLoader(),
                    new Class<?>[] {GL10.class, GL10Ext.class, GL11.class, GL11Ext.class, GL11ExtensionPack.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "glGenTextures":
                                int[] names = (int[]) args[1];
                                for (int i = 0; i < (Integer) args[0]; i++)
                                    names[(Integer) args[2] + i] = ++textureNames;
                                return null;
                            case "glBindTexture":
                                boundTexture = (Integer) args[1];
                                return null;
                            case "glEnable":
                            case "glDisable":
                                if ((Integer) args[0] == GL10.GL_TEXTURE_2D)
                                    texturing = method.getName().equals("glEnable");
                                return null;
                            case "glTexImage2D":
                                uploads++;
                                return null;
                            case "glDrawElements":
                            case "glDrawArrays":
                                int mode = (Integer) args[0];
                                int count = (Integer) args[method.getName().equals("glDrawArrays") ? 2 : 1];
                                draws++;
                                drawsByTexture.merge(texturing ? boundTexture : 0, 1, Integer::sum);
                                triangles += mode == GL10.GL_TRIANGLES ? count / 3 : mode == GL10.GL_TRIANGLE_STRIP ? Math.max(0, count - 2) : 0;
                                return null;
                            default:
                                return defaultFor(method.getReturnType());
                        }
                    });
        }
        return gl;
    }

    /**
     * Every boolean call answers true and every String call answers null, so glIsTexture or
     * eglMakeCurrent succeed whatever the state and glGetString gives no text, unlike OpenGL ES.
     */
    private static Object defaultFor(Class<?> type) {
        if (type == boolean.class)
            return true;
        if (type == int.class)
            return 0;
        if (type == float.class)
            return 0f;
        if (type == long.class)
            return 0L;
        return null;
    }
}
