package jp.quatenex.linecamera.android.shooting.record.resampler;

/**
 * Where MovieCollager sends each composed frame: an encoder, or PNG files.
 */
public interface RendererInterface {

    /** input holds the composed frame; timeMs is its time in the output. */
    void draw(RenderCopy input, long timeMs);

    void stop();
}
