package jp.quatenex.linecamera.android.common.constant;

/**
 * Codes attached to error reports.
 */
public enum ErrorCode {
    CAMERA_CONNECTION_FAILED
}
