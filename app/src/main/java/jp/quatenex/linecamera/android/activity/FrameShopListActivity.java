/*
 * Shows one frame shop category as a scrolling grid and lets the user preview, apply or delete
 * frames. onCreate reads the FrameShopListParam from the intent and picks a history, paid or
 * normal adapter. The adapter builds its row list asynchronously and then calls initListView,
 * which binds the list and restores the saved scroll position. Tapping a frame either opens the
 * preview at once or first downloads its large image through the shared
 * FrameBigImageDownloadListener. Applying from the preview saves history and sets the result on
 * this activity or on its ShopTabActivity parent. Pause and resume release and restore bitmaps,
 * with the paused flag guarding the delayed release.
 */
package jp.quatenex.linecamera.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.OnMemoryCapacityOverListener;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.CommonTitleHelper;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.common.android.utils.helper.ImageDownloaderListenerWithFileCache;
import jp.quatenex.common.android.utils.helper.ImageDownloaderSimpleListener.OnLoadCompletedListener;
import jp.quatenex.common.android.utils.helper.OnDownloadExceptionListenerImpl;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.param.FrameShopListParam;
import jp.quatenex.linecamera.android.common.controller.ShopSelectionResultHolder;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.common.model.ResourceType.LocationType;
import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.util.BackgroundScheduler;
import jp.quatenex.linecamera.android.edit.adapter.FrameShopHistoryListAdapter;
import jp.quatenex.linecamera.android.edit.adapter.FrameShopListAdapter;
import jp.quatenex.linecamera.android.edit.adapter.FrameShopListAdapter.GridRowItem;
import jp.quatenex.linecamera.android.edit.adapter.FrameShopListAdapter.GridRowType;
import jp.quatenex.linecamera.android.edit.adapter.FrameShopListAdapter.OnMakeOverallListListener;
import jp.quatenex.linecamera.android.edit.adapter.FrameShopListAdapter.ViewHolder;
import jp.quatenex.linecamera.android.edit.adapter.FrameShopPaidListAdapter;
import jp.quatenex.linecamera.android.edit.attribute.ItemPositionAware;
import jp.quatenex.linecamera.android.edit.helper.FrameShopHelper;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.edit.model.TabScrollPosition;
import jp.quatenex.linecamera.android.edit.shop.FrameSectionPopupHandler;
import jp.quatenex.linecamera.android.edit.shop.preview.FrameShopPreview.OnApplyFrameSelectedListener;
import jp.quatenex.linecamera.android.edit.util.EditImageDownloader;
import jp.quatenex.linecamera.android.resource.helper.AppServerLogHelper;
import jp.quatenex.linecamera.android.resource.model.DownloadType;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;

/**
 * 프레임/프레임가게목록.
 */
public class FrameShopListActivity extends AbstractShopListActivity {

	/**
	 * Result extra key read in onActivityResult; when it is true after a section detail screen,
	 * the PURCHASED tab is selected.
	 */
	public static final String PARAM_SHOP_FRAME_DOWNLOAD_COMPLETE = "paramShopFrameDownloadComplete";

	static final int GRID_NUM_COLUMNS = 4;

	protected FrameShopListParam shopListModel;

	protected FrameShopListAdapter adapter;

	/**
	 * One listener is shared by every selection, so its loading flag stops a second large-image
	 * download from starting while one is still in flight.
	 */
	private final FrameBigImageDownloadListener extraListener = new FrameBigImageDownloadListener();

	/**
	 * Set true at the end of onPause and false at the end of onResume; the delayed release in
	 * onPause checks it, so a quick pause and resume within 600 ms keeps the bitmaps.
	 */
	private boolean paused = false;

	/**
	 * Set by onDataLoaded when data arrives before any adapter exists; initFrameGridAdapter
	 * consumes it and reloads once.
	 */
	private boolean reserveReload = false;

	/** 
	 * 스크롤이 멈추면 프리로드와 백그라운드 다운로드를 실행한다.
	 */
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView v, int scrollState) {
			switch (scrollState) {
				case SCROLL_STATE_IDLE:
					// Preload runs before background download, so visible and nearby rows get
					// their bitmaps before off-screen frames are queued.
					doPreload();

					runBackgroundDownload();
					break;
			}
		}

		public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
		}
	};

	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Long press only offers deletion in the history category; every other case still
			// returns true, so the long press is consumed.
			if (shopListModel.isHistoryCategory()) {
				// Only cells carrying the safe bitmap tag react; empty or unloaded cells are
				// ignored.
				if (v.getTag(R.id.safe_bitmap_tag) != null) {
					// The icon sits three levels below the row view whose tag holds the
					// ViewHolder.
					View listItemView = (View) v.getParent().getParent().getParent();
					final ViewHolder holder = (ViewHolder) listItemView.getTag();

					if (validateHolder(holder)) {
						final Frame frame = getFrameInHolder(v, holder);
						// holder.position indexes the adapter's gridRowItemList, so the row type
						// can be checked before the dialog is shown.
						final GridRowItem item = adapter.gridRowItemList.get(holder.position);
						onLongClickFrame(frame, item);
					}
				}
			}

			// Returning true consumes the long click, so the regular click handler does not also
			// fire.
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.camera_frame_shop_grid_layout);

		// Must run before the adapters are built, because FrameSectionPopupHandler receives
		// listView.
		initView();
		// The "shopListParam" extra is dereferenced right away, so the launching intent must
		// supply it.
		shopListModel = getIntent().getParcelableExtra("shopListParam");
		nClickAreaCode = "cmr_frm";

		// Created before either adapter is built, because each adapter is constructed with this
		// downloader.
		remoteImageDownloader = getResourceType().getThumbImageDownloader(LocationType.REMOTE, true);

		if (shopListModel.isHistoryCategory()) {
			initHistoryGridAdapter();
		} else {
			initFrameGridAdapter();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * History grid: passes the long-click listener for deletion, and builds the overall list
	 * without a refreshList call first.
	 */
	protected void initHistoryGridAdapter() {
		adapter = new FrameShopHistoryListAdapter(this, shopListModel, remoteImageDownloader, longClickListener);
		popupHandler = new FrameSectionPopupHandler(this, shopListModel, adapter, listView);

		adapter.makeOverallList(new OnMakeOverallListListener() {
			@Override
			public void onFinish() {
				initListView();
			}
		});
	}

	/**
	 * Shop categories use the paid adapter; other categories use the normal adapter, which also
	 * gets the restore button listener.
	 */
	protected void initFrameGridAdapter() {
		if (shopListModel.isShopCategory()) {
			adapter = new FrameShopPaidListAdapter(this, shopListModel, remoteImageDownloader);
		} else {
			adapter = new FrameShopListAdapter(this, shopListModel, remoteImageDownloader);
			adapter.setOnRestoreClickListener(onRestoreButtonClickListener);
		}
		popupHandler = new FrameSectionPopupHandler(this, shopListModel, adapter, listView);

		adapter.refreshList();
		adapter.makeOverallList(new OnMakeOverallListListener() {
			@Override
			public void onFinish() {
				initListView();
			}
		});

		// If data finished loading while the adapter was still null, the list is refreshed and
		// rebuilt once here and the flag is cleared.
		if (reserveReload) {
			reserveReload = false;
			adapter.refreshList();
			updateAdapter();
		}
	}

	/**
	 * Runs from the adapter's makeOverallList callback, so the row list exists before it is bound
	 * to the view.
	 */
	private void initListView() {
		listView.setAdapter(adapter);
		listView.setOnScrollListener(onScrollListener);

		final int gridHeight = shopListModel.getGridHeight();
		listView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, gridHeight));

		final TabScrollPosition scrollPosition = shopListModel.getTabScrollPosition();
		// ALWAYS_TOP jumps to the top and, unlike the other branches, schedules no background
		// download here.
		if (scrollPosition.sectionId == TabScrollPosition.ALWAYS_TOP) {
			listView.setSelectionFromTop(0, 0);
		} else {
			if (scrollPosition.sectionId == TabScrollPosition.NULL_SECTION_ID) {
				// Holds the row index and pixel offset written by savePosition; a saved index of
				// 12 with only 10 rows fails the check and leaves the list where it is.
				final int[] gridPosition = shopListModel.getSelectionFromTop();
				if (gridPosition[0] < adapter.getCount()) {
					listView.setSelectionFromTop(gridPosition[0], gridPosition[1]);
				}
			} else {
				// A specific section id scrolls to that section through the base class.
				updatePosition(scrollPosition);
			}

			// The 100 ms delay lets the list lay out its children first, since
			// runBackgroundDownload reads getChildAt(0) and returns without work while it is null.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					runBackgroundDownload();
				}
			}, 100);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Memory and download error listeners are cleared while the screen is hidden; onResume
		// enables the error toast again.
		container.clearBean(OnMemoryCapacityOverListener.class);
		container.getBean(OnDownloadExceptionListenerImpl.class).clear();

		if (adapter != null) {
			savePosition();

			// When one section meta is marked, the disable set is reset to just that section
			// before the FRAME new marks are disabled.
			if (hasDisableJustOneSectionMeta()) {
				adapter.getDisableNewMarkSet().clear();
				adapter.addDisableNewMark(sectionMeta);
				adapter.disableNewMark(NewMarkType.FRAME);
				clearDisableJustOneSectionMeta();
			} else {
				adapter.disableNewMark(NewMarkType.FRAME);
			}

			popupHandler.dismissPopup();

		}

		// getParent is null when the activity is not embedded in a ShopTabActivity, and then no
		// top bar update happens.
		final ShopTabActivity parentActivity = (ShopTabActivity) getParent();
		if (parentActivity != null) {
			parentActivity.updateTopGnbNewMark();
		}

		// Bitmaps are released 600 ms later, and only if the activity is still paused at that
		// point.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (paused) {
					releaseBitmap();
				}
			}
		}, 600);

		// Set after the runnable is posted; the runnable reads the value only when it runs.
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		CommonTitleHelper.initHeaderListenerForContainedActivity(this, listView);
		container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(this);

		// Rebinds the visible rows first, so they get their images back before the delayed
		// background download runs.
		restoreBitmap();

		AppServerLogHelper.getInstance().sendLog(AppServerLogHelper.LogType.SECTION_CATEGORY_VIEW, shopListModel.getCategoryId(), getResourceType());

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runBackgroundDownload();
			}
		}, 100);

		paused = false;
	}

	@Override
	public void onBackPressed() {
		// The cancel result is set before super.onBackPressed finishes the activity.
		NStatHelper.sendEvent(shopListModel.getDecoEditType(), nClickAreaCode, "closebutton");
		onSelectFrameCancel();
		super.onBackPressed();
	}

	/**
	 * 화면에 보이는 리스트의 비트맵을 복구한다.
	 */
	public void restoreBitmap() {
		if (adapter != null) {
			// notifyDataSetChanged rebinds the visible rows so their images reload; the preload is
			// delayed 100 ms so it sees the rebuilt child views.
			adapter.notifyDataSetChanged();

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					doPreload();
				}
			}, 100);
		}
	}

	/**
	 * 비트맵의 메모리 회수.
	 */
	public void releaseBitmap() {
		if (adapter != null) {
			// Pending downloads on each image view are cancelled before their bitmaps are
			// released, so a late download does not refill a released view.
			for (ImageView iv : adapter.imageViewSet) {
				remoteImageDownloader.cancelDownload(iv);
			}

			ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSet);
			ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSetForPreload);
			ImageCacheHelper.releaseBitmapInImageView(bigImageView);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	//
	// Initialize
	//
	//////////////////////////////////////////////////////////////////////////////////////

	private void initView() {
		bigImageView = (ImageView) findViewById(R.id.preload_big_image);
		listView = (ListView) findViewById(R.id.frame_grid);
	}

	//////////////////////////////////////////////////////////////////////////////////////
	//
	// Event Listener
	//
	//////////////////////////////////////////////////////////////////////////////////////

	public void onClickItem(View v) {
		// Same lookup as the long-click path: the tagged icon, three parents up to the row, then
		// the row's ViewHolder.
		if (v.getTag(R.id.safe_bitmap_tag) != null) {

			View listItemView = (View) v.getParent().getParent().getParent();
			final ViewHolder holder = (ViewHolder) listItemView.getTag();

			if (validateHolder(holder)) {
				final GridRowItem item = adapter.gridRowItemList.get(holder.position);
				// Only FRAME rows select; other row types are ignored even when they carry a
				// bitmap.
				if (item.type == GridRowType.FRAME) {
					Frame frame = getFrameInHolder(v, holder);
					if (frame != null) {
						// Copies the section's background colour info onto the frame before it is
						// previewed.
						frame.setBackgroundColorInfo(item.section);
						
						onSelectFrame(frame);
					}
				}
			}
		}
	}

	/**
	 * All three must be non-null, because getFrameInHolder indexes imgIcon and frameArray with the
	 * same index.
	 */
	private boolean validateHolder(final ViewHolder holder) {
		return holder != null && holder.imgIcon != null && holder.frameArray != null;
	}

	/**
	 * Compares the clicked view by identity against each icon slot; returns null when none
	 * matches.
	 */
	protected Frame getFrameInHolder(View v, final ViewHolder holder) {
		Frame frame = null;
		for (int i = 0; i < holder.imgIcon.length; i++) {
			if (v == holder.imgIcon[i]) {
				frame = holder.frameArray[i];
				break;
			}
		}
		return frame;
	}

	protected void onSelectFrame(Frame frame) {
		// MANUAL download frames open the preview directly; all others fetch the original image
		// first, and the preview opens from onLoadCompleted.
		if (frame.getDownloadType() == DownloadType.MANUAL) {
			applyFrameOnPreview(frame);
		} else {
			String imageUrl = frame.getImageUrl();
			AssertException.assertNotNull(imageUrl);

			ImageDownloader bigImageDownloader = ResourceType.FRAME.getOrigImageDownloader(LocationType.REMOTE);

			// A tap while a large image is still loading is ignored.
			if (extraListener.loading.get() == false) {
				container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(this);

				ImageDownloaderListenerWithFileCache downloaderListener = container.getBean("frameOrigImageDownloaderListener",
						ImageDownloaderListenerWithFileCache.class);

				// The frame is stored before the download starts, because onLoadCompleted reads
				// it.
				extraListener.frame = frame;
				extraListener.loading.set(true);

				downloaderListener.setExtraListener(bigImageView, extraListener);

				bigImageDownloader.download(imageUrl, bigImageView);
			}

		}
	}

	private void setBigImgProgressBarVisibility(boolean isShowing) {
		View bigProgress = findViewById(R.id.big_image_loading_progress);
		bigProgress.setVisibility(isShowing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Builds the selection result; when the shop tab param asks for it, the intent is also pushed
	 * to ShopSelectionResultHolder, then it is set on this activity when standalone or on the
	 * parent tab activity.
	 */
	private void setActivityResult(Frame frame) {
		Intent intent = new Intent();
		intent.putExtra("shopType", ShopType.FRAME);
		intent.putExtra("selectedFrame", (Parcelable) frame);
		intent.putExtra("lastSelectedFrameCategoryId", shopListModel.getCategoryId());

		setActivityResultForPick(frame, intent);

		if (shopListModel.getShopTabParam().needToPushResult()) {
			ShopSelectionResultHolder.INSTANCE.pushResult(intent, getResourceType());
		}

		if (getParent() == null) {
			LOG.debug("== setActivityResult RESULT_OK : " + intent);
			// Standalone, the stamp category falls back to the PAID tab's id; embedded, the
			// parent's last stamp category is used.
			intent.putExtra("lastSelectedStampCategoryId", StampTabType.PAID.getCategoryId());

			setResult(Activity.RESULT_OK, intent);
		} else {
			LOG.debug("== Parent().setActivityResult RESULT_OK : " + intent);
			ShopTabActivity parent = (ShopTabActivity) getParent();
			intent.putExtra("lastSelectedStampCategoryId", parent.getLastStampCategoryId());
			
			parent.setResult(Activity.RESULT_OK, intent);
		}
	}

	/**
	 * pick용.
	 * 
	 * @param frame
	 */
	private void setActivityResultForPick(Frame frame, Intent intent) {
		// Index 0 is sent as the original image path and index 1 as the thumbnail path.
		String[] pathArray = EditImageDownloader.getFrameImageFilePath(frame);

		intent.putExtra("selectedFrameOriginalPath", pathArray[0]);
		intent.putExtra("selectedFrameThumbPath", pathArray[1]);
		intent.putExtra("selectedFrameCategory",
				FrameShopHelper.getCategoryIdByFrame(frame));
	}

	private void onSelectFrameCancel() {
		// Without an adapter, no cancel result is set and new marks are left as they are.
		if (adapter == null) {
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("shopType", ShopType.FRAME);
		intent.putExtra("lastSelectedFrameCategoryId", shopListModel.getCategoryId());
		adapter.disableNewMark(NewMarkType.FRAME);

		if (getParent() == null) {
			LOG.debug("== setActivityResult RESULT_CANCELED : " + intent);
			intent.putExtra("lastSelectedStampCategoryId", StampTabType.PAID.getCategoryId());
			setResult(Activity.RESULT_CANCELED, intent);
		} else {
			LOG.debug("== Parent().setActivityResult RESULT_CANCELED : " + intent);
			ShopTabActivity parent = (ShopTabActivity) getParent();
			intent.putExtra("lastSelectedStampCategoryId", parent.getLastStampCategoryId());
			parent.setResult(Activity.RESULT_CANCELED, intent);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	//
	// ImageDownload
	//
	//////////////////////////////////////////////////////////////////////////////////////

	private void doPreload() {
		// Passes the first and last visible row views; getChildAt returns null when the list has
		// no children.
		adapter.doPreload(listView.getChildAt(0), listView.getChildAt(listView.getChildCount() - 1));
	}

	private void runBackgroundDownload() {
		View view = listView.getChildAt(0);
		if (view != null) {
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder != null) {
				ArrayList<Frame> downloadList = new ArrayList<Frame>();

				int startPosition = holder.position;
				// Covers only the visible rows: first position 5 with 4 children checks rows 5 to
				// 8, and the loop also stops at the end of gridRowItemList.
				int endPosition = startPosition + listView.getChildCount();

				for (int i = startPosition; i < endPosition && adapter.gridRowItemList.size() > i; i++) {
					GridRowItem adaptItem = adapter.gridRowItemList.get(i);

					if (isBackgroundDownloadableRow(adaptItem)) {
						List<Frame> list = adaptItem.frameList;
						if (list != null) {
							downloadList.addAll(list);
						}
					}
				}

				// Queues every collected frame, from index 0 to the list size.
				BackgroundScheduler.reserveBackgroundOnUiThread(downloadList, 0, downloadList.size());
			}
		}
	}

	private boolean isBackgroundDownloadableRow(GridRowItem adaptItem) {
		// FRAME and GOODS rows hold frames to download; any other row type is skipped.
		return adaptItem.type == GridRowType.FRAME || adaptItem.type == GridRowType.GOODS;
	}

	//////////////////////////////////////////////////////////////////////////////////////
	//
	// LifeCycle
	//
	//////////////////////////////////////////////////////////////////////////////////////

	/**
	 * grid의 위치 정보 저장
	 */
	private void savePosition() {
		// gridYPosition stays -1 when no row is laid out; initListView later passes both values to
		// setSelectionFromTop.
		int gridIndex = listView.getFirstVisiblePosition();
		int gridYPosition = -1;
		View firstView = listView.getChildAt(0);
		if (firstView != null) {
			gridYPosition = firstView.getTop();
		}
		shopListModel.setSelectionFromTop(gridIndex, gridYPosition);
	}

	/**
	 * Callback for the large-image download started in onSelectFrame; it shows progress, clears
	 * the loading flag and opens the preview on success.
	 */
	private class FrameBigImageDownloadListener implements OnLoadCompletedListener {
		public Frame frame;
		public AtomicBoolean loading = new AtomicBoolean(false);

		@Override
		public void onPreReserved(boolean isFileCacheReady) {
			// The spinner appears only when the image is not already in the file cache.
			if (isFileCacheReady == false) {
				setBigImgProgressBarVisibility(true);
			}
		}

		@Override
		public void onLoadCompleted(boolean result, SafeBitmap safeBitmap) {
			AssertException.assertNotNull(frame);

			setBigImgProgressBarVisibility(false);
			// The flag is cleared whether or not the load succeeded, so a failed download does not
			// block later taps.
			loading.set(false);

			if (result) {
				applyFrameOnPreview(frame);
			}
		}

		@Override
		public void onBeginOfTask() {
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	//
	// Event Handler
	//
	//////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onClickFadeOutBtn(View v) {
		popupHandler.onClickPopupUnFoldBtn(v, false);
	}

	@Override
	public void onClickPopupBtn(View v) {
		popupHandler.onClickPopupBtn(v);
	}

	@Override
	public void onClickPopupFoldUnFoldBtn(View v) {
		// The button's selected state decides between unfolding and folding the section popup.
		if (v.isSelected()) {
			popupHandler.onClickPopupUnFoldBtn(v, true);
		} else {
			popupHandler.onClickPopupFoldBtn(v);
		}
	}

	@Override
	public void onClickPopupDismissBtn(View v) {
		popupHandler.dismissPopup();
	}

	public void onClickPopupDeleteBtn(View v) {
		popupHandler.onClickPopupDeleteBtn(v);
	}

	public void onClickPopupHomepageBtn(View v) {
		popupHandler.onClickPopupHomepageBtn(v);
	}

	private void onLongClickFrame(final Frame frame, final GridRowItem item) {
		// Separator rows get no delete dialog.
		if (item.type != GridRowType.SEPARATOR) {
			new CustomAlertDialog.Builder(this)
					.contentText(R.string.delete_history_msg)
					.positiveStyle(StyleGuide.RED)
					.positiveText(R.string.alert_delete_history_msg_positive)
					.positiveListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletion runs only on the positive button; cancel just closes the
							// dialog.
							FrameShopHelper.deleteNormalFrameHistory(frame, adapter);
						}
					}).negativeText(R.string.alert_common_cancel).show();
		}
	}

	@Override
	public void onDataLoaded() {
		// Adapter work is posted to the UI thread; a null adapter means the lists are not built
		// yet, so the reload is deferred through reserveReload.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adapter == null) {
					reserveReload = true;
				} else {
					adapter.refreshList();
					updateAdapter();				
				}
			}
		});
	}
	
	/**
	 * Rebuilds the overall row list and notifies the list only after the rebuild finishes.
	 */
	private void updateAdapter() {
		if (adapter != null) {
			adapter.makeOverallList(new OnMakeOverallListListener() {
				@Override
				public void onFinish() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onException(Exception exception) {
		// On an exception, the list is still rebuilt from the data currently held.
		updateAdapter();
	}

	/** 
	 * 다운로드 완료후 탭선택을 구매완료로 한다.  
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only successful section detail results carrying data are checked for the
		// download-complete flag.
		if (requestCode == AbstractShopSectionDetailActivity.REQ_CODE_SECTION_DETAIL) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				boolean goPurchasedTab = data.getBooleanExtra(PARAM_SHOP_FRAME_DOWNLOAD_COMPLETE, false);
				if (goPurchasedTab) {
					selectTab(FrameTabType.PURCHASED);
				}
			}
		}
	}

	public void refresh(final boolean showProgress) {
		refreshTabs(showProgress, false);
	}

	/**
	 * Delegates to the parent tab activity; when standalone, nothing happens.
	 */
	public void refreshTabs(final boolean showProgress, final boolean isScrollToTop) {
		ShopTabActivity parent = (ShopTabActivity) getParent();
		if (parent != null) {
			parent.refreshTabs(showProgress);
		}
	}

	public void selectTab(FrameTabType tabType) {
		ShopTabActivity parent = (ShopTabActivity) getParent();
		if (parent != null) {
			parent.selectTab(tabType);
		}
	}

	@Override
	public ResourceType getResourceType() {
		return ResourceType.FRAME;
	}

	@Override
	ItemPositionAware getItemPositionAware() {
		return adapter;
	}

	@Override
	int getSeparatorTopPadding(TabScrollPosition scrollPosition) {
		// The PAID category uses no separator top padding; every other category uses the dimension
		// resource.
		return FrameTabType.PAID.getCategoryId().equals(scrollPosition.frameCategoryId) ? 0 :
				getResources().getDimensionPixelSize(R.dimen.frame_shop_grid_separator_top_padding);
	}

	/**
	 * Callback given to the preview; choosing apply there leads to applyFrameOnPhoto.
	 */
	private OnApplyFrameSelectedListener listener = new OnApplyFrameSelectedListener() {
		@Override
		public void apply(Frame frame) {
			applyFrameOnPhoto(frame);
		}
	};
	
	public void applyFrameOnPreview(final Frame frame) {
		SectionMeta sectionMeta = frame.getSectionMeta();
		// A section showing an expiry warning closes any preview for that section and refreshes
		// the tabs instead of opening the preview.
		if (sectionMeta != null && sectionMeta.needToShowExpireWarnning()) {
			closeFramePreviewOnSectionId(frame.getSectionId());
			refresh(false);
		} else {
			Activity parent = getParent(); 
			// The preview opens only when the parent is a ShopTabActivity.
			if (parent != null && parent instanceof ShopTabActivity) {
				ShopTabActivity parentActivity = (ShopTabActivity) parent;
				parentActivity.previewOpen(frame, listView, listener);
			}
		}
	}
	
	private void applyFrameOnPhoto(final Frame frame) {
		SectionMeta sectionMeta = frame.getSectionMeta();
		if (sectionMeta != null && sectionMeta.needToShowExpireWarnning()) {
			closeFramePreviewOnSectionId(frame.getSectionId());
			refresh(false);
		} else {
			// This path reads the parent's live mode and frame-selection checks, so it expects a
			// ShopTabActivity parent.
			ShopTabActivity parentActivity = (ShopTabActivity) getParent();
			// The live mode check comes first, so its message wins when both conditions hold.
			if (parentActivity.unableToSelectFrameInLiveMode()) {
				new CustomAlertDialog.Builder(this)
						.contentText(R.string.live_frame_is_not_available_in_section_shot)
						.positiveText(R.string.setting_save_cannot_find_confirm).show();
			} else if (parentActivity.unableToSelectFrame()) {
				new CustomAlertDialog.Builder(this)
						.contentText(R.string.select_frame_on_shop_only)
						.positiveText(R.string.setting_save_cannot_find_confirm).show();
			} else {
				// finish is deferred to the history save callback, while the result intent is set
				// right after the save is requested.
				FrameShopHelper.saveFrameSelectionHistory(frame, true, new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});

				setActivityResult(frame);
			}
		}
	}

	public void closeFramePreviewOnForce() {
		ShopTabActivity parent = (ShopTabActivity) getParent();
		if (parent != null) {
			parent.previewCloseOnForce();
		}
	}

	public void closeFramePreviewOnSectionId(long sectionId) {
		ShopTabActivity parent = (ShopTabActivity) getParent();
		if (parent != null) {
			parent.previewCloseOnSectionId(sectionId);
		}
	}
	
	public void closeFramePreviewOnFrameName(String frameName) {
		ShopTabActivity parent = (ShopTabActivity) getParent();
		if (parent != null) {
			parent.previewCloseOnFrameName(frameName);
		}
	}
	
	/**
	 * The restore button forwards to the parent tab activity with a null view.
	 */
	private OnClickListener onRestoreButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ShopTabActivity parentActivity = (ShopTabActivity) getParent();
			parentActivity.onClickRestoreBtn(null);
		}
	};
}
