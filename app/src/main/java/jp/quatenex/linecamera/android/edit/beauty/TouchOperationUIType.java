package jp.quatenex.linecamera.android.edit.beauty;

import com.nhn.android.common.image.filter.CosmeticFilter;

import jp.quatenex.linecamera.android.R;

/**
 * The touch tools: the engine's touch operation, the button icon, the guide (whose title names
 * the tool), the brush sizes in dip with the default size level and the default strength for
 * each size level, whether strength can be set, when a gesture's stamps are applied, and how long
 * after a touch the magnified minimap appears.
 */
public enum TouchOperationUIType {
	TOUCH_SLIM(CosmeticFilter.TouchOperationType.TOUCH_SLIMMING, R.drawable.beauty_touch_slim,
			BeautyTooltipType.TOUCH_SLIM, "slimbutton", false, ApplyType.DOWN_FIRST_MOVE, 0L),
	TOUCH_MAGNIFY(CosmeticFilter.TouchOperationType.TOUCH_MAGNIFY_EYE, R.drawable.beauty_touch_magnify,
			BeautyTooltipType.TOUCH_MAGNIFY, "magnifybutton", true, ApplyType.UP, 300L),
	TOUCH_MINIFY(CosmeticFilter.TouchOperationType.TOUCH_MINIFY, R.drawable.beauty_touch_minify,
			BeautyTooltipType.TOUCH_MINIFY, "minifybutton", true, ApplyType.UP, 300L),
	TOUCH_VOLUMIZE(CosmeticFilter.TouchOperationType.TOUCH_MAGNIFY, R.drawable.beauty_touch_volumize,
			BeautyTooltipType.TOUCH_VOLUMIZE, "volumizebutton", true, ApplyType.DOWN_UP, 300L),
	TOUCH_WHITEN(CosmeticFilter.TouchOperationType.TOUCH_WHITENING, R.drawable.beauty_touch_whiten,
			BeautyTooltipType.TOUCH_WHITEN, "whitenbutton", true, ApplyType.MOVE_PATH, 0L),
	TOUCH_BLEMISH(CosmeticFilter.TouchOperationType.TOUCH_BLEMISH, R.drawable.beauty_touch_blemish,
			BeautyTooltipType.TOUCH_BLEMISH, "blemishbutton", false, ApplyType.UP, 300L),
	TOUCH_DARK_CIRCLE(CosmeticFilter.TouchOperationType.TOUCH_WHITENING, R.drawable.beauty_touch_dark_circle,
			BeautyTooltipType.TOUCH_DARK_CIRCLE, "darkcirclebutton", true, ApplyType.MOVE_PATH, 0L);

	/**
	 * When a gesture's stamps are applied: at down and up (DOWN_UP), at up only (UP), at down and
	 * the first move (DOWN_FIRST_MOVE), or along the drawn path at up (MOVE_PATH).
	 */
	public enum ApplyType {
		DOWN_UP, UP, DOWN_FIRST_MOVE, MOVE_PATH
	}

	public final CosmeticFilter.TouchOperationType filterType;
	public final int buttonDrawableId;
	public final BeautyTooltipType tooltipType;
	public final String nStatItemCode;
	/** Statistics area of the strokes made while this tool is open. */
	public final String nStatAreaCode = "bty_tch";
	public final boolean useStrength;
	public final ApplyType applyType;
	/** Delay before the minimap shows on touch down, in ms. */
	public final long previewMinimapDelay;
	public final int[] radiusDipArray = { 10, 16, 24, 34, 46 };
	public final int defaultRadiusLevel = 2;
	public final int[] defaultStrengthArray = { 50, 50, 50, 50, 50 };

	private TouchOperationUIType(CosmeticFilter.TouchOperationType filterType, int buttonDrawableId,
			BeautyTooltipType tooltipType, String nStatItemCode, boolean useStrength, ApplyType applyType,
			long previewMinimapDelay) {
		this.filterType = filterType;
		this.buttonDrawableId = buttonDrawableId;
		this.tooltipType = tooltipType;
		this.nStatItemCode = nStatItemCode;
		this.useStrength = useStrength;
		this.applyType = applyType;
		this.previewMinimapDelay = previewMinimapDelay;
	}
}
