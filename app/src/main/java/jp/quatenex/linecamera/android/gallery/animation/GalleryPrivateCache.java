package jp.quatenex.linecamera.android.gallery.animation;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps of the photo being zoomed between the grid (or the camera's album thumbnail) and the
 * pager, keyed by content URI string. Emptied once an opening zoom ends.
 */
public class GalleryPrivateCache {

    private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

    /** A null key or bitmap is not stored. */
    public static synchronized void put(String contentUri, Bitmap bitmap) {
        if (contentUri != null && bitmap != null) {
            cache.put(contentUri, bitmap);
        }
    }

    /** Null when nothing is stored under the key. */
    public static synchronized Bitmap getBitmap(String contentUri) {
        return contentUri == null ? null : cache.get(contentUri);
    }

    public static synchronized void clear() {
        cache.clear();
    }
}
