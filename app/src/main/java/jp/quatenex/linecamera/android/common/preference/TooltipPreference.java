/*
 * Reads and clears a per-id show flag, with an optional default and a reset of every flag.
 */
package jp.quatenex.linecamera.android.common.preference;

/**
 * Whether each tooltip still needs showing.
 */
public interface TooltipPreference {
    boolean getNeedToShowTooltipFlag(int tooltipId);
    void clearNeedToShowTooltipFlag(int tooltipId);
    void reset();
    boolean getNeedToShowTooltipFlag(int tooltipId, boolean defaultValue);
}
