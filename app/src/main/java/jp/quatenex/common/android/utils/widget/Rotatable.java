package jp.quatenex.common.android.utils.widget;

/**
 * A view that turns its content to the device orientation.
 */
public interface Rotatable {

    /**
     * @param degree orientation in degrees (0, 90, 180 or 270)
     * @param animation turn step by step instead of at once
     */
    void setOrientation(int degree, boolean animation);
}
