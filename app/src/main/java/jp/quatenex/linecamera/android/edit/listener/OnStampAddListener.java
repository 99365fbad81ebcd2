package jp.quatenex.linecamera.android.edit.listener;

import jp.quatenex.linecamera.android.edit.stamp.StampObject;

/**
 * Told when a stamp is added to the photo.
 */
public interface OnStampAddListener {
	void onStampAdd(StampObject stampObject);
}
