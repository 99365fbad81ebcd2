package jp.quatenex.linecamera.android.edit.collage.model;

import android.content.Context;

import jp.quatenex.linecamera.android.R;

/**
 * The aspect ratio of the collage (width:height), with its ratio button image and the size of its
 * thumbnails in the layout list.
 */
public enum CollageLayoutRatioType {
	ONE_TO_ONE(1, 1, R.drawable.collage_btn_ratio_1_1,
			new ThumbResourceInfo(R.dimen.collage_thumb_1_1_width, R.dimen.collage_thumb_1_1_height,
					R.dimen.collage_thumb_bg_1_1_width, R.dimen.collage_thumb_bg_height)),
	THREE_TO_FOUR(3, 4, R.drawable.collage_btn_ratio_3_4,
			new ThumbResourceInfo(R.dimen.collage_thumb_3_4_width, R.dimen.collage_thumb_3_4_height,
					R.dimen.collage_thumb_bg_3_4_width, R.dimen.collage_thumb_bg_height)),
	FOUR_TO_THREE(4, 3, R.drawable.collage_btn_ratio_4_3,
			new ThumbResourceInfo(R.dimen.collage_thumb_4_3_width, R.dimen.collage_thumb_4_3_height,
					R.dimen.collage_thumb_bg_4_3_width, R.dimen.collage_thumb_bg_height));

	public final int widthRatio;
	public final int heightRatio;
	private final int btnResourceId;
	private final ThumbResourceInfo layoutThumbInfo;

	private CollageLayoutRatioType(int widthRatio, int heightRatio, int btnResourceId, ThumbResourceInfo layoutThumbInfo) {
		this.widthRatio = widthRatio;
		this.heightRatio = heightRatio;
		this.btnResourceId = btnResourceId;
		this.layoutThumbInfo = layoutThumbInfo;
	}

	/**
	 * Reads the thumbnail sizes of every ratio from the resources.
	 */
	public static void computeAll(Context context) {
		for (CollageLayoutRatioType type : values()) {
			type.layoutThumbInfo.compute(context);
		}
	}

	public int getBtnResourceId() {
		return btnResourceId;
	}

	public ThumbResourceInfo getLayoutThumbInfo() {
		return layoutThumbInfo;
	}
}
