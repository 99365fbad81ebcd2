/*
 * Runs a shop screen with two sets of category tabs, stamp and frame, and sends each action to the
 * ShopTabStrategy that matches currentShopType. onCreate reads a ShopTabParam from the intent, or
 * builds one from a PhotoStampRegister action, then creates both strategies, sets up the tab
 * buttons and selects the starting shop type. When loadOverviewAysnc is called, it loads overview
 * data and, on its first result, builds the hidden TabHost and frame preview once in initTabUI.
 * Tab selection, new-mark and scroll code share currentShopType, tabButtonMap, inited and two
 * saved scroll offsets, so selectTab and updateNewMark do nothing until initTabUI has run. Billing
 * broadcasts, edit results and resume checks all end in a strategy refreshTabs call.
 */
package jp.quatenex.linecamera.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.AlertDialogHelper;
import jp.quatenex.common.android.utils.helper.CommonTitleHelper;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.common.android.utils.widget.StatusChangeDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.param.ShopTabParam;
import jp.quatenex.linecamera.android.common.billing.BillingFacade;
import jp.quatenex.linecamera.android.common.helper.HistoryNewmarkHelper;
import jp.quatenex.linecamera.android.common.helper.PhotoStampRegister;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressDialog;
import jp.quatenex.linecamera.android.common.helper.TabScrollNewmarkHelper;
import jp.quatenex.linecamera.android.common.helper.newmark.NewMarkUpdatable;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.util.BackgroundScheduler;
import jp.quatenex.linecamera.android.common.widget.TabButtonScrollView;
import jp.quatenex.linecamera.android.edit.controller.EditRestorable;
import jp.quatenex.linecamera.android.edit.helper.SectionDateHelper;
import jp.quatenex.linecamera.android.edit.model.ErrorType;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.edit.model.ShopTabGroupStrategy;
import jp.quatenex.linecamera.android.edit.model.ShopTabType;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.edit.model.TabScrollPosition;
import jp.quatenex.linecamera.android.edit.shop.FrameShopTabStrategy;
import jp.quatenex.linecamera.android.edit.shop.ShopTabStrategy;
import jp.quatenex.linecamera.android.edit.shop.StampShopTabStrategy;
import jp.quatenex.linecamera.android.edit.shop.preview.FrameShopPreview;
import jp.quatenex.linecamera.android.resource.bo.AbleToSetDirty;
import jp.quatenex.linecamera.android.resource.bo.OnLoadListener;
import jp.quatenex.linecamera.android.resource.bo.OverviewBo;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionSummary;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;
import jp.quatenex.linecamera.android.resource.model.SimpleListContainer;
import jp.quatenex.linecamera.android.resource.model.attribute.DownloadableItem;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;
import jp.quatenex.linecamera.android.resource.model.frame.FrameCategory;
import jp.quatenex.linecamera.android.resource.model.frame.FrameOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.stamp.StampCategory;
import jp.quatenex.linecamera.android.resource.model.stamp.StampOverviewContainer;

/**
 * Implements NewMarkUpdatable through updateNewMark, and EditRestorable through
 * saveStateByConfigChanged and restoreStateByConfigChanged, which pass state through a Bundle.
 */
public class ShopTabActivity extends BaseTabActivity implements NewMarkUpdatable<ShopTabType>, EditRestorable {
	public static final LogObject LOG = new LogObject("ShopTabActivity");
	public static final int REQ_CODE_EDIT = 2000;

	public static final String PARAM_SHOPTAB = "shopTabParam";
	public static final String PARAM_CURRENT_FRAME_PREVIEW = "paramCurrentFramePreview";
	public static final String PARAM_SHOP_LIST_PARAM = "shopListParam";

	public static final String PARAM_FRAME_TAB_BUTTON_X_POSITION = "paramFrameTabButtonXPosition";
	public static final String PARAM_STAMP_TAB_BUTTON_X_POSITION = "paramStampTabButtonXPosition";
	public static final String PARAM_CURRENT_TAB_TYPE = "paramCurrentTabType";
	/**
	 * Delay in milliseconds given to postDelayed before the tab strip scrolls, used by
	 * updateTabType and by user-driven shop switches in selectShopType.
	 */
	private static int TAB_BUTTON_SCROLL_DELAY = 200;

	protected ImageButton editBtn;
	/**
	 * Created only in initTabUI, so it is null until the overview data first arrives.
	 */
	FrameShopPreview framePreview;

	HandyAsyncTaskEx backgroundDownloadTask;

	/**
	 * Holds only the buttons whose type param.tabGroupStrategy includes. A missing key means the
	 * tab is hidden, so every lookup checks for null.
	 */
	Map<ShopTabType, ImageButton> tabButtonMap;
	/**
	 * Scroll offsets of the tab strip, saved when the user leaves the frame or stamp shop and
	 * restored when they return. Both are also written to and read from instance state.
	 */
	int frameTabButtonXPosition = 0; 
	int stampTabButtonXPosition = 0; 

	ShopType currentShopType;

	ShopTabParam param;

	private Dialog restoreProgressDialog;

	protected Button frameTabBtn;
	protected Button stampTabBtn;
	protected View stampTabNewMark;
	protected View frameTabNewMark;

	protected View leftScrollLayer;
	protected TabButtonScrollView tabButtonScrollView;
	protected View rightScrollLayer;
	protected SimpleProgressDialog progressDialog;

	/**
	 * Analytics area code sent with every NStatHelper event, reset from the resource type on each
	 * shop type switch.
	 */
	protected String nClickAreaCode;

	StampShopTabStrategy stampTabStrategy;
	FrameShopTabStrategy frameTabStrategy;


	/**
	 * Puts param under PARAM_SHOPTAB, which handleIntentParams reads back in onCreate. The
	 * Activity overload and buildIntent use the same key.
	 */
	public static void startActivityForResult(Fragment fragment, int requestCode, ShopTabParam param) {
		Intent intent = new Intent(fragment.getActivity(), ShopTabActivity.class);
		intent.putExtra(PARAM_SHOPTAB, param);
		fragment.startActivityForResult(intent, requestCode);
	}

	public static void startActivityForResult(Activity activity, int requestCode, ShopTabParam param) {
		Intent intent = new Intent(activity, ShopTabActivity.class);
		intent.putExtra(PARAM_SHOPTAB, param);
		activity.startActivityForResult(intent, requestCode);
	}

	public static Intent buildIntent(Context context, ShopTabParam param) {
		Intent intent = new Intent(context, ShopTabActivity.class);
		intent.putExtra(PARAM_SHOPTAB, param);
		return intent;
	}

	/**
	 * Both strategies exist from onCreate on, and currentShopType must be set before this is
	 * called, because every later call routes through this choice.
	 */
	private ShopTabStrategy getStrategy() {
		return currentShopType.isStamp() ? stampTabStrategy : frameTabStrategy;
	}

	public void refreshTabs(boolean showProgress) {
		getStrategy().refreshTabs(showProgress, false);
	}

	/**
	 * Derived from the strategy's shop type, so it changes as soon as currentShopType changes.
	 */
	ResourceType getResourceType() {
		return getStrategy().getShopType().resourceType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// True only on a fresh start, not when the activity is rebuilt from saved state.
		// getCreatedFirst exposes it.
		createFirst = savedInstanceState == null;

		// Must run before param.shopType is read, because it may build param from a
		// PhotoStampRegister action.
		handleIntentParams();

		currentShopType = param.shopType;
		// Does nothing for a strategy that handleIntentParams already created.
		initTabStrategy();

		// Iterates over the current strategy's tab types, so it relies on currentShopType having
		// been assigned just above.
		resetShopTabReservedError();

		setContentView(R.layout.camera_stamp_shop_tab_layout);

		// Must exist before the init*TabButtons calls below fill it.
		tabButtonMap = new HashMap<ShopTabType, ImageButton>();

		// In stamp single mode, only the title text and stamp tabs are set up. stampTabBtn,
		// frameTabBtn and their new-mark views stay null, which is why updateGnbTabButtonSelected
		// and updateTopGnbNewMark return early in that mode.
		if(param.isStampSingleMode()) {
			initStampTitleViews();
			initStampTabButtons();
		} else {
			initTabButtonViews();
			initStampTabButtons();
			initFrameTabButtons();	
		}
		// Not a user action, so the branch in selectShopType that uses hiddenTabHost is skipped.
		// That matters because hiddenTabHost is still null here.
		selectShopType(currentShopType);

		// The three actions match those checked in billingListener. The receiver is unregistered
		// in onDestroy.
		BillingFacade.instance().registerReceiver(
				this,
				billingListener,
				"jp.quatenex.linecamera.android.billing.ACTION_PURCHASED",
				"jp.quatenex.linecamera.android.billing.ACTION_RESTORED",
				"jp.quatenex.linecamera.android.billing.ACTION_ABUSED"
				);

		// Applies any Bundle passed in the intent by an EditRestorable caller, after the views and
		// shop type are ready.
		restoreStateByConfigChanged();

	}

	/**
	 * When the intent has no ShopTabParam but carries an action PhotoStampRegister handles, param
	 * comes from the register. The strategies are created early here because execute needs
	 * stampTabStrategy. If neither case applies, param stays null, and onCreate reads
	 * param.shopType next.
	 */
	private void handleIntentParams() {
		param = getIntent().getParcelableExtra(PARAM_SHOPTAB);
		if (param == null){
			if (PhotoStampRegister.isActionInterested(getIntent().getAction())){
				PhotoStampRegister photoStampRegister = new PhotoStampRegister(this, getIntent());
				param = photoStampRegister.getShopTabParam();
				initTabStrategy();
				photoStampRegister.execute(this, stampTabStrategy);
			}
		}
	}

	private void initTabStrategy() {
		if (stampTabStrategy == null) {
			stampTabStrategy = new StampShopTabStrategy(this, param, newmarkVisibleListener);
		}
		if (frameTabStrategy == null) {
			frameTabStrategy = new FrameShopTabStrategy(this, param, newmarkVisibleListener);
		}
	}

	private void selectShopType(ShopType shopType) {
		selectShopType(false, shopType);
	}

	public boolean getCreatedFirst() {
		return createFirst;
	}

	/**
	 * Only the two category ids are copied from the new intent's param; every other field of the
	 * existing param is kept. If the tab UI is ready, the matching tab is reselected and the data
	 * refreshed without a progress dialog.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if(AppConfig.isDebug()) {
			LOG.info("onNewIntent AbstractShopTabActivity");
		}
		ShopTabParam param = intent.getParcelableExtra(PARAM_SHOPTAB);
		this.param.position.stampCategoryId = param.position.stampCategoryId;
		this.param.position.frameCategoryId = param.position.frameCategoryId;
		if (this.inited) { 
			updateTabType();
			getStrategy().refreshTabs(false);
		}
		
		super.onNewIntent(intent);
	}


	/**
	 * Overview for the current shop's resource type. getOtherOverviewBo returns the overview of
	 * the shop that is not shown.
	 */
	public OverviewBo<?> getOverviewBo() {
		return getResourceType().clazz.getOverviewBo();
	}

	public OverviewBo<?> getOtherOverviewBo() {
		return (getResourceType().isStampResource() ? ResourceType.FRAME :ResourceType.STAMP).clazz.getOverviewBo();
	}

	/**
	 * refreshIfDirty reports whether it already refreshed the tabs. That result is passed to
	 * refreshIfExpiredItemFound so one resume does not refresh twice.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		boolean processRefreshTab = refreshIfDirty();

		runBackgroundDownload();
		CommonTitleHelper.initTitleLayoutForContainer(this);
		updateNewMark(getStrategy().getCurrentTabType());

		tryAbuseCheck();

		refreshIfExpiredItemFound(processRefreshTab);
	}

	/**
	 * getAndClearDirty consumes the flag, so one change triggers one refresh. The popped id is
	 * kept in reservedSectionId.
	 */
	protected boolean refreshIfDirty() {
		boolean refreshed = false;
		AbleToSetDirty overViewBo = (AbleToSetDirty) getOverviewBo();
		if (overViewBo.getAndClearDirty()) {
			reservedSectionId = overViewBo.popDirtyId(); 
			getStrategy().refreshTabs(false);
			refreshed = true;
		}
		return refreshed;
	}

	/**
	 * Checks the frame shop only. It scans the current category's sections and stops at the first
	 * one whose meta asks for an expiry warning; null sections are skipped. On a hit, the preview
	 * is closed. The tabs are refreshed only if onResume has not already refreshed them: when
	 * refreshIfDirty returned true, only the preview closes.
	 */
	private void refreshIfExpiredItemFound(boolean processRefreshTab) {
		if (getResourceType().equals(ResourceType.FRAME)) {
			FrameOverviewContainer container = (FrameOverviewContainer) getOverviewBo().getContainer();
			String categoryId = getStrategy().getCurrentCategoryId();
			FrameCategory category = container.getCategoryById(categoryId);
			if (category != null) {
				boolean needToRefresh = false;
				for (AbstractSectionSummary section : category.getSectionSummaries()) {
					if (section == null) {
						continue;
					}
					SectionMeta meta = section.getSectionMeta(); 
					if (meta.needToShowExpireWarnning()) {
						needToRefresh = true;
						break;
					}
				}
				if (needToRefresh) {
					previewCloseOnForce();
					if (!processRefreshTab) {
						refreshTabs(false);
					}
				}
			} 
		}
	}

	@Override
	protected void onPause() {
		// Stops the background download that onResume starts with runBackgroundDownload.
		BackgroundScheduler.clear(backgroundDownloadTask);
		super.onPause();
	}

	/**
	 * framePreview is null if initTabUI never ran. Reserved tab errors are reset here as in
	 * onCreate, so the next launch starts with NO_ERROR.
	 */
	@Override
	protected void onDestroy() {
		if (framePreview != null) {
			framePreview.release();
		}
		resetShopTabReservedError();

		ShopTabStrategy strategy = getStrategy();
		if (strategy != null) {
			strategy.finalDownloadService();
		}

		BillingFacade.instance().unregisterReceiver(this, billingListener);

		super.onDestroy();
	}

	/**
	 * The billing abuse check runs only once the overview holds data.
	 */
	public void tryAbuseCheck() {
		if(!getOverviewBo().isContainerEmpty()) {
			BillingFacade.instance().abuseCheck(this);
		}
	}

	private void initStampTitleViews() {
		findViewById(R.id.deco_title_text).setVisibility(View.VISIBLE);
		findViewById(R.id.shop_tab_button_container).setVisibility(View.GONE);
	}

	private void initTabButtonViews() {
		findViewById(R.id.deco_title_text).setVisibility(View.GONE);
		findViewById(R.id.shop_tab_button_container).setVisibility(View.VISIBLE);

		stampTabBtn = (Button)findViewById(R.id.stamp_tab_btn);
		frameTabBtn = (Button)findViewById(R.id.frame_tab_btn);

		ResType.BG.apply(StyleGuide.SHOP_TAB_BG, stampTabBtn, frameTabBtn);
		ResType.TEXT.apply(StyleGuide.FG02_01_AND_FG01_01, stampTabBtn, frameTabBtn);

		stampTabNewMark = findViewById(R.id.stamp_btn_newmark);
		frameTabNewMark = findViewById(R.id.frame_btn_newmark);
	}

	/**
	 * Every stamp tab gets the skin style. Included types go into tabButtonMap; excluded ones have
	 * their parent cell hidden for good. initFrameTabButtons does the same for FrameTabType.
	 */
	private void initStampTabButtons() {
		for (ShopTabType type : StampTabType.values()) {
			ImageButton btn = (ImageButton) findViewById(type.getViewId());

			SkinStyleHelper.updateTab(btn);

			if (param.tabGroupStrategy.isIncluded(type)) {
				tabButtonMap.put(type, btn);
			} else {
				((View)btn.getParent()).setVisibility(View.GONE);
			}
		}
	}

	private void initFrameTabButtons() {
		for (ShopTabType type : FrameTabType.values()) {
			ImageButton btn = (ImageButton) findViewById(type.getViewId());

			SkinStyleHelper.updateTab(btn);

			if (param.tabGroupStrategy.isIncluded(type)) {
				tabButtonMap.put(type, btn);
			} else {
				((View)btn.getParent()).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Refreshes the current overview on SHOP_MAIN_EXECUTOR. The first of the listener callbacks or
	 * the task result triggers onResult, which builds the tab UI on the UI thread, scrolls to the
	 * current tab, hides the progress dialog, falls back to the default tab and sets the edit
	 * button. It also schedules a refresh of the other shop's new marks. History new-mark info is
	 * read at the same time.
	 */
	public void loadOverviewAysnc() {
		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			private boolean callOnce = false;

			@Override
			public boolean executeExceptionSafely() {
				getOverviewBo().refresh(new OnLoadListener() {
					@Override
					public void onException(Exception exception) {
						// onResult runs before the strategy's listener, so the tab UI setup is run
						// or queued before the strategy handles the result.
						forwardOnResultOnce();
						getStrategy().getOverViewLoadListener().onException(exception);
					}

					@Override
					public void onDataLoaded() {
						forwardOnResultOnce();
						getStrategy().getOverViewLoadListener().onDataLoaded();
					}
				});
				// Always reports success; load failures arrive through onException instead.
				return true;
			}

			void onResult() {
				runOnUiThread( new Runnable() {
					public void run() {
						// Read before initTabUI, which may select a tab itself. A null here means
						// nothing was selected beforehand, so the default tab is chosen below.
						ShopTabType currentTabType = getStrategy().getCurrentTabType();

						initTabUI();

						scrollTabButtonView(currentTabType);

						hideProgressIfNecessary();

						if (currentTabType == null) {
							selectTab(getStrategy().getDefaultTabType());
						}

						int visible = getStrategy().isEditableTab(currentTabType) ? View.VISIBLE : View.GONE;
						setEditBtnVisibility(visible);		
					}
				} );

				// update topGNB newmark
				if(!param.isStampSingleMode()) {
					postUpdateOtherNewMark();
				}
			}


			// the load listener and the task result may both arrive; handle only the first
			void forwardOnResultOnce() {
				if (!callOnce) {
					onResult();
					callOnce = true;
				}
			}

			@Override
			public void onResult(boolean success, Exception exception) {
				forwardOnResultOnce();
			}

		});
		task.executeOnExecutor(ThreadingPolicy.SHOP_MAIN_EXECUTOR);

		HistoryNewmarkHelper.readHistoryNewmarkInfoAsync(this);
	}

	/**
	 * Refreshes the overview of the shop not shown. Once loaded, it updates the header new marks
	 * on the UI thread. Errors and the task result are ignored.
	 */
	protected void postUpdateOtherNewMark() {
		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() {
				getOtherOverviewBo().refresh(new OnLoadListener() {

					@Override
					public void onException(Exception exception) {
					}

					@Override
					public void onDataLoaded() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateTopGnbNewMark();
							}
						});     
					}
				});
				return true;
			}
			@Override
			public void onResult(boolean success, Exception exception) {
			}
		});
		task.executeOnExecutor(ThreadingPolicy.SHOP_MAIN_EXECUTOR);         
	}

	/////////////////////////////////////////////////////////////////
	//
	// init tab view
	//
	/////////////////////////////////////////////////////////////////
	private boolean inited = false;
	protected TabHost hiddenTabHost;

	/**
	 * Runs once. Both strategies add their child tabs to one hidden TabHost, so a later shop
	 * switch only changes the current tag. inited is set before updateNewMarkIfNecessary and
	 * updateTabType because updateNewMark and selectTab return early while it is false.
	 */
	public void initTabUI() {
		if (inited) {
			return;
		}

		hiddenTabHost = getTabHost();
		frameTabStrategy.addChildTabs(hiddenTabHost);
		stampTabStrategy.addChildTabs(hiddenTabHost);

		initTabScrollBtn();

		editBtn = (ImageButton) findViewById(R.id.edit_btn);
		ResType.IMAGE.apply(StyleGuide.SIMPLE_FG, editBtn);

		View[] views = new View[] {findViewById(R.id.shop_tab_button_layout), findViewById(R.id.title_layout)};

		LinearLayout layout = (LinearLayout) findViewById(R.id.shop_tab_layout);

		FrameLayout previewContainer = (FrameLayout)findViewById(R.id.frame_preview_layout);

		// Tells the preview whether param has a saved preview photo file.
		framePreview = new FrameShopPreview(this, param.hasSavedPreviewPhotoFile(), param);
		framePreview.initPreview(param.tabGroupStrategy, previewContainer);

		scrollNewmarkHelper.initNewmarkLayer(leftScrollLayer, rightScrollLayer);
		scrollNewmarkHelper.initStamp((StampTabType[])stampTabStrategy.getShopTabTypeValues());
		scrollNewmarkHelper.initFrame((FrameTabType[])frameTabStrategy.getShopTabTypeValues());

		hiddenTabHost.setOnTabChangedListener(onTabChangeListener);

		inited = true;

		updateNewMarkIfNecessary();

		updateTabType();
	}

	/**
	 * Maps the category id stored in param for the current shop to its tab and selects it. The
	 * strip is scrolled after TAB_BUTTON_SCROLL_DELAY, not at once.
	 */
	private void updateTabType() {
		final ShopTabType tabType;
		if (currentShopType.isStamp()) {
			tabType = getStrategy().getShopTabType(param.position.stampCategoryId);
		} else {
			tabType = getStrategy().getShopTabType(param.position.frameCategoryId);
		}
		selectTab(tabType);

		handler.postDelayed(
			new Runnable() {
				@Override
				public void run() {
					scrollTabButtonView(tabType);
				}
			}, 
			TAB_BUTTON_SCROLL_DELAY);
	}

	/**
	 * Scrolls so that a tab past the visible width comes into view with half its width to spare.
	 * Example: visible width 300, tab right edge 420, tab width 80 gives 420 - 300 + 40 = 160. A
	 * tab that already fits scrolls the strip back to 0. A null or excluded type has no map entry,
	 * so nothing happens.
	 */
	private void scrollTabButtonView(ShopTabType tabType) {
		ImageButton imageButton = tabButtonMap.get(tabType);
		if (imageButton != null) {
			View tabView = (View) imageButton.getParent();
			if (tabView != null) {
				int visibleWidth = tabButtonScrollView.getWidth();
				if (visibleWidth < tabView.getRight()) {
					int scrollTo = tabView.getRight() - visibleWidth + tabView.getWidth()/2;
					LOG.debug("AbstractShopTabActivity.scrollTabButtonView:" + scrollTo);
					tabButtonScrollView.scrollToWithEvent(scrollTo, 0);
				} else {
					tabButtonScrollView.scrollToWithEvent(0, 0);
				}
			}
		}
	}

	/**
	 * Bound to the looper of the thread that constructs the activity; used only for the delayed
	 * tab scroll.
	 */
	Handler handler = new Handler();

	/**
	 * First updates the new mark of the tab being left. Then, off the UI thread, it checks expiry
	 * when the overview has data or loads it when empty, both reporting to the strategy's
	 * listener. Finally it resets the scroll-arrow new marks and shows the edit button only for
	 * editable tabs.
	 */
	TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {
		public void onTabChanged(String tag) {

			updateNewMark(getStrategy().getPrevTabType());

			HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
				public boolean executeExceptionSafely() {
					OverviewBo<?> overViewBo = getOverviewBo();
					if (!overViewBo.isContainerEmpty()) {
						overViewBo.checkExpired(getStrategy().getOverViewLoadListener());
					} else {
						overViewBo.load(getStrategy().getOverViewLoadListener());
					}
					return true;
				}

				public void onResult(boolean success, Exception exception) {
				}
			});
			task.executeOnExecutor(ThreadingPolicy.SHOP_MAIN_EXECUTOR);

			scrollNewmarkHelper.init();

			setRestoreBtnVisibility();

			ShopTabType currentTabType = getStrategy().getCurrentTabType();


			int visible = getStrategy().isEditableTab(currentTabType) ? View.VISIBLE : View.GONE;
			editBtn.setVisibility(visible);
		}
	};

	/**
	 * Ignored before initTabUI or for a null type. Selecting the tab that is already current also
	 * scrolls its list to the top. The TabHost tag is the strategy's tab tag plus the type name,
	 * built the same way selectShopType builds it.
	 */
	public void selectTab(ShopTabType tabType) {
		if(!inited || hiddenTabHost == null || tabType == null) {
			return;
		}
		if (tabType == getStrategy().getCurrentTabType()) {
			scrollToTop();
		}
		getStrategy().setCurrentTabType(tabType);
		hiddenTabHost.setCurrentTabByTag(getStrategy().getTabTag() + tabType.toString());

		updateCategoryTabButtonSelected();
	}

	/**
	 * The header-click listener is optional in the bean container; when none is registered,
	 * nothing scrolls.
	 */
	private void scrollToTop() {
		CommonTitleHelper.OnClickContainerHeaderListener listener 
		= BeanContainerImpl.instance().getNullableBean(CommonTitleHelper.OnClickContainerHeaderListener.class);

		if (listener != null) {
			listener.onClickContainerHeader();
		}
	}

	/**
	 * Clears the selection on the previous tab's button and sets it on the current one, skipping
	 * types that have no button in tabButtonMap.
	 */
	private void updateCategoryTabButtonSelected() {
		ShopTabType currentTabType = getStrategy().getCurrentTabType();
		ShopTabType prevTabType = getStrategy().getPrevTabType();

		if (currentTabType == null) {
			return;
		}

		if (prevTabType != null && tabButtonMap.get(prevTabType) != null) {
			tabButtonMap.get(prevTabType).setSelected(false);
		}

		if (tabButtonMap.get(currentTabType) != null) {
			tabButtonMap.get(currentTabType).setSelected(true);
		}
	}

	private void setRestoreBtnVisibility() {
		ShopTabType currentTabType = getStrategy().getCurrentTabType();
		ShopTabType prevTabType = getStrategy().getPrevTabType();

		if (getStrategy().isRestorableTab(prevTabType) && !getStrategy().isRestorableTab(currentTabType)) {
		} else if (getStrategy().isRestorableTab(prevTabType)) {
		} else if (getStrategy().isRestorableTab(currentTabType)) {
		}
	}

	/**
	 * Skips disabled tabs, and any call made before the UI is built or data is loaded. The
	 * new-mark view is taken as child index 1 of the button's parent, so the tab cell layout must
	 * keep it there. The same visibility is passed to the scroll new-mark helper.
	 */
	@Override
	public void updateNewMark(ShopTabType type) {
		if (param.tabGroupStrategy.isDisabledTab(type)) {
			return;
		}
		if (!isAvailableUpdateNewMark(type)) {
			return;
		}
		ImageButton tabBtn = tabButtonMap.get(type);
		if (tabBtn != null) {
			ViewGroup parent = (ViewGroup) tabBtn.getParent();
			int visibility = getStrategy().getNewmarkVisibility(type);
			parent.getChildAt(1).setVisibility(visibility);
			scrollNewmarkHelper.updateTabInfo(currentShopType, type, visibility);
		}
	}

	/**
	 * False when the UI is not built, the type is null, or the current overview is missing or
	 * empty.
	 */
	private boolean isAvailableUpdateNewMark(ShopTabType type) {
		if(!inited || hiddenTabHost == null || type == null) {
			return false;
		}

		OverviewBo<?> overViewBo = getOverviewBo();
		if(overViewBo == null || overViewBo.isContainerEmpty()) {
			return false;
		}
		return true;
	}


	/**
	 * The size listener only ever shows the right arrow, when scrolling becomes possible. The
	 * scroll listener hides each arrow when the strip reaches that end, and updates the arrow new
	 * marks from the scroll position.
	 */
	private void initTabScrollBtn() {
		leftScrollLayer = findViewById(R.id.left_scroll_layer);
		ResType.IMAGE.apply(findViewById(R.id.left_scroll_btn), Option.DEFAULT, 
				StyleGuide.FG02_01_60, StyleGuide.BG01_01);
		ResType.IMAGE.apply(findViewById(R.id.right_scroll_btn), Option.DEFAULT, 
				StyleGuide.FG02_01_60, StyleGuide.BG01_01);
		rightScrollLayer = findViewById(R.id.right_scroll_layer);

		tabButtonScrollView = (TabButtonScrollView)findViewById(R.id.horizontal_scroll_view);
		tabButtonScrollView.setOnSizeChangedListener(new TabButtonScrollView.OnSizeChangedListener() {			
			@Override
			public void onSizeChanged(boolean scrollEnable) {
				if (scrollEnable) {
					rightScrollLayer.setVisibility(View.VISIBLE);
				}
			}
		});
		tabButtonScrollView.setOnScrollListener(new TabButtonScrollView.OnScrollListener() {
			public void onScroll(boolean isLeftScrollEnd, boolean isRightScrollEnd) {
				updateLeftScrollBtnVisibility(isLeftScrollEnd);
				updateRightScrollBtnVisibility(isRightScrollEnd);
			}

			@Override
			public void onScroll(int left, int width, int childWidth) {
				updateScrollBtnNewmark(left, width, childWidth);
			}
		});

	}

	/**
	 * Passes the current shop type so the helper checks only that shop's tabs against the visible
	 * range.
	 */
	private void updateScrollBtnNewmark(int left, int width, int contentWidth) {
		scrollNewmarkHelper.doNewmarkVisibleIfNecessary(currentShopType, left, width, contentWidth);
	}

	private void updateLeftScrollBtnVisibility(boolean isLeftScrollEnd) {
		int visibility = isLeftScrollEnd ? View.GONE : View.VISIBLE;
		leftScrollLayer.setVisibility(visibility);
	}

	private void updateRightScrollBtnVisibility(boolean isRightScrollEnd) {
		int visibility = isRightScrollEnd ? View.GONE : View.VISIBLE;
		rightScrollLayer.setVisibility(visibility);
	}

	/////////////////////////////////////////////////////////////////
	//
	// background data download 
	//
	/////////////////////////////////////////////////////////////////
	public void runBackgroundDownload() {
		if (getOverviewBo().isContainerEmpty()) {
			return;
		}
		BackgroundScheduler.clear(backgroundDownloadTask);
		backgroundDownloadTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx(){
			@Override
			public boolean executeExceptionSafely() {
				List<? extends DownloadableItem> list = getStrategy().getAllDownloadableShopList();
				BackgroundScheduler.runBackgroundDownload(list);
				return true;
			}

			@Override
			public void onResult(boolean success, final Exception lastException) {
			}
		});
		backgroundDownloadTask.executeOnMultiThreaded();
	}

	/////////////////////////////////////////////////////////////////
	//
	// backup and restore state by config change
	//
	/////////////////////////////////////////////////////////////////
	@Override
	public Bundle saveStateByConfigChanged() {
		Bundle bundle = new Bundle();
		onSaveInstanceState(bundle);
		return bundle;
	}

	@Override
	public void restoreStateByConfigChanged() {
		Bundle bundle = getIntent().getBundleExtra("paramBundleInDeco");
		if (bundle != null) {
			onRestoreInstanceState(bundle);
			getIntent().putExtra("paramBundleInDeco", (Bundle)null);
		}
	}

	/////////////////////////////////////////////////////////////////
	//
	// BroadCast Receiver
	//
	/////////////////////////////////////////////////////////////////
	protected final BroadcastReceiver billingListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// boolean type
			boolean result = intent.getBooleanExtra("result", false);

			if ("jp.quatenex.linecamera.android.billing.ACTION_PURCHASED".equals(action)) {
				getStrategy().refreshTabs(false);
			} else if ("jp.quatenex.linecamera.android.billing.ACTION_RESTORED".equals(action)) {
				handleRestoreActionFromBilling(intent, result);
			} else if ("jp.quatenex.linecamera.android.billing.ACTION_ABUSED".equals(action)) {
				if(result) {
					showConfirmDialog(R.string.general_abuse_message);
					getStrategy().refreshTabs(false);
				}
			}
		}
	};

	/////////////////////////////////////////////////////////////////
	//
	// BroadCast Receiver - Restore Handler
	//
	/////////////////////////////////////////////////////////////////
	private void handleRestoreActionFromBilling(Intent intent, boolean result) {
		boolean needPopup = dismissRestoreProgressDialog();
		if (result){
			String[] productIdArray = intent.getStringArrayExtra("productIds");

			if (productIdArray != null && productIdArray.length > 0) {
				if (needPopup) {
					showConfirmDialog(R.string.restore_completed);
				}
				getStrategy().refreshTabs(false);
			} else {
				if (needPopup) {
					showConfirmDialog(R.string.no_purchase_history);
				}
			}
		} else {
			if (needPopup) {
				BillingFacade.instance().showBillingError(this, intent, R.string.restore_failed);
			}
		}
	}

	protected void initTitle(int resId) {
		TextView titleText = (TextView) findViewById(R.id.deco_title_text);
		titleText.setText(resId);
	}

	/**
	 * A one-button dialog that cannot be dismissed with back.
	 */
	protected void showConfirmDialog(int msgId) {
		new CustomAlertDialog.Builder(this)
		.contentText(msgId)
		.positiveText(R.string.button_confirm)
		.cancelable(false)
		.show();
	}

	/**
	 * Created on first use and reused; not cancelable, so it stays up until a restore broadcast
	 * dismisses it.
	 */
	protected void showRestoreProgressDialog() {
		if(restoreProgressDialog == null) {
			restoreProgressDialog = new StatusChangeDialog.Builder(this)
			.setMessage(R.string.restoring)
			.setProgressBar(true)
			.create();
			restoreProgressDialog.setCancelable(false);
		}

		AlertDialogHelper.showDialogSafely(restoreProgressDialog, this);
	}

	/**
	 * Returns whether the dialog was showing before dismissal, which decides if result popups
	 * appear.
	 */
	protected boolean dismissRestoreProgressDialog() {
		boolean needPopup = false;
		if (restoreProgressDialog != null) {
			needPopup = restoreProgressDialog.isShowing();
			AlertDialogHelper.dismissDialogSafely(restoreProgressDialog, this);
		}
		return needPopup;
	}

	private TabScrollNewmarkHelper scrollNewmarkHelper = new TabScrollNewmarkHelper();
	boolean createFirst = true;
	/**
	 * Starts at NULL_SECTION_ID; refreshIfDirty replaces it with the dirty overview's popped id.
	 */
	long reservedSectionId = TabScrollPosition.NULL_SECTION_ID;

	/**
	 * Strategies report tab new-mark changes here. The helper is updated, and when a mark becomes
	 * visible, the arrow new marks are recomputed from the strip's current scroll offset, width
	 * and content width. Field initializers run before onCreate, so this exists when
	 * initTabStrategy passes it.
	 */
	private ShopTabStrategy.OnNewmarkVisiblityChanged newmarkVisibleListener =
		new ShopTabStrategy.OnNewmarkVisiblityChanged() {

		@Override
		public void onChanged(ShopType shopType, ShopTabType tabType, int visiblity) {

			// Ignores callbacks that arrive before currentShopType has been assigned.
			if (scrollNewmarkHelper ==null || currentShopType == null) {
				return;
			}
			scrollNewmarkHelper.updateTabInfo(shopType,tabType, visiblity);

			if (visiblity == View.VISIBLE && tabButtonScrollView!= null) {
				View childAt = tabButtonScrollView.getChildAt(0);
				if (childAt != null) {
					int left = tabButtonScrollView.getScrollX();
					int width = tabButtonScrollView.getWidth();
					int childWidth = childAt.getWidth();
					updateScrollBtnNewmark(left, width, childWidth);
				}
			}
		}
	};

	/**
	 * Created on first call and reused; the user can cancel it.
	 */
	public void showProgress() {
		if(progressDialog == null) {
			progressDialog = new SimpleProgressDialog(this);
		}
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	public void hideProgressIfNecessary() {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Resets only the current strategy's tab types.
	 */
	private void resetShopTabReservedError() {
		for (ShopTabType type : getStrategy().getShopTabTypeValues()) {
			type.setReservedErrorType(ErrorType.NO_ERROR);
		}
	}

	/**
	 * Updates every enabled tab of the current shop. Called from initTabUI once inited is true, so
	 * updateNewMark does not return early for that reason.
	 */
	private void updateNewMarkIfNecessary() {
		for(ShopTabType type : getStrategy().getShopTabTypeValues()) {
			if(param.tabGroupStrategy.isDisabledTab(type)) {
				continue;
			}
			updateNewMark(type);
		}
	}


	/**
	 * Both stamp and frame selection are blocked only when the tab group strategy is HOME.
	 */
	public boolean unableToSelectStamp() {
		return param.tabGroupStrategy == ShopTabGroupStrategy.HOME;
	}

	public boolean unableToSelectFrameInLiveMode() {
		return !param.ableToSelectFrameInLiveMode;
	}

	public boolean unableToSelectFrame() {
		return param.tabGroupStrategy == ShopTabGroupStrategy.HOME;
	}

	private static final String PARAM_LAST_SELECTED_FRAME_CATEGORY_ID = "lastSelectedFrameCategoryId";
	private static final String PARAM_LAST_SELECTED_STAMP_CATEGORY_ID = "lastSelectedStampCategoryId";

	/**
	 * Saves the shop type, both strategies' current category ids and both tab strip offsets.
	 * onRestoreInstanceState reads them back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("shopType", currentShopType);

		String frameCategoryId = frameTabStrategy.getCurrentCategoryId();
		String stampCategoryId = stampTabStrategy.getCurrentCategoryId();

		outState.putString(PARAM_LAST_SELECTED_FRAME_CATEGORY_ID, frameCategoryId);
		outState.putString(PARAM_LAST_SELECTED_STAMP_CATEGORY_ID, stampCategoryId);

		outState.putInt(PARAM_FRAME_TAB_BUTTON_X_POSITION, frameTabButtonXPosition);
		outState.putInt(PARAM_STAMP_TAB_BUTTON_X_POSITION, stampTabButtonXPosition);

		super.onSaveInstanceState(outState);
	}

	/**
	 * The offsets are read a second time after selectShopType because it overwrites the offset of
	 * the shop being left with the strip's current scroll. The tab types are then rebuilt from the
	 * saved category ids. selectTab has no effect until initTabUI has run.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		frameTabButtonXPosition = savedInstanceState.getInt(PARAM_FRAME_TAB_BUTTON_X_POSITION);
		stampTabButtonXPosition = savedInstanceState.getInt(PARAM_STAMP_TAB_BUTTON_X_POSITION);

		currentShopType = (ShopType) savedInstanceState.getSerializable("shopType");
		selectShopType(currentShopType);

		frameTabButtonXPosition = savedInstanceState.getInt(PARAM_FRAME_TAB_BUTTON_X_POSITION);
		stampTabButtonXPosition = savedInstanceState.getInt(PARAM_STAMP_TAB_BUTTON_X_POSITION);

		String frameCategoryId = savedInstanceState.getString(PARAM_LAST_SELECTED_FRAME_CATEGORY_ID);
		frameTabStrategy.setCurrentTabType(frameTabStrategy.getShopTabType(frameCategoryId));

		String stampCategoryId = savedInstanceState.getString(PARAM_LAST_SELECTED_STAMP_CATEGORY_ID);
		stampTabStrategy.setCurrentTabType(stampTabStrategy.getShopTabType(stampCategoryId));

		if (currentShopType.isStamp()) {
			selectTab(stampTabStrategy.getCurrentTabType());
		} else {
			selectTab(frameTabStrategy.getCurrentTabType());
		}
	}

	/**
	 * Only a successful result from the section order screen triggers a refresh. It uses the
	 * two-argument form with true, unlike refreshTabs(boolean), which passes false.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQ_CODE_EDIT && resultCode == Activity.RESULT_OK) {
			getStrategy().refreshTabs(false, true);
		}
	}

	/**
	 * A user action, so tapping the frame header while already in the frame shop only scrolls to
	 * the top.
	 */
	public void onClickFrameShopBtn(View view) {
		selectShopType(true, ShopType.FRAME);
		NStatHelper.sendEvent(param.editMode, nClickAreaCode, "gotoframe");
	}

	public void onClickStampShopBtn(View view) {
		selectShopType(true, ShopType.STAMP);
		NStatHelper.sendEvent(param.editMode, nClickAreaCode, "gotostamp");
	}

	/**
	 * The header button of the shop not shown gets a new mark if any of its tabs has a visible
	 * one. The current shop's header mark is always hidden. Afterwards, the current tab's own mark
	 * is refreshed.
	 */
	public void updateTopGnbNewMark() {
		if(param.isStampSingleMode()) {
			return;
		}
		if (currentShopType.isStamp()) {
			stampTabNewMark.setVisibility(View.GONE);
			updateTopGnbNewMarkInternal(frameTabStrategy, frameTabNewMark, FrameTabType.values());
		} else {
			frameTabNewMark.setVisibility(View.GONE);
			updateTopGnbNewMarkInternal(stampTabStrategy, stampTabNewMark, StampTabType.values());
		}
		updateNewMark(getStrategy().getCurrentTabType());
	}

	/**
	 * Starts hidden and scans values in order. It stops at the first type with a visible new mark,
	 * or at the first type that has no button in tabButtonMap, so types after that one are not
	 * checked.
	 */
	private void updateTopGnbNewMarkInternal(
			ShopTabStrategy strategy, 
			View newMarkView, 
			ShopTabType[] values) {

		newMarkView.setVisibility(View.GONE);
		for (ShopTabType type : values) {
			ImageButton tabBtn = tabButtonMap.get(type);
			if (tabBtn != null) {
				if (strategy.getNewmarkVisibility(type) == View.VISIBLE) {
					newMarkView.setVisibility(View.VISIBLE);
					break;
				}
			} else {
				break;
			}
		}
	}

	/**
	 * Re-tapping the active shop only scrolls to the top. Otherwise the shop type, analytics code
	 * and header marks are switched and the strategy's init is run. The scroll offset is stored
	 * for the shop being left: switching to stamp means the strip was showing frames, so it goes
	 * to frameTabButtonXPosition. Then the tab cells of each shop are shown or hidden.
	 */
	public void selectShopType(boolean isUserAction, ShopType shopType) {
		if (isUserAction && currentShopType.equals(shopType)) {
			scrollToTop();
			return;
		}
		currentShopType = shopType;
		nClickAreaCode = getResourceType().nstat.shopTabHeader;
		updateTopGnbNewMark();

		boolean inited;
		if (shopType.isStamp()) {
			inited = stampTabStrategy.init();
		} else {
			inited = frameTabStrategy.init();
		}

		updateGnbTabButtonSelected();
		updateCategoryTabButtonSelected();

		if (tabButtonScrollView != null) {
			if (shopType.isStamp()) {
				frameTabButtonXPosition = tabButtonScrollView.getScrollX();
			} else {
				stampTabButtonXPosition = tabButtonScrollView.getScrollX();
			}
		}

		// Only included stamp types are toggled; excluded ones were hidden for good when the
		// buttons were set up. All frame cells are toggled.
		for (ShopTabType type : StampTabType.values()) {
			ImageButton btn = (ImageButton) findViewById(type.getViewId());
			if(param.tabGroupStrategy.isIncluded(type)) {
				View parentLayout = (View) btn.getParent();
				parentLayout.setVisibility(shopType.isStamp() ? View.VISIBLE : View.GONE);
			}
		}		

		for (ShopTabType type : FrameTabType.values()) {
			ImageButton btn = (ImageButton) findViewById(type.getViewId());
			View parentLayout = (View) btn.getParent();
			parentLayout.setVisibility(shopType.isStamp() ? View.GONE : View.VISIBLE);
		}

		// On a user switch where init returned false, the strategy's current tab (or its default)
		// is selected in the TabHost and the stored offset is restored after the delay.
		// hiddenTabHost is set only in initTabUI, so this path expects the UI to be built.
		if (isUserAction && !inited) {
			ShopTabStrategy strategy = getStrategy();
			ShopTabType type = strategy.getCurrentTabType();
			if (type == null) {
				type = strategy.getDefaultTabType();
			}
			hiddenTabHost.setCurrentTabByTag(strategy.getTabTag() + type.toString());

			if (tabButtonScrollView != null) {
				tabButtonScrollView.postDelayed(new Runnable() {
					public void run() {
						tabButtonScrollView.scrollToWithEvent(shopType.isStamp() ? stampTabButtonXPosition : frameTabButtonXPosition, 0);
					}
				}, TAB_BUTTON_SCROLL_DELAY);
			}
		}
	}

	/**
	 * Skipped in stamp single mode, where the header buttons were never looked up.
	 */
	private void updateGnbTabButtonSelected() {
		if(param.isStampSingleMode()) {
			return;
		}
		boolean isStampSelected = currentShopType == ShopType.STAMP;
		boolean isFrameSelected = currentShopType == ShopType.FRAME;

		stampTabBtn.setSelected(isStampSelected);
		frameTabBtn.setSelected(isFrameSelected);
	}
	/////////////////////////////////////////////////////////////////
	//
	// event handler
	//
	/////////////////////////////////////////////////////////////////

	public void onClickStampHistoryTab(View view) {
		NStatHelper.sendEvent(param.editMode, nClickAreaCode, "history");
		selectTab(StampTabType.HISTORY);
	}

	public void onClickStampPaidTab(View view) {
		NStatHelper.sendEvent(param.editMode, nClickAreaCode, "shop");
		selectTab(StampTabType.PAID);
	}

	public void onClickStampPurchasedTab(View view) {
		NStatHelper.sendEvent(param.editMode, nClickAreaCode, "purchased");
		selectTab(StampTabType.PURCHASED);

	}

	public void onClickStampSponsorTab(View view) {
		NStatHelper.sendEvent(param.editMode, nClickAreaCode, "sponsor");
		selectTab(StampTabType.SPONSOR);
	}

	public void onClickStampNormalTab(View view) {
		NStatHelper.sendEvent(param.editMode, nClickAreaCode, "kirakira");
		selectTab(StampTabType.KIRAKIRA);
	}

	public void onClickStampCharacterTab(View view) {
		NStatHelper.sendEvent(param.editMode, nClickAreaCode, "character");
		selectTab(StampTabType.CHARACTER);
	}

	public void onClickStampFaceTab(View view) {
		NStatHelper.sendEvent(param.editMode, nClickAreaCode, "accessory");
		selectTab(StampTabType.ACCESSORY);
	}

	public void onClickStampMessageTab(View view) {
		NStatHelper.sendEvent(param.editMode, nClickAreaCode, "message");
		selectTab(StampTabType.MESSAGE);
	}

	public void onClickStampAlphabetTab(View view) {
		NStatHelper.sendEvent(param.editMode, nClickAreaCode, "alphabet");
		selectTab(StampTabType.ALPHABET);
	}

	public void onClickFrameHistoryTab(View view) {
		NStatHelper.sendEvent(param.editMode, nClickAreaCode, "history");
		selectTab(FrameTabType.HISTORY);
	}

	public void onClickFramePaidTab(View view) {
		NStatHelper.sendEvent(param.editMode, nClickAreaCode, "shop");
		selectTab(FrameTabType.PAID);

	}

	public void onClickFramePurchasedTab(View view) {
		NStatHelper.sendEvent(param.editMode, nClickAreaCode, "purchased");
		selectTab(FrameTabType.PURCHASED);
	}

	public void onClickFrameSponsorTab(View view) {
		NStatHelper.sendEvent(param.editMode, nClickAreaCode, "sponsor");
		selectTab(FrameTabType.SPONSOR);
	}

	public void onClickFrameSimpleTab(View view) {
		NStatHelper.sendEvent(param.editMode, nClickAreaCode, "simple");
		selectTab(FrameTabType.SIMPLE);
	}

	public void onClickFramePatternTab(View view) {
		NStatHelper.sendEvent(param.editMode, nClickAreaCode, "pattern");
		selectTab(FrameTabType.PATTERN);
	}

	public void onClickFrameShapeTab(View view) {
		NStatHelper.sendEvent(param.editMode, nClickAreaCode, "shape");
		selectTab(FrameTabType.SHAPE);
	}

	/**
	 * The arrows jump the strip fully to one end, not by a page.
	 */
	public void onClickLeftScrollBtn(View view) {
		tabButtonScrollView.fullScroll(View.FOCUS_LEFT);
	}

	public void onClickRightScrollBtn(View view) {
		tabButtonScrollView.fullScroll(View.FOCUS_RIGHT);
	}


	/**
	 * After confirmation, the progress dialog is shown before restore starts. The outcome is
	 * handled when an ACTION_RESTORED broadcast reaches billingListener, and it shows popups only
	 * while that dialog is up.
	 */
	public void onClickRestoreBtn(View view) {
		NStatHelper.sendEvent(param.editMode, nClickAreaCode, "restore");
		new CustomAlertDialog.Builder(this)
		.contentText(R.string.restore_message)
		.positiveText(R.string.alert_restore_message_positive)
		.positiveListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showRestoreProgressDialog();
				BillingFacade.instance().restore(ShopTabActivity.this, false);
			}
		})
		.negativeText(R.string.alert_common_cancel)		
		.show();
	}

	public void onClickEditBtn(View view) {
		if (currentShopType.isStamp()) {
			startStampEditActivity();
		} else {
			startFrameEditActivity();
		}
	}


	/**
	 * Builds the reorder list from the current category, leaving out sections that are both
	 * unpurchased and expired. Example: three sections, one unpurchased and expired, give a list
	 * of two. An empty list or unknown category opens nothing. A RESULT_OK from the order screen
	 * refreshes the tabs through onActivityResult.
	 */
	private void startFrameEditActivity() {
		FrameOverviewContainer container = (FrameOverviewContainer) getOverviewBo().getContainer();
		String categoryId = getStrategy().getCurrentCategoryId();
		FrameCategory category = container.getCategoryById(categoryId);
		if (category != null) {
			ArrayList<AbstractSectionSummary> sectionSummaries = new ArrayList<AbstractSectionSummary>();
			for (AbstractSectionSummary section : category.getSectionSummaries()) {
				if ( !section.isPurchased() && SectionDateHelper.isDownloadableExpired(section)) {
					continue;
				}
				sectionSummaries.add(section);
			}
			if (!sectionSummaries.isEmpty()) {
				NStatHelper.sendEvent(param.editMode, nClickAreaCode, "sort");

				FrameShopSectionOrderActivity.startActivityForResult(this, REQ_CODE_EDIT, 
					new SimpleListContainer(sectionSummaries), FrameShopSectionOrderActivity.class);
			}
		}
	}

	/**
	 * Same filtering as startFrameEditActivity, over the stamp overview container and category.
	 */
	private void startStampEditActivity() {
		StampOverviewContainer container = (StampOverviewContainer) getOverviewBo().getContainer();
		String categoryId = getStrategy().getCurrentCategoryId();
		StampCategory category = container.getCategoryById(categoryId);
		if(category != null) {
			ArrayList<AbstractSectionSummary> sectionSummaries = new ArrayList<AbstractSectionSummary>();
			for(AbstractSectionSummary section : category.getSectionSummaries()) {
				if(!section.isPurchased() && SectionDateHelper.isDownloadableExpired(section)) {
					continue;
				}
				sectionSummaries.add(section);
			}
			if (!sectionSummaries.isEmpty()) {
				NStatHelper.sendEvent(param.editMode, nClickAreaCode, "sort");

				StampShopSectionOrderActivity.startActivityForResult(this, REQ_CODE_EDIT, 
					new SimpleListContainer(sectionSummaries), StampShopSectionOrderActivity.class);
			}

		}
	}

	/**
	 * editBtn is looked up in initTabUI, so this needs the UI to be built.
	 */
	public void setEditBtnVisibility(int visibility) {
		editBtn.setVisibility(visibility);
	}

	/**
	 * Before any stamp tab is selected, returns the category id from the launch param; afterwards,
	 * returns the strategy's current category. getLastFrameCategoryId does the same for frames.
	 */
	public String getLastStampCategoryId() {
		return stampTabStrategy.getCurrentTabType() == null ? 
				param.position.stampCategoryId : stampTabStrategy.getCurrentCategoryId();
	}

	public String getLastFrameCategoryId() {
		return frameTabStrategy.getCurrentTabType() == null ? 
				param.position.frameCategoryId : frameTabStrategy.getCurrentCategoryId();
	}

	/////////////////////////////////////////////////////////////////
	//
	// Preview
	//
	/////////////////////////////////////////////////////////////////
	public void previewOpen(Frame frame, ListView listView, FrameShopPreview.OnApplyFrameSelectedListener listener) {
		framePreview.openFramePreview(this, frame, listView, listener);
	}

	public void previewCloseOnForce() {
		framePreview.closeFramePreview();
	}

	/**
	 * Closes the preview only when its selected frame belongs to that section.
	 * previewCloseOnFrameName matches by frame name instead.
	 */
	public void previewCloseOnSectionId(long sectionId) {
		if (framePreview.matchOnSelectedFrame(sectionId)) {
			framePreview.closeFramePreview();
		}
	}

	public void previewCloseOnFrameName(String frameName) {
		if (framePreview.matchOnSelectedFrame(frameName)) {
			framePreview.closeFramePreview();
		}
	}

}
