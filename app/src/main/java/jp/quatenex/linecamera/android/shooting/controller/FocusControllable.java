package jp.quatenex.linecamera.android.shooting.controller;

import android.view.MotionEvent;

/**
 * Something whose focus point can be dragged on the screen.
 */
public interface FocusControllable {
	FocusCtrl getFocusCtrl();

	void onBeginFocusScrolling(MotionEvent e);

	void onFocusScrolling(MotionEvent e);

	void onEndFocusScrolling();
}
