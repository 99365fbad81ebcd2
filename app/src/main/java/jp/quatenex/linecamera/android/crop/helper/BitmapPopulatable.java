package jp.quatenex.linecamera.android.crop.helper;

import android.graphics.Bitmap;
import android.graphics.Path;

/**
 * Gives the border painter a blank bitmap of the bordered size and moves a shape path into it.
 */
public interface BitmapPopulatable {

	Bitmap getNewBitmap();

	void translatePath(Path path);
}
