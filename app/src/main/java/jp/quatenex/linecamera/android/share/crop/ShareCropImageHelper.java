package jp.quatenex.linecamera.android.share.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.share.activity.InstagramCropActivity.ScaleMode;
import jp.quatenex.linecamera.android.share.util.ShareUtils;

/**
 * Renders the square the user placed on the crop screen into a JPEG in the share temp folder.
 */
public class ShareCropImageHelper {

	private static final LogObject LOG = new LogObject(ShareCropImageHelper.class.getSimpleName());
	/** Side of the saved square at most, in pixels (the largest square photo apps take). */
	private static final int MAX_OUTPUT_SIZE = 1080;
	private static final int JPEG_QUALITY = 95;

	/**
	 * What the crop screen showed at the moment of saving, all in the crop view's pixels.
	 */
	public static class CropOption {
		final Rect cropRect;
		final RectF drawRect;
		final int backgroundColor;
		final ScaleMode scaleMode;

		public CropOption(Rect cropRect, RectF drawRect, int backgroundColor, ScaleMode scaleMode) {
			this.cropRect = cropRect;
			this.drawRect = drawRect;
			this.backgroundColor = backgroundColor;
			this.scaleMode = scaleMode;
		}
	}

	private final Context context;
	private Bitmap image;
	private File file;

	public ShareCropImageHelper(Context context) {
		this.context = context;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public Size getImageSize() {
		if (image == null) {
			return new Size(0, 0);
		}
		return new Size(image.getWidth(), image.getHeight());
	}

	/** The file the last successful save wrote, or null. */
	public File getFile() {
		return file;
	}

	/**
	 * Draws the photo where it lay over the crop square, on the chosen background colour, at the
	 * photo's own resolution (capped at MAX_OUTPUT_SIZE), and writes it as a new temp file; earlier
	 * temp files are removed first. Returns false when there is nothing to save or writing failed.
	 */
	public boolean save(Context context, CropOption option) {
		if (image == null || image.isRecycled() || option.cropRect.isEmpty() || option.drawRect.isEmpty()) {
			return false;
		}
		// photo pixels per view pixel
		float imageScale = image.getWidth() / option.drawRect.width();
		int side = Math.round(option.cropRect.width() * imageScale);
		side = Math.max(1, Math.min(side, MAX_OUTPUT_SIZE));
		float outScale = (float) side / option.cropRect.width();

		Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		try {
			Canvas canvas = new Canvas(output);
			RectF covering = new RectF(option.drawRect);
			covering.inset(-0.5f, -0.5f);
			if (option.scaleMode == ScaleMode.REDUCE || !covering.contains(new RectF(option.cropRect))) {
				canvas.drawColor(option.backgroundColor);
			}
			RectF dst = new RectF(
					(option.drawRect.left - option.cropRect.left) * outScale,
					(option.drawRect.top - option.cropRect.top) * outScale,
					(option.drawRect.right - option.cropRect.left) * outScale,
					(option.drawRect.bottom - option.cropRect.top) * outScale);
			canvas.drawBitmap(image, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));

			File target = new File(ShareUtils.getTempFolder(context == null ? this.context : context, true),
					ShareUtils.makeTempFileName());
			FileOutputStream out = new FileOutputStream(target);
			try {
				if (!output.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
					return false;
				}
			} finally {
				out.close();
			}
			file = target;
			return true;
		} catch (IOException e) {
			LOG.warn(e);
			return false;
		} finally {
			output.recycle();
		}
	}

	/**
	 * Deletes the files in folder whose names start with prefix.
	 */
	public static void removePreTempFiles(File folder, String prefix) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isFile() && f.getName().startsWith(prefix)) {
				if (!f.delete()) {
					LOG.warn("could not delete " + f);
				}
			}
		}
	}
}
