/*
 * Defines four aspect ratios, each pairing a file-name suffix with a ThumbResourceInfo built from
 * two dimension resource ids. computeAll hands a Context to every entry's
 * ThumbResourceInfo.compute. Enum constants are single process-wide instances, so that computed
 * state is shared by every caller of getDrawBgThumbInfo.
 */
package jp.quatenex.linecamera.android.edit.model;

import android.content.Context;

import jp.quatenex.linecamera.android.R;

public enum AspectRatio {
	ONE_TO_ONE(		"_original", 	new ThumbResourceInfo(R.dimen.thumb_draw_bg_image_max, 		R.dimen.thumb_draw_bg_image_max)),
	FOUR_TO_THREE(	"_horizontal", 	new ThumbResourceInfo(R.dimen.thumb_draw_bg_image_max, 		R.dimen.thumb_draw_bg_image_three_four)),
	/**
	 * THREE_TO_FOUR and NINE_TO_SIXTEEN both use "_vertical", so getSuffix alone cannot tell these
	 * two ratios apart.
	 */
	THREE_TO_FOUR(	"_vertical", 	new ThumbResourceInfo(R.dimen.thumb_draw_bg_image_three_four, 	R.dimen.thumb_draw_bg_image_max)),
	NINE_TO_SIXTEEN("_vertical", 	new ThumbResourceInfo(R.dimen.thumb_draw_bg_image_nine_sixteen, R.dimen.thumb_draw_bg_image_max));
	
	private final String suffix; 
	private final ThumbResourceInfo drawBgThumbInfo;
	
	AspectRatio(String suffix, ThumbResourceInfo drawBgThumbInfo) {
		this.suffix = suffix;
		this.drawBgThumbInfo = drawBgThumbInfo;
	}
	
	/**
	 * Walks values(), so all four constants are computed in one call; call it before reading
	 * getDrawBgThumbInfo results that depend on the Context.
	 */
	public static void computeAll(Context context) {
		for (AspectRatio aspectRatio : AspectRatio.values()) {
			aspectRatio.compute(context);
		}
	}

	private void compute(Context context) {
		drawBgThumbInfo.compute(context);
	}

	public String getSuffix() {
		return suffix;
	}

	public ThumbResourceInfo getDrawBgThumbInfo() {
		return drawBgThumbInfo;
	}
}
