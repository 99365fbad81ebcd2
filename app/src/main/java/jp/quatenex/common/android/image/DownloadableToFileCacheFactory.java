package jp.quatenex.common.android.image;

import java.io.FileNotFoundException;

import jp.quatenex.common.android.image.helper.AdditionalOption;

/** Makes the job that downloads a url into a file cache. */
public interface DownloadableToFileCacheFactory {
    interface DownloadableToFileCache {
        /**
         * True when the file was written. FileNotFoundException when the cache can't hold a file
         * for the url, so the caller downloads without the cache.
         */
        boolean execute() throws FileNotFoundException;
    }

    DownloadableToFileCache getNewInstance(String url, ImageFileCacher imageFileCacher, CancelledAware cancelledAware,
                                           ImageDownloader.OnDownloadExceptionListener exceptionListener,
                                           AdditionalOption additionalOption, ImageBuilder imageBuilder);
}
