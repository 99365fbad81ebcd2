/*
 * Tells single taps from double taps using the raw events passed to onTouchEvent. A down within
 * 300 ms of the previous down and inside a 15dp radius of it fires onDoubleTap at once; any other
 * down is recorded as a new first tap. On up, if no double tap fired and the finger lifted near
 * where it went down, a single-tap confirmation is posted to a Handler and runs after 300 ms,
 * unless a following down becomes a double tap or a later up removes it. The no-arg Handler uses
 * the constructing thread's Looper, so onSingleTapConfirmed runs on that thread.
 */
package jp.quatenex.linecamera.android.common.gesture;

import android.os.Handler;
import android.view.MotionEvent;

import jp.quatenex.common.android.utils.util.GraphicUtils;

/**
 * Detects single and double taps, accepting a second tap within a 15dp radius
 * of the first one.
 */
public class FineTabGestureDetector {

    /**
     * Squared radius in pixels, compared with squared distances so no square root is needed; the
     * check is strict.
     */
    private float TAB_AREA = GraphicUtils.dipsToPixels(15) * GraphicUtils.dipsToPixels(15);
    /**
     * Serves both as the double-tap window between downs and as the delay before a single tap is
     * confirmed.
     */
    private int DOUBLE_TAB_TIMEOUT = 300;

    public interface SimpleOnTouchListener {
        void onDoubleTap();
        void onSingleTapConfirmed();
    }

    private final SimpleOnTouchListener listener;
    private final Handler handler;
    private TapChecker tapChecker = new TapChecker();

    public FineTabGestureDetector(SimpleOnTouchListener listener) {
        this.listener = listener;
        this.handler = new Handler();
    }

    public boolean onTouchEvent(MotionEvent ev) {
        long time = System.currentTimeMillis();

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // tabTime starts at 0, so the first down is far outside the window and is stored
                // as a first tap.
                if(tapChecker.availableTime(time)) {
                    if (tapChecker.availableLocation(ev.getX(), ev.getY())) {
                        // Marks this gesture as a double tap so the matching up returns true
                        // without posting a confirmation.
                        tapChecker.fire = true;
                        handler.removeCallbacks(singleTabConfirmTask);
                        listener.onDoubleTap();
                        return true;
                    }
                }
                tapChecker.fire = false;
                tapChecker.x = ev.getX();
                tapChecker.y = ev.getY();
                tapChecker.tabTime = time;
                break;

            case MotionEvent.ACTION_UP:
                // This also cancels the first tap's pending confirmation once a double tap has
                // fired.
                handler.removeCallbacks(singleTabConfirmTask);

                if (!tapChecker.fire) {
                    // Lifting beyond the radius from the down point is not a tap, so nothing is
                    // posted, and the confirmation removed above is dropped too.
                    if (!tapChecker.availableLocation(ev.getX(), ev.getY())) {
                        return false;
                    }
                    // Example: a tap whose up is at t=100 ms schedules confirmation near t=400 ms;
                    // a second nearby down at t=250 ms is 250 ms after the first down, passes both
                    // checks and removes it.
                    handler.postDelayed(singleTabConfirmTask, DOUBLE_TAB_TIMEOUT);
                } else {
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                break;
        }

        return false;
    }

    private final Runnable singleTabConfirmTask = new Runnable() {
        public void run() {
            listener.onSingleTapConfirmed();
        }
    };

    /**
     * Holds the position, time and double-tap flag of the most recent first tap, shared between
     * the down and up branches.
     */
    class TapChecker {
        public boolean availableTime(long time) {
            return ((time - tabTime) < DOUBLE_TAB_TIMEOUT);
        }

        private float x;
        private float y;
        private long tabTime;
        private boolean fire;

        private boolean availableLocation(float x, float y) {
            float dist = (x - this.x) * (x - this.x) + (y - this.y) * (y - this.y);
            return dist < TAB_AREA;
        }
    }
}
