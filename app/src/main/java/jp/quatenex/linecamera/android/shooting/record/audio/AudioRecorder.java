/*
 * Records mono 16-bit PCM from the microphone at 44100 Hz into the model's temporary audio file,
 * on a background thread, in two phases. init creates the recorder and starts the thread. The
 * thread waits for initialization, starts capture, sets isReady, then blocks until start releases
 * the latch; only after that does it write samples. stop ends the loop, joins the thread, releases
 * the recorder and stores the measured duration in the VideoModel. When audio is disabled, or the
 * recorder never initializes, isReady is still set true.
 */
package jp.quatenex.linecamera.android.shooting.record.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import jp.quatenex.android.commons.io.IOUtils;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.shooting.record.model.VideoModel;

public class AudioRecorder {
    public static final int RECORDER_SAMPLE_RATE = 44100;
    public static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    public static final int RECORDER_CHANNELS_AS_NUMBER = 1;
    public static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Matches 44100 samples per second × 2 bytes × 1 channel.
     */
    public static final int AUDIO_BITRATE = 88200;
    /**
     * Computed once when the class loads; AacEncoder also uses it as its maximum input size.
     */
    public static final int MIN_AUDIO_RECORD_BUFFER =
            AudioRecord.getMinBufferSize(RECORDER_SAMPLE_RATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

    private VideoModel videoModel;
    private AudioRecord recorder;
    private Thread recordingThread;
    private volatile boolean isRecording;
    private long startTime;
    private long pauseStartTime;
    private long pauseDuration;

    /**
     * Released by start. A CountDownLatch opens only once, so one instance supports a single
     * start.
     */
    private CountDownLatch readyLatch = new CountDownLatch(1);
    private volatile boolean isReady;

    private static final LogObject LOG = new LogObject("LCVideo (audio)");

    public AudioRecorder(VideoModel videoModel) {
        this.videoModel = videoModel;
    }

    public void init() {
        // With audio disabled, no recorder or thread is created and isReady is set at once.
        if (videoModel.isDisableAudio()) {
            isReady = true;
            return;
        }

        String tag = "AudioRecorder Thread";
        isReady = false;
        startTime = 0;
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                RECORDER_SAMPLE_RATE, RECORDER_CHANNELS,
                RECORDER_AUDIO_ENCODING, MIN_AUDIO_RECORD_BUFFER);

        isRecording = true;
        recordingThread = new Thread(new Runnable() {
            public void run() {
                LOG.debug("audio Thread started");
                // The minimum buffer is in bytes, so it holds half as many 16-bit samples.
                short sData[] = new short[MIN_AUDIO_RECORD_BUFFER / 2];
                FileOutputStream os = null;
                try {
                    LOG.debug("create audio Temp file: " + videoModel.getTempAudioClipFile());
                    os = new FileOutputStream(videoModel.getTempAudioClipFile());
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                    return;
                }

                int waitCount = 0;
                // Polls every 100 ms. On the 11th wait (about 1.1 s) it disables audio and reports
                // ready, so recording continues without sound.
                while(recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    try {
                        Thread.sleep(100);
                        if(++waitCount > 10) {
                            videoModel.setDisableAudio(true);
                            isReady = true;
                            IOUtils.close(os);
                            return;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Cancellation is checked here and again after the latch wait, because it may be
                // requested while the thread is blocked.
                if (videoModel.isCancel()) {
                    LOG.debug("audio cancel by background");
                    cancel();
                    IOUtils.close(os);
                    return;
                }

                LOG.debug("audio prepared, and wait for video");

                try {
                    // Capture starts before the latch wait, so the recorder is already running
                    // when start is called.
                    recorder.startRecording();
                    isReady = true;
                    readyLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (videoModel.isCancel()) {
                    LOG.debug("audio cancel by background");
                    cancel();
                    IOUtils.close(os);
                    return;
                }

                while (isRecording) {
                    long currentTime = System.currentTimeMillis();
                    // startTime is taken on the first loop pass after the latch opens, so the
                    // duration computed in stop excludes the wait.
                    if (startTime == 0) {
                        LOG.debug("audio start Time: " + currentTime);
                        startTime = currentTime;
                    }

                    try {
                        int readSize = recorder.read(sData, 0, sData.length);
                        // A negative read is an AudioRecord error code. Either that or a cleared
                        // isRecording ends the loop.
                        if (readSize < 0 || !isRecording) {
                            break;
                        }
                        // Only readSize samples are converted, giving 2 × readSize bytes.
                        byte bData[] = short2byte(sData, readSize);
                        os.write(bData);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                LOG.debug("audio record stopped");
            }
        }, tag);
        recordingThread.start();
    }

    /**
     * Runs on the recording thread and nulls the recorder, so a later stop skips the duration
     * update.
     */
    private void cancel() {
        if(videoModel.isDisableAudio()) {
            return;
        }

        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
            recordingThread = null;
        }
    }

    public void start() {
        readyLatch.countDown();
    }

    /**
     * With audio disabled, the only work is releasing a recorder that never reached
     * STATE_INITIALIZED.
     */
    public void stop() {
        if(videoModel.isDisableAudio()) {
            if (recorder != null && recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                recorder = null;
            }
            return;
        }

        if (recorder != null) {
            long nowTime = System.currentTimeMillis();
            // For example, a start at 1000 ms and a stop at 6000 ms with no pause give 5000 ms.
            long duration = nowTime - startTime - pauseDuration;
            LOG.debug("audio record duration: " + duration);
            videoModel.setDuration(duration);

            // The flag is cleared before the join so the loop exits after its current read. The
            // recorder is stopped only after the thread has finished, so read is never called on a
            // released recorder.
            isRecording = false;
            Thread thread = recordingThread;
            try {
                if (thread != null) {
                    thread.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
            recordingThread = null;
        }
    }

    public boolean isReady() {
        return isReady;
    }

    /**
     * Produces little-endian bytes, low byte first: sample 0x1234 becomes 0x34, 0x12. Each
     * converted sample is zeroed in sData.
     */
    private byte[] short2byte(short[] sData, int n) {
        byte[] bytes = new byte[2 * n];
        for (int i = 0; i < n; i++) {
            bytes[i * 2] = (byte) (sData[i] & 0x00FF);
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }
        return bytes;
    }
}
