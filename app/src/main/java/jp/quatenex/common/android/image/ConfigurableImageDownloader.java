package jp.quatenex.common.android.image;

/**
 * The settings of an image downloader, made once where the downloaders are set up.
 */
public interface ConfigurableImageDownloader {
    void setImageMemoryCacher(ImageMemoryCacherImpl imageMemoryCacherImpl);

    void setImageFileCacher(ImageFileCacher imageFileCacher);

    void setOnLoadListener(ImageDownloader.OnLoadListener onLoadListener);

    void setOnDownloadExceptionListener(ImageDownloader.OnDownloadExceptionListener onExceptionListener);
}
