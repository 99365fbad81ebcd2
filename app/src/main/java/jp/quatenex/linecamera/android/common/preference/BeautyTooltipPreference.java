package jp.quatenex.linecamera.android.common.preference;

/**
 * The beauty screen's guide state: edited-image count and the smart guides shown.
 */
public interface BeautyTooltipPreference {
    int getDecoImageCount();
    void increaseDecoImageCount();
    boolean isSmartGuideShown(Integer tooltipId);
    void setSmartGuideShown(Integer tooltipId, boolean show);
}
