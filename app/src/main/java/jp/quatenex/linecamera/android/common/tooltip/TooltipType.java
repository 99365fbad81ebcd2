package jp.quatenex.linecamera.android.common.tooltip;

import jp.quatenex.linecamera.android.R;

/**
 * Tooltips shown once: after the first showing their preference flag is cleared for good.
 */
public enum TooltipType {
	TOOLTIP_COLLAGE_FREE_BORDER_SHADOW(1, R.string.tooltip_collage_free_border_shadow),
	TOOLTIP_EDIT_BRUSH_FILL(2, R.string.tooltip_edit_brush_fill),
	TOOLTIP_EDIT_TEXT_COLOR(3, R.string.tooltip_edit_text_color),
	TOOLTIP_EDIT_TEXT_FONT(4, R.string.tooltip_edit_text_font);

	public final int tooltipId;
	public final int textResId;

	TooltipType(int tooltipId, int textResId) {
		this.tooltipId = tooltipId;
		this.textResId = textResId;
	}
}
