/*
 * Connects an HListView to the FastScrollCtrl base class. It reports the list's idle scroll state,
 * first visible position and item count, and scrolls the list when asked.
 */
package jp.quatenex.linecamera.android.edit.controller;

import android.widget.ImageButton;

import it.sephiroth.android.library.widget.HListView;

public class HListViewFastScrollCtrl extends FastScrollCtrl {

    private final HListView listView;

    public HListViewFastScrollCtrl(HListView listView, ImageButton scrollLeft, ImageButton scrollRight) {
        super(scrollLeft, scrollRight);
        this.listView = listView;
    }

    @Override
    protected int getIdleState() {
        return HListView.OnScrollListener.SCROLL_STATE_IDLE;
    }

    @Override
    protected void smoothScrollToPosition(final int jumpTo, final int moveTo) {
        // The list first jumps straight to jumpTo, then animates from there to moveTo, so only the
        // stretch between the two positions is animated.
        listView.setSelection(jumpTo);
        listView.smoothScrollToPosition(moveTo);
    }

    @Override
    protected int getFirstVisiblePosition() {
        return listView.getFirstVisiblePosition();
    }

    @Override
    protected int getCount() {
        return listView.getCount();
    }

}
