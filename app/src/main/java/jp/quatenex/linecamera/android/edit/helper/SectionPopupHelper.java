/*
 * Shows a list of section actions as an overlay next to a separator row in a ListView, using two
 * popup layouts that already exist in the activity: one opening below the row and one opening
 * above it. showPopup adds the fixed dimension heights to each model's height, uses the lower
 * popup unless it would reach the list's bottom edge, places it with top padding or margin, and
 * inserts one view per model into section_popup_parent_layout at viewAddIndex. A press or move on
 * the list or on either popup dismisses it, and dismissing removes the inserted views again. The
 * helper also stores the list's scroll position so refreshListView can restore it after swapping
 * adapters. Static methods set up the fold, popup and intro buttons of a separator row.
 */
package jp.quatenex.linecamera.android.edit.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.edit.model.SectionPopupModel;

public class SectionPopupHelper {
	
	private final Activity owner;
	private final ListView listView;
	private View popupView;
	private View upperPopupView;
	private View separatorView;
	/**
	 * Number of children section_popup_parent_layout holds before any model views are added.
	 * dismissPopup removes every child beyond this count.
	 */
	private static final int DEFAULT_INCLUDE_IMAGE_VIEW_COUNT = 3;

	/**
	 * Scroll snapshot taken whenever a popup opens, and restored by refreshListView.
	 */
	private int firstVisiblePosition = 0;
	private int topOfFirstVisibleView = 0;
	
	/**
	 * Shared by the list and both popups. DOWN and MOVE dismiss the popup, and ACTION_OUTSIDE is
	 * ignored. Returning false lets the touch continue, so the list still scrolls.
	 */
	View.OnTouchListener onPopupViewTouchListener = new View.OnTouchListener() {
		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View view, MotionEvent motion) {
			final int action = motion.getAction();
			switch (action) {
			case MotionEvent.ACTION_OUTSIDE:
				break;
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				dismissPopup();
				break;
			}
			return false;
		}
	};
	/**
	 * Insert position for model views: 2 in the lower popup, 1 in the upper popup. dismissPopup
	 * reuses the value set by the last showPopup, so that removal starts at the same position
	 * where the views were inserted.
	 */
	int viewAddIndex = 2;
	
	/**
	 * Replaces any touch listener already on the list. The owner activity must contain
	 * popup_layout and upper_popup_layout.
	 */
	public SectionPopupHelper(final Activity owner, final ListView listView) {
		this.owner = owner;
		this.listView = listView;
		this.listView.setOnTouchListener(onPopupViewTouchListener);
		initPopupView();
	}
	
	private void initPopupView() {
		popupView = owner.findViewById(R.id.popup_layout);
		ResType.IMAGE.apply(
				popupView.findViewById(R.id.shop_more), 
				Option.DEEPCOPY, 
				StyleGuide.SHOP_SUB_MORE);
		
		upperPopupView = owner.findViewById(R.id.upper_popup_layout);
		ResType.IMAGE.apply(
				upperPopupView.findViewById(R.id.shop_upper_more), 
				Option.DEEPCOPY, 
				StyleGuide.SHOP_SUB_MORE);
		
		popupView.setOnTouchListener(onPopupViewTouchListener);
		upperPopupView.setOnTouchListener(onPopupViewTouchListener);
	}
	
	public void showPopup(final View v, final ArrayList<SectionPopupModel> sectionPopupModels) {
		// Uses the button's parent as the separator. top is the button's top plus its top padding,
		// and bottom is its bottom minus its top padding, both relative to that parent.
		showPopup(v, (View)v.getParent(), v.getTop() + v.getPaddingTop(), v.getBottom() - v.getPaddingTop(), sectionPopupModels);
	}
	
	/**
	 * Also takes the scroll snapshot, so a later refreshListView returns to the current position.
	 */
	public void setSeparatorView(final View separatorView) {
		this.separatorView = separatorView;
		this.setFirstVisibleViewAndPosition();
	}
	
	public void setFirstVisibleViewAndPosition() {
		this.firstVisiblePosition = listView.getFirstVisiblePosition();
		// getChildAt(0) is the first visible row. With no children, the offset falls back to 0.
		View firstView = listView.getChildAt(0);
		if (firstView != null) {
			this.topOfFirstVisibleView = firstView.getTop();
		} else {
			this.topOfFirstVisibleView = 0;
		}
	}
	
	public void showPopup(final View popupBtn,
			final View separatorView, final int top, final int bottom, 
			final ArrayList<SectionPopupModel> sectionPopupModels) {
		// An empty model list shows nothing and leaves the current popup state unchanged.
		if (CollectionUtils.isEmpty(sectionPopupModels)) {
			return;
		}
		this.setSeparatorView(separatorView);
		this.setFirstVisibleViewAndPosition();
		
		int listViewBottom = listView.getBottom();
		int buttonTop = separatorView.getTop();
		// Distance from the top of the list to the button: the separator's top plus the button's
		// offset within the separator.
		int topPadding = buttonTop + top;
		int paddingBottom;
		int topMargin = 0;
		
		Resources resources = owner.getResources();
		int topViewHeight = resources.getDimensionPixelSize(R.dimen.section_popup_top_view_hieght);
		int middleViewHeight = resources.getDimensionPixelSize(R.dimen.section_popup_middle_view_hieght);
		int bottomViewHeight = resources.getDimensionPixelSize(R.dimen.section_popup_bottom_view_hieght);
		int separatorViewHeight = resources.getDimensionPixelSize(R.dimen.section_popup_separator_hieght);
		int moreViewHeight = resources.getDimensionPixelSize(R.dimen.section_popup_more_height) + resources.getDimensionPixelSize(R.dimen.section_popup_more_padding);
		// Fixed parts first, then each model adds its own height. For example, more 40 + top 10 +
		// bottom 10, plus three models of 50 each, gives 210.
		int popupViewHeight = moreViewHeight + topViewHeight + bottomViewHeight;
		
		for (SectionPopupModel sectionPopupModel : sectionPopupModels) {
			popupViewHeight += sectionPopupModel.getViewHeight(middleViewHeight, separatorViewHeight, sectionPopupModels);
		}
		
		View popupLayout = popupView;
		// popupView 가 overFlow 된다면,
		if (listViewBottom <= topPadding + popupViewHeight) {
			popupLayout = upperPopupView;
			topPadding = buttonTop - popupViewHeight + bottom;
		} 
		if (popupLayout == popupView) {
			viewAddIndex = 2;
			// Padding cannot be negative, so when the button sits above the list's visible top,
			// the overshoot moves into a negative top margin and the lower popup moves up with it.
			if (topPadding < 0) {
				topMargin = topPadding;
				topPadding = 0;
			}
		} else {
			viewAddIndex = 1;
		}

		paddingBottom = popupLayout.getPaddingBottom();
		popupLayout.setPadding(popupLayout.getPaddingLeft(), topPadding, popupLayout.getPaddingRight(), paddingBottom);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)popupLayout.getLayoutParams();
		Display display = owner.getWindowManager().getDefaultDisplay();
		layoutParams.topMargin = topMargin;
		// The layout is made as tall as the display so the popup content still fits after the top
		// padding pushes it down.
		layoutParams.height = display.getHeight();
		popupLayout.setLayoutParams(layoutParams);
		
		LinearLayout sectionPopupParent = (LinearLayout) popupLayout.findViewById(R.id.section_popup_parent_layout);
		for (int i = 0; i < sectionPopupModels.size(); ++i) {
			SectionPopupModel sectionPopupModel = sectionPopupModels.get(i);
			// Models are inserted at consecutive indexes starting at viewAddIndex. This keeps
			// their order and places them between the layout's fixed children.
			sectionPopupParent.addView(sectionPopupModel.getView(owner.getApplicationContext(), sectionPopupModels), viewAddIndex + i);
		}

		popupLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The popup is dismissed first so the inserted views are removed. The adapter is then replaced
	 * and the stored scroll snapshot is restored. The restore is skipped if the stored position is
	 * negative.
	 */
	public void refreshListView(final BaseAdapter adapter) {
		dismissPopup();
		
		listView.setAdapter(adapter);
		if (firstVisiblePosition >= 0) {
			listView.setSelectionFromTop(firstVisiblePosition, topOfFirstVisibleView);
		}
	}
	
	/**
	 * Uses the default clear-all message with the clear-all and cancel button labels.
	 */
	public void showAlertDialogWithDeleteMsg(final DialogInterface.OnClickListener onClickListener) {
		showAlertDialogWithDeleteMsg(onClickListener, R.string.clear_all, R.string.alert_clear_all_positive, R.string.alert_common_cancel);
	}
	
	/**
	 * Closes any open popup before showing the confirmation. The positive button is styled red.
	 * The negative button has no listener here.
	 */
	public void showAlertDialogWithDeleteMsg(final DialogInterface.OnClickListener onClickListener, final int msgResId, final int positiveBtnTextId, final int negativeBtnTextId) {
		dismissPopup();
		new CustomAlertDialog.Builder(owner)
			.contentText(msgResId)
			.positiveText(positiveBtnTextId)
			.positiveStyle(StyleGuide.RED)
			.positiveListener(onClickListener)
			.negativeText(negativeBtnTextId)
			.show();
	}
	
	/**
	 * Each popup is handled only if it is visible, so calling this when nothing is shown does
	 * nothing.
	 */
	public void dismissPopup() {
		if (popupView.getVisibility() == View.VISIBLE) {
			popupView.setVisibility(View.GONE);
			dismissPopup(popupView);
		}
		
		if (upperPopupView.getVisibility() == View.VISIBLE) {
			upperPopupView.setVisibility(View.GONE);
			dismissPopup(upperPopupView);
		}
	}
	
	private void dismissPopup(final View view) {
		LinearLayout sectionPopupParent = (LinearLayout) view.findViewById(R.id.section_popup_parent_layout);
		// Example: the lower popup with 3 fixed children and 4 added has 7 children, so 4 views
		// are removed starting at index 2.
		if (sectionPopupParent.getChildCount() > DEFAULT_INCLUDE_IMAGE_VIEW_COUNT) {
			sectionPopupParent.removeViews(viewAddIndex, sectionPopupParent.getChildCount() - DEFAULT_INCLUDE_IMAGE_VIEW_COUNT);
		}
	}
	
	public View getSeparatorView() {
		return separatorView;
	}
	
	/**
	 * Shorthand with an empty name, the fold button shown, and no intro.
	 */
	public static void setPopupButton(final Object tag, final ViewGroup v, final boolean folded, boolean showPopupBtn) {
		setPopupButton(tag, "", v, folded, true, showPopupBtn, false);
	}
	
	public static void setPopupButton(final Object tag, final String name, final ViewGroup v, final boolean folded, boolean showPopupBtn) {
		setPopupButton(tag, name, v, folded, true, showPopupBtn, false);
	}
	
	/**
	 * showIntro takes priority: it shows the intro button, hides the popup button and fold image,
	 * and makes the fold button unclickable. Otherwise the popup button follows showPopupBtn. When
	 * the fold button is shown, it records tag and name so a click handler can tell which section
	 * was pressed.
	 */
	public static void setPopupButton(
			final Object tag, 
			final String name, 
			final ViewGroup v, 
			final boolean folded, 
			boolean showFoldBtn, 
			boolean showPopupBtn,
			boolean showIntro) {
		// setting visual of popup button.
		final View popupBtn = v.findViewById(R.id.separator_popup_btn);
		final View introBtn = v.findViewById(R.id.separator_popup_intro_open_btn);
		final View foldUnfoldBtn = v.findViewById(R.id.separator_popup_fold_unfold_btn);
		final View foldUnfoldImg = v.findViewById(R.id.separator_popup_fold_unfold_img);

		if (showIntro) {
			introBtn.setVisibility(View.VISIBLE);
			popupBtn.setVisibility(View.GONE);
			foldUnfoldImg.setVisibility(View.GONE);
			foldUnfoldBtn.setClickable(false);
		}
		else {
			popupBtn.setVisibility(showPopupBtn ? View.VISIBLE : View.GONE);
			introBtn.setVisibility(View.GONE);
			if (showFoldBtn) {
				foldUnfoldImg.setVisibility(View.VISIBLE);
				foldUnfoldBtn.setClickable(true);
				foldUnfoldBtn.setSelected(folded);
				foldUnfoldBtn.setTag(R.id.section_position_tag, tag);
				foldUnfoldBtn.setTag(R.id.separator_name_tag, name);
			} else {
				foldUnfoldImg.setVisibility(View.GONE);
				foldUnfoldBtn.setClickable(false);
			}
		}
	}
	
	/**
	 * Turns off all of a separator's controls: the fold button stops responding to clicks, and the
	 * fold image and popup button are hidden.
	 */
	public static void disablePopupButton(final ViewGroup v) {
		v.findViewById(R.id.separator_popup_fold_unfold_btn).setClickable(false);
		v.findViewById(R.id.separator_popup_fold_unfold_img).setVisibility(View.GONE);
		v.findViewById(R.id.separator_popup_btn).setVisibility(View.GONE);
	}


}
