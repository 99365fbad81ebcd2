package jp.quatenex.linecamera.android.shooting.record.model;

/**
 * Where a video recording stands, posted on the bus when it changes (VideoCtrl.setStatus). The
 * order is parcelled by ordinal, so it must stay as it is.
 */
public enum RecordStatus {
    /** Nothing recorded, or the recording was dropped. */
    IDLE,
    /** A later clip (after a pause) is being set up. */
    PREPARE,
    /** Audio started and the clip's begin time is set; frames go to the encoder from here. */
    READY,
    /** The first clip is being set up. */
    START,
    /** A clip is recording. */
    RECODING,
    /** Pause asked for; the clip ends at the next frame. */
    PAUSE_REQUEST,
    /** Between clips. */
    PAUSED,
    /** Save asked for. */
    SAVE,
    /** The recording reached its length limit and saves itself. */
    AUTO_SAVE,
    /** The clips are complete and go to the muxer and the save screen. */
    FINISH,
    /** Cancel asked for: the recording is dropped. */
    CANCEL
}
