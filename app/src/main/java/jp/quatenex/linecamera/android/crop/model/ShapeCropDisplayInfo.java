package jp.quatenex.linecamera.android.crop.model;

import android.graphics.RectF;

import java.io.Serializable;

/**
 * Where a shape highlight stood (its rect in bitmap coordinates, flips and rotation), kept per
 * shape so that choosing the shape again shows it where it was left.
 */
public class ShapeCropDisplayInfo implements Serializable {

	private static final long serialVersionUID = -6012853393716022394L;

	public float left;
	public float top;
	public float right;
	public float bottom;
	public boolean isHorizontalFlip;
	public boolean isVerticalFlip;
	public float rotateDegrees;

	public ShapeCropDisplayInfo(RectF cropRect, boolean isHorizontalFlip, boolean isVerticalFlip, float rotateDegrees) {
		this.left = cropRect.left;
		this.top = cropRect.top;
		this.right = cropRect.right;
		this.bottom = cropRect.bottom;
		this.isHorizontalFlip = isHorizontalFlip;
		this.isVerticalFlip = isVerticalFlip;
		this.rotateDegrees = rotateDegrees;
	}

	public RectF getCropRect() {
		return new RectF(left, top, right, bottom);
	}
}
