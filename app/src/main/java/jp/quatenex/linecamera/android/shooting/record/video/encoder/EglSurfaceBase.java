package jp.quatenex.linecamera.android.shooting.record.video.encoder;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.os.Build;

/**
 * An EGL surface of an EglCore.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class EglSurfaceBase {
    protected final EglCore mEglCore;
    protected EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

    protected EglSurfaceBase(EglCore eglCore) {
        mEglCore = eglCore;
    }

    /** Makes this surface and its core's context current on the calling thread. */
    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    public void releaseEglSurface() {
        mEglCore.releaseSurface(mEGLSurface);
        mEGLSurface = EGL14.EGL_NO_SURFACE;
    }
}
