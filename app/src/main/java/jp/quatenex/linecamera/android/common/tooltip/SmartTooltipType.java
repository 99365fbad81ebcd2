package jp.quatenex.linecamera.android.common.tooltip;

import jp.quatenex.linecamera.android.R;

/**
 * Tooltips shown when their check count reaches one of thresholdCounts; past the last one
 * they are no longer shown.
 */
public enum SmartTooltipType {
	SMART_TOOLTIP_LONG_PRESS_AT_NO_STAMP_MODE(1, R.string.smart_tooltip_long_press, new int[] { 3, 10 }),
	SMART_TOOLTIP_LONG_PRESS_AT_STAMP_MODE(2, R.string.smart_tooltip_long_press, new int[] { 3, 10 }),
	SMART_TOOLTIP_STAMP_DETAIL(3, R.string.smart_tooltip_stamp_detail, new int[] { 2, 6 }),
	SMART_TOOLTIP_FILTER_DETAIL(4, R.string.smart_tooltip_filter_detail, new int[] { 2, 6 });

	public final int tooltipId;
	public final int textResId;
	public final int[] thresholdCounts;

	SmartTooltipType(int tooltipId, int textResId, int[] thresholdCounts) {
		this.tooltipId = tooltipId;
		this.textResId = textResId;
		this.thresholdCounts = thresholdCounts;
	}
}
