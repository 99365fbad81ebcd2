package jp.quatenex.common.android.image;

import java.util.List;

/** Builds the image for one url from the images at a list of urls. */
public interface ImageBuildableFromList {
    SafeBitmap getNotNullSafeBitmapFromCache(String uri, CancelledAware cancelledAware, List<String> uriArray,
                                             DirectDownloadSupportFileCacher cacher);
}
