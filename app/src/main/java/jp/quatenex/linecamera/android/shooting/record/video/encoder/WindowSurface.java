package jp.quatenex.linecamera.android.shooting.record.video.encoder;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.os.Build;
import android.view.Surface;

/**
 * An EGL window surface on an Android Surface, such as the display or an encoder's input.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class WindowSurface extends EglSurfaceBase {
    private Surface mSurface;
    private final boolean mReleaseSurface;

    /**
     * With releaseSurface, release() also releases the Surface.
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        mEGLSurface = eglCore.createWindowSurface(surface);
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    private WindowSurface(EglCore eglCore) {
        super(eglCore);
        mReleaseSurface = false;
    }

    /**
     * The window surface current on the calling thread, with its context (such as a
     * GLSurfaceView's, which stays its owner's: this one is not released).
     */
    public static WindowSurface current() {
        WindowSurface display = new WindowSurface(EglCore.current());
        display.mEGLSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        return display;
    }

    public EglCore getEglCore() {
        return mEglCore;
    }

    /** Sends the drawn frame to the Surface; false when that failed. */
    public boolean swapBuffers() {
        return mEglCore.swapBuffers(mEGLSurface);
    }

    public void setPresentationTime(long nsecs) {
        mEglCore.setPresentationTime(mEGLSurface, nsecs);
    }

    public void release() {
        releaseEglSurface();
        if (mSurface != null) {
            if (mReleaseSurface) {
                mSurface.release();
            }
            mSurface = null;
        }
    }
}
