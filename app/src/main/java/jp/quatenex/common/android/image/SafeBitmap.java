package jp.quatenex.common.android.image;

import android.graphics.Bitmap;

/**
 * A bitmap shared by reference count. Whoever creates one holds the first reference; every
 * holder that calls increase must later call release, and the last release lets go of the
 * bitmap. Letting go does not recycle it: callers wrap bitmaps they don't own (a filter that
 * has nothing to do hands back its source, which the editor keeps using), and a view may still
 * show it; the garbage collector frees it once nothing holds it. Only forceToRelease recycles.
 */
public class SafeBitmap {
    private Bitmap bitmap;
    public final String uri;
    private int referenceCount;

    public SafeBitmap() {
        this(null, null);
    }

    public SafeBitmap(String uri) {
        this(null, uri);
    }

    public SafeBitmap(Bitmap bitmap, String uri) {
        this.bitmap = bitmap;
        this.uri = uri;
        this.referenceCount = bitmap == null ? 0 : 1;
    }

    /** The bitmap, or null when there is none or it has been recycled. */
    public synchronized Bitmap getBitmap() {
        if (bitmap != null && bitmap.isRecycled()) {
            return null;
        }
        return bitmap;
    }

    public static Bitmap getBitmapSafely(SafeBitmap safeBitmap) {
        return safeBitmap == null ? null : safeBitmap.getBitmap();
    }

    public int getWidth() {
        Bitmap b = getBitmap();
        return b == null ? 0 : b.getWidth();
    }

    public int getHeight() {
        Bitmap b = getBitmap();
        return b == null ? 0 : b.getHeight();
    }

    public synchronized void increase() {
        if (bitmap != null) {
            referenceCount++;
        }
    }

    /** Drops one reference; the last one lets go of the bitmap. */
    public synchronized void release() {
        if (bitmap == null) {
            return;
        }
        referenceCount--;
        if (referenceCount <= 0) {
            letGo();
        }
    }

    /**
     * Lets go of the bitmap when only one holder is left (the one asking), and tells whether it did.
     */
    public synchronized boolean releaseIfReleasable() {
        if (referenceCount <= 1) {
            letGo();
            return true;
        }
        return false;
    }

    private void letGo() {
        bitmap = null;
        referenceCount = 0;
    }

    /** Recycles the bitmap whatever the references. */
    public synchronized void forceToRelease() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        referenceCount = 0;
    }

    /**
     * Ends the use of a wrapper that the caller holds no counted reference to (one whose reference
     * it handed to a cache, or one it borrowed from the cache): the count and the bitmap stay with
     * the holders that took references, so a cache's own hold is kept.
     */
    public void clear() {
    }

    /** A new SafeBitmap under the uri holding a copy of this bitmap (none when this has none). */
    public SafeBitmap copy(String newUri) {
        Bitmap b = getBitmap();
        if (b == null) {
            return new SafeBitmap(newUri);
        }
        Bitmap.Config config = b.getConfig() == null ? Bitmap.Config.ARGB_8888 : b.getConfig();
        return new SafeBitmap(b.copy(config, true), newUri);
    }

    @Override
    public synchronized String toString() {
        return "SafeBitmap{" + uri + ", " + (bitmap == null ? "no bitmap" : bitmap.getWidth() + "x" + bitmap.getHeight())
                + ", refs=" + referenceCount + "}";
    }
}
