package jp.quatenex.linecamera.android.shooting.record.video.encoder;

import com.linecorp.b612.android.filter.oasis.filter.FilterOasisScreenDisplayFilter;

import java.nio.FloatBuffer;

/**
 * Records what the camera renderer shows. The renderer calls these on its GL thread: start once a
 * clip begins, process for every drawn frame (videoTime in ms from the clip's start), end when the
 * clip stops.
 */
public interface ScreenEncoder {

    void startVideoEncoding(WindowSurface displaySurface, int videoStrideWidth, int videoStrideHeight);

    void processVideoEncoding(int textureId, FilterOasisScreenDisplayFilter screenDisplay,
            FloatBuffer videoCubeBuffer, FloatBuffer videoTextureBuffer, long videoTime);

    void endVideoEncoding();
}
