package jp.quatenex.linecamera.android.common.widget.crop.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;

/**
 * Small rect and matrix helpers of the transform crop.
 */
public class CropUtils {

	static final float EPSILON = 0.01f;

	/** dst takes src with each side rounded to whole pixels; dst and src may be the same. */
	public static void roundRect(RectF dst, RectF src) {
		dst.set(Math.round(src.left), Math.round(src.top), Math.round(src.right), Math.round(src.bottom));
	}

	/** x,y pairs: top-left, top-right, bottom-right, bottom-left. */
	public static float[] getCornersFromRect(RectF r) {
		return new float[] {r.left, r.top, r.right, r.top, r.right, r.bottom, r.left, r.bottom};
	}

	/** x,y pairs of the edge centres: left, top, right, bottom. */
	public static float[] getCentersFromRect(RectF r) {
		return new float[] {r.left, r.centerY(), r.centerX(), r.top, r.right, r.centerY(), r.centerX(), r.bottom};
	}

	public static boolean almostEqual(RectF a, RectF b) {
		return Math.abs(a.left - b.left) < EPSILON && Math.abs(a.top - b.top) < EPSILON
				&& Math.abs(a.right - b.right) < EPSILON && Math.abs(a.bottom - b.bottom) < EPSILON;
	}

	public static boolean almostEqual(Matrix a, Matrix b) {
		float[] va = new float[9];
		float[] vb = new float[9];
		a.getValues(va);
		b.getValues(vb);
		for (int i = 0; i < 9; i++) {
			if (Math.abs(va[i] - vb[i]) >= EPSILON) {
				return false;
			}
		}
		return true;
	}

	/** The matrix's scale, whatever its rotation or flip. */
	public static float getScale(Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		return (float) Math.sqrt(v[Matrix.MSCALE_X] * v[Matrix.MSCALE_X] + v[Matrix.MSKEW_Y] * v[Matrix.MSKEW_Y]);
	}

	/** Rounds the scale and skew to 1/1000 and the translation to whole pixels. */
	public static void roundScaleMatrix(Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		v[Matrix.MSCALE_X] = Math.round(v[Matrix.MSCALE_X] * 1000f) / 1000f;
		v[Matrix.MSCALE_Y] = Math.round(v[Matrix.MSCALE_Y] * 1000f) / 1000f;
		v[Matrix.MSKEW_X] = Math.round(v[Matrix.MSKEW_X] * 1000f) / 1000f;
		v[Matrix.MSKEW_Y] = Math.round(v[Matrix.MSKEW_Y] * 1000f) / 1000f;
		v[Matrix.MTRANS_X] = Math.round(v[Matrix.MTRANS_X]);
		v[Matrix.MTRANS_Y] = Math.round(v[Matrix.MTRANS_Y]);
		m.setValues(v);
	}

	public static void saveMatrix(Bundle outState, String key, Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		outState.putFloatArray(key, v);
	}

	/** Leaves m as it is when the key is missing. */
	public static void loadMatrix(Bundle state, String key, Matrix m) {
		float[] v = state.getFloatArray(key);
		if (v != null && v.length == 9) {
			m.setValues(v);
		}
	}
}
