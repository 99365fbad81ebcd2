package jp.quatenex.common.android.image;

import android.widget.ImageView;

/**
 * Loads the image at a url into an ImageView, from memory, file or network.
 */
public interface ImageDownloader {

    interface OnLoadCompletedListener {
        /** On the main thread once the view has its image (loadedSuccessfully) or the load failed. */
        void onLoadCompleted(ImageView imageView, boolean loadedSuccessfully, SafeBitmap bitmap);
    }

    interface OnLoadListener extends OnLoadCompletedListener {
        /** A download task was made for the view. */
        void onPreReserved(ImageView imageView, String url);

        /** The task is about to start (main thread). */
        void onPreExecute(ImageView imageView);

        /** The task's background work begins (worker thread). */
        void onBeginOfTask(ImageView imageView, String url);

        /** The task's background work ended (worker thread). */
        void onEndOfTask(ImageView imageView, String url);
    }

    interface OnDownloadExceptionListener {
        /** A download failed with the exception (worker thread). */
        void onException(Exception e);
    }

    void download(String url, ImageView imageView);

    void download(String url, ImageView imageView, OnLoadListener onLoadListener);

    void download(String url, ImageView holder, ImageBuilder imageBuilder);

    void download(String url, ImageView holder, OnLoadListener onLoadListener, ImageBuilder imageBuilder);

    void cancelDownload(ImageView imageView);
}
