/*
 * Runs the frame shop's tabs for a ShopTabActivity. It adds one FrameShopListActivity tab per
 * enabled FrameTabType, tracks the current and previous tab, and reloads the shared
 * FrameOverviewBo on SHOP_MAIN_EXECUTOR. init() runs once: it registers the download listener,
 * selects a tab (or shows progress while the data is empty), and starts the overview load. Load
 * results reach frameOverViewLoadListener, which stores an error type on each enabled tab type and
 * passes the result to the child activities that exist. A finished section download closes the
 * preview and refreshes, which then moves to the tab that holds that section.
 */
package jp.quatenex.linecamera.android.edit.shop;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.widget.TabHost;

import java.util.List;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.CommonTitleHelper;
import jp.quatenex.common.android.utils.helper.EditListHelper;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.linecamera.android.activity.AbstractShopListActivity;
import jp.quatenex.linecamera.android.activity.FrameShopListActivity;
import jp.quatenex.linecamera.android.activity.ShopTabActivity;
import jp.quatenex.linecamera.android.activity.param.FrameShopListParam;
import jp.quatenex.linecamera.android.activity.param.ShopTabParam;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.edit.helper.FrameShopHelper;
import jp.quatenex.linecamera.android.edit.model.ErrorType;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.edit.model.ShopTabType;
import jp.quatenex.linecamera.android.edit.model.TabScrollPosition;
import jp.quatenex.linecamera.android.resource.bo.AbleToSetDirty;
import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo;
import jp.quatenex.linecamera.android.resource.bo.OnLoadListener;
import jp.quatenex.linecamera.android.resource.bo.OverviewBo;
import jp.quatenex.linecamera.android.resource.model.attribute.DownloadableItem;
import jp.quatenex.linecamera.android.resource.model.frame.FrameCategory;
import jp.quatenex.linecamera.android.resource.model.frame.FrameOverviewContainer;
import jp.quatenex.linecamera.android.resource.service.DownloadListener;
import jp.quatenex.linecamera.android.resource.service.FrameSectionDownloadService;
import jp.quatenex.linecamera.android.resource.service.ResultType;

public class FrameShopTabStrategy implements ShopTabStrategy {

	public static final LogObject LOG = new LogObject("njapp");

	/**
	 * Prefix of every tab tag. addChildTabs registers tabs as "frame" plus tabType.toString(), and
	 * getChildActivity looks activities up by that same string, so the two must stay in step.
	 */
	private static final String TAB_TAG = "frame";

	private OnNewmarkVisiblityChanged onNewmarkVisiblityChanged;
	
	private FrameOverviewBo overViewBo;
	
	private ShopTabParam param;
	
	private ShopTabActivity owner;

	/**
	 * prevTabType changes only when setCurrentTabType gets a different value, so setting the same
	 * tab twice keeps the earlier previous tab.
	 */
	private ShopTabType currentTabType;

	private ShopTabType prevTabType;
	
	/**
	 * A value above NULL_SECTION_ID counts as a pending move. updateTabIfReserved consumes it once
	 * after a refresh and then resets it.
	 */
	private long reservedSectionId = TabScrollPosition.NULL_SECTION_ID;
	
	private FrameSectionDownloadService frameDownloadService;

	/**
	 * Only the overview BO is fetched here. The download service is not fetched until
	 * initDownloadService runs.
	 */
	public FrameShopTabStrategy(ShopTabActivity owner, ShopTabParam param, OnNewmarkVisiblityChanged onNewmarkVisiblityChanged) {
		this.owner = owner;
		this.param = param;
		this.onNewmarkVisiblityChanged = onNewmarkVisiblityChanged;

		final BeanContainer beanContainer = BeanContainerImpl.instance();
		
		//カテゴリ周りの情報(frame tab)
		overViewBo = beanContainer.getBean(FrameOverviewBo.class);
	}
	
	/**
	 * finalDownloadService unregisters only after this has run, because before that
	 * frameDownloadService is null and the call does nothing.
	 */
	public void initDownloadService() {
		final BeanContainer beanContainer = BeanContainerImpl.instance();
		frameDownloadService = beanContainer.getBean(FrameSectionDownloadService.class);
		frameDownloadService.registerListener(frameDownloadListener);
	}


	public void finalDownloadService() {
		if (frameDownloadService != null) {
			frameDownloadService.unregisterListener(frameDownloadListener);
		}
	}
	
	@Override
	public boolean isEditableTab(ShopTabType tabType) {
		boolean result = false;

		if (tabType != null) {
			FrameOverviewContainer container = overViewBo.getContainer();
			if (container != null && !container.isEmpty()) {
				// The category checked is the argument's. tabType also
				// decides the PAID and HISTORY exclusion.
				FrameCategory cat = container.getCategoryById(tabType.getCategoryId());
				if (cat != null && !cat.getSectionSummaries().isEmpty()) {
					if (tabType != FrameTabType.PAID && tabType != FrameTabType.HISTORY) {
						result = true;
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Only PAID and PURCHASED give true. Null and every other tab type give false.
	 */
	public boolean isRestorableTab(ShopTabType tabType) {
		boolean result = false;

		if (tabType == FrameTabType.PAID ||
			tabType == FrameTabType.PURCHASED) {
			result = true;
		}

		return result;
	}

	@Override
	public void setCurrentTabType(ShopTabType tabType) {
		
		if (currentTabType != tabType) {
			prevTabType = currentTabType;
		}
		this.currentTabType = tabType;
	}
	
	@Override
	public ShopTabType getCurrentTabType() {
		return currentTabType;
	}

	@Override
	public ShopTabType getPrevTabType() {
		return prevTabType;
	}


	@Override
	public String getCurrentCategoryId() {
		// When no tab has been selected yet, this falls back to the default tab's category.
		return currentTabType == null ? getDefaultTabType().getCategoryId() : currentTabType.getCategoryId(); 
	}

	@Override
	public void refreshTabs(final boolean showProgress) {
		refreshTabs(showProgress, false);
	}
	
	@Override
	public void refreshTabs(final boolean showProgress, final long sectionId) {
		refreshTabs(showProgress, false, sectionId);
	}

	public void refreshTabs(final boolean showProgress, final boolean needToScrollToTop) {
		// -1 means "no section". onResult checks for -1L and skips the section move.
		refreshTabs(showProgress, needToScrollToTop, -1);
	}
	
	public void refreshTabs(final boolean showProgress, final boolean needToScrollToTop, final long sectionId) {
		// The stored error is cleared on each enabled tab type before reloading. The error types
		// live on the enum constants, so every reader of FrameTabType shares this state.
		for(FrameTabType tabType : FrameTabType.values()) {
			if(!param.tabGroupStrategy.isDisabledTab(tabType)) {
				tabType.setReservedErrorType(ErrorType.NO_ERROR);
			}
		}
		HandyAsyncCommandEx handyAsyncCommand = new HandyAsyncCommandEx() {
			
			@Override
			public boolean executeExceptionSafely() {
				// refresh runs on the executor and reports through frameOverViewLoadListener. The
				// command returns true whatever the load's outcome.
				overViewBo.refresh(frameOverViewLoadListener);
				return true;
			}
			
			@Override
			public void onResult(boolean result, Exception exception) {
				
				// Scrolling to the top takes priority over a section. For example,
				// refreshTabs(false, 42) reaches moveToSectionId(42), while refreshTabs(true)
				// passes -1 and moves nowhere.
				if (needToScrollToTop) { 
					CommonTitleHelper.OnClickContainerHeaderListener l = BeanContainerImpl.instance().getNullableBean(CommonTitleHelper.OnClickContainerHeaderListener.class);
					if (l != null) l.onClickContainerHeader();
				}
				else if (-1L != sectionId) {
					moveToSectionId(sectionId);
				}
				// Runs after either branch, so a reserved section is still visited after a scroll
				// to the top or a section move.
				updateTabIfReserved();
			}
		};
		
		// Both paths use the same executor. The only difference is that SimpleProgressAsyncTask is
		// tied to owner to show progress.
		if (showProgress) {
			SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(owner, handyAsyncCommand);
			task.executeOnExecutor(ThreadingPolicy.SHOP_MAIN_EXECUTOR);
		} else {
			HandyAsyncTaskEx task = new HandyAsyncTaskEx(handyAsyncCommand);
			task.executeOnExecutor(ThreadingPolicy.SHOP_MAIN_EXECUTOR);
		}
	}
	

	private void updateTabIfReserved() {
		if(reservedSectionId> TabScrollPosition.NULL_SECTION_ID){
			moveToSectionId(reservedSectionId);
			reservedSectionId= TabScrollPosition.NULL_SECTION_ID;
		}		
	}

	
	/**
	 * Looks up the section's category in the owner's overview BO, not the overViewBo field, and
	 * does nothing when that BO is not a FrameOverviewBo. It maps category to tab using
	 * currentTabType, selects that tab, and then asks the child to scroll. The child may not exist
	 * yet, in which case only the tab switch happens.
	 */
	private void moveToSectionId(long sectionId) {
		OverviewBo<?> bo = owner.getOverviewBo();
		if(bo instanceof FrameOverviewBo){
			FrameOverviewBo frameBo = (FrameOverviewBo) bo;
			FrameOverviewContainer container = frameBo.getContainer();
			
			String categoryId = container.getCategoryIdBySectionId(sectionId);
			FrameTabType targetTabType = FrameTabType.getTabTypeByCategoryId(categoryId, (FrameTabType) currentTabType);
			if(targetTabType != null){
				owner.selectTab(targetTabType);					
				
				AbstractShopListActivity activity = (AbstractShopListActivity) getChildActivity(targetTabType);
				if(activity != null) {
					activity.updatePosition(new TabScrollPosition(param.position.stampCategoryId, categoryId, sectionId));
				}
			}
		}		
	}
	
	@Override
	public void addChildTabs(TabHost tabHost) {
		// The list height is computed once and copied into every tab's FrameShopListParam.
		int computedListHeight = EditListHelper.getComputedListHeight(owner);
		for(FrameTabType tabType : FrameTabType.values()) {
			if(param.tabGroupStrategy.isDisabledTab(tabType))
				continue;
			Intent intent = new Intent(owner, FrameShopListActivity.class);
			FrameShopListParam listParam = new FrameShopListParam(tabType, computedListHeight, param);
			intent.putExtra("shopListParam", listParam);
			
			tabHost.addTab(tabHost.newTabSpec(TAB_TAG + tabType.toString()).setIndicator(TAB_TAG + tabType.toString()).setContent(intent));
		}
	}
	
	@Override
	public ShopType getShopType() {
		return ShopType.FRAME;
	}
	
	
	
	@Override
	public Activity getChildActivity(ShopTabType tabType) {
		Activity result = null;
		if(tabType == null) {
			LOG.warn("ShopTabActivity.getChildActivity: tabType is null");
		} else {
			LocalActivityManager localActivityManager = owner.getLocalActivityManager();
			result = localActivityManager.getActivity(TAB_TAG + tabType.toString());
			if (result != null && result.isFinishing()) {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Each call also pushes the computed visibility to the callback, when one was given.
	 */
	public int getNewmarkVisibility(ShopTabType tabType) {
		int result = FrameShopHelper.getTabTypeNewmarkVisibility(tabType);
		if (onNewmarkVisiblityChanged != null) {
			onNewmarkVisiblityChanged.onChanged(ShopType.FRAME, tabType, result);
		}
		return result;
	}

	@Override
	public OnLoadListener getOverViewLoadListener() {
		return frameOverViewLoadListener;
	}


	@Override
	public List<? extends DownloadableItem> getAllDownloadableShopList() {
		return FrameShopHelper.getAllDownloadableFrameList();
	}

	@Override
	public ShopTabType getShopTabType(String categoryId) {
		return FrameTabType.getTabTypeByCategoryId(categoryId);
	}
	
	@Override
	public ShopTabType[] getShopTabTypeValues() {
		return FrameTabType.values();
	}

	@Override
	public String getTabTag() {
		return TAB_TAG;
	}

	/**
	 * Guards init so that a second call returns false without registering the listener again or
	 * reloading.
	 */
	boolean inited = false;
	
	public boolean init() {
		if(inited) {
			return false;
			
		} else {
		
			inited = true;
			
			initDownloadService();
			
			// Only on the owner's first creation, the dirty id is popped. The cast requires the
			// owner's overview BO to implement AbleToSetDirty.
			if(owner.getCreatedFirst()) {
				OverviewBo<?> bo = owner.getOverviewBo();
				((AbleToSetDirty)bo).popDirtyId();
			}
			
			// With no data, only progress is shown and the tab UI waits. Otherwise the UI is built
			// and the current tab, or the default when none is set, is selected.
			if (overViewBo.isContainerEmpty()) {
				owner.showProgress();
			} else {
				owner.initTabUI();
				ShopTabType tabType = getCurrentTabType();
				if(tabType == null) {
					tabType = getDefaultTabType();
				}
				owner.selectTab(tabType);
			}
			
			// The load starts in both branches, so existing data is refreshed as well.
			owner.loadOverviewAysnc();
			return true;
		}
	}
	
	@Override
	public ShopTabType getDefaultTabType() {
		// Without a frame category in the starting position, the default is PAID. Otherwise the
		// tab is mapped from that category id.
		return param.position.frameCategoryId == null ? FrameTabType.PAID : getShopTabType(param.position.frameCategoryId);
	}

	/**
	 * Whatever the ResultType, a finished download closes the preview and refreshes without
	 * progress, targeting the downloaded section.
	 */
	protected final DownloadListener frameDownloadListener = new DownloadListener() {

		@Override
		public void onResult(long sectionId, ResultType result, Exception exception) {
			previewClose(); 
			refreshTabs(false, sectionId);
		}

		@Override
		public void onProgress(long sectionId, int progress) {
			// Not used
		}
	};
    
    /**
     * The load reports from off the UI thread, so tab and child updates are posted with
     * runOnUiThread.
     */
    OnLoadListener frameOverViewLoadListener = new OnLoadListener() {

		@Override
		public void onException(final Exception exception) {

			owner.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					for(FrameTabType tabType : FrameTabType.values()) {
						if(param.tabGroupStrategy.isDisabledTab(tabType)) {
							continue;
						}
						// The exception's error type is stored on each enabled tab type and
						// forwarded to every child activity that currently exists.
						tabType.setReservedErrorType(ErrorType.getErrorTypeWithException(exception));
						FrameShopListActivity activity = (FrameShopListActivity) getChildActivity(tabType);
						if(activity != null) {
							activity.onException(exception);
						}
					}
				}
			});
		}

		@Override
		public void onDataLoaded() {
			
			owner.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					for(FrameTabType tabType : FrameTabType.values()) {
						if(param.tabGroupStrategy.isDisabledTab(tabType)) {
							continue;
						}
						tabType.setReservedErrorType(ErrorType.NO_ERROR);
						owner.updateNewMark(tabType);
						FrameShopListActivity activity = (FrameShopListActivity) getChildActivity(tabType);
						if(activity != null) {
							activity.onDataLoaded();
						}
					}
					// Runs once, after every enabled tab has been updated.
					owner.tryAbuseCheck();
				}
			});

			// This is called on the callback's thread, not posted, so it can start before the UI
			// runnable above has run.
			owner.runBackgroundDownload();
		}
    	
    };	
    
    /**
     * Posts the forced close to the UI thread because download results may arrive on another
     * thread.
     */
    public void previewClose() {
		if(owner != null) {
			owner.runOnUiThread(new Runnable() {
	
				@Override
				public void run() {
					owner.previewCloseOnForce();
				}
			});
		}
    }
}
