package jp.quatenex.linecamera.android.edit.controller;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.param.EditParam;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;
import jp.quatenex.linecamera.android.common.helper.AnimationHelper;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.edit.model.EditType;

/**
 * The menu bar (GNB) of the edit and beauty screens: a scrollable row of tab buttons. The buttons
 * that don't belong to the screen's mode are hidden (collage shows its own tabs instead of the
 * photo tabs); every other button reports its taps to the screen.
 */
public class GNBCtrl {

	private final ViewFindableById owner;
	private final EditParam editParam;
	private HorizontalScrollView scrollView;
	private ViewGroup buttonGroup;

	public GNBCtrl(ViewFindableById owner, EditParam editParam) {
		this.owner = owner;
		this.editParam = editParam;
	}

	public void initialize(View.OnClickListener onClickListener, boolean useAnim) {
		scrollView = (HorizontalScrollView) owner.findViewById(R.id.gnb_scroll);
		buttonGroup = (ViewGroup) owner.findViewById(R.id.gnb_btn_group);
		if (buttonGroup == null) {
			buttonGroup = (ViewGroup) owner.findViewById(R.id.gnb_menubar_layout);
		}
		if (buttonGroup == null) {
			return;
		}
		boolean collage = editParam != null && editParam.getEditMode() == EditMode.COLLAGE;
		for (EditType type : EditType.values()) {
			if (type.btnId == 0) {
				break;
			}
			View button = buttonGroup.findViewById(type.btnId);
			if (button != null) {
				boolean show = isTabOfMode(type, collage);
				((View) button.getParent() == buttonGroup ? button : (View) button.getParent())
						.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		}
		setListener(buttonGroup, onClickListener);
		if (useAnim) {
			AnimationHelper.switchHorizontalityAnimation(buttonGroup, true, false, null);
		}
	}

	private static boolean isTabOfMode(EditType type, boolean collage) {
		switch (type) {
		case COLLAGE_LIST:
		case COLLAGE_DETAIL:
			return collage;
		case FILTER:
		case FILTER_FX2:
		case TRANSFORM:
		case FRAME:
		case WATERMARK:
		case BEAUTY:
			return !collage;
		default:
			return true;
		}
	}

	/**
	 * Every button below group reports its taps to listener, except a done button that already has
	 * its own listener (the edit screen's; the beauty screen's done button is one of its GNB
	 * buttons).
	 */
	private static void setListener(ViewGroup group, View.OnClickListener listener) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child.getId() == R.id.next_btn && child.hasOnClickListeners()) {
				continue;
			}
			if (child instanceof ViewGroup && !child.isClickable()) {
				setListener((ViewGroup) child, listener);
			} else if (child.isClickable() || child instanceof android.widget.ImageButton) {
				child.setOnClickListener(listener);
			}
		}
	}

	public int getScrollPositionX() {
		return scrollView == null ? 0 : scrollView.getScrollX();
	}

	public void moveToX(final int x) {
		if (scrollView != null) {
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(x, 0);
				}
			});
		}
	}

	/** Scrolls the menu bar so that type's button is in view. */
	public void onTabChanged(EditType type) {
		if (scrollView == null || type.btnId == 0) {
			return;
		}
		View button = owner.findViewById(type.btnId);
		if (button == null) {
			return;
		}
		int left = button.getLeft();
		int right = button.getRight();
		int scrollX = scrollView.getScrollX();
		int width = scrollView.getWidth();
		if (left < scrollX) {
			scrollView.smoothScrollTo(left, 0);
		} else if (right > scrollX + width) {
			scrollView.smoothScrollTo(right - width, 0);
		}
	}

	/** Drops the buttons' listeners when the screen goes away. */
	public void releaseDecoGroup() {
		if (buttonGroup != null) {
			setListener(buttonGroup, null);
		}
	}
}
