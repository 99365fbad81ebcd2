/*
 * Supplies the stamp-shop behaviour for a tab activity: which stamp tabs exist, which can be
 * edited or restored, and how their hidden child list activities are built and found again.
 * Refreshing reloads the stamp overview on the shop executor. The overview load listener then
 * moves to the UI thread and hands an error or new data to each enabled child list; after data it
 * also starts background downloads. Each finished section download closes any open preview and
 * triggers a silent refresh that jumps to that section. Child tabs are tagged "stamp" plus the tab
 * type's string, the same key that addChildTabs creates and getChildActivity looks up.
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
import jp.quatenex.linecamera.android.activity.ShopTabActivity;
import jp.quatenex.linecamera.android.activity.StampShopListActivity;
import jp.quatenex.linecamera.android.activity.param.ShopTabParam;
import jp.quatenex.linecamera.android.activity.param.StampShopListParam;
import jp.quatenex.linecamera.android.common.db.GenericSectionType;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.edit.helper.StampShopHelper;
import jp.quatenex.linecamera.android.edit.model.ErrorType;
import jp.quatenex.linecamera.android.edit.model.ShopTabType;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.edit.model.TabScrollPosition;
import jp.quatenex.linecamera.android.resource.bo.AbleToSetDirty;
import jp.quatenex.linecamera.android.resource.bo.OnLoadListener;
import jp.quatenex.linecamera.android.resource.bo.OverviewBo;
import jp.quatenex.linecamera.android.resource.bo.StampOverviewBo;
import jp.quatenex.linecamera.android.resource.model.attribute.DownloadableItem;
import jp.quatenex.linecamera.android.resource.model.stamp.StampCategory;
import jp.quatenex.linecamera.android.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.linecamera.android.resource.service.DownloadListener;
import jp.quatenex.linecamera.android.resource.service.ResultType;
import jp.quatenex.linecamera.android.resource.service.StampSectionDownloadService;

public class StampShopTabStrategy implements ShopTabStrategy {
    public static final LogObject LOG = new LogObject("njapp");

    private ShopTabActivity owner;
    private ShopTabParam param;
    /**
     * Holds the tab that was current before the last switch to a different tab; null until the
     * second distinct tab is set.
     */
    private ShopTabType prevTabType;
    private ShopTabType currentTabType;
    private OnNewmarkVisiblityChanged onNewmarkVisiblityChanged;
    /**
     * Taken from the bean container once at construction, and used for refresh, emptiness and
     * editability checks; moveToSectionId reads the owner's overview object instead.
     */
    private StampOverviewBo overViewBo;
    private StampSectionDownloadService stampDownloadService;

    /**
     * Section to jump to after the next refresh finishes; NULL_SECTION_ID means none, and
     * updateTabIfReserved only acts on values greater than it.
     */
    private long reservedSectionId = TabScrollPosition.NULL_SECTION_ID;

    /**
     * Prefix shared by tab specs, indicators and LocalActivityManager lookups, so changing it
     * changes both the creation and the lookup of child activities.
     */
    private static final String TAB_TAG = "stamp";

    public StampShopTabStrategy(
            ShopTabActivity owner,
            ShopTabParam param,
            OnNewmarkVisiblityChanged onNewmarkVisiblityChanged) {
        this.owner = owner;
        this.param = param;
        this.onNewmarkVisiblityChanged = onNewmarkVisiblityChanged;
        final BeanContainer container = BeanContainerImpl.instance();
        overViewBo = container.getBean(StampOverviewBo.class);
    }

    @Override
    public ShopType getShopType() {
        return ShopType.STAMP;
    }

    @Override
    public void initDownloadService() {
        final BeanContainer container = BeanContainerImpl.instance();
        // The listener registered here must be removed by finalDownloadService, or the service
        // keeps calling back into this strategy and its owner.
        stampDownloadService = container.getBean(StampSectionDownloadService.class);
        stampDownloadService.registerListener(stampDownloadListener);
    }

    @Override
    public void finalDownloadService() {
        // The null check allows finalDownloadService to run even when initDownloadService never
        // did.
        if (stampDownloadService != null) {
            stampDownloadService.unregisterListener(stampDownloadListener);
        }
    }

    @Override
    public boolean isEditableTab(final ShopTabType type) {
        if (type == null) {
            return false;
        }
        final StampOverviewContainer stampContainer = overViewBo.getContainer();
        if (stampContainer == null || stampContainer.isEmpty()) {
            return false;
        }
        // The category is looked up from the given type, which also rules out PAID and HISTORY.
        final StampCategory category = stampContainer.getCategoryById(type.getCategoryId());
        // Returns true only when the overview is loaded, the type's category exists and has at
        // least one section summary, and the type is neither PAID nor HISTORY; an empty or
        // unloaded container always gives false.
        if (category == null || category.getSectionSummaries().isEmpty() || type == StampTabType.PAID || type == StampTabType.HISTORY) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean isRestorableTab(final ShopTabType type) {
        // Only PAID and PURCHASED count as restorable; every other stamp tab type returns false.
        return type == StampTabType.PAID || type == StampTabType.PURCHASED;
    }

    @Override
    public void setCurrentTabType(final ShopTabType currentTabType) {
        // Setting the same tab again keeps prevTabType unchanged, so after A, B, B the previous
        // tab is still A rather than B.
        if (this.currentTabType != currentTabType) {
            prevTabType = this.currentTabType;
        }

        this.currentTabType = currentTabType;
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
        // Before any tab has been set, the category comes from the default tab derived from the
        // launch position.
        return (currentTabType == null) ? getDefaultTabType().getCategoryId() : currentTabType.getCategoryId();
    }

    @Override
    public Activity getChildActivity(final ShopTabType tabType) {
        if (tabType == null) {
            LOG.warn("ShopTabActivity.getChildActivity: tabType is null");
            return null;
        }
        final LocalActivityManager localActivityManager = owner.getLocalActivityManager();
        // Returns null for a finishing activity as well as a missing one, so callers never update
        // a closing list.
        final Activity activity = localActivityManager.getActivity(TAB_TAG + tabType.toString());
        return (activity == null || activity.isFinishing()) ? null : activity;
    }

    @Override
    public void refreshTabs(final boolean showProgress) {
        // The overloads all end in the three-argument form; -1 there means no section to move to.
        refreshTabs(showProgress, false);
    }

    @Override
    public void refreshTabs(final boolean showProgress, final long sectionId) {
        refreshTabs(showProgress, false, sectionId);
    }

    @Override
    public void refreshTabs(final boolean showProgress, final boolean needToScrollToTop) {
        refreshTabs(showProgress, needToScrollToTop, -1);
    }

    public void refreshTabs(final boolean showProgress, final boolean needToScrollToTop, final long sectionId) {
        // Errors stored on enabled tab types are cleared before reloading, so a failure from an
        // earlier load is not kept while the new one runs.
        for (final StampTabType tabType : StampTabType.values()) {
            if (!param.tabGroupStrategy.isDisabledTab(tabType)) {
                tabType.setReservedErrorType(ErrorType.NO_ERROR);
            }
        }

        final HandyAsyncCommandEx command = new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() {
                // Runs on SHOP_MAIN_EXECUTOR; results reach the tabs through
                // stampOverViewLoadListener, not through this return value.
                overViewBo.refresh(stampOverViewLoadListener);
                return true;
            }

            @Override
            public void onResult(final boolean result, final Exception e) {
                // Scrolling to top wins over a section jump: refreshTabs(false, true, 42) only
                // fires the header listener, while refreshTabs(false, 42) reaches
                // moveToSectionId(42).
                if (needToScrollToTop) {
                    BeanContainer container = BeanContainerImpl.instance();
                    CommonTitleHelper.OnClickContainerHeaderListener listener = container.getNullableBean(CommonTitleHelper.OnClickContainerHeaderListener.class);
                    if (listener != null) {
                        listener.onClickContainerHeader();
                    }
                } else if (-1 != sectionId) {
                    moveToSectionId(sectionId);
                }
                // A reserved section is applied after the explicit jump, so it decides the final
                // position when both exist.
                updateTabIfReserved();
             }
        };

        // Both branches use the same command and executor; with showProgress it runs through
        // SimpleProgressAsyncTask bound to the owner, otherwise through a plain HandyAsyncTaskEx.
        if (showProgress) {
            final SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(owner, command);
            task.executeOnExecutor(ThreadingPolicy.SHOP_MAIN_EXECUTOR, new Void[0]);
        } else {
            final HandyAsyncTaskEx task = new HandyAsyncTaskEx(command);
            task.executeOnExecutor(ThreadingPolicy.SHOP_MAIN_EXECUTOR, new Void[0]);
        }
    }

    private void updateTabIfReserved() {
        if (reservedSectionId > TabScrollPosition.NULL_SECTION_ID) {
            moveToSectionId(reservedSectionId);
            reservedSectionId = TabScrollPosition.NULL_SECTION_ID;
        }
    }

    /**
     * Maps the section to its category, selects the matching tab and gives its list a scroll
     * position; it does nothing if the owner's overview is not a stamp overview or no tab matches
     * the category.
     */
    public void moveToSectionId(final long sectionId) {
        final OverviewBo<?> overviewBo = owner.getOverviewBo();
        if (!(overviewBo instanceof StampOverviewBo)) {
            return;
        }
        final StampOverviewBo overViewBo = (StampOverviewBo) overviewBo;

        final StampOverviewContainer container = overViewBo.getContainer();
        String categoryId = container.getCategoryIdBySectionId(sectionId);

        // An external photo stamp section that has no category in the container is sent to the
        // HISTORY tab.
        if (categoryId == null && GenericSectionType.isExternalPhotoStampSection(sectionId)) {
            categoryId = StampTabType.HISTORY.getCategoryId();
        }

        // The current tab is passed along, so the lookup can take it into account when resolving
        // the category.
        final StampTabType tabType = StampTabType.getTabTypeByCategoryId(categoryId,
                (StampTabType) currentTabType);
        if (tabType != null) {
            // The tab is selected even when its child activity turns out to be unavailable; in
            // that case no scroll position is set.
            owner.selectTab(tabType);

            final AbstractShopListActivity childActivity =
                    (AbstractShopListActivity) getChildActivity(tabType);

            if (childActivity != null) {
                // The frame category is copied unchanged from the launch position; only the stamp
                // category and section come from this call.
                final TabScrollPosition position = new TabScrollPosition(
                        categoryId,
                        param.position.frameCategoryId,
                        sectionId);
                childActivity.updatePosition(position);
            }
        }
    }

    /**
     * Every download result, whatever its ResultType or exception, closes the preview and
     * refreshes without a progress dialog, jumping to the downloaded section; progress updates are
     * ignored.
     */
    protected final DownloadListener stampDownloadListener = new DownloadListener() {
        @Override
        public void onResult(final long sectionId, final ResultType resultType, final Exception e) {
            previewClose();
            refreshTabs(false, sectionId);
        }

        @Override
        public void onProgress(final long sectionId, final int progress) {
        }
    };

    @Override
    public void addChildTabs(final TabHost hiddenTabHost) {
        // The list height is computed once and shared by every child tab's parameters.
        final int gridHeight = EditListHelper.getComputedListHeight(owner);

        for (final StampTabType type : StampTabType.values()) {
            // One hidden tab is added per enabled stamp tab type, each launching
            // StampShopListActivity with its parameters under the "shopListParam" extra.
            if (!param.tabGroupStrategy.isDisabledTab(type)) {
                final Intent intent = new Intent(owner, StampShopListActivity.class);
                final StampShopListParam listParam = new StampShopListParam(type, gridHeight, param);
                intent.putExtra("shopListParam", listParam);
                hiddenTabHost.addTab(hiddenTabHost.newTabSpec(TAB_TAG + type.toString())
                        .setIndicator(TAB_TAG + type.toString())
                        .setContent(intent));
            }
        }
    }

    @Override
    public int getNewmarkVisibility(final ShopTabType tabType) {
        // The callback is told the visibility on every query, not only when it differs from an
        // earlier value.
        int visiblity = StampShopHelper.getNewmarkVisibility(tabType);
        if (onNewmarkVisiblityChanged != null) {
            onNewmarkVisiblityChanged.onChanged(ShopType.STAMP, tabType, visiblity);
        }
        return visiblity;
    }

    OnLoadListener stampOverViewLoadListener = new OnLoadListener() {
        @Override
        public void onException(final Exception e) {
            owner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (final StampTabType tabType : StampTabType.values()) {
                        if (!param.tabGroupStrategy.isDisabledTab(tabType)) {
                            // The error is stored on the tab type whether or not its child list is
                            // running; running lists also get the exception directly.
                            tabType.setReservedErrorType(ErrorType.getErrorTypeWithException(e));

                            final StampShopListActivity childActivity =
                                    (StampShopListActivity) getChildActivity(tabType);

                            if (childActivity != null) {
                                childActivity.onException(e);
                            }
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
                    for (final StampTabType tabType : StampTabType.values()) {
                        if (!param.tabGroupStrategy.isDisabledTab(tabType)) {
                            tabType.setReservedErrorType(ErrorType.NO_ERROR);
                            // Each enabled tab's new-mark is refreshed and its stored error
                            // cleared before the child list is told that data is ready.
                            owner.updateNewMark(tabType);

                            final StampShopListActivity childActivity =
                                    (StampShopListActivity) getChildActivity(tabType);

                            if (childActivity != null) {
                                childActivity.onDataLoaded();
                            }
                        }
                    }

                    // Called once, after every enabled tab has been updated.
                    owner.tryAbuseCheck();
                }
            });

            // This runs on the loader's thread right after posting, so background downloads may
            // begin before the UI update above has run.
            owner.runBackgroundDownload();
        }
    };

    @Override
    public OnLoadListener getOverViewLoadListener() {
        return stampOverViewLoadListener;
    }

    @Override
    public List<? extends DownloadableItem> getAllDownloadableShopList() {
        return StampShopHelper.getAllDownloadableStampList();
    }

    @Override
    public ShopTabType getShopTabType(final String categoryId) {
        return StampTabType.getTabTypeByCategoryId(categoryId);
    }

    @Override
    public ShopTabType[] getShopTabTypeValues() {
        return StampTabType.values();
    }

    /**
     * Guards init so that only its first call registers the download listener and starts a load.
     */
    boolean inited = false;

	/**
	 * Order matters: downloads are hooked up, a dirty id is cleared on first creation, the tab UI
	 * is shown at once only if cached data exists (otherwise progress is shown), and a fresh async
	 * load always follows.
	 */
	public boolean init() {
		if (inited) {
			return false;
		} else {
			inited = true;
		}

		initDownloadService();

	    if (owner.getCreatedFirst()) {
	        // The cast requires the owner's overview object to implement AbleToSetDirty when the
	        // owner was created for the first time.
	        OverviewBo<?> theOverViewBo = owner.getOverviewBo();
	        ((AbleToSetDirty)theOverViewBo).popDirtyId();
	    }

	    if (overViewBo.isContainerEmpty()) {
	        owner.showProgress();
	    } else {
	        owner.initTabUI();

	        ShopTabType tabType = getCurrentTabType();
	        if (tabType == null) {
	            tabType = getDefaultTabType();
	        }

	        owner.selectTab(tabType);
	    }

	    owner.loadOverviewAysnc();

        return true;
	}

	@Override
	public String getTabTag() {
	    return TAB_TAG;
	}

	@Override
	public ShopTabType getDefaultTabType() {
	    // With no stamp category in the launch position, the shop opens on the PAID tab.
	    return (param.position.stampCategoryId == null) ? StampTabType.PAID : getShopTabType(param.position.stampCategoryId);
	}

    @Override
    public void previewClose() {
        // The close is posted to the UI thread because download results may arrive on other
        // threads.
        if (owner != null) {
            owner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    owner.previewCloseOnForce();
                }
            });
        }
    }
}
