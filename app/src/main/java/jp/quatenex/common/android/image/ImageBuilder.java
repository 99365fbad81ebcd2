package jp.quatenex.common.android.image;

import java.util.Collections;
import java.util.List;

/**
 * Tells a file cacher to build an image from the images at other urls instead of reading
 * the file of the requested url.
 */
public class ImageBuilder {
    private final ImageBuildableFromList buildable;
    private final List<String> urlList;

    public ImageBuilder(ImageBuildableFromList buildable, String url) {
        this(buildable, Collections.singletonList(url));
    }

    public ImageBuilder(ImageBuildableFromList buildable, List<String> urlList) {
        this.buildable = buildable;
        this.urlList = urlList;
    }

    public SafeBitmap build(String uri, CancelledAware cancelledAware, DirectDownloadSupportFileCacher cacher) {
        SafeBitmap safeBitmap = buildable.getNotNullSafeBitmapFromCache(uri, cancelledAware, urlList, cacher);
        return safeBitmap == null ? new SafeBitmap(uri) : safeBitmap;
    }
}
