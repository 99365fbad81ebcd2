/*
 * Detects a long press from a view's touch stream. onTouch receives each MotionEvent; ACTION_DOWN
 * records the start point and posts a second LongPressChecker to a Handler, to run after
 * longPressTimeout milliseconds. Moving past the touch slop, lifting or cancelling removes that
 * posted check. If it does run, it passes the stored view and a copy of the down event to the
 * LongPressListener.
 */
package jp.quatenex.linecamera.android.common.helper;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class LongPressChecker implements Runnable {

	private static final int DEFAULT_LONGPRESS_DELAY = 300;

	private Handler handler = new Handler();

	private View view;

	private MotionEvent event;

	private LongPressListener listener;

	/**
	 * This separate instance is the Runnable that gets posted. It is built on the first down and
	 * reused afterwards, so its view stays the one from that first press.
	 */
	private LongPressChecker pendingCheckForLongPress;

	private boolean hasPerformedLongPress;

	private final int longPressTimeout;

	private int touchSlop;

	private float lastMotionX = 0f;

	private float lastMotionY = 0f;

	public LongPressChecker(Context context, LongPressListener listener, int longPressTimeout) {
		super();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		this.listener = listener;
		this.longPressTimeout = longPressTimeout;
	}

	public LongPressChecker(Context context, LongPressListener listener) {
		this(context, listener, DEFAULT_LONGPRESS_DELAY);
	}

	/**
	 * Runs in the posted pending instance, so the flag set here belongs to that instance; the
	 * listener's boolean result is not used.
	 */
	@Override
	public void run() {
		if (performLongClick()) {

		}
		hasPerformedLongPress = true;
	}

	/**
	 * LongPress checker  가 동작중이라면 중지한다. 
	 */
	public void cancel() {
		removeLongPressCallback();
	}

	private void postCheckForLongClick(View view, MotionEvent event) {
		hasPerformedLongPress = false;

		if (pendingCheckForLongPress == null) {
			pendingCheckForLongPress = new LongPressChecker(view.getContext(), listener, longPressTimeout);
			pendingCheckForLongPress.view = view;
		}
		// MotionEvent.obtain makes a copy, because the event handed to onTouch may be recycled
		// before the delayed check runs.
		pendingCheckForLongPress.event = MotionEvent.obtain(event);

		handler.postDelayed(pendingCheckForLongPress, longPressTimeout);
	}

	private void removeLongPressCallback() {
		if (!hasPerformedLongPress && pendingCheckForLongPress != null) {
			handler.removeCallbacks(pendingCheckForLongPress);
		}
	}

	public boolean performLongClick() {
		return listener.onLongPress(view, event);
	}

	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:

			lastMotionX = event.getX();
			lastMotionY = event.getY();

			hasPerformedLongPress = false;

			postCheckForLongClick(v, event);

			break;
		case MotionEvent.ACTION_MOVE:

			float x = event.getX();
			float y = event.getY();

			// Each offset is truncated to an int before the compare. Moving from x=100 to x=92.5
			// gives dx=7, which cancels only when the scaled slop is 7 or less.
			int dx = (int) (lastMotionX - x);
			dx = Math.abs(dx);
			int dy = (int) (lastMotionY - y);
			dy = Math.abs(dy);
			if ((dx >= touchSlop) || (dy >= touchSlop)) {

				removeLongPressCallback();
			}

			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			removeLongPressCallback();

			break;

		default:
			break;
		}

		return true;
	}

	public interface LongPressListener {
		boolean onLongPress(View view, MotionEvent event);
	}

}
