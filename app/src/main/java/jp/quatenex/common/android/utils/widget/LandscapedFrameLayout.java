/*
 * A frame layout that draws its children turned a quarter turn and maps touches back so they land
 * in child coordinates. Children are measured with the width and height specs swapped. Under
 * AT_MOST or UNSPECIFIED, the layout's own size takes the largest child's dimensions swapped.
 * getChildStaticTransformation rotates each child and keeps the inverse in matrix, which
 * dispatchTouchEvent uses to map every event before forwarding it, then puts the original location
 * back.
 */
package jp.quatenex.common.android.utils.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import java.util.HashMap;

import jp.quatenex.android.commons.lang.LogObject;

public class LandscapedFrameLayout extends FrameLayout {
    static final LogObject LOG = new LogObject("njapp");
    
    /**
     * Holds a copy of each transformation matrix after rotation. While a matrix still equals its
     * stored copy, it is treated as already rotated and is not rotated a second time.
     */
    HashMap<Matrix, Matrix> transformedMap = new HashMap<Matrix, Matrix>();
  
    private Matrix matrix = new Matrix();
    private float[] points = new float[2];
    
	public LandscapedFrameLayout(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}
	
	public LandscapedFrameLayout(Context context, int oritantation) {
        super(context);
        setStaticTransformationsEnabled(true);
    }
	
	public LandscapedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		Matrix mat = t.getMatrix();
		
		if ( ! transformedMap.containsKey(mat) || ! mat.equals(transformedMap.get(mat))) {
		    // A point (x, y) becomes (y, -x), then (y, H - x). With a height of 100, a child's
		    // top-left (0, 0) is drawn at (0, 100), the bottom-left.
		    mat.postRotate(-90.0f);
		    
		    mat.postTranslate(0, getHeight());
		    // The inverse maps parent touch points into child coordinates in mapEvent.
		    mat.invert(matrix);
		    t.setTransformationType(Transformation.TYPE_MATRIX);
		    
		    transformedMap.put(mat, new Matrix(mat));
		}
		return true;
	}
	
	/**
     * Map coordinates received by the activity to the coordinate system of
     * this view.
     *
     * @param event The motion event to be dispatched.
     * @return True if the event was handled by the view, false otherwise.
     */
	@Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float originalX = event.getX();
        float originalY = event.getY();
        mapEvent(event);
        boolean handled = super.dispatchTouchEvent(event);
        // Restores the location so that callers up the tree still see the event unchanged.
        event.setLocation(originalX, originalY);
        return handled;
    }

	private void mapEvent(MotionEvent event) {
        points[0] = event.getX();
        points[1] = event.getY();
        matrix.mapPoints(points);
        event.setLocation(points[0], points[1]);
    }
	
	@Override
	public ViewParent invalidateChildInParent(final int[] location, final Rect dirty) {
		// Widens the dirty area to the whole drawing rect, because a child's unrotated dirty
		// bounds do not match where it is drawn.
		getDrawingRect(dirty);
		return super.invalidateChildInParent(location, dirty);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Passes the height spec as the width spec and the width spec as the height spec, because
		// children are laid out sideways.
		measureChildren(heightMeasureSpec, widthMeasureSpec);
		
		int measuredHeight = 0;
		int measuredWidth = 0;
		int childCount = getChildCount();
		
		for (int i=0 ; i<childCount ; i++) {
			View v = getChildAt(i);
			int childWidth = v.getMeasuredWidth();
			int childHeight = v.getMeasuredHeight();
			
			if (measuredWidth < childWidth) {
				measuredWidth = childWidth;
			}
			
			if (measuredHeight < childHeight) {
				measuredHeight = childHeight;
			}
		}
		
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int measuredLandWidth = MeasureSpec.getSize(widthMeasureSpec);
		// For example, a 200x80 child under AT_MOST gives this layout a width of 80 and a height
		// of 200.
		if ( widthSpecMode == MeasureSpec.AT_MOST || widthSpecMode == MeasureSpec.UNSPECIFIED) {
			measuredLandWidth = measuredHeight;
		}
		
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int measuredLandHeight = MeasureSpec.getSize(heightMeasureSpec);
		if ( heightSpecMode == MeasureSpec.AT_MOST || heightSpecMode == MeasureSpec.UNSPECIFIED) {
			measuredLandHeight = measuredWidth;
		}
		
		setMeasuredDimension(measuredLandWidth, measuredLandHeight);
	}
	
	/**
	 * Maps a raw mode value to a named constant, and returns UNKOWN for anything else. getMode
	 * compares its argument directly, so callers must pass a mode from MeasureSpec.getMode rather
	 * than a whole spec.
	 */
	enum MeasureSpecMode {
		AT_MOST(MeasureSpec.AT_MOST),
		EXACTLY(MeasureSpec.EXACTLY),
		UNSPECIFIED(MeasureSpec.UNSPECIFIED),
		UNKOWN(-1);
		
		private int type;
		private MeasureSpecMode(int type) {
			this.type = type;
		}
		
		static MeasureSpecMode getMode(int measuerSpec) {
			for (MeasureSpecMode mode : values()) {
				if (mode.type == measuerSpec) {
					return mode;
				}
			}
			return UNKOWN;
		}
	}
}
