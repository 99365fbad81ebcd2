package jp.quatenex.linecamera.android.edit.beauty;

import jp.quatenex.linecamera.android.R;

/**
 * The beauty screen's guides: a title (0 for none) and a message, and an id under which a smart
 * guide is remembered as shown. A tooltip, once shown and closed, stays hidden until the next
 * beauty session (resetClickCloseButton).
 */
public enum BeautyTooltipType {
	BEAUTY_POPUP_FACE_DECTECT_FAILED(0, R.string.beauty_face_detect_failed_message, 1),
	BEAUTY_FACE_MANUAL_SETTING(0, R.string.beauty_face_manual_setting_tooltip, 2),
	BEAUTY_PHOTO_TRANSLATABLE(0, R.string.beauty_photo_translatable_tooltip, 3),
	BEAUTY_ORIGINAL_PHOTO(0, R.string.beauty_original_photo_tooltip, 4),
	TOUCH_SLIM(R.string.beauty_touch_slim, R.string.beauty_touch_slim_guide, 11),
	TOUCH_MAGNIFY(R.string.beauty_touch_magnify, R.string.beauty_touch_magnify_guide, 12),
	TOUCH_MINIFY(R.string.beauty_touch_minify, R.string.beauty_touch_minify_guide, 13),
	TOUCH_VOLUMIZE(R.string.beauty_touch_volumize, R.string.beauty_touch_volumize_guide, 14),
	TOUCH_WHITEN(R.string.beauty_touch_whiten, R.string.beauty_touch_whiten_guide, 15),
	TOUCH_BLEMISH(R.string.beauty_touch_blemish, R.string.beauty_touch_blemish_guide, 16),
	TOUCH_DARK_CIRCLE(R.string.beauty_touch_dark_circle, R.string.beauty_touch_dark_circle_guide, 17);

	public final int titleId;
	public final int messageId;
	public final int tooltipId;
	boolean closeButtonClicked;

	private BeautyTooltipType(int titleId, int messageId, int tooltipId) {
		this.titleId = titleId;
		this.messageId = messageId;
		this.tooltipId = tooltipId;
	}

	public static void resetClickCloseButton() {
		for (BeautyTooltipType type : values()) {
			type.closeButtonClicked = false;
		}
	}
}
