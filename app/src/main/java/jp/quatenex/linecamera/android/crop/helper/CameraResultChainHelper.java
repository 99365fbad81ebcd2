package jp.quatenex.linecamera.android.crop.helper;

import android.app.Activity;
import android.content.Intent;

/**
 * Passes the crop screen's result up the chain: when the crop started from the camera or the
 * album (request code 1003, see AlbumToCropChannel) ends with RESULT_OK, the screen that started
 * it hands the same result to its own caller and closes. Other results leave it open.
 */
public class CameraResultChainHelper {

	static final int REQ_CODE_CROP = 1003;

	private final Activity owner;

	public CameraResultChainHelper(Activity owner) {
		this.owner = owner;
	}

	public void onActivityResultAtCamera(int requestCode, int resultCode, Intent data) {
		chainResult(requestCode, resultCode, data);
	}

	public void onActivityResultAtGallery(int requestCode, int resultCode, Intent data) {
		chainResult(requestCode, resultCode, data);
	}

	private boolean chainResult(int requestCode, int resultCode, Intent data) {
		if (owner == null || requestCode != REQ_CODE_CROP || resultCode != Activity.RESULT_OK) {
			return false;
		}
		owner.setResult(Activity.RESULT_OK, data);
		owner.finish();
		return true;
	}
}
