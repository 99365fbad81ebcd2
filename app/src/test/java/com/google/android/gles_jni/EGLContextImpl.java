// Test stand-in for Android's EGLContextImpl, which makes a native GLImpl (whose library
// Robolectric lacks) for getGL(): the EGL10 constants (EGL_NO_CONTEXT) and the EGLImpl stand-in's
// contexts are made without it. See EGLImpl.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
