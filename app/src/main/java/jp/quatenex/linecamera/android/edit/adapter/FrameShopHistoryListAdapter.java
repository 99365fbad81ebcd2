/*
 * Shows the frame-history section of the frame shop grid. A database task reads the frame names
 * from history, keeps only those the overview container knows, and preserves history order. It
 * then lays them out as rows: a separator, then rows of columnsNum frames with spacer rows between
 * them, stopping after the first row when the section is folded. getView dispatches on row type,
 * and frame cells get their section's background color. Removing one or all entries rebuilds the
 * rows, refreshes the list and closes the frame preview.
 */
package jp.quatenex.linecamera.android.edit.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.FrameShopListActivity;
import jp.quatenex.linecamera.android.activity.param.FrameShopListParam;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.db.GenericSectionType;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.edit.helper.SectionPopupHelper;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo;
import jp.quatenex.linecamera.android.resource.dao.HistoryDao;
import jp.quatenex.linecamera.android.resource.model.GenericSectionMeta;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;
import jp.quatenex.linecamera.android.resource.model.frame.FrameOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.frame.FrameSectionSummary;

public class FrameShopHistoryListAdapter extends FrameShopListAdapter {

	/**
	 * Replaced as a whole when a load succeeds, and changed in place by remove and removeAll.
	 */
	private List<Frame> frameHistoryList = new ArrayList<Frame>();
	private final BeanContainer container = BeanContainerImpl.instance();

	private final View.OnLongClickListener longClickListener;

	public FrameShopHistoryListAdapter(FrameShopListActivity owner, FrameShopListParam categoryModel, ImageDownloader imgDownloader, View.OnLongClickListener longClickListener) {
		super(owner, categoryModel, imgDownloader);
		this.longClickListener = longClickListener;
	}

	@Override
	public void makeOverallList(final OnMakeOverallListListener listener) {
		// The list is filled in a local and assigned only in onSucceeded. A failed load therefore
		// keeps the old rows, shows an error toast and never calls listener.onFinish.
		final FrameOverviewBo overviewBo = 	container.getBean(FrameOverviewBo.class);
		final List<Frame> frameList = new ArrayList<Frame>();
		DatabaseAsyncTask task = new DatabaseAsyncTask() {
			@Override
			protected boolean executeDbWork() {
				makeOverallListAsync(overviewBo, frameList);
				return true;
			}

			@Override
			protected void onSucceeded() {
				frameHistoryList = frameList;
				makeGridRows();
				listener.onFinish();
			}

			@Override
			protected void onFailed() {
				CustomToastHelper.showExceptionTemporalError(owner);
			}
		};
		task.execute();
	}

	private void makeOverallListAsync(FrameOverviewBo overviewBo, List<Frame> frameList) {
		DBContainer dbContainer = DBContainer.instance();
		FrameOverviewContainer overviewContainer = overviewBo.getContainer();

		// Get frameName History List
		List<HistoryDao.HistoryDaoItem> frameDaoHistory = dbContainer.historyDao.getList(HistoryType.FRAME);
		List<String> frameHistory = HistoryDao.HistoryDaoItem.getNameList(frameDaoHistory);

		// History is queried first, but with no overview data frameList stays empty and
		// makeGridRows then builds no rows.
		if (overviewContainer == null || overviewContainer.isEmpty()) {
			return;
		}
		// Names with no matching frame in the container are dropped; the rest keep their history
		// order.
		for (String frameName : frameHistory) {
			Frame frame = overviewContainer.getFrameByName(frameName);
			if (frame != null) {
				frameList.add(frame);
			}
		}
	}

	/**
	 * With no history entries the grid has no rows at all, not even a separator.
	 */
	public void makeGridRows() {
		gridRowItemList = new ArrayList<GridRowItem>();
		if (!frameHistoryList.isEmpty()) {
			GridRowItem rowItem = new GridRowItem(GridRowType.SEPARATOR, GenericSectionType.FRAME_HISTORY.getSectionId());
			gridRowItemList.add(rowItem);
			addFrameRow(frameHistoryList);
		}
	}

	/**
	 * Example with columnsNum 4 and 9 frames, unfolded: FRAME(4), MIDDLE, FRAME(4), MIDDLE,
	 * FRAME(1). When folded, the loop breaks on the fifth frame and only FRAME(4) is added. The
	 * final add always runs, and since the caller passes a non-empty list the last row holds at
	 * least one frame.
	 */
	private void addFrameRow(List<Frame> frameList) {
		boolean isFolded = isFoldedHistory(GenericSectionType.FRAME_HISTORY.getSectionId());
		GridRowItem rowItem = new GridRowItem(GridRowType.FRAME, GenericSectionType.FRAME_HISTORY.getSectionId());
		for (Frame frame : frameList) {
			if (rowItem.frameList.size() == columnsNum) {
				if (isFolded) {
					break;
				}
				gridRowItemList.add(rowItem);
				GridRowItem middleRowItem = new GridRowItem(GridRowType.MIDDLE_ROW_SPACE, GenericSectionType.FRAME_HISTORY.getSectionId());
				gridRowItemList.add(middleRowItem);
				rowItem = new GridRowItem(GridRowType.FRAME, GenericSectionType.FRAME_HISTORY.getSectionId());
			}
			rowItem.frameList.add(frame);
		}
		gridRowItemList.add(rowItem);
	}

	@Override
	public View getView(int position, View listItem, ViewGroup parent) {
		ViewGroup view = (ViewGroup) listItem;
		GridRowItem gridRowItem = gridRowItemList.get(position);

		// Any row type other than SEPARATOR or MIDDLE_ROW_SPACE is drawn as a frame row.
		return gridRowItem.type == GridRowType.SEPARATOR ? getSeparatorView(position, view, gridRowItem) :
			gridRowItem.type == GridRowType.MIDDLE_ROW_SPACE ? getMiddleRowView(position, view) :
				getFrameView(position, view, gridRowItem, longClickListener);
	}

	private View getMiddleRowView(int position, ViewGroup view) {
		ViewHolder holder = null;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (ViewGroup) inflater.inflate(R.layout.camera_frame_shop_grid_middle_row_layout, null);
			holder = new ViewHolder();
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Position and type are recorded on the holder whether the view was inflated or reused.
		holder.position = position;
		holder.type = GridRowType.MIDDLE_ROW_SPACE;
		return view;
	}

	@Override
	protected ViewGroup getFrameView(int position, ViewGroup view, GridRowItem gridRowItem, View.OnLongClickListener longClickListener) {
		// The superclass fills the cells first; this method then tints each icon with its frame's
		// section color.
		ViewGroup frameView = super.getFrameView(position, view, gridRowItem, longClickListener);

		BeanContainer container = BeanContainerImpl.instance();
		FrameOverviewBo overviewBo = container.getBean(FrameOverviewBo.class);
		FrameOverviewContainer overviewContainer = overviewBo.getContainer();
		ViewHolder holder = (ViewHolder) frameView.getTag();
		
		for(int i = 0; i < columnsNum; i++) {
			// Clearing the color first stops a recycled cell from keeping the previous frame's
			// section color.
			holder.imgIcon[i].setBackgroundColor(Color.TRANSPARENT); // Needed for reused view
			
			Frame frame = holder.frameArray[i];
			if (frame == null) {
				// Cells fill from the left, so the first empty slot ends the row.
				break;
			}
			
			FrameSectionSummary section = overviewContainer.getSectionSummaryMap().get(frame.getSectionId());
			if (section != null) {
				setBackgroundColor(holder.imgIcon[i], section);
			}
		}
		return frameView;
	}

	private ViewGroup getSeparatorView(int position, ViewGroup view, GridRowItem gridRowItem) {
		Resources res = owner.getResources();
		// Any section id other than frame history gets an empty title.
		String title = "";
		if (gridRowItem.genericId == GenericSectionType.FRAME_HISTORY.getSectionId()) {
			title = res.getString(R.string.frame_history_section);
		}
		view = super.getSeparatorViewAndTitle(position, view, gridRowItem, title);
		view.findViewById(R.id.new_mark).setVisibility(View.GONE);
		setPadding(position, view);
		boolean isFolded = isFoldedHistory(gridRowItem.genericId);
		SectionPopupHelper.setPopupButton(position, view, isFolded, !isFolded);
		return view;
	}

	/**
	 * The bottom spacer is always shown, and the top spacer is hidden only for the row at position
	 * 0.
	 */
	private void setPadding(int position, ViewGroup view) {
		View paddingTopView = view.findViewById(R.id.separator_top_padding);
		View paddingBottomView = view.findViewById(R.id.separator_bottom_padding);
		paddingBottomView.setVisibility(View.VISIBLE);
		if (position == 0) {
			paddingTopView.setVisibility(View.GONE);
		} else {
			paddingTopView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean isFolded(GridRowItem gridRowItem) {
		return isFoldedHistory(gridRowItem.genericId);
	}

	/**
	 * The answer comes from the frame-history section meta in the overview container, and missing
	 * meta counts as unfolded.
	 */
	private boolean isFoldedHistory(long sectionId) {

		FrameOverviewBo overviewBo = 	container.getBean(FrameOverviewBo.class);
		FrameOverviewContainer overviewContainer = overviewBo.getContainer();

		GenericSectionMeta sectionMeta = overviewContainer.getFrameHistory().getSectionMeta();
		return sectionMeta != null && sectionMeta.folded;
	}
	
	@Override
	public void remove(final Frame frame, final HistoryType type) {
		// Only the first equal entry is removed from the in-memory list before the rows are
		// rebuilt.
		frameHistoryList.remove(frame);
		makeGridRows();
		notifyDataSetChanged();
		
		// Closes the preview only for the removed frame's name.
		closeFramePreviewOnFrameName(frame.getName());
	}
	
	@Override
	public void removeAll(final HistoryType type) {
		if (type == HistoryType.FRAME) {
			frameHistoryList.clear();
			HandyAsyncTaskEx task = new HandyAsyncTaskEx( new HandyAsyncCommandEx(  ) {
				@Override
				public boolean executeExceptionSafely() throws Exception {
					DBContainer dbContainer = DBContainer.instance();
					dbContainer.historyDao.removeAllHistory(new MyStampHelper.MyStampParam.Builder(type).build());
					return true;
				}
				
				@Override
				public void onResult(boolean result, Exception e) {
					if( !result ){
						CustomToastHelper.showExceptionTemporalError( owner );
					}
				}			
			});
			task.executeOnMultiThreaded();
		}
		
		makeGridRows();
		notifyDataSetChanged();
		closeFramePreviewOnForce();
	}
}
