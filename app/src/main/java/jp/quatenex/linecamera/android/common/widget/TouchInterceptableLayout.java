/*
 * Parent layout that reshapes touch handling in two ways. During interception, a long press or the
 * first scroll over a stamp focuses that stamp and redispatches the event as a fresh down. The
 * interceptEvent flag then makes the next intercept call claim the gesture for the gesture
 * listener given to init. In dispatchTouchEvent, every event also drives a small state machine: a
 * drag that starts inside the focus controller's draggable rectangle and passes the touch slop
 * goes to the FocusControllable and is cancelled for the children. Interception does nothing until
 * one of the init methods has run.
 */
package jp.quatenex.linecamera.android.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.common.controller.NullFocusControllable;
import jp.quatenex.linecamera.android.common.helper.AnimatingAwareHelper;
import jp.quatenex.linecamera.android.common.helper.LongPressChecker;
import jp.quatenex.linecamera.android.edit.fx.Fx2Ctrl;
import jp.quatenex.linecamera.android.edit.fx.NullFx2CtrlImpl;
import jp.quatenex.linecamera.android.edit.model.EditLayoutHolder;
import jp.quatenex.linecamera.android.edit.stamp.EditGestureListener;
import jp.quatenex.linecamera.android.edit.stamp.StampCtrl;
import jp.quatenex.linecamera.android.edit.stamp.StampObject;
import jp.quatenex.linecamera.android.shooting.controller.FocusControllable;
import jp.quatenex.linecamera.android.shooting.controller.TakeCtrl;

public class TouchInterceptableLayout extends RelativeLayout {
	private static final LogObject LOG = new LogObject("Touch");
	
	private StampCtrl stampCtrl;
	private EditGestureListener gestureListener;
	private EditLayoutHolder layoutHolder;
	private GestureDetector gestureDetectorForMovingStamp;
	private boolean interceptEvent;
	/**
	 * Null object by default, so the blocking check also works when the three-argument init is
	 * used.
	 */
	private Fx2Ctrl fx2Ctrl = new NullFx2CtrlImpl();
	private boolean isStampIntercept = true;
	private TakeCtrl tc;
	
	/**
	 * Gate for verifyPreCondition; the no-argument init sets it without collaborators, and with
	 * simpleIntercept on, verifyPreCondition and onInterceptTouchEvent both return before reaching
	 * them.
	 */
	boolean inited = false;
	boolean simpleIntercept = false;

	public TouchInterceptableLayout(Context context) {
		super(context);
	}

	public TouchInterceptableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchInterceptableLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setStampIntercept(boolean isStampIntercept) {
		this.isStampIntercept = isStampIntercept;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	public void init(StampCtrl stampCtrl, EditGestureListener gestureListener, EditLayoutHolder layoutHolder) {
		this.stampCtrl = stampCtrl;
		this.gestureListener = gestureListener;
		this.layoutHolder = layoutHolder;
		setOnTouchListener(gestureListener);
		gestureDetectorForMovingStamp = new GestureDetector(this.getContext(), gestureListenerForMovingStamp);
		longPressChecker = new LongPressChecker(this.getContext(), longPressListener);
		ViewConfiguration vc = ViewConfiguration.get(getContext());
	    touchSlop = vc.getScaledTouchSlop();
		inited = true;
	}
	
	public void init(StampCtrl stampCtrl, EditGestureListener gestureListener, EditLayoutHolder layoutHolder, Fx2Ctrl fx2Ctrl) {
		init(stampCtrl, gestureListener, layoutHolder);
		this.fx2Ctrl = fx2Ctrl;
	}
	
	public void init() {
		inited = true;
	}
	
	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		super.setOnTouchListener(l);
	}
	
	public void setTakeCtrl(TakeCtrl tc) {
		this.tc = tc;
		// Focus drags go to this TakeCtrl's camera controller; until this is called they go to a
		// do-nothing controller.
		focusControllable = tc.cameraCtrl;
	}
	
	public void activate() {
		gestureListener.activate(this);
	}
	
	public void deactivate() {
		gestureListener.deactivate();
		// The synthetic cancel goes through dispatchTouchEvent, so the state machine returns to
		// CONSUMED with an EMPTY target and the children receive a cancel too.
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
			    MotionEvent.ACTION_CANCEL, 0, 0, 0);
		dispatchTouchEvent(event);
	}
	
	public void setSimpleIntercept(boolean value) {
		this.simpleIntercept = value;
	}
	
	public void setInterceptEvent(boolean value) {
		setInterceptEventInternal(value);
		// Also drops any long press being timed, which the internal setter used by
		// findStampAndActivate leaves alone.
		longPressChecker.cancel();
	}
	
	private void setInterceptEventInternal(boolean value) {
		interceptEvent = value;
	}
	
	private LongPressChecker longPressChecker;
	private LongPressChecker.LongPressListener longPressListener = new LongPressChecker.LongPressListener() {
		
		@Override
		public boolean onLongPress(View view, MotionEvent event) {
			// A long press while a claim is already pending is refused; otherwise the nearest
			// stamp is picked.
			if(interceptEvent) {
				return false;
			}
			findStampAndActivate(event, true);
			return true;
		}
	}; 
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(verifyPreCondition()) {
			// One-shot claim: findStampAndActivate sets the flag and redispatches a down, so the
			// intercept call for that down returns true and hands the rest of the gesture to this
			// view's touch listener.
			if(interceptEvent) {
				setInterceptEventInternal(false);
				return true;
			}
			
			if(simpleIntercept) {
				return false;
			}
			
			// Fed every event that passes the preconditions, so its timing sees the whole gesture.
			longPressChecker.onTouch(this, ev);

			if(isStampIntercept) {
				int x = (int)ev.getX();
				int y = (int)ev.getY();
				Point screen = new Point(x, y);

				// With stamp interception on and no stamp active, this returns before moving-stamp
				// observation; with it off, events go straight to observation.
				if(gestureListener.isStampActivated() == false) {
					return false;	
				}
				
				if(layoutHolder.isStampAddableArea(screen)) {		
					stampCtrl.resetDeleteCount();						
				}
			}
			observeMovingStamp(ev);
		}
		return false;
	}
		
	private boolean verifyPreCondition() {
		if(inited == false) {
			return false;
		}
		if(AnimatingAwareHelper.isAnimating()) {
			LOG.warn("=== animating ===");
			return false;
		}
		if(simpleIntercept) {
			return true;
		}
		
		if(layoutHolder.canActivateStamp() == false) {
			return false;
		}
		
		if(layoutHolder.isTextColorChangeMode()) {
			return false;
		}
		return true;
	}

	private void observeMovingStamp(MotionEvent ev) {
		gestureDetectorForMovingStamp.onTouchEvent(ev);	
	}
	
	/**
	 * Each guard returns silently: stamp interception off, touch blocked by the fx controller,
	 * touch outside the decoration area or inside the ignored long-click area, stamp animating, no
	 * stamp found, or manual mode. isNearest is true for a long press, which takes the nearest
	 * stamp, and false for a scroll, which needs a direct hit.
	 */
	private void findStampAndActivate(MotionEvent event, boolean isNearest) {
		if(isStampIntercept == false) {
			return;
		}
		if(fx2Ctrl.isBlockingTouchIntercept()) {
			return;
		}
		Rect rect = layoutHolder.getDecoArea();
		if(rect.contains((int)event.getX(), (int)event.getY()) == false) {
			return;
		}
		
		Point p = new Point((int)event.getX(), (int)event.getY());

		if(layoutHolder.isIgnoreLongClickArea(p)) {
			return;
		}
		
		if(stampCtrl.isStampAnimating()) {
			return;
		}
		
		StampObject stamp;
		
		if(isNearest) {
			stamp = stampCtrl.findNearestStamp(p);
		} else {
			stamp = stampCtrl.findStamp(p);
		}
		if(stamp == null) {
			return;
		}
		if(layoutHolder.isManualMode()) {
			return;
		}
		setInterceptEventInternal(true);

		stampCtrl.setFocusStamp(null);
		stampCtrl.setFocusStamp(stamp);
		
		// re-dispatch as a new down event so the focused stamp receives the gesture
		MotionEvent copy = MotionEvent.obtain(event);
		copy.setAction(MotionEvent.ACTION_DOWN);
		dispatchTouchEvent(copy);
	}
	
	/**
	 * TAPPING follows a down, SCROLLING lasts while a focus drag runs, and CONSUMED means idle or
	 * a gesture that will not scroll.
	 */
	public enum State {
		TAPPING,
		SCROLLING,
		PINCHING,
		CONSUMED
	}
	
	enum Target {
		EMPTY,
		FOCUS,
		ETC
	}
	
	private GestureDetector.OnGestureListener gestureListenerForMovingStamp = new GestureDetector.OnGestureListener() {
		// Reset on each down, so only the first scroll of a gesture tries to pick up a stamp.
		boolean isFirstScroll = false;
		
		@Override
		public boolean onDown(MotionEvent e) {

			isFirstScroll = true;
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if(isFirstScroll) {
				// GestureDetector can pass a null first event, so the current event is used
				// instead.
				MotionEvent e = e1 != null ? e1 : e2;
				findStampAndActivate(e, false);
				isFirstScroll = false;
			}
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return false;
		}
	}; 
	
	/**
	 * Null object until setTakeCtrl, so focus calls need no null checks.
	 */
	private FocusControllable focusControllable = NullFocusControllable.NULL;
	
	int touchSlop;
	
	PointF downPoint = new PointF();
	PointF downRawPoint = new PointF();
	State state = State.CONSUMED;
	Target target = Target.EMPTY;
	
	private void processTouchEvent(MotionEvent event) {
		
		// Extra fingers are ignored, so a second pointer never changes the state.
		int action = event.getActionMasked();

		
		switch (action) {

			case MotionEvent.ACTION_DOWN:
				handleActionDown(event);
				break;
			case MotionEvent.ACTION_MOVE:
				handleActionMove(event);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_UP:
				clear(event);
				break;
			case MotionEvent.ACTION_CANCEL:
				clear(event);
				break;

			default:
				break;
			
		}
		
	}
	
	private void clear(MotionEvent event) {
		setState(State.CONSUMED, event);
		
		target = Target.EMPTY;
	}
	
	private void setState(State state, MotionEvent e) {
		// Calls with the current state do nothing, so begin-scrolling fires once per drag and
		// end-scrolling fires only when leaving SCROLLING.
		if(this.state == state) {
			return;
		}
		
		State oldState = this.state;
		
		LOG.info(String.format("setState %s -> %s", oldState, state));
		
		this.state = state;
		
		switch (this.state) {
			case TAPPING:
				break;
			case SCROLLING:
				onBeginScrolling(e);
				break;
			case CONSUMED:
				switch (oldState) {
					case SCROLLING:
						onEndScrolling(e);
						break;
					default:
						break;
				}
				
				break;
			default:
				break;
			
		}
	}

	private void onBeginScrolling(MotionEvent e) {
		
		switch (target) {
			case EMPTY:
				break;
			case FOCUS:
				focusControllable.onBeginFocusScrolling(e);
				break;
			case ETC:
				break;
			default:
				break;
			
		}
		
	}

	private void onScrolling(MotionEvent e) {
		
		switch (target) {
			case EMPTY:
				break;
			case FOCUS:
				focusControllable.onFocusScrolling(e);
				break;
			case ETC:
				break;
			default:
				break;
			
		}
		
	}

	private void onEndScrolling(MotionEvent e) {
		
		switch (target) {
			case EMPTY:
				break;
			case FOCUS:
				focusControllable.onEndFocusScrolling();
				break;
			case ETC:
				break;
			default:
				break;
			
		}
		
	}

	private void handleActionDown(MotionEvent event) {
		downPoint.set(event.getX(), event.getY());
		downRawPoint.set(event.getRawX(), event.getRawY());
		setState(State.TAPPING, event);
	}
	
	private void handleActionMove(MotionEvent e) {
		
		switch (state) {
			case TAPPING:
					float dx = e.getX() - downPoint.x;
					float dy = e.getY() - downPoint.y;
	
					// Straight-line distance from the down point; with a slop of 16, a move of 12
					// by 12 gives about 17 and starts the target check.
					double d = Math.sqrt(dx * dx + dy * dy);
					if(d >= touchSlop) {
						updateTargetFromDownPointWhenBeginScrolling(e);
					}
				break;
			case SCROLLING:
				onScrolling(e);
				break;
			default:
				break;
		}
		
	}

	private void updateTargetFromDownPointWhenBeginScrolling(MotionEvent e) {
		
		// The raw down point is used because this rectangle is in screen coordinates. A drag that
		// began outside it, or any drag in simple mode, ends the gesture as CONSUMED, so later
		// moves are ignored.
		RectF rect = focusControllable.getFocusCtrl().getDraggableGlobalFocusRect();

		
		if(simpleIntercept || rect == null || rect.contains(downRawPoint.x, downRawPoint.y) == false) {
			target = Target.EMPTY;
			setState(State.CONSUMED, e);
			return;
		}
		
		target = Target.FOCUS;
		setState(State.SCROLLING, e);

		// cancel the gesture for the children while the focus is being dragged
		MotionEvent clone = MotionEvent.obtain(e);
		clone.setAction(MotionEvent.ACTION_CANCEL);
		// Sent through super so the cancel reaches the children without resetting this layout's
		// own state.
		super.dispatchTouchEvent(clone);
			
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try { 
	
		processTouchEvent(ev);

		// While a focus drag runs, events stop here; the up or cancel that ends the drag has
		// already reset the target in clear, so it is passed on.
		if(target != Target.EMPTY) {
			return true;
		}
		
		return super.dispatchTouchEvent(ev);

		} catch (Throwable e) {
			throw e;
		}
	}

}
