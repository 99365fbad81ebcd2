package jp.quatenex.linecamera.android.shooting.record.model;

/**
 * Posted on the bus when a recording fails and the recorder has gone back to IDLE.
 */
public enum VideoError {
    ERROR
}
