package jp.quatenex.linecamera.android.shooting.record.video.encoder;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * An EGL pbuffer surface, for a current context with nothing shown.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class OffscreenSurface extends EglSurfaceBase {

    public OffscreenSurface(EglCore eglCore, int width, int height) {
        super(eglCore);
        mEGLSurface = eglCore.createOffscreenSurface(width, height);
    }
}
