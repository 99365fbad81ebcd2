/*
 * Splits each touch on the edit screen between stamps, collage, beauty, frame, watermark and
 * viewport zoom/pan. onTouch filters out events that should not be handled, then passes each one
 * in a fixed order: first to a GestureDetector subclass, which calls back onDown, onScroll, tap
 * and double-tap here; then to switchTouchEvent for multi-touch, moves after a long press, and
 * up/cancel; then to the touch consumable; and last to LongPressChecker. The callbacks share
 * currentPhase, multiTouch, movePhoto and the coordinate fields, so each handler sees the state
 * that earlier handlers left for the same event. The stamp listener is required, while the beauty,
 * collage and watermark listeners are optional and checked for null. The frame, filter and fx2
 * controllers start as null-object implementations until their setters replace them.
 */
package jp.quatenex.linecamera.android.edit.stamp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.graphics.PointF;
import jp.quatenex.common.android.utils.helper.TouchHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.MainCtrl;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.LongPressChecker;
import jp.quatenex.linecamera.android.common.widget.TouchInterceptableLayout;
import jp.quatenex.linecamera.android.edit.beauty.BeautyCtrl;
import jp.quatenex.linecamera.android.edit.controller.FilterCtrl;
import jp.quatenex.linecamera.android.edit.controller.NullFilterCtrlImpl;
import jp.quatenex.linecamera.android.edit.frame.FrameCtrl;
import jp.quatenex.linecamera.android.edit.frame.NullFrameCtrlImpl;
import jp.quatenex.linecamera.android.edit.fx.Fx2Ctrl;
import jp.quatenex.linecamera.android.edit.fx.NullFx2CtrlImpl;
import jp.quatenex.linecamera.android.edit.model.EditLayoutHolder;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;
import jp.quatenex.linecamera.android.edit.watermark.Watermark;
import jp.quatenex.linecamera.android.shooting.controller.SwipeGestureDetector;
import jp.quatenex.linecamera.android.shooting.controller.TouchConsumable;

/**
 * 편집 화면의 터치 제스처를 스탬프, 콜라주, 뷰티, 프레임, 뷰포트 처리로 나누어 전달한다
 */
public class EditGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
	
	private static final LogObject LOG = new LogObject("Touch");
	/**
	 * 현재 터치 단계
	 */
	private TouchMode currentPhase;

	/**
	 * Built in the constructor with this object as its listener, so the GestureDetector callbacks
	 * below run from inside onTouch.
	 */
	private CustomGestureDetector gestureDetector;
	
	private StampCtrl stampCtrl;
	private FrameCtrl frameCtrl;

	private EditLayoutHolder layoutHolder;
	private EditModel editModel;
	// 헬퍼
	private ScreenScaleUtil scaleUtil;
	private LongPressChecker longPressChecker;
	private final SwipeGestureDetector swipeGestureDetector;
	private final Context context;

	// 스탬프터치 응답
	private StampTouchListener stampTouchListener;

	// 뷰포트 조작
	private boolean movePhoto;

	// 멀티 터치 중 상태
	private boolean multiTouch;

	/** 이전 좌표 현재좌표 */
	private PointF currCoord, prevCoord, prevMidCoord;
	/**
	 * Distance between two pointers at the previous multi-touch step, reset in onMultiDown and
	 * updated after each onMultiScroll; it starts at 1.
	 */
	private float prevDist;

	// 스탬프 한 손가락 변형 handler
	private StampTransformHandler stampTransformHandler;

	// 스탬프 활성화 여부
	private boolean activated;

	/**
	 * Stays null until activate, so notifyEventInterceptingToParent does nothing before that call.
	 */
	private TouchInterceptableLayout touchInterceptableLayout;

	/**
	 * Gets every raw event that passes the onTouch filter, after the gesture handling has run.
	 */
	private TouchConsumable touchConsumable;
	private Watermark.Ctrl watermarkCtrl;
	private BeautyCtrl beautyCtrl;
	/**
	 * Set when a pointer lifts, so the first single-finger onScroll afterwards is swallowed once
	 * instead of moving the stamp.
	 */
	private boolean ignoreOnScroll;

	private BeautyTouchListener beautyTouchListener;
	private CollageTouchListener collageTouchListener;
	
	private boolean swipeEnable;

	public EditGestureListener(Context context, StampCtrl stampCtrl,
			StampTouchListener stampTouchListener, EditLayoutHolder layoutHolder, MainCtrl mainCtrl) {
		
		currCoord = new PointF();
		prevCoord = new PointF();
		prevMidCoord = new PointF();
		prevDist = 1f;

		// NONE makes onScroll ignore events until onDown sets DOWN.
		currentPhase = TouchMode.NONE;

		this.context = context;
		
		this.stampCtrl = stampCtrl;
		this.stampTouchListener = stampTouchListener;
		// While this one-finger transformer is active, multi-down, long-press handling and the
		// stamp's first-move claim are skipped.
		this.stampTransformHandler = stampCtrl.getOneFingerStampTransfomer();
		this.layoutHolder = layoutHolder;

		// A null-object default, so frame calls in onDown, onUp and onScroll need no null checks
		// before setFrameCtrl.
		this.frameCtrl = new NullFrameCtrlImpl();
		this.scaleUtil = stampCtrl.getScaleUtil();
		this.swipeGestureDetector = new SwipeGestureDetector();

		this.gestureDetector = new CustomGestureDetector(context, this);
		// longPressListener is a field initializer, so it already exists here: initializers run
		// before the constructor body.
		this.longPressChecker = new LongPressChecker(context, longPressListener);
		this.editModel = stampCtrl.getEditModel();
	}
	
	public void setFrameCtrl(FrameCtrl frameCtrl) {
		this.frameCtrl = frameCtrl;
	}

	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent e) {
		// Returns true to consume the event while stamps cannot be activated, so no detector,
		// listener or parent sees it.
		if (!layoutHolder.canActivateStamp()) {
			return true;
		}

		boolean result = false;
		// Updated before the condition because decidePreventEvent, inside isAvailableHandleEvent,
		// hit-tests this event's position.
		currCoord.set((int) e.getX(), (int) e.getY());
		if (editModel.getEditType() == EditType.TRANSFORM
				|| isAvailableHandleEvent(e) || editModel.isCurrentScaleable()) {

			// Stops the parent layout from taking the gesture; ACTION_UP and ACTION_CANCEL release
			// it again in switchTouchEvent.
			this.notifyEventInterceptingToParent(true);
			// Runs first so that onDown has set the DOWN phase, and onScroll has run, before
			// switchTouchEvent reacts to the same event. For ACTION_DOWN the result is true from
			// onDown, which keeps the rest of the gesture coming to this view.
			result = gestureDetector.onTouchEvent(e);
			switchTouchEvent(e);
			sendEventForTouchConsumable(v, e);
			longPressChecker.onTouch(v, e);
			// Updated last, so that every handler for this event reads the previous event's
			// position from prevCoord.
			prevCoord.set(currCoord.xPos, currCoord.yPos);
			
		}
		return result;
	}

	private void switchTouchEvent(MotionEvent e) {
		// The mask drops the pointer index, so secondary pointers show up as POINTER_DOWN or
		// POINTER_UP.
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// A swipe is only started when scaleUtil.isVisible() is false.
			if (swipeEnable && !scaleUtil.isVisible()) {
				swipeGestureDetector.onActionPointerDown(e);
			}
			break;
			
		case MotionEvent.ACTION_POINTER_DOWN:
			onMultiDown(e);
			if (swipeEnable && !scaleUtil.isVisible()) {
				swipeGestureDetector.onActionPointerDown(e);
			}
			break;
			
		// The swipe detector sees the pointer-up before onMultiUp clears multiTouch.
		case MotionEvent.ACTION_POINTER_UP:
			if (swipeEnable) {
				swipeGestureDetector.onActionPointerUp(e);
			}
			onMultiUp(e);
			break;
		case MotionEvent.ACTION_MOVE:
			if (swipeEnable) {
				swipeGestureDetector.onActionMove(e);
			}
			// Two-finger moves go to onMultiScroll, and single-finger moves after a long press go
			// to onMoveAfterLongDown. Other single-finger moves reach onScroll through the gesture
			// detector.
			if (multiTouch) {
				onMultiScroll(e);
			}
			else if (currentPhase == TouchMode.LONGDOWN || currentPhase == TouchMode.MOVE_AFTER_LONGDOWN) {
				onMoveAfterLongDown(e);
			}
			break;
		// Cancel is treated exactly like up, so an interrupted gesture still ends transforms and
		// resets the phase.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			onUp(e);
			this.notifyEventInterceptingToParent(false);
			break;
		}
	}

	public boolean onDown(MotionEvent e) {
		currentPhase = TouchMode.DOWN;
		currCoord.set((int) e.getX(), (int) e.getY());
		// The stamp listener always gets the down. Collage gets it only when no stamp is focused,
		// so a focused stamp keeps the touch away from collage.
		stampTouchListener.onDown(convertToPoint(currCoord));

		if (stampCtrl.getFocusedStamp() == null && collageTouchListener != null) {
			collageTouchListener.onDown(e.getX(), e.getY());
		}

		if (beautyTouchListener != null) {
			beautyTouchListener.onDown(e.getX(), e.getY());
		}

		frameCtrl.onDown(e.getX(), e.getY());
		// Returning true makes onTouch return true for ACTION_DOWN, which keeps the rest of the
		// gesture coming to this view.
		return true;
	}

	/** 롱다운 모션 */
	private LongPressChecker.LongPressListener longPressListener = new LongPressChecker.LongPressListener() {
		
		// Reads filterCtrl when called, so a later setFilterCtrl takes effect; only edit types
		// whose ableToSeeOriginal() is true show the original.
		private boolean checkOriginal() {
			boolean result = false;
			if (editModel.getEditType().ableToSeeOriginal()) {
				filterCtrl.onLongPress();
				result = true;
			}
			return result;
		}
		
		public boolean onLongPress(View v, MotionEvent e) {
			boolean result = false;
			// Checked in priority order. In detail or manual mode checkOriginal runs, but its
			// result is dropped and false is returned.
			if (layoutHolder.isTextColorChangeMode()) {
				result = false;
			}
			else if (fx2Ctrl.isDetailMode() || layoutHolder.isManualMode()) {
				checkOriginal();
			}
			else if (!layoutHolder.canActivateStamp()) {
				result = checkOriginal();
			}
			else if (currentPhase == TouchMode.MOVE) {
				result = false;
			}
			else {
				// The phase is set even if nothing below claims the press, so later ACTION_MOVE
				// events go to onMoveAfterLongDown.
				currentPhase = TouchMode.LONGDOWN;
				// During multi-touch or a one-finger transform the press is taken but does
				// nothing, and false is returned.
				if (multiTouch || stampTransformHandler.isActivate()) {

				}
				else if (stampTouchListener.onLongPress(convertToPoint(prevCoord), convertToPoint(currCoord))) {
					result = true;
				}
				else if (watermarkCtrl != null && watermarkCtrl.onLongPress(e)) {
					result = true;
				}
				else if (isCollageGnb()) {
					collageTouchListener.onLongPress(v, e);
				}
				else {
					result = checkOriginal();
				}
			}
			return result;
		}
	};

	public void setFilterCtrl(FilterCtrl filterCtrl) {
		this.filterCtrl = filterCtrl;
	}
	
	public void setFx2Ctrl(Fx2Ctrl fx2Ctrl) {
		this.fx2Ctrl = fx2Ctrl;
	}

	/**
	 * Null-object defaults, so onUp and the long-press listener can call them before the setters
	 * run.
	 */
	FilterCtrl filterCtrl = new NullFilterCtrlImpl();
	Fx2Ctrl fx2Ctrl = new NullFx2CtrlImpl();

	public void onUp(MotionEvent e) {
		// The phase is captured before it is reset, so the checks below know how the gesture went:
		// a plain tap leaves DOWN and skips the transform end.
		TouchMode prevPhase = currentPhase;
		if (prevPhase == TouchMode.MOVE || prevPhase == TouchMode.LONGDOWN || prevPhase == TouchMode.MOVE_AFTER_LONGDOWN) {
			stampTouchListener.onTransformEnd();
			scaleUtil.onUp();
		}

		if (beautyTouchListener != null) {
			beautyTouchListener.onUp(e.getX(), e.getY(), scaleUtil.isRunningScale());
		}

		if (collageTouchListener != null) {
			collageTouchListener.onUp(e.getX(), e.getY(), scaleUtil.isRunningScale());
		}

		// Only a single-pointer tap in watermark mode reaches the watermark controller here.
		if (editModel.getEditType() == EditType.WATERMARK && prevPhase == TouchMode.DOWN && e.getPointerCount() == 1) {
			// 체크 여부를 워터마크 컨트롤러에 맡김
			watermarkCtrl.onUp(e);
		}
		
		frameCtrl.onUp();
		filterCtrl.onUp();
		
		stampTouchListener.onScaleEnd();
		// UP makes onScroll ignore stray events until the next onDown. movePhoto and multiTouch
		// are cleared so the next gesture starts fresh.
		currentPhase = TouchMode.UP;
		movePhoto = false;
		multiTouch = false;
		stampTouchListener.onUp();
	}

	public void onMultiDown(MotionEvent e) {

		// Ignored with fewer than two pointers or while the one-finger transformer is active;
		// multiTouch then stays false and moves keep the single-finger path.
		if (e.getPointerCount() < 2 ||
			stampTransformHandler.isActivate()) {
			return;
		}
		
		if (beautyTouchListener != null) {
			beautyTouchListener.onMultiDown(e);
		}

		if (collageTouchListener != null) {
			collageTouchListener.onMultiDown(e);
		}

		multiTouch = true;
		prevDist = TouchHelper.spacing(e);
		// The midpoint is only taken when the fingers are more than 10 px apart; otherwise the
		// previous prevMidCoord is kept.
		if (prevDist > 10f) {
			prevMidCoord = TouchHelper.midPointF(e);
		}
		stampTouchListener.onMultiDown(TouchHelper.getMultiPoint(e));

	}

	public void onMultiUp(MotionEvent e) {

		if (beautyTouchListener != null) {
			beautyTouchListener.onMultiUp();
		}
		
		if (collageTouchListener != null) {
			collageTouchListener.onMultiUp();
		}
		// Runs on every pointer-up, so multiTouch is cleared even if two fingers remain, and multi
		// handling resumes only at the next ACTION_POINTER_DOWN.
		stampTouchListener.onMultiUp();
		multiTouch = false;
		ignoreOnScroll = true;
	}

	public boolean onSingleTapUp(MotionEvent e) {
		
		// readyToReceiveInput is true only when activated, with no one-finger transform, no
		// running scale and no text-color mode. In collage types the collage listener takes the
		// tap and the stamp listener gets nothing.
		if (isStampActivated() && !stampTransformHandler.isActivate() && (scaleUtil == null || !scaleUtil.isRunningScale())
				&& !layoutHolder.isTextColorChangeMode()) {
			if (isCollageGnb()) {
				collageTouchListener.onSingleTapUp(e);
			}
			else {
				stampTouchListener.onSingleTapUp(convertToPoint(currCoord), true);	
			}
		}
		else {
			stampTouchListener.onSingleTapUp(convertToPoint(currCoord), false);
		}
		
		return super.onSingleTapUp(e);
		
	}

	public boolean onSingleTapConfirmed(MotionEvent e) {
		boolean result;
		// Consumes the confirmed tap only in collage edit types; otherwise returns false.
		if (isCollageGnb()) {
			collageTouchListener.onSingTapConfirmed(e);
			result = true;
		}
		else {
			result = false;
		}
		return result;
	}

	private boolean isAvailableOnScroll(MotionEvent e2) {
		// Rejects scrolls while scaling, in manual or TRANSFORM mode, and in the bottom area
		// during text-color, FILTER_FX2 or FRAME editing.
		return e2 != null 
				&& (scaleUtil == null || !scaleUtil.isRunningScale()) 
				&& !(layoutHolder.isTextColorChangeMode() && layoutHolder.isBottomArea(new Point((int) e2.getX(), (int) e2.getY())))
				&& !((editModel.getEditType() == EditType.FILTER_FX2 || editModel.getEditType() == EditType.FRAME) 
						&& layoutHolder.isBottomArea(new Point((int) e2.getX(), (int) e2.getY())))
				&& !layoutHolder.isManualMode() 
				&& editModel.getEditType() != EditType.TRANSFORM;
	}

	public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
			final float distanceX, final float distanceY) {
		
		// The phase is DOWN, MOVE or a long-press phase only between onDown and onUp.
		if (currentPhase != TouchMode.UP && currentPhase != TouchMode.NONE) {
			if (isAvailableOnScroll(e2)) {
				// e1 may be null, so e2 then serves as the start point for deciding who owns the
				// drag.
				checkFirstMoveEvent(e1 == null ? e2 : e1, TouchMode.MOVE);

				// The first claimant wins: beauty, then collage (only with no focused stamp), then
				// frame crop, then viewport pan, and otherwise the stamp drag.
				if (beautyTouchListener != null && beautyTouchListener.onMove(e2.getX(), e2.getY())) {
					// 뷰티에서 처리됨. 아무 작업도 안함.
				}
				else if (stampCtrl.getFocusedStamp() == null 
					&& collageTouchListener != null 
					&& collageTouchListener.onMove(e2.getX(), e2.getY(), e2)) {
					// 아무 작업도 안함.
				}
				else if (frameCtrl.checkScrollAndActivateCrop(e2.getX(), e2.getY())) {
					// 크롭 처리 중에는 여기서 아무것도 안함.
				}
				else if (movePhoto) {
					onViewportScroll(new PointF((int) e2.getX(), (int) e2.getY()));
				}
				else {
					// The flag from onMultiUp is checked only on the stamp-drag branch, so it is
					// cleared there.
					if (ignoreOnScroll) {
						ignoreOnScroll = false;
						return false;
					}

					// Two-finger moves are handled in onMultiScroll instead.
					if (multiTouch) return false;

					stampTouchListener.onScroll(convertToPoint(currCoord),
							distanceX, distanceY);

					if (beautyTouchListener != null) {
						beautyTouchListener.onMoveAfterStampUpdate(e2.getX(), e2.getY());
					}
				}
			}
		}

		// Always false, whatever branch handled the scroll.
		return false;
	}

	private boolean isEnableDoubleTabReset() {

		// A double-tap zoom reset is allowed only outside beauty detail and outside STAMP, TEXT
		// and BRUSH, for scalable content while scaleUtil is visible.
		return (beautyCtrl == null || !beautyCtrl.isDetail())
				&& editModel.getEditType() != EditType.STAMP
				&& editModel.getEditType() != EditType.TEXT
				&& editModel.getEditType() != EditType.BRUSH
				&& editModel.isScalable() && scaleUtil.isVisible();
	}	

	public boolean onDoubleTap(MotionEvent e) {

		// Collage is told about every double-tap, independently of the reset decision below.
		if (isCollageGnb()) {
			collageTouchListener.onDoubleTap();
		}

		if (isEnableDoubleTabReset() &&
				!(editModel.getEditType() == EditType.WATERMARK && watermarkCtrl.isContainWatermarkArea(e))) {
			scaleUtil.resetWithAnimation();
		}

		return false;
	}

	/**
	 * 길게 누른 뒤 이동 처리
	 */
	private void onMoveAfterLongDown(MotionEvent event) {
		// Uses this event's currCoord and prevCoord. Collage moves only when the stamp did not
		// consume the move; beauty is notified both before and after the stamp update.
		if (beautyTouchListener != null) {
			beautyTouchListener.onMove(currCoord.xPos, currCoord.yPos);
		}
		boolean consumeEvent = stampTouchListener.onMoveAfterLongDown(convertToPoint(prevCoord), convertToPoint(currCoord));
		if (collageTouchListener != null && !consumeEvent) {
			collageTouchListener.onMove(currCoord.xPos, currCoord.yPos, event);
		}

		if (beautyTouchListener != null) {
			beautyTouchListener.onMoveAfterStampUpdate(currCoord.xPos, currCoord.yPos);
		}
	}

	private void onViewportScroll(PointF currCoord) {

		// Pans from the previous event's position to the current one; the parameter hides the
		// currCoord field.
		scaleUtil.onScroll(convertToPoint(prevCoord), convertToPoint(currCoord));

	}

	/** 최초 이동 이벤트 */
	private void checkFirstMoveEvent(MotionEvent e1, TouchMode targetPhase) {

		// Runs once per phase change and decides movePhoto. For example, a drag starting on empty
		// space makes onFirstMoveEvent return false, so movePhoto becomes true and onScroll pans
		// through scaleUtil. A two-finger move also sets MOVE, which ends the long-press move
		// path.
		if (currentPhase != targetPhase) {

			currentPhase = targetPhase;

			// In fx2 detail mode every drag pans the photo.
			if (fx2Ctrl.isDetailMode()) {
				movePhoto = true;
				return;
			}

			movePhoto = false;
			if (multiTouch || stampTransformHandler.isActivate()) {
				
			}
			else if (!stampTouchListener.onFirstMoveEvent(new Point((int) e1.getX(),
					(int) e1.getY()))) {
				movePhoto = true;
			}
		}
	}

	/**
	 * 멀티터치 onMultiScroll처리
	 */
	public boolean onMultiScroll(MotionEvent e) {

		// Needs two pointers, because the midpoint and spacing below read the second pointer.
		if (e.getPointerCount() < 2) {
			return false;
		}

		checkFirstMoveEvent(e, TouchMode.MOVE);

		PointF currMidCoord = TouchHelper.midPointF(e);
		float newDist = TouchHelper.spacing(e);

		// In collage types: collage, then stamp, then zoom if scalable. Otherwise a warning toast
		// appears when the spacing changed by more than 10 px, for example 200 to 215.
		if (isCollageGnb()) {
			boolean multiScrollConsume = collageTouchListener.onMultiScroll(e, prevDist, newDist);
			if (!multiScrollConsume) {
				multiScrollConsume = stampTouchListener.onMultiScroll(convertToPoint(prevMidCoord),
																 convertToPoint(currMidCoord),
																 prevDist,
																 newDist, 
																 TouchHelper.getMultiPoint(e));
				if (editModel.isScalable() && !multiScrollConsume) {
					scaleUtil.onMultiScroll(convertToPoint(prevMidCoord), convertToPoint(currMidCoord), prevDist, newDist);					
				}
				else if (!multiScrollConsume) {
					if (Math.abs(prevDist - newDist) > 10f) {
						CustomToastHelper.showWarn(context, R.string.alert_collage_zoom_not_supported);
					}		
				}
			}
		}
		else {

			// Outside collage types the order is stamp, then collage, then viewport zoom, which is
			// skipped in manual mode.
			boolean multiScrollConsume = stampTouchListener.onMultiScroll(convertToPoint(prevMidCoord),
					convertToPoint(currMidCoord),
					prevDist,
					newDist, 
					TouchHelper.getMultiPoint(e));
			if (!multiScrollConsume) {
				if (collageTouchListener != null) {
					multiScrollConsume = collageTouchListener.onMultiScroll(e, prevDist, newDist);
				}
				if (!multiScrollConsume) {
					if (!layoutHolder.isManualMode()) {
						scaleUtil.onMultiScroll(convertToPoint(prevMidCoord), convertToPoint(currMidCoord), prevDist, newDist);
					}
				}
			}
		}

		// Saved so the next step measures movement and pinch against this event.
		prevMidCoord = currMidCoord;
		prevCoord.set(prevMidCoord.xPos, prevMidCoord.yPos);
		prevDist = newDist;
		return false;
	}

	private boolean isCollageGnb() {
		EditType editType = editModel.getEditType();
		// True only for the COLLAGE_LIST and COLLAGE_DETAIL edit types.
		return editType == EditType.COLLAGE_LIST || editType == EditType.COLLAGE_DETAIL;
	}

	/** 이벤트를 날려야 하는가 */
	private boolean isAvailableHandleEvent(MotionEvent event) {

		// Events are dropped when decidePreventEvent objects, in manual mode, or while the
		// manual-mode animation runs.
		return !decidePreventEvent(event) && !layoutHolder.isManualMode()
				&& !stampCtrl.isManualModeAnimating();
	}

	/** 자신의 영역을 침범한 경우 이벤트를 킬 것인가? */
	private boolean decidePreventEvent(MotionEvent event) {

		// Blocks only a touch outside the deco area that is not mid-gesture and has no stamp under
		// it. A touch on a stamp that overhangs the deco area is still handled.
		Rect drawingRect = layoutHolder.getDecoArea();
		return !drawingRect.contains((int) currCoord.xPos, (int) currCoord.yPos)
				&& currentPhase != TouchMode.MOVE
				&& currentPhase != TouchMode.POINTERDOWN
				&& currentPhase != TouchMode.LONGDOWN
				&& stampCtrl.findStamp(convertToPoint(currCoord)) == null;

	}

	private Point convertToPoint(PointF p) {
		// Truncates toward zero, so fractional positions lose their sub-pixel part.
		return new Point((int) p.xPos, (int) p.yPos);
	}
	
	/**
	 * Enables ready-for-input taps and stores the layout whose interception is toggled.
	 */
	public void activate(TouchInterceptableLayout touchInterceptableLayout) {
		activated = true;
		this.touchInterceptableLayout = touchInterceptableLayout;
	}
	
	public void notifyEventInterceptingToParent(boolean interceptEvent) {
		if (touchInterceptableLayout != null) {
			touchInterceptableLayout.setInterceptEvent(interceptEvent);
		}
	}
	
	public void deactivate() {
		activated = false;
	}

	public boolean isStampActivated() {
		return activated;
	}

	private enum TouchMode {
		/**
		 * POINTERDOWN is compared in decidePreventEvent but never assigned in this listener.
		 */
		NONE, LONGDOWN, MOVE, MOVE_AFTER_LONGDOWN, POINTERDOWN, UP, DOWN
	}

	public void setTouchConsumable(TouchConsumable touchConsumable) {
		this.touchConsumable = touchConsumable;
	}

	private void sendEventForTouchConsumable(View v, MotionEvent e) {
		if (touchConsumable != null) {
			// The view argument is not passed on; only the event is.
			touchConsumable.onConsumeTouchEvent(e);
		}
	}

	public void setWatermarkCtrl(Watermark.Ctrl watermarkCtrl) {
		this.watermarkCtrl = watermarkCtrl;
	}

	public void setBeautyCtrl(BeautyCtrl beautyCtrl) {
		this.beautyCtrl = beautyCtrl;
	}

	public void setBeautyTouchListener(BeautyTouchListener simpleTouchListener) {
		this.beautyTouchListener = simpleTouchListener;
	}

	public void setCollageTouchListener(CollageTouchListener collageTouchListener) {
		this.collageTouchListener = collageTouchListener;
	}

	/**
	 * Swipes are fed from switchTouchEvent only while swipeEnable is true.
	 */
	public void swipeActivate(SwipeGestureDetector.OnSwipeListener listener) {
		swipeEnable = true;
		swipeGestureDetector.setOnSwipeListener(listener);
	}
	
	public void swipeDeactivate() {
		swipeEnable = false;
		// A null listener, so a half-tracked swipe calls back nothing.
		swipeGestureDetector.setOnSwipeListener(new SwipeGestureDetector.NullOnSwipeListener());
	}

	/**
	 * After this call the listener must get no more touches, because onTouch reads layoutHolder
	 * first.
	 */
	public void onDestory() {
		gestureDetector = null;
		longPressChecker = null;
		stampCtrl = null;
		layoutHolder = null;
	}
	
	/**
	 * Collage callbacks. The boolean methods report whether the move or pinch was consumed, which
	 * stops it from going further.
	 */
	public interface CollageTouchListener {
		void onDoubleTap();
		void onSingleTapUp(MotionEvent e);
		void onSingTapConfirmed(MotionEvent e);
		void onMultiDown(MotionEvent e);
		void onMultiUp();
		void onDown(float x, float y);
		boolean onMove(float x, float y, MotionEvent e);
		void onUp(float x, float y, boolean runningScale);
		void onLongPress(View v, MotionEvent e);
		public boolean onMultiScroll(MotionEvent event, float prevDist, float newDist);
	}

	/**
	 * Beauty callbacks. onMove returning true in onScroll stops the stamp, frame and viewport from
	 * seeing that scroll.
	 */
	public interface BeautyTouchListener {
		void onMultiDown(MotionEvent e);
		void onMultiUp();
		void onDown(float x, float y);
		boolean onMove(float x, float y);
		void onMoveAfterStampUpdate(float x, float y);
		void onUp(float x, float y, boolean runningScale);
	}
	
	/**
	 * Stamp callbacks. The boolean results claim a long press, a first move, a post-long-press
	 * move or a pinch for the stamp.
	 */
	public interface StampTouchListener {
		void onDown(Point startCoord);
		void onScroll(Point currCoord, float distanceX, float distanceY);
		boolean onMultiScroll(Point prevMidCoord, Point currMidCoord,
				float prevDist, float newDist, float[] positions);
		void onMultiDown(float[] positions);
		void onMultiUp();
		void onScaleEnd();  

		boolean onLongPress(Point prevCoord, Point currCoord);
		void onTransformEnd();
		boolean onFirstMoveEvent(Point startCoord);
		boolean onMoveAfterLongDown(Point prevCoord, Point currCoord);
		void onUp();
		void onSingleTapUp(final Point startCoord, final boolean readyToReceiveInput);
	}
}
