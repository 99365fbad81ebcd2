/*
 * Shows a grid of stamps for one category (shop, purchased, history or an external store) and
 * hands the stamp the user taps back to the caller as an Intent result. onCreate reads the
 * StampShopListParam, picks a thumbnail downloader and builds one of three adapters; once the
 * adapter has built its overall row list, initListView attaches it and restores the scroll
 * position. A tap is routed by row type. Plain stamps may first download their full image through
 * extraListener, and date or time stamps then go through a picker, are rendered into
 * dateStampImageView and are saved before returning; photo and drawn stamps read their bitmap size
 * first. onPause saves the scroll position, clears new marks and releases bitmaps 600 ms later
 * unless onResume has run in between, while onResume rebinds rows and schedules background
 * downloads for the visible rows.
 */
package jp.quatenex.linecamera.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.ImageFileCacher;
import jp.quatenex.common.android.image.OnMemoryCapacityOverListener;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.CommonTitleHelper;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.common.android.utils.helper.ImageDownloaderListenerWithFileCache;
import jp.quatenex.common.android.utils.helper.ImageDownloaderSimpleListener;
import jp.quatenex.common.android.utils.helper.OnDownloadExceptionListenerImpl;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.param.ShopTabParam;
import jp.quatenex.linecamera.android.activity.param.StampShopListParam;
import jp.quatenex.linecamera.android.activity.param.StoreHelper;
import jp.quatenex.linecamera.android.common.billing.PromotionUpdateHelper;
import jp.quatenex.linecamera.android.common.controller.ShopSelectionResultHolder;
import jp.quatenex.linecamera.android.common.db.GenericSectionDBUtil;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.PhotoStampRegister;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.util.BackgroundScheduler;
import jp.quatenex.linecamera.android.edit.adapter.StampShopHistoryListAdapter;
import jp.quatenex.linecamera.android.edit.adapter.StampShopListAdapter;
import jp.quatenex.linecamera.android.edit.adapter.StampShopPaidListAdapter;
import jp.quatenex.linecamera.android.edit.attribute.ItemPositionAware;
import jp.quatenex.linecamera.android.edit.helper.DateTimePicker;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.edit.helper.StampShopHelper;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.edit.model.ShopTabGroupStrategy;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.edit.model.TabScrollPosition;
import jp.quatenex.linecamera.android.edit.shop.StampSectionPopupHandler;
import jp.quatenex.linecamera.android.edit.stamp.DateTimeProperties;
import jp.quatenex.linecamera.android.edit.stamp.DateTimeStampMaker;
import jp.quatenex.linecamera.android.edit.util.EditImageDownloader;
import jp.quatenex.linecamera.android.resource.bo.OnLoadListener;
import jp.quatenex.linecamera.android.resource.helper.AppServerLogHelper;
import jp.quatenex.linecamera.android.resource.model.DownloadType;
import jp.quatenex.linecamera.android.resource.model.GenericSectionMeta;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;

public class StampShopListActivity extends AbstractShopListActivity {
	static final int GRID_NUM_COLUMNS = 4;
	private static final String AREA_CODE_DSP = "cmr_dsp";

	/**
	 * Key of a boolean extra. It is read from results of screens started from here, and in store
	 * mode it is passed back up to this activity's own caller.
	 */
	public static final String PARAM_SHOP_STAMP_DOWNLOAD_COMPLETE = "paramShopStampDownloadComplete";
	
	private StampShopListParam shopListParam;
	private View loadingTitle;
	
	private StampShopListAdapter adapter;
	
	private DateTimePicker dateTimePicker;
	private ImageView dateStampImageView;
	
	/**
	 * Set true at the end of onPause and false at the end of onResume. The delayed release posted
	 * in onPause checks it, so a pause and resume within 600 ms keeps the bitmaps.
	 */
	private boolean paused = false;
	
	/**
	 * One listener is reused for every full-image download. Its loading flag lets only one
	 * download run at a time, so taps made while one is in flight are dropped.
	 */
	private final StampBigImageDownloadListener extraListener = new StampBigImageDownloadListener(); 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_stamp_shop_grid_layout);
		
		initView();
		
		// The launching Intent must carry this extra: if it is missing, getParcelableExtra returns
		// null and the next call throws.
		shopListParam = getIntent().getParcelableExtra("shopListParam");
		shopListParam.loadStoreInfo(this);

		nClickAreaCode = "cmr_stc";
		dateTimePicker = new DateTimePicker(this, shopListParam.getDecoEditType(), AREA_CODE_DSP);
		
		// Store mode uses the downloader registered under a fixed bean name, and every other mode
		// uses the remote stamp thumbnail downloader. It must be set before the adapters are built
		// because they receive it.
		remoteImageDownloader = EditImageDownloader.getDownloader(shopListParam.isStore()?
				"noResourceSmallImageDownloader" :
				ResourceType.STAMP.getThumbImageDownloaderName(ResourceType.LocationType.REMOTE));
			
		// History needs section metadata loaded first, so it has its own init path. Every other
		// category builds a shop or plain adapter directly.
		if (shopListParam.isHistoryCategory()) {
			initHistoryGridAdapter();
		} else {
			initStampShopListAdapter();
		}
			
		// The grid is built once from current data, then rebuilt from scratch after promotion info
		// is updated. onException does nothing, so on failure the first adapter stays in place.
		if (shopListParam.isUpdatePromotionInfo()) {
			PromotionUpdateHelper.update(shopListParam, new OnLoadListener() {
				
				@Override
				public void onException(Exception e) {
				}
				
				@Override
				public void onDataLoaded() {
					
					if (shopListParam.isHistoryCategory()) {
						initHistoryGridAdapter();
					} else {
						initStampShopListAdapter();
					}
				}
				
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		// initExternalShopHeaderView downloads the store logo into this view, so its bitmap is
		// released before teardown.
		ImageView logoView = (ImageView) findViewById(R.id.stamp_store_logo);
		ImageCacheHelper.releaseBitmapInImageView(logoView);
		super.onDestroy();
	}
	
	private void initHistoryGridAdapter() {
		// The adapter and popup handler both need the loaded section map, so they are created only
		// inside the load callback; until then adapter stays null and null checks elsewhere skip
		// work.
		final GenericSectionDBUtil genericSectionDBUtil = new GenericSectionDBUtil();
		genericSectionDBUtil.load(new GenericSectionDBUtil.OnGenericSectionLoadListener() {
			
			@Override
			public void onDataLoaded() {
				Map<Long, GenericSectionMeta> genericSectionMap = genericSectionDBUtil.getMap();
				adapter = new StampShopHistoryListAdapter(StampShopListActivity.this, shopListParam, 
						genericSectionMap, remoteImageDownloader, 
						longClickListener);
				popupHandler = new StampSectionPopupHandler(StampShopListActivity.this, shopListParam, adapter, listView, genericSectionDBUtil);
				// makeOverallList reports back through a listener, and the list view gets the
				// adapter only in onFinish, after the rows exist.
				adapter.makeOverallList(new StampShopListAdapter.OnMakeOverallListListener() {
    				
    				@Override
    				public void onFinish() {
    					
    					initListView();
    				}
    			});
			}
		});
	}

	/**
	 * Set by onDataLoaded when data arrives before an adapter exists. Only
	 * initStampShopListAdapter consumes it, refreshing and rebuilding the list once more and then
	 * clearing it.
	 */
	private boolean reserveReload = false;
	private void initStampShopListAdapter() {
		// Shop categories get the paid adapter. Other categories get the plain adapter, whose
		// restore button forwards to the hosting tab activity.
		if (shopListParam.isShopCategory()) {
			adapter = new StampShopPaidListAdapter(this, shopListParam, remoteImageDownloader);
		} else {
			adapter = new StampShopListAdapter(this, shopListParam, remoteImageDownloader);
			adapter.setOnRestoreClickListener(onRestoreButtonClickListener);
		}
		// Outside history there is no section DB util, so null is passed.
		popupHandler = new StampSectionPopupHandler(StampShopListActivity.this, shopListParam, adapter, listView, null);
		
		adapter.refreshList();
		adapter.makeOverallList(new StampShopListAdapter.OnMakeOverallListListener() {
			
			@Override
			public void onFinish() {

				initListView();
			}
		});
		if(reserveReload){
			reserveReload = false;
			adapter.refreshList();
			updateAdapter();
		}
	}
	
	private void initExternalShopHeaderView() {
		// onResume calls this every time and onDataLoaded calls it again after store info arrives,
		// so each step here must be safe to repeat.
		if(shopListParam.isStore()){ // 외부에서 진입한 케이스
			// header 설정
			View layout = findViewById(R.id.stamp_store_header); 

			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The header click goes to a listener looked up in the bean container; if none
					// is registered, the click does nothing.
					CommonTitleHelper.OnClickContainerHeaderListener l = BeanContainerImpl.instance().getNullableBean(CommonTitleHelper.OnClickContainerHeaderListener.class);
					if(l!=null){
						l.onClickContainerHeader();
					}
				}
			});
			layout.setVisibility(View.VISIBLE);
			
			// The gradient colours come from the loaded store info. While they are absent the
			// loading title stays visible, and onDataLoaded hides it once data arrives.
			int[] color = shopListParam.getHeaderGradientColor();
			if(color != null) {
				loadingTitle.setVisibility(View.GONE);
				GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, color);
				layout.setBackgroundDrawable(gd);
			} else {
				loadingTitle.setVisibility(View.VISIBLE);
			}
			
			// Logo
			ImageView logoView = (ImageView) layout.findViewById(R.id.stamp_store_logo);
			remoteImageDownloader.download(shopListParam.getStoreLogoUrl(), logoView);
		}
	}

	/**
	 * Runs only after the adapter has built its row list, so getCount below reflects the real
	 * rows.
	 */
	private void initListView() {
		
		listView.setAdapter(adapter);
		listView.setOnScrollListener(onScrollListener);
		
		int gridHeight = shopListParam.getGridHeight();
		// The grid height is fixed from the param rather than left to the layout.
		listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, gridHeight));
		TabScrollPosition scrollPosition = shopListParam.getTabScrollPosition();
		
		// In the ALWAYS_TOP case the list jumps to the first row and no background download is
		// scheduled here. NULL_SECTION_ID restores the index and offset saved by savePosition. Any
		// other id scrolls to that section through updatePosition.
		if (scrollPosition.sectionId == TabScrollPosition.ALWAYS_TOP) {
			listView.setSelectionFromTop(0, 0);
		} else {
			if (scrollPosition.sectionId == TabScrollPosition.NULL_SECTION_ID) {
				int[] gridPosition = shopListParam.getSelectionFromTop();
				// A saved index past the end is ignored. For example, a saved row of 40 with only
				// 30 rows leaves the list where it is.
				if (gridPosition[0] < adapter.getCount()) {
					listView.setSelectionFromTop(gridPosition[0], gridPosition[1]);
				}
			} else {
				updatePosition(scrollPosition);	
			}
		
			// The 100 ms delay gives the list time to lay out children. runBackgroundDownload
			// reads them through getChildAt and does nothing if none exist yet.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					//로드 되고 나서 보이는 영역의 스탬프를 background로 미리 다운로드 받아놓는다.
					runBackgroundDownload();
				}
			}, 100);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// While hidden, the memory-over listener is removed and error toasts are cleared. onResume
		// enables the toasts again.
		container.clearBean(OnMemoryCapacityOverListener.class);
		container.getBean(OnDownloadExceptionListenerImpl.class).clear();

		if (adapter != null) {
			savePosition();
			
			// When just one section is flagged, the adapter's disable set is cut down to that
			// section's meta before new marks are disabled. The flag is then cleared, so the next
			// pause takes the general path.
			if (hasDisableJustOneSectionMeta()) {
				adapter.getDisableNewMarkSet().clear();
				adapter.addDisableNewMark(sectionMeta);
				
				adapter.disableNewMark(NewMarkType.STAMP);
				clearDisableJustOneSectionMeta();
			} else {
				adapter.disableNewMark(NewMarkType.STAMP);
			}
			historyNewmarkDisable();
			popupHandler.dismissPopup();
		}
		
		// The parent is the hosting tab activity, or null when this screen runs on its own. The
		// parent refreshes its top new mark after this list changed marks.
		ShopTabActivity parent = (ShopTabActivity)this.getParent();
		if(parent != null){ //Shop Tab을 통해 진입한 경우
			parent.updateTopGnbNewMark();
		}
		
		// Release is delayed and happens only if the activity is still paused, so a quick return
		// does not force every thumbnail to reload.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (paused) {
					releaseBitmap();
				}
			}
		}, 600);
		
		// Set after posting; the runnable runs later on the main thread and sees this value, or
		// the false set by an intervening onResume.
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		CommonTitleHelper.initHeaderListenerForContainedActivity(this, listView);

		initExternalShopHeaderView();
		historyNewmarkRefresh();
		container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(this);
		
		// This only calls notifyDataSetChanged, so rows rebind and download images again after
		// releaseBitmap emptied them.
		restoreBitmap();
		// A category view log is sent on every resume, not only on creation.
		AppServerLogHelper.getInstance().sendLog(AppServerLogHelper.LogType.SECTION_CATEGORY_VIEW, shopListParam.getCategoryId(), getResourceType());	
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				//로드 되고 나서 보이는 영역의 스탬프를 background로 미리 다운로드 받아놓는다.
				runBackgroundDownload();
			}
		}, 100);
		
		paused = false;
	}

	@Override
	public void onBackPressed() {

		NStatHelper.sendEvent(
				shopListParam.getDecoEditType(),
				nClickAreaCode,
				"closebutton");

		// A cancel result is set before super finishes the activity, so the caller still receives
		// the category ids.
		onSelectStampCancel();
		historyNewmarkDisable();
		
		super.onBackPressed();
	}
	
	public void restoreBitmap() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	public void releaseBitmap() {
		if (adapter != null) {
			// Pending thumbnail downloads are cancelled first. Then the bitmaps in both view sets,
			// the big preview and the date stamp view are released.
			for (ImageView iv : adapter.imageViewSet) {
				remoteImageDownloader.cancelDownload(iv);
			}
			
			ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSet);
			ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSetForPreload);
			ImageCacheHelper.releaseBitmapInImageView(bigImageView);
			ImageCacheHelper.releaseBitmapInImageView(dateStampImageView);
		}
	}

	private void initView() {
		loadingTitle = findViewById(R.id.loading_title);
		bigImageView = (ImageView) findViewById(R.id.preload_big_image);
		dateStampImageView = (ImageView) findViewById(R.id.date_stamp_image);
		listView = (ListView) findViewById(R.id.stamp_grid);
	}

	public void onClickItem(View v) {

		// Taps on an icon without a safe-bitmap tag are ignored.
		if (v.getTag(R.id.safe_bitmap_tag) == null) {
			return;
		}

		// Without a hosting tab activity (a store list) the list's own tab param decides, by the
		// same HOME rule.
		ShopTabActivity parent = (ShopTabActivity)this.getParent();
		if (parent == null ? shopListParam.getShopTabParam().tabGroupStrategy == ShopTabGroupStrategy.HOME
				: parent.unableToSelectStamp()) {
			onSelectStampForNotSupportedLiveMode();
			return;
		}

		// The tapped icon sits three levels below the row view that carries the ViewHolder tag, so
		// this chain depends on the row layout's nesting.
		View listItemView = (View)v.getParent().getParent().getParent();
		StampShopListAdapter.ViewHolder holder = (StampShopListAdapter.ViewHolder) listItemView.getTag();
		if(!validateHolder(holder)){
			return;
		}
		
		// holder.position indexes gridRowItemList. Only these four row types are selectable, and
		// any other type, such as a separator, returns here.
		StampShopListAdapter.GridRowItem rowItem = adapter.gridRowItemList.get(holder.position);
		if (rowItem.type != StampShopListAdapter.GridRowType.STAMP &&
			rowItem.type != StampShopListAdapter.GridRowType.PHOTO_STAMP &&
			rowItem.type != StampShopListAdapter.GridRowType.PHOTO_STAMP_EXTERNAL &&
			rowItem.type != StampShopListAdapter.GridRowType.DRAW_STAMP) {
			return;
		}
		
		// The stamp is null when the view matches no icon slot, and then nothing happens.
		Stamp stamp = getStampInHolder(v, holder);
		if(stamp != null){
			branchOnSelectStamp(rowItem, stamp);
		}
	}

	private void branchOnSelectStamp(StampShopListAdapter.GridRowItem rowItem, Stamp stamp) {
		// Each selectable row type has its own path. The external photo path first copies the
		// row's genericId into sectionId, so the saved history and the result carry that section.
		if (rowItem.type == StampShopListAdapter.GridRowType.STAMP) {
			onSelectStamp(stamp);
		} else if (rowItem.type == StampShopListAdapter.GridRowType.PHOTO_STAMP) {
			onSelectPhotoStamp(stamp, HistoryType.MYSTAMP_PHOTO);
		} else if (rowItem.type == StampShopListAdapter.GridRowType.PHOTO_STAMP_EXTERNAL) {
			stamp.sectionId = rowItem.genericId;
			onSelectExternalPhotoStamp(stamp, rowItem);
		} else if (rowItem.type == StampShopListAdapter.GridRowType.DRAW_STAMP) {
			onSelectDrawStamp(stamp);
		} else {
			LOG.warn("STAMP, PHOTO_STAMP, DRAW_STAMP 외에 다른타입은 올 수 없음.");
		}
	}

	private boolean validateHolder(StampShopListAdapter.ViewHolder holder) {
		// A valid holder needs both parallel arrays; getStampInHolder indexes stampArray with the
		// slot found in imgIcon.
		return holder != null && holder.imgIcon != null && holder.stampArray != null;
	}

	private void onSelectStampForNotSupportedLiveMode() {
		new CustomAlertDialog.Builder(this)
		.contentText(R.string.select_stamp_on_shop_only)
		.positiveText(R.string.setting_save_cannot_find_confirm)
		.show();
	}
	
	private Stamp getStampInHolder(View v, StampShopListAdapter.ViewHolder holder) {
		Stamp stamp = null;
		// Views are matched by identity. For example, tapping the third icon in a row returns
		// stampArray[2].
		for (int i=0; i<holder.imgIcon.length; i++) {
			if (v == holder.imgIcon[i]) {
				stamp = holder.stampArray[i];
				break;
			}
		}
		return stamp;
	}
	
	@Override
	public ResourceType getResourceType() {
		return ResourceType.STAMP;
	}

	private void onSelectStamp(final Stamp stamp) {
	
		// MANUAL stamps return at once without downloading. All others need the full image before
		// they can be returned.
		if (stamp.getDownloadType() == DownloadType.MANUAL) {
			onSelectManualStamp(stamp);
		} else {
			NStatHelper.sendEvent(
					shopListParam.getDecoEditType(),
					nClickAreaCode,
					"select",
					stamp.id);
			
			String imageUrl = stamp.getImageUrl();
			AssertException.assertNotNull(imageUrl);
			
			ImageDownloader bigImageDownloader = getResourceType().getOrigImageDownloader(ResourceType.LocationType.REMOTE);

			// While a download is in flight, this tap is dropped. The flag is cleared in
			// onLoadCompleted, whether the download succeeded or failed.
			if (extraListener.loading.get() == false) {
				container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(this);
				
				// The shared listener bean of the original-image downloader gets extraListener
				// attached for bigImageView, so completion comes back here.
				ImageDownloaderListenerWithFileCache downloaderListener =
						container.getBean("stampOrigImageDownloaderListener",
										  ImageDownloaderListenerWithFileCache.class);
				
				// The stamp is stored before loading is set and before the download starts,
				// because onLoadCompleted reads it.
				extraListener.stamp = stamp;
				extraListener.loading.set(true);
				downloaderListener.setExtraListener(bigImageView, extraListener);
				bigImageDownloader.download(imageUrl, bigImageView);
			}
		}
	}
	
	private void onSelectManualStamp(Stamp stamp) {
		NStatHelper.sendEvent(
				shopListParam.getDecoEditType(),
				nClickAreaCode,
				"select",
				stamp.id);
		
		// History is saved before the result is set and the activity finishes.
		StampShopHelper.saveStampSelectionHistory(getStampParam(HistoryType.STAMP, stamp, null));
		
		setActivityResult(stamp, false);
		finish();
	}
	
	private void onSelectExternalPhotoStamp(final Stamp stamp, final StampShopListAdapter.GridRowItem rowItem) {
		// Only the bitmap's dimensions are needed, so it is released right after they are copied.
		// A null bitmap leaves the stamp's size unchanged, and selection still proceeds.
		MyStampHelper.getBitmapAsync(this, stamp.id, false, new MyStampHelper.OnMyStampBitmapLoadListener() {

			@Override
			public void onBitmapLoaded(SafeBitmap myStampBitmap) {
				if (myStampBitmap != null) {
					stamp.setImageSize(myStampBitmap.getWidth(), myStampBitmap.getHeight());
					myStampBitmap.release();
				}
				
				StampShopHelper.saveStampSelectionHistory(getStampParam(rowItem.historyType, stamp, rowItem.sectionTitle));

                // gdid is set after history is saved and before the result is built, so the
                // returned stamp carries it.
                stamp.gdid = PhotoStampRegister.getNstatGdidOnPaste(rowItem.historyType,stamp.packageName);
				setActivityResult(stamp, true);
				finish();
			}

			@Override
			public boolean isShowingProgress() {
				return true;
			}
		});
	}

	private void onSelectPhotoStamp(final Stamp stamp, final HistoryType historyType) {
		// Same flow as the external path, but with the history type fixed by the caller and no
		// section title.
		MyStampHelper.getBitmapAsync(this, stamp.id, false, new MyStampHelper.OnMyStampBitmapLoadListener() {

			@Override
			public void onBitmapLoaded(SafeBitmap myStampBitmap) {
				if (myStampBitmap != null) {
					stamp.setImageSize(myStampBitmap.getWidth(), myStampBitmap.getHeight());
					myStampBitmap.release();
				}
				
				StampShopHelper.saveStampSelectionHistory(getStampParam(historyType, stamp, null));
				
				setActivityResult(stamp, true);
				finish();
			}

			@Override
			public boolean isShowingProgress() {
				return true;
			}
		});
	}
	
	private void onSelectDrawStamp(final Stamp stamp) {
		// Drawn stamps also get their scale reset to 1.0 when the bitmap loads.
		MyStampHelper.getBitmapAsync(this, stamp.id, false, new MyStampHelper.OnMyStampBitmapLoadListener() {

			@Override
			public void onBitmapLoaded(SafeBitmap drawStampBitmap) {
				if (drawStampBitmap != null) {
					stamp.setImageSize(drawStampBitmap.getWidth(), drawStampBitmap.getHeight());
					stamp.setScale(1.0f);
					drawStampBitmap.release();
				}
				
				StampShopHelper.saveStampSelectionHistory(getStampParam(HistoryType.MYSTAMP_BRUSH, stamp, null));
				
				setActivityResult(stamp, true);
				finish();
			}

			@Override
			public boolean isShowingProgress() {
				return true;
			}
		});
	}
	
	private void setBigImgProgressBarVisibility(boolean isShowing) {

		View bigProgress = findViewById(R.id.big_image_loading_progress);

		// The one progress view is shared by the big-image download, the date stamp render and
		// store reloads.
		bigProgress.setVisibility(isShowing ? View.VISIBLE : View.GONE);
	}
	
	private void setActivityResult(Stamp stamp, boolean isPhotoStamp) {
		// The result Intent is built once. It is pushed to the selection holder when the tab param
		// asks for it, then set on this activity when standalone or on the parent tab activity
		// when hosted.
		Intent intent = new Intent();
		intent.putExtra("shopType", ShopType.STAMP);
		intent.putExtra("selectedStamp", (Parcelable) stamp);
		intent.putExtra("selectedPhotoStamp", isPhotoStamp);
		intent.putExtra("lastSelectedStampCategoryId", shopListParam.getCategoryId());
		
		setActivityResultForPick(stamp, intent);
		if(shopListParam.getShopTabParam().needToPushResult()) {
			ShopSelectionResultHolder.INSTANCE.pushResult(intent, getResourceType());
		}
		
		if (getParent() == null) {
			LOG.debug("== setActivityResult RESULT_OK : " + intent);
			
			// Standalone runs report the PAID frame category. Hosted runs report the parent's last
			// frame category instead.
			intent.putExtra("lastSelectedFrameCategoryId", FrameTabType.PAID.getCategoryId());
			setResult(RESULT_OK, intent);
		} else {
			LOG.debug("== Parent().setActivityResult RESULT_OK : " + intent);
			
			ShopTabActivity parent = (ShopTabActivity)getParent();
			
			intent.putExtra("lastSelectedFrameCategoryId", parent.getLastFrameCategoryId());
			parent.setResult(RESULT_OK, intent);
		}
	}
	
	private void setActivityResultForPick(Stamp stamp, Intent intent) {
		// Index 0 of the returned array is sent as the original image path and index 1 as the
		// thumbnail path.
		String[] pathArray = EditImageDownloader.getStampImageFilePath(stamp);
		intent.putExtra("selectedStampOriginalPath", pathArray[0]);
		intent.putExtra("selectedStampThumbPath", pathArray[1]);
		intent.putExtra("selectedStampCategory", StoreHelper.getCategoryIdByStamp(stamp));
	}
	
	private void onSelectStampCancel() {
		// Does nothing while the adapter is still null, so a back press during the first load sets
		// no cancel result here.
		if (adapter != null) {
			Intent intent = new Intent();
			intent.putExtra("shopType", ShopType.STAMP);
			intent.putExtra("lastSelectedStampCategoryId", shopListParam.getCategoryId());
			
			adapter.disableNewMark(NewMarkType.STAMP);

			if (getParent() == null) {
				LOG.debug("== setActivityResult RESULT_CANCELED : " + intent);
				
				intent.putExtra("lastSelectedFrameCategoryId", FrameTabType.PAID.getCategoryId());
				setResult(RESULT_CANCELED, intent);
			} else {
				LOG.debug("== Parent().setActivityResult RESULT_CANCELED : " + intent);
				
				ShopTabActivity parent = (ShopTabActivity)getParent();
				
				intent.putExtra("lastSelectedFrameCategoryId", parent.getLastFrameCategoryId());
				parent.setResult(RESULT_CANCELED, intent);
			}
		}
	}
	
	private void historyNewmarkDisable(){
		// Only history categories keep history new marks, so other categories skip these two
		// calls.
		if(adapter != null && shopListParam.isHistoryCategory()){
			adapter.disableHistoryNewmark();
		}
	}
	
	private void historyNewmarkRefresh(){
		if(adapter != null && shopListParam.isHistoryCategory()){
			// The history rows are rebuilt on each resume and only redrawn once the rebuild
			// finishes.
			adapter.makeOverallList(new StampShopListAdapter.OnMakeOverallListListener() {
    				
				@Override
				public void onFinish() {
					
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Background downloads start only when scrolling stops, not on every scroll frame.
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				runBackgroundDownload();
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
	
	
	/**
	 * Rows from the first child's position through the visible child count are scanned. For
	 * example, if the first child holds row 12 and 6 children are attached, rows 12 to 17 are
	 * checked. The scan stops early at the end of the list and collects stamps only from STAMP and
	 * GOODS rows. The whole collected list is then passed to the scheduler as the range 0 to its
	 * size.
	 */
	private void runBackgroundDownload(){
		View view = listView.getChildAt(0);
		if(view != null){
			StampShopListAdapter.ViewHolder holder = (StampShopListAdapter.ViewHolder)view.getTag();
			if(holder != null){
				ArrayList<Stamp> downloadList = new ArrayList<Stamp>();
				
				int position = holder.position;
				int end = position + listView.getChildCount();
				
				while(position < end){
					if(adapter.gridRowItemList.size() <= position){ //목록 범위를 벗어나면 중단
						break;
					}
					StampShopListAdapter.GridRowItem item = adapter.gridRowItemList.get(position);
					if(!isBackgroundDownloadableRow(item)){ //다운로드 되야할 영역이 아니면  skip
						position ++;
						continue;
					}
					
					List<Stamp> list = item.stampList;
					
					if(list != null){
						downloadList.addAll(list);
					}
					
					position++;
				}
				
				BackgroundScheduler.reserveBackgroundOnUiThread(downloadList, 0, downloadList.size());
			}
		}
	}
	
	private boolean isBackgroundDownloadableRow(StampShopListAdapter.GridRowItem item) {
		return item.type == StampShopListAdapter.GridRowType.STAMP || item.type == StampShopListAdapter.GridRowType.GOODS;
	}
	
	private void savePosition() {
		ShopTabParam shopTabParam = shopListParam.getShopTabParam();
		// HOME tab lists never save a position. Otherwise the first visible index is stored with
		// its top offset, which is negative when that row is partly scrolled off, or -1 when no
		// child is attached.
		if (shopTabParam.tabGroupStrategy != ShopTabGroupStrategy.HOME) {
			int gridIndex = listView.getFirstVisiblePosition();
			int gridYPosition = -1;
			View firstView = listView.getChildAt(0);
			if (firstView != null) {
				gridYPosition = firstView.getTop();
			}
			shopListParam.setSelectionFromTop(gridIndex, gridYPosition);
		}
	}
	
	@Override
	ItemPositionAware getItemPositionAware() {
		// Returns null until an adapter has been built.
		return adapter;
	}
	
	@Override
	int getSeparatorTopPadding(TabScrollPosition scrollPosition) {
		// A separator in the PAID category gets no top padding. Every other category uses the grid
		// separator dimension.
		return StampTabType.PAID.getCategoryId().equals(scrollPosition.stampCategoryId)?
				0 : getResources().getDimensionPixelSize(R.dimen.grid_separator_top_padding);
	}


	/**
	 * Its fields are written by onSelectStamp, and its callbacks drive the big-image progress bar
	 * and the final selection.
	 */
	private class StampBigImageDownloadListener implements ImageDownloaderSimpleListener.OnLoadCompletedListener {
		public Stamp stamp;
		public AtomicBoolean loading = new AtomicBoolean(false);
		
		@Override
		public void onBeginOfTask() {
		}

		@Override
		public void onPreReserved(boolean isFileCacheReady) {
			// The progress bar is shown only when the image must be fetched because it is not
			// ready in the file cache.
			if (!isFileCacheReady) {
				setBigImgProgressBarVisibility(true); 	
			}
		}

		@Override
		public void onLoadCompleted(boolean result, SafeBitmap safeBitmap) {
			AssertException.assertNotNull(stamp);

			setBigImgProgressBarVisibility(false);
			
			// Cleared before the result is checked, so after a failed download the next tap can
			// start a new one; a failure only hides the progress bar.
			loading.set(false);
			
			if (result) {
				// Date and time stamps need user input first. Cancelling the picker leaves this
				// screen open, and confirming continues in onDateTimePickerOkBtnClick.
				if (stamp.isDateStamp()) {
					dateTimePicker.showDatePickerDialog(new DateTimePicker.OnDateTimeSetCompletedListener() {
						@Override
						public void onSetCompleted(DateTimeProperties properties) {
							onDateTimePickerOkBtnClick(stamp, properties);
						}
						@Override
						public void onCancel() {
						}
					});
				} else if (stamp.isTimeStamp()) {
					dateTimePicker.showTimePickerDialog(new DateTimePicker.OnDateTimeSetCompletedListener() {
						@Override
						public void onSetCompleted(DateTimeProperties properties) {
							onDateTimePickerOkBtnClick(stamp, properties);
						}
						@Override
						public void onCancel() {
						}
					}, stamp.is24Hour());
				} else {
					StampShopHelper.saveStampSelectionHistory(getStampParam(HistoryType.STAMP, stamp, null));
					
					setActivityResult(stamp, false);
					// The stamp is cleared once its result is set, so this listener keeps no stamp
					// after finishing.
					stamp = null;
					finish();
				}
			}
		}
	}
	
	private void onDateTimePickerOkBtnClick(final Stamp stamp, DateTimeProperties properties) {
		BeanContainer container = BeanContainerImpl.instance();
		final ImageDownloaderSimpleListener autoDownloaderListener =
				container.getBean("stampOrigImageDownloaderListener",
								  ImageDownloaderSimpleListener.class);
	    ImageDownloaderSimpleListener manualDownloaderListener =
	    		container.getBean("cameraImageDownloaderListener",
								  ImageDownloaderSimpleListener.class);
	    // MANUAL stamps report through the camera listener bean and all others through the
	    // original-image listener. The chosen listener is attached to dateStampImageView before
	    // make is called at the end.
	    ImageDownloaderSimpleListener downloaderListener = stamp.getDownloadType() == DownloadType.MANUAL?
	    		manualDownloaderListener : autoDownloaderListener;
	    downloaderListener.setExtraListener(dateStampImageView,
	        	new ImageDownloaderSimpleListener.OnLoadCompletedListener() {
	        	
        		@Override
        		public void onBeginOfTask() {

        			// The progress bar shows only when the stamp image or any of its font files is
        			// missing from the file cache. The change is posted to the view so it runs on
        			// the UI thread.
        			boolean exist = existDateStampImagesInFileCacher(stamp);
        			if (!exist) {
        				dateStampImageView.post(new Runnable() {
							public void run() {
								setBigImgProgressBarVisibility(true);
							}
        				});
        			}
        		}
        		
        		@Override
        		public void onPreReserved(boolean isFileCacheReady) {
        		}
        			
        		@Override
        		public void onLoadCompleted(boolean result, SafeBitmap safeBitmap) {
    
        			// A failed render shows a temporary-error toast and leaves this screen open.
        			if (!result) {

        				setBigImgProgressBarVisibility(false);

        				CustomToastHelper.showWarn(StampShopListActivity.this, R.string.exception_temporal_toast);
        			}

        			else {
        				
        				MyStampHelper.addSafeBitmapToMemoryCache(safeBitmap);

        				// The returned stamp keeps the original's ids, scale, type and download
        				// type, but takes its size from the rendered bitmap. For example, a
        				// 300x120 render gives a 300x120 stamp.
        				final Stamp dateStamp = new Stamp(stamp.sectionId, stamp.id,
						  		  				          safeBitmap.getWidth(),
						  		  				          safeBitmap.getHeight(),
						  		  				          stamp.getEffectiveScale(),  // scale을 stamp의 정보를 그대로 따른다. 
						  		  				          stamp.stampType,
						  		  				          stamp.getDownloadType());

        				// The stamp points at the rendered bitmap's uri and is marked not
        				// downloadable, since there is nothing remote to fetch for it.
        				dateStamp.imageUri = safeBitmap.uri;
        				dateStamp.isDownloadableItem = false;

        				setBigImgProgressBarVisibility(true);
        				
        				MyStampHelper.MyStampParam param = new MyStampHelper.MyStampParam.Builder(HistoryType.MYSTAMP_DATE)
										              .setSafeBitmap(safeBitmap)
										              .setScale(stamp.getEffectiveScale())  // scale을 stamp의 정보를 그대로 따른다.
										              .build();
        				
        				// The save result is not checked. In both cases the view's bitmap is
        				// released, the result is set and the activity finishes.
        				MyStampHelper.save(param, new MyStampHelper.OnMyStampSaveCompletedListener() {
							
							@Override
							public void onSaveCompleted(boolean result) {

								ImageCacheHelper.releaseBitmapInImageView(dateStampImageView);
								setActivityResult(dateStamp, false);
								setBigImgProgressBarVisibility(false);
								finish();
							}
						});
        				
        				// The original stamp's history is saved right after the save starts,
        				// without waiting for it to complete.
        				StampShopHelper.saveStampSelectionHistory(getStampParam(HistoryType.STAMP, stamp, null));
        			}
        	    }
        });
	    
	    new DateTimeStampMaker().make(dateStampImageView, stamp, properties);
	}

	
	private MyStampHelper.MyStampParam getStampParam(HistoryType history, Stamp stamp, String sectionTitle) {
		// The scale and section id always come from the stamp. The section title and package name
		// are added only when they are not null.
		MyStampHelper.MyStampParam param = new MyStampHelper.MyStampParam.Builder(history, stamp.id)
				.setScale(stamp.getEffectiveScale())  // scale을 stamp의 정보를 그대로 따른다.
				.setSectionId(stamp.sectionId)
				.build();
		
		if(sectionTitle != null){
			param.setSectionTitle(sectionTitle);
		}
		
		if (stamp.packageName != null) {
			param.setPackageName(stamp.packageName);
		}
				
		return param;
	}


	private boolean existDateStampImagesInFileCacher(Stamp stamp) {

		// Checks the stamp image plus every font url listed in its details, and returns false at
		// the first file missing. For example, a cached image with one of two fonts missing gives
		// false.
		List<String> urlList = new ArrayList<String>();

		urlList.add(stamp.getImageUrl());
		urlList.addAll(DateTimeStampMaker.getFontUrlList(stamp.details));
		
		ImageFileCacher imageFileCacher = getResourceType().getImageFileCacher(stamp.getDownloadType());
		boolean exist = true;
		
		for (String url : urlList) {
			if (!imageFileCacher.existsAsFile(url)) {
				exist = false;
				break;
			}
		}
		
		return exist;
	}

	@Override
	public void onClickFadeOutBtn(View v) {
		// The fade-out button unfolds the popup with false passed; the fold button below passes
		// true.
		popupHandler.onClickPopupUnFoldBtn(v, false);
	}
	
	@Override
	public void onClickPopupBtn(View v) {
		popupHandler.onClickPopupBtn(v);
	}

	@Override
	public void onClickPopupFoldUnFoldBtn(View v) {
		// A selected button means the popup is folded and gets unfolded; otherwise it is folded.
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
	
	private void onLongClickStamp(final Stamp stamp, final StampShopListAdapter.GridRowItem rowItem) {

		// Separators never offer deletion. Photo and external photo rows use the stamp-history
		// message, and the rest use the general history message.
		if(rowItem.type == StampShopListAdapter.GridRowType.SEPARATOR) { //구분선에 대해서는 반응하지 않음.
			return;
		}
		int msgId = R.string.delete_history_msg;
		if(rowItem.type == StampShopListAdapter.GridRowType.PHOTO_STAMP){
			msgId = R.string.delete_stamp_history_msg;
		} else if(rowItem.type == StampShopListAdapter.GridRowType.PHOTO_STAMP_EXTERNAL){
			msgId = R.string.delete_stamp_history_msg;
		} else if(rowItem.type == StampShopListAdapter.GridRowType.DRAW_STAMP){
			msgId = R.string.delete_history_msg;
		}
		
		new CustomAlertDialog.Builder(this)
			.contentText(msgId)
			.positiveText(R.string.alert_delete_history_msg_positive)
	  		.positiveStyle(StyleGuide.RED)
	  		.positiveListener(new DialogInterface.OnClickListener() {
	  			
	  			@Override
	  			public void onClick(DialogInterface dialog, int which) {

    				// Each type deletes its history and then removes the stamp from the adapter.
    				// External photos first get sectionId set to the row's genericId before
    				// removal. Plain stamps go through deleteNormalStampHistory with the adapter.
    				if(rowItem.type == StampShopListAdapter.GridRowType.PHOTO_STAMP){
    					MyStampHelper.deleteHistory(rowItem.historyType, stamp, false);
    					adapter.remove(stamp, HistoryType.MYSTAMP_PHOTO);
    				} else if(rowItem.type == StampShopListAdapter.GridRowType.DRAW_STAMP){
    					MyStampHelper.deleteHistory(rowItem.historyType, stamp, false);
    					adapter.remove(stamp, HistoryType.MYSTAMP_BRUSH);
    				} else if(rowItem.type == StampShopListAdapter.GridRowType.PHOTO_STAMP_EXTERNAL){
    					MyStampHelper.deleteHistory(rowItem.historyType, stamp, false);
    					stamp.sectionId = rowItem.genericId;
    					adapter.remove(stamp, rowItem.historyType);
    				}else{
    					StampShopHelper.deleteNormalStampHistory(stamp, adapter);
    				}
	  			}
	  		})
	  		.negativeText(R.string.alert_common_cancel)
	  		.show();
	}
	
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Only history lists react. Returning true in every case consumes the long press, so
			// no normal click follows it.
			if (shopListParam.isHistoryCategory()) {
				
				if (v.getTag(R.id.safe_bitmap_tag) == null) {
					return true;
				}
				
				View listItemView = (View)v.getParent().getParent().getParent();
				StampShopListAdapter.ViewHolder holder = (StampShopListAdapter.ViewHolder) listItemView.getTag();
				if(validateHolder(holder)){
					Stamp stamp = getStampInHolder(v, holder);
					StampShopListAdapter.GridRowItem rowItem = adapter.gridRowItemList.get(holder.position);
					onLongClickStamp(stamp, rowItem);
				}
			}
			return true;
		}
		
	};

	@Override
	public void onDataLoaded(){

		// The update is posted to the UI thread because the views and adapter are touched.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingTitle.setVisibility(View.GONE);
				setBigImgProgressBarVisibility(false);
				// Data can arrive before any adapter exists. Setting the flag defers the reload to
				// initStampShopListAdapter.
				if (adapter == null){
					reserveReload = true;
				}else{
					adapter.refreshList();
					updateAdapter();
					initExternalShopHeaderView();
				}
			}
		});
		
	}

	private void updateAdapter() {
		if (adapter != null){
			// Rows are rebuilt asynchronously, and the list redraws only when the rebuild
			// finishes.
			adapter.makeOverallList(new StampShopListAdapter.OnMakeOverallListListener() {
    				
				@Override
				public void onFinish() {
					
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onException(Exception e) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On a load failure the list is still rebuilt from whatever data is held, and the
				// progress bar is hidden.
				if (adapter != null) {
					adapter.refreshList();
					setBigImgProgressBarVisibility(false);
					updateAdapter();
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If the section detail screen reports a completed download, store mode passes the flag up
		// and finishes; tab mode switches to the PURCHASED tab.
		if (requestCode == AbstractShopSectionDetailActivity.REQ_CODE_SECTION_DETAIL && resultCode == RESULT_OK) {
			if (data != null) {
				boolean goPurchasedTab = data.getBooleanExtra(PARAM_SHOP_STAMP_DOWNLOAD_COMPLETE, false);
				if (goPurchasedTab) {
					if (shopListParam.isStore()) {
						data.putExtra(PARAM_SHOP_STAMP_DOWNLOAD_COMPLETE, goPurchasedTab);
						setResult(RESULT_OK, data);
						finish();
					} else {
						selectTab(StampTabType.PURCHASED);
					}
				}
			}
		} else if (requestCode == 1002) {
			// For this request, no data or a false flag means a plain refresh, and a true flag
			// switches to the PURCHASED tab.
			if (data == null) {
				refresh(false);
			} else {
				boolean success = data.getBooleanExtra(PARAM_SHOP_STAMP_DOWNLOAD_COMPLETE, false);
				if (success) {
					selectTab(StampTabType.PURCHASED);
				} else {
					refresh(false);
				}
			}
		}
	}
	
	private View.OnClickListener onRestoreButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			((ShopTabActivity)getParent()).onClickRestoreBtn(null);
		}
	};


	public void refresh(boolean force) {

		// Store mode reloads store info with the progress bar shown; onDataLoaded or onException
		// hides it again. Tab mode asks the parent to refresh its tabs.
		if (shopListParam.isStore()) {
			setBigImgProgressBarVisibility(true);
			shopListParam.loadStoreInfo(this);
		} else {
			refreshTabs(force, false);
		}
	}

	public void refreshTabs(boolean force, boolean forceScrollToTop) {
		// Standalone runs have no parent, so nothing is refreshed.
		final ShopTabActivity parentActivity = (ShopTabActivity)getParent();
		if(parentActivity!=null){
			parentActivity.refreshTabs(force);
		}
	}

	public void selectTab(StampTabType tab) {
		//Ext Shop => 탭 없음.
		if (!shopListParam.isStore()) {
			// Only a hosted list can switch tabs; standalone runs ignore the request.
			final ShopTabActivity parentActivity = (ShopTabActivity)getParent();
			if(parentActivity!=null){
				parentActivity.selectTab(tab);
			}
		}
	}

}
