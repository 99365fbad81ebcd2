package jp.quatenex.linecamera.android.shooting.controller;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Shows focus on the preview and keeps the focus area handed to the camera.
 */
public interface FocusCtrl {
	void init();

	void release();

	void autoFocus(PointF globalPoint, boolean manualFocus);

	void onAutoFocus(boolean success, boolean manualFocus);

	/** The focus area in camera coordinates, or null for none. */
	Rect getFocusRect();

	RectF getDraggableGlobalFocusRect();

	void clear();

	void invalidate();

	void setGlobalFocusCenter(PointF centerPoint);

	PointF getGlobalFocusCenter();
}
