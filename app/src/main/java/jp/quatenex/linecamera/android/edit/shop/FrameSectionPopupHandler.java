/*
 * Runs the per-section popup menu and the fold controls of the frame shop list. onClickPopupBtn
 * builds the website, detail and delete entries for the tapped row and asks SectionPopupHelper to
 * show them. The later button handlers find their section through the helper's stored separator
 * view and the adapter's gridRowItemList, so that view must point at the intended row before they
 * run. Folding and unfolding set the folded flag in memory, save it (right away for the history
 * category, on a DatabaseAsyncTask otherwise) and rebuild the adapter's list. Most clicks send an
 * NStat event tagged with nClickAreaCode and the section id.
 */
package jp.quatenex.linecamera.android.edit.shop;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.common.android.utils.helper.WebBrowserHelper;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.ShopSectioinHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.AbstractShopSectionDetailActivity;
import jp.quatenex.linecamera.android.activity.FrameShopSectionDetailActivity;
import jp.quatenex.linecamera.android.activity.param.FrameShopListParam;
import jp.quatenex.linecamera.android.activity.param.ShopListParam;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.db.GenericSectionDBUtil;
import jp.quatenex.linecamera.android.common.db.GenericSectionType;
import jp.quatenex.linecamera.android.edit.adapter.FrameShopListAdapter;
import jp.quatenex.linecamera.android.edit.adapter.FrameShopListAdapter.GridRowItem;
import jp.quatenex.linecamera.android.edit.adapter.FrameShopListAdapter.OnMakeOverallListListener;
import jp.quatenex.linecamera.android.edit.adapter.FrameShopListAdapter.ViewHolder;
import jp.quatenex.linecamera.android.edit.helper.SectionPopupHelper;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.edit.model.SectionPopupModel;
import jp.quatenex.linecamera.android.edit.model.SectionPopupModel.SectionPopupType;
import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionSummary;
import jp.quatenex.linecamera.android.resource.model.DownloadType;
import jp.quatenex.linecamera.android.resource.model.GenericSectionMeta;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;
import jp.quatenex.linecamera.android.resource.model.frame.FrameHistory;
import jp.quatenex.linecamera.android.resource.model.frame.FrameOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.frame.FrameSectionSummary;

public class FrameSectionPopupHandler implements ShopSectionPopupHandler {

	private final Activity owner;
	private final ShopListParam categoryModel;
	private final FrameShopListAdapter adapter;
	private final SectionPopupHelper popupHelper;
	
	/**
	 * Area code attached to every NStat event this handler sends; it is set once in the
	 * constructor.
	 */
	private String nClickAreaCode;

	public FrameSectionPopupHandler(final Activity owner, final ShopListParam categoryModel, final FrameShopListAdapter adapter, final ListView listView) {
		this.owner = owner;
		this.categoryModel = categoryModel;
		this.adapter = adapter;
		this.popupHelper = new SectionPopupHelper(owner, listView);
		
		nClickAreaCode = "cmr_fss";
	}
	
	@Override
	public void onClickPopupBtn(final View sectionImageView) {
		// The section row is two parents above the button. Its tag is a ViewHolder whose position
		// indexes adapter.gridRowItemList.
		final View sectionView = (View) sectionImageView.getParent().getParent();
		final ViewHolder holder = (ViewHolder) sectionView.getTag();
		final GridRowItem item = adapter.gridRowItemList.get(holder.position);
		
		// Each getter returns null when its entry does not apply to this section.
		ArrayList<SectionPopupModel> popupTypeList =  SectionPopupModel.makeSectionPopupTypes(
				getHomepageSectionPopup(item.section.link),
				getDetailSection(sectionView), getDeletableSection(sectionView));

		View firstView = sectionView.findViewById(R.id.separator_top_padding);
		int adjustTopMargin = 0;
		// Rows after the first carry a separator padding view above the section, so its height is
		// added to both offsets. For example, with getTop 10, padding height 8 and paddingTop 4,
		// the top is 22; with getBottom 60, the bottom is 60 + 8 - 4 = 64.
		if (holder.position != 0) {
			adjustTopMargin = firstView.getHeight();
		}		
		//inner layout의 margin을 빼줘야 하니 마이너스
		int btnTopPos = sectionImageView.getTop() + adjustTopMargin;		
		btnTopPos = btnTopPos + sectionImageView.getPaddingTop();
		
		int btnBottomPos = sectionImageView.getBottom() + adjustTopMargin;
		btnBottomPos = btnBottomPos - sectionImageView.getPaddingTop();
		popupHelper.showPopup(sectionImageView, sectionView, btnTopPos, btnBottomPos, popupTypeList);
	}
	
	/**
	 * A blank link gives no website entry.
	 */
	private SectionPopupModel getHomepageSectionPopup(String link) {
		SectionPopupModel res;
		if (StringUtils.isBlank(link))  {
			res = null;
		}
		else {
			View.OnClickListener l = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onClickPopupHomepageBtn(v);
				}
			};			
			
			res = new SectionPopupModel(SectionPopupType.WEBSITE, l);
		}
		
		return res;
	}

	/**
	 * In the history category delete is always offered. Elsewhere it is offered only for sections
	 * that are not AUTO downloads and are already downloaded.
	 */
	private SectionPopupModel getDeletableSection(View sectionView) {
		SectionPopupModel res = null;
		View.OnClickListener del = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickPopupDeleteBtn(v);
			}
		};
		
		if (categoryModel.isHistoryCategory()) {
			res = new SectionPopupModel(SectionPopupType.DELETE, del);
		}
		else {
			final ViewHolder holder = (ViewHolder) sectionView.getTag();
			final GridRowItem item = adapter.gridRowItemList.get(holder.position);
			if (item.section.getDownloadType() != DownloadType.AUTO) {
				SectionMeta sectionMeta = item.section.getSectionMeta();						
				if (sectionMeta.isDownloaded()) {
					res = new SectionPopupModel(SectionPopupType.DELETE, del);
				}
			}
		}
		
		return res;		
	}
	
	/**
	 * Detail is never offered in the history category. Elsewhere it needs a downloaded section or
	 * an AUTO download type.
	 */
	private SectionPopupModel getDetailSection(View sectionView) {
		SectionPopupModel res = null;
		View.OnClickListener detailListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickPopupDetailBtn(v);
			}
		};
		
		if (!categoryModel.isHistoryCategory()) {		
			final ViewHolder holder = (ViewHolder) sectionView.getTag();
			final GridRowItem item = adapter.gridRowItemList.get(holder.position);
			SectionMeta sectionMeta = item.section.getSectionMeta();
			if (sectionMeta.isDownloaded() || item.section.downloadType == DownloadType.AUTO) {
				res = new SectionPopupModel(SectionPopupType.DETAIL, detailListener);
			}
		}
		
		return res;
	}	
	
	@Override
	public void dismissPopup() {
		popupHelper.dismissPopup();
	}
	
	/**
	 * The frame history comes from the FrameOverviewBo held in the shared BeanContainer.
	 */
	private FrameHistory getFrameHistory() {
		BeanContainer bc = BeanContainerImpl.instance();
		FrameOverviewBo frameOverviewBo = bc.getBean(FrameOverviewBo.class);
		FrameOverviewContainer oc = frameOverviewBo.getContainer();
		return oc.getFrameHistory();
	}
	
	@Override
	public void onClickPopupFoldBtn(View moreBtn) {
		// The row is stored in the helper before getSectionId runs, so the event id and the meta
		// lookups both refer to this row.
		final View sectionView = (View) moreBtn.getParent().getParent();
		popupHelper.setSeparatorView(sectionView);
		
		String sectionId = getSectionId();
		
		if (categoryModel.isHistoryCategory())  {			
			final ViewHolder holder = (ViewHolder) getSeparatorView().getTag();
			final GridRowItem item = adapter.gridRowItemList.get(holder.position);
			
			FrameHistory fh = getFrameHistory();
			GenericSectionMeta sectionMeta = fh.getSectionMeta();
			// For history the in-memory flag is on the history's GenericSectionMeta, and the
			// stored row is keyed by the item's genericId, not by a section id.
			sectionMeta.folded = true;
			
			updateFold(item.genericId, true);
		}
		else {
			NStatHelper.sendEvent(categoryModel.getDecoEditType(), nClickAreaCode, "closeselect", sectionId);
			SectionMeta sectionMeta = getSectionMeta(getSeparatorView());
			sectionMeta.folded = true;
			
			updateFold(sectionMeta.getSectionId(), true); 
		}
	}
	
	@Override
	public void onClickPopupUnFoldBtn(View v, boolean isSeparator) {
		// The position tag is null when no separator is visible, and then the whole method does
		// nothing.
		Object objPosition = v.getTag(R.id.section_position_tag);

		boolean isVisibleSeparator = objPosition  != null;
		if (isVisibleSeparator) {
			if (isSeparator) {
				View separator = (View) v.getParent().getParent();
				popupHelper.setSeparatorView(separator);
			}
			else {
				// Without a separator view, the helper picks the first visible row and position
				// itself.
				popupHelper.setFirstVisibleViewAndPosition();
			}
		}
		
		if (isVisibleSeparator) {
			// The position comes from the tag, not from a ViewHolder as in the fold handler.
			int sectionPosition = (Integer) objPosition;
			
			if (categoryModel.isHistoryCategory())  {			
				final GridRowItem item = adapter.gridRowItemList.get(sectionPosition);
				FrameHistory fh = getFrameHistory();
				GenericSectionMeta sectionMeta = fh.getSectionMeta();
				sectionMeta.folded = false;
				
				updateFold(item.genericId, false);
			}			
			else {
				final GridRowItem item = adapter.gridRowItemList.get(sectionPosition);				
				String sectionId = String.valueOf(item.section.sectionId);
				NStatHelper.sendEvent(categoryModel.getDecoEditType(), nClickAreaCode, "openselect", sectionId);
				
				SectionMeta sectionMeta = item.section.getSectionMeta();
				sectionMeta.folded = false;
				updateFold(item.section.sectionId, false);
			}
		}
	}
	
	@Override
	public void onClickPopupDeleteBtn(View deleteBtn) {
		String sectionId = getSectionId();
		NStatHelper.sendEvent(categoryModel.getDecoEditType(), nClickAreaCode, "deleteselect", sectionId);
		
		// History or section deletion is chosen when the dialog button is clicked, reading the
		// category at that moment.
		final DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (categoryModel.isHistoryCategory()) {
					deleteHistorySection();
				}
				else {
					deleteSectionDetail();
				}
			}
		};
		
		// Purchased sections get their own message and button labels; all other sections use the
		// helper's default delete dialog.
		boolean isPurchasedSection = isPurchasedSection();
		if (isPurchasedSection) {
			popupHelper.showAlertDialogWithDeleteMsg(deleteListener, R.string.delete_message,
					R.string.alert_delete_message_positive, R.string.alert_common_cancel);
		}
		else {
			popupHelper.showAlertDialogWithDeleteMsg(deleteListener);
		}
	}
	
	public void onClickPopupDetailBtn(View detailBtn) {
		String sectionId = getSectionId();
		NStatHelper.sendEvent(categoryModel.getDecoEditType(), nClickAreaCode, "detail", sectionId);
		
		FrameSectionSummary section = getSectionSummary(getSeparatorView());
		// The detail screen's parameters are built from the frame category and this section's id.
		FrameShopListParam frameCategoryMode = (FrameShopListParam) this.categoryModel;
		AbstractShopSectionDetailActivity.startActivity(owner,
				ShopSectioinHelper.getSectionDetailParamFromCategoryModel(frameCategoryMode, section.getSectionId()),
				FrameShopSectionDetailActivity.class);
	}
	
	@Override
	public void onClickPopupHomepageBtn(View homepageBtn) {
		String sectionId = getSectionId();
		NStatHelper.sendEvent(categoryModel.getDecoEditType(), nClickAreaCode, "website", sectionId);
		
		final ViewHolder holder = (ViewHolder) getSeparatorView().getTag();
		final GridRowItem item = adapter.gridRowItemList.get(holder.position);

		WebBrowserHelper.startWebBrowser(owner, item.section.link);
	}

	private boolean isPurchasedSection() {
		boolean res;		
		AbstractSectionSummary section = getSectionForActivatedPopup();		
		if (section == null) {
			res = false;
		}
		else {
			res = section.isPurchased();
		}
		
		return res;
	}
	
	private String getSectionId() {
		AbstractSectionSummary section = getSectionForActivatedPopup();
		// When the row holds no section the id is null, and the NStat calls receive that null.
		return section == null ? null : String.valueOf(section.getSectionId());
	}	
	
	private View getSeparatorView() {
		return popupHelper.getSeparatorView();
	}
	
	private FrameSectionSummary getSectionForActivatedPopup() {
		View separatorView = popupHelper.getSeparatorView();
		final ViewHolder holder = (ViewHolder) separatorView.getTag();
		final GridRowItem item = adapter.gridRowItemList.get(holder.position);
		
		return item.section;
	}
	
	/**
	 * For history the update runs on the calling thread and the list refreshes at once. Otherwise
	 * the DAO update runs in the background, and only onSucceeded reloads the adapter data before
	 * refreshing, so the list is not rebuilt if the task does not succeed.
	 */
	private void updateFold(final long sectionId, final boolean folded) {
		if (categoryModel.isHistoryCategory()) {
			GenericSectionDBUtil util = new GenericSectionDBUtil();			
			util.update(sectionId, folded);
			popupHelper.refreshListView(adapter);
			updateAdapter();
		}
		else {
			DatabaseAsyncTask addTask = new DatabaseAsyncTask() {
			
				@Override
				protected boolean executeDbWork() {
					BeanContainerImpl.instance();
					DBContainer dc = DBContainer.instance();
					dc.frameSectionMetaDao.update(sectionId, folded);
					
					return true;
				}
				
				@Override
				protected void onSucceeded() {
					adapter.refreshList();
					popupHelper.refreshListView(adapter);
					updateAdapter();
				}
			};
	
			addTask.execute();
		}
	}
	
	private void updateAdapter() {
		// notifyDataSetChanged is called only from onFinish, so the list redraws after the overall
		// list has been rebuilt.
		adapter.makeOverallList(new OnMakeOverallListListener() {
			
			@Override
			public void onFinish() {
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	private FrameSectionSummary getSectionSummary(View separatorView) {
		final ViewHolder separatorHolder = (ViewHolder) separatorView.getTag();
		final GridRowItem separatorItem = adapter.gridRowItemList.get(separatorHolder.position);
		
		return separatorItem.section;
	}
	
	private SectionMeta getSectionMeta(View separatorView) {
		FrameSectionSummary section = getSectionSummary(separatorView);
		return section.getSectionMeta();
	}
	
	private void deleteSectionDetail() {
		FrameSectionSummary section = getSectionSummary(getSeparatorView());
		
		adapter.deleteSectionDetail(section);
		// After deleting, the section's folded flag is saved as false and the list is refreshed
		// through the same path as an unfold.
		updateFold(section.sectionId, false);
	}
	
	private void deleteHistorySection() {		
		final ViewHolder separatorHolder = (ViewHolder) getSeparatorView().getTag();
		final GridRowItem separatorItem = adapter.gridRowItemList.get(separatorHolder.position);
		
		// Only the frame-history separator row clears entries, removing all FRAME history; any
		// other history row does nothing.
		if (separatorItem.genericId == GenericSectionType.FRAME_HISTORY.getSectionId()) {
			adapter.removeAll(HistoryType.FRAME);
		}
	}	
}
