package jp.quatenex.linecamera.android.common.helper;

import android.content.res.Resources;

/**
 * Target sizes, in pixels, of the images loaded with Glide: album previews and gallery
 * thumbnails.
 */
public class GlideHelper {

	static final int MAX_LENGTH_LIMIT = 2048;
	static final int THUMB_COLUMNS = 3;

	/**
	 * The longer screen side, capped at 2048.
	 */
	public static int getMaxLength() {
		android.util.DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		return Math.min(MAX_LENGTH_LIMIT, Math.max(dm.widthPixels, dm.heightPixels));
	}

	/**
	 * One column of a three-column grid on the shorter screen side.
	 */
	public static int getThumbLength() {
		android.util.DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		return Math.max(1, Math.min(dm.widthPixels, dm.heightPixels) / THUMB_COLUMNS);
	}
}
