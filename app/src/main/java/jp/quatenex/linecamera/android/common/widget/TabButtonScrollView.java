/*
 * Horizontal scroll view that tells listeners how far its single content child can scroll. After
 * every layout it recomputes the scroll range max and reports whether the content overflows. On
 * each scroll change it reports the raw position and widths, then a first/last flag pair derived
 * from max. The first child must be a ViewGroup, since both width lookups cast to it.
 */
package jp.quatenex.linecamera.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

public class TabButtonScrollView extends HorizontalScrollView {
	
	private OnScrollListener scrollListener;
	/**
	 * Largest scrollX, child width minus view width, where zero means the content fits; child 900
	 * and view 600 give 300, and child 500 gives 0 after the clamp in init.
	 */
	private int max;
	private boolean inited;
	private OnSizeChangedListener sizeChangedListener;
	
	public interface OnSizeChangedListener {
		void onSizeChanged(boolean scrollable);
	}
	
	public void setOnScrollListener(OnScrollListener listener) {
		this.scrollListener = listener;
	}
	
	public interface OnScrollListener {
		void onScroll(int scrollX, int viewWidth, int childWidth);
		void onScroll(boolean isFirst, boolean isLast);
	}

	public TabButtonScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TabButtonScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabButtonScrollView(Context context) {
		super(context);
	}

	private void init() {
		max = Math.max(0, getChildWidth() - getWidth());
		inited = true;
	}
	
	public int getChildWidth() {
		ViewGroup child = (ViewGroup) getChildAt(0);
		return child.getWidth();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		init();
		if (sizeChangedListener != null) {
			sizeChangedListener.onSizeChanged(max != 0);
		}
	}
	
	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		sizeChangedListener = listener;
		// A listener set after the first layout gets the current overflow state at once rather
		// than waiting for the next layout.
		if (inited && sizeChangedListener != null) {
			sizeChangedListener.onSizeChanged(max != 0);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) {
			notifyScrollEvent();
		}
	}
	
	private void notifyScrollEvent() {
		{
			if (max == 0) {
				ViewGroup child = (ViewGroup) getChildAt(0);
				int childWidth = child.getWidth();
				max = childWidth - getWidth();
			}
		}
		
		int curr = getScrollX();
		scrollListener.onScroll(curr, getWidth(), getChildAt(0).getWidth());
		// Position 0 is checked before the last check, so with max 0 only (true, false) is sent;
		// with max 300, position 300 sends (false, true) and 150 sends (false, false).
		if (curr == 0) {
			scrollListener.onScroll(true, false);
		} else {
			if (curr >= max) {
				scrollListener.onScroll(false, true);
			} else {
				scrollListener.onScroll(false, false);
			}
		}
	}

	public void scrollToWithEvent(int x, int y) {
		// Notifies straight away instead of relying on onScrollChanged, so listeners get a report
		// even when the target equals the current position.
		smoothScrollTo(x, y);
		notifyScrollEvent();
	}
}
