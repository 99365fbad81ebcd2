/*
 * Builds a fresh GradientDrawable running from startColor at the top to endColor at the bottom,
 * with every corner rounded by cornerRadius pixels.
 */
package jp.quatenex.linecamera.android.common.helper;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * The top-to-bottom gradient background of shop items.
 */
public class RoundedGradientBgHelper {

	public static Drawable getDrawable(int startColor, int endColor, int cornerRadius) {
		GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { startColor, endColor });
		d.setCornerRadius(cornerRadius);
		return d;
	}
}
