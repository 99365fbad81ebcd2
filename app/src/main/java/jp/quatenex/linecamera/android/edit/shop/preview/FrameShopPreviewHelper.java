package jp.quatenex.linecamera.android.edit.shop.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.linecamera.android.CameraApplication;

/**
 * Hands the edited photo to the frame shop's preview through a file: the edit screen saves a copy
 * scaled to fit the preview, and the shop loads it back.
 */
public class FrameShopPreviewHelper {

	/** The largest side of the saved photo, in pixels, and the size of the preview. */
	public static final int STATIC_PREVEIW_HEIGHT_MAX_DP = 400;

	private static final String FILE_NAME = "frame_shop_preview.jpg";

	private static File getFile(Context context) {
		return new File(context.getCacheDir(), FILE_NAME);
	}

	/** Saves the photo scaled down to the preview size; false when there is no photo or the write fails. */
	public boolean saveFilteredPhotoOnSync(Context context, Bitmap photo) throws IOException {
		if (photo == null || photo.isRecycled()) {
			return false;
		}
		int width = photo.getWidth();
		int height = photo.getHeight();
		float scale = Math.min(1f, (float) STATIC_PREVEIW_HEIGHT_MAX_DP / Math.max(width, height));
		Bitmap scaled = Bitmap.createScaledBitmap(photo, Math.max(1, Math.round(width * scale)),
				Math.max(1, Math.round(height * scale)), true);
		OutputStream out = new FileOutputStream(getFile(context));
		try {
			return scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
			if (scaled != photo) {
				scaled.recycle();
			}
		}
	}

	/** The saved photo, or null when none was saved. */
	public SafeBitmap loadFilteredImageBitmapOnFile() {
		File file = getFile(CameraApplication.getContext());
		if (!file.exists()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		return bitmap == null ? null : new SafeBitmap(bitmap, file.getAbsolutePath());
	}
}
