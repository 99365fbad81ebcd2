package jp.quatenex.common.android.utils.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.InputStream;

/**
 * BitmapFactory whose decodes try once more after a garbage collection when memory runs out.
 */
public class BitmapFactoryEx {

    public static Bitmap decodeResource(Resources res, int id) {
        return decodeResource(res, id, null);
    }

    public static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options opts) {
        try {
            return BitmapFactory.decodeResource(res, id, opts);
        } catch (OutOfMemoryError e) {
            System.gc();
            return BitmapFactory.decodeResource(res, id, opts);
        }
    }

    public static Bitmap decodeFile(String path) {
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            System.gc();
            return BitmapFactory.decodeFile(path);
        }
    }

    /**
     * A stream can be read only once, so this decode is not retried.
     */
    public static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        return BitmapFactory.decodeStream(is, outPadding, opts);
    }
}
