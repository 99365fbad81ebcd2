/*
 * Burns an animated watermark into a recorded video and reports the saved path, or null on
 * failure, through a callback. The MediaCodec path hands the whole job to a resampler thread and
 * blocks until that thread ends. The FFmpeg path returns at once and runs as a chain of tasks on
 * two single-thread executors. The ffmpeg thread reads decoded frames and encodes output frames 0
 * to endOfPts minus one, while the load thread renders the next frame's watermark into one of two
 * bitmaps chosen by frame parity. A frame is encoded only after both its watermark render and its
 * decoded frame have signalled a per-parity counter.
 */
package jp.quatenex.linecamera.android.shooting.record.video.encoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.linecorp.b612.android.ffmpeg.FFmpegHandler;
import com.linecorp.b612.android.filter.oasis.utils.Size;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.CameraApplication;
import jp.quatenex.linecamera.android.shooting.record.model.Const;
import jp.quatenex.linecamera.android.shooting.record.model.WatermarkAnimationType;
import jp.quatenex.linecamera.android.shooting.record.resampler.MovieResampler;
import jp.quatenex.linecamera.android.shooting.record.utils.BitrateUtil;

import rx.functions.Action1;

public class ApplyVideoWatermark {
    private static final LogObject LOG = new LogObject("LCVideo (WM)");
    private static final String TAG = ApplyVideoWatermark.class.getSimpleName();

    /**
     * Chooses the encoding path. With isUseFFMpeg the method returns before encoding finishes and
     * the callback fires later from the encoder's end callback. On that path it can also throw
     * IllegalStateException when the decoder can't be opened, and then the callback is never
     * called. Without isUseFFMpeg the calling thread blocks until the resampler thread ends.
     */
    public static void apply(String saveFileName, String readFileName, final Size videoSize,
                             final WatermarkAnimationType watermarkAnimationType, long videoTime, boolean isUseFFMpeg,
                             int downloadFps, final Action1<String> callback) {
        LOG.debug("apply watermark with " + (isUseFFMpeg ? "FFMPEG" : "MediaCodec"));
        LOG.debug("files from: " + readFileName + ", to: " + saveFileName);

        if (isUseFFMpeg) {
            saveVideoWithFFmpeg(saveFileName, readFileName, videoSize, watermarkAnimationType, videoTime, downloadFps,
                callback);
        } else {
            int fps = Const.DEFAULT_RECODING_FPS;
            MovieResampler resampler = new MovieResampler(videoSize.width, videoSize.height, fps, videoTime, saveFileName,
                readFileName, watermarkAnimationType, false);
            try {
                // start returns the resampler's worker thread. Joining it is what makes this path
                // synchronous, so isSuccess is read only after the work is done.
                Thread t = resampler.start();
                t.join();
                callback.call(resampler.isSuccess() ? saveFileName : null);
            } catch (Throwable e) {
                e.printStackTrace();
                callback.call(null);
            }
        }
    }

    /**
     * Opens the decoder and encoder, derives the frame count and watermark scale, and bundles all
     * shared state into one ThreadTaskInfo. It then queues the first read for frame 0, and no
     * further work happens on the calling thread.
     */
    private static void saveVideoWithFFmpeg(final String saveFileName, final String readFileName, final Size videoSize, final WatermarkAnimationType watermarkType,
                                            final long videoTime, final int downloadFps, final Action1<String> subscriber) {
        final int fps = Const.DEFAULT_RECODING_FPS;

        // Renders watermark bitmaps off the ffmpeg thread, so drawing the next frame's watermark
        // overlaps encoding the current frame.
        ExecutorService watermarkLoadService = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "watermarkLoadService");
            }
        });
        // All decoding, frame selection and encoding tasks run here in submission order, which is
        // why FrameInfo needs no locking.
        ExecutorService ffmpegService = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "ffmpegWatermarkService");
            }
        });
        // One counter per frame parity. A frame is ready when its counter reaches 2, meaning its
        // watermark is rendered and its decoded frame is present. Two counters suffice because at
        // most two consecutive frames are in flight.
        final AtomicInteger readyJobCounts[] = new AtomicInteger[]{new AtomicInteger(0), new AtomicInteger(0)};
        final FFmpegHandler ffmpegHandler = new FFmpegHandler();
        final long decoder = ffmpegHandler.initDecoder(readFileName);
        // A zero handle means the decoder failed to open. The exception leaves through apply
        // before the encoder is started or any callback is made.
        if (0 == decoder) {
            throw new IllegalStateException("Can't Init Decoder");
        }
        final FFMpegWatermarkEncoder ffmpegWatermarkEncoder = new FFMpegWatermarkEncoder();

        ffmpegWatermarkEncoder.startEncoding(saveFileName, videoSize, videoSize.width, videoSize.height, BitrateUtil.getBitrate(videoSize.width, videoSize.height,
            fps), fps);
        // Number of output frames, derived from milliseconds. For example, at 30 fps a 5000 ms
        // video gives 30 * 5000 / 1000 = 150 frames, numbered 0 to 149. Multiplying in long before
        // dividing keeps short clips from rounding down early.
        final long endOfPts = (long) fps * videoTime / 1000;
        final int minSize = Math.min(videoSize.width, videoSize.height);
        // Watermark size and margin are relative to a 720-pixel short side: a 1080x1920 video
        // gives scale 1080 / 720 = 1.5.
        final float scale = (float) minSize / 720;
        final WatermarkInfo watermarkInfo = new WatermarkInfo(watermarkType, scale);
        final FrameInfo frameInfos = new FrameInfo();
        final ThreadTaskInfo threadTaskInfo = new ThreadTaskInfo(ffmpegService, watermarkLoadService, readyJobCounts, ffmpegHandler, ffmpegWatermarkEncoder,
            decoder, subscriber, saveFileName, endOfPts, frameInfos, watermarkInfo, watermarkType, fps, videoSize, videoTime);

        applyWatermarkAtAFrameOnFFmpegThread(threadTaskInfo, 0);
    }

    /**
     * Queues on the ffmpeg thread either a read of the next decoded frame for output frame pts, or
     * the final shutdown once the decoder has ended. Reading repeats through the subroutine until
     * the decoded frame has caught up with pts.
     */
    private static void applyWatermarkAtAFrameOnFFmpegThread(final ThreadTaskInfo threadTaskInfo, final int pts) {
        // read thread 와 update thread 를 동기화 해야함
        threadTaskInfo.ffmpegService.submit(new Runnable() {
            @Override
            public void run() {
                if (!threadTaskInfo.frameInfos.isEnd) {
                    boolean isEnd = false;
                    long result = 0;
                    while (!isEnd) {
                        // -1 signals end of stream. 0 means no frame is available yet, so the loop
                        // reads again.
                        result = threadTaskInfo.ffmpegHandler.readFromDecoder(threadTaskInfo.decoder);
                        if (-1 == result) {
                            isEnd = true;
                        } else {
                            isEnd = false;

                        }
                        if (isEnd) {
                            // At end of stream the last decoded frame is reused, so the remaining
                            // output frames up to endOfPts repeat it. If no frame was ever decoded
                            // this stays 0 and the loop exits.
                            result = threadTaskInfo.frameInfos.frame;
                        }
                        if (0 == result) {
                            continue;
                        }

                        final long framePts = threadTaskInfo.ffmpegHandler.getFramePts(result);
                        // The frame and its timestamp are stored in the shared FrameInfo before
                        // the subroutine compares framePts with pts.
                        threadTaskInfo.frameInfos.framePts = framePts;
                        threadTaskInfo.frameInfos.frame = result;
                        threadTaskInfo.frameInfos.isEnd = isEnd;
                        applyWatermarkAtAFrameOnFFmpegThreadSubroutine(threadTaskInfo, pts);
                        break;

                    }
                    //  frame 읽는 동안에 끝남
                    if (isEnd && 0 == result) {
                        // The decoder ended before any frame was decoded, so nothing can be
                        // encoded; release everything and report failure.
                        endOnFFmpegThread(threadTaskInfo, null);
                    }
                } else {
                    // ending procedure
                    // Reached only after the decoder has ended and no further frame can be added.
                    endOnFFmpegThread(threadTaskInfo, threadTaskInfo.saveFileName);
                }

            }
        });
    }

    /**
     * Shuts the pipeline down; result is the saved path on success or null when nothing was
     * decoded. shutdown stops both executors from accepting new work but lets already queued tasks
     * finish.
     */
    private static void endOnFFmpegThread(final ThreadTaskInfo threadTaskInfo, final String result) {
        threadTaskInfo.ffmpegHandler.closeDecoder(threadTaskInfo.decoder);
        // The subscriber is called from the encoder's end callback, once encoding has
        // finished.
        threadTaskInfo.ffmpegWatermarkEncoder.onEndEncoding(new Runnable() {

            @Override
            public void run() {
                threadTaskInfo.subscriber.call(result);
            }
        });
        threadTaskInfo.ffmpegService.shutdown();
        threadTaskInfo.watermarkLoadService.shutdown();
    }

    /**
     * Decides what happens to output frame pts once a frame has been read. If the decoded frame is
     * still behind pts and the stream hasn't ended, or pts has reached endOfPts, another frame is
     * read. Otherwise it signals that frame pts is available and queues the watermark render for
     * pts + 1, so that render overlaps the encoding of pts.
     */
    private static void applyWatermarkAtAFrameOnFFmpegThreadSubroutine(final ThreadTaskInfo threadTaskInfo, final int pts) {
        if (!isAddNewFrameAvailable(threadTaskInfo, pts)) {
            applyWatermarkAtAFrameOnFFmpegThread(threadTaskInfo, pts);
        } else {
            // Frame 0 has no earlier step to render its watermark, so it is drawn here
            // synchronously into buffer 0 and counted as its render signal.
            if (pts == 0) {
                synchronized (threadTaskInfo.loadedWatermarkHashMap) {
                    threadTaskInfo.loadedWatermarkHashMap.put(0, true);
                }

                final long time = (long) pts * 1000 / threadTaskInfo.fps;
                updateWatermark(threadTaskInfo.watermarkInfo, 0, time, threadTaskInfo.watermarkType,
                    threadTaskInfo.videoSize, threadTaskInfo.videoTime);
                checkAllTaskReadyAndRunNextTask(threadTaskInfo, pts);
            }

            final int nextPts = pts + 1;
            // update next watermark
            threadTaskInfo.watermarkLoadService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (nextPts <= threadTaskInfo.endOfPts) {
                            boolean shouldReturn = false;
                            // The map is touched from both threads, so it is locked on itself. It
                            // ensures each frame's watermark is rendered at most once; a repeat
                            // returns early and so also skips the counter increment.
                            synchronized (threadTaskInfo.loadedWatermarkHashMap) {
                                if (threadTaskInfo.loadedWatermarkHashMap.containsKey(nextPts)) {
                                    shouldReturn = true;
                                } else {
                                    threadTaskInfo.loadedWatermarkHashMap.put(nextPts, true);
                                }
                            }
                            if (shouldReturn) {
                                return;
                            }

                            final long time = (long) nextPts * 1000 / threadTaskInfo.fps;
                            // nextPts & 1 picks the buffer by parity: frame 5 draws into buffer 1
                            // and frame 6 into buffer 0. Buffer 0 is redrawn for frame 6 only
                            // after frame 4 has been encoded, because this render is queued from
                            // the step that runs after that encode.
                            updateWatermark(threadTaskInfo.watermarkInfo, nextPts & 1, time, threadTaskInfo.watermarkType,
                                threadTaskInfo.videoSize, threadTaskInfo.videoTime);
                        }
                    } catch (Exception e) {
                        // A failed render is logged and still counted, so the frame is encoded
                        // with whatever the buffer holds instead of stalling.
                        e.printStackTrace();
                    }

                    checkAllTaskReadyAndRunNextTask(threadTaskInfo, nextPts);
                }
            });

            // This is the frame-available signal for pts.
            checkAllTaskReadyAndRunNextTask(threadTaskInfo, pts);
        }
    }

    /**
     * True when pts is before endOfPts and either the decoded frame's timestamp has reached pts or
     * the stream has ended. A frame decoded at timestamp 3 therefore serves output frames up to 3,
     * after which a new frame is read.
     */
    private static boolean isAddNewFrameAvailable(final ThreadTaskInfo threadTaskInfo, int pts) {
        return (pts <= threadTaskInfo.frameInfos.framePts || threadTaskInfo.frameInfos.isEnd) && (pts < threadTaskInfo.endOfPts);
    }

    /**
     * Counts one of the two signals for frame pts. Because incrementAndGet is atomic, exactly one
     * caller, from either thread, sees 2. That caller resets the counter for reuse by frame pts +
     * 2 and queues the encode followed by the step for pts + 1.
     */
    private static void checkAllTaskReadyAndRunNextTask(final ThreadTaskInfo threadTaskInfo, final int pts) {
        if (2 == threadTaskInfo.readyJobCounts[pts & 1].incrementAndGet()) {
            threadTaskInfo.readyJobCounts[pts & 1].set(0);
            threadTaskInfo.ffmpegService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        applyWaterMarkOnFrame(threadTaskInfo.watermarkInfo.watermarkScaledBitmap[pts & 1], threadTaskInfo.watermarkInfo.margin,
                            threadTaskInfo.ffmpegHandler, threadTaskInfo.ffmpegWatermarkEncoder, threadTaskInfo.videoSize, threadTaskInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    applyWatermarkAtAFrameOnFFmpegThreadSubroutine(threadTaskInfo, pts + 1);
                }
            });
        }
    }

    /**
     * Copies the current decoded frame into a new frame instead of drawing on it, so the decoded
     * frame can be reused for later output frames. It then stamps the watermark at the bottom
     * right and passes the result to the encoder.
     */
    private static void applyWaterMarkOnFrame(Bitmap watermark, int margin, FFmpegHandler ffmpegHandler,
                                              FFMpegWatermarkEncoder ffmpegWatermarkEncoder, Size videoSize, ThreadTaskInfo threadTaskInfo) {
        final long image = ffmpegHandler.allocFrame(videoSize.width, videoSize.height, 0, 0);
        ffmpegHandler.copyFrame(image, threadTaskInfo.frameInfos.frame, videoSize.width, videoSize.height);

        if (watermark != null) {
            // Bottom-right placement inset by the margin plus one pixel: a 1080-wide video with a
            // 300-wide watermark and margin 30 gives x = 1080 - 300 - 1 - 30 = 749.
            final int x = videoSize.width - watermark.getWidth() - 1 - margin;
            final int y = videoSize.height - watermark.getHeight() - 1 - margin;

            ffmpegHandler.drawBitmap(image, x, y, watermark);
        }
        ffmpegWatermarkEncoder.onFrame(image);
    }

    /**
     * Loads the sprite for the watermark type and returns a new bitmap of the same size with a
     * soft shadow under the sprite.
     */
    public static Bitmap decodeWatermarkBitmap(WatermarkAnimationType watermarkType) {
        Bitmap watermarkBitmap = BitmapFactory.decodeResource(CameraApplication.getContext().getResources(), watermarkType.getSpriteResId());
        {
            int[] offsetXY = new int[2];
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            // shadow
            Paint paintBlur = new Paint();
            paintBlur.setAntiAlias(true);
            paintBlur.setFilterBitmap(true);
            paintBlur.setDither(true);
            // The shadow is drawn at alpha 90 of 255 with a 1-pixel blur.
            paintBlur.setAlpha(90);
            BlurMaskFilter blurFilter = new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL);
            paintBlur.setMaskFilter(blurFilter);
            // extractAlpha writes into offsetXY where the returned shadow sits relative to the
            // source.
            Bitmap shadowImage = watermarkBitmap.extractAlpha(paintBlur, offsetXY);
            Bitmap modeImage = Bitmap.createBitmap(watermarkBitmap.getWidth(), watermarkBitmap.getHeight(),
                watermarkBitmap.getConfig());
            Canvas c = new Canvas(modeImage);
            c.drawBitmap(shadowImage, 0, 0, paintBlur);
            // Drawing the source at the negated offset keeps it aligned with the shadow drawn at
            // the origin; anything pushed past the original size is clipped.
            c.drawBitmap(watermarkBitmap, -offsetXY[0], -offsetXY[1], paint);
            watermarkBitmap = modeImage;
        }
        return watermarkBitmap;
    }

    /**
     * Redraws buffer buffNum for clock time clockTimeMillis. Videos shorter than
     * ANIMATION_DURATION get a fixed watermark on every frame. Longer videos get the animation
     * only during their last ANIMATION_DURATION milliseconds, and earlier frames get a cleared,
     * transparent buffer.
     */
    private static void updateWatermark(final WatermarkInfo watermarkInfo, int buffNum, long clockTimeMillis, WatermarkAnimationType watermarkType,
                                        Size videoSize, long videoTime) {
        boolean isSingleWatermark = videoTime - WatermarkAnimationType.ANIMATION_DURATION < 0;
        final Canvas canvas = new Canvas(watermarkInfo.watermarkScaledBitmap[buffNum]);

        // clean temporal bitmap
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // draw temporal bitmap
        if (isSingleWatermark) {
            canvas.drawBitmap(watermarkInfo.stripeWatermark, watermarkType.getSingleWatermarkMatrix(watermarkInfo.scale),
                watermarkInfo.paint);
        } else {
            // Example: if ANIMATION_DURATION were 3000, a 10000 ms video would start the animation
            // at 7000 ms, and a frame at 8000 ms would use the matrix for animation time 1000.
            long movableTimeMillisec = videoTime - WatermarkAnimationType.ANIMATION_DURATION;
            if (movableTimeMillisec <= clockTimeMillis) {
                // draw movable watermark
                canvas.drawBitmap(watermarkInfo.stripeWatermark,
                    watermarkType.getMatrixAtTime(clockTimeMillis - movableTimeMillisec, watermarkInfo.scale), watermarkInfo.paint);
            }
        }
    }

    /**
     * Bundle of everything both executors share for one job. The mutable parts are the map, the
     * counters, FrameInfo and the watermark bitmaps.
     */
    private static class ThreadTaskInfo {
        /**
         * Output frames whose watermark render has been claimed; guarded by synchronizing on the
         * map itself.
         */
        public final HashMap<Integer, Boolean> loadedWatermarkHashMap = new HashMap<Integer, Boolean>();
        public final ExecutorService ffmpegService;
        public final ExecutorService watermarkLoadService;
        public final AtomicInteger[] readyJobCounts;
        public final FFmpegHandler ffmpegHandler;
        public final FFMpegWatermarkEncoder ffmpegWatermarkEncoder;
        public final long decoder;
        public final Action1<? super String> subscriber;
        public final String saveFileName;
        /**
         * Exclusive upper bound for output frame numbers.
         */
        public final long endOfPts;
        public final WatermarkInfo watermarkInfo;
        public final FrameInfo frameInfos;
        public final WatermarkAnimationType watermarkType;
        public final Size videoSize;
        public final int fps;
        public final long videoTime;

        public ThreadTaskInfo(final ExecutorService ffmpegService, final ExecutorService watermarkLoadService,
                              final AtomicInteger[] readyJobCounts, final FFmpegHandler ffmpegHandler, final FFMpegWatermarkEncoder ffmpegWatermarkEncoder,
                              long decoder, final Action1<? super String> subscriber, final String saveFileName, final long endOfPts, final FrameInfo frameInfos,
                              final WatermarkInfo watermarkInfo, final WatermarkAnimationType watermarkType, final int fps, final Size videoSize, long videoTime) {
            super();
            this.ffmpegService = ffmpegService;
            this.watermarkLoadService = watermarkLoadService;
            this.readyJobCounts = readyJobCounts;
            this.ffmpegHandler = ffmpegHandler;
            this.ffmpegWatermarkEncoder = ffmpegWatermarkEncoder;
            this.decoder = decoder;
            this.subscriber = subscriber;
            this.saveFileName = saveFileName;
            this.endOfPts = endOfPts;
            this.watermarkInfo = watermarkInfo;
            this.frameInfos = frameInfos;
            this.watermarkType = watermarkType;
            this.videoSize = videoSize;
            this.fps = fps;
            this.videoTime = videoTime;
        }
    }

    /**
     * Latest decoded frame handle, its timestamp and the end-of-stream flag; read and written only
     * from tasks on the ffmpeg thread.
     */
    private static class FrameInfo {
        public long frame = 0;
        public long framePts = 0;
        public boolean isEnd = false;
    }

    /**
     * Holds the shadowed sprite and two render buffers used alternately by frame parity. The
     * buffers are sized from the type's width and height times scale; for example, 200x80 at scale
     * 1.5 gives 300x120.
     */
    private static class WatermarkInfo {
        public final Bitmap[] watermarkScaledBitmap = new Bitmap[2];
        public final float scale;
        public final int margin;
        public final Paint paint;
        public final Bitmap stripeWatermark;

        public WatermarkInfo(WatermarkAnimationType watermarkType, float scale) {
            super();
            this.scale = scale;
            // The margin is 20 pixels at the 720 reference size, so 30 at scale 1.5.
            this.margin = Math.round(20 * scale);
            this.paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            final int watermarkWidth = Math.round(watermarkType.getWidth() * scale);
            final int watermarkHeight = Math.round(watermarkType.getHeight() * scale);

            this.watermarkScaledBitmap[0] = Bitmap.createBitmap(watermarkWidth, watermarkHeight, Bitmap.Config.ARGB_8888);
            this.watermarkScaledBitmap[1] = Bitmap.createBitmap(watermarkWidth, watermarkHeight, Bitmap.Config.ARGB_8888);

            this.stripeWatermark = decodeWatermarkBitmap(watermarkType);
        }
    }
}
