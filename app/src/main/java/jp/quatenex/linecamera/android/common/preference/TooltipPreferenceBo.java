/*
 * Declares the smart tooltip calls: per-id show flags with defaults, recording a tooltip's show
 * time, and checking whether it is due again against the given durations.
 */
package jp.quatenex.linecamera.android.common.preference;

import jp.quatenex.linecamera.android.common.tooltip.SmartTooltipType;

/**
 * The smart tooltips: shown flags and when each is due again.
 */
public interface TooltipPreferenceBo {
    void clearNeedToShowSmartTooltipFlag(int smartTooltipId);
    void updateTimeToShowSmartTooltip(SmartTooltipType smartTooltipType);
    boolean getNeedToShowSmartTooltipFlag(int smartTooltipId, boolean defaultValue);
    boolean isTimeToShowSmartTooltip(int smartTooltipId, int[] showToolItemDurations);
    void setNeedToShowSmartTooltipFlag(int smartTooltipId, boolean needToShowTooltipFlag);
}
