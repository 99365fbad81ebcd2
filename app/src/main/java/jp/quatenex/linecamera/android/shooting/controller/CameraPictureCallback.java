/*
 * Handles a single shutter press from capture to handoff. The constructor snapshots camera, mode
 * and section-guide state into a SaveParam, builds the SaveRequest and marks a capture in
 * progress. putHighResData takes the captured bytes, restarts the preview unless this is the final
 * shot, then ends early in test mode, goes straight to onPictureReady, or scales the size and
 * decodes and renders on a single shared thread. onShutterComplete runs at most once per instance,
 * and onPictureReady validates the request and passes it to the section guide.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.graphics.Bitmap;
import android.hardware.Camera.Parameters;
import android.media.MediaPlayer;

import com.linecorp.b612.android.filter.oasis.utils.Size;

import java.util.concurrent.Executor;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.CustomAsyncTask;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.MediaPlayerHelper;
import jp.quatenex.linecamera.android.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.CameraStatePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.edit.filter.FilterModel;
import jp.quatenex.linecamera.android.shooting.exception.CameraException;
import jp.quatenex.linecamera.android.shooting.live.model.FilterRandomModel;
import jp.quatenex.linecamera.android.shooting.model.CameraModel;
import jp.quatenex.linecamera.android.shooting.model.PictureSize;
import jp.quatenex.linecamera.android.shooting.model.PictureSizeWithSample;

public class CameraPictureCallback {
	private static final LogObject LOG = new LogObject("CameraCtrl");

	/**
	 * Shared by all instances; with a single thread, decodes run one at a time in the order they
	 * were submitted.
	 */
	public static final Executor CAMERA_DECODE_EXECUTOR = CustomAsyncTask.getNewSingleThreadExecutor(); 
	
	private final TakeCtrl tc;
	private final CameraCtrl cameraCtrl;
	private final CameraEventListener listener;
	private SectionGuide.Ctrl sectionCtrl;
	LayoutComposer composer;
	private final CameraPreferenceAsyncImpl cameraPref = CameraPreferenceAsyncImpl.instance();
	private FilterRandomModel randomModel;
	private boolean shutterCompleted;

	/**
	 * Enum singleton holding a player that is built lazily and reused across shots. The sound
	 * plays only when mute is off, canDisableShutterSound is true and not in test mode. Any build
	 * or start failure is logged and swallowed.
	 */
	public enum ShutterSound {
		INSTANCE;
		
		MediaPlayer player;
		
		public void play(final TakeCtrl tc) {
			if (tc.cameraPref.isMuteOn() || !tc.cm.canDisableShutterSound() || tc.cm.isTestMode()) {
				return;
			}
			try {
				if (player == null) {
					player = MediaPlayerHelper.build(tc.owner, R.raw.shutter_sound);
				}
				player.start();
			} catch (Exception e) {
				LOG.warn(e);
			}
		}
	}
	
	/**
	 * Takes a snapshot of the state at shot time into param, so later camera or mode changes do
	 * not affect this shot. finalShot is computed before sectionCtrl.build(req) and copied to
	 * tc.tm.finalShot.
	 */
	public CameraPictureCallback(TakeCtrl tc, int orientationAtShot) {
		this.tc = tc;
		this.cameraCtrl = tc.cameraCtrl;
		this.listener = tc;
		this.sectionCtrl = tc.sectionGuide.ctrl;
		this.composer = tc.composer;
		this.randomModel = CameraStatePreferenceAsyncImpl.instance().getFilterRandomModel();
		param.tc = tc;
		param.previewSize = tc.cm.getPreviewSize();
		param.isTestMode = tc.cm.isTestMode();
		param.isTimeToRunEditAfterShot = tc.cp.isTimeToRunEditAfterShot();
		param.isFacingFront = tc.cm.isFacingFront();
		param.isFrontCameraReversed = tc.cm.isFrontCameraReversed();
		param.sizeWithSample = new PictureSizeWithSample(tc.cm.getCurrentPictureSizeWithSample());
		param.ratio = tc.tm.curMode.getEffAspectRatioType();
		param.orientationAtShot = orientationAtShot;
		param.displayOrientation = tc.cm.getDisplayOrientation();
		param.currentTimeMillis = System.currentTimeMillis();
		param.context = tc.owner;
		param.cameraCtrl = cameraCtrl;
		// Preview capture is used when its preference is effectively on or a sticker was edited,
		// but never in test mode.
		param.isPreviewCapture = (cameraPref.isEffectivePreviewCaptureOn(tc.cm) || tc.vm.liveState.isStickerEdited()) && !tc.cm.isTestMode();
		param.collageRect = sectionCtrl.collageRect;

		param.buildFaceModel();
		req.param = param;
		param.finalShot = sectionCtrl.guideInfo.isLastShot()
				&& tc.cp.isTimeToLeaveCameraAfterShot()
				&& !param.isTestMode;
		sectionCtrl.build(req);
		
		// Cleared again in onPictureReady, on a failed decode, or on the test-mode path of putHighResData.
		tc.cm.setCaptureInProgress(true);
		tc.tm.finalShot = param.finalShot;
	}

	public SaveRequest.SaveParam param = new SaveRequest.SaveParam();
	public SaveRequest req = new SaveRequest();

	/**
	 * Passes the bitmap's height first and width second, the same swap used for captureSize in
	 * putHighResData.
	 */
	public void putFilteredImage(Bitmap filteredImage) {
		req.filteredBitmap = filteredImage;
		
		param.cropRectInLandscape = composer.buildCropRect(
				new PictureSize(filteredImage.getHeight(), filteredImage.getWidth()), 
				param.ratio, 
				param.collageRect);
	}

	public void putHighResData(byte[] data) {
		// The test-mode exit, a failed decode and an invalid picture each call decreaseSavingImage
		// to balance this count.
		req.increaseSavingImageIfNeeded();
		
		// Safe to call here and again from onPictureReady, since onShutterComplete returns at once
		// after its first run.
		onShutterComplete();

		if (AppConfig.isDebug()) {
			LOG.debug("=== putHighResData " + data.length);
		}
		req.data = data;
		tc.cm.setCameraStatus(CameraModel.CameraStatus.OPENED_BUT_PREVIEW_NEED_TO_RESTART);
		tc.cm.setLastFlashMode(Parameters.FLASH_MODE_OFF);
		
		// finalShot이 아닌 경우는 미리 startPreviewIfNotReady() 호출해서 프리뷰를 시작시킴
		if (!param.finalShot) {
			cameraCtrl.startPreviewIfNotReady();
		}
		
		if (param.isTestMode) {
			tc.cm.setCaptureInProgress(false);
			req.decreaseSavingImage();
			
			param.tc.bus.post(TestShotCompleted.TEST_SHOT_COMPLETED);
			return;
		}
		
		// Saving without a filter skips the decode and crops against the full picture size.
		if (param.needToSaveWithoutFilter) {
			param.cropRectInLandscape = composer.buildCropRect(param.sizeWithSample.size, param.ratio, param.collageRect);
			onPictureReady();
			return;
		}
		
		// Caps the width at the mode's capture width and scales the height to keep the aspect
		// ratio. For example, 4000x3000 with a cap of 2048 gives a ratio of 0.512 and a height of
		// round(1536.0) = 1536.
		final PictureSize sizeInLand = param.sizeWithSample.getEffectivePictureSize();
		int maxCaptureWidth = SectionGuide.Ctrl.getWidthForCapture(param.ratio, tc.cp.getCameraLaunchType().isCollageMode());
		int width = Math.min(maxCaptureWidth, sizeInLand.width);
		float ratio = width / (float)sizeInLand.width;
		int height = Math.round((float) sizeInLand.height * ratio);
		sizeInLand.width = width;
		sizeInLand.height = height;
		
		param.captureSize = new Size(sizeInLand.height, sizeInLand.width); 
		param.cropRectInLandscape = composer.buildCropRect(sizeInLand, param.ratio, param.collageRect);
		
		// decode
		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			
			@Override
			public boolean executeExceptionSafely() throws Exception {
				req.decodeHighImage();
				tc.renderCtrl.capture(CameraPictureCallback.this);
				return true;
			}
			
			// Handles only the false-result case: it clears the capture flag, reports the failure
			// and balances the saving count.
			@Override
			public void onResult(boolean result, Exception e) {
				if (!result) {
					tc.cm.setCaptureInProgress(false);
					listener.onException(R.string.failed_to_take_a_photo, new CameraException());
					req.decreaseSavingImage();
				}
			}
		});
		task.executeOnExecutor(CAMERA_DECODE_EXECUTOR);
	}


	/**
	 * Guarded by shutterCompleted so the sound, shutter hook and filter bookkeeping happen once
	 * per shot. On a final shot it also marks the guide finished and sets the camera model's
	 * opened flag to false.
	 */
	public void onShutterComplete() {
		if (shutterCompleted) {
			return;
		}
		if (AppConfig.isDebug()) {
			LOG.info("onShutterComplete");
		}
		ShutterSound.INSTANCE.play(tc);

		cameraCtrl.runOnShutter();
		FilterModel liveFilter = tc.liveFilter.ctrl.getLiveFilterType();
		randomModel.addUsedFilter(liveFilter);
		if (param.finalShot) {
			sectionCtrl.guideInfo.setFinalShot(true);
			tc.cm.setCameraOpened(false);
		}
		shutterCompleted = true;
	}
	
	/**
	 * Clears the capture flag before validating, so it ends up cleared whether or not the picture
	 * is valid.
	 */
	public void onPictureReady() {
		onShutterComplete();
		tc.cm.setCaptureInProgress(false);
		
		if (!req.isPictureValid()) {
			listener.onException(R.string.failed_to_take_a_photo, new CameraException());
			req.decreaseSavingImage();
			return;
		}
		
		sectionCtrl.shot(req);
	}

	public boolean isPreviewCapture() {
		return param.isPreviewCapture;
	}

	/**
	 * Single-value enum posted on the bus to signal that a test-mode shot finished.
	 */
	public enum TestShotCompleted {
		TEST_SHOT_COMPLETED
	}
}
