package jp.quatenex.linecamera.android.shooting.record.video.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * One encoded buffer of AvcSurfaceEncoder with its buffer info and the output format at that time.
 * encodedData belongs to the codec and is valid only during onNext.
 */
public class EncodingInfo {
    public final ByteBuffer encodedData;
    public final MediaCodec.BufferInfo bufferInfo;
    public final MediaFormat format;

    public EncodingInfo(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo, MediaFormat format) {
        this.encodedData = encodedData;
        this.bufferInfo = bufferInfo;
        this.format = format;
    }

    /** The codec's last buffer (end of stream). */
    public boolean isEnd() {
        return (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }
}
