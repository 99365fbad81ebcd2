package jp.quatenex.linecamera.android.gallery.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import java.util.Map;

import jp.quatenex.common.android.utils.util.DeviceUtils;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.common.widget.PaddingAnimatableImageView;
import jp.quatenex.linecamera.android.edit.model.Size;

/**
 * The zoom between a grid cell and the full screen pager. The animation view covers the screen
 * and shows the bitmap stretched into its padded box, so moving the padding from the cell's
 * rectangle to the centred full-size one (or back) zooms the photo.
 * position (the item index without headers, -1 when none) and contentUri name the photo to zoom
 * back to; they outlive a recreation through save/restore.
 */
public class ZoomAnimationCtrl {

    private static final String KEY_POSITION = "ZoomAnimationCtrl.position";
    private static final String KEY_CONTENT_URI = "ZoomAnimationCtrl.contentUri";
    private static final String KEY_THUMB_RECT = "ZoomAnimationCtrl.thumbRect";
    /** Height of the sticky date header that a cell scrolled to the top sits under. */
    private static final int HEADER_HEIGHT_DIPS = 46;

    public int position = -1;
    public String contentUri;

    private boolean isAnimating;
    /** The cell's rectangle in window coordinates. */
    private Rect thumbRect = new Rect();

    public boolean isAnimating() {
        return isAnimating;
    }

    public void setIsAnimating(boolean isAnimating) {
        this.isAnimating = isAnimating;
    }

    public void reset() {
        position = -1;
        contentUri = null;
    }

    public void save(Bundle outState) {
        outState.putInt(KEY_POSITION, position);
        outState.putString(KEY_CONTENT_URI, contentUri);
        outState.putParcelable(KEY_THUMB_RECT, thumbRect);
    }

    /** A null bundle (a new activity) leaves the defaults. */
    public void restore(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        position = savedInstanceState.getInt(KEY_POSITION, -1);
        contentUri = savedInstanceState.getString(KEY_CONTENT_URI);
        Rect rect = savedInstanceState.getParcelable(KEY_THUMB_RECT);
        if (rect != null) {
            thumbRect = rect;
        }
    }

    /**
     * Records the tapped cell. The bitmap Glide hands over is already upright, so the file path
     * and rotation need no further use here.
     */
    public void set(String filePath, float rotation, View v, int position) {
        this.position = position;
        int[] location = new int[2];
        v.getLocationInWindow(location);
        thumbRect.set(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
    }

    /**
     * The rectangle of the cell to zoom back to. A visible cell is taken from rectMap. A cell
     * that was scrolled into view sits just below the sticky header, in the column of its place
     * in its date group, with the size of the other cells.
     */
    public void computeReturnThumbRect(boolean itemInvisible, Map<Integer, Rect> rectMap, int position, int positionInGroup) {
        Rect visible = rectMap.get(position);
        if (!itemInvisible && visible != null) {
            thumbRect.set(visible);
            return;
        }
        if (rectMap.isEmpty() || positionInGroup < 0) {
            return;
        }
        Rect cell = rectMap.values().iterator().next();
        int cellWidth = Math.max(1, cell.width());
        int columns = Math.max(1, DeviceUtils.getDisplayWidth() / cellWidth);
        int column = positionInGroup % columns;
        int left = column * cellWidth;
        int top = GraphicUtils.dipsToPixels(HEADER_HEIGHT_DIPS);
        thumbRect.set(left, top, left + cellWidth, top + cell.height());
    }

    /** The image's size fitted into the screen, keeping its aspect ratio. */
    public Size adjustImageSizeByScreen(int width, int height) {
        int screenWidth = DeviceUtils.getDisplayWidth();
        int screenHeight = DeviceUtils.getDisplayHeight();
        if (width <= 0 || height <= 0) {
            return new Size(screenWidth, screenHeight);
        }
        float scale = Math.min((float) screenWidth / width, (float) screenHeight / height);
        return new Size(Math.round(width * scale), Math.round(height * scale));
    }

    /** From the cell to the centred full-size image. */
    public Animator buildZoomInAnimator(PaddingAnimatableImageView view, Size imageSize, int startDelay, int duration,
                                        boolean decelerate, Animator.AnimatorListener listener) {
        return buildAnimator(view, toViewRect(view, thumbRect), fullRect(view, imageSize), startDelay, duration, decelerate, listener);
    }

    /** From the centred full-size image back to the cell. */
    public Animator buildZoomOutAnimator(PaddingAnimatableImageView view, Size imageSize, int startDelay, int duration,
                                         boolean decelerate, Animator.AnimatorListener listener) {
        return buildAnimator(view, fullRect(view, imageSize), toViewRect(view, thumbRect), startDelay, duration, decelerate, listener);
    }

    private static int viewWidth(View view) {
        return view.getWidth() > 0 ? view.getWidth() : DeviceUtils.getDisplayWidth();
    }

    private static int viewHeight(View view) {
        return view.getHeight() > 0 ? view.getHeight() : DeviceUtils.getDisplayHeight();
    }

    private static Rect fullRect(View view, Size imageSize) {
        int left = (viewWidth(view) - imageSize.width) / 2;
        int top = (viewHeight(view) - imageSize.height) / 2;
        return new Rect(left, top, left + imageSize.width, top + imageSize.height);
    }

    /** Window coordinates to the animation view's own. */
    private static Rect toViewRect(View view, Rect windowRect) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        Rect rect = new Rect(windowRect);
        rect.offset(-location[0], -location[1]);
        return rect;
    }

    private static Animator buildAnimator(final PaddingAnimatableImageView view, final Rect from, final Rect to,
                                          int startDelay, int duration, boolean decelerate, Animator.AnimatorListener listener) {
        final int width = viewWidth(view);
        final int height = viewHeight(view);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setStartDelay(startDelay);
        animator.setDuration(duration);
        if (decelerate) {
            animator.setInterpolator(new DecelerateInterpolator());
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                int left = Math.round(from.left + (to.left - from.left) * f);
                int top = Math.round(from.top + (to.top - from.top) * f);
                int right = Math.round(from.right + (to.right - from.right) * f);
                int bottom = Math.round(from.bottom + (to.bottom - from.bottom) * f);
                view.setPadding(left, top, width - right, height - bottom);
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        return animator;
    }
}
