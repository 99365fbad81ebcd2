/*
 * Drives the on-screen handles that reshape a stamp with one finger: a scale-and-rotate handle at
 * the top-right corner, a horizontal-stretch handle at the left middle, and a vertical-stretch
 * handle at the bottom middle. The constructor measures the handle drawables, then initHandlerView
 * binds the three ImageViews; activate, deactivate and StampHandlerImpl depend on both. A touch is
 * hit-tested by isInOneFingerTransformArea, the returned type goes to activate, drags pass through
 * oneFingerTransform to the stamp, and deactivate restores the idle state. scaleMatrix, set by
 * applyScale, maps stamp coordinates into view coordinates for both hit-testing and handle
 * placement.
 */
package jp.quatenex.linecamera.android.edit.stamp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.Size;

public class StampTransformHandler {
	/**
	 * Inner-class instance, so it works on this handler's handle views and scaleMatrix; callers
	 * reach it through the StampHandler interface.
	 */
	public StampHandlerImpl stampHandler = new StampHandlerImpl();

	private Resources resources;
    private ImageView rightTopHandleView;
    private ImageView leftHandleView;
    private ImageView bottomHandleView;
	private int stampBtnTouchAreaSize;
	/**
	 * NONE means no handle is being dragged, which is exactly what isActivate tests.
	 */
	private OneFingerTransformType currentMode = OneFingerTransformType.NONE;

    /**
     * Each handle view keeps its own matrix instance, attached in initHandlerView and rewritten in
     * place on every position update.
     */
    private Matrix rightTopHandleMatrix =  new Matrix();
    private Matrix leftHandleMatrix =  new Matrix();
    private Matrix bottomHandleMatrix =  new Matrix();
    /**
     * Identity until applyScale copies a matrix in, and resetScale returns it to identity, so
     * mapped points then pass through unchanged.
     */
    private Matrix scaleMatrix = new Matrix();

	public StampTransformHandler(ViewGroup container, EditModel editModel) {
		resources = container.getResources();
		// Fills every enum constant's drawableSize before any handle is positioned; later
		// constructions skip the work.
		OneFingerTransformType.buildSize(container.getContext());
		// Full side of the square touch zone around each handle; hit-testing extends half of it on
		// each side.
		stampBtnTouchAreaSize = resources.getDimensionPixelSize(R.dimen.stamp_handle_with_margin);
	}

	/**
	 * Any type other than the first two, NONE included, resolves to the bottom handle.
	 */
	private ImageView getHandleView(OneFingerTransformType type){
		return  type ==  OneFingerTransformType.SCALE_AND_ROTATE? rightTopHandleView :
        	type == OneFingerTransformType.HORIZONTAL_TRANSFORM ? leftHandleView : bottomHandleView;
	}

    /**
     * Must run before activate, deactivate or any StampHandlerImpl method, because those
     * dereference the view fields set here. Each handle starts hidden, with its matrix attached
     * and in the unpressed style.
     */
    public void initHandlerView(ViewGroup container) {
        rightTopHandleView = (ImageView) container.findViewById(R.id.stamp_right_top_handle);
        rightTopHandleView.setVisibility(View.GONE);
        rightTopHandleView.setImageMatrix(rightTopHandleMatrix);
        rightTopHandleView.setFocusable(true);
        OneFingerTransformType.SCALE_AND_ROTATE.apply(rightTopHandleView, false);

        leftHandleView = (ImageView) container.findViewById(R.id.stamp_left_middle_handle);
        leftHandleView.setVisibility(View.GONE);
        leftHandleView.setImageMatrix(leftHandleMatrix);
        OneFingerTransformType.HORIZONTAL_TRANSFORM.apply(leftHandleView, false);

        bottomHandleView = (ImageView) container.findViewById(R.id.stamp_bottom_middle_handle);
        bottomHandleView.setVisibility(View.GONE);
        bottomHandleView.setImageMatrix(bottomHandleMatrix);
        OneFingerTransformType.VERTICAL_TRANSFORM.apply(bottomHandleView, false);
    }

	public boolean isActivate(){
		return currentMode != OneFingerTransformType.NONE;
	}

	/**
	 * Passing NONE only stores the mode, since apply does nothing for NONE.
	 */
	public void activate(OneFingerTransformType type){
		this.currentMode = type;
		currentMode.apply(getHandleView(currentMode), true);
	}

	/**
	 * With no active handle the style reset does nothing and only the stamp cleanup runs; a null
	 * stamp skips that cleanup.
	 */
	public void deactivate(EditModel editModel, StampObject stampObj, String nClickAreaCode){
		currentMode.apply(getHandleView(currentMode), false);

		// Only a left-handle drag is reported as a statistics event, tagged with the edit mode and
		// the caller's click-area code.
		if(currentMode == OneFingerTransformType.HORIZONTAL_TRANSFORM){
			NStatHelper.sendEvent(editModel.getEditMode(), nClickAreaCode, "sizeeditleft");
		}

		currentMode = OneFingerTransformType.NONE;
		if(stampObj != null){
			stampObj.drawFocusRect(false);
			stampObj.clearCompensation();
		}
	}

	/**
	 * Routes a drag delta to the stamp method matching currentMode, then passes the stamp to the
	 * controller; a null stamp returns without changes.
	 */
	public void oneFingerTransform(StampCtrl stampDecoMgr, StampObject stampObj, Point currCoord, float distanceX, float distanceY){
		if (stampObj == null){
			return;
		}

		if (currentMode == OneFingerTransformType.SCALE_AND_ROTATE){
			stampObj.scaleAndRotate(currCoord, distanceX, distanceY, RotateHandlerType.RIGHT_TOP);
		}
		else if (currentMode == OneFingerTransformType.HORIZONTAL_TRANSFORM){
			stampObj.horizontalTransform(distanceX, distanceY);
		}
		else {
			// Reached for VERTICAL_TRANSFORM and also for NONE, since only the two other modes are
			// tested above.
			stampObj.verticalTransform(distanceX, distanceY);
		}
		stampDecoMgr.savePrevStateForChangeGNB(stampObj);
	}

	public void applyScale(Matrix matrix) {
		this.scaleMatrix.set(matrix);
	}

	public void resetScale() {
		this.scaleMatrix.reset();
	}

	/**
	 * Returns the handle under the touch, or NONE when the stamp is hidden or has no image view.
	 * Handles are tested in a fixed order, top-right, left, bottom, each only if the stamp enables
	 * it, so where touch zones overlap the earlier handle wins.
	 */
	public OneFingerTransformType isInOneFingerTransformArea(StampObject stampObj, Point currCoord){
        if (!stampObj.isVisible || stampObj.stampImageView == null) {
            return OneFingerTransformType.NONE;
        }

		return (stampObj.useDiagonalHandler() &&
				isInOneFingerTransformArea(stampObj, OneFingerTransformType.SCALE_AND_ROTATE, currCoord)) ? OneFingerTransformType.SCALE_AND_ROTATE :
					(stampObj.useLeftHandler() && isInOneFingerTransformArea(stampObj, OneFingerTransformType.HORIZONTAL_TRANSFORM, currCoord)) ? OneFingerTransformType.HORIZONTAL_TRANSFORM :
					(stampObj.useBottomHandler() && isInOneFingerTransformArea(stampObj, OneFingerTransformType.VERTICAL_TRANSFORM, currCoord)) ? OneFingerTransformType.VERTICAL_TRANSFORM : OneFingerTransformType.NONE;
	}

	private boolean isInOneFingerTransformArea(StampObject stampObj, OneFingerTransformType type, Point currCoord){
		if(type == OneFingerTransformType.NONE) return false;
			PointF point = getScaledTransformPoint(stampObj, type);
			float[] scaledAreaCoord = {point.x, point.y };
            // Brings the handle point into view coordinates, the space the touch point is in.
            scaleMatrix.mapPoints(scaledAreaCoord);

			// Builds a square centred on the handle; a touch size of 48 gives half 24, so a handle
			// mapped to (300, 50) accepts touches from (276, 26) up to (324, 74). Integer division
			// drops the odd pixel of an odd size.
			int half = stampBtnTouchAreaSize / 2;
			RectF transformBtnRect = new RectF(scaledAreaCoord[0] - half, scaledAreaCoord[1] - half, scaledAreaCoord[0] + half, scaledAreaCoord[1] + half);
			return transformBtnRect.contains(currCoord.x, currCoord.y);
	}

	/**
	 * @param stampObj
	 * @param type
	 * @return rotationAngle이 적용된 handler의 point
	 */
	private PointF getScaledTransformPoint(StampObject stampObj, OneFingerTransformType type){
		// Collage stamps are measured from their rect with border, other stamps from their plain
		// focus rect.
		RectF rect;
		if(stampObj instanceof CollageStampObject){
			CollageStampObject collageStampObj = (CollageStampObject) stampObj;
			rect = collageStampObj.getFocusRectWithBorder(false);
		} else {
			rect = stampObj.getFocusRect(false);
		}
		// Picks the anchor on the unrotated rect; rect (100, 50, 300, 150) gives top-right (300,
		// 50), left middle (100, 100) and bottom middle (200, 150).
		float[] point;
		if (type == OneFingerTransformType.SCALE_AND_ROTATE){
			PointF p = getRotateHandlerPoint(rect, getRotateHandlerType(stampObj));
			point = new float[]{p.x, p.y};
		}
		else if(type == OneFingerTransformType.HORIZONTAL_TRANSFORM){
			point = new float[]{rect.left, (rect.top + rect.bottom) / 2};
		}
		else {
			point = new float[]{(rect.left + rect.right) / 2 , rect.bottom};
		}
		Matrix matrix = new Matrix();
		matrix.postConcat(scaleMatrix);
	    // setRotate sets the whole matrix, so the returned point is the anchor rotated by
	    // absRotateAngle degrees about the stamp centre; callers then map it through scaleMatrix.
	    matrix.setRotate(stampObj.absRotateAngle, stampObj.center.x, stampObj.center.y);
	    matrix.mapPoints(point);
	    return new PointF(point[0], point[1]);
	}

	/**
	 * Any value not matched earlier, RIGHT_BOTTOM here, yields the bottom-right corner.
	 */
	public static PointF getRotateHandlerPoint(RectF rect, RotateHandlerType rotateHandlerType){
		return rotateHandlerType == RotateHandlerType.RIGHT_TOP ? new PointF(rect.right, rect.top) :
			rotateHandlerType == RotateHandlerType.LEFT_TOP ? new PointF(rect.left, rect.top) :
				rotateHandlerType == RotateHandlerType.LEFT_BOTTOM ? new PointF(rect.left, rect.bottom) : new PointF(rect.right, rect.bottom);
	}

	/**
	 * Returns RIGHT_TOP for every stamp, so the rotate handle is anchored at the top-right corner.
	 */
	public static RotateHandlerType getRotateHandlerType(StampObject stampObj){
		return RotateHandlerType.RIGHT_TOP;
	}

	public class StampHandlerImpl implements  StampHandler {
		// 버튼들 보여주기/숨기기
		public void setHandlerVisibility(boolean visible, boolean left, boolean bottom, boolean top){
			// Each handle shows only when the overall flag and its own flag are both true;
			// otherwise it is GONE and takes no layout space.
			rightTopHandleView.setVisibility(visible && top ? View.VISIBLE : View.GONE);
            leftHandleView.setVisibility(visible && left ? View.VISIBLE : View.GONE);
            bottomHandleView.setVisibility(visible && bottom ? View.VISIBLE : View.GONE);
		}

		// 버튼들 위치 업데이트
		public void updateHandlerPosition(StampObject stampObj){
			// All three anchors are recomputed on each call, whether or not a handle is currently
			// visible.
			PointF point1 = getScaledTransformPoint(stampObj, OneFingerTransformType.SCALE_AND_ROTATE);
			PointF point2 = getScaledTransformPoint(stampObj, OneFingerTransformType.HORIZONTAL_TRANSFORM);
			PointF point3 = getScaledTransformPoint(stampObj, OneFingerTransformType.VERTICAL_TRANSFORM);

            // The top-right handle is only translated; the two side handles also get a rotation so
            // their drawable follows the stamp angle.
            setHandlerPosition(point1, stampObj.absRotateAngle, rightTopHandleMatrix, rightTopHandleView, OneFingerTransformType.SCALE_AND_ROTATE.drawableSize);
            setHandlerPosition(point2, stampObj.absRotateAngle, leftHandleMatrix, leftHandleView, OneFingerTransformType.HORIZONTAL_TRANSFORM.drawableSize);
            // Must follow setHandlerPosition, because setTranslate there resets the matrix and
            // this call reads the translation it leaves.
            setHandlerAngle(stampObj.absRotateAngle, leftHandleMatrix, leftHandleView, OneFingerTransformType.HORIZONTAL_TRANSFORM);
            setHandlerPosition(point3, stampObj.absRotateAngle, bottomHandleMatrix, bottomHandleView, OneFingerTransformType.VERTICAL_TRANSFORM.drawableSize);
            setHandlerAngle(stampObj.absRotateAngle, bottomHandleMatrix, bottomHandleView, OneFingerTransformType.VERTICAL_TRANSFORM);
		}

        private void setHandlerPosition(PointF point, float angle, Matrix matrix, ImageView handlerView, Size handlerSize) {
        	float[] pts = {point.x, point.y};
            scaleMatrix.mapPoints(pts);

            int drawableWidth = handlerSize.width;
            int drawableHeight = handlerSize.height;
            // The view's current drawable size is preferred; the size measured at construction is
            // used only when the view has no drawable.
            Drawable d = handlerView.getDrawable();
            if (d != null) {
                drawableWidth = d.getIntrinsicWidth();
                drawableHeight = d.getIntrinsicHeight();
            }
            // Example: an anchor mapped to (300, 50) with a 40x40 drawable translates the image to
            // (280, 30), centring it on the anchor.
            matrix.setTranslate(pts[0] - drawableWidth / 2f, pts[1] - drawableHeight / 2f);
            handlerView.setImageMatrix(matrix);
        }

        private void setHandlerAngle(float angle, Matrix matrix, ImageView handlerView, OneFingerTransformType type) {
            float adjustX = type.drawableSize.width / 2f;
            float adjustY = type.drawableSize.height / 2f;
            float[] values = new float[9];
            matrix.getValues(values);
        	// Pivot is the translated top-left plus half the measured drawable size, the
        	// drawable's centre; with the 40x40 example it is (300, 50), so the handle turns in
        	// place.
        	matrix.postRotate(angle, values[Matrix.MTRANS_X] + adjustX, values[Matrix.MTRANS_Y] + adjustY);
            handlerView.setImageMatrix(matrix);
        }

        public void bringToFront() {
            // Raises the container holding the top-right handle above its siblings in drawing
            // order.
            View v = (View)rightTopHandleView.getParent();
            v.bringToFront();
        }
	}

    public interface StampHandler {
		public abstract void updateHandlerPosition(StampObject stampObj);
		public abstract void setHandlerVisibility(boolean visible, boolean left, boolean bottom, boolean top);
        public abstract void bringToFront();
	}

	public enum RotateHandlerType {
		RIGHT_TOP,
		LEFT_TOP,
		LEFT_BOTTOM,
		RIGHT_BOTTOM
	}

	/**
	 * Each active type carries its handle drawable; NONE has id 0 and no drawable.
	 */
	public enum OneFingerTransformType {
		SCALE_AND_ROTATE(R.drawable.layer_stamp_transform_sacle_and_rotate),
		HORIZONTAL_TRANSFORM(R.drawable.layer_stamp_transform_horizontal),
		VERTICAL_TRANSFORM(R.drawable.layer_stamp_transform_vertical),
		NONE(0);

		boolean isNull() {
			return NONE.equals(this);
		}

		OneFingerTransformType(int drawableId) {
			this.drawableId = drawableId;
		}

		final private int drawableId;
		private boolean horizontal;

		/**
		 * Sets the drawable, then applies a pressed or idle style guide plus a common one; NONE
		 * leaves the view untouched.
		 */
		void apply(ImageView v, boolean pressed) {
			if(!isNull()) {
				v.setImageResource(drawableId);
				ResType.IMAGE.apply(v, Option.DEEPCOPY, new StyleGuide[]{pressed ? StyleGuide.FG04_09 : StyleGuide.SIMPLE_ALPHA, StyleGuide.CM02_07});
			}
		}
		/**
		 * A field on the enum constant, so every handler instance shares it; buildSize fills it
		 * and leaves NONE's unset.
		 */
		public Size drawableSize = new Size();
		
		void buildDrawableSize(Context context) {
			if(drawableId!=0) {
				Drawable dr = context.getResources().getDrawable(drawableId);
				drawableSize.set(dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
			}
		}
		
		/**
		 * Static flag set before the loop, so later constructions reuse the sizes measured with
		 * the first context.
		 */
		static boolean built = false;
		static void buildSize(Context context) {
			if(!built) {
				built = true;
				for(OneFingerTransformType t : values()) {
					t.buildDrawableSize(context);
				}
			}
		}

		public boolean isHorizontal() {
			return this.equals(HORIZONTAL_TRANSFORM);
		}
	}
}
