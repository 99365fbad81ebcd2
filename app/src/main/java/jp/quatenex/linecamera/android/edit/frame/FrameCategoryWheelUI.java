package jp.quatenex.linecamera.android.edit.frame;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;
import jp.quatenex.linecamera.android.edit.listener.EditListener;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo;

/**
 * The row of frame categories above the frame list. Choosing one scrolls the list to it; the
 * list, when scrolled by hand, moves the selection here without an event.
 */
public class FrameCategoryWheelUI {

	public interface OnCategoryChangeListener {
		void onChanged(FrameTabType tabType, boolean fromUser);
	}

	/**
	 * Set while a restored category is being applied, so that wheel scrolling raises no events.
	 */
	public boolean preventWheelScrollEvent;

	private final Activity owner;
	private final EditModel editModel;
	private final EditListener editListener;
	private FrameModel frameModel;
	private OnCategoryChangeListener listener;
	private ViewGroup wheelView;
	private String currentCategoryId;

	public FrameCategoryWheelUI(Activity owner, EditModel editModel, EditListener editListener) {
		this.owner = owner;
		this.editModel = editModel;
		this.editListener = editListener;
	}

	public void init(FrameCtrlImpl frameCtrl, ViewFindableById vf, FrameModel frameModel, FrameOverviewBo overviewBo,
			OnCategoryChangeListener listener) {
		this.frameModel = frameModel;
		this.listener = listener;
		this.wheelView = vf.findViewById(R.id.frame_category_wheel);
		this.currentCategoryId = frameModel.getCurrentCategoryId();
		// the tabs with content, which the list is then made of
		frameCtrl.makeVisibleCategoryList();
		buildWheel();
	}

	private void buildWheel() {
		if (wheelView == null) {
			return;
		}
		wheelView.removeAllViews();
		List<FrameTabType> categories = frameModel.getVisibleCategoryList();
		for (final FrameTabType tabType : categories) {
			TextView item = new TextView(owner);
			item.setText(tabType.name());
			item.setBackgroundResource(R.drawable.frame_category_item);
			item.setTextColor(Color.BLACK); // on the light chips of every skin
			item.setTag(tabType.getCategoryId());
			int padding = owner.getResources().getDimensionPixelSize(R.dimen.frame_item_gap);
			item.setPadding(padding * 2, padding, padding * 2, padding);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectCategory(tabType.getCategoryId(), true);
				}
			});
			wheelView.addView(item);
		}
		updateSelection();
	}

	private void updateSelection() {
		if (wheelView == null) {
			return;
		}
		for (int i = 0; i < wheelView.getChildCount(); i++) {
			View child = wheelView.getChildAt(i);
			child.setSelected(child.getTag() != null && child.getTag().equals(currentCategoryId));
		}
	}

	public String getCurrnetCategoryId() {
		return currentCategoryId;
	}

	/**
	 * Selects the category and tells the listener, which scrolls the list to it.
	 */
	public void selectCategory(String categoryId, boolean fromUser) {
		selectCategoryWithNoEvent(categoryId, false);
		FrameTabType tabType = FrameTabType.getTabTypeByCategoryId(categoryId);
		if (tabType != null) {
			frameModel.setCurrentCategory(tabType);
			editModel.setLastSelectedFrameTab(tabType);
			if (listener != null) {
				listener.onChanged(tabType, fromUser);
			}
		}
	}

	public void selectCategoryWithNoEvent(String categoryId, boolean withAnimation) {
		currentCategoryId = categoryId;
		updateSelection();
	}
}
