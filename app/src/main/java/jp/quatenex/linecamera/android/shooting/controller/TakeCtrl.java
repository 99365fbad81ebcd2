/*
 * Builds and drives the shooting screen. The constructor copies the models held by the TakeModel.
 * onCreateView then constructs the view extensions, creates the controllers in initController and
 * calls onReady on every LifeTimeAware. The fragment lifecycle methods are forwarded to those
 * parts: onStart opens the camera and onStop releases it. Back presses pass through an ordered
 * chain of BackPressable handlers. Camera exceptions that arrive through CameraEventListener are
 * re-posted to MainHandler.handler before they are handled.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.WindowManager;

import com.nhn.android.common.image.filter.CameraRenderCtrl;
import com.squareup.otto.Bus;

import java.security.InvalidParameterException;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.attribute.BackPressable;
import jp.quatenex.common.android.utils.attribute.LifeTimeAware;
import jp.quatenex.common.android.utils.helper.CameraImageCacheHelper;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.linecamera.android.CommonEventDispatcher;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.CameraActivity;
import jp.quatenex.linecamera.android.activity.FragmentStatus;
import jp.quatenex.linecamera.android.activity.fragment.CameraFragment;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.common.attribute.AlbumStartable;
import jp.quatenex.linecamera.android.common.attribute.MainCtrl;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;
import jp.quatenex.linecamera.android.common.helper.AnimatingAwareHelper;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.EventDisabler;
import jp.quatenex.linecamera.android.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.CameraStatePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.SavePreference;
import jp.quatenex.linecamera.android.common.preference.SavePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.tooltip.SimpleTooltipCtrl;
import jp.quatenex.linecamera.android.common.tooltip.TooltipCtrlImpl;
import jp.quatenex.linecamera.android.common.util.BusHolder;
import jp.quatenex.linecamera.android.common.util.MainHandler;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.gallery.enums.GalleryType;
import jp.quatenex.linecamera.android.gallery.enums.StartMode;
import jp.quatenex.linecamera.android.gallery.util.GalleryIntentBuilder;
import jp.quatenex.linecamera.android.shooting.live.controller.LiveFx2Ctrl;
import jp.quatenex.linecamera.android.shooting.live.controller.LiveFx2Param;
import jp.quatenex.linecamera.android.shooting.live.model.FilterRandomModel;
import jp.quatenex.linecamera.android.shooting.model.CameraModel;
import jp.quatenex.linecamera.android.shooting.model.CameraResource;
import jp.quatenex.linecamera.android.shooting.model.PopupType;
import jp.quatenex.linecamera.android.shooting.record.model.VideoModel;
import jp.quatenex.linecamera.android.shooting.record.video.VideoCtrl;

/**
 * Ctrls of shooting
 */
public class TakeCtrl implements AlbumStartable, MainCtrl, CameraEventListener {
    public static final LogObject LOG = new LogObject("CameraCtrl");
	public static CommonEventDispatcher dispatcher = CommonEventDispatcher.instance();
	
    /**
     * Consulted in array order by onBackPressed, and the first handler that returns true consumes
     * the press; it stays null until initController runs.
     */
    private BackPressable[] backPressables;
    
    public Bus gBus = BusHolder.gBus;
    public final Bus bus;
    
    public final CameraFragment fragment;
    public ViewFindableById vf;
    
    public LayoutComposer composer;
    public final CameraActivity owner;
    
    public CameraPreferenceAsyncImpl cameraPref = CameraPreferenceAsyncImpl.instance();
    public SavePreferenceAsyncImpl savePref = SavePreferenceAsyncImpl.instance();
    public CameraStatePreferenceAsyncImpl statePref = CameraStatePreferenceAsyncImpl.instance();
    
    /**
     * Starts empty, so onDestroyView or onDestroy called before onCreateView loops over nothing.
     */
    LifeTimeAware[] lifeAwares = new LifeTimeAware[] { };

    public Bundle savedState;
    
    public TakeModel tm;
    public EditModel em;
    public ViewModel vm;
    public CameraModel cm;
    public CameraParam cp;
    public CameraResource cr;
    
    public LiveFx2Param fx2Param;
    public VideoModel videoModel;

    public CameraCtrl cameraCtrl;
    public CameraOverlayCtrl overlayCtrl;
    public TooltipCtrlImpl tooltipCtrl;
    public SimpleTooltipCtrl simpleTooltipCtrl;
    public LiveFx2Ctrl fx2Ctrl;
    public AlbumPreviewCtrl albumCtrl;
    public EventDisabler eventDisabler;
    public CameraRenderCtrl renderCtrl;
    public VideoCtrl videoCtrl;
    public FocusCtrlImpl focusCtrl;
    public SwipeAnimationCtrl swipeAnimationCtrl;
    
    public TakeMain.ViewEx takeMain;
    public SectionGuide.ViewEx sectionGuide;
    public TopMainMenu.ViewEx topMainMenu;
    public TopSettingsPopup.ViewEx topSettingsPopup;
    public BottomMainMenu.ViewEx bottomMainMenu;
    public LiveFilter.ViewEx liveFilter;
    public TakeSurface.ViewEx takeSurface;
    public StickerPopup.ViewEx stickerPopup;
    public StickerSettings.ViewEx stickerSettings;
    public FaceDetection.ViewEx faceDetection;
    public BottomPopup.ViewEx bottomPopup;
    public BottomStickerDetail.ViewEx stickerDetail;
    
    public SwipeGestureDetector swipeGestureDetector;
    
    /**
     * Throws InvalidParameterException unless owner is a CameraActivity, then copies references
     * out of tm (and out of tm.cm for the bus and fx2Param), so they share state with the
     * TakeModel instead of holding copies.
     */
    public TakeCtrl(Activity owner, CameraFragment fragment, TakeModel tm) {
    	if (!(owner instanceof CameraActivity)) {
    		throw new InvalidParameterException("owner must be CameraActivity");
    	}
    	this.owner = (CameraActivity) owner;
        this.fragment = fragment;
        this.vf = fragment;
        this.tm = tm;

        this.em = tm.em;
        this.vm = tm.vm;
        this.cm = tm.cm;
        this.cp = tm.cp;
        this.cr = tm.cr;
        this.bus = tm.cm.getBus();
        this.fx2Param = tm.cm.fx2Param;
        // The composer is created before any view extension exists; it is only initialised in
        // onCreateView, after they are built.
        this.composer = new LayoutComposer(this);
        this.videoModel = tm.videoModel;
    }
    
    
    public Resources getResources() {
    	return owner.getResources();
    }

    public void onCreateView(Bundle savedInstanceState) {
        this.savedState = savedInstanceState;
        
        // Gives the TakeModel a back-reference to this controller before any view or controller is
        // built.
        tm.tc = this;
        tm.setFragmentStatus(FragmentStatus.CREATE);
        
        // Each result is discarded, so these constructors are called only for their side effects;
        // TakeMain.ViewEx, for example, stores itself in takeMain. Their fields must be set before
        // initController and the lifeAwares array read them.
        new TakeSurface.ViewEx(this);
        new TopSettingsPopup.ViewEx(this);
        new TopMainMenu.ViewEx(this);
        new BottomMainMenu.ViewEx(this);
        new BottomPopup.ViewEx(this);
        new FaceDetection.ViewEx(this);
        new StickerPopup.ViewEx(this);
		new TakeMain.ViewEx(this);
		new BottomStickerDetail.ViewEx(this);
		new SectionGuide.ViewEx(this);

		new StickerSettings.ViewEx(this);
        
        composer.init();

        CustomToastHelper.hide(owner);
      
        // Must run after the view extensions above, because it reads sectionGuide.ctrl and fills
        // backPressables with their ctrls; it also creates liveFilter, which is not built in the
        // block above.
        initController();
       
        FilterRandomModel.getInstance();

        // Built only after initController, because it includes overlayCtrl, cameraCtrl, albumCtrl,
        // focusCtrl and liveFilter, which exist only from that point; a null entry would fail in
        // the onReady loop.
        lifeAwares = new LifeTimeAware[] { 
        		overlayCtrl,
        		topMainMenu, topMainMenu.ctrl,
        		bottomMainMenu, bottomMainMenu.ctrl,
        		bottomPopup, bottomPopup.ctrl,
        		takeSurface, takeSurface.ctrl,
        		takeMain, takeMain.ctrl,
        		stickerPopup, stickerPopup.ctrl,
        		liveFilter, liveFilter.ctrl,
        		sectionGuide, sectionGuide.ctrl,
        		cameraCtrl, albumCtrl, 
        		faceDetection, faceDetection.ctrl,
        		topSettingsPopup, topSettingsPopup.ctrl, 
        		focusCtrl, stickerDetail, stickerDetail.ctrl,
        		stickerSettings, stickerSettings.ctrl
        };
        for(LifeTimeAware ll : lifeAwares) {
        	ll.onReady();
        }
        // Pushes the model's current orientation to the rotatable widgets once every part is
        // ready.
        takeMain.onOrientationChanged(tm.cm.getOrientation());
    }
    
	/**
	 * Creates the controllers in a fixed order: the render controller is handed to the camera
	 * model and the model gets this TakeCtrl before CameraCtrl is built; cameraCtrl.init runs only
	 * after fx2Ctrl and liveFilter exist.
	 */
	private void initController() {
		overlayCtrl = new CameraOverlayCtrl(this);

        renderCtrl = new CameraRenderCtrl(this);
        cm.setCameraRenderCtrl(renderCtrl);
        
        cm.setTakeCtrl(this);
        
        albumCtrl = new AlbumPreviewCtrl(this);
        eventDisabler = new EventDisabler(owner);
        focusCtrl = new FocusCtrlImpl(this);

		cameraCtrl = new CameraCtrl(this);
		
		tooltipCtrl = cr.getTooltipCtrl();
		simpleTooltipCtrl = tooltipCtrl.simpleCtrl;
		
		fx2Ctrl = new LiveFx2Ctrl(this);
		liveFilter = new LiveFilter.ViewEx(this);
		
		cameraCtrl.init();
		sectionGuide.ctrl.setCameraCtrl(cameraCtrl);
		
		// The swipe listener keeps vm's animating flag in step with the swipe animation; onResume
		// clears both the flag and the swipe state.
		swipeAnimationCtrl = new SwipeAnimationCtrl(vf, this, null);
        swipeAnimationCtrl.setSwipeAnimationListener(new SwipeAnimationCtrl.OnSwipeAnimationListener() {

			@Override
			public void onStarted() {
				vm.setAnimating(true);
			}

			@Override
			public void onCanceled() {
				vm.setAnimating(false);
			}
		});
        
        videoCtrl = new VideoCtrl(this);
        
        // Priority for back presses: tooltips first, then the settings popup, sticker settings,
        // sticker popup, bottom popup, video and section guide.
        backPressables = new BackPressable[] {
        	tooltipCtrl,
        	topSettingsPopup.ctrl,
        	stickerSettings.ctrl,
        	stickerPopup.ctrl,
        	bottomPopup.ctrl,
        	videoCtrl,
        	sectionGuide.ctrl,
        };
	}

	public void onStart() {
    	tm.setFragmentStatus(FragmentStatus.START);

    	// Clears a final-shot state left from the previous session before the section guide checks
    	// it.
    	tm.finalShot = false;
    	sectionGuide.ctrl.resetIfFinalShot();
    	
        // Only when CameraResetHolder pops true are the sticker popup reset and the bottom popup
        // closed.
        if(CameraResetHolder.INSTANCE.pop()) {
            stickerPopup.ctrl.reset();
            bottomPopup.ctrl.setPopup(PopupType.CLOSE);
        }

        CameraImageCacheHelper.clearMemoryCacheAndTask(false);

        // Reopens the camera on each start for the current mode's camera id, matching the release
        // in onStop.
        cameraCtrl.open(tm.curMode.getCameraId(), false);
        videoModel.setCheckDoneAudioPermission(false);
        // The keep-screen-on flag is set here and cleared in onStop, so it is held only while the
        // screen is started.
        owner.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onResume() {
        tm.setFragmentStatus(FragmentStatus.RESUME);
        overlayCtrl.hideAlbumStater();
        vm.setAnimating(false);
        cameraCtrl.onResume();
        liveFilter.ctrl.onResume();
        swipeAnimationCtrl.reset();
    }

    public void onPause() {
        tm.setFragmentStatus(FragmentStatus.PAUSE);
        cameraCtrl.onPause();
        // Stops the level guide's orientation listener while paused.
        takeSurface.levelGuide.enableOrientationEventListener(false);
        CustomToastHelper.hide(owner);
    }

    public void onStop() {
        tm.setFragmentStatus(FragmentStatus.STOP);

        cameraCtrl.release();
        
        owner.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Persists the random-filter history each time the screen stops.
        FilterRandomModel.getInstance().saveFilterHistroy();
    }
    
    /**
     * Hides every tooltip, then forwards onDestroyView to every part in lifeAwares order.
     */
    public void onDestroyView() {
        tm.setFragmentStatus(FragmentStatus.DESTROY);
        tooltipCtrl.hideAll();
        for(LifeTimeAware ll : lifeAwares) {
        	ll.onDestroyView();
        }
    }
    
    public void onDestroy() {
        for(LifeTimeAware ll : lifeAwares) {
        	ll.onDestroy();
        }
    }

	/**
	 * Only the section guide, live filter and sticker settings write into the saved state.
	 */
	public void onSaveState(Bundle outState) {
		sectionGuide.ctrl.onSaveState(outState);
		liveFilter.ctrl.onSaveState(outState);
		stickerSettings.model.onSaveState(outState);
	}
	
	public void sendEvent(String code) {
		sendEvent(code, null);
	}

	/**
	 * The event category follows the camera mode: "vdo_tap" in video mode, otherwise "cmr_tap";
	 * the one-argument form passes a null docId.
	 */
	public void sendEvent(String itemCode, String docId) {
		NStatHelper.sendEvent(cp.getEditMode(), (vm.getCameraMode().isVideo() ? "vdo_tap" : "cmr_tap"), itemCode, docId);
	}
		

    /**
     * Closes only the bottom popup, then runs r synchronously on the calling thread.
     */
    public void closeAllPopup(Runnable r) {
		bottomPopup.ctrl.close();
		r.run();
	}

	/**
	 * Always returns true, so the press is consumed even when nothing acts on it. While an
	 * animation runs it is ignored; otherwise the first BackPressable that handles it wins. If
	 * none does, the screen finishes only when the camera model reports it is safe to change, and
	 * only after the alert check runs the action.
	 */
	public boolean onBackPressed() {
		sendEvent("backbutton");
		if (AnimatingAwareHelper.isAnimating()) {
			return true;
		}
		
		for (BackPressable bp : backPressables) {
			if (bp.onBackPressed()) {
				return true;
			}
		}
		
		if (cm.isSafeToChange()) {
			cameraCtrl.runActionAfterCheckingAlert(new Runnable() {
	        	@Override
				public void run() {
	            	dispatcher.onCameraLibraryTerminated(cp.getCameraLaunchType().isRootCamera());
	            	owner.finish();
				}
			});
		}
		return true;
	}

	/**
	 * True only if all seven conditions hold: high original photo resolution, effective preview
	 * capture off, original section, no fx edits, no stickers, original live filter and back
	 * camera. A single edit, or switching to the front camera, makes it false.
	 */
	public boolean needToSaveWithoutFilter() {
		return savePref.getPhotoResolution(SavePreference.PhotoType.ORIGINAL).isHigh() 
				&& !cameraPref.isEffectivePreviewCaptureOn(cm)
				&& statePref.isOriginalSection()
				&& !fx2Param.isEdited()
				&& !vm.liveState.isStickerEdited()
				&& statePref.getLiveFilterType().isOriginal()
				&& !tm.cm.isFacingFront();
	}
	
	/**
	 * True while a capture is running, the section guide is on its final shot, or a filter
	 * animation is playing.
	 */
	public boolean isActionInProgress() {
		return cm.isCaptureInProgress() 
				|| sectionGuide.ctrl.guideInfo.isFinalShot 
				|| vm.filterAnimating;
	}

	@Override
	public void startAlbumActivityFromGesture() {
		startAlbumActivity();
	}

	/**
	 * Opens the album gallery straight away, with start animation and END start mode, passing the
	 * camera parameters; the extra button is hidden for external requests. The result comes back
	 * to the owner activity under request code 9002.
	 */
	public void startAlbumActivity() {
		Intent intent = new GalleryIntentBuilder.Builder(owner, GalleryType.ALBUM)
				.isStartWithAnimation(true)
				.isDirectOpen(true)
				.isFromCamera(true)
				.startMode(StartMode.END)
				.isHideExtraButton(cp.isExternalRequest())
				.cameraParam(cp).build();
		owner.startActivityForResult(intent, 9002);
		owner.overridePendingTransition(R.anim.gallery_start_enter, R.anim.gallery_start_exit);
	}
	
	
	/**
	 * Logs on the caller's thread, then posts the handling to MainHandler.handler so that the
	 * release and the toast run there.
	 */
	@Override
	public void onFatalCameraException(final Exception e) {
		LOG.warn("onFatalCameraException", e);
		MainHandler.handler.post(new Runnable() {
			@Override
			public void run() {
				handleFatalCameraException(e);
			}
		});
	}

	/**
	 * Releases the camera and shows a warning toast; the camera is not reopened here.
	 */
	private void handleFatalCameraException(Exception e) {
		cameraCtrl.release();
		CustomToastHelper.showWarn(owner, R.string.cannot_connect_camera);
	}


	/**
	 * Like onFatalCameraException, but it only shows an error message for resId and keeps the
	 * camera open.
	 */
	@Override
	public void onException(final int resId, final Exception e) {
		LOG.warn("onException", e);
		MainHandler.handler.post(new Runnable() {
			@Override
			public void run() {
				handleException(resId, e);
			}
		});
	}
	
	private void handleException(int resId, Exception e) {
		CustomToastHelper.showErrorMessage(owner, resId, e);
	}

}
