package jp.quatenex.linecamera.android.edit.collage.controller;

import android.graphics.Matrix;
import android.view.MotionEvent;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.graphics.PointF;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageFrameView;

/**
 * 한손가락 : 이동
 * 두손가락 : scale, rotate
 *
 */
public class CollageFrameViewTouchEventCtrl {
	
	protected static final LogObject LOG = CollageCtrlImpl.LOG;
    
	/** 두 손가락 사이의 거리가 이 값 이하이면 두 손가락 상태로 판정하지 않는다.
	 MEMO つまり二本の指が互いに近づきすぎるとそれは二本指ではないと判定される　*/
	private static float MultiPointMinDistance = 10f;
	/**
	 * 사진의 최대 확대율
	 */
	private static float SCALE_MAX_LIMIT = 3f; 
	/**
	 * 사진크기의 최소 limit.
	 * 이거에 따라 사진이 이 이상 작아지지 않게 한다.
	 * */
	private static float SCALE_MIN_LIMIT = 0.1f;
	/** 변화되어야하는 값들을 담은 Matrix */
	private Matrix deltaMatrix = new Matrix();
	/** 터치의 상태(one point, two point ...)를 저장하고 관리 */
	private TouchState mode = TouchState.NONE;
	/** 이전 point값 */
	private PointF previousPoint = new PointF();
	/** 두 손가락으로 회전시 회전의 축이 되는 pivot point (두손가락 사이의 중간점) */
	private PointF pivotPoint = new PointF();
	/** 이전의 손가락간의 거리를 일시적으로 저장하는 변수 */
	private float previousDistance = 1f;
	/** 이전의 손가락간의 각도를 일시적으로 저장하는 변수 */
	private float previousRotation = 0f;
	
	enum TouchState {
		NONE,
		ONE_POINT,
		TWO_POINT,
	}
	
	public CollageFrameViewTouchEventCtrl() {
	}
	
	// Multi touch
	
	private float calcDistance(MotionEvent event) {
		// Needs at least two pointers, since index 1 is read.
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float)Math.sqrt((dx * dx + dy * dy));
	}
	
	private void calcPivotPoint(final PointF pivot, final MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		pivot.set(x / 2, y / 2);
		
		if (AppConfig.isDebug()) {
			LOG.info("******calcPivotPoint start*******");
			LOG.info(String.format("p1(%f, %f) p2(%f, %f)", event.getX(0), event.getY(0), event.getX(1), event.getY(1)));
			LOG.info(String.format("PivotPoint(%f, %f)", x / 2, y / 2));
			LOG.info("******calcPivotPoint end*******");			
		}
	}
	
	private float calcRoation(MotionEvent event) {
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		// atan2 gives -180..180. Crossing that edge yields deltas like -179 - 179 = -358, which
		// rotates the matrix the same as +2.
		double radians = Math.atan2(delta_y, delta_x);
		return (float)Math.toDegrees(radians);
	}
	
	/**
	 * deltaMatrix 를 collageFrameView에 적용 (postConcat)
	 */
	private void applyDeltaMatrix(CollageFrameView collageFrameView) {
		collageFrameView.postConcatDeltaMatrix(deltaMatrix);
		collageFrameView.invalidate();
		//다시 변화할 값을 구하기위해 초기화
		deltaMatrix.reset();	
	}
	
	/**
	 * 한손가락 down (but, 이것이 활성화 되는것은 두손가락은 onMultiDown에서 시작)
	 */
	public void onDown(float x, float y) {
		previousPoint.set(x, y);
		mode = TouchState.ONE_POINT;
	}
	
	/**
	 * 한손가락 이동
	 */
	public boolean onMove(final CollageFrameView collageFrameView, float x, float y) {
		// Outside ONE_POINT the identity is still applied, which only invalidates.
		deltaMatrix.reset();
		if (mode == TouchState.ONE_POINT) {
			/* MEMO onDown에서 미리 저장해둔 previousPoint 를 사용 */
			float dx = x - previousPoint.xPos;
			float dy = y - previousPoint.yPos;
			deltaMatrix.postTranslate(dx, dy);
		}
		previousPoint.set(x, y);
		applyDeltaMatrix(collageFrameView);
		return false;
	}
	
	/**
	 * 한손가락 up
	 */
	public void onUp(float x, float y, boolean multiTouch) {
		// Arguments are ignored; any up ends the gesture.
		mode = TouchState.NONE;
	}
	
	
	/**
	 * 두손가락 down
	 */
	public void onMultiDown(CollageFrameView collageFrameView, MotionEvent event) {
		
		if (collageFrameView == null) {
			return;
		}
		
		previousDistance = calcDistance(event);
		// 거리가 MultiPointMinDistance보다 큰 경우만, 두 손가락으로 판정한다
		if (previousDistance > MultiPointMinDistance) {
			calcPivotPoint(pivotPoint, event);
			// Pivot is kept relative to the frame view's left/top corner.
			pivotPoint.offset(-  collageFrameView.getLeft(), -collageFrameView.getTop());
			mode = TouchState.TWO_POINT;
		}
		
		// Recorded even when the fingers are too close, so a later TWO_POINT scroll rotates from
		// this angle.
		previousRotation = calcRoation(event); 
	}
	
	/**
	 * 두손가락 up
	 */
	public void onMultiUp() {
		mode =  TouchState.NONE; 
	}
	
	/**
	 * 두손가락 이동
	 */
	public boolean onMultiScroll(final CollageFrameView collageFrameView, MotionEvent event) {
		
		if (collageFrameView == null) {
			return false;
		}
		
		deltaMatrix.reset();
		
		if (mode == TouchState.TWO_POINT) {
			float distance = calcDistance(event); 
			// 거리가 MultiPointMinDistance보다 큰 경우만, 두 손가락으로 판정한다.
			if (distance > MultiPointMinDistance) {
				
				float currentScale = collageFrameView.getCurrentScale();
				// previousDistance is always above MultiPointMinDistance here: TWO_POINT is only
				// entered, and previousDistance only updated, past that check. So there is no
				// division by zero.
				float scaleFactor  = distance / previousDistance;
				
				float cursorScale = currentScale * scaleFactor;
				// Out-of-range steps are dropped whole, not clamped. Example: 2.9 * 1.1 = 3.19
				// skips this step, but previousDistance still moves on, so that part of the pinch
				// is lost.
				if(cursorScale <= SCALE_MAX_LIMIT && cursorScale >= SCALE_MIN_LIMIT) {
					deltaMatrix.postScale(scaleFactor, scaleFactor, pivotPoint.xPos, pivotPoint.yPos);
					collageFrameView.setCurrentScale(cursorScale);
				}
	
				previousDistance = distance;
			
			}
			
			float currentRotation = calcRoation(event);
			
			// With three or more pointers, scaling still uses pointers 0 and 1 but rotation is
			// skipped.
			if (event.getPointerCount() == 2) {
				float deltaRatation = currentRotation - previousRotation;
				
				float[] deltaMatrixValue = new float[9];
				deltaMatrix.getValues(deltaMatrixValue);
				
				// Rotation pivot is where the frame's center lands after this event's scale: [2]
				// and [5] are the delta's translation and [0] its scale. Example: width 400, scale
				// 1.1 about pivot x 100 gives translation -10, so rotateX = -10 + 200 * 1.1 = 210.
				// Width / 2 is integer division.
				float rotateX = deltaMatrixValue[Matrix.MTRANS_X] + (collageFrameView.getWidth() / 2 * deltaMatrixValue[Matrix.MSCALE_X]);
				float rotateY = deltaMatrixValue[Matrix.MTRANS_Y] + (collageFrameView.getHeight() / 2 * deltaMatrixValue[Matrix.MSCALE_X]);
				
				
				deltaMatrix.postRotate(deltaRatation, rotateX, rotateY);
				collageFrameView.applyDeltaAngle(deltaRatation);
				previousRotation = currentRotation;
			}
			applyDeltaMatrix(collageFrameView);
		}
		return true;
	}


}
