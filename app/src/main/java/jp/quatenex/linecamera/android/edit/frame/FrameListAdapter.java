/*
 * Builds a flat list of rows from the loaded frame data and binds them to one shared item layout.
 * makeOverallList rebuilds the rows from the visible categories. Each category's history or
 * sections become rows, depending on the fold and download state of each section. refresh rebuilds
 * the rows and rebinds them. The scroll helpers find rows by frame or by category and move the
 * list to them. The history fold state lives both in historyFolded and in the history's section
 * meta; toggleHistoryFolded updates both but does not rebuild the rows.
 */
package jp.quatenex.linecamera.android.edit.frame;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.db.GenericSectionType;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo;
import jp.quatenex.linecamera.android.resource.model.GenericSectionMeta;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;
import jp.quatenex.linecamera.android.resource.model.frame.FrameCategory;
import jp.quatenex.linecamera.android.resource.model.frame.FrameHistory;
import jp.quatenex.linecamera.android.resource.model.frame.FrameOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.frame.FrameSectionSummary;

/**
 * The frame list of the frame tab. It starts with the "original" (no frame) item, then for each
 * visible category: the recent frames (history), each downloaded section's frames followed by its
 * fold button (a folded section shows one frame), sections not yet downloaded as one shop item,
 * and a button that opens the category in the shop.
 */
public class FrameListAdapter extends RecyclerView.Adapter<FrameListAdapter.ViewHolder> {

	/**
	 * The ordinal is used as the view type, so changing the order of the constants changes the
	 * view type numbers.
	 */
	public enum ItemType {
		ORIGINAL, FRAME, FOLDED_SECTION, SECTION_FOLD_BUTTON, SECTION_REPRESENT_FRAME_IN_SHOP, DOWNLOAD_SECTION, GO_CATEGORY
	}

	/**
	 * One row of the list. generalId is the generic section id of the history rows, 0 otherwise.
	 */
	public static class FrameItem {
		public final ItemType itemType;
		public final String categoryId;
		public final Frame frame;
		public final FrameSectionSummary section;
		public final long generalId;

		public FrameItem(ItemType itemType, String categoryId, Frame frame, FrameSectionSummary section, long generalId) {
			this.itemType = itemType;
			this.categoryId = categoryId;
			this.frame = frame;
			this.section = section;
			this.generalId = generalId;
		}
	}

	/**
	 * itemType and frame are set again on every bind, so a recycled holder reflects its current
	 * row.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		public ItemType itemType;
		public Frame frame;
		public final ImageView thumbPhoto;
		public final ImageView thumbFrame;
		public final TextView label;
		public final View indicator;

		public ViewHolder(View itemView) {
			super(itemView);
			thumbPhoto = (ImageView) itemView.findViewById(R.id.frame_item_photo);
			thumbFrame = (ImageView) itemView.findViewById(R.id.frame_item_frame);
			label = (TextView) itemView.findViewById(R.id.frame_item_label);
			indicator = itemView.findViewById(R.id.frame_item_indicator);
		}
	}

	/**
	 * Each holder created adds one frame image view and one photo view here; nothing in this class
	 * removes them.
	 */
	public final HashSet<ImageView> frameImageViewSet = new HashSet<ImageView>();
	public final HashSet<ImageView> thumbPhotoViewSet = new HashSet<ImageView>();

	private final Activity owner;
	private final RecyclerView listView;
	private final FrameModel frameModel;
	private final FrameOverviewBo overviewBo;
	private final FrameMaker frameMaker;
	private final List<FrameItem> items = new ArrayList<FrameItem>();
	/**
	 * Left padding given to every row except row 0.
	 */
	private int itemGap;
	/**
	 * Taken from the history's section meta while rows are built, and flipped by
	 * toggleHistoryFolded; read by the history fold button, whose section is null.
	 */
	private boolean historyFolded;

	public FrameListAdapter(Activity owner, RecyclerView listView, FrameModel frameModel, FrameOverviewBo overviewBo, FrameMaker frameMaker) {
		this.owner = owner;
		this.listView = listView;
		this.frameModel = frameModel;
		this.overviewBo = overviewBo;
		this.frameMaker = frameMaker;
		// Row 0 exists even before makeOverallList runs.
		items.add(new FrameItem(ItemType.ORIGINAL, "", null, null, 0));
	}

	public void setItemGap(int itemGap) {
		this.itemGap = itemGap;
	}

	/**
	 * Rebuilds the rows from the loaded frame data.
	 */
	public void makeOverallList() {
		items.clear();
		// Row 0 is always the ORIGINAL row.
		items.add(new FrameItem(ItemType.ORIGINAL, "", null, null, 0));
		FrameOverviewContainer container = overviewBo.getContainer();
		if (container == null) {
			// With no frame data loaded, the list holds only the ORIGINAL row.
			return;
		}
		for (FrameTabType tabType : frameModel.getVisibleCategoryList()) {
			String categoryId = tabType.getCategoryId();
			if (tabType == FrameTabType.HISTORY) {
				addHistory(container.getFrameHistory(), categoryId);
				// The history tab gets no GO_CATEGORY button, because continue skips it.
				continue;
			}
			FrameCategory category = container.getCategoryMap().get(categoryId);
			if (category != null && category.getSectionSummaries() != null) {
				for (FrameSectionSummary section : category.getSectionSummaries()) {
					addSection(section, categoryId);
				}
			}
			// Added even when the category is missing from the map or has no sections.
			items.add(new FrameItem(ItemType.GO_CATEGORY, categoryId, null, null, 0));
		}
	}

	private void addHistory(FrameHistory history, String categoryId) {
		// With no history there are no rows, and historyFolded keeps the value it had.
		if (history == null || history.isEmpty()) {
			return;
		}
		long generalId = GenericSectionType.FRAME_HISTORY.getSectionId();
		GenericSectionMeta meta = history.getSectionMeta();
		// With no meta, the history counts as unfolded.
		historyFolded = meta != null && meta.folded;
		if (historyFolded) {
			// Example: five recent frames make two rows when folded (the first frame plus the fold
			// button) and six rows when unfolded.
			items.add(new FrameItem(ItemType.FOLDED_SECTION, categoryId, history.get(0), null, generalId));
		} else {
			for (Frame frame : history) {
				items.add(new FrameItem(ItemType.FRAME, categoryId, frame, null, generalId));
			}
		}
		items.add(new FrameItem(ItemType.SECTION_FOLD_BUTTON, categoryId, null, null, generalId));
	}

	private void addSection(FrameSectionSummary section, String categoryId) {
		// A section that is not downloaded takes a single row with no fold button:
		// DOWNLOAD_SECTION if it is purchased, otherwise the shop item.
		if (!section.getSectionMeta().isDownloaded()) {
			ItemType type = section.isPurchased() ? ItemType.DOWNLOAD_SECTION : ItemType.SECTION_REPRESENT_FRAME_IN_SHOP;
			items.add(new FrameItem(type, categoryId, section.representativeFrame, section, 0));
			return;
		}
		List<Frame> frames = section.getFrames();
		// A folded section with no frames falls through to the loop, which adds nothing, so only
		// its fold button is listed.
		if (section.getSectionMeta().folded && !frames.isEmpty()) {
			Frame folded = section.representativeFrame != null ? section.representativeFrame : frames.get(0);
			items.add(new FrameItem(ItemType.FOLDED_SECTION, categoryId, folded, section, 0));
		} else {
			for (Frame frame : frames) {
				items.add(new FrameItem(ItemType.FRAME, categoryId, frame, section, 0));
			}
		}
		// The button carries its section so that bind can read that section's folded flag.
		items.add(new FrameItem(ItemType.SECTION_FOLD_BUTTON, categoryId, null, section, 0));
	}

	public void refresh() {
		makeOverallList();
		notifyDataSetChanged();
	}

	/**
	 * Folds or unfolds the recent frames and returns whether they are folded now.
	 */
	public boolean toggleHistoryFolded() {
		// Only the flag and the meta change here; rows and views stay as they are until refresh is
		// called. If there is no history, only the flag flips.
		historyFolded = !historyFolded;
		FrameOverviewContainer container = overviewBo.getContainer();
		if (container != null && container.getFrameHistory() != null) {
			FrameHistory history = container.getFrameHistory();
			if (history.getSectionMeta() == null) {
				history.setSectionMeta(new GenericSectionMeta(GenericSectionType.FRAME_HISTORY.getSectionId(), historyFolded));
			} else {
				history.getSectionMeta().folded = historyFolded;
			}
		}
		return historyFolded;
	}

	public boolean isHistory(FrameItem item) {
		return item != null && item.generalId == GenericSectionType.FRAME_HISTORY.getSectionId();
	}

	public FrameItem getFrameItem(int position) {
		// Out-of-range positions give null instead of throwing.
		if (position < 0 || position >= items.size()) {
			return null;
		}
		return items.get(position);
	}

	/**
	 * The row of the frame in the category, or 0 when it is not listed there.
	 */
	public int getItemPosition(Frame frame, String categoryId) {
		// Returns the first match. A frame can be listed both in the history and in its own
		// category, and categoryId picks which row is meant; a null categoryId matches any
		// category.
		for (int i = 0; i < items.size(); i++) {
			FrameItem item = items.get(i);
			if (item.frame != null && item.frame.equals(frame) && (categoryId == null || categoryId.equals(item.categoryId))) {
				return i;
			}
		}
		// 0 is also the ORIGINAL row, so a frame that is not found scrolls the list to its start.
		return 0;
	}

	/**
	 * The first row of the category, or 0 when it has none.
	 */
	public int getPositionByCategory(FrameTabType tabType) {
		String categoryId = tabType.getCategoryId();
		for (int i = 0; i < items.size(); i++) {
			// Returns the first row carrying this category's id: the first history row for the
			// history tab, or the first section row otherwise.
			if (categoryId.equals(items.get(i).categoryId)) {
				return i;
			}
		}
		return 0;
	}

	public void setPositionByCategory(FrameTabType tabType) {
		scrollTo(getPositionByCategory(tabType));
	}

	public void scrollByFrame(Frame frame, String categoryId) {
		scrollTo(getItemPosition(frame, categoryId));
	}

	private void scrollTo(int position) {
		RecyclerView.LayoutManager layoutManager = listView.getLayoutManager();
		// With any other layout manager, no scrolling happens.
		if (layoutManager instanceof LinearLayoutManager) {
			((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).itemType.ordinal();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Every item type uses the same layout, so a holder can be rebound to a row of any type.
		View view = LayoutInflater.from(owner).inflate(R.layout.item_frame_list, parent, false);
		ViewHolder holder = new ViewHolder(view);
		frameImageViewSet.add(holder.thumbFrame);
		thumbPhotoViewSet.add(holder.thumbPhoto);
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		FrameItem item = items.get(position);
		holder.itemType = item.itemType;
		holder.frame = item.frame;
		holder.itemView.setPadding(position == 0 ? 0 : itemGap, 0, 0, 0);
		// Resets the image, the tag and the label first, because a recycled holder still shows its
		// previous row.
		holder.thumbPhoto.setImageBitmap(frameModel.thumbnail);
		holder.thumbFrame.setImageDrawable(null);
		holder.thumbFrame.setTag(R.id.safe_bitmap_tag, null);
		holder.label.setVisibility(View.GONE);
		switch (item.itemType) {
		case ORIGINAL:
			showLabel(holder, R.string.frame_item_original);
			break;
		case FRAME:
		case FOLDED_SECTION:
			if (item.frame != null) {
				// Only frame rows and folded rows load a frame image; the other types show a label
				// over the photo instead.
				frameMaker.downloadThumbnail(holder.thumbFrame, item.frame, false, holder.thumbFrame);
			}
			break;
		case SECTION_FOLD_BUTTON:
			// The history fold button has a null section and reads historyFolded; a folded section
			// is labelled unfold.
			boolean folded = item.section == null ? historyFolded : item.section.getSectionMeta().folded;
			showLabel(holder, folded ? R.string.frame_item_unfold : R.string.frame_item_fold);
			break;
		case SECTION_REPRESENT_FRAME_IN_SHOP:
		case DOWNLOAD_SECTION:
			showLabel(holder, R.string.frame_item_download);
			break;
		case GO_CATEGORY:
			showLabel(holder, R.string.frame_item_more);
			break;
		}
		// && binds tighter than ||, so the ORIGINAL row is marked when no frame is selected. A
		// selected frame listed both in the history and in its category marks both rows.
		boolean selected = item.frame != null && item.frame.equals(frameModel.getSelectedFrame())
				|| item.itemType == ItemType.ORIGINAL && !frameModel.isFrameSelected();
		holder.indicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
	}

	private void showLabel(ViewHolder holder, int textId) {
		holder.label.setText(textId);
		holder.label.setVisibility(View.VISIBLE);
	}
}
