/*
 * Feeds each touch that lands on a child view to a GestureDetector while intercepting. A completed
 * single tap makes onInterceptTouchEvent report a click and take the event, while a long press is
 * reported from the detector's own callback. A given RecyclerViewScrollCtrl focuses the tapped
 * item before the click is reported.
 */
package jp.quatenex.linecamera.android.common.listener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import jp.quatenex.linecamera.android.edit.controller.RecyclerViewScrollCtrl;

/**
 * Turns taps and long presses on a RecyclerView's items into item click callbacks.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

	public interface OnItemClickListener {
		void onItemClick(View view, int position);

		void onItemLongClick(View view, int position);
	}

	private final OnItemClickListener listener;
	private final GestureDetector gestureDetector;
	/**
	 * Null with the three-argument constructor, which leaves focusing off.
	 */
	private RecyclerViewScrollCtrl focusCtrl;

	/**
	 * A tapped item is also scrolled into focus.
	 */
	public RecyclerItemClickListener(Context context, RecyclerView recyclerView, OnItemClickListener listener,
			RecyclerViewScrollCtrl focusCtrl) {
		this(context, recyclerView, listener);
		this.focusCtrl = focusCtrl;
	}

	public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
		this.listener = listener;
		this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// true only on the up of a tap, so the click is reported at that moment and not on
				// down or move.
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
				if (child != null) {
					RecyclerItemClickListener.this.listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
				}
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		View child = rv.findChildViewUnder(e.getX(), e.getY());
		// Touches outside every child never reach the detector; a tap yields true here, so the
		// event is intercepted and the click reported.
		if (child != null && gestureDetector.onTouchEvent(e)) {
			int position = rv.getChildAdapterPosition(child);
			if (focusCtrl != null) {
				focusCtrl.focusItem(position);
			}
			listener.onItemClick(child, position);
			return true;
		}
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}
}
