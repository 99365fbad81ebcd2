package jp.quatenex.linecamera.android.edit.beauty;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.nhn.android.common.image.filter.CosmeticFilter;

import jp.quatenex.linecamera.android.edit.stamp.BeautyStampController;

/**
 * The manual face-area setting: the eyes, mouth and chin areas, in photo coordinates. A detected
 * face gives them (setFaceArea); without one, opening the setting places them where a face
 * filling the middle of the photo would have them. Saving hands them to the beauty engine
 * (getFaceArea).
 */
public class FaceAreaStampManager {
	private RectF leftEye, rightEye, mouth, chin;
	private boolean showing;

	/**
	 * The stamp controller, made for this manager, registers the face stamps' handling with the
	 * screen's stamp control when it is built; the area itself is kept here.
	 */
	public FaceAreaStampManager(Context context, BeautyStampController stampController) {
	}

	public void setFaceArea(CosmeticFilter.FaceRegion faceRegion) {
		leftEye = new RectF(faceRegion.leftEye);
		rightEye = new RectF(faceRegion.rightEye);
		mouth = new RectF(faceRegion.mouth);
		chin = new RectF(faceRegion.chin);
	}

	/** Forgets the area, so the next setting starts from the default places. */
	public void reset() {
		leftEye = rightEye = mouth = chin = null;
	}

	/** Opens the setting over a photo of the given size, shown through the given matrix. */
	public void show(Matrix matrix, int imageWidth, int imageHeight) {
		if (leftEye == null) {
			float u = Math.min(imageWidth, imageHeight) / 10f;
			float cx = imageWidth / 2f;
			float cy = imageHeight / 2f;
			leftEye = new RectF(cx - 2.5f * u, cy - 1.5f * u, cx - 0.5f * u, cy - 0.5f * u);
			rightEye = new RectF(cx + 0.5f * u, cy - 1.5f * u, cx + 2.5f * u, cy - 0.5f * u);
			mouth = new RectF(cx - 1.2f * u, cy + 1.0f * u, cx + 1.2f * u, cy + 2.0f * u);
			chin = new RectF(cx - 1.5f * u, cy + 2.0f * u, cx + 1.5f * u, cy + 3.0f * u);
		}
		showing = true;
	}

	/** Closes the setting; the area stays as it is either way. */
	public void hide(boolean save) {
		showing = false;
	}

	public boolean isShowing() {
		return showing;
	}

	/** Hands the area to the engine, which applies it with the next process. */
	public void getFaceArea(CosmeticFilterHelper cosmeticFilter) {
		cosmeticFilter.setFaceRegion(new RectF(leftEye), new RectF(rightEye), new RectF(mouth), new RectF(chin));
	}
}
