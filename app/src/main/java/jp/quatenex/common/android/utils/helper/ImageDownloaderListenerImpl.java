/*
 * An OnLoadListener whose only work is in onLoadCompleted; subclasses can read the context field.
 */
package jp.quatenex.common.android.utils.helper;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.SafeBitmap;

/**
 * The plain image download listener: a loaded image is set on its view (fading in over
 * fadeInMillis when that is above 0). The other callbacks do nothing.
 */
public class ImageDownloaderListenerImpl implements ImageDownloader.OnLoadListener {

    private final int fadeInMillis;
    protected final Context context;

    public ImageDownloaderListenerImpl() {
        // The no-argument form has no fade and no context.
        this(0, null);
    }

    public ImageDownloaderListenerImpl(int fadeInMillis, Context context) {
        this.fadeInMillis = fadeInMillis;
        this.context = context;
    }

    @Override
    public void onLoadCompleted(ImageView imageView, boolean loadedSuccessfully, SafeBitmap bitmap) {
        // A failed or empty load leaves the view unchanged, so it keeps whatever image it already
        // showed.
        if (imageView == null || !loadedSuccessfully || bitmap == null) {
            return;
        }
        ImageCacheHelper.setSafeBtimapInImageView(bitmap, imageView);
        // Example: with fadeInMillis 300, alpha runs from 0 to 1 over 300 ms after the bitmap is
        // set; with 0 or less, the image appears at once.
        if (fadeInMillis > 0) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(fadeInMillis);
            imageView.startAnimation(fadeIn);
        }
    }

    @Override
    public void onPreReserved(ImageView imageView, String url) {
    }

    @Override
    public void onPreExecute(ImageView imageView) {
    }

    @Override
    public void onBeginOfTask(ImageView imageView, String url) {
    }

    @Override
    public void onEndOfTask(ImageView imageView, String url) {
    }
}
