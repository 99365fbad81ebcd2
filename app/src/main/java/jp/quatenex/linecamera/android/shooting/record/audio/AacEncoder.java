/*
 * Encodes raw PCM audio to AAC with a MediaCodec encoder and writes it to a stream as ADTS frames,
 * with a 7-byte header before each encoded buffer. The constructor configures and starts the codec
 * from AudioRecorder's sample rate, channel count and buffer size. init must supply the output
 * stream; until then, encoded buffers are released and dropped. offerEncoder feeds input while
 * draining output, and close stops and releases the codec.
 */
package jp.quatenex.linecamera.android.shooting.record.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AacEncoder {
    private static final String MIME = "audio/mp4a-latm";
    /**
     * Wait for a free input buffer, in microseconds: 1 ms.
     */
    private static final int CODEC_WAITING_TIME_US = 1000;

    private MediaCodec mediaCodec;

    private DataOutputStream outputStream;

    public AacEncoder() throws IOException {
        mediaCodec = MediaCodec.createEncoderByType(MIME);
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(MIME, AudioRecorder.RECORDER_SAMPLE_RATE, AudioRecorder.RECORDER_CHANNELS_AS_NUMBER);
        // 128 kbit/s target bit rate. The maximum input size below matches one AudioRecord minimum
        // buffer.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, AudioRecorder.RECORDER_CHANNELS_AS_NUMBER);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AudioRecorder.MIN_AUDIO_RECORD_BUFFER);
        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
    }

    public void init(OutputStream outputStream) {
        this.outputStream = new DataOutputStream(outputStream);
    }

    public void close() throws IOException{
        mediaCodec.stop();
        mediaCodec.release();
        mediaCodec = null;
    }

    /**
     * Encodes length bytes of input starting at offset inputLen, in chunks capped at the input
     * buffer's capacity. The chunk that uses up the remaining bytes carries END_OF_STREAM. After
     * all input is queued, it drains output up to six more times, 20 ms apart, waiting for the
     * end-of-stream buffer.
     */
    public void offerEncoder(byte[] input, int inputLen, int length, long duration) throws IOException {
        boolean isOutputEnd = false;
        try {
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();

            while(length > 0) {
                int inputBufIndex = mediaCodec.dequeueInputBuffer(CODEC_WAITING_TIME_US);
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
                    ((Buffer) inputBuffer).clear();
                    int tempLen = length > inputBuffer.capacity() ? inputBuffer.capacity() : length;
                    inputBuffer.put(input, inputLen, tempLen);
                    // The timestamp is inputLen * duration / tempLen, rounded by adding half of
                    // tempLen first; the first chunk, with inputLen 0, gets 0. The flag is
                    // END_OF_STREAM only when tempLen equals the remaining length.
                    mediaCodec.queueInputBuffer(inputBufIndex, 0, tempLen, (inputLen * duration + (tempLen/2)) / tempLen, (tempLen - length == 0) ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    length -= tempLen;
                    inputLen += tempLen;
                }
                // Output is drained after each queue attempt; once end of stream has been seen, no
                // further draining is done.
                if (!isOutputEnd) {
                    isOutputEnd = processOutput(outputBuffers);
                }
            }

            int retry = 5;
            while(!isOutputEnd && retry >= 0) {
                retry--;
                isOutputEnd = processOutput(outputBuffers);
                SystemClock.sleep(20);
            }

        } catch (Throwable t) {
            // Any codec failure, including runtime exceptions, reaches callers as an IOException.
            throw new IOException(t);
        }
    }

    /**
     * Takes every output buffer available right now, without waiting (timeout 0). Returns true
     * once the END_OF_STREAM buffer has been released.
     */
    private boolean processOutput(ByteBuffer[] outputBuffers) throws IOException {
        boolean isOutputEnd = false;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputBufIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);

        while(outputBufIndex >= 0) {
            if (outputStream != null) {
                ByteBuffer outputBuffer = outputBuffers[outputBufIndex];
                // Copies only the valid region given by offset and size; the casts to Buffer call
                // the base-class position and limit.
                byte[] outData = new byte[bufferInfo.size];
                ((Buffer) outputBuffer).position(bufferInfo.offset);
                ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                outputBuffer.get(outData);

                // The header goes first, carrying the frame length, then the AAC payload.
                writeADTSToStream(outData.length);
                outputStream.write(outData);
            }

            mediaCodec.releaseOutputBuffer(outputBufIndex, false);
            if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                isOutputEnd = true;
                break;
            }

            outputBufIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        }
        return isOutputEnd;
    }

    /**
     * The frame length field counts the header itself, so 100 data bytes give 107. With mono, the
     * fourth byte is 64 plus length >> 11, which is 0 here. The fifth byte is 107 >> 3 = 13, and
     * the sixth is (107 & 7) << 5 = 96 plus 0x1F, which is 127. The third byte puts the LC profile
     * minus one in its top two bits.
     */
    public void writeADTSToStream(int dataLen) throws IOException {
        int length = dataLen + 7;

        outputStream.writeByte(0xFF);
        outputStream.writeByte(0xF9);
        // sampling frequency index 4 stands for 44100 Hz
        outputStream.writeByte(((MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1) << 6) + (4 << 2) + (AudioRecorder.RECORDER_CHANNELS_AS_NUMBER >> 2));
        outputStream.writeByte(((AudioRecorder.RECORDER_CHANNELS_AS_NUMBER & 3) << 6) + (length >> 11));
        outputStream.writeByte((length & 0x7FF) >> 3);
        outputStream.writeByte(((length & 7) << 5) + 0x1F);
        outputStream.writeByte(0xFC);
    }
}
