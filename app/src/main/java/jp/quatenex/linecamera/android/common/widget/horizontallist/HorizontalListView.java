/*
 * Lays out one child per adapter item in a row: item i starts at outerPadding plus the measured
 * widths and gaps of the items before it, shifted left by scrollXPosition. The observer and
 * setAdapter rebuild every child, reusing an old view only at the same position with the same view
 * type. Drags and Scroller flings change scrollXPosition, which is clamped to 0..(contentWidth -
 * width), and report deltas and scroll finish to the listener. A ScrollPosition that can't be
 * applied yet waits as pendingPosition, and a reserved one waits for the rebuild, until onLayout
 * applies them.
 */
package jp.quatenex.linecamera.android.common.widget.horizontallist;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A horizontally scrolling list of adapter items, with padding before the first and after the
 * last item and a gap between items. Every item is a child view; scrolling moves them. Its
 * position can be saved (item index and offset) and restored once the items are laid out.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	/**
	 * An item index and the pixel offset of its left edge from the list's left edge.
	 */
	public static class ScrollPosition implements Parcelable {
		public final int index;
		/**
		 * setScrollPosition turns this into scrollX = itemLeft(index) - offset; e.g. itemLeft 200
		 * and offset 30 give 170. A negative offset means the item is partly scrolled off the left
		 * edge.
		 */
		public final int offset;

		public ScrollPosition(int index, int offset) {
			this.index = index;
			this.offset = offset;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(index);
			dest.writeInt(offset);
		}

		public static final Creator<ScrollPosition> CREATOR = new Creator<ScrollPosition>() {
			@Override
			public ScrollPosition createFromParcel(Parcel source) {
				// Java evaluates the arguments left to right, so the first readInt is the index,
				// matching writeToParcel.
				return new ScrollPosition(source.readInt(), source.readInt());
			}

			@Override
			public ScrollPosition[] newArray(int size) {
				return new ScrollPosition[size];
			}
		};
	}

	interface OnScrollListener {
		void onScrolled(int scrollX, int delta);

		void onScrollFinished();
	}

	private ListAdapter adapter;
	/** The view type of each child, by position. */
	private int[] childTypes = new int[0];
	private int outerPadding;
	private int lastItemPaddingRight;
	private int itemGap;
	private float flingSpeed = 1.0f;
	/**
	 * Pixels the content is scrolled left; 0 puts the first item at outerPadding.
	 */
	private int scrollXPosition;
	/**
	 * pendingPosition is applied at the next layout that has enough children and a width;
	 * reservedPosition becomes pending only after a layout with enough children.
	 */
	private ScrollPosition pendingPosition;
	private ScrollPosition reservedPosition;
	private int selection;
	private float lastX;
	private float downX;
	private boolean dragging;
	private final int touchSlop;
	private final Scroller scroller;
	private android.view.VelocityTracker velocityTracker;
	private OnScrollListener scrollListener;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scroller = new Scroller(context);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		scrollXPosition = 0;
		rebuild();
	}

	private void rebuild() {
		// Old children are collected before they are removed so getView can get them back as
		// convertView.
		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++) {
			old[i] = getChildAt(i);
		}
		int[] oldTypes = childTypes;
		removeAllViewsInLayout();
		childTypes = new int[adapter != null ? adapter.getCount() : 0];
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				// An old view goes back only to an item of its own view type, as in Android's lists.
				childTypes[i] = adapter.getItemViewType(i);
				// e.g. 5 old children and 7 new items: positions 5 and 6 always get a new view.
				boolean reusable = i < old.length && i < oldTypes.length && oldTypes[i] == childTypes[i];
				final View child = adapter.getView(i, reusable ? old[i] : null, this);
				final int position = i;
				child.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The id is read from the adapter when clicked, not when bound.
						performItemClick(child, position, adapter.getItemId(position));
					}
				});
				LayoutParams lp = child.getLayoutParams();
				if (lp == null) {
					lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				// Adds without a layout request each time; the single requestLayout below covers
				// them all.
				addViewInLayout(child, i, lp, true);
			}
		}
		requestLayout();
		invalidate();
	}

	/** Extra room after the last item, so it can scroll clear of the right edge. */
	public void setLastItemPaddingRight(int lastItemPaddingRight) {
		this.lastItemPaddingRight = lastItemPaddingRight;
		requestLayout();
	}

	public void setOuterPadding(int outerPadding) {
		this.outerPadding = outerPadding;
		requestLayout();
	}

	public void setItemGap(int itemGap) {
		this.itemGap = itemGap;
		requestLayout();
	}

	public void setFlingSpeed(float flingSpeed) {
		this.flingSpeed = flingSpeed;
	}

	void setOnScrollListener(OnScrollListener listener) {
		this.scrollListener = listener;
	}

	@Override
	public View getSelectedView() {
		return selection < getChildCount() ? getChildAt(selection) : null;
	}

	/**
	 * Scrolls so the item is the first one shown.
	 */
	@Override
	public void setSelection(int position) {
		selection = position;
		setScrollPosition(new ScrollPosition(position, 0));
	}

	public int getScrollXPosition() {
		return scrollXPosition;
	}

	public void setScrollXPosition(int x) {
		int old = scrollXPosition;
		// Clamping comes before the comparison, so the listener hears only of real changes; the
		// delta is positive when the content moves left.
		scrollXPosition = clamp(x);
		requestLayout();
		invalidate();
		if (scrollListener != null && old != scrollXPosition) {
			scrollListener.onScrolled(scrollXPosition, scrollXPosition - old);
		}
	}

	public void setScrollPosition(ScrollPosition position) {
		if (position == null) {
			return;
		}
		// Item positions come from measured child widths, so a position is applied now only when
		// its child exists and the view has a width.
		if (getChildCount() <= position.index || getWidth() == 0) {
			pendingPosition = position;
			requestLayout();
			return;
		}
		setScrollXPosition(itemLeft(position.index) - position.offset);
	}

	/**
	 * The first item at least partly shown, and how far its left edge lies from the list's.
	 */
	public ScrollPosition getFirstVisibleScrollPosition() {
		for (int i = 0; i < getChildCount(); i++) {
			int left = itemLeft(i) - scrollXPosition;
			// First child whose right edge is past 0; e.g. itemLeft 100, scroll 130 and width 80
			// give left -30 and right 50, so (i, -30). With no children the result is (0, 0).
			if (left + getChildAt(i).getMeasuredWidth() > 0) {
				return new ScrollPosition(i, left);
			}
		}
		return new ScrollPosition(0, 0);
	}

	/**
	 * Keeps the current position to restore after the items are rebuilt.
	 */
	public void reserveRecoveringScrollPosition() {
		reservedPosition = getFirstVisibleScrollPosition();
	}

	private int itemLeft(int index) {
		int x = outerPadding;
		// Widths 50 and 60, padding 10 and gap 5 give itemLeft(1) = 65 and itemLeft(2) = 130;
		// indexes past the last child stop at the child count.
		for (int i = 0; i < index && i < getChildCount(); i++) {
			x += getChildAt(i).getMeasuredWidth() + itemGap;
		}
		return x;
	}

	private int contentWidth() {
		int n = getChildCount();
		// With the widths above, the last item ends at 125, plus outerPadding 10 and
		// lastItemPaddingRight.
		return n == 0 ? 0 : itemLeft(n - 1) + getChildAt(n - 1).getMeasuredWidth() + outerPadding + lastItemPaddingRight;
	}

	private int clamp(int x) {
		// Content narrower than the view gives a maximum of 0, so the list can't scroll.
		int max = Math.max(0, contentWidth() - getWidth());
		return Math.max(0, Math.min(max, x));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			// MATCH_PARENT and WRAP_CONTENT are negative, so both measure the child at its own
			// width; heights are at most the list's height.
			int widthSpec = lp != null && lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(widthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The reserved position takes the place of any earlier pending one.
		if (reservedPosition != null && getChildCount() > reservedPosition.index) {
			pendingPosition = reservedPosition;
			reservedPosition = null;
		}
		if (pendingPosition != null && getChildCount() > pendingPosition.index && getWidth() > 0) {
			// Assigned directly, so a restored position sends no onScrolled.
			scrollXPosition = clamp(itemLeft(pendingPosition.index) - pendingPosition.offset);
			pendingPosition = null;
		}
		// Uses the same start and step as itemLeft, so laid-out positions agree with the scroll
		// arithmetic.
		int x = outerPadding - scrollXPosition;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth() + itemGap;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				dragging = false;
				scroller.forceFinished(true);
				break;
			case MotionEvent.ACTION_MOVE:
				// Children keep taps; the list takes the gesture only once the finger moves past
				// touch slop from the down point.
				if (Math.abs(ev.getX() - downX) > touchSlop) {
					dragging = true;
					// Starting from here keeps the first drag step from jumping by the slop.
					lastX = ev.getX();
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = android.view.VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = ev.getX();
				scroller.forceFinished(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				// Moving the finger left raises the scroll; the int cast drops fractions, and
				// lastX takes the full x, so the fractions are lost.
				setScrollXPosition(scrollXPosition + (int) (lastX - ev.getX()));
				lastX = ev.getX();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				velocityTracker.computeCurrentVelocity(1000);
				// Pixels per second, negated because the content scrolls opposite to the finger,
				// then scaled by flingSpeed.
				int velocity = (int) (-velocityTracker.getXVelocity() * flingSpeed);
				velocityTracker.recycle();
				velocityTracker = null;
				dragging = false;
				if (velocity != 0) {
					scroller.fling(scrollXPosition, 0, velocity, 0, 0, Math.max(0, contentWidth() - getWidth()), 0, 0);
					postInvalidateOnAnimation();
				} else if (scrollListener != null) {
					scrollListener.onScrollFinished();
				}
				return true;
			default:
				return true;
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			setScrollXPosition(scroller.getCurrX());
			postInvalidateOnAnimation();
			// On its last step computeScrollOffset still returns true with the scroller finished,
			// so the finish is reported once; a fling stopped by forceFinished on a new touch
			// reports none.
			if (scroller.isFinished() && scrollListener != null) {
				scrollListener.onScrollFinished();
			}
		}
	}
}
