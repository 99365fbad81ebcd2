/*
 * Supplies a do-nothing FocusControllable: the three scrolling callbacks ignore their events, and
 * getFocusCtrl returns a FocusCtrl whose methods do nothing either. Callers can therefore call
 * focus methods on it without first checking the controllable for null.
 */
package jp.quatenex.linecamera.android.common.controller;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import jp.quatenex.linecamera.android.shooting.controller.FocusControllable;
import jp.quatenex.linecamera.android.shooting.controller.FocusCtrl;

public class NullFocusControllable implements FocusControllable {

	/**
	 * One shared instance; it holds no state, so every instance behaves the same.
	 */
	public static NullFocusControllable NULL = new NullFocusControllable();

	@Override
	public FocusCtrl getFocusCtrl() {
		return nullFocusCtrl;
	}

	@Override
	public void onBeginFocusScrolling(MotionEvent e) {}
	@Override
	public void onFocusScrolling(MotionEvent e) {}
	@Override
	public void onEndFocusScrolling() {}

	/**
	 * Every getter here returns null (focus rect, draggable rect, center), so code that reads them
	 * still needs null checks; the setters and actions discard their arguments.
	 */
	FocusCtrl nullFocusCtrl = new FocusCtrl() {		
		@Override
		public void init() {
		}

		@Override
		public void release() {
		}

		@Override
		public void autoFocus(PointF globalPoint, boolean manualFocus) {
		}
		
		@Override
		public void onAutoFocus(boolean success, boolean manualFocus) {
		}

		@Override
		public Rect getFocusRect() {
			return null;
		}

		@Override
		public RectF getDraggableGlobalFocusRect() {
			return null;
		}

		@Override
		public void clear() {
		}

		@Override
		public void invalidate() {
		}

		@Override
		public void setGlobalFocusCenter(PointF centerPoint) {
		}

		@Override
		public PointF getGlobalFocusCenter() {
			return null;
		}
	};
	
}
