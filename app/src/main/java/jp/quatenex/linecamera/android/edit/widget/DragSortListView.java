/*
 * Draws and tracks one dragged row. startDrag gets a float view from the FloatViewManager, hides
 * the source row and cancels the list's own touch handling. While floatView is set the list
 * intercepts every touch; dragTo moves the float point and picks the row under the float view's
 * middle. stopDrag, on release or cancel, shows the row again, reports drop(from, to) when the
 * place changed, and clears the state. dispatchDraw paints the float view over the rows.
 */
package jp.quatenex.linecamera.android.edit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place. A FloatViewManager (usually a
 * DragSortController, which also starts the drag from a touch) makes the floating copy of the
 * row and may move or limit it while it is dragged; on release the adapter, if it is a
 * DropListener, is told the move as drop(from, to).
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDragFloatView(View floatView, Point floatPoint, Point touchPoint);

        void onDestroyFloatView(View floatView);
    }

    private FloatViewManager floatViewManager;
    private DropListener dropListener;
    /**
     * Non-null exactly while a drag runs; isDragging and the touch handlers test it.
     */
    private View floatView;
    /**
     * Top-left of the float view in list coordinates; dispatchDraw translates to it.
     */
    private final Point floatPoint = new Point();
    private final Point touchPoint = new Point();
    private int srcPosition = -1;
    private int targetPosition = -1;
    private int deltaX;
    private int deltaY;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFloatViewManager(FloatViewManager manager) {
        this.floatViewManager = manager;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Checked again on each setAdapter; an adapter that is not a DropListener gets no drop
        // calls.
        dropListener = adapter instanceof DropListener ? (DropListener) adapter : null;
    }

    public boolean isDragging() {
        return floatView != null;
    }

    /**
     * Starts dragging the row at position; (deltaX, deltaY) is where the finger holds it,
     * measured from the row's top-left. False when no float view could be made.
     */
    public boolean startDrag(int position, int deltaX, int deltaY) {
        // Refused without a manager, while another drag runs, or for a position outside the
        // adapter.
        if (floatViewManager == null || floatView != null || position < 0 || position >= getCount()) {
            return false;
        }
        View view = floatViewManager.onCreateFloatView(position);
        if (view == null) {
            return false;
        }
        floatView = view;
        if (floatView.getLayoutParams() == null) {
            floatView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        measureFloatView();
        srcPosition = position;
        targetPosition = position;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        // The source row is hidden so only its floating copy shows; when the row is off screen
        // floatPoint keeps its last value until the first move.
        View child = getChildAt(position - getFirstVisiblePosition());
        if (child != null) {
            floatPoint.set(child.getLeft(), child.getTop());
            child.setVisibility(View.INVISIBLE);
        }
        // the list's own handling of this touch (scroll, press, long press) ends here
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        // Sent to the ListView's handler directly, because this class's onTouchEvent, now that
        // floatView is set, would treat a cancel as the end of the drag.
        super.onTouchEvent(cancel);
        cancel.recycle();
        invalidate();
        return true;
    }

    private void measureFloatView() {
        ViewGroup.LayoutParams lp = floatView.getLayoutParams();
        // The height is exact only for a positive layout height; WRAP_CONTENT and MATCH_PARENT are
        // negative and measure unbounded, while the width is always the list's inner width.
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        floatView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY), heightSpec);
        // Laid out at the origin because drawing moves it to floatPoint.
        floatView.layout(0, 0, floatView.getMeasuredWidth(), floatView.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While dragging, the list takes every event so its rows see none of the drag.
        return floatView != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (floatView == null) {
            return super.onTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                dragTo(x, y);
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(false);
                break;
            default:
                break;
        }
        // All events are consumed during a drag, whatever the action.
        return true;
    }

    private void dragTo(int x, int y) {
        touchPoint.set(x, y);
        // x is pinned to the left padding; y keeps the finger's grip, so a finger at 500 with
        // deltaY 20 puts the float view's top at 480.
        floatPoint.set(getPaddingLeft(), y - deltaY);
        // The manager may change floatPoint here; DragSortController leaves it as is.
        floatViewManager.onDragFloatView(floatView, floatPoint, touchPoint);
        // Measured again since the manager may have changed the float view.
        measureFloatView();
        // The target is the row under the float view's middle; a top of 480 and a height of 100
        // look at y 530, halfway across the list.
        int middle = floatPoint.y + floatView.getMeasuredHeight() / 2;
        int position = pointToPosition(getWidth() / 2, middle);
        if (position == INVALID_POSITION) {
            // Above the list maps to the first visible row; anywhere else with no row (below the
            // last row or on a divider) maps to the last visible row, capped at the last item.
            position = middle < 0 ? getFirstVisiblePosition() : Math.min(getCount() - 1, getLastVisiblePosition());
        }
        targetPosition = position;
        invalidate();
    }

    private void stopDrag(boolean drop) {
        // The hidden source row is shown again if it is still on screen.
        View child = getChildAt(srcPosition - getFirstVisiblePosition());
        if (child != null) {
            child.setVisibility(View.VISIBLE);
        }
        View view = floatView;
        // Cleared before the drop callback, so isDragging is already false while the adapter
        // reorders.
        floatView = null;
        // A drop is reported only on release and only when the row would move.
        if (drop && dropListener != null && targetPosition >= 0 && targetPosition != srcPosition) {
            dropListener.drop(srcPosition, targetPosition);
        }
        floatViewManager.onDestroyFloatView(view);
        srcPosition = -1;
        targetPosition = -1;
        // Redraws every row, such as after the adapter has reordered its data.
        invalidateViews();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floatView != null) {
            canvas.save();
            // Drawn after super.dispatchDraw, so it sits over the rows; the translate moves the
            // view laid out at the origin to floatPoint.
            canvas.translate(floatPoint.x, floatPoint.y);
            floatView.draw(canvas);
            canvas.restore();
        }
    }
}
