package jp.quatenex.linecamera.android.shooting.controller;

import android.view.MotionEvent;

/**
 * A view that may take a touch event before the gesture handling sees it.
 */
public interface TouchConsumable {
	boolean onConsumeTouchEvent(MotionEvent event);
}
