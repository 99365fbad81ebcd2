package jp.quatenex.linecamera.android.shooting.record.resampler;

import android.opengl.GLES11Ext;

/**
 * A framebuffer that SurfaceTexture frames are drawn into (their GL_TEXTURE_EXTERNAL_OES textures,
 * with the SurfaceTexture's transform): the decoders' output in MovieCollager, the camera preview
 * in the camera's frame loop.
 */
public class RenderToFrameBuffer extends RenderCopy {

    public RenderToFrameBuffer(int bufferWidth, int bufferHeight) {
        super(bufferWidth, bufferHeight, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }
}
