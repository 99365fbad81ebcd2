// Stands in for the HListView library's it.sephiroth.android.library.widget.HListView (not served here).
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * A horizontal list: one child per adapter item, laid out left to right, scrolled by dragging or
 * flinging. A tap reports an item click, a long press an item long-click.
 */
public class HListView extends AdapterView<ListAdapter> {

    /**
     * In this stub the listener declares only the idle constant, while the library's listener also
     * declares scroll callbacks.
     */
    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
    }

    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };
    /** Moves one animation frame along a fling or smooth scroll. */
    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollTo(clamp(scroller.getCurrX()), 0);
                postOnAnimation(this);
            }
        }
    };
    private ListAdapter adapter;
    private int contentWidth;
    private int pendingSelection = -1;

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollTo(clamp(getScrollX() + (int) dx), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                scroller.fling(getScrollX(), 0, (int) -vx, 0, 0, maxScroll(), 0, 0);
                removeCallbacks(scrollStep);
                postOnAnimation(scrollStep);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int position = positionAt(e.getX());
                return position >= 0 && performItemClick(getChildAt(position), position, adapter.getItemId(position));
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int position = positionAt(e.getX());
                if (position >= 0 && performItemLongClick(getChildAt(position), position, adapter.getItemId(position))) {
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
            }
        });
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        scroller.forceFinished(true);
        scrollTo(0, 0);
        populate();
    }

    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    /** The first item whose view reaches into the visible area. */
    public int getFirstVisiblePosition() {
        int left = getScrollX() + getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getRight() > left) {
                return i;
            }
        }
        return 0;
    }

    /** Scrolls at once so that the item starts at the left edge (as far as the list can scroll). */
    public void setSelection(int position) {
        scroller.forceFinished(true);
        if (position < 0 || position >= getChildCount()) {
            return;
        }
        if (isLayoutRequested()) {
            pendingSelection = position;
        } else {
            scrollTo(clamp(getChildAt(position).getLeft() - getPaddingLeft()), 0);
        }
    }

    public void smoothScrollToPosition(int position) {
        if (position < 0 || position >= getChildCount()) {
            return;
        }
        int target = clamp(getChildAt(position).getLeft() - getPaddingLeft());
        scroller.forceFinished(true);
        scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0);
        removeCallbacks(scrollStep);
        postOnAnimation(scrollStep);
    }

    /** Makes one child per item, handing each item's current view back to the adapter for reuse. */
    private void populate() {
        // Unlike the library, which makes views only for the items on screen and recycles them
        // while scrolling, this stub keeps a child for every adapter item, so a child's index is
        // its item position; getChildAt(position) in this class relies on that.
        int count = getCount();
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View view = adapter.getView(i, old, this);
            if (view != old) {
                if (old != null) {
                    removeViewInLayout(old);
                }
                LayoutParams params = view.getLayoutParams();
                addViewInLayout(view, i, params != null ? params : generateDefaultLayoutParams(), true);
            }
        }
        if (getChildCount() > count) {
            removeViewsInLayout(count, getChildCount() - count);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int width = getPaddingLeft() + getPaddingRight();
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            int childWidthSpec = lp.width >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, verticalPadding, lp.height));
            width += child.getMeasuredWidth();
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height + verticalPadding, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        contentWidth = x + getPaddingRight();
        if (pendingSelection >= 0 && pendingSelection < getChildCount()) {
            scrollTo(clamp(getChildAt(pendingSelection).getLeft() - getPaddingLeft()), 0);
        } else {
            scrollTo(clamp(getScrollX()), 0);
        }
        pendingSelection = -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // This always intercepts, so child views never get touch events. The library's list takes
        // over only once a drag begins, which lets taps reach the item views.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }


    @Override
    protected int computeHorizontalScrollRange() {
        return contentWidth;
    }

    private int maxScroll() {
        return Math.max(0, contentWidth - getWidth());
    }

    private int clamp(int scrollX) {
        return Math.max(0, Math.min(scrollX, maxScroll()));
    }

    /** The item under x (in this view's coordinates), or -1. */
    private int positionAt(float x) {
        int contentX = (int) x + getScrollX();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (contentX >= child.getLeft() && contentX < child.getRight()) {
                return i;
            }
        }
        return -1;
    }
}
