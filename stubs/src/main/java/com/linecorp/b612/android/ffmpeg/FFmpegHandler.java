// Stands in for the app's FFmpeg native library (its Java side, com.linecorp.b612.android.ffmpeg,
// is the maker's; the .so is not served): a command runs Debian's ffmpeg program. The encoder,
// decoder and frame members are called only on Android 4.1-4.2 (VideoCtrl.isFFMpegRecord), which
// this host doesn't run, so they answer plainly.
package com.linecorp.b612.android.ffmpeg;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * ffmpegMain runs the ffmpeg program with the given arguments. Handles are plain numbers; the
 * encoder never has a packet ready and the decoder is at end of stream at once.
 */
public class FFmpegHandler {
    private static final AtomicLong nextHandle = new AtomicLong(1);

    private static long handle() {
        return nextHandle.getAndIncrement();
    }

    /**
     * Runs ffmpeg with args (args[0] is the program-name slot, as in a C main) and returns its exit
     * code; its messages go to this process's output.
     */
    public int ffmpegMain(String[] args) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(args).subList(1, args.length));
        Process ffmpeg = new ProcessBuilder(command).redirectErrorStream(true).start();
        // No input: ffmpeg would otherwise read its keyboard commands from it.
        ffmpeg.getOutputStream().close();
        BufferedReader messages = new BufferedReader(new InputStreamReader(ffmpeg.getInputStream()));
        for (String line = messages.readLine(); line != null; line = messages.readLine()) {
            System.out.println(line);
        }
        try {
            return ffmpeg.waitFor();
        } catch (InterruptedException e) {
            ffmpeg.destroy();
            throw new IOException(e);
        }
    }

    public long initEncoder(int width, int height, int bitrate, int fps) {
        return handle();
    }

    public long allocMuxer(String path, long codec, int fps) {
        return handle();
    }

    public long allocPkt() {
        return handle();
    }

    public long allocFrame(int width, int height, int format, long pts) {
        return handle();
    }

    public long allocFrameWithBuffer(int width, int height, int format, long pts, long buffer) {
        return handle();
    }

    /** 0: no packet ready. */
    public long writeCodec(long codec, long frame, long pkt) {
        return 0;
    }

    public void writeFrameIntoMuxer(long muxer, long pkt) {
    }

    public void freeFrameWithoutBuffer(long frame) {
    }

    public void freePkt(long pkt) {
    }

    public void closeAndFreeMuxer(long muxer) {
    }

    public void closeCodec(long codec) {
    }

    public long initDecoder(String path) {
        return handle();
    }

    /** -1: end of stream. */
    public long readFromDecoder(long decoder) {
        return -1;
    }

    public long getFramePts(long frame) {
        return 0;
    }

    public void closeDecoder(long decoder) {
    }

    public void copyFrame(long dst, long src, int width, int height) {
    }

    public void drawBitmap(long frame, int x, int y, Bitmap bitmap) {
    }
}
