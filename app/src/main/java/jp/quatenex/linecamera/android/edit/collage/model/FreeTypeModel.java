/*
 * Stores the free layout's border, corner and shadow settings and turns the integer slider values
 * into pixels for the display density. The copy constructor gives the copy its own shadow offset
 * point, so editing one model's offset leaves the other alone. Both pixel getters go through
 * toPixel, so they scale the same way.
 */
package jp.quatenex.linecamera.android.edit.collage.model;

import android.content.res.Resources;

import jp.quatenex.common.android.utils.graphics.PointF;

/**
 * Settings of the free layout: photo border width and corner round (slider values), and the
 * photo shadow (colour, blur and offset as a fraction of half the photo size).
 */
public class FreeTypeModel {
	public static final int DEFAULT_BORDER_MARGIN_VALUE = 5;
	public static final int DEFAULT_CORNER_ROUND_VALUE = 0;
	public static final int DEFAULT_SHADOW_COLOR = 0x66000000;
	public static final float DEFAULT_SHADOW_BLUR_VALUE = 6f;

	public int freeBorderMarginValue = DEFAULT_BORDER_MARGIN_VALUE;
	public int freeCornerRoundValue = DEFAULT_CORNER_ROUND_VALUE;
	public int freeShadowColor = DEFAULT_SHADOW_COLOR;
	public float freeShadowBlurValue = DEFAULT_SHADOW_BLUR_VALUE;
	public PointF freeShadowDistance = new PointF(0.04f, 0.04f);

	public FreeTypeModel() {
	}

	public FreeTypeModel(FreeTypeModel other) {
		freeBorderMarginValue = other.freeBorderMarginValue;
		freeCornerRoundValue = other.freeCornerRoundValue;
		freeShadowColor = other.freeShadowColor;
		freeShadowBlurValue = other.freeShadowBlurValue;
		freeShadowDistance = new PointF(other.freeShadowDistance.xPos, other.freeShadowDistance.yPos);
	}

	/**
	 * Slider values are density independent; a thumbnail uses a quarter of the width.
	 */
	static int toPixel(int value, boolean forThumb) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		// Each slider step is half a density-independent pixel, cut to a quarter for thumbnails
		// and then truncated by the cast. For example, value 5 at density 3 gives 7.5, returned as
		// 7, or 1.875, returned as 1, for a thumbnail. The density comes from the system
		// resources, so no Context is needed.
		float pixel = value * density / 2f;
		return (int) (forThumb ? pixel / 4f : pixel);
	}

	public int getFreeBorderMarginPixel(boolean forThumb) {
		return toPixel(freeBorderMarginValue, forThumb);
	}

	public int getFreeCornerRoundPixel(boolean forThumb) {
		return toPixel(freeCornerRoundValue, forThumb);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FreeTypeModel)) {
			return false;
		}
		FreeTypeModel m = (FreeTypeModel) o;
		return freeBorderMarginValue == m.freeBorderMarginValue && freeCornerRoundValue == m.freeCornerRoundValue
				&& freeShadowColor == m.freeShadowColor && freeShadowBlurValue == m.freeShadowBlurValue
				&& freeShadowDistance.equals(m.freeShadowDistance);
	}

	@Override
	public int hashCode() {
		// Blur and shadow offset are left out; objects that are equal under equals still share a
		// hash, since every field used here is also compared there.
		return freeBorderMarginValue * 31 + freeCornerRoundValue + freeShadowColor;
	}
}
