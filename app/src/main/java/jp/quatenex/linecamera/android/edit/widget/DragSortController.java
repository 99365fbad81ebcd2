/*
 * Detects the start of a row drag. On ACTION_DOWN it records the touch and, through
 * startDragPosition, the row whose handle was hit along with the finger's offset in that row. On
 * the first ACTION_MOVE past the touch slop it asks the list to startDrag. Any other action clears
 * the pending hit. As FloatViewManager it builds the float view from the adapter's row and leaves
 * moves and removal unchanged.
 */
package jp.quatenex.linecamera.android.edit.widget;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Starts a drag on a DragSortListView when a row is touched on its drag handle (the view with
 * dragHandleId) and moved, and serves as its FloatViewManager. Subclasses choose where drags may
 * start (startDragPosition), make the float view and limit its moves.
 */
public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    private final DragSortListView listView;
    private final int dragHandleId;
    private final int touchSlop;
    private boolean removeEnabled;
    /**
     * −1 means no drag is pending; set on down, cleared on any action other than move, or once a
     * drag is tried.
     */
    private int hitPosition = -1;
    private int downX;
    private int downY;
    /**
     * deltaX and deltaY hold the touch's offset from the hit row's top-left, set only when a
     * handle is hit and passed on to startDrag.
     */
    private int deltaX;
    private int deltaY;

    /** dragInitMode and removeMode are kept for the callers' sake; drags start on move. */
    public DragSortController(DragSortListView listView, int dragHandleId, int dragInitMode, int removeMode) {
        this.listView = listView;
        this.dragHandleId = dragHandleId;
        // The distance the finger must move before the touch counts as a drag rather than a tap.
        this.touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public void setRemoveEnabled(boolean enabled) {
        this.removeEnabled = enabled;
    }

    public boolean isRemoveEnabled() {
        return removeEnabled;
    }

    /** The position whose drag handle is under the touch, or -1. */
    public int startDragPosition(MotionEvent ev) {
        return dragHandleHitPosition(ev);
    }

    public int dragHandleHitPosition(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int position = listView.pointToPosition(x, y);
        if (position == DragSortListView.INVALID_POSITION) {
            return -1;
        }
        // List children hold only the visible rows, so the child index is the position minus the
        // first visible position.
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (row == null) {
            return -1;
        }
        // A handle id of 0 makes the whole row the handle.
        View handle = dragHandleId == 0 ? row : row.findViewById(dragHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return -1;
        }
        Rect rect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        View view = handle;
        // Walks up from the handle to the row, adding each view's offset, so the rect ends in list
        // coordinates; a handle at (10, 5) in a container at (200, 0) in a row at top 300 gives a
        // rect starting at (210, 305).
        while (view != row && view.getParent() instanceof View) {
            rect.offset(view.getLeft(), view.getTop());
            view = (View) view.getParent();
        }
        rect.offset(row.getLeft(), row.getTop());
        if (!rect.contains(x, y)) {
            return -1;
        }
        deltaX = x - row.getLeft();
        deltaY = y - row.getTop();
        return position;
    }

    public boolean startDrag(int position, int deltaX, int deltaY) {
        return listView.startDrag(position, deltaX, deltaY);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Once a drag runs, the list takes the touches itself.
        if (listView.isDragging()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                hitPosition = startDragPosition(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (hitPosition != -1 && (Math.abs(ev.getY() - downY) > touchSlop || Math.abs(ev.getX() - downX) > touchSlop)) {
                    int position = hitPosition;
                    // Cleared before trying, so one down starts at most one drag even when
                    // startDrag fails.
                    hitPosition = -1;
                    if (startDrag(position, deltaX, deltaY)) {
                        // Consumes the move that started the drag.
                        return true;
                    }
                }
                break;
            default:
                hitPosition = -1;
                break;
        }
        return false;
    }

    @Override
    public View onCreateFloatView(int position) {
        // A null convertView makes the adapter build a fresh view, separate from the row shown in
        // the list.
        View view = listView.getAdapter().getView(position, null, listView);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    @Override
    public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
    }

    @Override
    public void onDestroyFloatView(View floatView) {
    }
}
