package jp.quatenex.linecamera.android.crop.helper;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.InputStream;

/**
 * Bitmap helpers of the crop screens: scaling a crop to its output size, rotating by the EXIF
 * orientation, thumbnails, and telling a JPEG source from others.
 */
public class Util {

	/**
	 * Scales the source to exactly targetWidth x targetHeight, cutting the centre when the ratios
	 * differ. Without scaleUp a smaller source is not enlarged. Returns the source itself when no
	 * change is needed.
	 */
	public static Bitmap transform(Bitmap source, int targetWidth, int targetHeight, boolean scaleUp) {
		if (source == null || targetWidth <= 0 || targetHeight <= 0) {
			return source;
		}
		int width = source.getWidth();
		int height = source.getHeight();
		if (width == targetWidth && height == targetHeight) {
			return source;
		}
		if (!scaleUp && (width < targetWidth || height < targetHeight)) {
			return source;
		}
		float scale = Math.max((float) targetWidth / width, (float) targetHeight / height);
		int srcWidth = Math.min(width, Math.round(targetWidth / scale));
		int srcHeight = Math.min(height, Math.round(targetHeight / scale));
		int x = (width - srcWidth) / 2;
		int y = (height - srcHeight) / 2;
		Matrix matrix = new Matrix();
		matrix.setScale((float) targetWidth / srcWidth, (float) targetHeight / srcHeight);
		return Bitmap.createBitmap(source, x, y, srcWidth, srcHeight, matrix, true);
	}

	/** Rotates clockwise by the given degrees; 0 returns the source. */
	public static Bitmap rotateImage(Bitmap source, float degrees) {
		if (source == null || degrees % 360 == 0) {
			return source;
		}
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees, source.getWidth() / 2f, source.getHeight() / 2f);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/** Scales so the longer side is at most maxLength, keeping the ratio. */
	public static Bitmap scaleImage(Bitmap source, int maxLength) {
		if (source == null) {
			return null;
		}
		int longer = Math.max(source.getWidth(), source.getHeight());
		if (longer <= maxLength) {
			return source;
		}
		float scale = (float) maxLength / longer;
		return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
				Math.max(1, Math.round(source.getHeight() * scale)), true);
	}

	/** True when the content starts with the JPEG marker (FF D8). */
	public static boolean isJpegFormat(ContentResolver resolver, Uri uri) {
		InputStream in = null;
		try {
			in = resolver.openInputStream(uri);
			if (in == null) {
				return false;
			}
			return in.read() == 0xFF && in.read() == 0xD8;
		} catch (Exception e) {
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// ignored
				}
			}
		}
	}
}
