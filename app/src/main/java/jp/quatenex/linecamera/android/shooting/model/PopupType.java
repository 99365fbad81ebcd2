package jp.quatenex.linecamera.android.shooting.model;

/**
 * The bottom popup shown on the camera screen.
 */
public enum PopupType {
    CLOSE,
    FILTER,
    STICKER;

    /**
     * Posted on the bus when the popup opens or closes.
     */
    public enum PopupOpenStatus {
        STATUS
    }

    public boolean opened() {
        return this != CLOSE;
    }

    public boolean isFilter() {
        return this == FILTER;
    }

    public boolean isSticker() {
        return this == STICKER;
    }
}
