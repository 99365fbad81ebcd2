/*
 * Makes download jobs. Each job asks the cacher for the cache file of the url, makes sure that
 * file's folder exists, and then fetches the url over HTTP into the file.
 */
package jp.quatenex.common.android.image;

import java.io.File;
import java.io.FileNotFoundException;

import jp.quatenex.common.android.image.helper.AdditionalOption;

/**
 * Downloads the url over HTTP into the file the cacher keeps for it.
 */
public class DownloadableToFileCacheFactoryDefaultImpl implements DownloadableToFileCacheFactory {

    @Override
    public DownloadableToFileCache getNewInstance(final String url, final ImageFileCacher imageFileCacher,
                                                  final CancelledAware cancelledAware,
                                                  final ImageDownloader.OnDownloadExceptionListener exceptionListener,
                                                  final AdditionalOption additionalOption, ImageBuilder imageBuilder) {
        return new DownloadableToFileCache() {
            @Override
            public boolean execute() throws FileNotFoundException {
                String path = imageFileCacher.getFilePathFromUrl(url);
                File file = path == null ? null : new File(path);
                // Three cases throw FileNotFoundException instead of returning false: the cacher
                // gives no path, the path has no parent, or the folder is missing and can't be
                // made. False is left to mean a failed download.
                if (file == null || file.getParentFile() == null
                        || !(file.getParentFile().isDirectory() || file.getParentFile().mkdirs())) {
                    throw new FileNotFoundException("no cache file for " + url);
                }
                return ImageDownloaderHelper.downloadToFile(url, file, cancelledAware, additionalOption, exceptionListener);
            }
        };
    }
}
