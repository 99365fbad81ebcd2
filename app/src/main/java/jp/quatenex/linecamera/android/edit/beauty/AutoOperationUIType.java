package jp.quatenex.linecamera.android.edit.beauty;

import com.nhn.android.common.image.filter.CosmeticFilter;

import jp.quatenex.linecamera.android.R;

/**
 * The automatic retouch sliders: the engine operation each sets, its level slider and, for the
 * ones that can favour one side, its left/right balance slider (0 when it has none), with its
 * name and statistics codes.
 */
public enum AutoOperationUIType {
	SKIN_WHITENING(CosmeticFilter.AutoOperationType.SKIN_WHITENING, R.string.beauty_skin_whitening,
			R.id.beauty_skin_whitening_seekbar, 0, "whiteningslider", null),
	SKIN_SMOOTHING(CosmeticFilter.AutoOperationType.SKIN_SMOOTHING, R.string.beauty_skin_smoothing,
			R.id.beauty_skin_smoothing_seekbar, 0, "smoothingslider", null),
	EYES_BIG(CosmeticFilter.AutoOperationType.EYES_BIG, R.string.beauty_eyes_big,
			R.id.beauty_eyes_big_seekbar, R.id.beauty_eyes_big_balance_seekbar, "bigeyesslider", "eyesbalanceslider"),
	FACE_SMALL(CosmeticFilter.AutoOperationType.FACE_SMALL, R.string.beauty_face_small,
			R.id.beauty_face_small_seekbar, R.id.beauty_face_small_balance_seekbar, "smallfaceslider", "facebalanceslider");

	public final CosmeticFilter.AutoOperationType filterType;
	public final int stringId;
	public final int levelSeekBarViewId;
	public final int balanceSeekBarViewId;
	public final String levelNStatItemCode;
	public final String balanceNStatItemCode;

	private AutoOperationUIType(CosmeticFilter.AutoOperationType filterType, int stringId,
			int levelSeekBarViewId, int balanceSeekBarViewId,
			String levelNStatItemCode, String balanceNStatItemCode) {
		this.filterType = filterType;
		this.stringId = stringId;
		this.levelSeekBarViewId = levelSeekBarViewId;
		this.balanceSeekBarViewId = balanceSeekBarViewId;
		this.levelNStatItemCode = levelNStatItemCode;
		this.balanceNStatItemCode = balanceNStatItemCode;
	}
}
