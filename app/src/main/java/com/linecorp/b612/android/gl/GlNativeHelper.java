/*
 * Loads two native libraries, the runtime first, when the class initializes, then declares a
 * native pixel read that writes to a raw address.
 */
package com.linecorp.b612.android.gl;

public class GlNativeHelper {
    static {
        System.loadLibrary("stlport_shared");
        System.loadLibrary("b612_glnativehelper");
    }

    /**
     * Native 방식으로 Rgba 읽어오기
     */
    native public void glReadPixels(int x, int y, int width, int height, int format, int type, long pixels);
}
