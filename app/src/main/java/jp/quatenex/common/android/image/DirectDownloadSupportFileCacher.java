package jp.quatenex.common.android.image;

/** A file cacher that can fetch a url into its file itself. */
public interface DirectDownloadSupportFileCacher extends ImageFileCacher {
    /** Downloads the url into its cache file; true when the file is there afterwards. */
    boolean downloadToFile(String url, CancelledAware cancelledAware);
}
