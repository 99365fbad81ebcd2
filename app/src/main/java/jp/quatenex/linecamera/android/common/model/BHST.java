package jp.quatenex.linecamera.android.common.model;

import jp.quatenex.linecamera.android.R;

/**
 * Brightness, hue, saturation and transparency: the brush detail sliders, with the id of each
 * slider view.
 */
public enum BHST {
	BRI(R.id.detail_brightness_seekbar),
	HUE(R.id.detail_hue_seekbar),
	SAT(R.id.detail_saturation_seekbar),
	TRA(R.id.detail_transparency_seekbar);

	public final int resourceId;

	BHST(int resourceId) {
		this.resourceId = resourceId;
	}
}
