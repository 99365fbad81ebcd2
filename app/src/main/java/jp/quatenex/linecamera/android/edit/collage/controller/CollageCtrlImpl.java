/*
 * Runs the collage editor. initController builds the collage model, the layout view and the helper
 * controllers. After that, this class routes touch gestures, tap-menu actions, activity results
 * and palette changes into the shared CollageModel and refreshes the views from it. Grid layouts
 * keep photos in CollageFrameView cells tracked by currentFrameView, while free layouts keep them
 * as CollageStampObject stamps tracked by currentStampObj. Photo changes flow through
 * collageModel.albumMediaList, pathListController and the bitmap cache loader, whose load
 * callbacks then redraw cells or generate stamps. setGestureListener must be called before
 * initController, and initController must run before any method that touches the views or
 * controllers.
 */
package jp.quatenex.linecamera.android.edit.collage.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.graphics.PointF;
import jp.quatenex.common.android.utils.helper.AlertDialogHelper;
import jp.quatenex.common.android.utils.helper.EndAnimationListener;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.android.utils.util.DeviceUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.CameraActivity;
import jp.quatenex.linecamera.android.activity.fragment.EditFragment;
import jp.quatenex.linecamera.android.activity.param.BorderParam;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.activity.param.PhotoStampEditParam;
import jp.quatenex.linecamera.android.activity.param.PhotoStampParam;
import jp.quatenex.linecamera.android.common.helper.CollageGalleryStarter;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.model.SavedImageInfo;
import jp.quatenex.linecamera.android.common.tooltip.TooltipCtrl;
import jp.quatenex.linecamera.android.crop.CropPhotoStampActivity;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageImageLoaderWithCache.ImageItem;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageImageLoaderWithCache.OnLoadListener;
import jp.quatenex.linecamera.android.edit.collage.helper.CollageCustomModeAnimationHelper;
import jp.quatenex.linecamera.android.edit.collage.helper.CollageDrawHelper;
import jp.quatenex.linecamera.android.edit.collage.helper.CollageFileCacheHolder;
import jp.quatenex.linecamera.android.edit.collage.helper.CollageTooltipHelper;
import jp.quatenex.linecamera.android.edit.collage.model.CollageGnbType;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutModel;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutRatioType;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutType;
import jp.quatenex.linecamera.android.edit.collage.model.CollageModel;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteProperties;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteType;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteType.Type;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteUiType;
import jp.quatenex.linecamera.android.edit.collage.model.FrameTransformInfo;
import jp.quatenex.linecamera.android.edit.collage.view.CollageBottomMenuUI;
import jp.quatenex.linecamera.android.edit.collage.view.CollageOverlayButtonUI;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageContainerViewForCustomMode;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageFrameView;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageLayoutView;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageTapMenuDialog;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageTapMenuDialog.MenuRunFrom;
import jp.quatenex.linecamera.android.edit.helper.EditImageCacheHelper;
import jp.quatenex.linecamera.android.edit.helper.EditUIChanger;
import jp.quatenex.linecamera.android.edit.listener.EditListener;
import jp.quatenex.linecamera.android.edit.listener.OnStateChangedListener;
import jp.quatenex.linecamera.android.edit.model.EditLayoutHolder;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.edit.stamp.CollageStampController;
import jp.quatenex.linecamera.android.edit.stamp.CollageStampController.SpreadAnimationType;
import jp.quatenex.linecamera.android.edit.stamp.CollageStampObject;
import jp.quatenex.linecamera.android.edit.stamp.EditGestureListener;
import jp.quatenex.linecamera.android.edit.stamp.StampCtrl;
import jp.quatenex.linecamera.android.edit.stamp.StampObject;
import jp.quatenex.linecamera.android.edit.util.GalleryAndCropConnector;
import jp.quatenex.linecamera.android.edit.util.GalleryAndCropConnector.GalleryAndCropConnectorListener;
import jp.quatenex.linecamera.android.edit.util.SafeBitmapChecker;
import jp.quatenex.linecamera.android.gallery.media.ImageFacade;
import jp.quatenex.linecamera.android.gallery.media.MediaItem;

/**
 * Implements CollageCtrl for one fragment. It holds views looked up by id in the owning activity,
 * so an instance is tied to that activity's view tree and must be rebuilt with it.
 */
public class CollageCtrlImpl implements CollageCtrl {

	/**
	 * Area code sent with NStatHelper events when the ratio button cycles through its states.
	 */
	public static final String AREA_CODE_CMN = "clg_cmn";

	/**
	 * Every debug log call in this class is wrapped in an AppConfig.isDebug() check before it
	 * reaches this logger.
	 */
	public static final LogObject LOG = new LogObject("collage");
	
	/**
	 * The width is read from the display at construction. The height is supplied by the caller and
	 * is used for the custom-mode container and the overlay button UI.
	 */
	int parentViewHeight = 0;
	int parentViewWidth = 0;
	private CollageModel collageModel;
	private CollageLayoutView collageLayoutView;
	private CollageOverlayButtonUI overlayButtonUI;
	private CollageBottomMenuUI bottomMenuUI;
	private CollageStampController collageStampController;


	private GalleryAndCropConnector galleryConnector;
	private CollageGalleryStarter galleryStarter;
	/**
	 * Holds decoded photo bitmaps keyed by file path. replaceAll, replace, unload and unloadAll
	 * keep it in step with albumMediaList and the path list.
	 */
	public CollageImageLoaderWithCache imageLoaderWithCache;
	private boolean isCollageTestMode = false;
	CollageTooltipHelper collageTooltipHelper;
	private Activity owner;
	private final Fragment fragment;
	/**
	 * Shared with the edit screen. setCollageLayoutModel marks it scalable only for free layouts,
	 * and onMultiScroll reads that flag before applying a zoom.
	 */
	public EditModel editModel;
	private EditLayoutHolder editLayoutHolder;
	private EditListener editListener;
	private final OnStateChangedListener onStateChangedListener;
	private TooltipCtrl tooltipCtrl;

	/**
	 * Maps frame ids and photo paths for the current layout model. It is re-synced from
	 * albumMediaList after every bulk change and on restore.
	 */
	public CollagePathListCtrl pathListController;
	private CollageContainerViewForCustomMode containerViewForCustomMode;
	private EditGestureListener gestureListener;
	private RelativeLayout layoutFullContainerView;
	/**
	 * Grid cell chosen by the last touch-down, or null. Grid tap-menu actions such as delete, flip
	 * and photo replacement act on it.
	 */
	private CollageFrameView currentFrameView;
	private CollageFrameSwitchingCtrl switchingController;
	private CollageLayoutScaleCtrl scaleController;
	private CollageTrashCtrl trashController;
	private CollageFrameViewTouchEventCtrl frameTouchEventController;
	/**
	 * Created lazily by getCollageLayoutSize and overwritten by updateCollageLayoutRatio. It is
	 * kept in the saved state so palette crop targets keep the right size after the activity is
	 * recreated.
	 */
	private Size collageLayoutSize;

	/**
	 * Both thumbnails are filled from the small image cache by initPalettePhotoThumb and replaced
	 * after a successful palette crop. getPalettePhotoThumb returns the one that matches the
	 * palette being edited.
	 */
	private Bitmap gridBorderPhotoThumb; //격자 테투를 수정할떄 보여질 이미지
	private Bitmap freeBackgroundPhotoThumb;  //자유 배경을 수정할때 보여질 이미지
	/**
	 * Selected free-layout stamp, or null. setCurrentStampObj updates it together with the stamp
	 * controller's focus so the two agree.
	 */
	private CollageStampObject currentStampObj;
	private String currentFrameViewId;
	
	/**
	 * Bundle keys shared by onSaveState and onRestoreState. A key renamed in one place but not the
	 * other silently loses that value on recreation.
	 */
	private static final String PARAM_IS_MODIFIED = "COLLAGE.PARAM_IS_MODIFIED";
	private static final String PARAM_PALETTE_GALLERY_OPENNED = "paletteGalleryOpenned";
	/**
	 * True from startGalleryForPalette until the palette gallery result is consumed. It lets
	 * onPaletteGalleryResult tell palette photo picks apart from ordinary photo picks. It is also
	 * saved and restored in the bundle.
	 */
	private boolean paletteGalleryOpenned;
	private static final String PARAM_COLLAGE_LAYOUT_SIZE = "collageLayoutSize";
	private static final String PARAM_CURRENT_STAMP_OBJ_ID = "currentStampObjId";
	private static final String PARAM_CURRENT_FRMAE_VIEW_ID = "currentFrameViewId";
	CollageCustomModeAnimationHelper collageCustomModeAnimationHelper = new CollageCustomModeAnimationHelper();
	/**
	 * Last tap menu shown. A new dialog is built only when none is showing, so repeated taps do
	 * not stack menus.
	 */
	CollageTapMenuDialog tapMenuDialog;
	/**
	 * Gesture mode of the current touch sequence. onMove, onLongPress and onMultiDown set it;
	 * onMove, onUp, onMultiUp and onMultiScroll read it. onUp and onDeactivated put it back to
	 * NONE.
	 */
	TouchStatus touchStatus = TouchStatus.NONE; 
	
	/**
	 * Wires only the dependencies that do not need the collage views. The layout view, touch
	 * controllers and stamp controller are created later in initController, so methods that use
	 * them must wait for that call. Both collage bottom UIs (list and detail) are inflated up
	 * front.
	 */
	public CollageCtrlImpl(Fragment fragment, int parentViewHeight,
			OnStateChangedListener onStateChangedListener, EditListener editListener,
			TooltipCtrl tooltipCtrl, boolean isCollageTestMode, EditModel editModel) {
		// The fragment must already be attached to an activity. owner is used throughout for
		// resources, view lookups, dialogs and toasts.
		owner = fragment.getActivity();
		this.fragment = fragment;

		parentViewWidth = DeviceUtils.getDisplayWidth();
		this.parentViewHeight = parentViewHeight;
		this.editListener = editListener;
		this.onStateChangedListener = onStateChangedListener;
		this.tooltipCtrl = tooltipCtrl;
		this.isCollageTestMode = isCollageTestMode;
		imageLoaderWithCache = new CollageImageLoaderWithCacheImpl(owner);
		// paletteGalleryListener is declared below, but Java runs field initializers before the
		// constructor body, so it is already non-null when passed here.
		galleryConnector = new GalleryAndCropConnector(fragment, paletteGalleryListener, true);
		galleryStarter = new CollageGalleryStarter(fragment);
		this.editModel = editModel;
		EditUIChanger.inflateBottomUI(owner, EditType.COLLAGE_LIST);
		EditUIChanger.inflateBottomUI(owner, EditType.COLLAGE_DETAIL);
	}
	
	/**
	 * Translates EditGestureListener callbacks into grid or free-layout actions; initController
	 * installs it. Hit tests use the event's x/y, while tap menus are positioned with raw screen
	 * coordinates.
	 */
	private EditGestureListener.CollageTouchListener defaultTouchListener = new EditGestureListener.CollageTouchListener() {

		@Override
		public void onSingTapConfirmed(MotionEvent e) {
			// A confirmed single tap on a grid cell that already has a photo opens the photo menu.
			// Empty cells are handled in onSingleTapUp, so a grid tap opens at most one of the two
			// menus.
			if(getCurrentLayoutModel().isGridLayoutType() && currentFrameView != null) {
				Point pickerPoint = new Point((int)e.getRawX(), (int)e.getRawY());
				if(currentFrameView.hasPhoto()) {
					showTapMenu(MenuRunFrom.GRID_PHOTO_EXIST, pickerPoint);
				}
			}
		}

		@Override
		public void onSingleTapUp(MotionEvent e) {
			// A free-layout tap makes the tapped stamp current, then picks one of four cases.
			// Tapping the focused stamp opens its menu. Tapping another stamp moves focus to it.
			// Tapping empty space while a stamp is focused clears focus. Tapping empty space with
			// nothing focused offers adding a photo.
			if(getCurrentLayoutModel().isFreeLayoutType()) {
				Point pickerPoint = new Point((int)e.getX(), (int)e.getY());
				// Read before setCurrentStampObj below, because that call moves focus to the found
				// stamp. The comparison afterwards needs the focus as it was before this tap.
				StampObject focusedStamp = collageStampController.getStampCtrl().getFocusedStamp();
				StampObject foundStamp = collageStampController.getStampCtrl().findStamp(pickerPoint);
				CollageStampObject focusedCollageStamp = null;
				if(focusedStamp instanceof CollageStampObject) {
					focusedCollageStamp = (CollageStampObject)focusedStamp;
				}
				if(foundStamp instanceof CollageStampObject) {
					setCurrentStampObj((CollageStampObject)foundStamp);
				} else {
					setCurrentStampObj(null);
				}
				if(currentStampObj != null && currentStampObj == focusedCollageStamp) {
					Point menuPoint = new Point((int)e.getRawX(), (int)e.getRawY());
					showTapMenu(MenuRunFrom.FREE_PHOTO_EXIST, menuPoint);
				} else if(currentStampObj != null && currentStampObj != focusedCollageStamp) {
					collageStampController.getStampCtrl().setFocusStamp(currentStampObj);
				} else if(currentStampObj == null && focusedCollageStamp != null) {
					collageStampController.getStampCtrl().setFocusStamp(null);
				} else if(currentStampObj == null && focusedCollageStamp == null) {
					Point menuPoint = new Point((int)e.getRawX(), (int)e.getRawY());
					showTapMenu(MenuRunFrom.FREE_PHOTO_NOTHING, menuPoint);
				}
			} else if(currentFrameView != null) {
				Point pickerPoint = new Point((int)e.getRawX(), (int)e.getRawY());
				if(!currentFrameView.hasPhoto()) {
					showTapMenu(MenuRunFrom.GRID_PHOTO_NOTHING, pickerPoint);
				}
			}
		}

		// A double tap clears the pan, zoom and rotation of the current grid cell's photo. With no
		// current cell, only the state-change notification fires.
		@Override
		public void onDoubleTap() {
			resetPhoto();
			onStateChangedListener.onStateChanged();
		}

		@Override
		public void onLongPress(View v, MotionEvent event) {
			if(currentFrameView != null && touchStatus != TouchStatus.SWITCHING_MODE) {
				touchStatus = TouchStatus.SWITCHING_MODE;
				switchingController.changeDragMode(true, (int) event.getX(), (int) event.getY());
			}
		}

		@Override
		public void onDown(float x, float y) {
			if(getCurrentLayoutModel().isGridLayoutType()) {
				setCurrentFrameView(findChildFrameView((int)x, (int)y));
				frameTouchEventController.onDown(x, y);
				switchingController.onDown(x, y);
				scaleController.setFirstTouchView(currentFrameView);
			}
		}

		@Override
		public boolean onMove(float x, float y, MotionEvent e) {
			boolean handled = true;
			if(touchStatus == TouchStatus.SWITCHING_MODE) {
				switchingController.onMove(x, y);
			} else {
				if(switchingController.isChangedSwitchingMode(x, y, e)) {
					switchingController.changeDragMode(false, (int) x, (int) y);
					touchStatus = TouchStatus.SWITCHING_MODE;
				} else if(currentFrameView != null) {
					if((touchStatus == TouchStatus.NONE) && currentFrameView.hasPhoto()) {
						// The first move over a cell with a photo enters photo-touch mode and
						// notifies the listener once per gesture. Later moves skip this because
						// touchStatus is no longer NONE.
						touchStatus = TouchStatus.FRAMEVIEW_TOUCH_MODE;
						editListener.onStampSelected(EditType.COLLAGE_LIST);
					}
					frameTouchEventController.onMove(currentFrameView, x, y);
				} else {
					handled = false;
				}
			}
			return handled;
		}

		@Override
		public void onUp(float x, float y, boolean multiTouch) {
			if(getCurrentLayoutModel().isFreeLayoutType()) {
				CollageStampObject stampObj = collageStampController.getFocusedStamp();
				if(stampObj != null) {
					setCurrentStampObj(collageStampController.getFocusedStamp());
				}
			}
			if(touchStatus == TouchStatus.FRAMEVIEW_TOUCH_MODE) {
				frameTouchEventController.onUp(x, y, multiTouch);
			} else if(touchStatus == TouchStatus.SWITCHING_MODE){
				switchingController.onUp(x, y, multiTouch);
				// After a cell drag, stamp views and overlay buttons are brought back in front of
				// the layout.
				restoreAllDecoOverlays();
			}
			// The layout model is rewritten only when a child photo was actually transformed, so
			// plain taps leave it untouched.
			if(collageLayoutView.isChildPhotoTransFormed()) {
				saveLayoutTransformInfo();
			}
			
			touchStatus = TouchStatus.NONE;
			onStateChangedListener.onStateChanged();
		}

		@Override
		public void onMultiDown(MotionEvent e) {
			if(!editModel.getEditType().isCollageType()) {
				//collage type이 아니면 무조건 scale mode로 진입한다.
				touchStatus = TouchStatus.SCALE_MODE; 
				return;
			} else {
				if(touchStatus != TouchStatus.SWITCHING_MODE) {
					// Pointer index 1 is the second finger of the multi-touch.
					Point secondPoint = new Point((int) e.getX(1), (int) e.getY(1));
					CollageFrameView secondTouchFrameView = findChildFrameView(secondPoint.x, secondPoint.y);
					if(currentFrameView != null && currentFrameView != secondTouchFrameView) {
						touchStatus = TouchStatus.SCALE_MODE;
						scaleController.setSecondTouchView(secondTouchFrameView, e);
					}
					frameTouchEventController.onMultiDown(currentFrameView, e);
				}
			}
		}

		@Override
		public void onMultiUp() {
			if(touchStatus == TouchStatus.SCALE_MODE) {
				scaleController.onMultiUp();
			} else if(touchStatus == TouchStatus.FRAMEVIEW_TOUCH_MODE) {
				frameTouchEventController.onMultiUp();
			}
		}
		
		@Override
		public boolean onMultiScroll(MotionEvent e, float prevDist, float currentDist) {
			boolean handled = true;
			if(!collageModel.isGridLayoutType()) {
				//free mode에서는 zoom in/out을 안받는다.
				handled = false;
			} else {
				if(touchStatus == TouchStatus.SCALE_MODE) {
					if(editModel.isScalable()) {
						scaleController.onMultiScroll(e);
					} else if(Math.abs(currentDist - prevDist) > 10){
						// show alert
						CustomToastHelper.showWarn(owner, R.string.alert_collage_zoom_not_supported);
					}
				} else {
					handled = frameTouchEventController.onMultiScroll(currentFrameView, e);
				}
			}
			return handled;
		}
	};
	
	/**
	 * Receives the cropped palette photo from the gallery connector. It uses the photo as the grid
	 * outer border or the free background, depending on the palette UI type active when the crop
	 * arrives.
	 */
	private GalleryAndCropConnectorListener paletteGalleryListener = new GalleryAndCropConnectorListener() {
		@Override
		public void onCropped(final SafeBitmap bitmap) {
			// getSaveBitmapURI returns null for palette types other than grid outer border and
			// free background, so crops for any other type are dropped here.
			if(StringUtils.isBlank(getSaveBitmapURI(true))) {
				return;
			}
			HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
				@Override
				public boolean executeExceptionSafely() throws Exception {
					// The full-size crop and its thumbnail are stored under fixed keys for each
					// palette type. changeCollageLayoutBorderBitmap(), restoreBgBitmap and
					// initPalettePhotoThumb later read these keys back.
					EditImageCacheHelper.add("bigImageMemoryCacher", 
							"genericResourceImageFileCacher", bitmap, 
							getSaveBitmapURI(false));
					EditImageCacheHelper.add("smallImageMemoryCacher", 
							"genericResourceImageFileCacher", galleryConnector.getThumbBitmap(), 
							getSaveBitmapURI(true));
					
					return true;
				}
				
				@Override
				public void onResult(boolean result, Exception e) {
					// The thumbnail for the palette menu is kept per target. The bitmap is then
					// applied with fromGallery true, which also flags the bottom menu.
					if(getColorPaletteUiType() == ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR) {
						gridBorderPhotoThumb = galleryConnector.getThumbBitmap();
					} else {
						freeBackgroundPhotoThumb = galleryConnector.getThumbBitmap();
					}
					changeCollageLayoutBorderBitmap(bitmap, true);
				}
			});
			task.executeOnMultiThreaded();
		}

		@Override
		public Size getCropTargetSize() {
			return getCollageLayoutSize();
		}

		@Override
		public Size getThumbTargetSize() {
			Resources res = owner.getResources(); 
			return new Size(res.getDimensionPixelSize(R.dimen.collage_color_grid_item_width), res.getDimensionPixelSize(R.dimen.collage_color_grid_item_height));
		}
	};
	/**
	 * Set by user-driven changes and restored from the bundle. isModifiedByUser combines it with a
	 * model comparison against savedCollageModel.
	 */
	boolean isModified = false;
	
	/**
	 * Called from initController once collageModel, pathListController and the layout view exist.
	 * The overlay and bottom UIs must be built before updateCollageLayoutRatio runs, because it
	 * calls into both.
	 */
	private void initView() {
		overlayButtonUI = new CollageOverlayButtonUI(owner, this, parentViewWidth, parentViewHeight);
		bottomMenuUI = new CollageBottomMenuUI(owner, this, tooltipCtrl, pathListController, onStateChangedListener);
		initPalettePhotoThumb();
		updateCollageLayoutRatio(collageModel.layoutRatio, false);
		overlayButtonUI.updateOverlayButton();
		checkTestMode();
	}


	/**
	 * Rebuilds the views from a model restored out of the bundle: first the ratio, then the layout
	 * as a non-user change, then every photo is reloaded. updateLayoutFlag is false so the
	 * restored layout is not swapped for a larger one.
	 */
	private void restore() {
		updateCollageLayoutRatio(collageModel.layoutRatio, false);
		setCollageLayoutModel(getCurrentLayoutModel(), false);
		replaceAllImage(false);
		overlayButtonUI.updateOverlayButton();
	}

	/**
	 * Returns the UI to a fresh collage. It resets the bottom menu, reapplies the ratio, clears
	 * each layout model's custom state and selects the entry at index 1 of the layout list as a
	 * user choice. The list built from JSON must therefore hold at least two layouts.
	 */
	private void reset() {
		bottomMenuUI.init();
		updateCollageLayoutRatio(collageModel.layoutRatio, true);
		//초기화 작업시 모든 layout model을 reset한다.
		ArrayList<CollageLayoutModel> collageLayoutList = collageModel.layoutList;
		for(CollageLayoutModel model : collageLayoutList) {
			model.reset();
		}
		setCollageLayoutModel(collageLayoutList.get(1), true);
		bottomMenuUI.resetScrollPosition();
	}

	/**
	 * Acts only when the controller was built with isCollageTestMode. View.postDelayed runs the
	 * setup on the UI thread after 500 ms. It selects the layout at index 6 and loads one fixed
	 * file path as its photo.
	 */
	private void checkTestMode() {
		if(isCollageTestMode) {
			collageLayoutView.postDelayed(new Runnable() {

				@Override
				public void run() {
					collageModel.setTestMode();
					collageLayoutView.setCollageLayoutModel(getCurrentLayoutModel(), true);
					setCollageLayoutModel(collageModel.layoutList.get(6), true);
					bottomMenuUI.updateCollageLayoutList();
					
					List<ImageItem> list = new ArrayList<ImageItem>();
					list.add(new ImageItem("/storage/sdcard0/collage03.jpg"));
					for(ImageItem item : list) {
						addAlbumMediaItem(item);
					}
					replaceAllImage(true);
				}
			}, 500);
		}
	}

	@Override
	public void initController(StampCtrl stampCtrl, EditLayoutHolder layoutHolder, Bundle savedInstanceState) {
		editLayoutHolder = layoutHolder;
		collageModel = new CollageModel();
		pathListController = new CollagePathListCtrl(collageModel);
		// Ratio sizes depend on the device screen and are computed before any ratio is applied.
		CollageLayoutRatioType.computeAll(owner);
		collageLayoutView = (CollageLayoutView) owner.findViewById(R.id.collage_layout);
		collageLayoutView.init(this, false);
		layoutFullContainerView = (RelativeLayout) owner.findViewById(R.id.collage_layout_frame);
		layoutFullContainerView.setVisibility(View.VISIBLE);
		containerViewForCustomMode = (CollageContainerViewForCustomMode) owner.findViewById(R.id.collage_layout_container);
		containerViewForCustomMode.init(owner, this, collageLayoutView);
		// The container spans the full width and the height passed in at construction, and is
		// re-laid out right away.
		containerViewForCustomMode.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		containerViewForCustomMode.getLayoutParams().height = parentViewHeight;
		containerViewForCustomMode.requestLayout();
		switchingController = new CollageFrameSwitchingCtrl();
		switchingController.init(owner, this, layoutFullContainerView, collageLayoutView);
		scaleController = new CollageLayoutScaleCtrl();
		scaleController.init(collageLayoutView);
		frameTouchEventController = new CollageFrameViewTouchEventCtrl();
		trashController = new CollageTrashCtrl(owner, layoutHolder);
		collageStampController = new CollageStampController(owner, this, pathListController, imageLoaderWithCache, editListener, layoutHolder, stampCtrl, collageModel, trashController);
		CollageLayoutModelBuilder builder = new CollageLayoutModelBuilder();
		collageModel.layoutList = builder.buildFromJsonWithCache(owner);
		
		collageTooltipHelper = new CollageTooltipHelper(collageLayoutView, tooltipCtrl, pathListController);
		// Requires setGestureListener to have been called; otherwise gestureListener is null here.
		gestureListener.setCollageTouchListener(defaultTouchListener);
		initView();
		// On a fresh start clickedByUser is true, so the layout tooltip check runs. The isModified
		// flag that this sets is cleared just below.
		setCollageLayoutModel(getCurrentLayoutModel(), savedInstanceState == null);
		editModel.setScalable(getCurrentLayoutModel().isFreeLayoutType());
		if(savedInstanceState == null) {
			setIsModified(false);
		}
		// The snapshot is taken after setup so that initial defaults do not count as user edits.
		savedCollageModel = new CollageModel(collageModel);
		savedCollageModel.setFirstCreated(true);
	}

	
	@Override
	public void changeCollageLayoutBorder(ColorPaletteType colorPicker) {
		ColorPaletteProperties proper = colorPicker.properties;
		ColorPaletteUiType uiType = collageModel.getColorPaletteUiType();
		if(uiType == ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR) {
			collageModel.setGridOutterBoarderProperties(proper);
			collageLayoutView.updateCollageLayout();
			// Picking a plain palette entry for the outer border drops any user photo stored
			// there. releaseCollageLayoutBorderBitmap throws for inner or free border types, so it
			// is called only in this branch.
			releaseCollageLayoutBorderBitmap();
		} else if(uiType == ColorPaletteUiType.GRID_INNER_BORDER_COLOR) {
			collageModel.setGridInnerBorderProperties(proper);
			collageLayoutView.updateCollageLayout();
		} else if(uiType == ColorPaletteUiType.FREE_BORDER_COLOR) {
			collageModel.setFreeBorderProperties(proper);
			collageStampController.updateCollageLayout();
		} else if(uiType == ColorPaletteUiType.FREE_BG_COLOR) {
			collageModel.setFreeBgProperties(proper);
			collageLayoutView.updateCollageLayout();
			editListener.updateCombinedBitmap();
		}
		bottomMenuUI.updateBottomUI();
		onStateChangedListener.onStateChanged();
	}

	/**
	 * Stamps exist only in non-grid layouts, so grid layouts skip the redraw.
	 */
	public void invalidateCollageStamps() {
		if(!collageModel.isGridLayoutType()) {
			collageStampController.invalidateAllCollageStamp();
		}
	}
	
	/**
	 * Reapplies a palette photo cropped earlier, read from the big image cache under the key for
	 * the current palette type. If no bitmap is found nothing changes. onStateChanged fires at
	 * once, before the cache read finishes.
	 */
	public void changeCollageLayoutBorderBitmap() {
		new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			SafeBitmap bitmap;
			@Override
			public boolean executeExceptionSafely() throws Exception {
				bitmap = EditImageCacheHelper.get("bigImageMemoryCacher", 
						"genericResourceImageFileCacher", 
						getSaveBitmapURI(false));
				return true;
			}
			@Override
			public void onResult(boolean result, Exception e) {
				if(SafeBitmapChecker.getBitmapSafely(bitmap) != null) {
					changeCollageLayoutBorderBitmap(bitmap, false);
				}				
			}
		}).executeOnMultiThreaded();
		onStateChangedListener.onStateChanged();
	}
	
	/**
	 * Only the outer-border and free-background palettes hold a bitmap. Any other UI type is
	 * rejected with IllegalStateException.
	 */
	private void releaseCollageLayoutBorderBitmap() {
		ColorPaletteUiType uiType = collageModel.getColorPaletteUiType();
		if(uiType == ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR) {
			collageModel.setGridBorderBitmap(null);
		} else if(uiType == ColorPaletteUiType.FREE_BG_COLOR) {
			collageModel.setFreeBGBitmap(null);
		} else {
			throw new IllegalStateException("check current ColorPaletteUiType");
		}

	}
	
	/**
	 * Stores the photo and marks the palette property as USER_PHOTO, which is what restoreBgBitmap
	 * checks to reload the photo after recreation. fromGallery is true only for a fresh palette
	 * crop, not for a cache reload.
	 */
	private void changeCollageLayoutBorderBitmap(SafeBitmap bitmap, boolean fromGallery) {
		ColorPaletteUiType uiType = collageModel.getColorPaletteUiType();
		if(uiType == ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR) {
			collageModel.setGridBorderBitmap(bitmap);
			collageModel.setGridOutterBoarderProperties(ColorPaletteType.USER_PHOTO.properties);
		} else if(uiType == ColorPaletteUiType.FREE_BG_COLOR) {
			collageModel.setFreeBGBitmap(bitmap);
			collageModel.setFreeBgProperties(ColorPaletteType.USER_PHOTO.properties);
			collageLayoutView.invalidate();
			editListener.updateCombinedBitmap();
		} else {
			throw new IllegalStateException("check current ColorPaletteUiType");
		}
				
		bottomMenuUI.updateBottomUI();
		if(fromGallery) {
			bottomMenuUI.setChangedBorderBitmap(true);
		}
		collageLayoutView.updateCollageLayout();
		bottomMenuUI.notifyPaletteDataSetChanged();
		onStateChangedListener.onStateChanged();
	}

	/**
	 * Uses the same routing as changeCollageLayoutBorder, but the property is built from the HSV
	 * picker color as a RESERVED_HSV_COLOR entry.
	 */
	public void changeCollageHsvColor(int color) {
		ColorPaletteProperties proper = new ColorPaletteProperties(Type.RESERVED_HSV_COLOR, Integer.valueOf(color), 0, 0);
		ColorPaletteUiType uiType = collageModel.getColorPaletteUiType();
		if(uiType == ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR) {
			collageModel.setGridOutterBoarderProperties(proper);
			collageLayoutView.updateCollageLayout();
			bottomMenuUI.updateBottomUI();
		} else if(uiType == ColorPaletteUiType.GRID_INNER_BORDER_COLOR) {
			collageModel.setGridInnerBorderProperties(proper);
			collageLayoutView.updateCollageLayout();
			bottomMenuUI.updateBottomUI();
		} else if(uiType == ColorPaletteUiType.FREE_BORDER_COLOR) {
			collageModel.setFreeBorderProperties(proper);
			collageStampController.invalidateAllCollageStamp();
			bottomMenuUI.updateBottomUI();
		} else if(uiType == ColorPaletteUiType.FREE_BG_COLOR) {
			collageModel.setFreeBgProperties(proper);
			collageLayoutView.updateCollageLayout();
			bottomMenuUI.updateBottomUI();
			editListener.updateCombinedBitmap();
		}
		onStateChangedListener.onStateChanged();
	}

	/**
	 * Returns the color of the current palette target. It returns 0 when the UI type matches none
	 * of the four targets or the target's property holds no color.
	 */
	public int getCollageHsvColor() {
		int defaultColor = 0;
		ColorPaletteProperties proper = null;
		ColorPaletteUiType uiType = collageModel.getColorPaletteUiType();
		if(uiType == ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR) {
			proper = collageModel.getGridOutterBorderProperties(false);
		} else if(uiType == ColorPaletteUiType.GRID_INNER_BORDER_COLOR) {
			proper = collageModel.getGridInnerBorderProperties();
		} else if(uiType == ColorPaletteUiType.FREE_BORDER_COLOR) {
			proper = collageModel.getFreeBorderProperties();
		} else if(uiType == ColorPaletteUiType.FREE_BG_COLOR) {
			proper = collageModel.getFreeBgProperties();
		}
		onStateChangedListener.onStateChanged();
		return (proper != null && proper.color != null) ? proper.color : defaultColor;
	}

	@Override
	public CollageModel getCollageModel() {
		return collageModel;
	}

	@Override
	public CollageLayoutModel getCurrentLayoutModel() {
		return collageModel.getCurrentLayoutModel();
	}

	@Override
	public void setGridFulllineMargin(int value) {
		collageModel.setGridFulllineMarginValue(value);
		updateView();
	}
	
	/**
	 * Shared by the full-line and outline margin setters. It marks the collage modified, re-lays
	 * out the cells and resets each frame's initial matrix so photos refit the new cell sizes. It
	 * also refreshes the layout thumbnails and shows the seekbar reset button.
	 */
	private void updateView() {
		setIsModified(true);
		collageLayoutView.updateCollageLayout();
		collageLayoutView.resetInitMatrixOfFrames();
		bottomMenuUI.updateCollageLayoutList();
		overlayButtonUI.showGridMenuSeekbarResetBtn(true);
		onStateChangedListener.onStateChanged();
	}
	
	@Override
	public void setGridOutlineMargin(int value) {
		collageModel.setGridOutlineMarginValue(value);
		updateView();
	}

	/**
	 * Unlike the other grid setters, this one does not mark the collage modified, reset frame
	 * matrices or show the reset button.
	 */
	@Override
	public void setGridInlineMargin(int value) {
		collageModel.setGridInlineMarginValue(value);
		collageLayoutView.updateCollageLayout();
		bottomMenuUI.updateCollageLayoutList();
		onStateChangedListener.onStateChanged();
	}

	@Override
	public void setGridCornerRound(int value) {
		setIsModified(true);
		collageModel.setGridCornerRoundValue(value);
		collageLayoutView.updateCollageLayout();
		bottomMenuUI.updateCollageLayoutList();
		overlayButtonUI.showGridMenuSeekbarResetBtn(true);
		onStateChangedListener.onStateChanged();
	}

	@Override
	public void setFreeBorderMargin(int value) {
		collageModel.setFreeBorderMarginValue(value);
		collageStampController.updateCollageLayout();
		onStateChangedListener.onStateChanged();
	}

	@Override
	public void setFreeCornerRoundMargin(int value) {
		collageModel.setFreeCornerRoundValue(value);
		collageStampController.updateCollageLayout();
		onStateChangedListener.onStateChanged();
	}

	@Override
	public void setCollageLayoutModel(CollageLayoutModel collageLayoutModel, boolean clickedByUser) {
		if (AppConfig.isDebug()) {
			LOG.debug(String.format("setCollageLayoutModel : %s, %s", collageLayoutModel.id, clickedByUser));
		}
		if(clickedByUser) {
			setIsModified(true);
		}
		editModel.setScalable(collageLayoutModel.isFreeLayoutType());
		getCollageModel().bottomLayoutListIndicatedId = collageLayoutModel.id;
		// The old cell selection belongs to the previous layout, so it is dropped before
		// switching.
		setCurrentFrameView(null);
		if(clickedByUser) {
			collageTooltipHelper.checkCollageLayoutTooltip();
		}
		// Read before setCurrentLayoutModel so the free-layout branch below can tell whether the
		// layout actually changed.
		CollageLayoutModel prevCollageModel = getCollageModel().getCurrentLayoutModel();
		getCollageModel().setCurrentLayoutModel(collageLayoutModel);
		pathListController.setCollageLayoutModel(collageLayoutModel);

		if(collageLayoutModel.isGridLayoutType()) {
			overlayButtonUI.updateOverlayButton();
			collageStampController.hideAllCollageStamps();
		} else {
			if(prevCollageModel != collageLayoutModel) {
				//colalgeLayoutModel 자체가 변경되었을때만 updateCollageLayout을 한다.
				collageStampController.generateCollageStamps(SpreadAnimationType.ALL);
				collageStampController.updateCollageLayout();
			}
			overlayButtonUI.updateOverlayButton();
		}
		collageLayoutView.setCollageLayoutModel(getCurrentLayoutModel(), clickedByUser);
		overlayButtonUI.updateCustomModeUI();
		onStateChangedListener.onStateChanged();
	}
	
	public boolean isModified() {
		return isModified;
	}

	public void setIsModified(boolean isModified) {
		this.isModified = isModified;
	}

	@Override
	public void changeNextCollageLayoutRatio() {
		setIsModified(true);
		CollageLayoutRatioType oldRatio = collageModel.layoutRatio;
		CollageLayoutRatioType newRatio = collageModel.layoutRatio;
		if (oldRatio == CollageLayoutRatioType.ONE_TO_ONE) {
			newRatio = CollageLayoutRatioType.FOUR_TO_THREE;
			NStatHelper.sendEvent(AREA_CODE_CMN, "ratio11button");
		} else if (oldRatio == CollageLayoutRatioType.THREE_TO_FOUR) {
			newRatio = CollageLayoutRatioType.ONE_TO_ONE;
			NStatHelper.sendEvent(AREA_CODE_CMN, "ratio34button");
		} else if (oldRatio == CollageLayoutRatioType.FOUR_TO_THREE) {
			newRatio = CollageLayoutRatioType.THREE_TO_FOUR;
			NStatHelper.sendEvent(AREA_CODE_CMN, "ratio43button");
		}
		updateCollageLayoutRatio(newRatio, true);
		onStateChangedListener.onStateChanged();
	}

	/**
	 * Fits the layout view to the new ratio inside the non-custom container rect. Every frame
	 * matrix is reset because cell sizes change. The new rect is reported to the edit listener and
	 * its size stored so later palette crops use the new aspect.
	 */
	private void updateCollageLayoutRatio(CollageLayoutRatioType newRatio, boolean byUser) {
		collageModel.layoutRatio = newRatio;
		overlayButtonUI.setRatioBtnImage(newRatio.getBtnResourceId());
		Rect parentRect = getLayoutContainerRect(false);

		Rect newRect = collageLayoutView.requestLayoutRatio(newRatio, parentRect);
		collageLayoutView.resetAllMatrixOfFrames();
		collageLayoutView.invalidate();
		bottomMenuUI.setCollageLayoutRatio(newRatio, byUser);
		editListener.onImageSizeChanged(newRect);
		// getCollageLayoutSize may first create the Size from the view; its values are then
		// overwritten with the new rect's width and height.
		Size collageLayoutSize = getCollageLayoutSize();
		collageLayoutSize.set(newRect.width(), newRect.height());
		// The crop ratio follows the stored layout size, so it is refreshed after that size is
		// updated.
		galleryConnector.refreshCropRatio();
	}

	@Override
	public void changeCustomMode(View view) {
		boolean oldCustomMode = collageModel.isCustomMode();
		boolean newCustomMode;
		if (!oldCustomMode) {
			newCustomMode = true;
		} else {
			newCustomMode = false;
		}
		if (AppConfig.isDebug()) {
			LOG.info("changeCustomMode " + newCustomMode);
		}
		collageModel.setCustomMode(newCustomMode);
		Rect oldParentRect = getLayoutContainerRect(oldCustomMode);
		Rect newParentRect = getLayoutContainerRect(newCustomMode);

		collageCustomModeAnimationHelper.runChangedCustomModeAnimation(collageLayoutView, oldParentRect, newParentRect, containerViewForCustomMode,
				newCustomMode, collageModel.layoutRatio, getCurrentLayoutModel(), overlayButtonUI, tooltipCtrl);
		
		if (newCustomMode) {
			hideAllDecoOverlays();
			bringToFrontOverlayButtons();
		} else {
			restoreAllDecoOverlays();
			bottomMenuUI.updateCollageLayoutList();
			onStateChangedListener.onStateChanged();
			editListener.bringToFrontWatermark();
		}
	}

	/*
	 * LayoutParent실제size를 의미한다. collagelayout를 포함하고 있는 layout이 된다. margin등을 정용하여 layout크기를 조정해야할때 활용하면 된다.
	 */
	private Rect getLayoutContainerRect(boolean customMode) {
		Rect rect = new Rect();
		int screenAvailableWidth = DeviceUtils.getDisplayWidth();
	    int gnbHeight = owner.getResources().getDimensionPixelSize(R.dimen.gnb_height); 
	    int menuHeight = owner.getResources().getDimensionPixelSize(R.dimen.collage_menu_height);
	    
		int screenAvailableHeight = DeviceUtils.getDisplayHeight() - gnbHeight - menuHeight;

		rect.left = 0;
		rect.top = 0;
		rect.right = screenAvailableWidth;
		rect.bottom = screenAvailableHeight;
		if (customMode) {
			int leftMargin = owner.getResources().getDimensionPixelSize(R.dimen.collage_custom_layout_margin_left);
			int topMargin = owner.getResources().getDimensionPixelSize(R.dimen.collage_custom_layout_margin_top);
			int rightMargin = owner.getResources().getDimensionPixelSize(R.dimen.collage_custom_layout_margin_right);
			int bottomMargin = owner.getResources().getDimensionPixelSize(R.dimen.collage_custom_layout_margin_bottom);

			rect.left = rect.left + leftMargin;
			rect.top = rect.top + topMargin;
			rect.right = rect.right - rightMargin;
			rect.bottom = rect.bottom - bottomMargin;
		}
		return rect;
	}

	/**
	 * Grid layouts need a current cell. Any other layout type needs a current stamp.
	 */
	boolean isFrameSelected() {
		boolean selected = true;
		if(getCurrentLayoutModel().layoutType == CollageLayoutType.GRID) {
			if(currentFrameView == null) selected = false;  
		} else {
			if(currentStampObj == null) selected = false;
		}
		return selected;
	}
	
	@Override
	public void onTapMenuTakePhotoFromCamera() {
		int pathSize = pathListController.getPathListSize();
		if(isFrameSelected()) {
			pathSize--;
		}
		if(pathSize >= 9) {
			AlertDialogHelper.showAlertDialogWithConfirmBtn(owner, String.format(owner.getString(R.string.collage_max_image_alert), 9));
		} else {
			CameraParam param = new CameraParam();
	    	param.setCameraLaunchType(CameraLaunchType.COLLAGE);
			CameraActivity.startActivityForResult(fragment, param, EditFragment.REQ_CODE_COLLAGE_TAKE_PHOTO_FROM_CAMERA);
		}
	}

	@Override
	public void onTapMenuTakePhotoFromAlbum(boolean isMultiSelect) {
		if(isMultiSelect) {
			int i = 0;
			if(collageModel.isGridLayoutType()) {
				i = getCurrentLayoutModel().getFrameSize();
			} 
			galleryStarter.startMultiSelectGallery(EditFragment.REQ_CODE_COLLAGE_TAKE_PHOTO_FROM_ALBUM, collageModel.albumMediaList, i);
		} else {
			galleryStarter.start(EditFragment.REQ_CODE_COLLAGE_TAKE_PHOTO_FROM_ALBUM);
		}
	}

	/**
	 * Rebuilds the whole photo set from albumMediaList and skips null items. With updateLayoutFlag
	 * set, a grid layout may first be switched to one with enough cells. The path mapping and grid
	 * transform info are then synced before the loader swaps its bitmaps, and
	 * onBitmapCacheCompleted redraws once loading ends.
	 */
	private void replaceAllImage(boolean updateLayoutFlag) {
		List<ImageItem> imageList = new ArrayList<ImageItem>();
		for (MediaItem item : collageModel.albumMediaList) {
			if (item != null) {
				imageList.add(new ImageItem(item.mFilePath, (int) item.mRotation));
			}
		}
		
		if(updateLayoutFlag) {
			updateLayoutIfFrameExceeded(imageList.size());
		}

		pathListController.sync(collageModel.albumMediaList);
		if(getCurrentLayoutModel().layoutType == CollageLayoutType.GRID) {
			// The selected cell's frame id, or null with no selection, is handed to the
			// transform-info update.
			String selectedFrameId = null;
			if(currentFrameView != null) {
				selectedFrameId = currentFrameView.getFrameId();
			}
			pathListController.updateTransformInfoMap(selectedFrameId);
		}
		imageLoaderWithCache.replaceAll(imageList, new CollageImageLoaderWithCache.OnLoadListener() {
			@Override
			public void onLoaded(boolean result) {
				if(AppConfig.isDebug()) {
					LOG.info("=== replaceAll.onLoaded === ");
				}
				onBitmapCacheCompleted();
			}
		});
	}

	/**
	 * Only for grid layouts: when there are more images than cells, the bottom menu forces a
	 * layout for that count. Example: 5 images in a 4-cell grid force a selection for 5. Free
	 * layouts are never switched.
	 */
	private void updateLayoutIfFrameExceeded(int imageListSizeToShow) {
		CollageLayoutType layoutType = getCurrentLayoutModel().layoutType;
		if (layoutType == CollageLayoutType.GRID && imageListSizeToShow > getCurrentLayoutModel().getFrameSize()) {
			bottomMenuUI.forceSelectLayout(imageListSizeToShow);
		}
	}

	/**
	 * Runs after a full reload. Free layouts add stamps only for the newly loaded photos, and grid
	 * layouts refresh every cell's image.
	 */
	private void onBitmapCacheCompleted() {
		CollageLayoutType layoutType = getCurrentLayoutModel().layoutType;
		if (layoutType == CollageLayoutType.FREE) {
			collageStampController.generateCollageStamps(SpreadAnimationType.NEW_ONLY);
		} else {
			collageLayoutView.updateCollagePhotoImage();
		}
		onStateChangedListener.onStateChanged();
		bottomMenuUI.updateCollageLayoutList();
	} 

	/**
	 * Runs after a single photo loads. The path goes into the selected cell or stamp, or into a
	 * new slot when nothing is selected.
	 */
	private void onBitmapCacheCompleted(String filePath) {
		CollageLayoutType layoutType = getCurrentLayoutModel().layoutType;
		if (layoutType == CollageLayoutType.FREE) {
			updateFreeType(filePath);
		} else if (layoutType == CollageLayoutType.GRID) {
			updateGridType(filePath);
			collageLayoutView.updateCollagePhotoImage();
		}
		onStateChangedListener.onStateChanged();
		bottomMenuUI.updateCollageLayoutList();
	}

	private void updateGridType(String filePath) {
		// 선택된 frameview가 없으면 빈 frame에 넣는다.
		if(currentFrameView != null) {
			// A selected cell gets the new path for its frame id and drops the photo it showed
			// before.
			getCurrentLayoutModel().setPathByFrameId(currentFrameView.getFrameId(), filePath);
		} else {
			getCurrentLayoutModel().setPathToEmptyFrame(filePath);
		}
	}

	private void updateFreeType(String filePath) {
		// 선택된 stamp가 없으면 새 stamp를 만든다.
		if (currentStampObj != null) {
			// Clears any earlier crop so the stamp shows the new photo uncut, and refits the
			// stamp's form to the new bitmap size. If the bitmap is not in the cache, the stamp
			// keeps its old image.
			currentStampObj.setCropedPhoto(false, null, null);
			Bitmap bitmap = imageLoaderWithCache.getBitmap(filePath);
			if (bitmap != null) {
				currentStampObj.setBitmap(bitmap);
				currentStampObj.updateStampFormForCollage(bitmap.getWidth(), bitmap.getHeight());
				currentStampObj.setOriginalImagePath(filePath);
			}
		} else {
			collageStampController.generateCollageStamps(SpreadAnimationType.NEW_ONLY);
		}
	}

	/**
	 * Loads newImage in place of oldPath; oldPath is empty when nothing is selected. On success
	 * the old path leaves the album and path list, a grid may grow to fit one more photo, and the
	 * selected cell's mapping is cleared. The new photo is then added and placed by
	 * onBitmapCacheCompleted. A failed load leaves everything unchanged.
	 */
	private void replaceImage(final ImageItem newImage, final String oldPath) {
		imageLoaderWithCache.replace(newImage, oldPath, new OnLoadListener() {
			@Override
			public void onLoaded(boolean result) {
				if (result) {
					if(AppConfig.isDebug()) {
						LOG.info("=== replaceImage.onLoaded === ");
					}
					collageModel.deleteAlbumMediaItem(oldPath);
					pathListController.deletePath(oldPath);
					updateLayoutIfFrameExceeded(pathListController.getPathListSize() + 1);  //기존 않에서 1개 추가 되는 진행이므로 템플릿 결정을 위해서 새로이 추가된 상태에서 알고리즘을 진행해야 하므로 +1해줘야 한다.  
					if(currentFrameView != null) {
						pathListController.deletePathByFrameId(currentFrameView.getFrameId());
					}
					addAlbumMediaItem(newImage);
					pathListController.addPath(newImage.path);
					onBitmapCacheCompleted(newImage.path);
				}
			}
		});
	}

	// collageModel의 albumList에 추가한다.
	protected void addAlbumMediaItem(ImageItem newImage) {
		// The media item's name is the file name, its URI is a file: URI built from the path, and
		// its orientation comes from the ImageItem.
		File file = new File(newImage.path);
		Uri uri = Uri.fromFile(file);
		collageModel.addAlbumMediaItem(new MediaItem(file.getName(), uri.toString(), newImage.path, newImage.orientation));
	}

	@Override
	public void onTapMenuFlipPhoto() {
		if(isFrameSelected()) {
			ImageView animView = null;
			PointF center = null;
			float rotateAngle = 0f;
			CollageLayoutType layoutType = getCurrentLayoutModel().layoutType; 
			if(layoutType == CollageLayoutType.FREE) {
				animView = currentStampObj.stampImageView;
				center = new PointF(currentStampObj.getCenterX(), currentStampObj.getCenterY());
				rotateAngle = currentStampObj.absRotateAngle;
			} else if(layoutType == CollageLayoutType.GRID) {
				animView = currentFrameView;
				center = currentFrameView.getBitmapCenter();
				rotateAngle = currentFrameView.getAbsRotateAngle();
				currentFrameView.toggleFlipFlag(center); 
			}
			if(animView != null && center != null) {
				FlipAnimation anim = new FlipAnimation(animView, rotateAngle, center);
				anim.setDuration(300);
				anim.setAnimationListener(new EndAnimationListener() {
					
					@Override
					public void onAnimationEnd(Animation animation) {
						saveLayoutTransformInfo();
					} 
				});
				animView.startAnimation(anim);
			}
		}
	}

	@Override
	public void onTapMenuCuttingPhoto() {
		// stamp가 선택된 상태
		if (currentStampObj != null) {
			// A stamp without an original image path cannot be cropped, so the tap is ignored.
			final String inputFilePath = currentStampObj.getOriginalImagePath();
			if (StringUtils.isBlank(inputFilePath)) {
				return;
			}
			// The stamp's generatedTime travels in the PhotoStampParam. onRestoreState also uses
			// the same value to find the stamp again.
			final long generatedTime = currentStampObj.generatedTime;
			final PhotoStampEditParam editParam = currentStampObj.getPhotoStampEditParam();
			final CollageFileCacheHolder cacheHolder = CollageFileCacheHolder.getInstance();
			// The cache directory is created inside the async task. On success the crop activity
			// starts with the original photo, an output path stamped with the current time to the
			// second, and the stamp's edit parameters, under
			// REQ_CODE_COLLAGE_TAKE_PHOTO_FROM_CROP.
			HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
				private String path = null;
				
				@Override
				public boolean executeExceptionSafely() throws Exception {
					path = cacheHolder.getFileCacher().getCacheDir();
					File file = new File(path);
					file.mkdirs();
					return true;
				}

				@Override
				public void onResult(boolean result, Exception e) {
					if (result && !StringUtils.isBlank(path)) {
						Date today = new Date();
						SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
						String outputPath = path + "/collage_crop_photo_" + date.format(today);
						Intent intent = new Intent(owner, CropPhotoStampActivity.class);
						intent.setDataAndType(Uri.fromFile(new File(inputFilePath)), "image/*");
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outputPath)));
						intent.putExtra("photoStampParam", new PhotoStampParam(EditMode.COLLAGE, true, generatedTime));
						intent.putExtra("paramPhotoStampEdit", editParam);
						fragment.startActivityForResult(intent, EditFragment.REQ_CODE_COLLAGE_TAKE_PHOTO_FROM_CROP);
					}
				}
			});
			task.executeOnMultiThreaded();
		}
	}

	@Override
	public void onTapMenuDeletePhoto() {
		if(isFrameSelected()) {
			if(getCurrentLayoutModel().isFreeLayoutType()) {
				String filePath = currentStampObj.getOriginalImagePath();
				pathListController.deletePath(filePath);
				imageLoaderWithCache.unload(filePath);
				collageStampController.deleteCroppedBitampIfNecessary(currentStampObj);
				collageModel.deleteAlbumMediaItem(filePath);
				collageStampController.getStampCtrl().setFocusStamp(null);
				collageStampController.generateCollageStamps(SpreadAnimationType.NONE);
				setCurrentStampObj(null);
				bottomMenuUI.updateFreeMenuBtn();
			} else if(getCurrentLayoutModel().isGridLayoutType()) {
				String frameId = currentFrameView.getModel().getId();
				String filePath = pathListController.getPathByFrameId(frameId);
				imageLoaderWithCache.unload(filePath);
				pathListController.deletePathByFrameId(frameId);
				collageModel.deleteAlbumMediaItem(filePath);
				collageLayoutView.updateCollagePhotoImage();
			}
			collageTooltipHelper.checkCollageLayoutTooltip();
			onStateChangedListener.onStateChanged();
		}
	}

	@Override
	public void onTapMenuNewCollage() {
		setCurrentStampObj(null);
		setCurrentFrameView(null);
		editListener.resetAll();
		editListener.changeGnb(EditType.COLLAGE_LIST);
		collageModel.reset();
		reset();
		cleanUp(true, true);
		onStateChangedListener.onStateChanged();
	}

	@Override
	public void cleanUp(boolean forceToRelease, boolean isNewCollage) {
		if (forceToRelease) {
			imageLoaderWithCache.unloadAll();
			collageStampController.clear();
		}
		pathListController.clearAll(isNewCollage);
		bottomMenuUI.updateCollageLayoutList();
		collageLayoutView.updateCollagePhotoImage();
		CollageDrawHelper.releaseMaskBitmap();
	}

	@Override
	public void showTapMenu(MenuRunFrom menuType, Point pickerPoint) {
		if(MenuRunFrom.PLUS_BTN.equals(menuType)) {
			setCurrentFrameView(null);
			setCurrentStampObj(null);
		}

		if(tapMenuDialog == null || !tapMenuDialog.isShowing()) {
			tapMenuDialog = new CollageTapMenuDialog(owner, this);
			tapMenuDialog.showTabMenu(menuType, pickerPoint);
		}
	}

	@Override
	public void setColorPaletteUiType(ColorPaletteUiType colorUiType) {
		collageModel.setColorPaletteUiType(colorUiType);
	}
	
	public ColorPaletteUiType getColorPaletteUiType() {
		return collageModel.getColorPaletteUiType();
	}

	@Override
	public void leaveCustomModeIfNessary() {
		if (collageModel.isCustomMode()) {
			changeCustomMode(null);
		}
		onStateChangedListener.onStateChanged();
	}

	@Override
	public void setBottomMenuUIVisible(boolean bottomMenuVisible) {
		if(collageModel.getGnbType() != CollageGnbType.NO_COLLAGE) {
			collageStampController.getStampCtrl().setFocusStamp(null);
		}
		collageModel.bottomMenuVisible = bottomMenuVisible;
		collageModel.setIgnoreGlobalTouchEventFlag(bottomMenuVisible);
		overlayButtonUI.updateOverlayButton();
	}
	
	@Override
	public void resetGridMenuSeekBar() {
		CollageModel newModel = new CollageModel();
		setGridFulllineMargin(newModel.getGridFulllineMarginValue());
		setGridOutlineMargin(newModel.getGridOutlineMarginValue());
		setGridCornerRound(newModel.getGridCornerRoundValue());
		bottomMenuUI.resetGridSeekBar(newModel);
		onStateChangedListener.onStateChanged();
	}

	@Override
	public void onCameraActivityResult(int resultCode, Intent data) {
		if (data != null && resultCode == Activity.RESULT_OK) {
			setIsModified(true);
			SavedImageInfo imageInfo = (SavedImageInfo) data.getParcelableExtra("savedImage");
			if (imageInfo != null) {
				replaceImage(new ImageItem(imageInfo.path, imageInfo.orientation), getCurrentPhotoFilePath());
			}
		}
	}
	
	@Override
	public void onAlbumActivityResult(int resultCode, Intent data) {
		if (data != null && resultCode == Activity.RESULT_OK) {
			setIsModified(true);
			boolean isMultiSelect = data.hasExtra(Intent.EXTRA_STREAM);
			if(isMultiSelect) {
				//다중선택으로 사진을 선택한 케이스
				List<MediaItem> list = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if(!equalsMediaList(collageModel.albumMediaList, list)) {
					collageModel.setAlbumMediaItems(list); 
					replaceAllImage(true);
				}
			} else {
				//단일선택으로 사진을 선택한 케이스 
				processSingleSelectAlbumResult(data);
			}
		}
	}
	@Override
	public void initUriList(ArrayList<Uri> uriArrayList){
		setIsModified(true);
		ArrayList<MediaItem> mediaItemArrayList = new ArrayList<MediaItem>(); 
		for(int i=0; i<uriArrayList.size(); i++){
			if(i == 9){
				CustomToastHelper.showWarn(owner, owner.getString(R.string.gallery_alert_exceed_max_selectable_count,String.valueOf(9)));
				break;
			}
			MediaItem mediaItem = ImageFacade.getItem(owner, uriArrayList.get(i));
			if(mediaItem != null){
				mediaItemArrayList.add(mediaItem);
			}
		}
		collageModel.setAlbumMediaItems(mediaItemArrayList); 
		replaceAllImage(true);
	}
	
	/**
	 * Queries the media store in a SimpleProgressAsyncTask for the picked photo's path and
	 * orientation. A null cursor, an empty result or any query exception returns false, and the
	 * pick is then ignored.
	 */
	private void processSingleSelectAlbumResult(final Intent data) {
		SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(owner, new HandyAsyncCommandEx() {
			private String albumPhotoPath;
			private float orientation = 0.0f;
			@Override
			public boolean executeExceptionSafely() throws Exception {
				Uri uri = data.getData();
				String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};
				Cursor cursor = null;
				try {
					cursor = owner.getContentResolver().query(uri, proj, null, null, null);
					if(cursor == null || cursor.getCount() == 0) {
						return false;
					}
					int columnIndex = cursor.getColumnIndexOrThrow(proj[0]);  
					int orientationIndex = cursor.getColumnIndexOrThrow(proj[1]);
					// Only the first row of the result is read.
					cursor.moveToNext();  
					albumPhotoPath = cursor.getString(columnIndex);
					orientation = cursor.getInt(orientationIndex); 
				} catch (Exception e){
					return false;
				} finally {
					if(cursor != null) cursor.close();
				}
				return true;
			}
			
			@Override
			public void onResult(boolean result, Exception e) {
				if(result && !StringUtils.isBlank(albumPhotoPath)) {
					replaceImage(new ImageItem(albumPhotoPath, (int)orientation), getCurrentPhotoFilePath());
				}
			}
		});
		task.executeOnMultiThreaded();
	}
	
	/**
	 * An empty string means no selection, which replaceImage then treats as nothing to remove. It
	 * returns null when the current layout is neither free nor grid.
	 */
	private String getCurrentPhotoFilePath() {
		String photoFilePath = null;
		if (getCurrentLayoutModel().isFreeLayoutType()) {
			if (currentStampObj == null) {
				photoFilePath = "";
			} else {
				photoFilePath = currentStampObj.getOriginalImagePath();
			}
		} else if (getCurrentLayoutModel().isGridLayoutType()) {
			if (currentFrameView == null) {
				photoFilePath = "";
			} else {
				String frameId = currentFrameView.getFrameId();
				photoFilePath = pathListController.getPathByFrameId(frameId);
			}
		}
		return photoFilePath;
	}
	
	/*
	 * free type에서만 crop결과가 처리된다. 선택된 stamp가 있을 때만 적용한다.
	 */
	@Override
	public void onCropActivityResult(int resultCode, Intent data) {
		if (data != null && resultCode == Activity.RESULT_OK) {
			if (currentStampObj != null) {  // free type 이다. 
				setIsModified(true);
				// The border and edit parameters from the crop screen are applied to the selected
				// stamp through the stamp controller.
				BorderParam borderParam = (BorderParam) data.getParcelableExtra("border");
				PhotoStampEditParam photoStampEditParam = (PhotoStampEditParam) data.getParcelableExtra("paramPhotoStampEdit");
				collageStampController.replace(currentStampObj, borderParam, photoStampEditParam);
			}
		}
	}

	@Override
	public void saveLayoutTransformInfo() {
		getCurrentLayoutModel().saveLayoutTransformInfo(collageLayoutView);
		onStateChangedListener.onStateChanged();
	}

	/**
	 * Compares the two lists item by item by file path, in order, and two null lists count as
	 * equal. Example: [a, b] against [b, a] is unequal. Items are assumed non-null with non-null
	 * paths.
	 */
	private boolean equalsMediaList(List<MediaItem> list, List<MediaItem> newList) {
	    if (list == null && newList == null) {
	    	return true;
	    } 
	    
	    if ((list == null && newList != null) || (list != null && newList == null)) {
	    	return false;
	    } 
	
	    int listSize = list.size();
	    int newListSize = newList.size();
	    if (listSize != newListSize) {
	    	return false;
	    }
	    for (int i = 0; i < listSize; i++) {
	    	MediaItem listItem = list.get(i);
	    	MediaItem newListItem = newList.get(i);
	    	if (!listItem.mFilePath.equals(newListItem.mFilePath)) {
	    		return false;
	    	}
	    }
	    return true;
	}
	
	@Override
	public CollageTrashCtrl getTrashController() {
		return trashController;
	}
	
	@Override
	public void onRestoreState(Bundle savedInstanceState) {
		setIsModified(savedInstanceState.getBoolean(PARAM_IS_MODIFIED, false));
		bottomMenuUI.onRestoreState(savedInstanceState);
		paletteGalleryOpenned = savedInstanceState.getBoolean(PARAM_PALETTE_GALLERY_OPENNED, false);
		// May be null if it was never saved; getCollageLayoutSize then recreates it from the view.
		collageLayoutSize = (Size) savedInstanceState.getSerializable(PARAM_COLLAGE_LAYOUT_SIZE);
		collageModel.onRestoreState(savedInstanceState);
		savedCollageModel.onRestoreSimpleState(savedInstanceState);
		pathListController.sync(collageModel.albumMediaList);
		collageStampController.onRestoreState(savedInstanceState);
		long currentStampObjId = savedInstanceState.getLong(PARAM_CURRENT_STAMP_OBJ_ID, 0);
		if(currentStampObjId != 0) {
			CollageStampObject foundStamp = collageStampController.findStampObjByGeneratedTime(currentStampObjId);
			setCurrentStampObj(foundStamp);
		}
		restore();

		String currentFrameViewId = savedInstanceState.getString(PARAM_CURRENT_FRMAE_VIEW_ID);
		if(StringUtils.isNotEmpty(currentFrameViewId)) {
			setCurrentFrameView(collageLayoutView.findFrameViewByFrameId(currentFrameViewId));
		}
		
		restoreBgBitmap();
	}

	/**
	 * Runs only when a palette target uses USER_PHOTO. It reads the full-size bitmaps from the
	 * same cache keys that the palette crop wrote, on the save IO executor. It then redraws the
	 * layout and refreshes the color button if the outer-border palette is open.
	 */
	private void restoreBgBitmap() {
		if(collageModel.getGridOutterBorderProperties(false).type == Type.USER_PHOTO || collageModel.getFreeBgProperties().type == Type.USER_PHOTO) {
			new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
				
				@Override
				public boolean executeExceptionSafely() throws Exception {
					if(collageModel.getGridOutterBorderProperties(false).type == Type.USER_PHOTO) {
						SafeBitmap bitmap = EditImageCacheHelper.get("bigImageMemoryCacher", 
								"genericResourceImageFileCacher", 
								"collageGridBorderPhotoURI");
						if(SafeBitmapChecker.getBitmapSafely(bitmap) != null) {
							collageModel.setGridBorderBitmap(bitmap);
						}
					}
					if(collageModel.getFreeBgProperties().type == Type.USER_PHOTO) {
						SafeBitmap bitmap = EditImageCacheHelper.get("bigImageMemoryCacher", 
								"genericResourceImageFileCacher", 
								"collageFreeBackgroundPhotoURI");
						if(SafeBitmapChecker.getBitmapSafely(bitmap) != null) {
							collageModel.setFreeBGBitmap(bitmap);
						}
					}
					return true;
				}
				
				@Override
				public void onResult(boolean result, Exception e) {
					collageLayoutView.invalidate();
					ColorPaletteUiType uiType = collageModel.getColorPaletteUiType();
					if(uiType == ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR) {
						bottomMenuUI.updateColorPickerBtn(collageModel.getGridOutterBorderProperties(false));
					}
				}
			}).executeOnExecutor(ThreadingPolicy.SAVE_IO_EXECUTOR);
		}
	}
	
	@Override
	public void onSaveState(Bundle outState) {
		bottomMenuUI.onSaveState(outState);
		outState.putBoolean(PARAM_PALETTE_GALLERY_OPENNED, paletteGalleryOpenned);
		outState.putSerializable(PARAM_COLLAGE_LAYOUT_SIZE, collageLayoutSize);
		outState.putBoolean(PARAM_IS_MODIFIED, isModified);
		collageModel.onSaveState(outState);
		savedCollageModel.onSaveSimpleState(outState);
		collageStampController.onSaveState(outState);
		if(currentStampObj != null) {
			outState.putLong(PARAM_CURRENT_STAMP_OBJ_ID, currentStampObj.generatedTime);
		}
		if(currentFrameView != null) {
			outState.putString(PARAM_CURRENT_FRMAE_VIEW_ID, currentFrameView.getFrameId());
		}
	}

	@Override
	public void onActivated(CollageGnbType collageGnbType) {
		collageModel.setGnbType(collageGnbType);
		
		overlayButtonUI.updateOverlayButton();
		bottomMenuUI.showMenuType(collageModel);
	}

	@Override
	public void onDeactivated(CollageGnbType collageGnbType) {
		collageModel.setGnbType(CollageGnbType.NO_COLLAGE);

		leaveCustomModeIfNessary();
		bottomMenuUI.hide();
		overlayButtonUI.hideAll();
		touchStatus = TouchStatus.NONE;
	}

	/**
	 * Converts the point to layout-local coordinates by subtracting the layout view's left and
	 * top. Example: x 300 with a layout left of 40 is tested at 260.
	 */
	public CollageFrameView findChildFrameView(int x, int y) {
		int localX = x - collageLayoutView.getLeft();
		int localY = y - collageLayoutView.getTop();
		return collageLayoutView.findChildFrameView(localX, localY);
	}

	@Override
	public void bringToFrontOverlayButtons() {
		overlayButtonUI.brinToToFrontOverlayView();
		trashController.bringToFront();
	}

	@Override
	public void setGestureListener(EditGestureListener gestureListener) {
		this.gestureListener = gestureListener; 
	}

	/**
	 * NONE until a gesture picks a mode. FRAMEVIEW_TOUCH_MODE pans one cell's photo,
	 * SWITCHING_MODE drags cells to swap them, and SCALE_MODE scales the whole layout.
	 */
	enum TouchStatus {
		NONE, FRAMEVIEW_TOUCH_MODE, SWITCHING_MODE, SCALE_MODE;
	};

	public void startGalleryForPalette(ColorPaletteType colorPaletteType) {
		// The flag is set before launching so that onPaletteGalleryResult claims the result.
		paletteGalleryOpenned = true;
		galleryConnector.startAlbumActivity();
	}

	protected void setCurrentFrameView(CollageFrameView frameView) {
		if (AppConfig.isDebug()) {
			LOG.info(String.format("setCurrentFrameView : %s", frameView != null ? frameView.getFrameId() : "unselected"));
		}
		currentFrameView = frameView;
	}

	/**
	 * The stamp controller's focus is set in the same call as the field, so selection and focus
	 * stay in step.
	 */
	private void setCurrentStampObj(CollageStampObject stampObj) {
		if (AppConfig.isDebug()) {
			LOG.info(String.format("setCurrentFrameView : %s", stampObj != null ? stampObj.getOriginalImagePath() : "unselected"));
		}
		collageStampController.getStampCtrl().setFocusStamp(stampObj);
		currentStampObj = stampObj;
	}

	/**
	 * Clears the view matrices and the stored transform for the current cell. With no cell
	 * selected it does nothing.
	 */
	protected void resetPhoto() {
		if(currentFrameView != null) {
			currentFrameView.resetAllMatrix();
			String frameId = currentFrameView.getFrameId();
			getCurrentLayoutModel().resetTransfrom(frameId);
			currentFrameView.invalidate();
		}
	}

	public void onPaletteGalleryActivityResult(int requestCode, int resultCode, Intent data) {
		galleryConnector.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The grid outer border and the free background each have a full-size key and a thumbnail key.
	 * Any other palette type gives null, which callers treat as "no palette photo".
	 */
	private String getSaveBitmapURI(boolean isThumbURI) {
		ColorPaletteUiType uiType = collageModel.getColorPaletteUiType();
		return uiType == ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR ? 
				isThumbURI ? "collageGridBorderPhotoThumbURI" : "collageGridBorderPhotoURI":
				uiType == ColorPaletteUiType.FREE_BG_COLOR ? 
				isThumbURI ? "collageFreeBackgroundPhotoThumbURI" : "collageFreeBackgroundPhotoURI" : 
				null;
	}

	/**
	 * Built from the layout view when missing or empty; otherwise the stored size is returned.
	 */
	private Size getCollageLayoutSize() {
		if(collageLayoutSize == null || collageLayoutSize.isEmpty()) {
			collageLayoutSize = new Size(collageLayoutView);
		} 
		return collageLayoutSize;
	}

	@Override
	public boolean onPaletteGalleryResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false; 
		if(paletteGalleryOpenned) {
			if(resultCode != Activity.RESULT_OK) {
				paletteGalleryOpenned = false;
				handled = true;
			} else {
				setIsModified(true);
				galleryConnector.onActivityResult(requestCode, resultCode, data);
				if(requestCode == 1003) {
					paletteGalleryOpenned = false;
				}
				handled = true;
			}
		}
		return handled;
	}

	public Bitmap getPalettePhotoThumb() {
		ColorPaletteUiType colorPaletteUiType = collageModel.getColorPaletteUiType();
		return colorPaletteUiType == ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR ? 
				gridBorderPhotoThumb : colorPaletteUiType == ColorPaletteUiType.FREE_BG_COLOR ? 
						freeBackgroundPhotoThumb : null;
	}

	/**
	 * Loads both palette thumbnails from the small image cache and notifies the palette list once
	 * done, so the thumbnails appear without a reselect.
	 */
	private void initPalettePhotoThumb() {
		new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			
			@Override
			public boolean executeExceptionSafely() throws Exception {
				SafeBitmap safeThumbBitmap = EditImageCacheHelper.get("smallImageMemoryCacher", 
						"genericResourceImageFileCacher", 
						"collageGridBorderPhotoThumbURI");
				if(SafeBitmapChecker.getBitmapSafely(safeThumbBitmap) != null) {
					gridBorderPhotoThumb = safeThumbBitmap.getBitmap();
					safeThumbBitmap.clear();
				}
				safeThumbBitmap = EditImageCacheHelper.get("smallImageMemoryCacher", 
						"genericResourceImageFileCacher", 
						"collageFreeBackgroundPhotoThumbURI");

				if(SafeBitmapChecker.getBitmapSafely(safeThumbBitmap) != null) {
					freeBackgroundPhotoThumb = safeThumbBitmap.getBitmap();
					safeThumbBitmap.clear();
				}
				return true;
			}
			
			@Override
			public void onResult(boolean result, Exception e) {
				bottomMenuUI.notifyPaletteDataSetChanged();
			}
		}).executeOnMultiThreaded();
	}
	
	// 현재 layout model의 custom layout을 초기화한다.
	public void resetCustomMode() {
		// After the model is reset, the container and layout view are re-laid out and the
		// custom-mode buttons updated.
		getCurrentLayoutModel().reset();
		containerViewForCustomMode.requestCustomLayout();
		collageLayoutView.requestCollageLayout();
		overlayButtonUI.updateCustomModeUI();
	}

	public void updateOverlayButtonUI() {
		overlayButtonUI.updateCustomModeUI();
	}

	@Override
	public void combineCollage(Bitmap canvasBitmap, Canvas canvas, Size drawingSize) {
		CollageSaver saver = new CollageSaver(this, canvasBitmap, collageLayoutView, getCurrentLayoutModel());
		if(getCurrentLayoutModel().isGridLayoutType()) {
			saver.saveGridCollage(owner, canvas, drawingSize);
		} else {
			saver.drawBackground(owner, canvas, drawingSize);
		}
	}

	@Override
	public Bitmap createCollageBitmap(int longSide, int shortSide) {
		Bitmap bitmap = null; 
		try {
			if(collageModel.layoutRatio == CollageLayoutRatioType.ONE_TO_ONE) {
				bitmap = BitmapEx.createBitmap(longSide, longSide, Config.ARGB_8888);
			} else if(collageModel.layoutRatio == CollageLayoutRatioType.THREE_TO_FOUR) {
				bitmap = BitmapEx.createBitmap(shortSide, longSide, Config.ARGB_8888);
			} else {
				bitmap = BitmapEx.createBitmap(longSide, shortSide, Config.ARGB_8888);
			}
		} catch(OutOfMemoryError e) {
			CustomToastHelper.showWarn(owner, R.string.exception_out_of_memory);
		}
		return bitmap;
	}
	
	@Override
	public void onTapMenuResetPhoto() {
		resetPhoto();
		onStateChangedListener.onStateChanged();
	}

	@Override
	public void applyScale(Matrix m) {
		if(m.isIdentity() || !collageModel.isGridLayoutType()) {
			collageLayoutView.setScaleMatrix(m);
			collageLayoutView.invalidate();
		}
	}

	@Override
	public boolean isCollageStampFocused() {
		if(!collageModel.getCurrentLayoutModel().isFreeLayoutType()) {
			return false;
		}
		return collageStampController.isCollageStampFocused();
	}

	@Override
	public boolean isModifiedByUser() {
		if(!isModified) {
			return false;
		}
		return isDecoChanged();
	}
	@Override
	public boolean isDecoChanged() {
		return !collageModel.equals(savedCollageModel);
	}

	/**
	 * Baseline for isDecoChanged. It is taken in initController and in saveState, and its simple
	 * state goes into the bundle.
	 */
	CollageModel savedCollageModel;
	@Override
	public void saveState() {
		savedCollageModel = new CollageModel(collageModel);
	}

	/**
	 * 그리드인 경우 두 frameView의 이미지를 스왑한다.
	 */
	public void swapImages(
			CollageFrameView srcFrameView,
			CollageFrameView destFrameView) {
		String srcFrameId = srcFrameView.getModel().getId();
		String destFrameId = destFrameView.getModel().getId();
		
		// The model swap runs first. Each view then receives the transform info the model now
		// holds for its frame id, applies it and redraws.
		swapImages(srcFrameId, destFrameId);
		FrameTransformInfo srcTransformInfo = getCurrentLayoutModel().getTransInfoByFrameId(srcFrameId);
		srcFrameView.setPureTransformInfo(srcTransformInfo.getPureTransformInfo());
		
		FrameTransformInfo destTransformInfo = getCurrentLayoutModel().getTransInfoByFrameId(destFrameId);
		destFrameView.setPureTransformInfo(destTransformInfo.getPureTransformInfo());
		
		srcFrameView.applyPureTransformInfo();
		destFrameView.applyPureTransformInfo();
		srcFrameView.invalidate();
		destFrameView.invalidate();
		
		onStateChangedListener.onStateChanged();
	}
	/**
	 * 현재 layout model에서 두 frame의 이미지를 스왑한다.
	 * */
	public void swapImages(String srcFrameId, String destFrameId) {
		getCurrentLayoutModel().swapImages(srcFrameId, destFrameId);
	}
	
	/**
	 * Bringing the layout container to the front covers the stamps and overlays drawn above it.
	 */
	public void hideAllDecoOverlays() {
		layoutFullContainerView.bringToFront();
	}

	public void restoreAllDecoOverlays() {
		editLayoutHolder.bringToFrontStampViews();
		overlayButtonUI.brinToToFrontOverlayView();
	}
	
	public void shuffleLayoutModel() {
		if (AppConfig.isDebug()) {
			LOG.info("shuffle requested!!");
		}
		pathListController.shuffle();
	}

	@Override
	public void updateBottomMenuUI() {
		bottomMenuUI.updateFreeMenuBtn();
	}

	@Override
	public boolean onBackPressed() {
		return bottomMenuUI.onBackPressed();
	}
	
	@Override
	public void hideAllOverlayButtons() {
		overlayButtonUI.hideAll();
	}

	@Override
	public void showOverlayButtons() {
		overlayButtonUI.updateOverlayButton();
	}
	
	@Override
	public boolean isEdited() {
		return true;
	}

	/**
	 * Animates a horizontal mirror around center by applying scale changes step by step to the
	 * target's matrix. Each frame divides the new scale by the previous one, so the factors
	 * multiply up to the target scale.
	 */
	public class FlipAnimation extends Animation {
		private float rotateAngle = 0f;
		private float oldScale = 1f;
		private ImageView imgView;
		private PointF center;

		public FlipAnimation(ImageView imgView, float rotateAngle, PointF center) {
			this.imgView = imgView;
			this.rotateAngle = rotateAngle;
			this.center = center;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// 앞 절반은 가로 scale을 1에서 0으로, 뒤 절반은 0에서 -1로 바꾼다.
			float scale = 1f;
			if(interpolatedTime < 0.5f) {
				scale = 1f - interpolatedTime * 2f;
			} else if(interpolatedTime > 0.5f) {
				scale = -(-1f + interpolatedTime * 2f);
			}
			// The target is matched against the current cell or stamp on every frame. If the
			// selection moves to something else mid-animation, neither matrix is changed.
			if(currentFrameView == imgView) {
				Matrix matrix = imgView.getImageMatrix();
				// The rotation is undone, x is scaled about the center, and the rotation is put
				// back, so the flip runs along the photo's own axis. Example: a previous scale of
				// 0.5 and a new one of 0.25 apply a factor of 0.5.
				matrix.postRotate(-rotateAngle, center.xPos, center.yPos);
				matrix.postScale(scale / oldScale, 1f, center.xPos, center.yPos);
				matrix.postRotate(rotateAngle, center.xPos, center.yPos);
				imgView.setImageMatrix(matrix);
				imgView.invalidate();
			} else if(currentStampObj != null && currentStampObj.stampImageView == imgView) {
				Matrix matrix = currentStampObj.getStampMatrix();
				matrix.postRotate(-rotateAngle, center.xPos, center.yPos);
				matrix.postScale(scale / oldScale, 1f, center.xPos, center.yPos);
				matrix.postRotate(rotateAngle, center.xPos, center.yPos);
				currentStampObj.setStampMatrix(matrix);
			}
			// Kept so the next frame applies only the change from this frame's scale.
			oldScale = scale;
		}
	}

}
