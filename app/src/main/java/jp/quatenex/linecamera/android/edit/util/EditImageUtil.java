package jp.quatenex.linecamera.android.edit.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.quatenex.android.commons.io.IOUtils;

/**
 * Writes the editor's working bitmaps to temporary files.
 */
public class EditImageUtil {

	static final int JPEG_QUALITY = 100;

	private EditImageUtil() {
	}

	/** Writes bitmap to filePath as a JPEG, creating the folder when needed. */
	public static void saveImage(String filePath, Bitmap bitmap) throws IOException {
		File file = new File(filePath);
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
				throw new IOException("cannot write " + filePath);
			}
		} finally {
			IOUtils.close(out);
		}
	}
}
