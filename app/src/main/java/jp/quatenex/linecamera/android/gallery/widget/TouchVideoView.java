/*
 * VideoView that takes every touch for itself and reports only confirmed single taps to one
 * listener; FineTabGestureDetector also recognises double taps, which are ignored.
 */
package jp.quatenex.linecamera.android.gallery.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

import jp.quatenex.linecamera.android.common.gesture.FineTabGestureDetector;

public class TouchVideoView extends VideoView {

    /**
     * Starts as the no-op NULL listener and is never left null, so the detector callback calls it
     * without a check.
     */
    private OnSingleTapConfirmedListener onSingleTapConfirmedListener = OnSingleTapConfirmedListener.NULL;
    private FineTabGestureDetector gestureDetector;

    public TouchVideoView(Context context) {
        this(context, null);
    }

    public TouchVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGestureDetector();
    }

    private void initGestureDetector() {
        gestureDetector  = new FineTabGestureDetector(new FineTabGestureDetector.SimpleOnTouchListener() {

            @Override
            public void onSingleTapConfirmed() {
                onSingleTapConfirmedListener.onSingleTapConfirmed();
            }

            @Override
            public void onDoubleTap() {
            }
        });
    }

    /**
     * Passing null restores the no-op listener, which clears any earlier one.
     */
    public void setOnSingleTapConfirmedListener(OnSingleTapConfirmedListener onSingleTapConfirmedListener) {
        if (onSingleTapConfirmedListener == null) {
            this.onSingleTapConfirmedListener = OnSingleTapConfirmedListener.NULL;
        }
        else {
            this.onSingleTapConfirmedListener = onSingleTapConfirmedListener;
        }
    }

    public interface OnSingleTapConfirmedListener {
        public OnSingleTapConfirmedListener NULL = new OnSingleTapConfirmedListener() {

            @Override
            public void onSingleTapConfirmed() {
            }
        };
        public void onSingleTapConfirmed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return true;
    }
}
