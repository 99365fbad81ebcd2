package jp.quatenex.linecamera.android.shooting.record.model;

/**
 * Where a video recording stands, posted on the bus when it changes. The order is parcelled by
 * ordinal, so it must stay as it is.
 */
public enum RecordStatus {
    IDLE,
    PREPARE,
    READY,
    START,
    RECODING,
    PAUSE_REQUEST,
    PAUSED,
    SAVE,
    AUTO_SAVE,
    FINISH,
    CANCEL
}
