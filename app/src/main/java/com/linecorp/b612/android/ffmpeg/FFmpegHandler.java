package com.linecorp.b612.android.ffmpeg;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the FFmpeg native library (not rebuilt here). Handles are plain numbers; the
 * encoder never has a packet ready, the decoder is at end of stream at once, and a command run
 * reports success without writing anything.
 */
public class FFmpegHandler {
    private static final AtomicLong nextHandle = new AtomicLong(1);

    private static long handle() {
        return nextHandle.getAndIncrement();
    }

    public int ffmpegMain(String[] args) {
        return 0;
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
