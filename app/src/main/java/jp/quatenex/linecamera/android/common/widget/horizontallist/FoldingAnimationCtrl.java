package jp.quatenex.linecamera.android.common.widget.horizontallist;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

/**
 * Animates the items of a folding list: when a set unfolds its sub items slide out from the set
 * (and fade in with the alpha effect); when it folds, the items after it slide back. The adapter
 * calls runFoldAnimation for every item view it binds; only items in the pending range move.
 */
public class FoldingAnimationCtrl {

	static final int DURATION = 250;

	private HorizontalListView listView;
	private boolean alphaEffectEnabled;
	private int rangeStart = -1;
	private int rangeEnd = -1;
	private int fromDeltaX;
	private int lastPosition = -1;

	public void setListView(HorizontalListView listView) {
		this.listView = listView;
	}

	public void setAlphaEffectEnabled(boolean enabled) {
		this.alphaEffectEnabled = enabled;
	}

	/**
	 * The set at position opens its subListSize items, which slide out from the clicked item.
	 */
	public void runUnfoldAnimation(int position, int subListSize, View clickedItemView) {
		rangeStart = position + 1;
		rangeEnd = position + subListSize;
		lastPosition = -1;
		fromDeltaX = -(clickedItemView == null ? 0 : clickedItemView.getWidth());
	}

	/**
	 * The set at position closes; the items after it slide back over its subListSize items.
	 */
	public void prepareFoldAnimation(int position, int subListSize) {
		rangeStart = position + 1;
		rangeEnd = Integer.MAX_VALUE;
		lastPosition = -1;
		View first = listView == null || listView.getChildCount() <= position ? null : listView.getChildAt(position);
		fromDeltaX = (first == null ? 0 : first.getWidth()) * subListSize;
	}

	public void runFoldAnimation(View itemView, int position) {
		if (position <= lastPosition) {
			rangeStart = rangeEnd = -1;
		}
		lastPosition = position;
		if (position < rangeStart || position > rangeEnd) {
			return;
		}
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new TranslateAnimation(fromDeltaX, 0, 0, 0));
		if (alphaEffectEnabled) {
			set.addAnimation(new AlphaAnimation(0.0f, 1.0f));
		}
		set.setDuration(DURATION);
		itemView.startAnimation(set);
		if (position == rangeEnd) {
			rangeStart = rangeEnd = -1;
		}
	}
}
