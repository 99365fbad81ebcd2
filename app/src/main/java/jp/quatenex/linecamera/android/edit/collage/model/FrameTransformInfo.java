/*
 * Keeps a frame photo's saved placement as nine matrix values plus a separate rotation and flip
 * record, so it can be copied, compared and restored into an android Matrix. A null value array
 * means no matrix has been stored, and getMatrix then leaves its argument untouched.
 * getPureTransformInfo hands out the live record, so changes to it change this object.
 */
package jp.quatenex.linecamera.android.edit.collage.model;

import android.graphics.Matrix;

import java.util.Arrays;

/**
 * The transform a user gave the photo in one grid frame: its image matrix (null while the photo
 * keeps its initial centre-crop placement) and its rotation and flip.
 */
public class FrameTransformInfo {
	private float[] matrixValues;
	private PureTransformInfo pureTransformInfo = new PureTransformInfo();

	public FrameTransformInfo() {
	}

	public FrameTransformInfo(FrameTransformInfo other) {
		this.matrixValues = other.matrixValues == null ? null : other.matrixValues.clone();
		this.pureTransformInfo = new PureTransformInfo(other.pureTransformInfo);
	}

	public PureTransformInfo getPureTransformInfo() {
		return pureTransformInfo;
	}

	public void setPureTransformInfo(PureTransformInfo info) {
		this.pureTransformInfo = new PureTransformInfo(info);
	}

	public boolean hasMatrix() {
		return matrixValues != null;
	}

	public void getMatrix(Matrix out) {
		if (matrixValues != null) {
			out.setValues(matrixValues);
		}
	}

	public void setMatrix(Matrix matrix) {
		if (matrix == null) {
			matrixValues = null;
		} else {
			matrixValues = new float[9];
			// Copies into a fresh array, unlike setMatrixValues, which keeps the caller's array so
			// later changes to that array show up here.
			matrix.getValues(matrixValues);
		}
	}

	public float[] getMatrixValues() {
		return matrixValues;
	}

	public void setMatrixValues(float[] values) {
		this.matrixValues = values;
	}

	public void reset() {
		matrixValues = null;
		pureTransformInfo.reset();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FrameTransformInfo)) {
			return false;
		}
		FrameTransformInfo other = (FrameTransformInfo) o;
		// Only the angle and flip flag of the pure transform are compared; hashCode uses the
		// matrix alone, which still agrees with this test.
		return Arrays.equals(matrixValues, other.matrixValues)
				&& pureTransformInfo.getAbsRotateAngle() == other.pureTransformInfo.getAbsRotateAngle()
				&& pureTransformInfo.isFlipFlag() == other.pureTransformInfo.isFlipFlag();
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(matrixValues);
	}
}
