package jp.quatenex.linecamera.android.edit.listener;

import android.graphics.Point;

/**
 * Told where a stamp is being dragged, so overlay buttons can move out of the way, and when the
 * drag ends.
 */
public interface OnEditMotionListener {
	void onMotionScroll(Point coord);

	void onMotionReset();
}
