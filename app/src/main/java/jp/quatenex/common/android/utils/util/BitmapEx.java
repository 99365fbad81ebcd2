package jp.quatenex.common.android.utils.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Bitmap operations that can hand back the source's memory (recycleSrc) and that scale large
 * images by subsampling while decoding.
 */
public class BitmapEx {

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    public static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height) {
        return Bitmap.createBitmap(src, x, y, width, height);
    }

    public static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix m, boolean filter) {
        return Bitmap.createBitmap(src, x, y, width, height, m, filter);
    }

    public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter) {
        return Bitmap.createScaledBitmap(src, dstWidth, dstHeight, filter);
    }

    /**
     * "WxH config" of the bitmap (or "null", or "recycled"), for logs.
     */
    public static String toString(Bitmap bitmap) {
        if (bitmap == null) {
            return "null";
        }
        if (bitmap.isRecycled()) {
            return "recycled@" + Integer.toHexString(System.identityHashCode(bitmap));
        }
        return bitmap.getWidth() + "x" + bitmap.getHeight() + " " + bitmap.getConfig() + "@"
                + Integer.toHexString(System.identityHashCode(bitmap));
    }

    private static Bitmap replace(Bitmap src, Bitmap result, boolean recycleSrc) {
        if (recycleSrc && result != src) {
            src.recycle();
        }
        return result;
    }

    /**
     * Turned clockwise by degree (0 gives the source itself).
     */
    public static Bitmap rotate(Bitmap src, int degree, boolean recycleSrc) {
        if (src == null || degree % 360 == 0) {
            return src;
        }
        Matrix m = new Matrix();
        m.postRotate(degree);
        return replace(src, Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true), recycleSrc);
    }

    public static Bitmap scaleGracefully(Bitmap src, float scale, boolean recycleSrc) {
        int w = Math.max(1, Math.round(src.getWidth() * scale));
        int h = Math.max(1, Math.round(src.getHeight() * scale));
        if (w == src.getWidth() && h == src.getHeight()) {
            return src;
        }
        return replace(src, Bitmap.createScaledBitmap(src, w, h, true), recycleSrc);
    }

    /**
     * Scaled down so that the longer side is maxSize (a smaller bitmap is kept as it is).
     */
    public static Bitmap scaleGracefully(Bitmap src, int maxSize, boolean recycleSrc) {
        return scaleGracefully(src, maxSize, recycleSrc, false);
    }

    /**
     * @param byShortSide scale so that the shorter side is size (for a center crop of that size)
     *                    instead of the longer one
     */
    public static Bitmap scaleGracefully(Bitmap src, int size, boolean recycleSrc, boolean byShortSide) {
        int side = byShortSide ? Math.min(src.getWidth(), src.getHeight()) : Math.max(src.getWidth(), src.getHeight());
        if (side <= size) {
            return src;
        }
        return scaleGracefully(src, size / (float) side, recycleSrc);
    }

    /**
     * Decoded with the largest power-of-two subsampling that keeps the longer side at least
     * maxSize, then scaled down to maxSize.
     */
    public static Bitmap scaleGracefully(String path, int maxSize) {
        return scaleGracefully(path, maxSize, true);
    }

    /**
     * @param exact false to keep the subsampled size (the longer side between maxSize and twice
     *              it) instead of scaling down to maxSize
     */
    public static Bitmap scaleGracefully(String path, int maxSize, boolean exact) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int longSide = Math.max(opts.outWidth, opts.outHeight);
        if (longSide <= 0) {
            return null;
        }
        int sample = 1;
        while (longSide / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null || !exact) {
            return bitmap;
        }
        return scaleGracefully(bitmap, maxSize, true);
    }

    public static Bitmap to32bitBitmap(Bitmap src) {
        return to32bitBitmap(src, false);
    }

    /**
     * An ARGB_8888 copy (the source itself when it already is one); null when memory runs out.
     */
    public static Bitmap to32bitBitmap(Bitmap src, boolean recycleSrc) {
        if (src == null) {
            return null;
        }
        if (src.getConfig() == Bitmap.Config.ARGB_8888) {
            return src;
        }
        try {
            Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(result).drawBitmap(src, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
            return replace(src, result, recycleSrc);
        } catch (OutOfMemoryError e) {
            if (recycleSrc) {
                src.recycle();
            }
            return null;
        }
    }

    /**
     * Cut down to the smallest rectangle that holds every pixel that is not fully transparent.
     * The source is recycled when a smaller bitmap is made.
     */
    public static Bitmap trimBitmap(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] row = new int[w];
        int left = w, right = -1, top = h, bottom = -1;
        for (int y = 0; y < h; y++) {
            src.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                if ((row[x] >>> 24) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = y;
                }
            }
        }
        if (right < 0 || (left == 0 && top == 0 && right == w - 1 && bottom == h - 1)) {
            return src;
        }
        return replace(src, Bitmap.createBitmap(src, left, top, right - left + 1, bottom - top + 1), true);
    }
}
