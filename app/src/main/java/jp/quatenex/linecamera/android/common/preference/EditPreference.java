/*
 * Declares getter and setter pairs for the editor's stored choices: the handles on stamps and text
 * stamps, the menu animation flag, the text stamp input size, and the last watermark.
 */
package jp.quatenex.linecamera.android.common.preference;

import jp.quatenex.linecamera.android.edit.watermark.WatermarkType;

/**
 * The editor's settings: stamp handles, menu animation, text size and last watermark.
 */
public interface EditPreference {
    boolean getLeftStampHandleEnable();
    void setLeftStampHandleEnable(boolean enable);
    boolean getBottomStampHandleEnable();
    void setBottomStampHandleEnable(boolean enable);
    boolean getGNBAnimationEnable();
    void setGNBAnimationEnable(boolean enable);
    boolean getLeftTextStampHandleEnable();
    void setLeftTextStampHandleEnable(boolean enable);
    boolean getBottomTextStampHandleEnable();
    void setBottomTextStampHandleEnable(boolean enable);
    float getTextStampInputSize();
    void setTextStampInputSize(float textInputSize);
    WatermarkType getLastWatermark();
    boolean getLastWatermarkIsBlack();
    /**
     * The watermark and its black flag are set in one call, so they are stored as a pair and read
     * back by the two getters above.
     */
    void setLastWatermark(WatermarkType watermark, boolean isBlack);
}
