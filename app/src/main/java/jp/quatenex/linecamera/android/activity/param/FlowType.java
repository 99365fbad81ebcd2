package jp.quatenex.linecamera.android.activity.param;

import android.content.Intent;
import android.provider.MediaStore;

/**
 * How the app was entered, read from the starting intent's action: from its own screens, or by
 * another app asking for a photo, an edit (or crop) of its image, or sharing an image to it.
 */
public enum FlowType {
	DEFAULT(false),
	EXTERN_CAMERA(true),
	EXTERN_IMAGE_EDIT(true),
	EXTERN_SHARE(true);

	static final String ACTION_IMAGE_CAPTURE = "jp.quatenex.linecamera.android.IMAGE_CAPTURE";
	static final String ACTION_CROP = "com.android.camera.action.CROP";

	private final boolean externalRequest;

	FlowType(boolean externalRequest) {
		this.externalRequest = externalRequest;
	}

	public boolean isExternalRequest() {
		return externalRequest;
	}

	public static FlowType getFlowTypeFromAction(String action) {
		if (action == null) {
			return DEFAULT;
		}
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || ACTION_IMAGE_CAPTURE.equals(action)
				|| MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action)) {
			return EXTERN_CAMERA;
		}
		if (Intent.ACTION_EDIT.equals(action) || ACTION_CROP.equals(action)) {
			return EXTERN_IMAGE_EDIT;
		}
		if (Intent.ACTION_SEND.equals(action)) {
			return EXTERN_SHARE;
		}
		return DEFAULT;
	}
}
