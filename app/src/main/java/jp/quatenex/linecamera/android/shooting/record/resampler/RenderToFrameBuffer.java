package jp.quatenex.linecamera.android.shooting.record.resampler;

/**
 * The framebuffer that MovieCollager composes the decoders' output textures into. GL is not
 * rebuilt here: it draws as RenderCopy does.
 */
public class RenderToFrameBuffer extends RenderCopy {

    public RenderToFrameBuffer(int bufferWidth, int bufferHeight) {
        super(bufferWidth, bufferHeight);
    }
}
