package jp.quatenex.linecamera.android.edit.util;

import android.graphics.Bitmap;

/**
 * Hands one decoded photo to the editor that is being started, so it needn't decode the photo
 * again. pop takes it out; a later push replaces it.
 */
public class EditImageCache {

	private static Bitmap bitmap;

	private EditImageCache() {
	}

	public static synchronized void push(Bitmap image) {
		bitmap = image;
	}

	/** The pushed photo, or null; the cache is empty afterwards. */
	public static synchronized Bitmap pop() {
		Bitmap result = bitmap;
		bitmap = null;
		return result;
	}

	public static synchronized void clear() {
		bitmap = null;
	}
}
