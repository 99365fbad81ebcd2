package jp.quatenex.linecamera.android.edit.util;

import android.graphics.Bitmap;

import jp.quatenex.common.android.image.SafeBitmap;

/**
 * Reads the bitmap of a SafeBitmap that may be null or released.
 */
public class SafeBitmapChecker {

	private SafeBitmapChecker() {
	}

	/** The bitmap, or null when there is no SafeBitmap or its bitmap is gone. */
	public static Bitmap getBitmapSafely(SafeBitmap safeBitmap) {
		return SafeBitmap.getBitmapSafely(safeBitmap);
	}
}
