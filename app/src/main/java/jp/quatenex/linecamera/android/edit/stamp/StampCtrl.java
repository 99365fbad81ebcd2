/*
 * Manages the stickers and text stamps laid over a photo being edited. It keeps the placed
 * StampObjects in stampList with the newest first, turns gesture callbacks into focus changes,
 * drags and two-finger scale/rotate, and records each finished edit as an UndoCommand on a stack.
 * Per-gesture work is passed to a ControlDefaultStrategy chosen by EditType (beauty, collage,
 * otherwise default), and an unregistered type falls back to DEFAULT. Deletion is animated: a
 * stamp is reserved in deleteReservedList, hidden when its animation ends, and an undo command is
 * pushed. lazyInit must run before stamps are added, because it inflates the stamp views and
 * creates layerCtrl.
 */
package jp.quatenex.linecamera.android.edit.stamp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.AlertDialogHelper;
import jp.quatenex.common.android.utils.helper.CameraImageCacheHelper;
import jp.quatenex.common.android.utils.helper.EndAnimationListener;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;
import jp.quatenex.linecamera.android.common.helper.OrientationHelper;
import jp.quatenex.linecamera.android.common.model.StampStateData;
import jp.quatenex.linecamera.android.common.preference.TooltipPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.ResourceItem;
import jp.quatenex.linecamera.android.common.skin.SkinBuilder;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.tooltip.SmartTooltipType;
import jp.quatenex.linecamera.android.common.tooltip.TooltipCtrl;
import jp.quatenex.linecamera.android.edit.controller.BrushCtrl;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.edit.listener.AnimationEndListener;
import jp.quatenex.linecamera.android.edit.listener.EditListener;
import jp.quatenex.linecamera.android.edit.listener.OnStampAddListener;
import jp.quatenex.linecamera.android.edit.listener.OnStateChangedListener;
import jp.quatenex.linecamera.android.edit.listener.VisiblilityChangable;
import jp.quatenex.linecamera.android.edit.model.DetailProperties;
import jp.quatenex.linecamera.android.edit.model.EditLayoutHolder;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.edit.model.TextInfo;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;
import jp.quatenex.linecamera.android.edit.stamp.ControlDefaultStrategy.ControlStrategyType;
import jp.quatenex.linecamera.android.edit.stamp.undo.UndoBHSTCommand;
import jp.quatenex.linecamera.android.edit.stamp.undo.UndoClearAllCommand;
import jp.quatenex.linecamera.android.edit.stamp.undo.UndoCommand;
import jp.quatenex.linecamera.android.edit.stamp.undo.UndoDeleteCommand;
import jp.quatenex.linecamera.android.edit.stamp.undo.UndoTextCommand;
import jp.quatenex.linecamera.android.edit.stamp.undo.UndoTransformCommand;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;

/**
 * Acts as the gesture target for stamps, the orientation listener whose value rotates newly added
 * stamps, and the callback that UndoDeleteCommand uses when a deletion is undone.
 */
public class StampCtrl implements OrientationHelper.OnOrientationChangedListener,
		EditGestureListener.StampTouchListener, UndoDeleteCommand.OnUndoDeleteListener {

	/**
	 * Added to the y passed to setDelBtnPosition, so the delete animation aims 10 px above it; a y
	 * of 900 is stored as 890.
	 */
	public static final int CALIBRATE_YPOS = -10;

	public static final LogObject LOG = new LogObject(StampCtrl.class.getSimpleName());

	private View floatingBottomBtnLayout;
	private StampObject deleteStamp;
	private VisiblilityChangable visiblilityChangable;
	OnStampAddListener onStampAddListener;
	/**
	 * Used as the end offsets of the delete TranslateAnimation, so it holds a distance from the
	 * stamp view's own position rather than a screen point.
	 */
	private Point deleteAnimCoord = new Point();

	/**
	 * Given stampList and deleteReservedList in incrementAndGetClearAllState, and reset when the
	 * user confirms clear-all.
	 */
	private StampClearCounter stampClearCounter = new StampClearCounter();

	// ============================================================
	// variables for multi stamp control
	// ============================================================
	private ControlDefaultStrategy currentStrategy;
	/**
	 * DEFAULT is registered in the constructor; other types must be registered from outside, and
	 * getControlStrategy falls back to DEFAULT for any type that has no entry.
	 */
	private Map<ControlDefaultStrategy.ControlStrategyType, ControlDefaultStrategy> strategyMap = new HashMap<ControlDefaultStrategy.ControlStrategyType, ControlDefaultStrategy>();
	// ============================================================
	// ============================================================

	ArrayList<StampObject> stampList = new ArrayList<StampObject>();

	/**
	 * The top is the most recent edit. The undo button is enabled when a push finds the stack
	 * empty, and disabled wherever the stack becomes empty.
	 */
	Stack<UndoCommand> undoCommandStack = new Stack<UndoCommand>();

	/**
	 * Holds stamps whose delete animation has started but not finished; showDeleteAnimation checks
	 * it to avoid starting a second animation, and undo() empties it.
	 */
	Vector<StampObject> deleteReservedList = new Vector<StampObject>();

	private View.OnClickListener onStampClickListener;
	private Activity owner;
	private Context context;
	private ViewFindableById viewFindableById;

	private EditListener editListener;
	private OnStateChangedListener onStateChangedListener;

	private TooltipCtrl tooltipCtrl;
	private ImageView photoView;
	
	/**
	 * Built in the constructor, but its handler views are only created by initHandlerView in
	 * lazyInit.
	 */
	final StampTransformHandler transformHandler;

	/**
	 * Guards lazyInit; it is set before any inflation, so a second call does nothing.
	 */
	private boolean inited = false;

	private ViewGroup parentLayout;
	/**
	 * Captured before setStampMode first switches to a software layer, so leaving stamp mode can
	 * restore the layout's original layer type.
	 */
	private int defaultLayerType;
	private boolean isManualModeAnimating = false;

	/**
	 * True for INVALID_OPERATION_CHECK_INTERVAL ms after a stamp is added; a deletion that
	 * finishes inside that window triggers the long-press tooltip check.
	 */
	boolean invalidOperation = false;
	private EditModel em;
	private EditLayoutHolder layoutHolder;
	private boolean stampMode;
	public LayerZindexController layerCtrl;

	/**
	 * The transform handler is built from the parent layout before initViews reads the same
	 * layout's layer type, and initScreenSizeRatio needs owner to be assigned first. The DEFAULT
	 * strategy is registered and selected last, so currentStrategy is set before any gesture or
	 * add call reaches this object.
	 */
	public StampCtrl(
			// Activity owner
			Activity owner, ViewFindableById viewFindableById,
			// controllers
			EditListener editListener, OnStateChangedListener onStateChangedListener,
			// models
			EditModel em, EditLayoutHolder layoutHolder,
			// others
			TooltipCtrl tooltipCtrl, ImageView photoView) {

		this.owner = owner;
		this.context = owner;
		this.viewFindableById = viewFindableById;
		this.editListener = editListener;
		this.onStateChangedListener = onStateChangedListener;
		this.transformHandler = new StampTransformHandler(layoutHolder.getParentLayout(), em);
		this.em = em;
		this.layoutHolder = layoutHolder;

		this.tooltipCtrl = tooltipCtrl;
		this.photoView = photoView;

		initViews();

		initScreenSizeRatio();
		
		// ============================================================
		// create basic(current) stamp control strategy
		// ============================================================
		registerControlStrategy(ControlStrategyType.DEFAULT, 
								new ControlDefaultStrategy(this, editListener, layoutHolder));
		setControlStrategy(ControlStrategyType.DEFAULT);
		// ============================================================
		// end
		// ============================================================
	}

	/**
	 * Resolves through getControlStrategy, so selecting an unregistered type makes DEFAULT the
	 * current strategy.
	 */
	public void setControlStrategy(ControlStrategyType type){
		currentStrategy = getControlStrategy(type);
	}

	public void setVisiblilityChangable(VisiblilityChangable visiblilityChangable) {
		this.visiblilityChangable = visiblilityChangable;
	}
	
	private ControlDefaultStrategy getControlStrategyByDecoType(EditType type){
		// Beauty is tested before collage. A beauty type with no BEAUTY strategy registered gets
		// DEFAULT through the fallback in getControlStrategy.
		return type.isBeautyType() ? 
					getControlStrategy(ControlStrategyType.BEAUTY) :
				type.isCollageType() ?
					getControlStrategy(ControlStrategyType.COLLAGE) :
					getControlStrategy(ControlStrategyType.DEFAULT);
	}

	private ControlDefaultStrategy getControlStrategy(ControlStrategyType type){
		ControlDefaultStrategy strategy = strategyMap.get(type);
		// Map.get returns null for a missing key, so null is the signal to substitute the DEFAULT
		// entry.
		return strategy == null ? strategyMap.get(ControlStrategyType.DEFAULT) : strategy;
	}

	public void registerControlStrategy(ControlStrategyType type, ControlDefaultStrategy strategy){
		strategyMap.put(type, strategy);
	}
	
	private void initViews() {
		// Reads the layer type before any stamp mode change, so defaultLayerType holds the
		// layout's own setting.
		parentLayout = this.layoutHolder.getParentLayout();
		defaultLayerType = parentLayout.getLayerType();
	}

	/**
	 * Inflates the stamp stubs first, so SkinBuilder and the findViewById lookups below can find
	 * the buttons. layerCtrl is created only here, so anything that uses it (postSetFocusStamp,
	 * the delete animation listener, setZindexBtnsEnabled) depends on this having run.
	 * setOnStampClickListener must be called beforehand, because the listener is read only once
	 * here.
	 */
	public void lazyInit() {
		if (!inited) {
			inited = true;
			inflateViewStub();

			SkinBuilder themeBuilder = new SkinBuilder(viewFindableById, items);
			themeBuilder.apply();

			layerCtrl = new LayerZindexController(viewFindableById, this, this.transformHandler);
			transformHandler.initHandlerView(this.layoutHolder.getParentLayout());
			// ========================================
			//  Initialize start 
			// ========================================
			layoutHolder.setDetailBtnVisibility(View.GONE);
			// The undo, delete and text buttons start disabled because no stamp or command exists
			// yet; pushCommandStack, onAddStamp and postSetFocusStamp enable them later.
			layoutHolder.setStampUndoBtnEnabled(false);
			layoutHolder.setStampDeleteBtnEnabled(false);
			layoutHolder.setStampDeleteBtnLongClickListener();
			layoutHolder.setTextStampColorBtnEnabled(false);
			layoutHolder.setTextStampFontBtnEnabled(false);
			// ========================================
			//  Initialize end
			// ========================================

			final int[] stampButtonList = {
							R.id.stamp_list_btn,
							R.id.stamp_photo_btn,
							R.id.text_color_btn,
							R.id.text_font_btn,
							R.id.stamp_draw_btn,
							R.id.stamp_undo_btn,
							R.id.stamp_delete_btn
			};
			View rootView = layoutHolder.getParentLayout();
			// All seven buttons share one listener, which receives the clicked View; a listener
			// set after the first lazyInit is not attached to them.
			for (int buttonRes : stampButtonList) {
				rootView.findViewById(buttonRes).setOnClickListener(onStampClickListener);
			}
		}
	}

	public void setOnStampClickListener(View.OnClickListener onStampClickListener) {
		this.onStampClickListener = onStampClickListener;
	}

	/**
	 * Returns early in live mode, which leaves floatingBottomBtnLayout null; onMoveStart and
	 * onMoveEnd check for that. Each stub is inflated only when its inflated id is not already
	 * present, because a ViewStub can be inflated only once.
	 */
	private void inflateViewStub() {
		// 라이브 필터에서는 스탬프 기능을 지원하지 않음
		if(em.isLiveMode() ){
			return;
		}

		final ViewStub stampSupportViewStub = (ViewStub) viewFindableById.findViewById(R.id.stamp_support_layout_stub);
		if (stampSupportViewStub != null) {
			stampSupportViewStub.inflate();
		}

		if(viewFindableById.findViewById(R.id.deco_stamp_bottom_btn_layout_inflated_id) == null){
			final ViewStub stampBottomLayoutStub = (ViewStub) viewFindableById
					.findViewById(R.id.deco_stamp_bottom_btn_layout_stub);
			if (stampBottomLayoutStub != null) {
				stampBottomLayoutStub.inflate();
			}
		}
		
		View floatingBottomBtnLayout = viewFindableById
				.findViewById(R.id.deco_floating_bottom_btn_layout_inflated_id);
		if (floatingBottomBtnLayout == null) {
			final ViewStub floatingBottomBtnLayoutStub = (ViewStub) viewFindableById
					.findViewById(R.id.deco_floating_bottom_btn_layout_stub);
			if (floatingBottomBtnLayoutStub != null) {
				floatingBottomBtnLayout = floatingBottomBtnLayoutStub.inflate();
				
				// Gives the floating layout the same width and height as the picture container's
				// layout params, so it covers the picture area.
				final View imageParentView = viewFindableById.findViewById(R.id.picture_image_parent);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imageParentView.getLayoutParams();
				floatingBottomBtnLayout.setLayoutParams(
						new RelativeLayout.LayoutParams(lp.width, lp.height));
				layoutHolder.setDetailBtnLayout();
			}
		}
		
		// Looked up by an id different from the inflated root id, so the field points at that
		// child view.
		this.floatingBottomBtnLayout = viewFindableById.findViewById(R.id.deco_floating_bottom_btn_layout);
	}

	@Override
	public boolean onLongPress(Point prevCoord, Point currCoord) {
		boolean ret = false;
		
		tooltipCtrl.clearNeedToShowSmartTooltipFlag(SmartTooltipType.SMART_TOOLTIP_LONG_PRESS_AT_NO_STAMP_MODE);
		tooltipCtrl.clearNeedToShowSmartTooltipFlag(SmartTooltipType.SMART_TOOLTIP_LONG_PRESS_AT_STAMP_MODE);

		if (isAllStampTouchable) {
			setFocusStamp(findNearestStamp(prevCoord));
			if(focusedStamp != null){
				bringToFrontStampViews();
				sendNClickEventByFocusedStamp("longpress");
			}
			currentStrategy.onLongPress();
			if (focusedStamp != null) {
				ret = true;
			}
		}

		return ret;
	}

	@Override
	public void onDown(Point currCoord) {
		// When setAllStampTouchable(false) is in effect, down events are not passed to the
		// strategy.
		if (isAllStampTouchable) {
			currentStrategy.onDown(currCoord);
		}
	}

	@Override
	public void onScaleEnd() {
		// Only clears the running flag on the shared ScreenScaleUtil; a scale that is not running
		// is left untouched.
		if (scaleUtil.isRunningScale()) {
			this.scaleUtil.setRunningScale(false);
			if (this.scaleUtil.getScale() == 1.0f) {
			}
		}
	}

	// last up event in stamp mode

	@Override
	public void onUp() {
		// The handler is deactivated with the stamp's area code before the strategy sees the up
		// event; the one-way previous coordinate is reset so the next one-finger transform does
		// not continue from this gesture's last point.
		if ( transformHandler.isActivate()) {
			transformHandler.deactivate(em, focusedStamp, getStampNClickAreaCode());
		}
		if(focusedStamp != null) {
			focusedStamp.resetOneWayPrevTransCoord();
		}

		currentStrategy.onUp();
	}

	@Override
	public void onMultiUp() {
		// Clearing isMultiTouchTransforming means a later two-finger scroll transforms nothing
		// until onMultiDown finds the finger line crossing the stamp again.
		if (focusedStamp != null) {
			currentStrategy.onMultiUp();
			isMultiTouchTransforming = false;
			
			focusedStamp.onRotateEnd();
		}
	}

	@Override
	public void onSingleTapUp(Point currCoord, boolean needToProcess) {
		// When needToProcess is false, the tap can only show the long-press tooltip. A tap outside
		// the focused stamp removes focus, a tap inside it does nothing, and with no focus a tap
		// places the selected stamp at the tap point, with animation.
		if(!needToProcess){
			checkLongPressSmartTooltip(currCoord);
		} else if (focusedStamp != null) {
			if (!focusedStamp.isContains(currCoord)) {
				setFocusStamp(null);
			}
		} else {
			addStamp(currCoord, true);
		}
	}

	private void checkLongPressSmartTooltip(Point currCoord) {
		// Only a tap that lands on a stamp shows the hint, and never in live mode; the tooltip is
		// anchored at half the photo view's height.
		if (findNearestStamp(currCoord) == null) {
			return;
		}
		
		if(!em.isLiveMode()){
			int yPosition = photoView.getHeight() / 2;
			tooltipCtrl.checkGenericSmartTooltip(SmartTooltipType.SMART_TOOLTIP_LONG_PRESS_AT_NO_STAMP_MODE, photoView, yPosition);
		}
	}

	// last move event in stamp mode

	@Override
	public void onScroll(Point currCoord, float distanceX, float distanceY) {
		// Only the first scroll of a gesture takes a snapshot, because savePrevStampInfo does
		// nothing while prevStampInfo is held; onTransformEnd turns that snapshot into an undo
		// entry.
		savePrevStampInfo(focusedStamp);

		// Coordinate modifier: without it, distance set with nagative value
		// because distance is decreases when finger run forward
		// in moving, nagative value is allowed

		if (transformHandler.isActivate()) {
			transformHandler.oneFingerTransform(this, focusedStamp, currCoord, distanceX, distanceY);
		} else {
			// The casts truncate toward zero after negation, so a distanceX of 3.7 moves the stamp
			// by -3 px, and sub-pixel parts of each step are dropped.
			PointF moveDistance = new PointF((int) -distanceX, (int) -distanceY);
			moveStamp(focusedStamp, moveDistance, currCoord);
		}
	}

	@Override
	public boolean onFirstMoveEvent(Point startCoord) {
		boolean ret = false;
		if (isAllStampTouchable) {
			if (layoutHolder.isTextColorChangeMode()) {
				if (focusedStamp != null && focusedStamp.isContains(startCoord)) {
					ret = true;
				} else {
					ret = false;
				}
			} else {
				if (focusedStamp != null && focusedStamp.isContains(startCoord)) {
					bringToFrontStampViews();
					ret = true;
				} else {
					StampObject currentStamp = findStamp(startCoord);
					if (currentStamp != null &&	layoutHolder.canActivateStamp()) {
						setFocusStamp(currentStamp);
						bringToFrontStampViews();
						ret = true;
					}
				}
			}
		}
		return ret;
	}

	@Override
	public void onMultiDown(float[] positions) {
		// Outside stamp mode a second finger never starts a stamp transform.
		if (stampMode == false) {
			return;
		}

		if (isIntersectInStamp(positions)) {
			isMultiTouchTransforming = true;
		}
	}

	@Override
	public boolean onMultiScroll(Point prevMidCoord, Point currMidCoord, float prevDist, float newDist, float[] positions) {
		boolean isTouchedStamp = false;

		// Called even outside stamp mode; bringToFrontBottomLayout checks stampMode itself.
		bringToFrontBottomLayout();
		if (stampMode) {
			// Having a selected template marks the next added stamp to take the current screen
			// scale.
			if (selectedStamp != null) {
				applyScreenScaleToNewStamp = true;
			}
			if (isMultiTouchTransforming) {
				bringToFrontStampViews();
				savePrevStampInfo(focusedStamp);
				if (focusedStamp != null) {
					focusedStamp.scaleAndRotateForMultiTouch(prevDist, newDist, positions);
				}
				isTouchedStamp = true;
			}
		}
		return isTouchedStamp;
	}

	/**
	 * Set by onMultiDown when the finger line crosses the focused stamp, and cleared by onMultiUp
	 * and onTransformEnd.
	 */
	private boolean isMultiTouchTransforming;

	/**
	 * 두 터치 지점을 잇는 직선이 포커스된 스탬프와 교차하는지 검사한다.
	 */
	private boolean isIntersectInStamp(float[] positions) {
		// Rotates the focus rect's top-left and bottom-right corners about the stamp center by
		// absRotateAngle. It then builds two lines: vec1 through the two mapped corners, and vec2
		// from (mapped right x, mapped top y) to (mapped left x, mapped bottom y). The finger line
		// is intersected with each, and a stamp hit is reported when isContains accepts either
		// intersection. A parallel line gives the Float.MAX_VALUE point, which the int cast turns
		// into Integer.MAX_VALUE.
		boolean isIntersect = false;

		if(focusedStamp == null){
			return false;
		}
		// 직사각형의 4개의 점 구하기
		RectF stampRect = focusedStamp.getFocusRect(true);
		Matrix m = new Matrix();
		PointF center = focusedStamp.center;
		// center축으로 회전시킨다.
		m.postRotate(focusedStamp.absRotateAngle, center.x, center.y);
		// 회전시킨후의 마트릭스 좌표가 변환된다.
		float[] stampRectPoint = { stampRect.left, stampRect.top, stampRect.right, stampRect.bottom };
		m.mapPoints(stampRectPoint);

		// VECTOR 2개
		float[] vec1 = { stampRectPoint[0], stampRectPoint[1], stampRectPoint[2], stampRectPoint[3] };
		float[] vec2 = { stampRectPoint[2], stampRectPoint[1], stampRectPoint[0], stampRectPoint[3] };

		float[] vecPoint = getIntersectPoint(positions, vec1);

		// 교점이 스탬프 안에 있는지 검사하기
		if (focusedStamp.isContains(new Point((int) vecPoint[0], (int) vecPoint[1])))
			isIntersect = true;
		else {
			vecPoint = getIntersectPoint(positions, vec2);
			if (focusedStamp.isContains(new Point((int) vecPoint[0], (int) vecPoint[1])))
				isIntersect = true;
		}

		return isIntersect;
	}

	/**
	 * get intersect point
	 */
	private float[] getIntersectPoint(float[] positions, float[] vec) {
		// Treats both as infinite lines of the form a*x + b*y = c, where positions and vec each
		// hold x1, y1, x2, y2, and solves them with Cramer's rule. For fingers (0,0)-(10,10) and
		// vec (0,10)-(10,0): a1=10, b1=-10, c1=0, a2=-10, b2=-10, c2=-100, det=-200, so x=5 and
		// y=5. A det of 0 (parallel or identical lines) returns Float.MAX_VALUE for both
		// coordinates.
		float[] vecPoint = new float[2];

		float a1 = positions[3] - positions[1];
		float a2 = vec[3] - vec[1];
		float b1 = positions[0] - positions[2];
		float b2 = vec[0] - vec[2];
		float c1 = positions[0] * a1 + positions[1] * b1;
		float c2 = vec[0] * a2 + vec[1] * b2;
		float det = a1 * b2 - a2 * b1;

		if (det == 0) {
			vecPoint[0] = Float.MAX_VALUE;
			vecPoint[1] = Float.MAX_VALUE;
		} else {
			float x = (b2 * c1 - b1 * c2) / det;
			float y = (a1 * c2 - a2 * c1) / det;

			vecPoint[0] = x;
			vecPoint[1] = y;
		}

		return vecPoint;
	}

	/**
	 * Long down시 동작된다.
	 */
	@Override
	public boolean onMoveAfterLongDown(Point prevCoord, Point currCoord) {
		// The delta here is current minus previous, the opposite sign of scroll distances. It is
		// passed to moveStamp as it is and negated for oneFingerTransform, so both paths see the
		// same convention as onScroll. Whenever a stamp is focused the result is true.
		boolean ret = false;

		if (focusedStamp == null) {
			return ret;
		}

		savePrevStampInfo(focusedStamp);

		float distanceX = currCoord.x - prevCoord.x;
		float distanceY = currCoord.y - prevCoord.y;

		if (transformHandler.isActivate()) {
			transformHandler.oneFingerTransform(this, focusedStamp, currCoord, -distanceX, -distanceY);
			ret = true;
		} else {
			moveStamp(focusedStamp, new PointF(distanceX, distanceY), currCoord);
			ret = true;
		}

		return ret;
	}

	public void zoom(float scale, int centerX, int centerY) {
		// Hidden stamps are skipped, and the same factor is used for x and y.
		for (StampObject stamp : stampList) {
			if(stamp.isVisible) {
				stamp.zoom(scale, scale, centerX, centerY);
			}
		}
	}

	// 선택된 stamp 설정 정보
	private StampSaveInstance selectedStamp;

	public void selectStamp(Stamp stamp, EditType stampType, boolean byActivityResult) {
		// Only this overload turns applyScreenScaleToNewStamp on; the four-argument one leaves it
		// as it is.
		applyScreenScaleToNewStamp = true;
		selectStamp(stamp, stampType, byActivityResult, null);
	}

	public void selectStamp(Stamp stamp, EditType stampType, boolean byActivityResult, TextInfo textInfo) {
		// A null stamp clears the template, so addStamp does nothing until another stamp is
		// selected.
		if (stamp == null) {
			selectedStamp = null;
		} else {
			selectedStamp = new StampSaveInstance(stamp);
			selectedStamp.type = stampType;

			selectedStamp.textInfo = new TextInfo(textInfo);
			
			// stamp,
			// text
			if (stamp.isDownloadableItem == true || stamp.isDateTimeStamp() == true) {
				// Downloadable and date-time stamps are scaled by the screen width ratio; with a
				// 1080 px wide screen the ratio is 1080/480 = 2.25, so an effective scale of 1.0
				// becomes 2.25. My-stamps keep their raw scale.
				selectedStamp.zoomLevelX = stamp.getEffectiveScale() * screenSizeRatio;
				selectedStamp.zoomLevelY = stamp.getEffectiveScale() * screenSizeRatio;
			}
			// my stamp
			else {
				selectedStamp.zoomLevelX = stamp.getEffectiveScale();
				selectedStamp.zoomLevelY = stamp.getEffectiveScale();
			}
		}
	}

	public Stamp getSelectedStamp() {
		return selectedStamp != null ? selectedStamp.stampItem : null;
	}

	// candidates

	private ScreenScaleUtil scaleUtil;

	public void setScaleUtil(ScreenScaleUtil scaleUtil) {
		this.scaleUtil = scaleUtil;
	}
	
	public void setDelBtnPosition(int x, int y) {
		// Stored as an offset for showDeleteAnimation, with CALIBRATE_YPOS applied.
		deleteAnimCoord.set(x, y + CALIBRATE_YPOS);
	}
	
	public void setVisibleFloatingLayout(boolean visible) {
		floatingBottomBtnLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
	// others method
	
	private void onMoveStart() {
		// Called once per drag, when moveStamp first sets isMoving, to hide the floating buttons
		// and any registered VisiblilityChangable while the stamp moves.
		if (floatingBottomBtnLayout != null)
			floatingBottomBtnLayout.setVisibility(View.INVISIBLE);
		if(visiblilityChangable != null){
			visiblilityChangable.hide();
		}
	}
	
	private void onMoveEnd() {
		// Expects focusedStamp to be non-null, as it is when onTransformEnd calls it. A stamp
		// whose scaled center is dropped on the bottom area is drag-deleted, except in text color
		// mode; otherwise, when no handler transform is active, the moved stamp becomes the
		// template for the next add.
		if (floatingBottomBtnLayout != null)
			floatingBottomBtnLayout.setVisibility(View.VISIBLE);
		if(visiblilityChangable != null){
			visiblilityChangable.show();
		}
		isMoving = false;

		if (layoutHolder.isBottomArea(focusedStamp.getScaledCenter()) && !layoutHolder.isTextColorChangeMode()) {
			sendNClickEventByFocusedStamp("movetrash");
			showDeleteAnimation(focusedStamp, true, false);
		} else if (!transformHandler.isActivate()) {
			bringToFrontBottomLayout();
			selectedStamp = new StampSaveInstance(focusedStamp);
		}
	}

	public void bringToFrontBottomLayout() {
		// The bottom layout is raised only in stamp mode, outside text color mode, and when manual
		// mode is off.
		if (stampMode && !layoutHolder.isTextColorChangeMode() && !manualModeActivated ) {
			layoutHolder.bringToFrontBottomLayout();
		}
	}

	private void moveStamp(StampObject stampObj, PointF coord, Point touchPosition) {
		// The strategy follows the stamp's own type rather than the current mode: BEAUTY_FACE uses
		// BEAUTY and collage types use COLLAGE, each with the DEFAULT fallback.
		if (stampObj != null) {
			if (!isMoving) {
				isMoving = true;
				onMoveStart();
			}
			ControlDefaultStrategy strategy = currentStrategy;
			if(stampObj.type == EditType.BEAUTY_FACE){
				strategy = getControlStrategy(ControlStrategyType.BEAUTY);
			}else if(stampObj.type.isCollageType()){
				strategy = getControlStrategy(ControlStrategyType.COLLAGE);
			}
			strategy.moveStamp(stampObj, coord, touchPosition);
		}
	}

	private boolean isMoving;

	private StampSaveInstance prevStampInfo;

	private void savePrevStampInfo(StampObject stampObj) {
		// Takes one snapshot per edit; while prevStampInfo is held, later calls do nothing, so it
		// keeps the state from before the first change. The guard tests focusedStamp, not the
		// argument.
		if (focusedStamp != null && prevStampInfo == null) {
			prevStampInfo = new StampSaveInstance(stampObj);
		}
	}

	@Override
	public void onTransformEnd() {
		// If the strategy returns true, the snapshot is dropped and no undo entry is made.
		// Otherwise an UndoTransformCommand is pushed from the snapshot and the move is finished.
		// selectedStamp.degree is then reduced by (360 - orientation); at orientation 90 that
		// takes 270 away, the opposite of what addStamp adds.
		if (prevStampInfo != null && focusedStamp != null) {
			StampObject stampObj = focusedStamp;
			ControlDefaultStrategy strategy = getControlStrategyByDecoType(stampObj.type);
			if(strategy.onTransformEnd(stampObj.type)){
				prevStampInfo = null;
			}else{
				UndoCommand command = new UndoTransformCommand(prevStampInfo);
				pushCommandStack(command);
				prevStampInfo = null;
				isMultiTouchTransforming = false;
				stampObj.onRotateEnd();
				onMoveEnd();
				if (selectedStamp != null) {
					selectedStamp.degree -= 360 - orientation;
				}
				onStateChangedListener.onStateChanged();
			}
		}
	}
	
	public boolean isManualModeAnimating() {
		return isManualModeAnimating;
	}

	public void setManualModeAnimatingStatus(boolean isShowing) {
		isManualModeAnimating = isShowing;
	}

	public void setOnStampAddListener(OnStampAddListener onStampAddListener) {
		this.onStampAddListener = onStampAddListener;
	}

	/**
	 * Passed to the builder of each new stamp. It is set by the three-argument selectStamp and by
	 * onMultiScroll, and kept unchanged across the focus change in onAddStamp.
	 */
	boolean applyScreenScaleToNewStamp;

	public void addStamp(Point coord, boolean runAnimation) {
		// Taps on the bottom area never add a stamp; nothing is added without a typed template or
		// when the strategy blocks adding.
		if (layoutHolder.isBottomArea(coord)) {
			return;
		}
		if (selectedStamp != null &&  selectedStamp.type != null &&
			!currentStrategy.preventAddStamp()) {
			lazyInit();

			// Rotation is raised by (360 - orientation) only while the stamp is built, then
			// lowered again, so the template is left as it was; at orientation 270 it is +90 and
			// then -90.
			selectedStamp.degree += 360 - orientation;
			StampObject stampObj = new StampObject.Builder(selectedStamp,
					parentLayout, transformHandler.stampHandler, coord)
					.screenScaleMatrix(scaleUtil.getCurrentScaleMatrix())
					.build(false, runAnimation, applyScreenScaleToNewStamp);
			selectedStamp.degree -= 360 - orientation;
			// NOTE: 추가 직후 일정 시간 안에 삭제되면 길게 터치하라는 툴팁을 표시한다
			beginToCheckInvalidOperation();
			onAddStamp(stampObj);
			if(this.onStampAddListener != null){
				this.onStampAddListener.onStampAdd(stampObj);
			}
			
			editListener.onStampSelected(selectedStamp.type);
			// The strategy gets an up event here, even though this add came from a tap that may
			// not deliver one to it.
			currentStrategy.onUp(); // 강제로 up해줘야 한다.
		}
	}

	void onAddStamp(StampObject newStampObj) {
		// A null stamp is ignored. The new stamp goes to index 0 so it is treated as newest, and
		// collage stamps are added without taking focus. addStamp and both restore paths call
		// this.
		if(newStampObj != null){
			ControlDefaultStrategy strategy = currentStrategy;
			if(newStampObj.type.isCollageType()){
				strategy = getControlStrategy(ControlStrategyType.COLLAGE);
			}
			strategy.onAddStamp(newStampObj);
			// keep applyScreenScaleToNewStamp unchanged across setFocusStamp
			boolean temp = applyScreenScaleToNewStamp;
			stampList.add(0, newStampObj);
			if (!newStampObj.type.isCollageType()){
				setFocusStamp(newStampObj);
			}
			applyScreenScaleToNewStamp = temp;
			layoutHolder.setStampDeleteBtnEnabled(true);

			bringToFrontBottomLayout();

			onStateChangedListener.onStateChanged();
		}
	}

	public void savePrevStateForChangeGNB(StampObject stampObj) {
		// Makes the stamp the template for the next add, using the editor's current edit type.
		savePrevStateForChangeGNB(stampObj, false);
	}
	
	private void savePrevStateForChangeGNB(StampObject stampObj, boolean isManualEditMode) {
		selectedStamp = new StampSaveInstance(stampObj);
		selectedStamp.type = em.getEditType();
		// In manual mode the template is taken after the manual-adjust animation, so its values
		// are undone: with prevScaleForAni 0.5 a zoom of 1.0 becomes 2.0, and degree is reduced by
		// prevDegreesForAni minus orientation.
		if (isManualEditMode) {
			selectedStamp.degree -= prevDegreesForAni - orientation;
			selectedStamp.zoomLevelX = stampObj.getZoomLevel().x * (1 / prevScaleForAni);
			selectedStamp.zoomLevelY = stampObj.getZoomLevel().y * (1 / prevScaleForAni);
		}
	}
	
	public void deleteFocusedStamp() {
		// Destroys the focused stamp at once, with no animation and no undo entry. Every command
		// that refers to it is removed first, because undoing one would act on a destroyed stamp.
		// The object stays in stampList.
		if (focusedStamp != null) {
			// 포커스된 스탬프와 관련된 undo command를 모두 삭제한다.
			for (int i = undoCommandStack.size() - 1; i >= 0; i--) {
				UndoCommand command = undoCommandStack.get(i);
				if (focusedStamp == command.getStampObject()) {
					undoCommandStack.remove(command);
				}
			}
			if (undoCommandStack.isEmpty()) {
				layoutHolder.setStampUndoBtnEnabled(false);
			}

			focusedStamp.setFocus(false);
			focusedStamp.destroy();
			setFocusStamp(null);
			
			onStateChangedListener.onStateChanged();
			bringToFrontBottomLayout();
		}
	}

	public void setFocusStamp(StampObject stampObj) {
		// Passes changeGnb as true.
		setFocusStamp(stampObj, true);
	}
	
	public void setFocusStamp(StampObject stampObj, boolean changeGnb) {
		// Setting the stamp that is already focused does nothing. Otherwise the old stamp loses
		// focus and the field is cleared here; the new stamp, or null, is handed to the strategy
		// and recorded in the EditModel.
		if(stampObj != focusedStamp){
			if(focusedStamp != null) {
				focusedStamp.setFocus(false);
				focusedStamp = null;
			}
	
			this.currentStrategy.setFocusStamp(stampObj, changeGnb);
			this.em.setFocusedStamp(stampObj);
		}
		
	}

	void postSetFocusStamp(StampObject stampObj){
		// Updates the buttons for a newly focused stamp. The detail highlight reads focusedStamp,
		// so when the z-index and detail controls are allowed, focusedStamp must already be set. A
		// stamp item with detail control disabled hides the detail button even after it was shown
		// above; the color and font buttons are enabled only for TEXT.
		layoutHolder.setStampDeleteBtnEnabled(true);
		if (layoutHolder.ableToShowZIndexControllerAndDetailBtn()) {
			layoutHolder.setDetailBtnVisibility(stampObj.type != EditType.TEXT ? View.VISIBLE : View.GONE);
			layoutHolder.setDetailBtnHighlight(focusedStamp.decoImageProperties.isPropertiesChanged());
			layerCtrl.setEnabled(true);
		}

		// 스탬프상세기능 옵션여부
		if(focusedStamp != null) {
			if(!focusedStamp.stampItem.detailControlEnabled) {
				layoutHolder.setDetailBtnVisibility(View.GONE);
			}
		}

		layoutHolder.setTextStampColorBtnEnabled(stampObj.type == EditType.TEXT);
		layoutHolder.setTextStampFontBtnEnabled(stampObj.type == EditType.TEXT);
	}

	private List<StampObject> getCurrentStampList(){
		// The list comes from the strategy and may differ from stampList; hit tests and scaling
		// use this list.
		return this.currentStrategy.getCurrentStampList();
	}
	public StampObject findStamp(Point coord) {
		// The focused stamp wins even when other stamps overlap it. Otherwise the first stamp in
		// the strategy's list that contains the point is returned, or null.
		StampObject retStamp = null;
		// Filter forcused stamp.
		if (focusedStamp != null && focusedStamp.isContains(coord)) {
			retStamp = focusedStamp;
		} else {
			for (StampObject object : getCurrentStampList()) {
				if (object.isContains(coord)) {
					retStamp = object;
					break;
				}
			}
		}
		return retStamp;
	}

	public StampObject findNearestStamp(Point coord) {
		// Among the stamps that contain the point, the one whose center is nearest wins, and the
		// focused stamp is left out. It is returned only when it is the only hit, so repeated long
		// presses on overlapping stamps move focus away from the current one. A tie keeps the
		// earlier stamp, because the comparison is strict.
		StampObject retStamp = null;

		List<StampObject> listInnerCoord = new ArrayList<StampObject>();
		StampObject stampObj = null;
		ListIterator<StampObject> iter = getCurrentStampList().listIterator();
		while (iter.hasNext()) {
			stampObj = iter.next();
			if (stampObj.isContains(coord)) {
				listInnerCoord.add(stampObj);
			}
		}

		if (listInnerCoord.isEmpty()) {
			return retStamp;
		} else {
			stampObj = null;

			double nearestDistance = Double.MAX_VALUE;
			PointF currCoord = new PointF(coord);
			boolean isInFocusedStamp = false;
			iter = listInnerCoord.listIterator();
			while (iter.hasNext()) {
				stampObj = iter.next();
				if (focusedStamp == stampObj) {
					isInFocusedStamp = true;
				} else {
					double currDistance = distance(currCoord, stampObj.center);
					if (currDistance < nearestDistance) {
						nearestDistance = currDistance;
						retStamp = stampObj;
					}
				}
			}
			if (retStamp == null) {
				if (isInFocusedStamp)
					retStamp = focusedStamp;
			}
		}

		return retStamp;
	}

	private double distance(PointF coord1, PointF coord2) {
		// Euclidean distance; Math.hypot avoids overflow in the intermediate squares.
		return Math.hypot(coord2.x - coord1.x, coord2.y - coord1.y);
	}

	/**
	 * Pending delete reservations are dropped first. A command marked isUndoContinue also undoes
	 * the most recent earlier command for the same stamp. The search covers the whole stack,
	 * including the bottom entry.
	 */
	public void undo() {
		// Any running delete animation loses its reservation first. The popped command's stamp is
		// focused and its saved template replaces selectedStamp. If no stamp is focused
		// afterwards, a remaining stamp is chosen; the undo button is disabled once the stack is
		// empty.
		clearDeleteReservation();
		if (!undoCommandStack.empty()) {
			UndoCommand command = undoCommandStack.pop();
			if (command != null) {

				command.undo();
				selectedStamp = command.getSelectedStamp(selectedStamp);
				setFocusStamp(command.getStampObject());
				if (command.isUndoContinue() && !undoCommandStack.isEmpty()) {
					StampObject target = command.getStampObject();
					// Searches down from the top and undoes only the first command for the same
					// stamp.
					for (int i = undoCommandStack.size() - 1; i >= 0; i--) {
						UndoCommand command1 = undoCommandStack.get(i);
						if (command1.getStampObject() == target) {
							undoCommandStack.remove(command1);
							command1.undo();
							selectedStamp = command1.getSelectedStamp(selectedStamp);
							break;
						}
					}
				}

				// 포커스된 스템프가 없으면 남은 스템프 중 하나를 선택한다.
				if (focusedStamp == null)
					setFocusRemainStamp();

				if (undoCommandStack.isEmpty())
					layoutHolder.setStampUndoBtnEnabled(false);

				onStateChangedListener.onStateChanged();

				bringToFrontBottomLayout();
			}
		}
	}

	public void clearAllStamp(boolean reset) { // true means no animation
		// With reset true, all stamps are destroyed and the list and undo stack are emptied with
		// no undo entry. With reset false, only visible non-collage stamps are animated out and
		// one UndoClearAllCommand covers them. Their per-stamp animations are flagged as
		// clear-all, so they push no delete commands of their own.
		setFocusStamp(null);
		ArrayList<StampObject> clearedStampList = new ArrayList<StampObject>();
		for (StampObject sticker : stampList) {
			if (!reset) {// animation
				if (!sticker.isVisible || sticker.type.isCollageType()) {
					continue;
				}
				showDeleteAnimation(sticker, false, true);
			}
			clearedStampList.add(sticker);
		}
		
		if(!reset){
			UndoCommand command = new UndoClearAllCommand(stampList, clearedStampList);
			pushCommandStack(command);
		}else{
			for (StampObject stamp : clearedStampList) {
				stamp.destroy();
			}
			undoCommandStack.clear();
			layoutHolder.setStampUndoBtnEnabled(false);
			stampList.clear();
		}
		
        CameraImageCacheHelper.clearMemoryCache(false);
		onStateChangedListener.onStateChanged();
	}

	public void onClickStampDeleteBtn() {
		// deleteStamp records which stamp the button removed. When the animation ends,
		// setFocusRemainStamp moves focus only if focus still sits on that stamp, so a stamp the
		// user focused during the animation keeps focus.
		if (focusedStamp != null) {
			bringToFrontStampViewsForDelete();
			deleteStamp = focusedStamp;
			showDeleteAnimation(focusedStamp, false, false);
		}
	}

	private void setFocusRemainStamp() {
		// Acts only when no button delete is pending or it targets the focused stamp. It focuses
		// the newest stamp that allows focus, is not the current one, and is not being deleted;
		// with none left, focus is cleared.
		if (deleteStamp == null || deleteStamp == focusedStamp) {
			for (StampObject stamp : stampList) {
				if (stamp.isFocusableOnFindRemainedStamp() && stamp != focusedStamp &&
					!deleteReservedList.contains(stamp)) {
					setFocusStamp(stamp);
                    return;
				}
			}
			setFocusStamp(null);
		}
	}

	// NOTE: 스탬프 추가 후 이 시간 안에 삭제되면 길게 터치하라는 툴팁을 표시한다.
	static final int INVALID_OPERATION_CHECK_INTERVAL = 3000;
	private void beginToCheckInvalidOperation() {
		// Any pending clear is removed first, so the window restarts: adds at 0 s and 2 s leave it
		// open until 5 s.
		if (photoView != null) {
			invalidOperation = true;
			photoView.removeCallbacks(invalidOperationClear);
			photoView.postDelayed(invalidOperationClear, INVALID_OPERATION_CHECK_INTERVAL);
		}
	}

	private void endToCheckInvalidOperation() {
		// Runs at the end of every delete animation. The tooltip check happens only inside the
		// window, and the pending clear is cancelled in either case.
		if (photoView != null) {
			if (invalidOperation) {
				invalidOperation = false;
				if(AppConfig.isDebug()){
					LOG.debug("checkGenericSmartTooltip count : " +
						TooltipPreferenceAsyncImpl.instance().getCheckedSmartTooltipCount(SmartTooltipType.SMART_TOOLTIP_LONG_PRESS_AT_STAMP_MODE.tooltipId));
				}
				int yPosition = photoView.getHeight() / 2;
				tooltipCtrl.checkGenericSmartTooltip(SmartTooltipType.SMART_TOOLTIP_LONG_PRESS_AT_STAMP_MODE, photoView, yPosition);
			}
			photoView.removeCallbacks(invalidOperationClear);
		}
	}

	/**
	 * Posted on photoView, so it runs on that view's thread when the window ends.
	 */
	Runnable invalidOperationClear = new Runnable() {
		@Override
		public void run() {
			invalidOperation = false;
		}
	};


	@Override
	public void onUndoDelete() {
		beginToCheckInvalidOperation();
	}

	/**
	 * The clear-all dialog reports with TSC when the edit type is TEXT and with SPC otherwise.
	 */
	public static final String AREA_CODE_SPC = "cmr_spc";
	public static final String AREA_CODE_TSC = "cmr_tsc";

	/**
	 * Carries each stamp's delete flags to the animation callbacks. A drag delete removes focus
	 * when the animation starts; a button delete moves focus to a remaining stamp when it ends.
	 */
	private class DelAnimationListener implements Animation.AnimationListener {

		private StampObject delAnimStamp;
		private boolean isDragDelete;
		private boolean isClearAll;

		public DelAnimationListener(StampObject delAnimStamp, boolean isDragDelete, boolean isClearAll) {
			this.delAnimStamp = delAnimStamp;
			this.isDragDelete = isDragDelete;
			this.isClearAll = isClearAll;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			layerCtrl.adjustZIndexTopTemporarily(delAnimStamp);
			layoutHolder.setDetailBtnClickable(false);
			if (this.isDragDelete) {
				setFocusStamp(null);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The detail and undo buttons become clickable again only when no other delete is
			// still running. deleteStamp is cleared after setFocusRemainStamp, because that method
			// reads it.
			layerCtrl.restoreZIndex(delAnimStamp);
			onFinishDeleteAnimation(delAnimStamp, this.isDragDelete, this.isClearAll);
			layoutHolder.setStampDeleteBtnPressed(false);
			layoutHolder.setDetailBtnClickable(deleteReservedList.isEmpty());
			layoutHolder.setStampUndoBtnClickable(deleteReservedList.isEmpty());
			if (!this.isDragDelete) {
				setFocusRemainStamp();
			}
			// undo를 위한 deleteStamp를 잘못 셋팅하는 경우 방지
			StampCtrl.this.deleteStamp = null;
		}
	};

	/**
	 * Bundle keys for onSaveState and onRestoreState.
	 */
	private static final String PARAM_CURRENT_STAMP_LIST = "paramCurrentStampList";
	private static final String PARAM_CURRENT_DECO_TYPE = "paramCurrentDecoType";
	private static final String PARAM_SELECTED_STAMP_MAP = "paramSelectedStampMap";
	private static final String PARAM_PREV_STAMPINFO_LIST = "paramPrevStampInfoList";
	static final String PARAM_PREV_X_DITANCE_FOR_ANI = "paramPrevXDistanceForAni";
	static final String PARAM_PREV_Y_DITANCE_FOR_ANI = "paramPrevYDistanceForAni";
	static final String PARAM_PREV_SCALE_FOR_ANI = "paramPrevScaleForAni";
	static final String PARAM_PREV_DEGREES_FOR_ANI = "paramPrevDegreesForAni";

	/**
	 * The offset, scale and rotation the last forward manual-adjust animation applied, so the
	 * reverse animation and savePrevStateForChangeGNB can undo them. The defaults are the
	 * identity, which is also what a reverse run resets them to.
	 */
	private float prevXDistanceForAni = 0f;
	private float prevYDistanceForAni = 0f;
	private float prevScaleForAni = 1f;
	private float prevDegreesForAni = 0f;
	
	/**
	 * Holds the focused stamp's manual-edit flag from before a manual edit, so reloadFocusedStamp
	 * and changeFocusedBitmap can restore it.
	 */
	private boolean prevManualEditStamp = false;

	/**
	 * While true, bringToFrontBottomLayout does nothing and the transform handler is kept on top.
	 */
	private boolean manualModeActivated;

	private void showDeleteAnimation(StampObject stampObj, boolean isDragDelete, boolean isClearAll) {

		if (stampObj != null) {
			// A stamp already in the reserved list is skipped, so two triggers never queue two
			// animations.
			boolean isReserved = deleteReservedList.contains(stampObj);
			if (!isReserved) {
				layoutHolder.setStampUndoBtnClickable(false);
				deleteReservedList.add(stampObj);
				stampObj.setFocus(false);
				// Shrinks to nothing while moving by deleteAnimCoord over 400 ms; the set shares
				// one interpolator across both parts.
				ScaleAnimation scaleAni = new ScaleAnimation(1.0f, 0f, 1.0f, 0f);
				TranslateAnimation transAni = new TranslateAnimation(0f, deleteAnimCoord.x, 0f, deleteAnimCoord.y);
				AnimationSet animSet = new AnimationSet(true);
				animSet.addAnimation(scaleAni);
				animSet.addAnimation(transAni);
				animSet.setDuration(400);
				animSet.setFillEnabled(true);
				animSet.setAnimationListener(new DelAnimationListener(stampObj, isDragDelete, isClearAll));
				stampObj.setAnimation(animSet);
			}
		}
	}

	private void onFinishDeleteAnimation(StampObject stampObj, boolean isDragDelete, boolean isClearAll) {
		// A null stamp falls back to the focused one. The stamp is hidden, not removed, so an
		// UndoDeleteCommand can show it again. No command is pushed for a clear-all; the state
		// callback fires only when the last pending delete has finished.
		if (stampObj == null) {
			stampObj = focusedStamp;
			if (stampObj == null)
				return;
		}
		
		endToCheckInvalidOperation();
		stampObj.hide(false, false);
        CameraImageCacheHelper.clearMemoryCache(false);
		deleteReservedList.remove(stampObj);

		if (!stampList.isEmpty() || isDragDelete) {
			if (!isClearAll) {
				UndoCommand command = new UndoDeleteCommand(stampObj, isDragDelete, this);
				pushCommandStack(command);
			}
			if (deleteReservedList.isEmpty()) {
				onStateChangedListener.onStateChanged();
			}
			bringToFrontBottomLayout();
		}
	}

	public void pushCommandStack(UndoCommand command){
		// The undo button is enabled only on the push that makes the stack non-empty.
		boolean needSetEnabled = undoCommandStack.isEmpty();
		undoCommandStack.push(command);
		if(needSetEnabled){
			layoutHolder.setStampUndoBtnEnabled(true);
		}
	}

	public boolean isEdited() {
		// Counts as edited whenever any stamp in stampList is visible, so hidden ones do not
		// count.
		return !isAllStampHidden();
	}

	public boolean isAllStampHidden() {
		boolean ret = true;
		for (StampObject stampObj : stampList) {
			if (stampObj.isVisible) {
				ret = false;
				break;
			}
		}
		return ret;
	}

	private void clearDeleteReservation() {
		deleteReservedList.clear();
	}

	private void setPrvAnimationValues(float xDistance, float yDistance, float scale, float degrees) {
		this.prevXDistanceForAni = xDistance;
		this.prevYDistanceForAni = yDistance;
		this.prevScaleForAni = scale;
		this.prevDegreesForAni = degrees;
	}

	public DetailProperties getFocusedStampImageProperties() {
		// Besides returning a copy of the stamp's properties, this records the pre-edit properties
		// and manual flag. changeFocusedBitmap compares against and reloadFocusedStamp restores
		// from that record, so this must be called before a manual edit starts. With no focus,
		// both values are fresh defaults.
		DetailProperties properties = null;
		if (focusedStamp == null) {
			propertiesBeforeManualEdit = new DetailProperties();
			properties = new DetailProperties();
		} else {
			// Set before edit info. to undo information.
			propertiesBeforeManualEdit = new DetailProperties(focusedStamp.decoImageProperties);
			prevManualEditStamp = focusedStamp.isManualEditStamp;
			properties = new DetailProperties(focusedStamp.getImageProperties());
		}
		return properties;
	}

	public void setFocusedStampImageProperties(DetailProperties properties) {
		if (focusedStamp != null) {
			// A copy is stored, so later changes to the caller's object do not reach the stamp.
			focusedStamp.setImageProperties(new DetailProperties(properties));
		}
	}

	public void setFocusedStampTextInfo(TextInfo textInfo){
		if(focusedStamp != null){
			focusedStamp.setTextInfo(new TextInfo(textInfo));
		}
	}
	public SafeBitmap getOriginalBitmapFromFocuesdStamp() {
		return this.focusedStamp == null ? null : this.focusedStamp.getOriginalStampBitmap();
	}
	public SafeBitmap getBitmapFromFocusedStamp() {
		return this.focusedStamp == null ? null : this.focusedStamp.getStampBitmap();
	}

	public void setFocusedStampBitmapForManualThread(SafeBitmap bitmap, DetailProperties imageProperties) {
		// Replaces the bitmap and stores a copy of the properties without pushing an undo entry;
		// changeFocusedBitmap makes that entry when the edit is confirmed.
		if (focusedStamp != null) {
			focusedStamp.setStampBitmap(bitmap);
			focusedStamp.decoImageProperties = new DetailProperties(imageProperties);
			onStateChangedListener.onStateChanged();
		}
	}

	public void setFocusedStampBitmapForTextThread(SafeBitmap bitmap) {
		if (focusedStamp != null) {
			// Keeps the stamp's current item scale and does not change the stored bitmap info.
			setFocusedStampBitmapForText(bitmap, focusedStamp.getStampItemScale(), false);
		}
	}

	// changeBitmapInfo changed bitmap information need to change bitmap of text stamp item in change text, font.
	public void setFocusedStampBitmapForText(SafeBitmap bitmap, float scale, boolean changeBitmapInfo) {
		// Focus is turned off and on around the bitmap swap so focus is applied again to the new
		// bitmap. The bottom layout and each inflated color panel are then raised, so they stay
		// above the stamp.
		if (focusedStamp != null) {
			focusedStamp.setFocus(false);
			focusedStamp.setStampBitmap(bitmap, scale, changeBitmapInfo);
			focusedStamp.setFocus(true);
			layoutHolder.bringToFrontBottomLayout();
			View colorTopLayout = viewFindableById.findViewById(R.id.text_bottom_color_top_inflated_id);
			if (colorTopLayout != null)
				colorTopLayout.bringToFront();
			View colorSeekbarLayout = viewFindableById.findViewById(R.id.text_bottom_color_seekbar_inflated_id);
			if (colorSeekbarLayout != null)
				colorSeekbarLayout.bringToFront();

			View paletteColorLayout = viewFindableById.findViewById(R.id.text_bottom_palette_color_inflated_id);
			if (paletteColorLayout != null) paletteColorLayout.bringToFront();

			View hsvColorLayout = viewFindableById.findViewById(R.id.text_bottom_hsv_color_inflated_id);
			if (hsvColorLayout != null) hsvColorLayout.bringToFront();
		}
	}

	/**
	 * The snapshot taken by getFocusedStampImageProperties. It is copied back by onSaveState in
	 * manual mode and by reloadFocusedStamp(false).
	 */
	private DetailProperties propertiesBeforeManualEdit;

    public void reloadFocusedStamp(boolean reloadOriginal) {
        // With reloadOriginal true, the original image is shown, the properties are reset, and the
        // manual flag is kept for later restoring. With false, the flag and the properties from
        // before the edit are restored. No undo entry is made either way.
        if (focusedStamp != null) {
            focusedStamp.setStampBitmap(null);
            if (reloadOriginal) {
            	prevManualEditStamp = focusedStamp.isManualEditStamp;
                focusedStamp.isManualEditStamp = false;
                focusedStamp.showOriginal();
                focusedStamp.decoImageProperties.reset();
            } else {
                focusedStamp.isManualEditStamp = prevManualEditStamp;
                focusedStamp.show();
                focusedStamp.decoImageProperties = new DetailProperties(propertiesBeforeManualEdit);
                prevManualEditStamp = false;
            } 
            onStateChangedListener.onStateChanged();
        }
    }

	public void changeFocusedBitmap(DetailProperties imageProperties) {
		// Nothing happens without a bitmap or when the properties equal the pre-edit snapshot.
		// Changed properties save a copy as a my-stamp and point imgUrl to it; otherwise the
		// original image is shown again. One UndoBHSTCommand holding the pre-edit snapshot is
		// pushed, and prevStampInfo is cleared for the next edit.
		if (focusedStamp != null) {
			SafeBitmap bitmap = getBitmapFromFocusedStamp();
			if (bitmap != null
					&& (imageProperties == null || !imageProperties.equals(propertiesBeforeManualEdit))) {
				savePrevStampInfo(focusedStamp);
				this.prevStampInfo.detailProperties = new DetailProperties(propertiesBeforeManualEdit);
				if (imageProperties != null && imageProperties.isPropertiesChanged()) {
					SafeBitmap newBitmap = saveMyStamp(bitmap, HistoryType.MYSTAMP_MANUAL, focusedStamp.getStampItemScale(), "manual_stamp_");
					focusedStamp.imgUrl = newBitmap.uri;
					focusedStamp.isManualEditStamp = true;
					focusedStamp.setStampBitmap(newBitmap);
				} else {
					focusedStamp.imgUrl = focusedStamp.originalImgUrl;
					focusedStamp.isManualEditStamp = false;
					focusedStamp.show();
                    this.prevStampInfo.isManualEditStamp = prevManualEditStamp;
                    prevManualEditStamp = false;
				}

				focusedStamp.decoImageProperties = new DetailProperties(imageProperties);
				onStateChangedListener.onStateChanged();
				savePrevStateForChangeGNB(focusedStamp, true);
				UndoBHSTCommand undoCommand = new UndoBHSTCommand(this.prevStampInfo, this.layoutHolder);
				pushCommandStack(undoCommand);
				this.prevStampInfo = null;
			}
		}
	}

	public void changeFocusedBitmap(TextInfo textInfo) {
		if(focusedStamp != null){
			// A null uri takes the empty-uri path, so the current bitmap is saved as a new
			// my-stamp.
			changeFocusedBitmap(textInfo, null, focusedStamp.getStampItemScale());
		}
	}

	public void changeFocusedBitmap(TextInfo textInfo, String uri, float scale) {
		if (focusedStamp != null) {
			// Equal text info changes only the style type and pushes no undo. Otherwise the old
			// text is put into the snapshot and the new text is applied. A blank uri saves the
			// current bitmap as a my-stamp; any other uri loads that bitmap asynchronously. The
			// undo entry is pushed at once, even when the load finishes later.
			boolean isEmptyUri = (uri == null || StringUtils.isBlank(uri)) ? true : false;
			// NOTE: check attach bitmap(myStamp and previewOnly bitmap has uri, but wideImage item has not uri)
			// : if not contain, do nothing.
			SafeBitmap bitmap = getBitmapFromFocusedStamp();
			if (isEmptyUri && bitmap == null) {
				return;
			}
			
			if(textInfo != null && textInfo.equals(focusedStamp.textInfo)) {
				// NOTE: must set type when bold, italic, underline info changed.
				focusedStamp.setTextInfoType(textInfo.type);
			} else {
				savePrevStampInfo(focusedStamp);
				this.prevStampInfo.textInfo = new TextInfo(focusedStamp.textInfo);
				setFocusedStampTextInfo(textInfo);
						
				if (isEmptyUri) {
					// NOTE: attach bitmap to mystamp when use wideImage item.
					SafeBitmap newBitmap = saveMyStamp(bitmap, HistoryType.MYSTAMP_TEXT, scale, "myStamp_");
					focusedStamp.setNewStampItem(newBitmap.uri, scale, newBitmap.getWidth(), newBitmap.getHeight());
					focusedStamp.setTextStampBitmap(newBitmap, true);
				} else {
					// NOTE: load bitmap from uri and set when attach bitmap info from myStamp bitmap to last attach bitmap.
					loadMyTextStampBitmap(uri, scale);
				}

				onStateChangedListener.onStateChanged();
				savePrevStateForChangeGNB(focusedStamp, false);
				UndoTextCommand undoCommand = new UndoTextCommand(this.prevStampInfo);
				pushCommandStack(undoCommand);
				this.prevStampInfo = null;
			}
		}
	}

	private void loadMyTextStampBitmap(String uri, final float scale) {
		// The loaded bitmap is applied to whichever stamp is focused when loading ends, and a null
		// result is ignored.
		MyStampHelper.getBitmapAsync(context, uri, false, new MyStampHelper.OnMyStampBitmapLoadListener() {

			@Override
			public void onBitmapLoaded(SafeBitmap myStampBitmap) {
				if (myStampBitmap != null) {
					setFocusedStampBitmapForText(myStampBitmap, scale, true);
				}
			}

			@Override
			public boolean isShowingProgress() {
				return true;
			}
		});
	}
	
	// NOTE: save recently edit to my stamp (auto add to my stamp)
	private SafeBitmap saveMyStamp(SafeBitmap bitmap, HistoryType type, float scale, String baseName) {
		// The copy's name is baseName followed by the current time to the second. It goes into the
		// memory cache before it is saved, and the copy is returned so callers use its uri.
		Date today = new Date();
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
		SafeBitmap safeBitmap = bitmap.copy(baseName + date.format(today));
		MyStampHelper.addSafeBitmapToMemoryCache(safeBitmap);

		MyStampHelper.MyStampParam param = new MyStampHelper.MyStampParam.Builder(type)
				.setSafeBitmap(safeBitmap).setScale(scale).build();
		MyStampHelper.save(param);
		return safeBitmap;
	}


	public TextInfo getTextInfoFromFocusedStamp() {
		// Returns a copy, or a default TextInfo when no stamp is focused, so callers never change
		// the stamp's own object.
		return this.focusedStamp == null ? new TextInfo() : new TextInfo(this.focusedStamp.textInfo);
	}

	public void showFocusedStampFlipAnimation(final AnimationEndListener endListener) {
		// With no focus, only the error callback runs. The pivot is the stamp center as a fraction
		// of the parent size, used as RELATIVE_TO_SELF, so the stamp view is taken to span the
		// parent; a center x of 540 in a 1080 px parent gives 0.5. The image is hidden and focus
		// turned off while it mirrors, and clearAnim makes the end handling run once.
		if (focusedStamp == null) {
			if (endListener != null)
				endListener.onAnimationError();
			return;
		}
		final PointF center = new PointF(focusedStamp.getScaledCenter());
		final float pivotXValue = center.x / focusedStamp.getParentWidth();
		final float pivotYValue = center.y / focusedStamp.getParentHeight();
		ScaleAnimation scaleAni = new ScaleAnimation(1.0f, -1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, pivotXValue,
				Animation.RELATIVE_TO_SELF, pivotYValue);
		scaleAni.setDuration(250);
		scaleAni.setAnimationListener(new EndAnimationListener() {
			boolean clearAnim = false;
			@Override
			public void onAnimationEnd(Animation animation) {
				if (focusedStamp != null) {
					focusedStamp.clearAnimation();
					if (clearAnim == false) {
						clearAnim = true;
						onFocusedStampFlipAnimationEnd(endListener);
					}
				}
			}
		});
		focusedStamp.setStampImageViewVisibility(false);
		focusedStamp.setFocus(false);
		focusedStamp.setAnimation(scaleAni);
	}

	/*
	 * animation set visibility is visible, can't access view because of not finish animation call on animation on end method when animating scale value is -1 change to 1
	 */
	private void onFocusedStampFlipAnimationEnd(final AnimationEndListener endListener) {
		// The Handler is bound to the calling thread's looper. Posting delays the work until after
		// the animation callback returns; it then shows the image, restores focus and hides the
		// handles.
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (focusedStamp != null) {
					focusedStamp.setStampImageViewVisibility(true);
					focusedStamp.setFocus(true);
					focusedStamp.drawFocusRect(true);
					transformHandler.stampHandler.setHandlerVisibility(false, focusedStamp.useLeftHandler(), focusedStamp
							.useBottomHandler(), focusedStamp.useDiagonalHandler());
					bringToFrontBottomLayout();
					if (endListener != null) {
						endListener.onAnimationEnd();
					}
				}
			}
		});
	}

	public boolean isStampAnimating() {
		return isStampAnimating;
	}

	private boolean isStampAnimating;

	// Manual adjust mark call method
	public void showFocusedStampAnimation(final int avaliableWidth, final int avaliableHeight, Rect margin,	final boolean reverse,
										  boolean useAnimation, final AnimationEndListener endListener) {
		if (focusedStamp == null) {
			if (endListener != null) {
				endListener.onAnimationError();
			}
			return;
		}
		isStampAnimating = true;

		final PointF center = new PointF(focusedStamp.getScaledCenter());

		final float pivotXValue = center.x / focusedStamp.getParentWidth();
		final float pivotYValue = center.y / focusedStamp.getParentHeight();
		RotateAnimation rotateAnimation = getFocusedStampRotateAnimation(pivotXValue, pivotYValue, reverse);
		ScaleAnimation scaleAnimation = getFocusedStampScaleAnimation(avaliableWidth, avaliableHeight, pivotXValue, pivotYValue, reverse);
		TranslateAnimation transAnimation = getFocusedStampTranslateAnimation(avaliableWidth, avaliableHeight, pivotXValue,
				pivotYValue, margin, center, reverse);
		if (!reverse) {
			setPrvAnimationValues(toXDeltaForAni, toYDeltaForAni, toScaleForAni, toDegreesForAni);
		} else {
			setPrvAnimationValues(0f, 0f, 1f, 0f);
		}
		AnimationSet animation = new AnimationSet(true);
		animation.addAnimation(rotateAnimation);
		animation.addAnimation(scaleAnimation);
		animation.addAnimation(transAnimation);
		animation.setZAdjustment(Animation.ZORDER_BOTTOM);
		animation.setDuration(useAnimation ? 250 : 0);
		animation.setAnimationListener(new Animation.AnimationListener() {
			boolean clearAnim = false;
			@Override
			public void onAnimationStart(Animation animation) {
			    onFocusedStampAnimationStart(reverse);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (focusedStamp != null) {
					focusedStamp.clearAnimation();
					if (clearAnim == false) {
						clearAnim = true;
						onFocusedStampAnimationEnd(toXDeltaForAni, toYDeltaForAni, toScaleForAni, toDegreesForAni, reverse,
								endListener);
					}
				}
			}
		});
		focusedStamp.setStampImageViewVisibility(false);
		focusedStamp.setFocus(false);
		focusedStamp.setAnimation(animation);
	}

	private RotateAnimation getFocusedStampRotateAnimation(float pivotXValue, float pivotYValue, boolean reverse) {
		// The angle is brought into [0, 360) and turned the short way to upright: 300 goes to +60,
		// toward 360, and 30 goes to -30. Reverse starts from that same value and ends at minus
		// the recorded rotation.
		float fromDegrees = 0;
		float degrees = focusedStamp.absRotateAngle % 360;

		if (degrees < 0.0f)
			degrees += 360.0f;

		boolean overHalfDegrees = (degrees > 180.0f);
		if (reverse) {
			fromDegrees = overHalfDegrees ? (360.0f - degrees) : -degrees;
		}
		toDegreesForAni = reverse ? -prevDegreesForAni : overHalfDegrees ? (360f - degrees) : -degrees;
		return new RotateAnimation(fromDegrees, toDegreesForAni, Animation.RELATIVE_TO_SELF, pivotXValue, Animation.RELATIVE_TO_SELF,	pivotYValue);

	}

	private ScaleAnimation getFocusedStampScaleAnimation(int avaliableWidth, int avaliableHeight, float pivotXValue, float pivotYValue, boolean reverse) {
		// The stamp's size at the current screen scale is fitted inside the available area. An
		// 800x400 stamp in a 600x600 area gives scaleX 0.75 and scaleY 1, so 0.75 is used. Reverse
		// goes from the fit value to the reciprocal of the recorded scale.
		float scale = scaleUtil.getScale();
		int width = (int) (focusedStamp.getEffectiveWidth() * scale);
		int height = (int) (focusedStamp.getEffectiveHeight() * scale);

		float scaleX = 1.0f;
		float scaleY = 1.0f;
		if (width > avaliableWidth) {
			scaleX = (float) avaliableWidth / width;
		}
		if (height > avaliableHeight) {
			scaleY = (float) avaliableHeight / height;
		}
		float fromScale = reverse ? Math.min(scaleX, scaleY) : 1.0f;
		toScaleForAni = reverse ? 1 / prevScaleForAni : Math.min(scaleX, scaleY);
		return new ScaleAnimation(fromScale, toScaleForAni, fromScale, toScaleForAni, Animation.RELATIVE_TO_SELF,
				pivotXValue, Animation.RELATIVE_TO_SELF, pivotYValue);
	}

	private TranslateAnimation getFocusedStampTranslateAnimation(int avaliableWidth, int avaliableHeight, float pivotXValue,
			float pivotYValue, Rect margin, PointF center, boolean reverse) {
		// The target is the center of the available area shifted by the left and top margins. With
		// a 1000x800 area, margins of 40 and 100 and a center of (300,200), the target is
		// (540,500) and the forward delta is (240,300). Reverse moves back by the recorded delta.
		float fromXDelta = 0;
		float fromYDelta = 0;
		int targetX = avaliableWidth / 2 + margin.left;
		int targetY = avaliableHeight / 2 + margin.top;
		fromXDelta = reverse ? targetX - center.x : 0;
		fromYDelta = reverse ? targetY - center.y : 0;
		float toXDelta = reverse ? -prevXDistanceForAni : targetX - center.x;
		float toYDelta = reverse ? -prevYDistanceForAni : targetY - center.y;
		toXDeltaForAni = toXDelta;
		toYDeltaForAni = toYDelta;
		return new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
	}

	private void onFocusedStampAnimationStart(boolean reverse) {
        // Handles are hidden during both directions. Only a forward run records the stamp's
        // center, which isDecoChanged uses while manual mode is on.
        if (focusedStamp != null) {
            transformHandler.stampHandler.setHandlerVisibility(false, focusedStamp.useLeftHandler(), focusedStamp.useBottomHandler(), focusedStamp.useDiagonalHandler());
            if (!reverse && focusedStamp != null) {
                manualStampPrevCenter.set(focusedStamp.center);
            }
        }
	}
	private PointF manualStampPrevCenter = new PointF();

	/**
	 * Written by the three builders and passed to the end handler, which applies them to the stamp
	 * model.
	 */
	private float toDegreesForAni = 0;
	private float toScaleForAni = 1;
	private float toXDeltaForAni = 0;
	private float toYDeltaForAni = 0;
	/*
	* animation set visibility is visible, can't access view because of not
	* finish animation call on animation on end method when animating
	* transform finish and rotate -90 -> 270, rotate change to 360 -> 0
	*/
	private void onFocusedStampAnimationEnd(final float toXDelta, final float toYDelta, final float toScale, final float toDegrees,
			final boolean reverse, final AnimationEndListener endListener) {
		// The animation only moved pixels, so the final offset, zoom and rotation are applied to
		// the stamp here. After a forward run the focus rect is drawn and the handles stay hidden;
		// after a reverse run the handles are shown. isStampAnimating is cleared before the
		// listener is told.
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (focusedStamp != null) {
					focusedStamp.setStampImageViewVisibility(true);
					focusedStamp.setFocus(true);
					focusedStamp.move(new PointF(toXDelta, toYDelta), false);
					focusedStamp.zoom(toScale);
					focusedStamp.rotate(toDegrees, true);
					focusedStamp.drawFocusRect(!reverse);
					transformHandler.stampHandler.setHandlerVisibility(reverse, focusedStamp.useLeftHandler(),
							focusedStamp.useBottomHandler(), focusedStamp.useDiagonalHandler());
					bringToFrontBottomLayout();
					transformHandler.stampHandler.bringToFront();
					isStampAnimating = false;
					if (endListener != null) {
						endListener.onAnimationEnd();
					}
				}
			}
		});
	}

	public void drawCombineBitmap(BrushCtrl brushCtl, Canvas canvas, float captureOutScale, float x, float y,
								  int exifOrientation, boolean isFaceFront) {
		final int size = stampList.size();
		boolean isBrushDrawed = (brushCtl != null && brushCtl.isEdited());
		if (isBrushDrawed) {
			brushCtl.startCombineBitmap();
		}
		StampObject stampObj;
		for (int i = size - 1; i >= 0; i--) {
			stampObj = stampList.get(i);
			if (stampObj.isVisible) {
				if (isBrushDrawed) {
					brushCtl.drawCombineBitmap(stampObj.generatedTime, canvas, captureOutScale, x, y, exifOrientation, isFaceFront);
				}
				stampObj.drawStamp(canvas, captureOutScale, x, y, exifOrientation, exifOrientation, isFaceFront);
			}
		}

		if (isBrushDrawed) {
			brushCtl.endCombineBitmap(canvas, captureOutScale, x, y, exifOrientation, isFaceFront);
		}
	}

	public void onDestory() {
		// Drops references to the activity, listeners and views and releases photoView's image.
		// Stamps and commands are not touched.
		owner = null;
		viewFindableById = null;
		editListener = null;
		onStateChangedListener = null;
		tooltipCtrl = null;
		ImageCacheHelper.releaseImageView(photoView);
		photoView = null;
	}

	public void hideAll() {
		// Changes only view visibility, not isVisible, so counts and saving are unaffected; stamps
		// that are already hidden are skipped.
		for (StampObject stampItem : stampList) {
			if (stampItem.isVisible) {
				stampItem.setStampImageViewVisibility(false);
			}
		}
	}

	public void showAll() {
		for (StampObject stampItem : stampList) {
			if (stampItem.isVisible) {
				stampItem.setStampImageViewVisibility(true);
			}
		}
	}

	/**
	 * When false, onLongPress, onDown and onFirstMoveEvent ignore stamps.
	 */
	private boolean isAllStampTouchable = true;

	public void setAllStampTouchable(boolean touchable) {
		isAllStampTouchable = touchable;
	}

	public boolean isInFocusStamp(Point point) {
		return focusedStamp != null ? focusedStamp.isContains(point) : false;
	}

	public StampObject getFocusedStamp() {
		return focusedStamp;
	}

	/**
	 * Baseline that isDecoChanged compares against; set by saveState and replaced by either
	 * restore path.
	 */
	private ArrayList<StampSaveInstance> prevStampInfoList = new ArrayList<StampSaveInstance>();

   	/**
   	 * Package-visible so the control strategy classes can set it; setFocusStamp here only ever
   	 * sets it to null.
   	 */
   	StampObject focusedStamp;

	public void saveState() {
		// Records the current stamp snapshots as the baseline for isDecoChanged.
		prevStampInfoList.clear();
		makeCurrentStateList(prevStampInfoList);
	}

	private void makeCurrentStateList(ArrayList<StampSaveInstance> stateList) {
		StampSaveInstance instance = null;
		for (StampObject obj : stampList) {
			// Visible stamps are included, and collage stamps are included even when hidden. Each
			// snapshot comes from the strategy for the stamp's type.
			if(!obj.isVisible && !obj.type.isCollageType()) continue;

			ControlDefaultStrategy controlStrategy = getControlStrategyByDecoType(obj.type);
			instance = controlStrategy.obtainStampSaveInstance(obj);
			stateList.add(instance);
		}
	}
	
	public boolean isDecoChanged() {
		// A different count means changed. Otherwise each current snapshot must be found in the
		// baseline through contains, so order does not matter and null snapshots are skipped. In
		// manual mode the focused stamp's center is replaced by the center recorded before the
		// animation.
		ArrayList<StampSaveInstance> visibleStampInfoList = new ArrayList<StampSaveInstance>();
		makeCurrentStateList(visibleStampInfoList);
		if (visibleStampInfoList.size() == prevStampInfoList.size()) {
			for (StampSaveInstance obj : visibleStampInfoList) {
				if (obj != null) {
					/* reduce manual mode focused stamp previous center value 
					 * -> otherwise, handler position became a wrong place when undo manual after manual mode turned off */
					if (layoutHolder.isManualMode() && obj.stampObj == focusedStamp) {
						obj.centerX = manualStampPrevCenter.x;
						obj.centerY = manualStampPrevCenter.y;	
					}
					if (prevStampInfoList.contains(obj) == false)
						return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Static, so every instance shares the last computed value; a 1080 px wide display gives
	 * 1080/480 = 2.25.
	 */
	public static float screenSizeRatio = 1f;
	private void initScreenSizeRatio() {
		Display display = owner.getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		screenSizeRatio = screenWidth / DEFAULT_SCREEN_WIDTH;
	}

	private static final float DEFAULT_SCREEN_WIDTH = 480f;

	// ===================================================================
	// to isolate to take advantage
	// ===================================================================
	
	static ResourceItem[] items = {
			new ResourceItem(R.id.stamp_list_btn, ResType.TOP_DRAWABLE, StyleGuide.SELECTABLE_FG),
			new ResourceItem(R.id.stamp_photo_btn, ResType.TOP_DRAWABLE, StyleGuide.SELECTABLE_FG),
			new ResourceItem(R.id.text_color_btn, ResType.TOP_DRAWABLE, StyleGuide.SELECTABLE_DISABLED_FG),
			new ResourceItem(R.id.text_font_btn, ResType.TOP_DRAWABLE, StyleGuide.SELECTABLE_DISABLED_FG),
			new ResourceItem(R.id.stamp_draw_btn, ResType.TOP_DRAWABLE, StyleGuide.SELECTABLE_FG),
			new ResourceItem(R.id.stamp_undo_btn, ResType.TOP_DRAWABLE, Option.DEEPCOPY, StyleGuide.SELECTABLE_FG),
			new ResourceItem(R.id.stamp_delete_btn, ResType.TOP_DRAWABLE, Option.DEEPCOPY, StyleGuide.SELECTABLE_FG),};

	public boolean isStampMode() {
		return stampMode;
	}

	public void setStampMode(boolean stampMode) {
		// A software layer is used while in stamp mode and the saved default comes back on
		// leaving; calls that do not change the mode do nothing.
		if (this.stampMode != stampMode) {
			this.stampMode = stampMode;
			parentLayout.setLayerType(this.stampMode ? View.LAYER_TYPE_SOFTWARE : defaultLayerType, null);
		}
	}

	public void applyScale(Matrix currentScale) {
    	// The handler is scaled first, then each stamp in the strategy's list.
    	this.transformHandler.applyScale(currentScale);
		for (StampObject stampItem : getCurrentStampList()) {
			stampItem.applyScale(currentScale);
		}
	}

    public void resetScale() {
    	this.transformHandler.resetScale();
        for (StampObject stampItem : getCurrentStampList()) {
            stampItem.resetScale();
        }
    }

	public int getStampCount() {
		// Counts visible non-text stamps; getTextCount counts the visible text ones.
		int ret = 0;
		for(StampObject obj : stampList){
			if(obj.isVisible){
				if(obj.type != EditType.TEXT){
					ret++;
				}
			}
		}
		return ret;
	}
	public int getTextCount() {
		int ret = 0;
		for(StampObject obj : stampList){
			if(obj.isVisible){
				if(obj.type == EditType.TEXT){
					ret++;
				}
			}
		}
		return ret;
	}

	public int getDeletableCount() {
		// Stamps mid-animation are still visible until hidden at its end, so pending deletes are
		// subtracted.
		int ret = 0;
		for(StampObject obj : stampList){
			if(obj.isVisible){
				ret++;
			}
		}
		return ret - deleteReservedList.size();
	}

    public StampStateData getSavedStampData() {
        // add(0) reverses the list into oldest first. stampRestore then inserts each at the front
        // again, so [C,B,A] is saved as [A,B,C] and rebuilt as [C,B,A]. Hidden stamps are kept
        // unless the strategy returns null, and prevStampInfoList is shared, not copied.
        StampStateData data = new StampStateData();
        ArrayList<StampSaveInstance> list = new ArrayList<StampSaveInstance>();

        for (StampObject obj : stampList) {
			ControlDefaultStrategy controlStrategy = getControlStrategyByDecoType(obj.type);
			StampSaveInstance instance = controlStrategy.obtainStampSaveInstance(obj);
            if (instance != null)
                list.add(0, instance);
        }
        data.savedStampList = list;
        data.prevStampInfoList = this.prevStampInfoList;
        return data;
    }

    public void stampRestore(StampStateData data) {
        // lazyInit runs first so the views and layerCtrl exist before onAddStamp. The baseline is
        // replaced only when the data carries one.
        if (data.savedStampList != null) {
            lazyInit();
            for (StampSaveInstance obj : data.savedStampList) {
				ControlDefaultStrategy controlStrategy = getControlStrategyByDecoType(obj.type);
				StampObject stampObj = controlStrategy.restoreStampObject(obj, null);
                onAddStamp(stampObj);
            }
            if (data.prevStampInfoList != null) {// prevStampInfoList (previous state saved at createCombineBitmap or changaGA)
                this.prevStampInfoList = data.prevStampInfoList;
            }
        }
    }

	public void onSaveState(Bundle outState) {
        // In manual mode the focused stamp's unconfirmed properties are set back to the pre-edit
        // snapshot before saving. The list uses the same oldest-first order as getSavedStampData,
        // and the edit type is saved as its ordinal.
        if (layoutHolder.isManualMode() && focusedStamp != null) {
            focusedStamp.decoImageProperties = new DetailProperties(propertiesBeforeManualEdit);
        }
		ArrayList<StampSaveInstance> list = new ArrayList<StampSaveInstance>();
		for (StampObject obj : stampList) {
			ControlDefaultStrategy controlStrategy = getControlStrategyByDecoType(obj.type);
			StampSaveInstance instance = controlStrategy.obtainStampSaveInstance(obj);
			if (instance != null) {
				list.add(0, instance);
			}
		}
		outState.putSerializable(PARAM_CURRENT_STAMP_LIST, list);
		outState.putSerializable(PARAM_SELECTED_STAMP_MAP, this.selectedStamp);
		outState.putSerializable(PARAM_PREV_STAMPINFO_LIST, this.prevStampInfoList);
		outState.putFloat(PARAM_PREV_X_DITANCE_FOR_ANI, this.prevXDistanceForAni);
		outState.putFloat(PARAM_PREV_Y_DITANCE_FOR_ANI, this.prevYDistanceForAni);
		outState.putFloat(PARAM_PREV_SCALE_FOR_ANI, this.prevScaleForAni);
		outState.putFloat(PARAM_PREV_DEGREES_FOR_ANI, this.prevDegreesForAni);
		
		outState.putInt(PARAM_CURRENT_DECO_TYPE, em.getEditType().ordinal());
	}

	public void onRestoreState(Bundle savedInstanceState) {
		@SuppressWarnings("unchecked")
		ArrayList<StampSaveInstance> list = (ArrayList<StampSaveInstance>)savedInstanceState.getSerializable(PARAM_CURRENT_STAMP_LIST);
		if (list != null) {
			lazyInit();
			// After the loop, stampObj is the last one restored, which is the newest. It is
			// focused, without a GNB change, only when the saved edit type is TEXT and that stamp
			// is text; otherwise focus is cleared. A missing edit type reads as ordinal 0.
			StampObject stampObj = null;
			for (StampSaveInstance obj : list) {
				ControlDefaultStrategy controlStrategy = getControlStrategyByDecoType(obj.type);
				stampObj = controlStrategy.restoreStampObject(obj, savedInstanceState);
				onAddStamp(stampObj);
			}

			EditType editType = EditType.values()[savedInstanceState.getInt(PARAM_CURRENT_DECO_TYPE, 0)];
			if(editType == EditType.TEXT && stampObj != null && stampObj.type == EditType.TEXT){
				setFocusStamp(stampObj, false);
			}else{
				setFocusStamp(null);
			}
			
			@SuppressWarnings("unchecked")
			ArrayList<StampSaveInstance> prevStampInfoList = (ArrayList<StampSaveInstance>)savedInstanceState.getSerializable(PARAM_PREV_STAMPINFO_LIST);
			if (prevStampInfoList != null) {// prevStampInfoList (previous state saved at createCombineBitmap or changaGA)
				this.prevStampInfoList = prevStampInfoList;
			}
		}

	}

	public EditModel getEditModel() {
		return this.em;
	}

	public ScreenScaleUtil getScaleUtil() {
		return this.scaleUtil;
	}
	
	public StampTransformHandler getOneFingerStampTransfomer(){
		return transformHandler;
	}

	
	public boolean incrementAndGetClearAllState(){
		// Passes both the placed stamps and the pending deletes to the counter.
		return stampClearCounter.incrementAndGetClearAllState(stampList, deleteReservedList);
	}
	
	public void resetDeleteCount(){
		stampClearCounter.resetDeleteCount();
	}
	
	public void clearAllStamp(final View v, final boolean deleteWhenCancelBtnClicked) {
		// The button stays unclickable until the dialog is answered or dismissed. Confirming
		// resets the delete counter and clears with animation and undo; cancelling, when asked,
		// deletes only the focused stamp through the button path.
		v.setClickable(false);
		NStatHelper.sendEvent(em.getEditMode(), em.getEditType().nStatAreaCode,
				"clearallbutton");

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {                              
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String areaCode = AREA_CODE_SPC;
				if(em.getEditType() == EditType.TEXT){
					areaCode = AREA_CODE_TSC;
				}
				if(which == DialogInterface.BUTTON_POSITIVE){
					resetDeleteCount();
					NStatHelper.sendEvent(em.getEditMode(), areaCode, "clearall");
					clearAllStamp(false);
				}else{
					NStatHelper.sendEvent(em.getEditMode(), areaCode, "cancel");
					if(deleteWhenCancelBtnClicked){
						onClickStampDeleteBtn();
					}
				}				
				v.setClickable(true);
				AlertDialogHelper.dismissDialogSafely(dialog);
			}  
		};  
		DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				v.setClickable(true);
			}
		};

		final String message = context.getString(R.string.clear_all);
		AlertDialogHelper.showAlertDialog(
				context, 
				message, 
				R.string.alert_common_cancel, 
				R.string.alert_clear_all_positive, 
				listener, dismissListener);
	}

	/**
	 * Latest value from OrientationHelper; addStamp and the template updates use it as 360 minus
	 * this value.
	 */
	private int orientation;
	@Override
	public void onOrientationChanged(int orientation) {
		this.orientation = orientation;
	}

	public EditLayoutHolder getLayoutHolder() {
		return this.layoutHolder;
	}

	public void setZindexBtnsEnabled(boolean status) {
		// The z-index buttons are enabled only when asked to and a stamp is focused.
		if (focusedStamp != null && status == true) {
			layerCtrl.setEnabled(status);
		} else {
			layerCtrl.setEnabled(false);
		}
	}

	// doc saying this function make the view on the front
	public void bringToFrontStampViews() {
		 // Each view moved to the top lands above the previous one, so their list order is kept;
		 // the transform handler then goes above them all. Nothing is re-layered in text color
		 // mode.
		 if (layoutHolder.isTextColorChangeMode() == false) {
			 List<View> childViewList = layerCtrl.getZindexAdjustableViewList();
			 for (View view : childViewList) {
				 view.bringToFront();
			 }
			 
			 if (focusedStamp != null) {
				 transformHandler.stampHandler.bringToFront();
			 }
		 }
	}
	
	public void bringToFrontStampViewsForDelete() {
		 // Raises only the focused stamp's image view and the handler, so the delete animation
		 // draws above the other stamps.
		 if (layoutHolder.isTextColorChangeMode() == false && focusedStamp != null) {
			 List<View> childViewList = layerCtrl.getZindexAdjustableViewList();
			 for (View view : childViewList) {
				 if (view == focusedStamp.stampImageView) {
					 view.bringToFront();
					 break;
				 }
			 }
			 transformHandler.stampHandler.bringToFront();
		 }
	}

	public boolean hasFocusedStamp() {
		return this.focusedStamp != null;
	}

	public void onChangedDetailLayoutVisibility(boolean show) {
		// Only in STAMP edit type: the focused stamp is raised while the detail layout shows and
		// its z-index is restored when it hides.
		if (em.getEditType() == EditType.STAMP && focusedStamp != null) {
			if (show) {
				layerCtrl.adjustZIndexTopTemporarily(focusedStamp);
			} else {
				layerCtrl.restoreZIndex(focusedStamp);
			}
		}
	}
	
	void sendNClickEventByFocusedStamp(String itemCode){
		NStatHelper.sendEvent(em.getEditMode(), getStampNClickAreaCode(), itemCode);
	}

	void sendNClickEventByFocusedStamp(String itemCode, String docId){
		NStatHelper.sendEvent(em.getEditMode(), getStampNClickAreaCode(), itemCode, docId);
	}

	private String getStampNClickAreaCode(){
		// Uses the focused stamp's type when it has one, otherwise the editor's current edit type.
		return focusedStamp != null && focusedStamp.type != null ?
				focusedStamp.type.nStatAreaCode :
						em.getEditType().nStatAreaCode;
	}

	public LayerZindexController getLayerCtrl() {
		return layerCtrl;
	}
	
	public StampObject findStampObjByGeneratedTime(long generatedTime){
		// Returns the first stamp, hidden or not, with that creation time, or null when none
		// matches.
		StampObject stampObj = null;
		for(StampObject stampObject : stampList){
			if(stampObject.generatedTime == generatedTime){
				return stampObject;
			}
		}
		return stampObj;
	}

	public void setManualModeActivated(boolean manualModeActivated) {
		// Turning manual mode on raises the handler; turning it off raises the bottom layout,
		// which needs manualModeActivated already false.
		this.manualModeActivated = manualModeActivated;
		if(manualModeActivated){
			transformHandler.stampHandler.bringToFront();
		}else{
			bringToFrontBottomLayout();
		}
	}

	/**
	 * Applies detail properties to a bitmap and returns the result.
	 */
	public interface StampObjBHSTApplier {
		SafeBitmap onApplyBHST(SafeBitmap detailScreenPhotoParticialBitmap, DetailProperties detailProperties);
		
	}
}
