package android.support.v4.interfaces;

import android.graphics.Bitmap;

/**
 * A page fragment of a swipable pager (a photo or a video).
 */
public interface IFragmentSwipable {

    enum Type {
        IMAGE, VIDEO
    }

    Type getType();

    boolean canSwipeUp();

    Bitmap getBitmapFromImageView();

    void onAnimationEnd();

    void onHidden();
}
