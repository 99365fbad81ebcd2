/*
 * Runs the frame-decoration tab of the editor. It shows a horizontal list of frame thumbnails
 * grouped by category, keeps the chosen frame in a FrameModel, and loads that frame's full image
 * through a hidden dummy view before showing it over the photo. Shop catalogue results arrive
 * through onShopLoadCompleted and build the list once lazyInit has created the views. Clicks pass
 * through onItemClick to selectFrame and downloadFrame, and FrameBigImageDownloadListener installs
 * the finished bitmap and notifies the edit listener. Live mode applies when there is no photo
 * view; there the stored orientation drives the aspect ratio, size and rotation of the frame. Many
 * members stay null until lazyInit runs, so the list-facing methods depend on it having run first.
 */
package jp.quatenex.linecamera.android.edit.frame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageFileCacher;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.common.android.utils.helper.EndAnimationListener;
import jp.quatenex.common.android.utils.helper.HandyExecutor;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.common.android.utils.helper.ImageDownloaderListenerWithFileCache;
import jp.quatenex.common.android.utils.helper.ImageDownloaderSimpleListener;
import jp.quatenex.common.android.utils.helper.OnDownloadExceptionListenerImpl;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.param.ShopTabParam;
import jp.quatenex.linecamera.android.common.attribute.EditCtrlHolder;
import jp.quatenex.linecamera.android.common.attribute.MainCtrl;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;
import jp.quatenex.linecamera.android.common.controller.ShopLoadCtrl;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.db.GenericSectionType;
import jp.quatenex.linecamera.android.common.helper.AlphaAnimatorHelper;
import jp.quatenex.linecamera.android.common.helper.AnimatingAwareHelper;
import jp.quatenex.linecamera.android.common.listener.RecyclerItemClickListener;
import jp.quatenex.linecamera.android.common.model.FrameStateData;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.common.preference.CameraStatePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.util.BackgroundScheduler;
import jp.quatenex.linecamera.android.common.util.BusHolder;
import jp.quatenex.linecamera.android.edit.attribute.AbleToShow;
import jp.quatenex.linecamera.android.edit.controller.RecyclerViewFastScrollCtrl;
import jp.quatenex.linecamera.android.edit.controller.RecyclerViewScrollCtrl;
import jp.quatenex.linecamera.android.edit.controller.SelectedThumbnailAware;
import jp.quatenex.linecamera.android.edit.helper.EditUIChanger;
import jp.quatenex.linecamera.android.edit.helper.FrameShopHelper;
import jp.quatenex.linecamera.android.edit.listener.EditListener;
import jp.quatenex.linecamera.android.edit.listener.OnStateChangedListener;
import jp.quatenex.linecamera.android.edit.model.AspectRatio;
import jp.quatenex.linecamera.android.edit.model.DetailBtnHolder;
import jp.quatenex.linecamera.android.edit.model.DetailProperties;
import jp.quatenex.linecamera.android.edit.model.EditConst;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.edit.model.ShopTabGroupStrategy;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.edit.model.TabScrollPosition;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;
import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo;
import jp.quatenex.linecamera.android.resource.bo.OnLoadListener;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;
import jp.quatenex.linecamera.android.resource.model.frame.FrameCategory;
import jp.quatenex.linecamera.android.resource.model.frame.FrameHistory;
import jp.quatenex.linecamera.android.resource.model.frame.FrameOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.frame.FrameRenderingType;
import jp.quatenex.linecamera.android.resource.model.frame.FrameSectionSummary;

/**
 * Suppresses the lint warning for the touch listener set on the list in initBottomFrameListUI,
 * which returns false without calling performClick.
 */
@SuppressLint("ClickableViewAccessibility") 
public class FrameCtrlImpl implements ShopLoadCtrl.OnShopLoadCompletedListener, RecyclerItemClickListener.OnItemClickListener, FrameCtrl {
	
	/**
	 * Bundle keys for the indicated frame and its category id, written by onSaveState and read
	 * back by onRestoreState.
	 */
	private static final String PARAM_INDICATED_FRAME = "paramframeModel.indicatedFrame";
	private static final String PARAM_INDICATED_FRAME_CATEGORY = "paramframeModel.indicatedFrame.historyCategory";

	private static final LogObject LOG = new LogObject("FrameCtrl");

	private static final String PARAM_CURRENT_CATEGORY = "paramCurrentCategory";
	
	private static final String PARAM_CURRENT_FRAME = "paramCurrentFrame";

	/**
	 * Bundle key for the wheel's current category id; onRestoreState passes it to
	 * updateWheelCategoryAfterSomeTime.
	 */
	private static final String PARAM_WHEEL_CATEGORY = "categorywheel.current.index";

	/**
	 * Keys for the snapshot taken by saveState, so isDecoChanged still compares correctly after
	 * the activity is recreated.
	 */
	private static final String PARAM_PREV_FRAME = "paramPrevFrame";

	private static final String PARAM_PREV_PROPERTIES = "paramPrevProperties";
	
	/**
	 * Milliseconds before onFrameResult runs its second selection, which is flagged as from the
	 * user and also moves the wheel and scrolls the list.
	 */
	private static final int DEALY_FOR_FRAME = 500;

	/** Delay before the restored wheel category is applied */
    static final int PEEK_INTERVAL = 100;
    
    /** Retry interval while waiting for the frame view to be laid out */
    static final int DELAY_FOR_UPDATE = 100;

    /**
     * Bundle key for frameRect; onSaveState only writes it when the rect is non-empty.
     */
    private static final String PARAM_FRAME_RECT = "FRAME.PARAM_FRAME_RECT";
	
	/**
	 * Starts as AbleToShow.NULL, so the show and hide calls made during a long press work even
	 * when the main controller is not an EditCtrlHolder.
	 */
	private AbleToShow origCtrl = AbleToShow.NULL;

	/**
	 * Read only by isFrameVisible, to decide whether live mode shows a frame at all.
	 */
	private CameraStatePreferenceAsyncImpl cameraStatePref = CameraStatePreferenceAsyncImpl.instance();

	private Activity owner;
	
	private ViewFindableById vf;
	
	/**
	 * Horizontal frame list; null until initViews runs inside lazyInit.
	 */
	private RecyclerView listView;
	
	/**
	 * Visible view that shows the selected frame over the photo. It is padded to frameRect outside
	 * live mode and rotated by applyMatrix in live mode.
	 */
	private ImageView frameView;
	/**
	 * Bitmap last installed in frameView. It is returned by getCurrentFrameBitmap and drawn by
	 * drawFrame.
	 */
	private Bitmap frameBitmap;
	/**
	 * Created in lazyInit. Paths that can run earlier, such as updateThumbnail and resetFrame,
	 * check it for null.
	 */
	private FrameListAdapter frameListAdapter;
	
	/**
	 * Scrolls the list so that a clicked frame item comes into focus.
	 */
	private RecyclerViewScrollCtrl focusCtrl;
	
	/**
	 * Target that frameMaker.makeOriginal loads into. The completion listener copies the result to
	 * frameView and then releases it here. Its parent also holds the big loading progress view.
	 */
	private ImageView dummyFrameView;

	private FrameCategoryWheelUI categoryWheelUI;
	/**
	 * Loading and error panels. showError, the refresh button and initBottomFrameListUI switch
	 * between them.
	 */
	private View loadingView;
	private View errorView;
	/**
	 * Null when the layout has no picture_image; isLiveMode treats that as live mode for the
	 * controller's whole lifetime.
	 */
	private ImageView photoView;
	private DetailBtnHolder layoutHolder;

	/**
	 * Area code passed with every NStatHelper event this controller sends.
	 */
	private String nStatAreaCode;

	private EditListener editListener;

	/**
	 * Shared selection state: selected, indicated, previous and long-pressed frames, and the
	 * current category.
	 */
	private FrameModel frameModel;

	private View detailModeLayout;

	private EditModel editModel;

	private OnStateChangedListener nextBtnChanger;

	/**
	 * Builds frame image URLs and loads a frame's original image into a view at a given size.
	 */
	private FrameMaker frameMaker;

	/**
	 * The named bean bigImageMemoryCacher. It is trimmed after each big frame load, and
	 * setBHSTBitmap adds bitmaps to it.
	 */
	private ImageMemoryCacherImpl memoryCache;

	private FrameBhstController bhstController;

	/**
	 * Set to true just before a scroll started by a category change, so the scroll listener does
	 * not reselect a category from that scroll. It is cleared when scrolling goes idle.
	 */
	boolean preventHorizontalScrollEvent = false;

	private FrameOverviewBo overviewBo;

	private SelectedThumbnailAware selectedThumbnailAware;

	/**
	 * Used only in live mode. It is set by onOrientationChanged to 360 minus the device angle; 90
	 * or 270 counts as landscape in getAspectRatio, getEffectiveSize and applyMatrix.
	 */
	private int orientation;

	/**
	 * Called when the wheel's category changes; scrolls the list to the first item of the chosen
	 * category.
	 */
	FrameCategoryWheelUI.OnCategoryChangeListener categoryChangeListener = new FrameCategoryWheelUI.OnCategoryChangeListener() {
		@Override
		public void onChanged(FrameTabType tabType, boolean fromUser) {
			// The adapter is null before lazyInit, and then there is nothing to scroll.
			if (frameListAdapter != null) {
				// if category tab changed by user interaction, scroll item view to 0 position
				if (fromUser) {
					// A change made by the user first resets the list to its start, and then the
					// jump below is made from there.
					layoutManager.scrollToPositionWithOffset(0, 0);
				}
				int position = frameListAdapter.getPositionByCategory(tabType);
				if (position == 1) {
					// position 1 is scrolled to the start of the list instead
					position = 0;
				}
				// Keeps the onScrolled callbacks caused by this jump from feeding a category back
				// into the model; onScrollStateChanged clears the flag when the list reaches idle.
				preventHorizontalScrollEvent = true;
				layoutManager.scrollToPositionWithOffset(position, 0);
			}
		}
	};

	private boolean viewInited = false;

	private boolean bottomFrameInited = false;

	private RecyclerViewFastScrollCtrl fastScrollController;
	//-------------------------------------------------------
	private RecyclerView.OnScrollListener onListScrollListener = new RecyclerView.OnScrollListener() {

		// firstVisibleItem holds findFirstVisibleItemPosition. visibleItemCount holds
		// findLastVisibleItemPosition, which is a position, as both are assigned in onScrolled.
		private int firstVisibleItem;
		private int visibleItemCount;
		// Leading position for which the category was last checked, so the check only runs when
		// the leading item changes.
		private int oldFirstVisibleItem;

		// Reused on every idle scroll; cleared before it is filled again.
		private ArrayList<Frame> backgroundList = new ArrayList<Frame>();

		// When the leading visible item belongs to a category other than the current one, makes
		// that category current. The wheel follows unless the item's category id is empty.
		private void changeCategoryIfNecessary(int firstVisibleCategoryItem) {
			if (!preventHorizontalScrollEvent) {
				// update category button
				FrameListAdapter.FrameItem listItem = frameListAdapter.getFrameItem(firstVisibleCategoryItem);
				if (listItem != null) {
					String scrollingCategoryId = listItem.categoryId;
					// Items with a null category id never change the category.
					if (scrollingCategoryId != null && !scrollingCategoryId.equals(frameModel.getCurrentCategoryId())) {
						selectCategory(scrollingCategoryId);
						// update category button by user's finger scroll
						if (!listItem.categoryId.equals("")) {
							categoryWheelUI.selectCategoryWithNoEvent(listItem.categoryId, true);
						}
					}
				}
			}
		}

		@Override
		public void onScrollStateChanged(RecyclerView view, int scrollState) {
			// Only the idle state is handled: it lifts the scroll guard, updates the fast-scroll
			// buttons and queues downloads.
			if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
				preventHorizontalScrollEvent = false;
				fastScrollController.onScrollStateChanged(scrollState);
				runBackgroundDownload();
			}
		}
		
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			LinearLayoutManager layoutManager = ((LinearLayoutManager)recyclerView.getLayoutManager());
			firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
			visibleItemCount = layoutManager.findLastVisibleItemPosition();
			fastScrollController.onScroll();

			// Comparing with the last leading position skips the category check on every pixel of
			// scrolling within the same leading item.
			if (oldFirstVisibleItem != firstVisibleItem) {
				oldFirstVisibleItem = firstVisibleItem;
				changeCategoryIfNecessary(firstVisibleItem);
			}
		}
		
		// Collects the frames at positions from firstVisibleItem up to, but not including,
		// firstVisibleItem plus visibleItemCount, and queues them all for background loading.
		// Positions with no item, or with an item that has no frame, are skipped.
		public void runBackgroundDownload() {
			int startPosition = firstVisibleItem;
			int lastPosition = firstVisibleItem + visibleItemCount;
			backgroundList.clear();
			for (int pos = startPosition; pos < lastPosition; pos++) {
				FrameListAdapter.FrameItem listItem = frameListAdapter.getFrameItem(pos);
				if (listItem != null && listItem.frame != null) {
					backgroundList.add(listItem.frame);
				}
			}
			// Queues the whole collected list, from index 0 to its size.
			BackgroundScheduler.reserveBackgroundOnUiThread(backgroundList, 0, backgroundList.size());
		}
	};
	private LinearLayoutManager layoutManager;
	/**
	 * Remembers the fromUser flag of the last selectFrame call, so the download completion can
	 * pass it on to onFrameChanged.
	 */
	private boolean fromUser = false;
	
	/**
	 * Copy of a rect given to updateFrameView before the views existed; lazyInit applies it and
	 * then clears it.
	 */
	private RectF reserveUpdateFrameView;
	
	/**
	 * Last non-empty rect applied to frameView; onSaveState saves it.
	 */
	private RectF frameRect = new RectF();
	private boolean onResumed;

	private FrameBigImageDownloadListener extraListener = new FrameBigImageDownloadListener();

	/**
	 * Its alpha is set to 0 while the frame reloads after a rotation, and applyMatrix brings it
	 * back with an alpha of 1 or a fade-in.
	 */
	private View frameViewContainer;
	
	/**
	 * Bound to the looper of the thread that constructs the controller; all delayed selections and
	 * restores are posted here.
	 */
	Handler handler = new Handler();
	
	/**
	 * Reposts itself every DELAY_FOR_UPDATE ms until frameView has a non-zero width and height. It
	 * then downloads the selected frame with error toasts turned off.
	 */
	Runnable selectedFrameDownloader = new Runnable() {
		
		@Override
		public void run() {
			if (frameView.getWidth() != 0 && frameView.getHeight() != 0) {
				downloadFrame(false);
			} else {
				handler.postDelayed(this, DELAY_FOR_UPDATE);
			}
		}
	};
	
	/**
	 * Copy of the selected frame's detail properties taken by saveState; isDecoChanged compares
	 * against it.
	 */
	private DetailProperties prevDecoProperties;
	
	/**
	 * Time in ms of the last onRestoreState. checkInternalScroll ignores drags for 1500 ms after
	 * it and then resets it to 0.
	 */
	private long restoredTime;

	/**
	 * Set by resetFrame in live mode once the adapter exists; the next activateByGNB uses it to
	 * return the list and wheel to the SIMPLE category.
	 */
	boolean reservedResetFrameByLive = false;

	
	/**
	 * Wires the collaborators, registers for shop load results and, in live mode, for bus events.
	 * Apart from the photo view, all view lookups wait until lazyInit.
	 */
	public FrameCtrlImpl(
			Activity owner, ViewFindableById vf,
			EditListener editListener, OnStateChangedListener nextBtnChanger,
			EditModel editModel, SelectedThumbnailAware thumbnailAware,
			DetailBtnHolder layoutHolder, String nStatAreaCode, MainCtrl mainCtrl) {
		this.owner = owner;
		this.vf = vf;
		this.selectedThumbnailAware = thumbnailAware;
		this.frameModel = new FrameModel(editModel);
		this.photoView = (ImageView) vf.findViewById(R.id.picture_image);
		this.layoutHolder = layoutHolder;
		this.nStatAreaCode = nStatAreaCode;
		// Gap in pixels between list items; the adapter receives it in lazyInit.
		frameModel.itemGap = owner.getResources().getDimensionPixelSize(R.dimen.frame_item_gap);
		this.editListener = editListener;
		this.editModel = editModel;
		this.nextBtnChanger = nextBtnChanger;
		this.frameMaker = new FrameMaker(editListener);
		BeanContainer container = BeanContainerImpl.instance();
		this.memoryCache = container.getBean("bigImageMemoryCacher", ImageMemoryCacherImpl.class);
		this.bhstController = new FrameBhstController(frameModel, frameMaker);
		this.overviewBo = container.getBean(FrameOverviewBo.class);
		this.categoryWheelUI = new FrameCategoryWheelUI(owner, editModel, editListener);
		this.shopLoadCtrl = ShopLoadCtrl.instance();
		// Registration is undone in onDestroy.
		shopLoadCtrl.register(this);
		// Posting runs the callback after construction has finished, and passing true satisfies
		// the loadedOnThread check in onShopLoadCompleted.
		if (!overviewBo.isContainerEmpty()) {
			// the catalogue loaded before this tab registered: its result is this tab's first one
			handler.post(new Runnable() {
				@Override
				public void run() {
					onShopLoadCompleted(true, ResourceType.FRAME);
				}
			});
		}
		// Only an EditCtrlHolder supplies the original-image controller; otherwise origCtrl stays
		// AbleToShow.NULL.
		if (mainCtrl instanceof EditCtrlHolder) {
			this.origCtrl = ((EditCtrlHolder)mainCtrl).getOriginalImageCtrl();
		}
		// The bus registration is live-mode only, and onDestroy unregisters under the same
		// condition.
		if (isLiveMode()) {
			BusHolder.gBus.register(this);
		}
	}
	
	/**
	 * Builds the views on first use. The order matters: stubs are inflated, views are found, the
	 * adapter is attached, the BHST controller starts, and then a rect reserved by updateFrameView
	 * is applied, which needs frameView. If the shop load finished earlier, its
	 * initBottomFrameListUI call returned early because viewInited was false, and the list is
	 * built here instead.
	 */
	@Override
	public void lazyInit() {
		if (!viewInited) {
			// Set before the work begins, so later calls, such as the one from onRestoreState, do
			// nothing.
			viewInited = true;
			
			HandyProfiler profiler = new HandyProfiler(LOG);
			
			inflateViewSub();
			initViews();

			this.frameListAdapter = new FrameListAdapter(owner, listView, frameModel, overviewBo, frameMaker);
			frameListAdapter.setItemGap(frameModel.itemGap);
			listView.setAdapter(frameListAdapter);	

			bhstController.init(listView, dummyFrameView);
			if (reserveUpdateFrameView != null) {
				updateFrameView(reserveUpdateFrameView);
				reserveUpdateFrameView = null;
			}
			if (AppConfig.isDebug()) profiler.tockWithInfo("=== FrameControllerImpl.lazyInit ===");
			// Catches up on a load result, whether success or error, that arrived before the views
			// existed.
			if (networkState.isCompleted() && !bottomFrameInited) {
				initBottomFrameListUI(listView);
			}
		}
	}

	/**
	 * Edit mode only. Inflates the frame container, the frame bottom UI and, once, the floating
	 * detail-button layout. The floating layout's presence is checked by its inflated id, so it is
	 * never inflated twice.
	 */
	private void inflateViewSub() {
		if (!isLiveMode()) {
			ViewStub frameContainerViewStub = (ViewStub) owner.findViewById(R.id.frame_container_stub);
			if (frameContainerViewStub != null) {
				frameContainerViewStub.inflate();
			}
			EditUIChanger.inflateBottomUI(owner, EditType.FRAME);
			if (owner.findViewById(R.id.deco_floating_bottom_btn_layout_inflated_id) == null) {
				ViewStub floatingBottomBtnLayoutStub = (ViewStub) owner.findViewById(R.id.deco_floating_bottom_btn_layout_stub);
				if (floatingBottomBtnLayoutStub != null) {
					View floatingBottomBtnLayout = floatingBottomBtnLayoutStub.inflate();
					View imageParentView = owner.findViewById(R.id.picture_image_parent);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageParentView.getLayoutParams();
					// The floating layout takes the width and height of the picture's parent, so
					// it covers the same area as the photo.
					floatingBottomBtnLayout.setLayoutParams(new RelativeLayout.LayoutParams(lp.width, lp.height));
					
					layoutHolder.setDetailBtnLayout();
				}
			}
		}
	}

	/**
	 * Requires the views that inflateViewSub creates, and is called by lazyInit right after it.
	 */
	private void initViews() {
		loadingView = vf.findViewById(R.id.frame_loading);
		errorView = vf.findViewById(R.id.frame_error);
		errorView.findViewById(R.id.frame_error_refresh_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Refresh shows the spinner and returns the state to WAIT. The outcome comes back
				// through onShopLoadCompleted or onShopLoadError.
				loadingView.setVisibility(View.VISIBLE);
				errorView.setVisibility(View.GONE);
				networkState = NetworkState.WAIT;
				shopLoadCtrl.refresh();
			}
		});
		frameView = (ImageView) vf.findViewById(R.id.frame_image);
		frameViewContainer = vf.findViewById(R.id.frame_image_container);
		dummyFrameView = (ImageView) vf.findViewById(R.id.dummy_frame_image);

		listView = (RecyclerView)vf.findViewById(R.id.frame_list);
		// Horizontal layout, not reversed. The listeners use its first and last visible positions,
		// and category jumps call scrollToPositionWithOffset on it.
		layoutManager = new LinearLayoutManager(owner, LinearLayoutManager.HORIZONTAL, false);
        listView.setLayoutManager(layoutManager);
        focusCtrl = new RecyclerViewScrollCtrl(listView);
        
        ((SimpleItemAnimator)listView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Lets items draw into the list's padding instead of being clipped at it.
        listView.setClipToPadding(false);
        
        ImageButton scrollLeft = (ImageButton)vf.findViewById(R.id.frame_scroll_left);
        ImageButton scrollRight = (ImageButton)vf.findViewById(R.id.frame_scroll_right);
        
        ResType.IMAGE.apply(scrollLeft, StyleGuide.FG02_01);
        ResType.IMAGE.apply(scrollRight, StyleGuide.FG02_01);

        // Drives the left and right scroll buttons; resetFrame uses it to jump back to the start.
        fastScrollController = new RecyclerViewFastScrollCtrl(listView, scrollLeft, scrollRight);

        // May be null; isDetailVisible checks for that.
        detailModeLayout = vf.findViewById(R.id.detail_mode_layout_inflated_id);

	}

	private void showError() {
		loadingView.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs only once the list is built. If checkVarifyCurrentFrame started no follow-up, the
	 * adapter is simply refreshed; otherwise the dialog or the async history check handles it.
	 */
	@Override
	public void onResume() {
		if (bottomFrameInited && !checkVarifyCurrentFrame()) {
			this.onResumed = true;
			frameListAdapter.refresh();
		}
	}

	/**
	 * Returns true when it started a follow-up. A selected history frame is checked against a
	 * refreshed catalogue, and a selected frame missing from the catalogue brings up the updated
	 * dialog. Any other case returns false.
	 */
	private boolean checkVarifyCurrentFrame() {
		if (frameModel.isIndicatedFrameInHistoryCategory()) {
			checkSelectedFrameInHistory(frameModel.indicatedFrame);
		} else if (checkSelectedFrameUpdated(frameModel.getSelectedFrame())) {
			showFrameUpdatedDialog();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Releases the bitmaps shown in frameView and in the adapter's thumbnail views, and undoes the
	 * registrations made in the constructor.
	 */
	@Override
	public void onDestroy() {
		ImageCacheHelper.releaseBitmapInImageView(frameView);
		releaseAdapterBitmap();
		shopLoadCtrl.unregister(this);
		if (isLiveMode()) {
			BusHolder.gBus.unregister(this);
		}
	}
	
	/**
	 * Outside live mode the model's ratio is used as is. In live mode ONE_TO_ONE stays. Otherwise
	 * orientation 90 or 270 gives FOUR_TO_THREE, and any other value, such as 360, gives
	 * THREE_TO_FOUR.
	 */
	AspectRatio getAspectRatio() {
		if (!isLiveMode()) {
			return frameModel.getAspectRatio();
		} else {
			if (frameModel.getAspectRatio() == AspectRatio.ONE_TO_ONE) {
				return AspectRatio.ONE_TO_ONE;
			} else {
				if (orientation == 90 || orientation == 270) {
					return AspectRatio.FOUR_TO_THREE;
				} else {
					return AspectRatio.THREE_TO_FOUR;
				}
			}
		}
	}

	@Override
	public Frame getSelectedFrame() {
		return frameModel.getSelectedFrame();
	}

	/**
	 * Returns true only when a new, non-null bitmap is passed. The change is detected by identity,
	 * so passing the same instance again changes nothing.
	 */
	@Override
	public boolean updateThumbnail(Bitmap thumbnail) {
		boolean changed = false;
		if (thumbnail != null) {
			// Runs for every non-null thumbnail, even one that has not changed.
			AspectRatio.computeAll(owner);
			
			// update only when the thumbnail has changed
			if (frameModel.lastThumbnail != thumbnail) {
				LOG.debug("FrameController.updateThumbnail is changed");
				frameModel.lastThumbnail = thumbnail;
				// Keeps an immutable copy for the list and the original instance only for the
				// identity check, so the adapter draws from its own bitmap.
				frameModel.thumbnail = thumbnail.copy(thumbnail.getConfig(), false);
				if (frameListAdapter != null) {
					frameListAdapter.notifyDataSetChanged();
				}
				changed = true;
			}
		}
		return changed;
	}
	
	/**
	 * In live mode the preview size is swapped when landscape: a 1280x720 preview at orientation
	 * 90 gives 720x1280, and at 360 gives 1280x720. Edit mode uses the cropped image size.
	 */
	public Size getEffectiveSize() {
		EditModel em = frameModel.em;
		Size size ;
		if (isLiveMode()) {
			Size previewSize = em.getPreviewSize();
			if (orientation == 90 || orientation == 270) {
				// landscape
				size = new Size(previewSize.height, previewSize.width);
			} else {
				// portrait
				size = new Size(previewSize.width, previewSize.height);
			}
		} else {
			size = em.getCroppedImageSize();
		}
		return size;
	}
	
	
	private void releaseAdapterBitmap() {
		if (frameListAdapter != null) {
			ImageCacheHelper.releaseBitmapInHashSet(frameListAdapter.frameImageViewSet);
			ImageCacheHelper.releaseBitmapInHashSet(frameListAdapter.thumbPhotoViewSet);
		}
	}
	
	private ShopLoadCtrl shopLoadCtrl;

	/**
	 * WAIT until the first load result arrives. isCompleted is true for both SUCCESS and ERROR, so
	 * callers that only need the result to be known treat an error as finished.
	 */
	enum NetworkState {
		WAIT,
		SUCCESS,
		ERROR
		;

        boolean isCompleted() {
            return this != WAIT;
        }
	}
	private NetworkState networkState = NetworkState.WAIT;
	
	/**
	 * The new mark is set only in edit mode.
	 */
	private void updateGnbNewMark() {
		if (!isLiveMode()) {
			boolean showNewMark = FrameShopHelper.isGnbNewmarkShow();
			EditUIChanger.setGnbNewMarkEnable(owner, NewMarkType.FRAME, showNewMark);
		}
	}

	/**
	 * Confirming or dismissing the dialog both clear the selection through resetFrame.
	 */
	private void showFrameUpdatedDialog() {
		CustomAlertDialog.show(owner, R.string.frame_updated, R.string.button_confirm, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				resetFrame();
			}
		}, new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				resetFrame();
			}
		});
	}

	/**
	 * Runs only once the views exist and the list is not yet built. An error or an empty catalogue
	 * shows the error panel and leaves bottomFrameInited false, so a later successful load can
	 * build the list. Setting the flag before adding listeners means they are attached only once.
	 */
	private void initBottomFrameListUI(RecyclerView listView) {
		if (viewInited && !bottomFrameInited) {
			if (networkState == NetworkState.ERROR || overviewBo.isContainerEmpty()) {
				showError();
			} else {
				bottomFrameInited = true;
				categoryWheelUI.init(this, vf, frameModel, overviewBo, categoryChangeListener);
				frameListAdapter.makeOverallList();
				frameListAdapter.notifyDataSetChanged();				
				
				// Routes taps to onItemClick and long presses to onItemLongClick.
				RecyclerItemClickListener itemClickListener = new RecyclerItemClickListener(owner, listView, this);    
				listView.addOnItemTouchListener(itemClickListener);
				listView.addOnScrollListener(onListScrollListener);																	

				// Ends the long-press preview. On finger lift, the frame selected before the press
				// is reselected and the original-image view is hidden. Returning false lets the
				// list scroll as usual.
				listView.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_UP:
							if (frameModel.longPressed) {
								selectFrame(frameModel.longPressedFrame);
								origCtrl.hide();
								frameModel.longPressed = false;
							}
							break;
						}
						return false;
					}
				});
				
				// Works out which wheel tabs to show from the freshly loaded catalogue.
				makeVisibleCategoryList();
				
				loadingView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null holder, for a position that is not laid out, is ignored. FOLDED_SECTION passes
	 * position + 1, so the toggle maths lines up with the fold button one slot after it.
	 */
	@Override
	public void onItemClick(View view, int position) {
		FrameListAdapter.ViewHolder holder = (FrameListAdapter.ViewHolder)listView.findViewHolderForAdapterPosition(position);
		if(holder != null) {
			FrameListAdapter.FrameItem frameItem = frameListAdapter.getFrameItem(position);
			switch (holder.itemType) {
			case ORIGINAL:
				resetFrame();
				break;
			case GO_CATEGORY:
				onClickGoCategory(frameItem);
				break;
			case FRAME:
				onClickFrame(holder, frameItem);
				focusCtrl.focusItem(position);
				break;
			case SECTION_REPRESENT_FRAME_IN_SHOP:
				onClickSectionRepresentFrame(frameItem);
				break;
			case DOWNLOAD_SECTION:
				onClickDownloadSection(frameItem);
				break;
			case SECTION_FOLD_BUTTON:
				onClickSectionFoldButton(frameItem, position);
				break;
			case FOLDED_SECTION:
				onClickSectionFoldButton(frameItem, position+1);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The history section toggles in the adapter, refreshes fully and scrolls to position 1. Other
	 * sections update only the affected items. Example: with a section of 5 and its fold button at
	 * 10, folding changes items 5 and 10, removes 4 items at 6 to 9, and scrolls to 5. Unfolding
	 * from a folded item at 5 passes 6, changes items 5 and 10, and inserts 4 items at 6.
	 */
	protected void onClickSectionFoldButton(FrameListAdapter.FrameItem frameItem,
			int position) {
		boolean folded;
		if (frameItem.generalId == GenericSectionType.FRAME_HISTORY.getSectionId()) {
			folded = frameListAdapter.toggleHistoryFolded();
			frameListAdapter.refresh();
			layoutManager.scrollToPositionWithOffset(1, 0);
		} else {
			FrameSectionSummary sectionSummary = frameItem.section;
			folded = toggleSectionFolded(sectionSummary);
			int sectionSize = sectionSummary.getFrames().size();
			if (folded) {	
				frameListAdapter.notifyItemChanged(position - sectionSize);
				frameListAdapter.notifyItemChanged(position);
				frameListAdapter.notifyItemRangeRemoved(position - sectionSize + 1, sectionSize - 1);
				layoutManager.scrollToPositionWithOffset(position - sectionSize, 0);
			} else {
				frameListAdapter.notifyItemChanged(position - 1);
				frameListAdapter.notifyItemChanged(position + sectionSize - 1);
				frameListAdapter.notifyItemRangeInserted(position, sectionSize - 1);
			}
		}
		if(folded) {
			NStatHelper.sendEvent(editModel.getEditMode(), nStatAreaCode, "close", frameItem.categoryId);
		} else {
			NStatHelper.sendEvent(editModel.getEditMode(), nStatAreaCode, "open", frameItem.categoryId);
		}
	}

	/**
	 * Flips the in-memory fold flag and rebuilds the adapter's list at once, so the caller's
	 * notifications match the new item count. The database write runs asynchronously. When folding
	 * with an indicated frame, that frame's name is also written for the section through the same
	 * update updateFoldedFrame uses.
	 */
	private boolean toggleSectionFolded(FrameSectionSummary sectionSummary) {
		SectionMeta sectionMeta = sectionSummary.getSectionMeta();
		sectionMeta.folded = !sectionMeta.folded;
		final boolean folded = sectionMeta.folded;
		final long sectionId = sectionSummary.sectionId;
		DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {

			@Override
			protected boolean executeDbWork() {
				BeanContainerImpl.instance();
				DBContainer dbContainer = DBContainer.instance();
				dbContainer.frameSectionMetaDao.update(sectionId, folded);
				// The indicated frame is read when the database task runs, not when the click
				// happens.
				if (folded && frameModel.indicatedFrame != null) {
					dbContainer.frameSectionMetaDao.update(sectionId, frameModel.indicatedFrame.name);
				}
				return true;
			}

			@Override
			protected void onSucceeded() {
				
			}
		};
		dbTask.execute();
		frameListAdapter.makeOverallList();
		return folded;
	}
	
	/**
	 * Opens the shop on the purchased tab, scrolled to this section, and keeps the last stamp tab.
	 */
	protected void onClickDownloadSection(FrameListAdapter.FrameItem frameItem) {
		long sectionId = frameItem.section.sectionId;
		String lastSelectedStampCategoryId = editModel.getLastSelectedStampTab().getCategoryId();
		TabScrollPosition tabScrollPosition = new TabScrollPosition(
				lastSelectedStampCategoryId, 
				FrameTabType.PURCHASED.getCategoryId(), 
				sectionId);
		ShopTabParam param = new ShopTabParam(
				ShopType.FRAME, 
				tabScrollPosition, 
				editModel.getEditMode());
		editListener.onStartShopTabActivity(EditConst.REQ_CODE_SELECT_STAMP_FRAME, param);
		
	}

	/**
	 * Does nothing when there is no last stamp tab. An unpurchased section opens the shop's paid
	 * tab. A purchased, downloaded section selects its representative frame and scrolls to it. A
	 * purchased section that is not downloaded opens the purchased tab at that section.
	 */
	protected void onClickSectionRepresentFrame(FrameListAdapter.FrameItem frameItem) {
		
		FrameSectionSummary sectionSummary = frameItem.section;
		SectionMeta sectionMeta = sectionSummary.getSectionMeta();
		StampTabType lastSelectedStampTab = editModel.getLastSelectedStampTab();
		if (lastSelectedStampTab != null) {
			String lastSelectedStampCategoryId = lastSelectedStampTab.getCategoryId();
			// The shop groups its tabs differently in live mode.
			ShopTabGroupStrategy groupStrategy = editModel.isLiveMode()? ShopTabGroupStrategy.LIVE_MODE : ShopTabGroupStrategy.DEFAULT;
			
			if (!sectionSummary.isPurchased()) {
				TabScrollPosition moveTo = new TabScrollPosition(
						lastSelectedStampCategoryId, 
						FrameTabType.PAID.getCategoryId(), 
						sectionSummary.getSectionId());
				ShopTabParam param = new ShopTabParam(ShopType.FRAME, 
						moveTo, 
						groupStrategy, 
						editModel.getEditMode(), 
						false);
				editListener.onStartShopTabActivity(EditConst.REQ_CODE_SELECT_STAMP_FRAME, param);
			} else {
				if (sectionMeta.isDownloaded()) {
					selectFrame(sectionSummary.representativeFrame, frameItem.categoryId, true);
					frameListAdapter.scrollByFrame(sectionSummary.representativeFrame, FrameTabType.PURCHASED.getCategoryId());
				} else {
					TabScrollPosition moveTo = new TabScrollPosition(
							lastSelectedStampCategoryId, 
							FrameTabType.PURCHASED.getCategoryId(), 
							sectionSummary.getSectionId());
					ShopTabParam param = new ShopTabParam(ShopType.FRAME, 
							moveTo, 
							groupStrategy, 
							editModel.getEditMode(),
							false);
					editListener.onStartShopTabActivity(EditConst.REQ_CODE_SELECT_STAMP_FRAME, param);
				}
			}
		}
	}

	/**
	 * Acts only when isDownloadedFrame holds. History items are selected under the HISTORY
	 * category id. A section flagged by needToShowExpireWarnning shows a dialog that clears the
	 * selection and scrolls to the start. Any other frame is selected with an empty category id
	 * and remembered as its section's folded frame.
	 */
	protected void onClickFrame(FrameListAdapter.ViewHolder holder, FrameListAdapter.FrameItem frameItem) {
		if (isDownloadedFrame(holder)) {
			if (frameListAdapter.isHistory(frameItem)) {
				selectFrame(holder.frame, FrameTabType.HISTORY.getCategoryId(), true);
				frameListAdapter.notifyDataSetChanged();
			} else {
				SectionMeta sectionMeta = frameItem.section.getSectionMeta();
				if (sectionMeta.needToShowExpireWarnning()) {
					CustomAlertDialog.show(owner, R.string.frame_expired, R.string.button_confirm, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectFrame(null);
							listView.scrollToPosition(0);
						}
					});
				} else {
					selectFrame(holder.frame, "", true);
					updateFoldedFrame(frameItem);
					frameListAdapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * Records the frame on the section in memory and then in the database asynchronously. It does
	 * nothing when the item lacks a section or a frame.
	 */
	private void updateFoldedFrame(final FrameListAdapter.FrameItem frameItem) {
		if (frameItem != null && frameItem.section != null && frameItem.frame != null) {
			final FrameSectionSummary section = frameItem.section;
			section.setFoldedFrame(frameItem.frame);
			DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {

				@Override
				protected boolean executeDbWork() {
					BeanContainerImpl.instance();
					DBContainer dbContainer = DBContainer.instance();
					dbContainer.frameSectionMetaDao.update(section.sectionId, frameItem.frame.name);
					return true;
				}

				@Override
				protected void onSucceeded() {
					
				}
			};
			dbTask.execute();
		}
	}

	/**
	 * Logs an add event and opens the shop on the tab matching the item's category.
	 */
	protected void onClickGoCategory(FrameListAdapter.FrameItem frameItem) {
		NStatHelper.sendEvent(editModel.getEditMode(), nStatAreaCode, "add", frameItem.categoryId);
		
		FrameTabType frameTabType = FrameTabType.getTabTypeByCategoryId(frameItem.categoryId);
		TabScrollPosition tabScrollPosition = 
				new TabScrollPosition(
						editModel.getLastSelectedStampTab(), 
						frameTabType);
		ShopTabParam param = new ShopTabParam(ShopType.FRAME, 
				tabScrollPosition, 
				editModel.getEditMode());
		
		editListener.onStartShopTabActivity(EditConst.REQ_CODE_SELECT_STAMP_FRAME, param);

	}

	/**
	 * True for items without a frame, and for frame items whose thumbnail view carries a bitmap
	 * under safe_bitmap_tag, the tag getCurrentFrameSafeBitmap also reads.
	 */
	protected boolean isDownloadedFrame(FrameListAdapter.ViewHolder holder) {
		return holder.frame == null || holder.thumbFrame.getTag(R.id.safe_bitmap_tag) != null;
	}

	/**
	 * Starts a press-and-hold preview. Example: with A selected, holding B shows B, and lifting
	 * reselects A through the touch listener. Holding A itself shows the original image with no
	 * frame, and marks the detail layout to be hidden when it is visible.
	 */
	@Override
	public void onItemLongClick(View view, int position) {
		FrameListAdapter.ViewHolder holder = (FrameListAdapter.ViewHolder)listView.findViewHolderForAdapterPosition(position);
		if(holder != null) {
			if (isDownloadedFrame(holder) && holder.itemType == FrameListAdapter.ItemType.FRAME) {
				frameModel.longPressed = true;
				// The frame to restore when the finger lifts.
				frameModel.longPressedFrame = frameModel.getSelectedFrame();
				if (holder.frame != null && !holder.frame.equals(frameModel.getSelectedFrame())) {
					selectFrame(holder.frame);
				} else {
					if (isDetailVisible()) {
						frameModel.hideManualLayoutByLongPress = true;
					}
					origCtrl.show(true);
					selectFrame(null);

				}
			}
		}
	}
	
	/**
	 * Handles the shop's result. Anything but RESULT_OK returns false. The returned frame is
	 * swapped for the catalogue's instance of the same name, selected at once without user flags,
	 * and selected again after DEALY_FOR_FRAME ms as a user choice that also moves the wheel and
	 * the list.
	 */
	@Override
	public boolean onFrameResult(int resultCode, Intent data) {
		boolean result = false;
		if (resultCode == Activity.RESULT_OK) {
			final Frame frame = (Frame)data.getParcelableExtra("selectedFrame");
			final String categoryId = data.getStringExtra("lastSelectedFrameCategoryId");
			final Frame realFrame = overviewBo.getContainer().getFrameByName(frame.name);

			// select right away, then select again as user selection after a delay
    		handler.post(new Runnable() {
				
				@Override
				public void run() {
					selectFrame(realFrame, categoryId, false);
				}
			});
    		handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					selectFrame(realFrame, categoryId, true);
					categoryWheelUI.selectCategory(categoryId, false);
					// The scroll position is looked up with the frame from the intent and the
					// returned category id.
					layoutManager.scrollToPositionWithOffset(frameListAdapter.getItemPosition(frame, categoryId), 0);	
				}
			}, DEALY_FOR_FRAME);
    	
    		result = true;
		}
		return result;
	}

	/**
	 * True when the selected frame's name is missing from the current catalogue. A null frame
	 * gives false.
	 */
	private boolean checkSelectedFrameUpdated(Frame frame) {
		if (frame != null) {
			String frameName = frame.getName();
			FrameOverviewContainer overviewContainer = overviewBo.getContainer();
			if (overviewContainer.getFrameByName(frameName) == null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reloads the catalogue asynchronously. If the frame is no longer in the history, the updated
	 * dialog appears; otherwise the list refreshes. A load exception leaves everything unchanged.
	 */
	private void checkSelectedFrameInHistory(final Frame frame) {
		overviewBo.refresh(new OnLoadListener() {
			
			@Override
			public void onException(Exception e) {
				// skip
			}
			
			@Override
			public void onDataLoaded() {
				FrameOverviewContainer overviewContainer = overviewBo.getContainer();
				if (!overviewContainer.getFrameHistory().contains(frame)) {
					showFrameUpdatedDialog();
				} else {
					frameListAdapter.refresh();
				}
			}
		});
	}
	
	
	/**
	 * Selection from code: no category id, no analytics and no error toast.
	 */
	private void selectFrame(Frame frame) {
		selectFrame(frame, null, false);
	}

	/**
	 * Sets both the selected and the indicated frame, then loads its image. Only a user choice of
	 * a non-null frame is logged, with an id of the form sectionId_name, for example section 12
	 * and name abc give 12_abc.
	 */
	@Override
	public void selectFrame(Frame frame, String categoryId, boolean fromUser) {
		if(fromUser && frame != null) {
			String gdid = String.format("%d_%s", frame.getSectionId(), frame.getName());
			NStatHelper.sendEvent(editModel.getEditMode(), nStatAreaCode, "select", gdid);
		}
		LOG.debug("selectFrame " + (frame == null ? "null" : frame.name));
		this.fromUser = fromUser;
		frameModel.setSelectedFrame(frame);
		frameModel.indicatedFrame = frame;
		frameModel.indicatedFrameCategoryId = categoryId;

		downloadFrame(fromUser);
	}
	
	/**
	 * Changes only the model's current category; the wheel and the list are left alone.
	 */
	public void selectCategory(String categoryId) {
		FrameTabType category = FrameTabType.getTabTypeByCategoryId(categoryId);
		frameModel.setCurrentCategory(category);
	}
	
	/**
	 * Always true in edit mode; in live mode it follows the live-frame preference.
	 */
	boolean isFrameVisible() {
		return !isLiveMode() || cameraStatePref.isLiveFrameAvailable();
	}

	/**
	 * With no frame selected, it clears frameView, hides the detail button outside live mode and
	 * reports no frame. Otherwise it sets up the error toast, attaches extraListener for the dummy
	 * view, and loads the original at the effective size into the dummy view; the result arrives
	 * in FrameBigImageDownloadListener.
	 */
	private void downloadFrame(boolean showError) {
		
		final Frame frame = getSelectedFrame();
		
		if(frame == null) {
			frameView.setImageBitmap(null);
			if (!isLiveMode()) {
				updateBottomControlBtns(View.GONE);
			}
			editListener.onFrameChanged(false, false);
			nextBtnChanger.onStateChanged();
		} else {
			BeanContainer container = BeanContainerImpl.instance();
			OnDownloadExceptionListenerImpl exceptionListener = container.getBean(OnDownloadExceptionListenerImpl.class);
			// Error toasts appear only for selections made by the user.
			exceptionListener.enableErrorToast(showError, owner);
			
			ImageDownloaderListenerWithFileCache downloaderListener = container.getBean("frameOrigImageDownloaderListener", ImageDownloaderListenerWithFileCache.class);
			downloaderListener.setExtraListener(dummyFrameView, extraListener);
			
			Size size = getEffectiveSize();
			frameMaker.makeOriginal(dummyFrameView, frame, size.width, size.height);

		}
	}
	
	@Override
	public String getOriginalImageUrl(Frame frame) {
		Size size = getEffectiveSize();
		return frameMaker.getImageUrl(frame, size.width, size.height, false);
	}
	
	/**
	 * True only when every frame URL and sticker URL at the effective size is already a file in
	 * the remote frame cache. It stops at the first missing file, and an empty URL list gives
	 * true.
	 */
	private boolean existFrameImagesInFileCacher(Frame frame) {
		Size effectiveSize = getEffectiveSize();
		FrameRenderingType renderingType = frame.getRenderingType();
		List<String> frameUrlList = renderingType.getFrameUrlList(frame, effectiveSize.width, effectiveSize.height, false);
		List<String> stickerUrlList = renderingType.getStickerUrlList(frame, false);
		frameUrlList.addAll(stickerUrlList);
		ImageFileCacher imageFileCacher = ResourceType.FRAME.getImageFileCacher(ResourceType.LocationType.REMOTE);
		boolean exist = true;
		for (String frameUrl : frameUrlList) {
			if (!imageFileCacher.existsAsFile(frameUrl)) {
				exist = false;
				break;
			}
		}
		return exist;
	}
	
	/**
	 * Draws frameView's drawing cache at its left and top margins; a null or recycled cache is
	 * skipped.
	 */
	private void drawBitmapSafely(Canvas canvas) {
		Bitmap bitmap = frameView.getDrawingCache();
		if (bitmap != null && !bitmap.isRecycled()) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frameView.getLayoutParams();
			canvas.drawBitmap(bitmap, params.leftMargin, params.topMargin, null);
		}
	}
	
	/**
	 * The cache is built just for this draw and then destroyed.
	 */
	@Override
	public void drawFrameByDrawingCache(Canvas canvas) {
		if (frameModel.isFrameSelected()) {
			frameView.buildDrawingCache();
			drawBitmapSafely(canvas);
			frameView.destroyDrawingCache();
		}
	}
	
	/**
	 * Stretches frameBitmap to fill the canvas. For an exif angle of 90 or 270 the target size is
	 * swapped: a 3000x4000 canvas with a 1000x750 bitmap gives 4000x3000 and a scale of 4 on both
	 * axes. The flip mirrors it horizontally about the centre of that area.
	 */
	@Override
	public void drawFrame(Canvas canvas, int exifOrientation, boolean flip) {

		if (isEdited()) {
			Bitmap bitmap = getCurrentFrameBitmap();
			if(bitmap != null) {
				float canvasWidth = canvas.getWidth();
				float canvasHeight = canvas.getHeight();
				if (Math.abs(exifOrientation) == 90 || Math.abs(exifOrientation) == 270) {
					canvasWidth = canvas.getHeight();
					canvasHeight = canvas.getWidth();
				}
				Matrix matrix = new Matrix();
				// scale the frame to the canvas size
				float scaleX = canvasWidth / bitmap.getWidth();
				float scaleY = canvasHeight / bitmap.getHeight();
				matrix.postScale(scaleX, scaleY);

				// flip if needed
				if (flip) {
					matrix.postScale(-1, 1, canvasWidth / 2, canvasHeight / 2);
				}

				Paint p = new Paint();

				p.setAntiAlias(true);
				p.setFilterBitmap(true);

				canvas.drawBitmap(bitmap, matrix, p);
			}
		}
	}
	
	/**
	 * Completion listener for the dummy-view load started in downloadFrame.
	 */
	private class FrameBigImageDownloadListener implements ImageDownloaderSimpleListener.OnLoadCompletedListener {

		/**
		 * When the selected frame's files are not all cached, it shows the big progress view and,
		 * for any ratio other than ONE_TO_ONE, clears frameView's old bitmap. The view changes are
		 * posted so they run on the UI thread.
		 */
		@Override
		public void onBeginOfTask() {
			if (frameModel.isFrameSelected()) {
				boolean exist = existFrameImagesInFileCacher(frameModel.getSelectedFrame());
				if (!exist) {
					frameView.post(new Runnable() {
						
						@Override
						public void run() {
							setBigProgressVisibility(View.VISIBLE);
							if (getAspectRatio() != AspectRatio.ONE_TO_ONE) {
								ImageCacheHelper.releaseBitmapInImageView(frameView);
							}
						}
					});
				}
			}
		}
		
		/**
		 * Always hides the progress view and releases the dummy view's bitmap. On success the
		 * bitmap goes into frameView only when needSelectedFrameApplyBHST is false. Either way the
		 * detail buttons, listeners and transform are updated, and the frame is revealed.
		 */
		@Override
		public void onLoadCompleted(boolean result, SafeBitmap safeBitmap) {
			frameView.post(new Runnable() {
				
				@Override
				public void run() {
					setBigProgressVisibility(View.GONE);
				}
			});
			
			ImageCacheHelper.releaseBitmapInImageView(dummyFrameView);
			if (result) {
				if (frameModel.getSelectedFrame() != null && !frameModel.needSelectedFrameApplyBHST()) {
					ImageCacheHelper.setSafeBtimapInImageView(safeBitmap, frameView);
					frameBitmap = safeBitmap.getBitmap();
					// Trims the memory cache after the new bitmap has been added.
					memoryCache.removeEldestIfCapacityOver();
				}
				int frameManualBtnVisibility = isDetailVisible() ? View.GONE : View.VISIBLE;
				updateBottomControlBtns(frameManualBtnVisibility);
				 
				// Passes the long-press hide flag and the stored user flag, then clears the hide
				// flag so it applies to this change only.
				editListener.onFrameChanged(frameModel.hideManualLayoutByLongPress, fromUser);
				nextBtnChanger.onStateChanged();
				frameModel.hideManualLayoutByLongPress = false;
				applyMatrix();
				// While the screen scale view is shown it is asked to prepare its image again;
				// otherwise frameView, hidden by updateFrameView, is made visible.
				if (scaleUtil != null && scaleUtil.isVisible()) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							scaleUtil.forcePrepareImage();
						}
					});
				} else {
					frameView.post(new Runnable() {
						
						@Override
						public void run() {
							frameView.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		}

		@Override
		public void onPreReserved(boolean isFileCacheReady) {
		}
	}

	
	/**
	 * The progress view is looked up in the dummy view's parent; nothing happens when there is no
	 * parent.
	 */
	private void setBigProgressVisibility(int visibility) {
		ViewParent v = dummyFrameView.getParent();
		if (v != null && v instanceof View) {
			View progress = ((View)v).findViewById(R.id.big_image_loading_progress);
			progress.setVisibility(visibility);
		}
	}
	
	/**
	 * Live mode only. It uses up the rotationReserved flag once and then refreshes the thumbnail
	 * and the list on the list's message queue.
	 */
	@Override
	public void runRotationIfRotationReserved() {
		if (isLiveMode()) {
			if (frameModel.rotationReserved) {
				LOG.debug("=== runRotationIfRotationReserved ===");
				frameModel.rotationReserved = false;
				listView.post(new Runnable() {
					
					@Override
					public void run() {
						updateThumbnail(selectedThumbnailAware.getSelectedThumbnail());
						if (frameListAdapter != null) {
							frameListAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}

	/**
	 * Ignored before lazyInit, when frameView does not yet exist.
	 */
	@Override
	public void setFrameVisibility(int visibility) {
		if (viewInited) {
			frameView.setVisibility(visibility);
		}
	}

	/**
	 * Edit mode only. Before lazyInit the rect is copied and kept for later. A null or empty rect
	 * is ignored. Padding places the FIT_XY image exactly on the rect: a 1080x1440 deco area with
	 * a rect of 0,180,1080,1260 gives padding 0,180,0,180. The view is hidden and the frame
	 * reloaded; the completion listener shows it again.
	 */
	@Override
	public void updateFrameView(RectF newRect) {
		if (!isLiveMode()) {
			if (!viewInited) {
				reserveUpdateFrameView = new RectF(newRect);
			} else {
				if(newRect != null && !newRect.isEmpty()) {
					frameRect.set(newRect);
					frameView.setScaleType(ImageView.ScaleType.FIT_XY);
					int left = (int) newRect.left;
					int top = (int) newRect.top;
					int right = (int) (editModel.getDecoAreaSize().width - newRect.right);
					int bottom = (int) (editModel.getDecoAreaSize().height - newRect.bottom);
					frameView.setPadding(left, top, right, bottom);
					frameView.setVisibility(View.INVISIBLE);
					selectFrame(frameModel.getSelectedFrame(), frameModel.indicatedFrameCategoryId, false);
				} 
			}
		}
	}
	
	/**
	 * Live-mode reload after a rotation. The container is hidden by alpha; if frames are turned
	 * off in live mode, only a no-frame change is reported.
	 */
	private void updateFrameView() {
		frameViewContainer.setAlpha(0f);
		if (!isFrameVisible()) {
			editListener.onFrameChanged(false, false);
		} else {
			ImageCacheHelper.releaseBitmapInImageView(frameView);
			downloadFrame(false);
		}
	}
	
	/**
	 * Snapshot for isDecoChanged. The properties are copied, so later edits do not change the
	 * snapshot.
	 */
	@Override
	public void saveState() {
		if (frameModel.getSelectedFrame() != null) {
			frameModel.prevFrame = frameModel.getSelectedFrame();
			prevDecoProperties = new DetailProperties(frameModel.getSelectedFrameDetailProperties());
		} else {
			frameModel.prevFrame = null;
			prevDecoProperties = null;
		}
	}
	
	/**
	 * With no frame selected, it reports a change only if the snapshot had a frame. With one
	 * selected, a different frame or a missing snapshot counts as a change; the same frame is
	 * compared by its detail properties.
	 */
	@Override
	public boolean isDecoChanged() {
		if (!frameModel.isFrameSelected()) {
			return frameModel.prevFrame != null;
		}
		else {
			if (frameModel.prevFrame == null || !frameModel.prevFrame.equals(frameModel.getSelectedFrame())) {
				return true;
			} else {
				return prevDecoProperties == null || !prevDecoProperties.equals(frameModel.getSelectedFrameDetailProperties());
			}
		}
	}
	
	@Override
	public void onSaveState(Bundle outState) {
		// The rect is saved even when no frame is selected; everything else needs a selected
		// frame.
		if (!frameRect.isEmpty()) {
			outState.putParcelable(PARAM_FRAME_RECT, frameRect);
		}

		if(frameModel.getSelectedFrame() != null) {
			outState.putSerializable(PARAM_CURRENT_CATEGORY, frameModel.getCurrentCategory());
			outState.putSerializable(PARAM_CURRENT_FRAME, frameModel.getSelectedFrame());
			outState.putSerializable(PARAM_INDICATED_FRAME, frameModel.indicatedFrame);
			outState.putString(PARAM_INDICATED_FRAME_CATEGORY, frameModel.indicatedFrameCategoryId);
			outState.putSerializable(PARAM_PREV_FRAME, frameModel.prevFrame);
			outState.putSerializable(PARAM_PREV_PROPERTIES, prevDecoProperties);
			outState.putString(PARAM_WHEEL_CATEGORY, categoryWheelUI.getCurrnetCategoryId());
		}
	}

	/**
	 * State waiting for a non-empty catalogue. tryToApplyStateData clears it only after it has
	 * been applied.
	 */
	private FrameStateData frameStateData;
	
	/**
	 * Holds the current frame, the category and the indicated frame for restoreFromStateData to
	 * use later.
	 */
	public FrameStateData buildFrameStateData() {
		FrameStateData frameData = new FrameStateData();
		frameData.current = frameModel.getSelectedFrame();
		frameData.currentTabType = frameModel.getCurrentCategory();
		frameData.indicated = frameModel.indicatedFrame;
		return frameData ;
	}
	
	/**
	 * Applies at once when possible; otherwise onShopLoadCompleted tries again after the catalogue
	 * loads.
	 */
	public void restoreFromStateData(FrameStateData frameStateData) {
		this.frameStateData = frameStateData;
		tryToApplyStateData();
	}
	
	/**
	 * Returns true only when it applied the state. A frame that is already selected, or a name
	 * missing from the catalogue, returns false and keeps the data for a later try. Exceptions are
	 * logged and give false.
	 */
	private boolean tryToApplyStateData() {
		if (frameStateData != null) {
			if (!overviewBo.getContainer().isEmpty()) {
				try {
					// already restored
					if (frameModel.getSelectedFrame() != null) {
						return false;
					}

					Frame frame = overviewBo.getContainer().getFrameByName(frameStateData.current.getName());
					if (frame == null) {
						return false;
					}
					LOG.info("=== tryToApplyStateData ===");
					// Selects without a user flag, refreshes the list, scrolls to the frame and
					// sets the wheel after PEEK_INTERVAL.
					selectFrame(frame, frameStateData.currentTabType.getCategoryId(), false);
					frameListAdapter.notifyDataSetChanged();

					int position = frameListAdapter.getItemPosition(frame, frameStateData.currentTabType.getCategoryId());
					layoutManager.scrollToPositionWithOffset(position, 0);
					updateWheelCategoryAfterSomeTime(frameStateData.currentTabType.getCategoryId());
					frameStateData = null;
					return true;
				} catch (Exception e) {
					LOG.warn(e);
				}
			}
		}
		return false;
	}

	/**
	 * Starts the 1500 ms gesture quiet period and reapplies the saved rect. When a frame was
	 * saved, it forces lazyInit, puts the model fields back and schedules the wheel and the
	 * download.
	 */
	@Override
	public void onRestoreState(Bundle savedInstanceState) {
		restoredTime = System.currentTimeMillis();
		if (savedInstanceState.containsKey(PARAM_FRAME_RECT)) {
			RectF frameRect = savedInstanceState.getParcelable(PARAM_FRAME_RECT);
			updateFrameView(frameRect);
		}
		Frame frame = (Frame)savedInstanceState.getSerializable(PARAM_CURRENT_FRAME);

		if (frame != null) {
			lazyInit();
			
			// Assigned directly rather than through selectFrame, so no download starts before
			// frameView has a size; selectedFrameDownloader does that.
			frameModel.setSelectedFrame(frame);
			frameModel.setCurrentCategory((FrameTabType)savedInstanceState.getSerializable(PARAM_CURRENT_CATEGORY));
			frameModel.indicatedFrame = (Frame)savedInstanceState.getSerializable(PARAM_INDICATED_FRAME);
			frameModel.indicatedFrameCategoryId = savedInstanceState.getString(PARAM_INDICATED_FRAME_CATEGORY);
			frameModel.prevFrame = (Frame)savedInstanceState.getSerializable(PARAM_PREV_FRAME);
			prevDecoProperties = (DetailProperties)savedInstanceState.getSerializable(PARAM_PREV_PROPERTIES);

			String category = savedInstanceState.getString(PARAM_WHEEL_CATEGORY);
			updateWheelCategoryAfterSomeTime(category);
			
			// download the selected frame once the frame view has been laid out
			handler.postDelayed(selectedFrameDownloader, DELAY_FOR_UPDATE);
		}
	}
	
	/**
	 * Returns a new default instance when no frame is selected.
	 */
	@Override
	public DetailProperties getCurrentDetailProperties() {
		return !frameModel.isFrameSelected() ? new DetailProperties() : frameModel.getSelectedFrameDetailProperties();
	}
	
	@Override
	public SafeBitmap getCurrentFrameSafeBitmap() {
		return (SafeBitmap)frameView.getTag(R.id.safe_bitmap_tag);
	}
	
	@Override
	public Bitmap getCurrentFrameBitmap() {
		return frameBitmap;
	}

	private void bringToFrontDetailLayout() {
		View detailParentLayout = owner.findViewById(R.id.deco_floating_bottom_btn_layout_inflated_id);
		if (detailParentLayout != null) {
			detailParentLayout.bringToFront();
		}
	}
	
	/**
	 * True only for a drag that started with onDown and moved at least MIN from its start point.
	 * It also needs more than 1500 ms since a restore, no animation running, the FRAME edit type,
	 * built views, a selected frame, and neither the scale view nor the detail layout showing.
	 */
	private boolean checkInternalScroll(float x, float y) {
		if (restoredTime != 0) {
			if (System.currentTimeMillis() < restoredTime + 1500) {
				return false;
			} else {
				restoredTime = 0;
			}
		}
		
		if (AnimatingAwareHelper.isAnimating()) {
			return false;
		}
		if (startPoint == null) {
			return false;
		}
		if (editModel.getEditType() != EditType.FRAME) {
			return false;
		}
		if (!viewInited) {
			return false;
		}
		if (getSelectedFrame() == null) {
			return false;
		}
		
		if (scaleUtil.isVisible()) {
			return false;
		}
		
		if (isDetailVisible()) {
			return false;
		}

		PointF newPoint = new PointF();
		newPoint.set(x, y);
		
		float distance = GraphicUtils.getDistance(startPoint, newPoint);
		if(distance < MIN) {
			return false;
		}
		
		return true;
	}

	/**
	 * Minimum drag distance, 50 dips converted to pixels when the controller is created.
	 */
	private final int MIN = GraphicUtils.dipsToPixels(50);
	/**
	 * Set by onDown and cleared by onUp; a null value means no drag is in progress.
	 */
	private PointF startPoint = null;
	
	@Override
	public void onActivateAnimationEnd() {
	}
	

	/**
	 * Shows the detail button, runs any reserved rotation and raises the detail layout. A reset
	 * reserved in live mode returns the adapter, wheel and model to SIMPLE once the list exists.
	 */
	@Override
	public void activateByGNB() {
		updateBottomControlBtns(View.VISIBLE);
		runRotationIfRotationReserved();
		bringToFrontDetailLayout();
		if (bottomFrameInited && reservedResetFrameByLive) {
			reservedResetFrameByLive = false;
			frameListAdapter.setPositionByCategory(FrameTabType.SIMPLE);
			categoryWheelUI.selectCategory(FrameTabType.SIMPLE.getCategoryId(), true);
			frameModel.setCurrentCategory(FrameTabType.SIMPLE);
		}
	}
	/**
	 * After PEEK_INTERVAL ms, applies an explicit category id with selectCategoryWithNoEvent, or
	 * the model's current category when the id is null, and then clears the wheel's
	 * preventWheelScrollEvent flag.
	 */
	private void updateWheelCategoryAfterSomeTime(final String wheelCategory) {
		// need handler for ensure wheel UI is set fully before restored category selection
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (wheelCategory != null) {
					categoryWheelUI.selectCategoryWithNoEvent(wheelCategory, false);
				} else {
					categoryWheelUI.selectCategory(frameModel.getCurrentCategory().getCategoryId(), false);
				}
				categoryWheelUI.preventWheelScrollEvent = false;
			}
		}, PEEK_INTERVAL);
	}
	
	@Override
	public void deactivatedByGNB() {
		updateBottomControlBtns(View.GONE);
	}
	
	/**
	 * Acts only while FRAME is the current deco type. The button shows only for a selected frame
	 * outside crop mode whose detail control is enabled; asking for VISIBLE on a frame with the
	 * control disabled still gives GONE. The highlight shows whether the properties have changed.
	 */
	@Override
	public void updateBottomControlBtns(int preferedVisibility) {
		if(frameModel.getCurrentDecoType() == EditType.FRAME) {
			if (frameModel.getSelectedFrame() != null && !frameModel.isDecoCropMode()) {
				layoutHolder.setDetailBtnHighlight(frameModel.isSelectedFramePropertiesChanged());
				
				int visibility = 
						!frameModel.getSelectedFrame().getDetailControlEnabled() ? 
								View.GONE : preferedVisibility; 
				
				layoutHolder.setDetailBtnVisibility(visibility);
			} else {
				layoutHolder.setDetailBtnVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Reloads the selected frame's original for the current ratio directly into frameView rather
	 * than the dummy view. On load it installs the bitmap, updates the BHST thumbnail and reports
	 * a user change. A null URL does nothing.
	 */
	@Override
	public void resetManualMode() {
		if (frameModel.isFrameSelected()) {
			String url = frameModel.getSelectedFrameImageUrl(getAspectRatio());			
			if (url != null) {
				// update original image for manual mode
                BeanContainer container = BeanContainerImpl.instance();

                ImageDownloaderSimpleListener downloaderListener = container.getBean("frameOrigImageDownloaderListener", ImageDownloaderSimpleListener.class);
                downloaderListener.setExtraListener(frameView, new ImageDownloaderSimpleListener.OnLoadCompletedListener() {

					@Override
					public void onLoadCompleted(boolean result, SafeBitmap safeBitmap) {
						if (safeBitmap != null) {
							ImageCacheHelper.setSafeBtimapInImageView(safeBitmap, frameView);
							frameBitmap = safeBitmap.getBitmap();
							bhstController.updateBHSTThumbBitmap();
							nextBtnChanger.onStateChanged();
							editListener.onFrameChanged(true, true);
						}
					}

					@Override
					public void onBeginOfTask() {
					}

					@Override
					public void onPreReserved(boolean isFileCacheReady) {
					}
				});
				Size size = getEffectiveSize();
				frameMaker.makeOriginal(frameView, frameModel.getSelectedFrame(), size.width, size.height);
			}
		}
	}
	
	/**
	 * Clears the selection and, once the adapter exists, refreshes the list and scrolls to its
	 * start. In live mode it also reserves the category reset for activateByGNB.
	 */
	public void resetFrame() {
		selectFrame(null);
		if (frameListAdapter != null) {
			frameListAdapter.notifyDataSetChanged();
			fastScrollController.scrollToLeft();
			if (isLiveMode()) {
				reservedResetFrameByLive = true;
			}
		}
	}
	
	/**
	 * Live mode only. Example: a device angle of 90 is stored as 270, 270 as 90, and 0 as 360,
	 * which counts as portrait.
	 */
	@Override
	public void onOrientationChanged(int orientation) {
		if (isLiveMode()) {
			int effectiveOrientation = 360 - orientation;
			this.orientation = effectiveOrientation;
			updateFrameView();
		}
	}
	
	/**
	 * Does nothing when frames are hidden. Edit mode just restores the container's alpha. Live
	 * mode applies a zero-length rotation by orientation plus a scale about the centre, kept by
	 * fill-after, and fades the container in when it ends. Example: a 1280x720 preview at 270
	 * scales by 1280/720, about 1.78, on x and by 0.5625 on y.
	 */
	private void applyMatrix() {
		if (isFrameVisible()) {
			if (!isLiveMode()) {
				frameViewContainer.setAlpha(1f);
			} else {
				Size originalSize = new Size(frameModel.em.getPreviewSize());
				Size nextSize = new Size(originalSize);
				if (orientation == 90 || orientation == 270) {
					int temp = nextSize.width;
					nextSize.width = nextSize.height;
					nextSize.height = temp;
				}
				
				float nextScaleX = (float)originalSize.width / nextSize.width;
				float nextScaleY = (float)originalSize.height / nextSize.height;
										
				ScaleAnimation scaleAnim = new ScaleAnimation(nextScaleX, nextScaleX, nextScaleY, nextScaleY, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				scaleAnim.setDuration(0);
						
				RotateAnimation rotateAnim = new RotateAnimation(orientation, orientation, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				rotateAnim.setDuration(0);
				
				AnimationSet animSet = new AnimationSet(false);
				animSet.setFillAfter(true);
				animSet.setFillEnabled(true);
				animSet.addAnimation(rotateAnim);
				animSet.addAnimation(scaleAnim);
				animSet.setAnimationListener(new EndAnimationListener() {
					
					@Override
					public void onAnimationEnd(Animation animation) {
						AlphaAnimatorHelper.show(frameViewContainer, true, true);
					}
				});
			
				frameView.startAnimation(animSet);					
			
			}
		}
	}

	@Override
	public boolean isLiveMode() {
		return photoView == null;
	}
	
	@Override
	public int getOrientation() {
		return orientation;
	}

	@Override
	public void onEnterCropMode(boolean withAnimation) {
		updateBottomControlBtns(View.GONE);
	}

	@Override
	public void onLeaveCropMode(boolean withAnimation) {
		updateBottomControlBtns(View.VISIBLE);
	}

	@Override
	public void setScaleUtil(ScreenScaleUtil scaleUtil) {
		this.scaleUtil = scaleUtil;
	}

	private ScreenScaleUtil scaleUtil;

	@Override
	public ScreenScaleUtil getScaleUtil() {
		return scaleUtil;
	}

	/**
	 * Accepts the bitmap only when its frame is the same instance as the selected frame; otherwise
	 * the bitmap is released. When accepted it is installed without reference counting, cached by
	 * its uri, and the thumbnail and listeners are updated; live mode also reapplies the
	 * transform.
	 */
	@Override
	public void setBHSTBitmap(SafeBitmap safeBitmap, Frame frame) {
		if (frameModel.getSelectedFrame() == null) {
			safeBitmap.release();
		} else {
			if (frame != frameModel.getSelectedFrame()) {
				safeBitmap.release();
			} else {
				ImageCacheHelper.setSafeBtimapInImageViewWithoutReferenceCounting(safeBitmap, frameView);
				frameBitmap = safeBitmap.getBitmap();
				memoryCache.addSafeBitmapToCache(safeBitmap.uri, safeBitmap);
				bhstController.updateBHSTThumbBitmap();
				nextBtnChanger.onStateChanged();
				if (isLiveMode()) {
					applyMatrix();
				}
			}
		}
	}

	/**
	 * Saves the selection history only when a visible frame is selected. The callback reloads the
	 * frame catalogue in order only when asked to.
	 */
	@Override
	public void saveHistoryIfNessary(final boolean needToRefresh) {
		if (isEdited()) {
			FrameShopHelper.saveFrameSelectionHistory(
					getSelectedFrame(), 
					false, 
					new Runnable() {
				
				@Override
				public void run() {
					if(needToRefresh) {
						shopLoadCtrl.refreshWithOrder(ResourceType.FRAME);
					}
				}
			});
		}
	}
	
	
	/**
	 * An empty category map gives only PAID and returns false. Otherwise tabs are added in
	 * FrameTabType order: HISTORY when the history is not empty, PAID always, PURCHASED when it
	 * has sections, and any other tab when one of its sections is downloaded. It then returns
	 * true.
	 */
	public boolean makeVisibleCategoryList() {
		ArrayList<FrameTabType> visibleCategoryList = new ArrayList<FrameTabType>();
		FrameOverviewContainer overviewContainer = overviewBo.getContainer();
		HashMap<String, FrameCategory> categoryMap = overviewContainer.getCategoryMap();
		boolean result = false;
		if (categoryMap.isEmpty()) {
			visibleCategoryList.add(FrameTabType.PAID);
			frameModel.setVisibleCategoryList(visibleCategoryList);
			result = false;
		} else {
			for (FrameTabType tabType : FrameTabType.values()) {
				
				if (tabType == FrameTabType.HISTORY) {
					FrameHistory history = overviewContainer.getFrameHistory();
					if (!history.isEmpty()) {
						visibleCategoryList.add(FrameTabType.HISTORY);
					}
				} else if (tabType == FrameTabType.PAID){
					// the paid tab is always shown
					visibleCategoryList.add(FrameTabType.PAID);
				} else if (tabType == FrameTabType.PURCHASED) {
					FrameCategory category = categoryMap.get(tabType.getCategoryId());
					if (category != null && category.getSectionSummaries() != null
							&& category.getSectionSummaries().size() > 0) {
						visibleCategoryList.add(FrameTabType.PURCHASED); 
					}
				} else {
					FrameCategory category = categoryMap.get(tabType.getCategoryId());
					if (category != null) {
						List<FrameSectionSummary> sectionList = category.getSectionSummaries();
						if (FrameShopHelper.isDownloadedEitherSection(sectionList)) {
							visibleCategoryList.add(FrameTabType.getTabTypeByCategoryId(category.id));
						}
					}					
				}
			}
			frameModel.setVisibleCategoryList(visibleCategoryList);
			result = true;
		}
		return result;
	}

	@Override
	public boolean isEdited() {
		return isFrameVisible() && getSelectedFrame() != null;
	}
	
	/**
	 * restoreSelectedFrame may replace the selected instance, so the old instance's BHST
	 * properties are copied onto the new one and then written to the database on a background
	 * executor.
	 */
	@Override
	public void syncDetail() {
		final Frame frameOld = getSelectedFrame();
		if (frameOld != null) {
			frameModel.restoreSelectedFrame();
			final Frame frame = frameModel.getSelectedFrame();
			if (frameOld != frame && frame != null) {
				LOG.warn("*** sync detail properties");
				frame.getBhstProperties().set(frameOld.getBhstProperties());
			}
			if (frame == null) {
				return;
			}
			HandyExecutor.execute(new Runnable() {
				
				@Override
				public void run() {
					// Each task opens its own DBContainer and closes it in finally, even when the
					// update throws.
					DBContainer dbContainer = new DBContainer();
					try {
						dbContainer.frameDetailDao.update(frame.name, frame.getBhstProperties());
					} finally {
						dbContainer.close();
					}						
				}
			});
		}
	}

	@Override
	public void onUp() {	
		this.startPoint = null;
	}
	
	private boolean isDetailVisible() {
		return detailModeLayout != null && detailModeLayout.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Edit mode only. A qualifying drag resets the scale with animation and switches the GNB to
	 * TRANSFORM. It always returns false.
	 */
	@Override
	public boolean checkScrollAndActivateCrop(float x, float y) {
		if (!isLiveMode()) {
			if (checkInternalScroll(x, y)) {
				scaleUtil.resetWithAnimation();
				editListener.changeGnb(EditType.TRANSFORM);
			}
		}
		return false;
	}

	@Override
	public void onDown(float x, float y) {
		startPoint = new PointF();
		startPoint.set(x, y);		
	}
	
	/**
	 * Handles only FRAME loads reported with loadedOnThread true. A repeat load after the list is
	 * built recomputes the tabs and refreshes the list. The state becomes SUCCESS only after that
	 * check, so the first load builds the list through initBottomFrameListUI and is not refreshed
	 * twice.
	 */
	@Override
	public void onShopLoadCompleted(boolean loadedOnThread, ResourceType resourceType) {
		if (ResourceType.FRAME.equals(resourceType) && loadedOnThread) {
			if (networkState.isCompleted() && bottomFrameInited) {
				makeVisibleCategoryList();
				frameListAdapter.refresh();
			} 
			
			networkState = NetworkState.SUCCESS;
			initBottomFrameListUI(listView);
			editListener.onFrameDataLoaded();
			updateGnbNewMark();
			tryToApplyStateData();
			frameModel.restoreSelectedFrame();
		}
	}

	/**
	 * With no views yet, the ERROR state makes lazyInit show the error panel later through
	 * initBottomFrameListUI.
	 */
	@Override
	public void onShopLoadError(ResourceType resourceType, Exception e) {
		if (ResourceType.FRAME.equals(resourceType)) {
			networkState = NetworkState.ERROR;
			if (viewInited) {
				showError();
			}
		}
	}
}
