package jp.quatenex.common.android.image;

import android.graphics.Bitmap;

/** Keeps images as files, one per url. */
public interface ImageFileCacher {
    String getFilePathFromUrl(String url);

    boolean existsAsFile(String url);

    /** The image of the url (built by the builder when one is given); its bitmap is null on a miss. */
    SafeBitmap getNotNullSafeBitmapFromCache(String url, CancelledAware cancelledAware, ImageBuilder imageBuilder);

    /** The image of the url, or null on a miss. */
    SafeBitmap getSafeBitmapFromCache(String url);

    void addBitmapToCache(String url, Bitmap bitmap);

    void remove(String url);
}
