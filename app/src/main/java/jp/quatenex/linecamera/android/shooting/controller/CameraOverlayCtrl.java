/*
 * Runs the zoom and exposure seek bars drawn over the camera preview and passes out-focus gestures
 * on to the live effect controller. onReady must run first: it finds the views, installs the seek
 * bar listeners, registers with the camera model, and sets inited, which most other methods check.
 * User drags go from the seek bars to CameraCtrl, and model changes come back through
 * onZoomChanged and onExposureChanged. Bus events for camera readiness and popups trigger refresh,
 * which rebuilds both bars. Auto-hiding works by posting a runnable that starts a delayed alpha
 * animation; a per-bar started flag lets any later show or hide cancel a pending hide.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;
import jp.quatenex.linecamera.android.common.preference.CameraPreference;
import jp.quatenex.linecamera.android.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.widget.OutFocusView;
import jp.quatenex.linecamera.android.edit.listener.VisiblilityChangable;
import jp.quatenex.linecamera.android.shooting.live.controller.LiveFx2Ctrl;
import jp.quatenex.linecamera.android.shooting.model.CameraModel;
import jp.quatenex.linecamera.android.shooting.model.CameraModelIntf;
import jp.quatenex.linecamera.android.shooting.model.OnCameraStateChangedListener;
import jp.quatenex.linecamera.android.shooting.model.OnZoomChangedListener;
import jp.quatenex.linecamera.android.shooting.model.Orientation;
import jp.quatenex.linecamera.android.shooting.model.PopupType;
import jp.quatenex.linecamera.android.shooting.widget.CustomSeekBar;

public class CameraOverlayCtrl extends BaseCtrl implements VisiblilityChangable, OnCameraStateChangedListener, OnZoomChangedListener {
	private static final LogObject LOG = new LogObject("CameraCtrl");

	CameraCtrl cameraCtrl;
	CameraModel cm;
	static final int FADE_OUT_DELAY = 1500;
	static final int FADE_OUT_DURATION = 500;
	private ViewFindableById vf;
	private CameraTouchCtrlLayout controlLayout;
	private LiveFx2Ctrl fx2Ctrl;
	private FocusCtrl focusCtrl;
	/**
	 * True only while showZoomControlForAWhile or showExposureControlForAWhile runs, so only bars
	 * shown through those calls get setHighlightedForAWhile in updateSeekBarVisibility.
	 */
	private boolean highlightedForAWhile;

	/**
	 * Set at the end of onReady; before that the seek bars and controlLayout are still null, which
	 * is why hide, hide-with-delay and orientation handlers check it.
	 */
	boolean inited = false;

	/**
	 * Links gestures on the out-focus view to fx2Ctrl. A drag transaction hides the overlay at its
	 * start and commits and reshows it at its end, so begin and end must come in pairs.
	 */
	OutFocusView.OnCustomGestureListener customGestureListener = new OutFocusView.OnCustomGestureListener() {

		@Override
		public void onFocusCenterChanged(boolean byMovement) {
			fx2Ctrl.onFocusCenterChanged(byMovement);
		}

		@Override
		public void onFirstTouchDown() {
			
		}

		@Override
		public void onBeginTransaction() {
			fx2Ctrl.beginTransaction();
			hide();
			LiveFx2Ctrl.sendEvent("outfocusdrag");
		}

		@Override
		public void onAdjusted() { 
			fx2Ctrl.onParamAdjusted();
		}

		@Override
		public void onViewInited() {
			fx2Ctrl.onViewInited();
		}

		@Override
		public void onEndTransaction() {
			fx2Ctrl.commit();
			show();
		}

		@Override
		public void onOutFocusCenterChangedByUser() {

			// fx2Ctrl의 초점 좌표를 focusCtrl에도 넣어줌
			focusCtrl.setGlobalFocusCenter(fx2Ctrl.getGlobalFocusCenter());
		}

		@Override
		public void onTapUp() {
			LiveFx2Ctrl.sendEvent("outfocustap");
		}
	};

	/**
	 * When the zoom or exposure preference is on, refresh keeps that bar shown and the
	 * hide-with-delay methods do nothing for it.
	 */
	private CameraPreference pref = CameraPreferenceAsyncImpl.instance();

	public CustomSeekBar zoomSeekBar;
	public CustomSeekBar exposureSeekBar;

	Handler handler = new Handler();

	/**
	 * Set when a fade animation actually starts and cleared by enableZoomControl or
	 * enableExposureControl. The fade end hides the bar only if the flag is still set, so a show
	 * or hide in between cancels the pending hide.
	 */
	boolean zoomFadeOutStarted = false;
	boolean exposureFadeOutStarted = false;

	public CameraOverlayCtrl(TakeCtrl tc) {
		super(tc);
	}

	/**
	 * Order matters: controlLayout must be found before initExposure and initZoom, which add touch
	 * consumers to it. inited must be true before refresh, because enabled() and the hide methods
	 * check it.
	 */
	@Override
	public void onReady() {
		super.onReady();
		this.cameraCtrl = tc.cameraCtrl;
		this.focusCtrl = cameraCtrl.getFocusCtrl();
		this.cm = tc.cm;
		this.vf = tc.vf;

		controlLayout = (CameraTouchCtrlLayout)vf.findViewById(R.id.center_control_layout);

		initExposure(vf);
		initZoom(vf, this.cameraCtrl);

		controlLayout.setController(tc);

		initTouch();

		inited = true;
		refresh();
	}

	/**
	 * Makes controlLayout the touch consumer for fx2Ctrl's gesture control and installs
	 * customGestureListener, so gestures on that layout reach the out-focus callbacks above.
	 */
	private void initTouch() {
		fx2Ctrl = tc.fx2Ctrl;
		fx2Ctrl.gestureControl.touchConsumable = controlLayout;

		fx2Ctrl.setOnCustomGestureListener(customGestureListener);
	}

	@Override
	public void show() {
		tc.takeSurface.showControl(true);
	}

	@Override
	public void hide() {
		tc.takeSurface.showControl(false);
	}

	/**
	 * Hides the bar first, then resets its range and progress from the model and reshows it only
	 * if the preference asks. With zero padding the tick sits at the midpoint, for example max 12
	 * gives tick 6. The bar is recoloured whenever the exposure index is not 0.
	 */
	private void refreshExposureView() {
		hideExposureControl();
		exposureSeekBar.setMax(cm.getMaxZeroBasedExposure());

		if (cm.isExposureZeroProgressPadded()) {
			exposureSeekBar.setTickProgress(cm.getMaxZeroBasedExposure() / 2);
		}
		exposureSeekBar.setProgress(cm.getZeroBasedExposure(), false);
		updateSeekBarColor(exposureSeekBar, cm.getExposureIndex() != 0);

		if (pref.isExposureOn()) {
			showExposureControl();
		}
	}

	/**
	 * Registers the bar's parent with controlLayout so touches there go to the bar. Starting a
	 * drag shows the bar; stopping sends a stat event and schedules the fade-out.
	 */
	private void initExposure(final ViewFindableById finder) {
		exposureSeekBar = (CustomSeekBar) finder.findViewById(R.id.exposure_seek_bar);
		controlLayout.addTouchConsumer(new CameraTouchCtrlLayout.TouchConsumer((View) exposureSeekBar.getParent(), exposureSeekBar));
		exposureSeekBar.setOnSeekBarChangeListener(new CustomSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(CustomSeekBar seekBar) {
				NStatHelper.sendEvent(tc.cp.getEditMode(), "cmr_tap", "exposureslider");
				hideExposureControlWithDelay();
			}

			@Override
			public void onStartTrackingTouch(CustomSeekBar seekBar) {
				showExposureControl();
			}

			@Override
			public void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are forwarded to the camera; the setProgress(..., false) calls
				// made from model callbacks do not loop back into cameraCtrl.
				if (fromUser) {
					cameraCtrl.setZeroBasedExposure(progress);
				}
			}

			@Override
			public void onUpdatePopup(CustomSeekBar seekBar, TextView v) {
				v.setText(cm.getExposureString());
			}
		});

		// Registers this class for onExposureChanged, which keeps the bar in step when exposure
		// changes somewhere other than the slider.
		cm.setOnStateChangedListener(this);
	}

	/**
	 * Follows the same pattern as initExposure, but the drag sets the zoom level and the stat
	 * label is "slider".
	 */
	private void initZoom(final ViewFindableById finder, final CameraCtrl cameraCtrl) {
		zoomSeekBar = (CustomSeekBar) finder.findViewById(R.id.zoom_seek_bar);
		controlLayout.addTouchConsumer(new CameraTouchCtrlLayout.TouchConsumer((View) zoomSeekBar.getParent(), zoomSeekBar));
		zoomSeekBar.setOnSeekBarChangeListener(new CustomSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onUpdatePopup(CustomSeekBar seekBar, TextView v) {
				v.setText(cm.getZoomString());
			}

			@Override
			public void onStartTrackingTouch(CustomSeekBar seekBar) {
				showZoomControl();
			}

			@Override
			public void onStopTrackingTouch(CustomSeekBar seekBar) {
				NStatHelper.sendEvent(tc.cp.getEditMode(), "cmr_tap", "slider");
				hideZoomControlWithDelay();
			}

			@Override
			public void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					cameraCtrl.setZoom(progress);
				}
			}
		});
		cm.registerOnZoomChangedListener(this);
	}

	private void enableZoomControl(boolean enable) {
		if (AppConfig.isDebug()) {
			LOG.debug("enableZoomControl " + enable);
		}
		// Cleared before updateSeekBarVisibility clears the running animation, so any fade end
		// callback that comes later finds it false and does not hide the bar again.
		zoomFadeOutStarted = false;
		updateSeekBarVisibility(zoomSeekBar, enable, fadeOutZoomRunnable);
	}

	/**
	 * Removes any queued fade runnable and stops any running fade before changing visibility;
	 * otherwise a stale fade could hide a bar that was just shown. Both the bar and its parent
	 * switch between VISIBLE and GONE.
	 */
	private void updateSeekBarVisibility(CustomSeekBar seekBar, boolean enable, Runnable fadeOutRunnable) {
		handler.removeCallbacks(fadeOutRunnable);
		seekBar.clearAnimation();
		seekBar.setVisibility(enable ? View.VISIBLE : View.GONE);

		if (enable && highlightedForAWhile) {
			seekBar.setHighlightedForAWhile();
		}

		View parent = (View) seekBar.getParent();
		parent.setVisibility(enable ? View.VISIBLE : View.GONE);		
	}

	void refreshZoomView() {
		hideZoomControl();
		zoomSeekBar.setMax(cm.getMaxZoom());
		zoomSeekBar.setProgress(cm.getZoom(), false);
		updateSeekBarColor(zoomSeekBar, cm.getZoom() != 0);

		if (pref.isZoomOn()) {
			showZoomControl();
		}
	}

	/**
	 * A value other than the default (nonzero zoom or exposure index) paints the bar in the skin
	 * colour; the default value paints it white.
	 */
	private void updateSeekBarColor(CustomSeekBar seekBar, boolean b) {
		int color = b ? SkinHelper.getColorFromAttr(R.attr.color_cm01_06) : Color.WHITE;
		seekBar.setColor(color);
	}

	/**
	 * Ignores the arguments and reads the zoom again from cm, so the bar always matches the model.
	 */
	@Override
	public void onZoomChanged(int zoom, int zoomRatio) {
		if (enabled()) {
			zoomSeekBar.setProgress(cm.getZoom(), false);
			updateSeekBarColor(zoomSeekBar, cm.getZoom() != 0);
		}
	}

	private boolean isAbleToShowExposureControl() {
		return enabled() 
				&& (!tc.vm.getPopupType().isSticker())
				&& (cm.isExposureSupported());
	}

	/**
	 * Exposure is hidden only under a sticker popup, while zoom is also hidden under a filter
	 * popup; both also need camera support and enabled().
	 */
	private boolean isAbleToShowZoomControl() {
		return enabled() 
				&& (!tc.vm.getPopupType().isSticker())
				&& (!tc.vm.getPopupType().isFilter())
				&& cm.isZoomSupported();
	}

	public void showZoomControl() {
		if (isAbleToShowZoomControl()) {
			enableZoomControl(true);
		}
	}

	/**
	 * Checks only inited and not enabled(), so bars can still be hidden while the camera is not
	 * ready.
	 */
	public void hideZoomControl() {
		if (inited) {
			enableZoomControl(false);
		}
	}



	/**
	 * Skips the hide when the preference keeps zoom on or the bar is not visible. The posted
	 * runnable starts an animation whose 1500 ms start offset is the delay, so the bar goes away
	 * about 2000 ms later.
	 */
	public void hideZoomControlWithDelay() {
		if (!pref.isZoomOn() && inited && cm.isZoomSupported() && zoomSeekBar.getVisibility() == View.VISIBLE) {
			LOG.debug("hideZoomControlWithDelay");
			handler.removeCallbacks(fadeOutZoomRunnable);
			handler.post(fadeOutZoomRunnable);
		}
	}

	/**
	 * Kept as fields so removeCallbacks can cancel the same instance that was posted.
	 */
	Runnable fadeOutZoomRunnable = new Runnable() {
		@Override
		public void run() {
			fadeOutZoomControl();
		}
	};

	Runnable fadeOutExposureRunnable = new Runnable() {
		@Override
		public void run() {
			fadeOutExposureControl();
		}
	};

	/**
	 * The listener is attached right after startAnimation, before the start offset has passed, so
	 * onAnimationStart still fires and sets zoomFadeOutStarted.
	 */
	void fadeOutZoomControl() {
		LOG.debug("fadeOutZoomControl BEGIN");
		Animation fadeOutAnimation = new AlphaAnimation(1, 0);
		fadeOutAnimation.setStartOffset(FADE_OUT_DELAY);
		fadeOutAnimation.setDuration(FADE_OUT_DURATION);
		zoomSeekBar.startAnimation(fadeOutAnimation);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				zoomFadeOutStarted = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				LOG.debug("fadeOutZoomControl END");
				if (zoomFadeOutStarted) {
					hideZoomControl();
				}
			}
		});
	}

	private void fadeOutExposureControl() {
		LOG.debug("fadeOutExposureControl BEGIN");
		Animation fadeOutAnimation = new AlphaAnimation(1, 0);
		fadeOutAnimation.setStartOffset(FADE_OUT_DELAY);
		fadeOutAnimation.setDuration(FADE_OUT_DURATION);
		exposureSeekBar.startAnimation(fadeOutAnimation);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				exposureFadeOutStarted = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				LOG.debug("fadeOutExposureControl END");
				if (exposureFadeOutStarted) {
					hideExposureControl();
				}
			}
		});
	}

	/**
	 * Otto bus event; rotates both bars to the new device orientation.
	 */
	@Subscribe
	public void onOrientation(Orientation orientation) {
		if (inited) {
			zoomSeekBar.setOrientation(orientation.degree, true);
			exposureSeekBar.setOrientation(orientation.degree, true);
		}
	}

	public void showExposureControl() {
		if (isAbleToShowExposureControl()) {
			enableExposureControl(true);
		}
	}

	public void hideExposureControl() {
		if (inited) {
			enableExposureControl(false);
		}
	}

	public void hideExposureControlWithDelay() {
		if (!pref.isExposureOn() && inited && cm.isExposureSupported() && exposureSeekBar.getVisibility() == View.VISIBLE) {
			LOG.debug("hideExposureControlWithDelay");
			handler.removeCallbacks(fadeOutExposureRunnable);
			handler.post(fadeOutExposureRunnable);
		}
	}

	private void enableExposureControl(boolean enable) {
		if (AppConfig.isDebug()) {
			LOG.debug("enableExposureControl " + enable);
		}
		exposureFadeOutStarted = false;
		updateSeekBarVisibility(exposureSeekBar, enable, fadeOutExposureRunnable);		
	}

	@Override
	public void onExposureChanged() {
		if (enabled()) {
			exposureSeekBar.setProgress(cm.getZeroBasedExposure(), false);
			updateSeekBarColor(exposureSeekBar, cm.getExposureIndex() != 0);
		}
	}

	public void showOverlayControlForAWhile() {
		showZoomControlForAWhile();
		showExposureControlForAWhile();
	}

	public void hideOverlayControlWithDelay() {
		hideZoomControlWithDelay();
		hideExposureControlWithDelay();		
	}

	/**
	 * True only after onReady and while the camera model is ready to shoot; it gates showing the
	 * bars and applying model updates.
	 */
	public boolean enabled() {
		return inited && tc.cm.isReadyToShot();
	}

	@Subscribe
	public void onStatus(CameraModelIntf.ReadyToShotStatus status) {
		refresh();
	}

	@Subscribe
	public void onStatus(PopupType.PopupOpenStatus popupType) {
		refresh();
	}

	public CameraTouchCtrlLayout getTouchControlLayout() {
		return controlLayout;
	}

	/**
	 * Sends pinch zoom through the seek bar's own start and stop tracking, so it shows and
	 * schedules a hide like a slider drag.
	 */
	public void setZoomedByPinch(boolean b) {
		if (b) {
			zoomSeekBar.onStartTrackingTouch();
		} else {
			zoomSeekBar.onStopTrackingTouch();
		}
	}

	/**
	 * Turns off the temporary highlight so a refresh never re-highlights the bars, and enables
	 * touch on controlLayout only when enabled().
	 */
	public void refresh() {
		controlLayout.setEnabled(enabled());
		setHighlightedForAWhile(false);
		refreshView();
	}

	private void setHighlightedForAWhile(boolean b) {
		highlightedForAWhile = b;
	}

	void refreshView() {
		refreshZoomView();
		refreshExposureView();
	}

	/**
	 * Highlight is on only for the synchronous show call. The delayed hide then starts the fade
	 * unless the zoom preference keeps the bar on.
	 */
	public void showZoomControlForAWhile() {
		setHighlightedForAWhile(true);
		showZoomControl();
		hideZoomControlWithDelay();
		setHighlightedForAWhile(false);
	}

	public void showExposureControlForAWhile() {
		setHighlightedForAWhile(true);
		showExposureControl();
		hideExposureControlWithDelay();
		setHighlightedForAWhile(false);
	}

	public void hideAlbumStater() {
		controlLayout.resetAlbumStarter();
	}

	public void update() {
		exposureSeekBar.update(tc);
		zoomSeekBar.update(tc);
	}
}
