package jp.quatenex.linecamera.android.edit.model;

import jp.quatenex.common.android.utils.nstat.NStatHelper;

/**
 * Where the photo being edited came from.
 */
public enum PhotoInputType {
	CAMERA("camera"),
	LC_GALLERY("gallery"),
	EXTERNAL("external"),
	SKETCH("sketch"),
	COLLAGE("collage");

	private final String nStatItemCode;

	private PhotoInputType(String nStatItemCode) {
		this.nStatItemCode = nStatItemCode;
	}

	public boolean isCamera() {
		return this == CAMERA;
	}

	/** Counts the start of an edit from this source. */
	public void sendNStat() {
		NStatHelper.sendEvent("cmr_edt", "input" + nStatItemCode);
	}
}
