package jp.quatenex.linecamera.android.shooting.record.resampler;

import android.annotation.TargetApi;
import android.opengl.EGL14;

import com.linecorp.b612.android.filter.oasis.utils.Size;

import java.io.IOException;

import jp.quatenex.linecamera.android.shooting.record.video.encoder.EglCore;
import jp.quatenex.linecamera.android.shooting.record.video.encoder.VideoEncoderCore;
import jp.quatenex.linecamera.android.shooting.record.video.encoder.WindowSurface;

/**
 * Encodes what is drawn onto its surface into saveFile (H.264 in MP4; mimeType must be
 * video/avc). The surface's context shares the context that is current on the drawing thread when
 * firstTimeSetup runs, so that thread's textures can be drawn onto it.
 */
@TargetApi(18)
public class MovieEncoder {
    private final String saveFile;
    private final Size surfaceSize;
    private final int fps;
    private final int bitrate;
    private final int iFrameInterval;

    private VideoEncoderCore encoderCore;
    private EglCore eglCore;
    private WindowSurface inputSurface;

    public MovieEncoder(String saveFile, String mimeType, int width, int height, int fps, int bitrate, int iFrameInterval) {
        this.saveFile = saveFile;
        this.surfaceSize = new Size(width, height);
        this.fps = fps;
        this.bitrate = bitrate;
        this.iFrameInterval = iFrameInterval;
    }

    public void prepareEncoder() throws IOException {
        encoderCore = new VideoEncoderCore(surfaceSize.width, surfaceSize.height, fps, bitrate, iFrameInterval, saveFile);
    }

    public Size getSurfaceSize() {
        return surfaceSize;
    }

    /**
     * True only on the first call, which makes the encoder's EGL surface; call it on the drawing
     * thread.
     */
    public boolean firstTimeSetup() {
        if (inputSurface != null) {
            return false;
        }
        eglCore = new EglCore(EGL14.eglGetCurrentContext(), EglCore.FLAG_RECORDABLE);
        inputSurface = new WindowSurface(eglCore, encoderCore.getInputSurface(), true);
        return true;
    }

    public void makeCurrent() {
        inputSurface.makeCurrent();
    }

    /**
     * Hands the drawn frame to the encoder at timeMs, after writing what the encoder has ready.
     */
    public void swapBuffers(long timeMs) {
        encoderCore.drainEncoder(false);
        inputSurface.setPresentationTime(timeMs * 1000 * 1000);
        inputSurface.swapBuffers();
    }

    /** Writes the rest and closes the file; a second call does nothing. */
    public void stop() {
        if (encoderCore == null) {
            return;
        }
        encoderCore.drainEncoder(true);
        encoderCore.release();
        encoderCore = null;
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
            eglCore.release();
        }
    }
}
