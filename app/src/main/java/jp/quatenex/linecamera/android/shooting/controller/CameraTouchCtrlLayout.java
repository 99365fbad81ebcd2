/*
 * Turns raw touch events into camera gestures: a tap shoots, focuses or closes popups, a drag past
 * the touch slop either drives a registered seek bar or feeds swipe detection, and a two-finger
 * spread zooms. Events arrive through onConsumeTouchEvent, not onTouchEvent, and processTouchEvent
 * sends each masked action to a handler that moves a small State machine and picks a Target.
 * setState runs the begin and end hooks on each transition, and clear resets the gesture on up or
 * cancel. setController must run before the first touch, because it supplies the model, overlay
 * and swipe detector that the handlers use.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.ViewHelper;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.shooting.model.CameraModel;
import jp.quatenex.linecamera.android.shooting.model.TouchShotType;
import jp.quatenex.linecamera.android.shooting.record.model.RecordStatus;
import jp.quatenex.linecamera.android.shooting.widget.CustomSeekBar;

public class CameraTouchCtrlLayout extends FrameLayout implements TouchConsumable {
	private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
	public static final LogObject LOG = new LogObject("Touch");
	Handler handler;
	int touchSlop;
	/**
	 * Seek bars that can take over a drag; they are checked in insertion order, and the first
	 * whose area holds the down point wins.
	 */
	List<TouchConsumer> consumers = new ArrayList<TouchConsumer>();
	/**
	 * The consumer that took the current drag; it is only read while target is TOUCH_CONSUMER.
	 */
	TouchConsumer consumer = null;
	PointF downPoint = new PointF();
	/**
	 * Screen coordinates, used to hit-test consumer areas, while downPoint holds view-local
	 * coordinates for the slop distance and the swipe start check.
	 */
	PointF downRawPoint = new PointF();
	/**
	 * Set when the finger stays in TAPPING past the tap timeout, so that lifting it later is not
	 * treated as a tap.
	 */
	boolean tappingExpired = false;

	private TakeCtrl tc;
	State state = State.CONSUMED;
	Target target = Target.SELF;
	private SwipeGestureDetector swipeGestureDetector;
	private CameraCtrl cameraCtrl;
	private CameraModel model;
	private CameraOverlayCtrl overlayCtrl;
	/**
	 * Captured when a pinch begins; onPinching adds its zoom delta to zoomBeginValue, not to the
	 * current zoom, so each pinch is measured from its own start.
	 */
	double zoomBeginDistance = 0d;
	int zoomBeginValue = 0;
	private boolean zoomedByPinch;

	enum Target {
		SELF, FOCUS, TOUCH_CONSUMER
	}

	public enum State {
		TAPPING, SCROLLING, PINCHING, CONSUMED
	}

	public static class TouchConsumer
	{
		View touchArea;
		CustomSeekBar seekBar;

		public TouchConsumer(View touchArea, CustomSeekBar seekBar) {
			this.touchArea = touchArea;
			this.seekBar = seekBar;
		}
	}

	public void addTouchConsumer(TouchConsumer cosumer)
	{
		consumers.add(cosumer);
	}

	public CameraTouchCtrlLayout(Context context) {
		super(context);
		init(context);
	}

	public CameraTouchCtrlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		handler = new Handler();

		ViewConfiguration cf = ViewConfiguration.get(context);
		touchSlop = cf.getScaledTouchSlop();

	}

	/**
	 * Records the down point in both coordinate spaces and starts a tap. If the state is still
	 * TAPPING after the system tap timeout, the posted runnable marks the tap as expired.
	 */
	private void handleActionDown(MotionEvent event) {
		downPoint.set(event.getX(), event.getY());
		downRawPoint.set(event.getRawX(), event.getRawY());

		setState(State.TAPPING, event);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (state == State.TAPPING) {
					tappingExpired = true;
				}
			}
		}, TAP_TIMEOUT);
	}

	/**
	 * Runs once, when a tap turns into a drag. The first consumer whose area holds the raw down
	 * point gets start-tracking plus the current move, and the state goes to CONSUMED so
	 * handleActionMove ignores later moves. processTouchEvent keeps forwarding every event to that
	 * seek bar until clear resets the target; with no match the drag stays with this view.
	 */
	private void updateTargetFromDownPointWhenBeginScrolling(MotionEvent event) {
		for (TouchConsumer consumer : consumers)
		{
			if (ViewHelper.contains(consumer.touchArea, (int)downRawPoint.x, (int)downRawPoint.y))
			{
				this.consumer = consumer;
				consumer.seekBar.onStartTrackingTouch(event);
				consumer.seekBar.onTouchEventEx(event);
				setState(State.CONSUMED, event);
				target = Target.TOUCH_CONSUMER;
				return;
			}
		}
		target = Target.SELF;
	}

	public boolean onConsumeTouchEvent(MotionEvent event) {
		return processTouchEvent(event);
	}
	/**
	 * Returning false keeps the normal view touch path idle; gestures are handled only through
	 * onConsumeTouchEvent.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	/**
	 * Returns false only when disabled, after clearing any gesture in progress; otherwise every
	 * event counts as consumed.
	 */
	private boolean processTouchEvent(MotionEvent event) {
		boolean ret = false;
		if(!isEnabled()) {
			clear(event);
			return ret;
		}

		// Forwarding comes before the action switch, so the seek bar also sees the final ACTION_UP
		// or ACTION_CANCEL before clear sets the target back to SELF.
		if (target == Target.TOUCH_CONSUMER)
		{
			consumer.seekBar.onTouchEventEx(event);
		}

		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			handleActionDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			handleActionMove(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			handleActionPointerDown(event);
			break;
		// There is no break here: after tap handling, ACTION_UP falls through to clear, just as
		// cancel does.
		case MotionEvent.ACTION_UP:
			handleActionUp(event);
		case MotionEvent.ACTION_CANCEL:
			clear(event);
			break;
		}
		ret = true;
		return ret;
	}

	/**
	 * A pinch starts only from TAPPING, or continues in PINCHING, and only with exactly two
	 * pointers down. A drag already in SCROLLING or taken by a seek bar never becomes a pinch.
	 */
	private void handleActionPointerDown(MotionEvent e) {
		switch(state) {
		case TAPPING:
		case PINCHING:
			// Second finger down
			if (e.getPointerCount() == 2) {
				setState(State.PINCHING, e);
			}
			break;
		case SCROLLING:
		case CONSUMED:
			break;
		}
	}

	/**
	 * Moving to CONSUMED fires the matching end hook (scroll or pinch) before the tap flag and the
	 * target are reset.
	 */
	private void clear(final MotionEvent event) {
		setState(State.CONSUMED, event);
		tappingExpired = false;
		target = Target.SELF;

		overlayCtrl.hideOverlayControlWithDelay();
	}

	private void handleActionUp(MotionEvent e) {
		switch(state) {
		case TAPPING:
			// Tap motion
			if (!tappingExpired) {
				onSingleTapUp(e);
			}
			break;
		case SCROLLING:
		case PINCHING:
		case CONSUMED:
			break;
		}
	}

	private void handleActionMove(MotionEvent e) {
		switch(state) {
		case TAPPING:
			// Distance is in view coordinates against the scaled touch slop; for example, a move
			// of (6, 8) gives 10, which starts a drag when the slop is 10 or less.
			float dx = e.getX() - downPoint.x;
			float dy = e.getY() - downPoint.y;
			double dist = Math.sqrt(dx*dx + dy*dy);
			// Move motion
			if (dist >= touchSlop) {
				updateTargetFromDownPointWhenBeginScrolling(e);
				// A seek bar took the drag, so no SCROLLING state and no swipe begins.
				if (target == Target.TOUCH_CONSUMER) break;
				setState(State.SCROLLING, e);
			}
			break;
		case SCROLLING:
			onScrolling(e);
			break;
		case PINCHING:
			onPinching(e);
			break;
		case CONSUMED:
			break;
		}
	}

	/**
	 * Ignoring repeats keeps each begin and end hook to one call per transition. The new state is
	 * stored before the hooks run, and end hooks fire only when moving to CONSUMED.
	 */
	private void setState(State state, MotionEvent e) {
		if (this.state == state) return;
		State oldState = this.state;
		LOG.info(String.format("setState %s -> %s", oldState, state));
		this.state = state;
		switch (state) {
		case SCROLLING:
			onBeginScrolling(e);
			break;
		case PINCHING:
			onBeginPinching(e);
			break;
		case TAPPING:
			break;
		case CONSUMED:
			switch(oldState) {
			case SCROLLING:
				onEndScrolling(e);
				break;
			case PINCHING:
				onEndPinching(e);
				break;
			case TAPPING:
				break;
			case CONSUMED:
				break;
			}
			break;
		}
	}

	public void resetAlbumStarter() {
		swipeGestureDetector.cancel();
	}

	/**
	 * Three outcomes, in priority order. With touch shot on, a touch-mode view model and no popup
	 * open, it takes a picture. Otherwise, if any popup or the detail view is open, it closes them
	 * all. Otherwise it focuses at the tap's screen point and briefly shows the exposure and zoom
	 * controls.
	 */
	private void onSingleTapUp(MotionEvent e) {
		TouchShotType touchShotType = tc.tm.getEffectiveTouchShotType();
		boolean popupOpened =  tc.vm.isTopSettingsPopupOpened || tc.vm.getPopupType().opened() || tc.vm.detailOpened.getValue();
		if (touchShotType.isOn() && tc.vm.takeViewModelType.touch() && !popupOpened) {
			cameraCtrl.runShot();
		} else if (popupOpened) {
				tc.topSettingsPopup.ctrl.close();
				tc.bottomPopup.ctrl.close();
				tc.vm.detailOpened.onNext(false);
		} else {
			cameraCtrl.runAutoFocus(true, new PointF(e.getRawX(), e.getRawY()));
			tc.fx2Ctrl.processOnSingleTapUp(e);
			tc.overlayCtrl.showExposureControlForAWhile();
			tc.overlayCtrl.showZoomControlForAWhile();
		}
	}

	/**
	 * The start position is cleared first and then set only when the down point's y passes
	 * isValidStartY.
	 */
	private void onBeginScrolling(MotionEvent e) {
		if (target == Target.SELF) {
			swipeGestureDetector.clearSwipeStartPosition();
			if (SwipeGestureDetector.isValidStartY(downPoint.y)) {
				swipeGestureDetector.onActionPointerDown(e);
			}
		} else if (target == Target.FOCUS) {
			cameraCtrl.onBeginFocusScrolling(e);
		}

	}

	/**
	 * Seek bar popups are hidden on every move of a swipe drag.
	 */
	private void onScrolling(MotionEvent e) {
		if (target == Target.SELF) {
			for(TouchConsumer consumer : consumers)
			{
				consumer.seekBar.hidePopupImmediately();
			}
			swipeGestureDetector.onActionMove(e);
		} else if (target == Target.FOCUS) {
			cameraCtrl.onFocusScrolling(e);
		}
	}

	private void onEndScrolling(MotionEvent e) {
		if (target == Target.SELF) {
			swipeGestureDetector.onActionPointerUp(e);
		} else if (target == Target.FOCUS) {
			cameraCtrl.onEndFocusScrolling();
		}
	}

	private void onBeginPinching(MotionEvent e) {
		if (model.isZoomSupported()) {
			zoomBeginDistance = GraphicUtils.getTwoPointDistance(e);
			zoomBeginValue = model.getZoom();
		}
	}

	/**
	 * The stat event is sent only if at least one zoom step was applied during this pinch; the
	 * flag and the overlay's copy of it are then reset.
	 */
	private void onEndPinching(MotionEvent e) {

		// send nstat
		if (zoomedByPinch) {
			NStatHelper.sendEvent(tc.cp.getEditMode(), "cmr_tap", "pinch");
		}

		setZoomedByPinch(false);


	}

	private void onPinching(MotionEvent e) {
		if (e.getPointerCount() == 2 && model.isZoomSupported()) {
			double dist = GraphicUtils.getTwoPointDistance(e);
			double expandDist = dist - zoomBeginDistance;
			int maxZoom = model.getMaxZoom();
			// Spreading the fingers by two thirds of the view width covers the whole zoom range.
			int value = (int) (1.5 * expandDist / this.getWidth() * maxZoom);

			// For example, with a width of 1080, a max zoom of 60 and fingers 360 px farther apart
			// than at the start, 1.5 × 360 / 1080 × 60 = 30, which added to a starting zoom of 10
			// gives 40; pinching in gives a negative delta.
			value += zoomBeginValue;
			cameraCtrl.setZoom(value);
			setZoomedByPinch(true);
		}
	}

	private void setZoomedByPinch(boolean zoomedByPinch) {
		this.zoomedByPinch = zoomedByPinch;
		overlayCtrl.setZoomedByPinch(zoomedByPinch);
	}

	/**
	 * Must be called before touch handling, because clear and the scroll and pinch hooks use the
	 * fields set here. The swipe detector maps right to the previous history filter, left to a
	 * random next filter and down to a camera switch. It is shared on the controller, and upward
	 * swipes are blocked when the launch type disables the gallery.
	 */
	public void setController(TakeCtrl tc) {
		this.tc = tc;
		cameraCtrl = tc.cameraCtrl;
		model = cameraCtrl.getCameraModel();

		overlayCtrl = tc.overlayCtrl;
		this.tc = tc;

		swipeGestureDetector = new SwipeGestureDetector(SwipeGestureDetector.Mode.CAMERA, tc.swipeAnimationCtrl, new SwipeGestureDetector.OnSwipeListener() {

			@Override
			public void onRightSwipe() {
				tc.liveFilter.ctrl.prevHistoryFilter();
			}

			@Override
			public void onLeftSwipe() {
				tc.liveFilter.ctrl.nextRandomFilter();
			}

			@Override
			public void onDownSwipe() {
				// Camera switching is blocked while recording.
				if (tc.videoModel.getRecordStatus() != RecordStatus.RECODING) {
					cameraCtrl.switchCamera();
				}
			}

		});


		this.tc.swipeGestureDetector = swipeGestureDetector;
		swipeGestureDetector.setIsBlockSwipeUp(tc.cp.getCameraLaunchType().isGalleryDisabled());
	}

}
