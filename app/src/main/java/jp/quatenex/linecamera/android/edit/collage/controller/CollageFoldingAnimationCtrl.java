/*
 * A FoldingAnimationCtrl tied at construction to the collage's horizontal list view through
 * setListView.
 */
package jp.quatenex.linecamera.android.edit.collage.controller;

import android.app.Activity;

import jp.quatenex.linecamera.android.common.widget.horizontallist.FoldingAnimationCtrl;
import jp.quatenex.linecamera.android.common.widget.horizontallist.HorizontalListView;
import jp.quatenex.linecamera.android.edit.collage.model.CollageListItemContainer;

/**
 * The folding animation of the collage layout list.
 */
public class CollageFoldingAnimationCtrl extends FoldingAnimationCtrl {

	public CollageFoldingAnimationCtrl(Activity owner, int itemGap, HorizontalListView listView, CollageListItemContainer listContainer) {
		setListView(listView);
	}
}
