/*
 * Works out where the camera preview, its visible crop window and the top and bottom menus sit on
 * screen, then applies that geometry to the views' layout params. init() binds the views owned by
 * TakeCtrl, reads the display size and top bar height, picks a MenuLayoutType and computes sizes.
 * updateLayout() recomputes the surface, visible-surface and relative crop rects and pushes them
 * to the surface, mask, overlays, center controls and bottom popup. The rects stay in fields that
 * callers read through getters, and buildCropRect maps them onto a landscape picture size. init()
 * must run before updateLayout(), because the views and menuLayoutType start out null.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.linecorp.b612.android.filter.oasis.FilterOasisParam;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;
import jp.quatenex.linecamera.android.common.helper.AlphaAnimatorHelper;
import jp.quatenex.linecamera.android.edit.filter.FilterListModel;
import jp.quatenex.linecamera.android.shooting.model.AspectRatioType;
import jp.quatenex.linecamera.android.shooting.model.CameraModel;
import jp.quatenex.linecamera.android.shooting.model.PictureSize;
import jp.quatenex.linecamera.android.shooting.model.PopupType;

public class LayoutComposer {
	/**
	 * Fade time in milliseconds for the alpha mask in requestLayoutParam.
	 */
	public static final int ANI_DURATION = 500;

	/**
	 * Duration in milliseconds of the combined bottom menu and popup animation in animateBottom.
	 */
	public static final int BOTTOM_POPUP_DURATION = 300;

	private static final LogObject LOG = new LogObject("CameraCtrl");

	/**
	 * Float division, about 1.333; multiplying the screen width by it gives the height a portrait
	 * 3:4 preview needs.
	 */
	static final float FOUR_TO_THREE_RATIO = 4/3f;
	/**
	 * Evaluated once when the class loads and used as the floor height of the bottom menu and
	 * popup.
	 */
	static final int MIN_BOTTOM_MENU_HEIGHT = GraphicUtils.dipsToPixels(93);

	private final TakeCtrl tc;
	private final ViewFindableById vf;
	private final Activity owner;
	private final CameraModel model;

	private View alphaMaskSurface;
	private View surfaceHolder;
	private View surface;
	public View topMainMenu;
	private View bottomMenu;
	private View globalVisibleSurface;
	private FrameLayout zoomHolder;
	private FrameLayout centerBtnHolder;

	private LinearLayout exposureHolder;

	private View sectionRangeContainer;
	private View topLayer;

	/*
	 * GlobalSurfaceRect -- ベースとなるPreviewSizeに基づいたサイズ(回転を考慮してない) | 例、1:1ならCamera previewSize=4x3, 1:1のRect(中央寄り)
	 * GlobalVisibleSurfaceRect -- Ratioに基づいたサイズ | 例、1:1ならcamera previewSize=4x3, 1:1のRect(中央寄り)
	 * RelativeCropRect -- globalSurfaceRectに基づいた相対的なRect | 例、1:1ならcamera previewSize=4x3、globalSurfaceRectに基づいた1:1のRect(中央寄りで上下が0...)の相対的(0~1.0)なRect
	 * PictureSize -- 最終的な写真サイズ | globalSurfaceRectに基づいておらず、単にCamera previewSizeの縦横を置き換えた状態
	 */
	private int topMenuHeight;
	/**
	 * Derived in buildControlSize from the layout type and the surface height; used for the bottom
	 * menu, the popup and the control margins.
	 */
	private int bottomMenuHeight;
	/**
	 * Set only in requestBottomPopupLayout and read again by animateBottom as the translation
	 * target.
	 */
	private int bottomPopupHeight;
	/**
	 * Raw display pixels read once in init and not refreshed anywhere else in this class.
	 */
	public int screenHeight;
	public int screenWidth;

	private int centerControlWidth;
	private int bottomRatioBgHeight;

	Rect globalRect = new Rect();
	private Rect globalSurfaceRect = new Rect();
	private Rect globalVisibleSurfaceRect = new Rect();
	RectF relativeCropRect = new RectF();

	/**
	 * Chosen once in init by buildMenuLayoutType; it selects the formulas for every rect and for
	 * the bottom menu height.
	 */
	public MenuLayoutType menuLayoutType;

	public LayoutComposer(TakeCtrl tc) {
		this.tc = tc;
		this.vf = tc.vf;
		this.owner = tc.owner;
		this.model = tc.cm;
	}

	/**
	 * Order matters: the screen size and topMenuHeight must be set before buildMenuLayoutType
	 * reads them, and buildControlSize needs the resulting menuLayoutType.
	 */
	public void init() {
		surfaceHolder = tc.takeSurface.surfaceHolderView;
		surface = tc.takeSurface.surfaceView;

		zoomHolder = (FrameLayout) tc.takeSurface.centerControlLayout.findViewById(R.id.zoom_holder);
		centerBtnHolder = (FrameLayout) tc.takeSurface.centerControlLayout.findViewById(R.id.center_btn_holder);
		exposureHolder = (LinearLayout) tc.takeSurface.centerControlLayout.findViewById(R.id.exposure_holder);

    	globalVisibleSurface = vf.findViewById(R.id.global_visible_surface);

		sectionRangeContainer = vf.findViewById(R.id.section_range_container);

		alphaMaskSurface = tc.takeSurface.alphaMaskSurface;

		topLayer = vf.findViewById(R.id.take_top_layer);

		topMainMenu = tc.topMainMenu.menu;
		bottomMenu = tc.bottomMainMenu.bottomMenu;

		topMenuHeight = (int) owner.getResources().getDimension(R.dimen.camera_top_control_bar_height);

		//screen size built
		Display display = tc.owner.getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();

		//setups
    	buildMenuLayoutType();
    	buildControlSize();

    	//setup bottom
    	animateBottom(PopupType.CLOSE, tc.vm.getPopupType());
	}


	/**
	 * 各種サイズを最新の状態に更新、パーツに適用する
	 */
	public void updateLayout(boolean animation) {
		// The rects must be rebuilt first, because every request method below reads them.
		buildLayoutParam();

		//alphaMask includes surface resize
		requestLayoutParam(animation);
	}

	private void requestLayoutParam(boolean animation) {
		// The mask is shown whenever the camera counts as closed, which includes any full-screen
		// transition.
		AlphaAnimatorHelper.show(alphaMaskSurface, !isCameraOpened(), animation, ANI_DURATION, new AccelerateInterpolator());
		updateSurfaceLayoutWithFullScreen();
    	requestVisibleSurfaceWindowLayout();
    	requestBottomPopupLayout();

    	//control layoutはvisibleSurfaceに依存
    	requestControlLayout();
	}

	private void updateSurfaceLayoutWithFullScreen() {
		// During a full-screen transition the resize is posted to the holder's queue so that it
		// runs after the current pass; otherwise it is applied at once.
		if (!tc.cm.isFullScreenTransition()) {
			updateSurfaceLayout();
			updateMaskLayout();
		} else {
			surfaceHolder.post(new Runnable() {
				public void run() {
					updateSurfaceLayout();
					updateMaskLayout();
				}
			});
		}
	}


	/**
	 * 各種コントロールレイアウトを更新
	 * takevideo, zoom, ratio,..etc
	 */
   	public void requestControlLayout() {
		// The center buttons fill the gap between the bottom of the top menu and the bottom menu;
		// getBottom() is 0 until the top menu has been laid out.
		int t,b;
		t = topMainMenu.getBottom();
    	b = bottomMenuHeight;
    	FrameLayout.LayoutParams centerParam = (FrameLayout.LayoutParams) centerBtnHolder.getLayoutParams();
    	centerParam.setMargins(0, t, 0, b);
    	centerBtnHolder.requestLayout();

    	// The zoom control stays above both the bottom menu and the strip under the visible
    	// surface; for example, a 1920 screen with a visible bottom at 1600 gives 320, which beats
    	// a bottomMenuHeight of 280.
    	b = Math.max(bottomMenuHeight,screenHeight - globalVisibleSurfaceRect.bottom);

    	FrameLayout.LayoutParams zoomParam = (FrameLayout.LayoutParams) zoomHolder.getLayoutParams();
    	zoomParam.setMargins(0, t, 0, b);
    	zoomHolder.requestLayout();
   	}

   	/**
   	 * The visible-surface view, the section range container and the top layer all take the visible
   	 * rect's size; the section container takes only its top offset, not its left.
   	 */
   	private void requestVisibleSurfaceWindowLayout() {
		Rect r = globalVisibleSurfaceRect;
		RelativeLayout.LayoutParams vsParam = (RelativeLayout.LayoutParams) globalVisibleSurface.getLayoutParams();
		vsParam.width = r.width();
		vsParam.height = r.height();
		vsParam.setMargins(r.left, r.top, 0, 0);

		FrameLayout.LayoutParams slParam = (FrameLayout.LayoutParams) sectionRangeContainer.getLayoutParams();
		slParam.width = r.width();
		slParam.height = r.height();
		slParam.setMargins(0, r.top, 0, 0);

		RelativeLayout.LayoutParams toplayerParam = (RelativeLayout.LayoutParams) topLayer.getLayoutParams();
		toplayerParam.width = r.width();
		toplayerParam.height = r.height();
		toplayerParam.setMargins(r.left, r.top, 0, 0);

		//centerControlsは中央寄り、スクリーンの範囲内に収める。インナーのzoom/shootbtnの位置は可変
		View v = tc.takeSurface.centerControlLayout;
		v.getLayoutParams().width = centerControlWidth;

		FrameLayout.LayoutParams exposureParams = (FrameLayout.LayoutParams) exposureHolder.getLayoutParams();
		// The bottom margin equals the screen height minus the full surface height, for example
		// 1920 - 1440 = 480.
		exposureParams.setMargins(0, 0, 0, screenHeight - globalSurfaceRect.height());
		exposureHolder.requestLayout();
   	}


   	/**
   	 * Reports closed during a full-screen transition even if the camera model says it is open.
   	 */
   	boolean isCameraOpened() {
		if (tc.cm.isFullScreenTransition()) {
			return false;
		} else {
			return tc.cm.isCameraOpened();
		}
	}

   	private void updateSurfaceLayout() {
   		FrameLayout.LayoutParams surfaceParam = (FrameLayout.LayoutParams) surfaceHolder.getLayoutParams();
		surfaceParam.width = globalSurfaceRect.width();
		surfaceParam.height = globalSurfaceRect.height();
		// When the surface fits on screen, it is placed at the rect's offsets with no gravity; if
		// it overflows in either direction, it is centered so the overflow spills evenly.
		if (screenWidth >= globalSurfaceRect.width() && screenHeight >= globalSurfaceRect.height()) {
			surfaceParam.leftMargin=globalSurfaceRect.left;
			surfaceParam.topMargin=globalSurfaceRect.top;
			surfaceParam.gravity=0;
		} else {
			surfaceParam.leftMargin = 0;
			surfaceParam.topMargin = 0;
			surfaceParam.gravity=Gravity.CENTER;
		}
		surfaceHolder.requestLayout();
	}

	private void updateMaskLayout() {
		RelativeLayout.LayoutParams surfaceParams = (RelativeLayout.LayoutParams) alphaMaskSurface.getLayoutParams();
		surfaceParams.width = globalSurfaceRect.width();
		surfaceParams.height = globalSurfaceRect.height();
		if (screenWidth >= globalSurfaceRect.width() && screenHeight >= globalSurfaceRect.height()) {
			surfaceParams.leftMargin = globalSurfaceRect.left;
			surfaceParams.topMargin = globalSurfaceRect.top;
			// Passing 0 clears the opposite rule, so only one positioning mode is active at a
			// time.
			surfaceParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			surfaceParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
		} else {
			surfaceParams.leftMargin = 0;
			surfaceParams.topMargin = 0;
			surfaceParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			surfaceParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		}
		alphaMaskSurface.requestLayout();
	}

	private void requestBottomPopupLayout() {
		bottomMenu.getLayoutParams().height = bottomMenuHeight;

	   	// With a transparent bottom background, the popup matches the bottom menu only in
	   	// TOP_BOTTOM and BOTTOM layouts and uses the minimum height under NONE; an opaque
	   	// background always matches the bottom menu.
	   	if(tc.tm.isBottomBgTransparent()){
	   		if(menuLayoutType == MenuLayoutType.TOP_BOTTOM || menuLayoutType == MenuLayoutType.BOTTOM){
	   			bottomPopupHeight = bottomMenuHeight;
	   		}else{
	   			bottomPopupHeight = MIN_BOTTOM_MENU_HEIGHT;
	   		}
	   	}else{
	   		bottomPopupHeight = bottomMenuHeight;
	   	}

    	ViewGroup.LayoutParams params = tc.bottomPopup.popup.getLayoutParams();
    	params.height = bottomPopupHeight;
    	tc.bottomPopup.popup.setLayoutParams(params);

    	// When a popup is already open, the bottom menu's translation is reapplied for the new
    	// heights, plus the extra opacity slider height when a non-original filter is in opacity
    	// mode.
    	if(tc.vm.getPopupType().opened()){
	   		int offset = 0;
	   		if(tc.liveFilter.model.getCurrentFilter().isNotOriginal() && tc.liveFilter.model.getOpacityMode()){
	   			offset = FilterListModel.FILTER_OPACITY_HEIGHT;
	   		}
	    	bottomMenu.setTranslationY(-tc.bottomMainMenu.calcTransYOnPopup(bottomPopupHeight, bottomPopupHeight + offset));
    	}
	}


	/**
	 * Example with a 1080x1920 screen, a 150 px top bar and a 279 px minimum bottom: 1080 * 4/3 =
	 * 1440, and 1920 - 429 = 1491 >= 1440, which gives TOP_BOTTOM. On an 1800 px screen, 1371
	 * fails but 1800 - 279 = 1521 passes, which gives BOTTOM. Anything shorter gives NONE.
	 */
	private void buildMenuLayoutType() {
		int minSize = topMenuHeight + MIN_BOTTOM_MENU_HEIGHT;
		int usableSurfaceViewHeight = screenHeight - minSize;
		if (usableSurfaceViewHeight >= screenWidth * FOUR_TO_THREE_RATIO) {
			menuLayoutType = MenuLayoutType.TOP_BOTTOM;
		} else {
			minSize = MIN_BOTTOM_MENU_HEIGHT;
			usableSurfaceViewHeight = screenHeight - minSize;
			if (usableSurfaceViewHeight >= screenWidth * FOUR_TO_THREE_RATIO) {
				menuLayoutType = MenuLayoutType.BOTTOM;
			} else {
				menuLayoutType = MenuLayoutType.NONE;
			}
		}
	}


	private void buildLayoutParam() {
		buildControlSize();
		buildRelativeCropRect();
		// Clamped to the screen width so the center controls stay on screen even when the surface
		// is wider.
		centerControlWidth = Math.min(globalSurfaceRect.width(), screenWidth);
	}


	/**
	 * Both rects come from the layout type, using the effective aspect ratio and the camera
	 * preview size's own ratio.
	 */
	private void buildControlSize() {
		//画面サイズ
		globalSurfaceRect = menuLayoutType.calcGlobalSurfaceRect(tc.tm.getEffAspectRatioType(), AspectRatioType.valueOf(model.getPreviewSize().getAspectRatio()), screenWidth, screenHeight, topMenuHeight);
		globalVisibleSurfaceRect = menuLayoutType.calcGlobalVisibleSurfaceRect(tc.tm.getEffAspectRatioType(), AspectRatioType.valueOf(model.getPreviewSize().getAspectRatio()), screenWidth, screenHeight, topMenuHeight);
		LOG.debug(String.format("GlobalSurfaceRect=%s, GlobalVisibleSurfaceRect=%s", globalSurfaceRect, globalVisibleSurfaceRect));

		//bottom area
		if(tc.tm.curMode.getEffAspectRatioType() == AspectRatioType.NINE_TO_SIXTEEN){
			bottomMenuHeight = MIN_BOTTOM_MENU_HEIGHT;
		}else{
			switch (menuLayoutType) {
			case TOP_BOTTOM:
				// The leftover below the top bar and the surface, for example 1920 - 150 - 1440 =
				// 330.
				bottomMenuHeight = screenHeight - topMenuHeight - globalSurfaceRect.height();
				break;
			case BOTTOM:
	    		// No top bar is subtracted here, so the leftover is the screen height minus the
	    		// surface height.
	    		bottomMenuHeight = screenHeight - globalSurfaceRect.height();
				break;
			case NONE:
				bottomMenuHeight = MIN_BOTTOM_MENU_HEIGHT;
				break;
			}
		}
		// Half the surface's height minus its width, for example (1440 - 1080) / 2 = 180.
		bottomRatioBgHeight = (globalSurfaceRect.height() - globalSurfaceRect.width()) / 2;
	}

	private void buildRelativeCropRect(){
		relativeCropRect = menuLayoutType.calcRelativeCropRect(tc.tm.curMode.getEffAspectRatioType(), AspectRatioType.valueOf(model.getPreviewSize().getAspectRatio()), screenWidth, screenHeight, globalSurfaceRect, globalVisibleSurfaceRect, topMenuHeight);
	}

	public int getSurfaceWidth() {
		return globalSurfaceRect.width();
	}

	public int getSurfaceHeight() {
		return globalSurfaceRect.height();
	}

	public Rect getGlobalSurfaceRect() {
		return globalSurfaceRect;
	}

	public Rect getGlobalVisibleSurfaceRect() {
		return globalVisibleSurfaceRect;
	}

	public RectF getRelativeCropRect() {
		return relativeCropRect;
	}

	/**
	 * Divides by the surface size, so a left of 270 on a 1080-wide surface becomes 0.25. A
	 * zero-size surface yields float infinity or NaN.
	 */
	public RectF getNormalizedRelativeRect(RectF relativeRect) {
		float relW = globalSurfaceRect.width();
		float relH = globalSurfaceRect.height();
		return new RectF(relativeRect.left / relW, relativeRect.top / relH, relativeRect.right / relW, relativeRect.bottom / relH);
	}


	/**
	 * The fixed path runs only when the crop is FilterOasisParam.DEFAULT_RECT or the ratio is 1:1,
	 * and then only for ONE_TO_ONE or THREE_TO_FOUR. Every other case falls through to the scaling
	 * path below.
	 */
	private Rect buildCropRectEx(PictureSize sizeInLandscape, AspectRatioType ratio, RectF cropRectInLandscape) {
		//disable cropZoom
		if(FilterOasisParam.DEFAULT_RECT.equals(cropRectInLandscape) || ratio.isOneToOne()){
			switch (ratio) {
				case ONE_TO_ONE:
					// Swaps the landscape sides into portrait order; the square's side is the
					// portrait width.
					int picSizeWidth = sizeInLandscape.height;
					int picSizeHeight = sizeInLandscape.width;

					int l = (int) (cropRectInLandscape.left * picSizeWidth);
					int t = (int) (cropRectInLandscape.top * picSizeHeight);
					int r = (int) (cropRectInLandscape.right * picSizeWidth);
					int b = (int) (cropRectInLandscape.bottom * picSizeHeight);

					// SQ撮影だけPictureSizeとひっくり返した形になるので注意
					Rect cropRect = new Rect();
					// Rotates the portrait crop into landscape. For a 1600x1200 picture and a crop
					// of (0, 0.125, 1, 0.875): t = 200 and r = 1200, which gives left 200, top 0,
					// right 1400, bottom 1200, a 1200 px square.
					cropRect.left = t;
					cropRect.top = picSizeWidth - r;
					cropRect.right = cropRect.left + picSizeWidth;
					cropRect.bottom = cropRect.top + picSizeWidth;

					return cropRect;

				case THREE_TO_FOUR:
					// 3:4 keeps the whole picture.
					return new Rect(0, 0, sizeInLandscape.width, sizeInLandscape.height);
			}
		}

		// The axes are crossed because the surface is portrait and the picture is landscape: the
		// picture width is divided by the surface height.
		float sx = (float)sizeInLandscape.width / getGlobalSurfaceRect().height(); //realScrenをひっくり返してるのに対応
		float sy = (float)sizeInLandscape.height/ getGlobalSurfaceRect().width();

		RectF relativeBoundingRect = new RectF();
		Matrix m = new Matrix();
		m.setScale(sx, sy);
		// Scales relativeCropRect into picture units in portrait orientation.
		m.mapRect(relativeBoundingRect, relativeCropRect);

		Rect cropRect = new Rect();
		// Vertical and horizontal are swapped into landscape. For a 1080x1440 surface and a
		// 1600x1200 picture, both factors are about 1.111, so (0, 180, 1080, 1260) maps to left
		// 200, top 0, right 1400, bottom 1200. Only right and bottom are clamped to the picture
		// size.
		cropRect.left = Math.round(relativeBoundingRect.top); // 縦から横にひっくり返してるのに対応
		cropRect.top = Math.round(relativeBoundingRect.left);
		cropRect.right = Math.min(sizeInLandscape.width, Math.round(relativeBoundingRect.bottom));
		cropRect.bottom = Math.min(sizeInLandscape.height, Math.round(relativeBoundingRect.right));
		return cropRect;
	}

	/**
	 * Public entry point; in debug builds it also logs the resulting crop and its size.
	 */
	public Rect buildCropRect(PictureSize sizeInLandscape, AspectRatioType ratio, RectF cropRectInLandscape) {
		Rect cropRect = buildCropRectEx(sizeInLandscape, ratio, cropRectInLandscape);
		if (AppConfig.isDebug()) {
			LOG.info(String.format("buildCropRect (ratio = %s, size = %s, cropRectInLandscape = %s, cropSize = %d * %d)",
					this.tc.tm.curMode.getEffAspectRatioType(), sizeInLandscape,  cropRect.toShortString(), cropRect.width(), cropRect.height()));
		}
		return cropRect;
	}


	/**
	 * Outside debug builds this falls back to the default toString().
	 */
	public String toDebugString() {
		if (!AppConfig.isDebug()) {
			return toString();
		}
		return String.format("aspectRatio = %s, getGlobalSurfaceRect = %s, screen = (%d * %d) , surface = (%d *%d), \n" +
				"getRelativeCropRect = %s, getGlobalVisibleSurfaceRect = %s ",
				this.tc.tm.curMode.getEffAspectRatioType()
				, getGlobalSurfaceRect(), screenWidth, screenHeight, globalSurfaceRect.width(), globalSurfaceRect.height(),
				getRelativeCropRect(), getGlobalVisibleSurfaceRect());
	}

	/**
	 * Does nothing only when both states are CLOSE. Otherwise it plays three animators together
	 * over BOTTOM_POPUP_DURATION: the menu onto the popup, a translation between the menu and
	 * popup heights, and the popup using its measured height, which is 0 before the first measure.
	 */
	public void animateBottom(PopupType oldMenuType, PopupType newMenuType){
		if(oldMenuType == PopupType.CLOSE && newMenuType == PopupType.CLOSE){
			return;
		}

		AnimatorSet ani = new AnimatorSet();
		ani.play(tc.bottomMainMenu.createAnimatorOntoPopup())
				.with(tc.bottomMainMenu.createTransYAnimator(bottomMenuHeight, bottomPopupHeight))
				.with(tc.bottomPopup.createAnimator(tc.bottomPopup.popup.getMeasuredHeight()));

		ani.setDuration(BOTTOM_POPUP_DURATION);
		ani.start();
	}
}
