/*
 * Reads the preview audio file whole into a static AudioTrack in prepare, which must run before
 * start, restart or setVolume have any effect. start plays it, restart rewinds and plays it again,
 * and stop releases the track and drops it. After stop, every call does nothing again until
 * prepare builds a new track.
 */
package jp.quatenex.linecamera.android.shooting.record.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.shooting.record.model.VideoModel;

/**
 * Plays the recording's PCM audio (the preview audio file, as AudioRecorder writes it) beside the
 * silent preview video. Without audio, or without the file, every call does nothing.
 */
public class AudioPlayer {
    private static final LogObject LOG = new LogObject("LCVideo (audio player)");

    private final VideoModel videoModel;
    private AudioTrack audioTrack;

    public AudioPlayer(VideoModel videoModel) {
        this.videoModel = videoModel;
    }

    /** Loads the whole file into the track. */
    public void prepare() {
        if (videoModel.isDisableAudio()) {
            return;
        }
        File file = videoModel.getPreviewAudio();
        try {
            FileInputStream in = new FileInputStream(file);
            // The buffer is sized to the whole file, and a single read fills it; the count
            // actually read, not the file length, sizes and fills the track.
            byte[] pcm = new byte[(int) file.length()];
            int read = in.read(pcm);
            in.close();
            // An empty file leaves audioTrack null, so playback stays silent.
            if (read <= 0) {
                return;
            }
            // MODE_STATIC with a buffer exactly the size of the data holds the whole clip at once.
            // The mono, rate and encoding settings must match the format AudioRecorder writes.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AudioRecorder.RECORDER_SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioRecorder.RECORDER_AUDIO_ENCODING, read, AudioTrack.MODE_STATIC);
            audioTrack.write(pcm, 0, read);
        } catch (IOException e) {
            LOG.warn("no audio to play: " + file, e);
        }
    }

    public void start() {
        if (audioTrack != null) {
            audioTrack.play();
        }
    }

    /** Plays again from the start. */
    public void restart() {
        if (audioTrack != null) {
            audioTrack.stop();
            // A static track only replays from its start after reloadStaticData, which needs the
            // track stopped first.
            audioTrack.reloadStaticData();
            audioTrack.play();
        }
    }

    public void stop() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if (audioTrack != null) {
            audioTrack.setStereoVolume(leftVolume, rightVolume);
        }
    }
}
