package jp.quatenex.common.android.utils.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a photo from a content Uri at a size fit for editing.
 */
public class ImageLoader {

    public static Bitmap loadBitmap(ContentResolver resolver, Uri uri, int referenceWidth, int maxLength) throws IOException {
        return loadBitmap(resolver, uri, referenceWidth, maxLength, false);
    }

    /**
     * Decoded with power-of-two subsampling that keeps the shorter side at least referenceWidth,
     * then scaled so that the longer side is at most maxLength.
     *
     * @param whiteBG put the image on white (for images with transparency)
     * @return the bitmap, or null when the data is no image
     */
    public static Bitmap loadBitmap(ContentResolver resolver, Uri uri, int referenceWidth, int maxLength, boolean whiteBG)
            throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decode(resolver, uri, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int shortSide = Math.min(opts.outWidth, opts.outHeight);
        int longSide = Math.max(opts.outWidth, opts.outHeight);
        int sample = 1;
        while (shortSide / (sample * 2) >= referenceWidth && longSide / sample > maxLength) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = decode(resolver, uri, opts);
        if (bitmap == null) {
            return null;
        }
        if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > maxLength) {
            bitmap = BitmapEx.scaleGracefully(bitmap, maxLength, true);
        }
        if (whiteBG) {
            bitmap = makeWhiteBGImage(bitmap);
        }
        return bitmap;
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options opts) throws IOException {
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
    }

    /**
     * The image drawn on an opaque white background; the source is recycled.
     */
    public static Bitmap makeWhiteBGImage(Bitmap src) {
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(src, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        src.recycle();
        return result;
    }

    /**
     * A copy whose longer side is maxSize; the source is kept.
     */
    public static Bitmap scaleBitmap(Bitmap src, int maxSize) {
        return BitmapEx.scaleGracefully(src, maxSize, false);
    }
}
