package jp.quatenex.linecamera.android.edit.frame;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.linecamera.android.edit.model.AspectRatio;
import jp.quatenex.linecamera.android.edit.model.DetailProperties;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;
import jp.quatenex.linecamera.android.resource.model.frame.FrameOverviewContainer;

/**
 * State of the frame tab: the selected frame and the one the list indicates, the category, the
 * thumbnail the list draws frames over, and the long-press preview.
 */
public class FrameModel {
	public final EditModel em;
	public int itemGap;
	public Bitmap lastThumbnail;
	public Bitmap thumbnail;
	public boolean longPressed;
	public Frame longPressedFrame;
	public boolean hideManualLayoutByLongPress;
	public Frame indicatedFrame;
	public String indicatedFrameCategoryId;
	public Frame prevFrame;
	public boolean rotationReserved;

	private Frame selectedFrame;
	private FrameTabType currentCategory = FrameTabType.SIMPLE;
	private List<FrameTabType> visibleCategoryList = new ArrayList<FrameTabType>();

	public FrameModel(EditModel em) {
		this.em = em;
	}

	public AspectRatio getAspectRatio() {
		AspectRatio ratio = em.getAspectRatio();
		return ratio == null ? AspectRatio.ONE_TO_ONE : ratio;
	}

	public EditType getCurrentDecoType() {
		return em.getEditType();
	}

	public boolean isDecoCropMode() {
		return em.isCropMode();
	}

	public Frame getSelectedFrame() {
		return selectedFrame;
	}

	public void setSelectedFrame(Frame frame) {
		this.selectedFrame = frame;
	}

	public boolean isFrameSelected() {
		return selectedFrame != null;
	}

	/**
	 * The selected frame's colour adjustment; the frame keeps this object, so changes to it stay
	 * with the frame.
	 */
	public DetailProperties getSelectedFrameDetailProperties() {
		return selectedFrame == null ? null : selectedFrame.getBhstProperties();
	}

	public boolean isSelectedFramePropertiesChanged() {
		return selectedFrame != null && selectedFrame.getBhstProperties().isPropertiesChanged();
	}

	public boolean needSelectedFrameApplyBHST() {
		return selectedFrame != null && selectedFrame.getBhstProperties().needToApplyBHST();
	}

	public String getSelectedFrameImageUrl(AspectRatio ratio) {
		return selectedFrame == null ? null : selectedFrame.getImageUrl(ratio);
	}

	/**
	 * After the frame data was loaded again, the selected frame is replaced by the loaded
	 * instance of the same name, which takes over the selected frame's colour adjustment.
	 */
	public void restoreSelectedFrame() {
		if (selectedFrame == null) {
			return;
		}
		FrameOverviewBo overviewBo = BeanContainerImpl.instance().getBean(FrameOverviewBo.class);
		FrameOverviewContainer container = overviewBo == null ? null : overviewBo.getContainer();
		Frame loaded = container == null ? null : container.getFrameByName(selectedFrame.name);
		if (loaded != null) {
			loaded.setBhstProperties(selectedFrame.getBhstProperties());
			selectedFrame = loaded;
		}
	}

	public boolean isIndicatedFrameInHistoryCategory() {
		return indicatedFrame != null && FrameTabType.HISTORY.getCategoryId().equals(indicatedFrameCategoryId);
	}

	public FrameTabType getCurrentCategory() {
		return currentCategory;
	}

	public String getCurrentCategoryId() {
		return currentCategory == null ? null : currentCategory.getCategoryId();
	}

	public void setCurrentCategory(FrameTabType category) {
		this.currentCategory = category;
	}

	public List<FrameTabType> getVisibleCategoryList() {
		return visibleCategoryList;
	}

	public void setVisibleCategoryList(List<FrameTabType> list) {
		this.visibleCategoryList = list;
	}
}
