package jp.quatenex.linecamera.android.crop.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with the rotation (a multiple of 90 degrees) it is shown at.
 */
public class RotatableBitmap {

	private Bitmap bitmap;
	private int rotation;

	public RotatableBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.rotation = 0;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public int getRotation() {
		return rotation;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Rotates about the bitmap centre, then moves the rotated bitmap back to the origin.
	 */
	public Matrix getRotateMatrix() {
		Matrix matrix = new Matrix();
		if (bitmap != null && rotation != 0) {
			int cx = bitmap.getWidth() / 2;
			int cy = bitmap.getHeight() / 2;
			matrix.preTranslate(-cx, -cy);
			matrix.postRotate(rotation);
			matrix.postTranslate(getScaledWidth() / 2, getScaledHeight() / 2);
		}
		return matrix;
	}

	public boolean isOrientationChanged() {
		return (rotation / 90) % 2 != 0;
	}

	public int getScaledHeight() {
		if (bitmap == null) {
			return 0;
		}
		return isOrientationChanged() ? bitmap.getWidth() : bitmap.getHeight();
	}

	public int getScaledWidth() {
		if (bitmap == null) {
			return 0;
		}
		return isOrientationChanged() ? bitmap.getHeight() : bitmap.getWidth();
	}
}
