package jp.quatenex.common.android.utils.helper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.linecamera.android.R;

/**
 * A shared image download listener: a loaded image is set on its view, and a view may carry an
 * extra listener (setExtraListener) that hears of its own load. Views without one show a
 * ProgressBar beside them (in the same parent) while loading.
 */
public class ImageDownloaderSimpleListener implements ImageDownloader.OnLoadListener {

    /**
     * Hears of one view's load.
     */
    public interface OnLoadCompletedListener {
        void onPreReserved(boolean isFileCacheReady);

        void onBeginOfTask();

        void onLoadCompleted(boolean result, SafeBitmap safeBitmap);
    }

    public void setExtraListener(ImageView iv, OnLoadCompletedListener listener) {
        iv.setTag(R.id.image_download_listener_tag, listener);
    }

    static OnLoadCompletedListener getExtraListener(ImageView iv) {
        return (OnLoadCompletedListener) iv.getTag(R.id.image_download_listener_tag);
    }

    /**
     * Shows or hides a ProgressBar that sits in the view's parent.
     */
    protected void showProgress(ImageView iv, boolean show) {
        if (!(iv.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) iv.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ProgressBar) {
                child.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onPreReserved(ImageView iv, String imageUrl) {
        if (iv == null) {
            return;
        }
        ImageCacheHelper.releaseBitmapInImageView(iv);
        OnLoadCompletedListener listener = getExtraListener(iv);
        if (listener == null) {
            showProgress(iv, true);
        } else {
            listener.onPreReserved(false);
        }
    }

    @Override
    public void onPreExecute(ImageView iv) {
    }

    @Override
    public void onBeginOfTask(ImageView iv, String imageUrl) {
        if (iv == null) {
            return;
        }
        OnLoadCompletedListener listener = getExtraListener(iv);
        if (listener != null) {
            listener.onBeginOfTask();
        }
    }

    @Override
    public void onEndOfTask(ImageView iv, String imageUrl) {
    }

    @Override
    public void onLoadCompleted(ImageView iv, boolean loadedSuccessfully, SafeBitmap safeBitmap) {
        if (iv == null) {
            return;
        }
        if (loadedSuccessfully && safeBitmap != null) {
            ImageCacheHelper.setSafeBtimapInImageView(safeBitmap, iv);
        }
        OnLoadCompletedListener listener = getExtraListener(iv);
        if (listener == null) {
            showProgress(iv, false);
        } else {
            listener.onLoadCompleted(loadedSuccessfully, safeBitmap);
        }
    }
}
