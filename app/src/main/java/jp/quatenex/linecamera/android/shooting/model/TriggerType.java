/*
 * Conditions for showing a face-tracking effect, each entry implementing two checks. isOk asks the
 * shared FaceModel whether the condition holds for the scene. canDraw decides, for one FaceData,
 * whether to draw on that face. The Builder supplies failure image and message resource ids,
 * defaulting to the generic face-recognition-failed pair, and the private constructor copies them
 * into public fields.
 */
package jp.quatenex.linecamera.android.shooting.model;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.shooting.controller.FaceData;
import jp.quatenex.linecamera.android.shooting.controller.FaceModel;

public enum TriggerType {
	ALWAYS(new Builder()) {
		@Override
		public boolean canDraw(FaceModel model, FaceData data) {
			return true;
		}
		@Override
		public boolean isOk(FaceModel model) {
			return true;
		}
	}, 
	FACE_DETECT(new Builder()) {
		@Override
		public boolean canDraw(FaceModel model, FaceData data) {
			return data.isValid;
		}
		@Override
		public boolean isOk(FaceModel model) {
			return model.faceDetected();
		}
	},
	HEIGHT_DETECT(new Builder().imageResId(R.drawable.camera_face_height_recognition_fail_glow)) {
		@Override
		public boolean canDraw(FaceModel model, FaceData data) {
			return data.isValid;
		}
		@Override
		public boolean isOk(FaceModel model) {
			return model.faceDetected();
		}
	},
	/**
	 * Needs at least two faces. Because canDraw also calls isOk, which reads faceNum, a single
	 * valid face gets nothing drawn.
	 */
	TWO_MORE_FACE_DETECT(new Builder().stringResId(R.string.video_sticker_tooltip_needtwofaces)
			.imageResId(R.drawable.camera_face2_recognition_fail_glow)) {
		@Override
		public boolean canDraw(FaceModel model, FaceData data) {
			return isOk(model) && data.isValid;
		}
		@Override
		public boolean isOk(FaceModel model) {
			return model.faceNum.getValue().intValue() > 1;
		}
	},
	/**
	 * Draws only on valid faces whose mouth is closed, while isOk only needs some face to be
	 * detected.
	 */
	MOUTH_CLOSE(new Builder().stringResId(R.string.video_sticker_tooltip_noface)
			.imageResId(R.drawable.camera_face_mouth_recognition_fail_glow)) {
		@Override
		public boolean canDraw(FaceModel model, FaceData data) {
			return !data.mouthOpened && data.isValid;
		}
		@Override
		public boolean isOk(FaceModel model) {
			return model.faceDetected();
		}
	}, 
	/**
	 * canDraw here checks only the face's mouthOpened flag and not isValid; isOk reads the
	 * model-wide mouthOpened value.
	 */
	MOUTH_OPEN(new Builder().stringResId(R.string.video_sticker_tooltip_openmouth)
			.imageResId(R.drawable.camera_face_mouth_recognition_fail_glow)) {
		@Override
		public boolean canDraw(FaceModel model, FaceData data) {
			return data.mouthOpened;
		}
		@Override
		public boolean isOk(FaceModel model) {
			return model.mouthOpened.getValue().booleanValue();
		}
	}, 
	;
	
	public abstract boolean canDraw(FaceModel model, FaceData data);
	public abstract boolean isOk(FaceModel model);

	/**
	 * Any setter left uncalled keeps its default. HEIGHT_DETECT sets only the image, so it keeps
	 * the default no-face message.
	 */
	public static final class Builder {

		public int stringResId = R.string.video_sticker_tooltip_noface;
		public int imageResId = R.drawable.take_face_recognition_fail_glow;
		
		public Builder() {
		}
		public Builder stringResId(final int val) {
			stringResId = val;
			return this;
		}
		public Builder imageResId(final int val) {
			imageResId = val;
			return this;
		}
	}
	
	public int imageResId;
	public int stringResId;
	
	private TriggerType(final Builder b) {
		imageResId = b.imageResId;
		stringResId = b.stringResId;
	}
	
	public boolean isAlways() {
		return ALWAYS == this;
	}
}
