/*
 * Hosts the home menu screen: a ViewPager of menu pages whose item taps open the camera, album,
 * collage, video, paint, shop, campaign or external-app flows. Controllers are built in
 * initControllers before initViews, because the pager adapter and the page listener use them. A
 * single clickable flag gates both the settings button and all touch dispatch. It is set false
 * whenever another screen is being started and set true again in onResume or in cancel callbacks,
 * so repeated taps during a transition are dropped. Shop, campaign and new-mark listeners feed
 * back into the adapter, which then redraws single menu items.
 */
package jp.quatenex.linecamera.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import it.sephiroth.android.library.widget.AdapterView;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;
import jp.quatenex.common.android.utils.attribute.PausedAware;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.LANHelper;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.CommonEventDispatcher;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.activity.param.CropParam;
import jp.quatenex.linecamera.android.activity.param.EditParam;
import jp.quatenex.linecamera.android.activity.param.ShopTabParam;
import jp.quatenex.linecamera.android.common.attribute.AlbumStartable;
import jp.quatenex.linecamera.android.common.attribute.CameraStartable;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;
import jp.quatenex.linecamera.android.common.controller.CampaignCtrl;
import jp.quatenex.linecamera.android.common.controller.ShopLoadCtrl;
import jp.quatenex.linecamera.android.common.controller.ShopNewmarkHelper;
import jp.quatenex.linecamera.android.common.controller.ShopThumbnailCtrl;
import jp.quatenex.linecamera.android.common.helper.AlbumToCropChannel;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.GlobalProfileHelper;
import jp.quatenex.linecamera.android.common.helper.NewMarkHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleGalleryStater;
import jp.quatenex.linecamera.android.common.home.HomeStyleApplier;
import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.common.model.SettingTypeForNewmark;
import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.GalleryPreference;
import jp.quatenex.linecamera.android.common.push.PushRegisterEx;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinController;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.crop.CropImageActivity;
import jp.quatenex.linecamera.android.edit.model.EditConst;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.edit.model.PhotoInputType;
import jp.quatenex.linecamera.android.edit.model.ShopTabGroupStrategy;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.edit.model.TabScrollPosition;
import jp.quatenex.linecamera.android.gallery.helper.ScrollPositionPreferencesHelper;
import jp.quatenex.linecamera.android.home.HomeAdapter;
import jp.quatenex.linecamera.android.home.HomePagerAdapter;
import jp.quatenex.linecamera.android.home.model.HomeMenu;
import jp.quatenex.linecamera.android.home.model.MenuType;
import jp.quatenex.linecamera.android.resource.service.ResourceCleanerService;
import jp.quatenex.linecamera.android.share.util.IntentStarter;
import jp.quatenex.linecamera.android.shooting.controller.SwipeAnimationCtrl;
import jp.quatenex.linecamera.android.shooting.controller.SwipeGestureDetector;
import jp.quatenex.linecamera.android.shooting.record.video.VideoCtrl;

public class HomeActivity extends BaseActivity implements AdapterView.OnItemClickListener, PausedAware, AlbumStartable,
		CameraStartable, ViewFindableById, CampaignCtrl.onCampaignChangedListener,
		ShopLoadCtrl.OnShopLoadCompletedListener, NewMarkHelper.OnNewMarkUpdated, HomeAdapter.OnHomeMenuReadyListener {

	public static final String AREA_CODE = "hom_mem";

	private static CommonEventDispatcher dispatcher = CommonEventDispatcher.instance();

	private static final String FOODIE_DOWNLOAD_URL = "https://PUBLISHER_ID.measurementapi.com/serve?action=click&publisher_id=PUBLISHER_ID&site_id=SITE_ID";

	/**
	 * True after the first onResume of this instance, so the resource cleaner runs once per
	 * creation rather than on every return to this screen.
	 */
	private boolean resumedOnceAfterCreated;

	private ViewPager pager;

	private HomePagerAdapter pagerAdapter;

	private CampaignCtrl campaignCtrl;

	private ShopThumbnailCtrl shopThumbnailCtrl;

	private ShopLoadCtrl shopLoadCtrl = ShopLoadCtrl.instance();

	private NewMarkHelper newMarkHelper = NewMarkHelper.instance();

	private SwipeAnimationCtrl swipeAnimationCtrl;

	private AlbumToCropChannel cropChannel;

	private HomeStyleApplier homeApplier;

	private SimpleGalleryStater simpleGalleryStater;

	private ShopNewmarkHelper shopNewmarkHelper = ShopNewmarkHelper.instance();

	private AppPreferenceAsyncImpl preference = AppPreferenceAsyncImpl.instance();

	private SwipeGestureDetector swipeGestureDetector;

	private ImageButton leftScroll;

	private ImageButton rightScroll;

	private ImageView skinImage;

	private ImageButton settingButton;

	private View cameraTooltip;

	/**
	 * Set in onPause and cleared in onResume; exposed through getPaused for PausedAware callers.
	 */
	private boolean paused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);

		// tick starts a timing that the tock calls at the end of onCreate and of onResume report.
		GlobalProfileHelper.INSTANCE.tick();
		// Controllers must exist before initViews: HomePagerAdapter receives homeApplier, and the
		// page listener calls campaignCtrl.
		initControllers();
		initViews();
		dispatcher.onEntryActivityStarted(this);
		dispatcher.onEntryActivityReady(this);

		// Only a fresh launch resets saved scroll and gallery positions; on a restore, crop
		// channel and gallery state come back from the bundle written in onSaveInstanceState.
		if (savedInstanceState == null) {
			ScrollPositionPreferencesHelper.onAppStart(this);
			GalleryPreference.resetPosition();
		} else {
			cropChannel.onRestoreState(savedInstanceState);
			simpleGalleryStater.onRestoreInstanceState(savedInstanceState);
		}

		GlobalProfileHelper.INSTANCE.tock("HomeActivity.onCreate");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Every launch path disables buttons and may start the swipe animation, so returning here
		// resets the animation and re-enables buttons further down.
		swipeAnimationCtrl.reset();
		paused = false;
		homeApplier.load();
		initCameraTooltip();
		pagerAdapter.updateLayout();
		campaignCtrl.onResume();
		setBtnEnabled(true);
		simpleGalleryStater.onResume();
		shopLoadCtrl.refresh();
		NStatHelper.sendLCS();
		
		// Paired with unregisterListener in onPause, so new-mark updates only reach a resumed
		// screen.
		newMarkHelper.registerListener(this);
		newMarkHelper.runVersionUpdateIfNotLoaded();

		if(!resumedOnceAfterCreated) {
			ResourceCleanerService.instance().run();
		}
		resumedOnceAfterCreated = true;
		GlobalProfileHelper.INSTANCE.tock("HomeActivity.onResume");
	}

	@Override
	public void onBackPressed() {
		// The dispatcher is told that the camera library is ending before super finishes the
		// activity.
		dispatcher.onCameraLibraryTerminated(true);

		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		paused = true;
		campaignCtrl.onPause();
		newMarkHelper.unregisterListener(this);

		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Pairs with the restore branch in onCreate.
		cropChannel.onSaveState(outState);
		simpleGalleryStater.onSaveInstanceState(outState);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Pairs with register in initControllers, so the shared ShopLoadCtrl instance stops
		// calling back into this activity.
		shopLoadCtrl.unregister(this);
		PushRegisterEx.instance().release();
		homeApplier.release();
		campaignCtrl.release();

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (AppConfig.isDebug()) {
			LOG.debug(String.format("== onActivityResult (%s), (%s), %d, %d, %s", this, this, requestCode, resultCode, data));
		}

		// Cancelled results never reach cropChannel; only request 1001 resets the swipe animation.
		if (resultCode == RESULT_CANCELED) {
			if (requestCode == 1001) {
				swipeAnimationCtrl.reset();
			}
		} else if (requestCode == 1005) {
			Uri inputImageUri = data.getData();
			CropParam param = new CropParam.Builder(this, getIntent())
					.setInputImageUri(inputImageUri)
					.build();
			param.editMode = EditMode.BEAUTY;
			param.ableToGoToCamera = false;
			param.ableToGoToEdit = true;
			param.autoCropFlag = true;
			Intent intent = new Intent(this, CropImageActivity.class);
			intent.putExtra("crop", param);
			startActivityForResult(intent, 1003);
		} else {
			cropChannel.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Every result-based launch, including the shop and crop paths, disables buttons first.
		// Plain startActivity calls, as in the paint case, bypass this override.
		setBtnEnabled(false);

		super.startActivityForResult(intent, requestCode);
	}

	public static void startActivityFromCamera(Activity owner) {
		Intent intent = new Intent(owner, HomeActivity.class);
		// CLEAR_TOP reuses a HomeActivity already in the task by closing the activities above it,
		// and the caller is then finished.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		owner.startActivity(intent);
		owner.finish();
	}

	@Override
	public boolean getPaused() {
		return paused;
	}

	private void initControllers() {
		campaignCtrl = new CampaignCtrl(this);
		shopThumbnailCtrl = new ShopThumbnailCtrl(this);
		swipeAnimationCtrl = new SwipeAnimationCtrl(this, this, this);
		swipeGestureDetector = new SwipeGestureDetector(SwipeGestureDetector.Mode.HOME, swipeAnimationCtrl, new SwipeGestureDetector.NullOnSwipeListener());
		cropChannel = new AlbumToCropChannel(this, AlbumToCropChannel.StrategyType.CROP_AND_EDIT);
		homeApplier = new HomeStyleApplier(this);
		simpleGalleryStater = new SimpleGalleryStater(this);
		simpleGalleryStater.setListener(new SimpleGalleryStater.SimpleGalleryListener() {

			@Override
			public void onError(Exception e) {
				CustomToastHelper.showErrorMessage(HomeActivity.this, R.string.failed_to_load_galley, e);
			}

			@Override
			public void onCancel() {
				swipeAnimationCtrl.reset();
				setBtnEnabled(true);
			}
		});

		shopLoadCtrl.register(this);
	}

	private void initViews() {
		pager 			 = (ViewPager) findViewById(R.id.home_menu_pager);
		skinImage 		 = (ImageView) findViewById(R.id.home_image_skin);
		settingButton    = (ImageButton)findViewById(R.id.home_button_setting);
		cameraTooltip	 = findViewById(R.id.home_tooltip_camera);

		initScrollButton();

		pagerAdapter = new HomePagerAdapter(homeApplier, skinImage, this, this);
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				campaignCtrl.onPageSelected(page);

				updateScrollButton(page);
			}

			@Override
			public void onPageScrolled(int page, float offset, int pos) {}

			@Override
			public void onPageScrollStateChanged(int state) { }
		});
	}

	private void updateScrollButton(int page) {
		// Two-state toggle: on page 0 only the right arrow shows, and on any other page only the
		// left one. For example, page 1 gives left VISIBLE and right GONE.
		leftScroll .setVisibility(page == 0 ? View.GONE : View.VISIBLE);
		rightScroll.setVisibility(page == 0 ? View.VISIBLE : View.GONE);
	}

	private void initScrollButton() {

		View.OnClickListener scrollOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The right arrow moves +1 and the left arrow -1 from the current page.
				int dir = 1;
				if (v.getId() == R.id.home_left_scroll) {
					dir = -1;
				}
				pager.setCurrentItem(pager.getCurrentItem() + dir);
			}
		};

		leftScroll  = (ImageButton) findViewById(R.id.home_left_scroll);
		rightScroll = (ImageButton) findViewById(R.id.home_right_scroll);

		// When the skin's isLINECamera() is false, both arrows are restyled with P2_01 using the
		// DEEPCOPY option.
		if(!SkinController.INSTANCE.getSkinType().isLINECamera()) {
			ResType.IMAGE.apply(leftScroll, Option.DEEPCOPY, StyleGuide.P2_01);
			ResType.IMAGE.apply(rightScroll, Option.DEEPCOPY, StyleGuide.P2_01);
		}
		leftScroll .setOnClickListener(scrollOnClickListener);
		rightScroll.setOnClickListener(scrollOnClickListener);

		// The pager starts on page 0, so the left arrow starts hidden to match
		// updateScrollButton(0).
		leftScroll.setVisibility(View.GONE);
	}

	private void initCameraTooltip() {
		// Shown only after the camera was tapped (set in runCamera) while the pull-to-camera hint
		// is still enabled; the gesture launch turns the hint off.
		boolean show = preference.pullToCameraVisible() && preference.isCameraClicked();
		cameraTooltip.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Read by dispatchTouchEvent; false blocks every touch on the screen, not just the setting
	 * button.
	 */
	private boolean clickable;

	void setBtnEnabled(boolean enabled) {
		settingButton.setClickable(enabled);

		clickable = enabled;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Menu order is per page: position indexes the array that HomeMenu.values returns for the
		// current page.
		HomeMenu menu = HomeMenu.values(pager.getCurrentItem())[position];
		switch  (menu) {
		case CAMERA:
			NStatHelper.sendEvent(AREA_CODE, "camera");
			runCamera(CameraLaunchType.HOME);
			break;
		case ALBUM:
			NStatHelper.sendEvent(AREA_CODE, "gallery");
			setBtnEnabled(false);
			simpleGalleryStater.start(SimpleGalleryStater.AnimationType.Normal);
			break;
		case COLLAGE: {
			NStatHelper.sendEvent(AREA_CODE, "collagecollage");

			EditParam param = new EditParam(new CameraParam());
			param.cameraParam.setCameraLaunchType(CameraLaunchType.NULL);
			param.editMode = EditMode.COLLAGE;
			param.photoInputType = PhotoInputType.COLLAGE;

			EditActivity.startActivity(this, param);
			break;
		}
		case VIDEO:
			// Unsupported devices get a dialog and no analytics event, and the break skips the
			// launch.
			if(!VideoCtrl.isVideoRecordSupported()) {
				new CustomAlertDialog.Builder(this)
						.contentText(R.string.home_video_unavailable_version_android)
						.positiveText(R.string.button_confirm)
						.show();
				break;
			}

			NStatHelper.sendEvent(AREA_CODE, "video");
			runCamera(CameraLaunchType.HOME_VIDEO);
			break;
		case PAINT: {
			NStatHelper.sendEvent(AREA_CODE, "paint");
			// startActivity is not covered by the startActivityForResult override, so buttons are
			// disabled here explicitly.
			setBtnEnabled(false);

			Intent intent = new Intent(this, DrawModeActivity.class);
			intent.putExtra("camera", new CameraParam());

			overridePendingTransition(R.anim.gallery_start_enter, R.anim.gallery_start_exit);

			startActivity(intent);

			break;
		}
		case SHOP:
			startShop();
			break;
		case CAMPAIGN1:
		case CAMPAIGN2:
			setBtnEnabled(false);
			// Buttons stay disabled until campaignCtrl runs this callback for the current page.
			campaignCtrl.process(new Runnable() {

				@Override
				public void run() {
					setBtnEnabled(true);
				}
			}, pager.getCurrentItem());
			break;
		case B612: {
			NStatHelper.sendEvent(AREA_CODE, "b612");

			// A null launch intent means the package isn't installed, so its market detail page
			// opens instead.
			Intent intent = getPackageManager().getLaunchIntentForPackage("com.linecorp.b612.android");
			if (intent == null) {
				IntentStarter.startMarketDetailActivity(getApplicationContext(), "com.linecorp.b612.android");
			} else {
				startActivity(intent);
			}

			break;
		}
		case Foodie: {
			NStatHelper.sendEvent(AREA_CODE, "foodie");

			Intent intent = getPackageManager().getLaunchIntentForPackage("com.linecorp.foodcam.android");
			// Same check; when the app is missing, FOODIE_DOWNLOAD_URL opens in a browser.
			if (intent == null) {
				IntentStarter.startBorwserWithUrl(this, FOODIE_DOWNLOAD_URL);
			} else {
				startActivity(intent);
			}

			break;
		}
		}
	}

	private void runCamera(CameraLaunchType type) {
		setBtnEnabled(false);

		CameraParam param = new CameraParam();
		param.setCameraLaunchType(type);
		CameraActivity.startActivity(this, param);

		// Marks the camera as tapped, which makes initCameraTooltip able to show the hint.
		preference.setCameraClicked(true);
	}

	// AlbumStartable
	@Override
	public void startAlbumActivityFromGesture() {
		simpleGalleryStater.start(SimpleGalleryStater.AnimationType.Gesture);
	}

	// CameraStartable
	@Override
	public void startCameraActivityFromGesture() {
		NStatHelper.sendEvent(AREA_CODE, "flicktocamera");
		setBtnEnabled(false);

		CameraParam param = new CameraParam();
		param.setCameraLaunchType(CameraLaunchType.HOME_GESTURE);
		param.isStartWithAnimation = true;
		CameraActivity.startActivity(this, param);

		// 카메라 이동 인터렉션 완료
		if (preference.isCameraClicked()) {
			preference.setPullToCameraVisible(false);
		}
	}

	private void startShop() {
		setBtnEnabled(false);
		// Both tab grids restart at the top, matching the ALWAYS_TOP tab scroll position below.
		FrameTabType.resetGridYPosition();
		StampTabType.resetGridYPosition();

		// The shop opens on the type with the highest-priority new mark, and that type's gdid is
		// also sent with the event.
		ShopType shopType = shopNewmarkHelper.getShopTypeByNewmarkPriority();
		TabScrollPosition tabScrollPosition = new TabScrollPosition(StampTabType.PAID.getCategoryId(),
																	FrameTabType.PAID.getCategoryId(),
																	TabScrollPosition.ALWAYS_TOP);
		ShopTabParam param = new ShopTabParam(shopType, tabScrollPosition, ShopTabGroupStrategy.HOME, EditMode.EDIT);
		ShopTabActivity.startActivityForResult(this, EditConst.REQ_CODE_SELECT_STAMP_FRAME, param);

		String gdidCode = shopType.getGdid();
		NStatHelper.sendEvent(AREA_CODE, "shop", gdidCode);
	}

	public void onClickSettingBtn(View v) {
		NStatHelper.sendEvent(AREA_CODE, "setting");

		setBtnEnabled(false);
		dispatcher.onClickSettingsBtn(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches reach the swipe detector and the views only while clickable is true and the
		// swipe animation isn't completed. Otherwise this returns false without dispatching, so no
		// child view sees the event.
		if (clickable && swipeAnimationCtrl.isCompleted() == false) {
			// ACTION_MASK strips the pointer index bits, so a second finger's event matches
			// ACTION_POINTER_DOWN.
			final int action = ev.getAction() & MotionEvent.ACTION_MASK;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				swipeGestureDetector.onActionPointerDown(ev);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				swipeGestureDetector.onActionPointerUp(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				swipeGestureDetector.onActionMove(ev);
				break;
			}

			return super.dispatchTouchEvent(ev);
		}
		return false;
	}

	// OnNewMarkUpdated
	@Override
	public void onNewMarkUpdated() {
		initBottomIconNewMark();
	}

	private void initBottomIconNewMark() {
		final View settingNewmark = findViewById(R.id.home_setting_newmark);

		// update Notice Count
		final boolean enabledLog = true;
		// The result arrives through the callback. On failure the badge keeps its current
		// visibility. On success it is hidden, then shown only if the board count is above 0 or
		// the share-enabled setting still has a new mark.
		LANHelper.getNotice(enabledLog, new LineNoticeCallback<UnifiedNotices>() {
			@Override
			public void onResult(boolean success, NoticeCallbackResult<UnifiedNotices> noticeCallbackResult) {
				if (success) {
					// new 표시만 있을 수도 있기 때문에 디폴트는 invisible 처리
					settingNewmark.setVisibility(View.GONE);

					UnifiedNotices result = noticeCallbackResult.getData();
					if (result.newCountResult) {
						BoardNewCount boardNewCount = result.newCount;
						// 스탬프 공유 "New" 상태 (share_enabled)
						boolean isShowShareEnabledNewmark = newMarkHelper.isNewMarkVisible(
								SettingTypeForNewmark.SHARE_ENABLE.id,
								NewMarkType.SETTING);

						if (boardNewCount.getNewCount() > 0 || isShowShareEnabledNewmark) {
							settingNewmark.setVisibility(View.VISIBLE);
						}
					}
				}

			}
		});
	}

	@Override
	public void onShopLoadCompleted(boolean threadedFlag, ResourceType type) {
		ShopThumbnailCtrl.LOG.debug("== HomeActivity.onShopLoadCompleted ==");
		// The SHOP ordinal is used as the adapter position, so only that item is redrawn.
		pagerAdapter.notifyMenuChanged(HomeMenu.SHOP.ordinal());
	}

	@Override
	public void onShopLoadError(ResourceType type, Exception e) { }

	@Override
	public void onCampaignChanged() {
		// Both campaign slots are redrawn.
		pagerAdapter.notifyMenuChanged(HomeMenu.CAMPAIGN1.ordinal());
		pagerAdapter.notifyMenuChanged(HomeMenu.CAMPAIGN2.ordinal());
	}

	@Override
	public void onUpdate(HomeMenu menu, MenuType menuType, HomeAdapter.HomeViewHolder holder) {
		// Routes the holder to the controller that owns that menu's content; other menus are left
		// as they are.
		switch (menu) {
		case SHOP:
			shopThumbnailCtrl.update(holder, menuType);
			break;
		case CAMPAIGN1:
		case CAMPAIGN2:
			campaignCtrl.update(holder, menuType);
			break;
		}
	}
}
