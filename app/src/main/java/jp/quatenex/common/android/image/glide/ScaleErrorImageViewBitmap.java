package jp.quatenex.common.android.image.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

/**
 * A Glide target that shows the error image with its own scale type and puts the view's
 * scale type back for a loaded bitmap.
 */
public class ScaleErrorImageViewBitmap extends BitmapImageViewTarget {
    private final ImageView.ScaleType errorScaleType;
    private final ImageView.ScaleType originalScaleType;

    public ScaleErrorImageViewBitmap(ImageView view, ImageView.ScaleType errorScaleType) {
        super(view);
        this.errorScaleType = errorScaleType;
        this.originalScaleType = view.getScaleType();
    }

    /** The error image is centered, not scaled. */
    public static ScaleErrorImageViewBitmap errorCenter(ImageView view) {
        return new ScaleErrorImageViewBitmap(view, ImageView.ScaleType.CENTER);
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        getView().setScaleType(originalScaleType);
        super.onLoadStarted(placeholder);
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        getView().setScaleType(errorScaleType);
        super.onLoadFailed(e, errorDrawable);
    }

    @Override
    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
        getView().setScaleType(originalScaleType);
        super.onResourceReady(resource, glideAnimation);
    }
}
