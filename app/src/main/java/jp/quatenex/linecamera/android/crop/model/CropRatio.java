package jp.quatenex.linecamera.android.crop.model;

import jp.quatenex.linecamera.android.R;

/**
 * The aspect ratios of the rectangle crop, each with its button in the ratio popup and its icon.
 * FREE has no fixed ratio; FULL takes the screen's, LINE and USER_DEFINE take the ones given when
 * they are chosen (the photo's own, or the caller's).
 */
public enum CropRatio {
	ONE_TO_ONE(1, 1, R.id.crop_ratio_1_1_btn, R.drawable.crop_icon_ratio1_skin_flat),
	THREE_TO_FOUR(3, 4, R.id.crop_ratio_3_4_btn, R.drawable.crop_icon_ratio2_skin_flat),
	FOUR_TO_THREE(4, 3, R.id.crop_ratio_4_3_btn, R.drawable.crop_icon_ratio3_skin_flat),
	FREE(0, 0, R.id.crop_ratio_free_btn, R.drawable.crop_icon_ratio_free),
	FULL(0, 0, R.id.crop_ratio_full_btn, R.drawable.crop_icon_ratio_full),
	LINE(0, 0, R.id.crop_ratio_line_btn, R.drawable.crop_icon_ratio_line),
	USER_DEFINE(0, 0, 0, R.drawable.crop_icon_ratio_free);

	public final int aspectX;
	public final int aspectY;
	public final int btnId;
	public final int iconResId;

	CropRatio(int aspectX, int aspectY, int btnId, int iconResId) {
		this.aspectX = aspectX;
		this.aspectY = aspectY;
		this.btnId = btnId;
		this.iconResId = iconResId;
	}

	public boolean isFixed() {
		return aspectX > 0 && aspectY > 0;
	}
}
