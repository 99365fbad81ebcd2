/*
 * Hosts the camera shooting screen inside a CameraActivity and forwards its lifecycle, key, back,
 * activity-result and permission callbacks to a TakeCtrl. onAttach takes the CameraResource and
 * its CameraParam from the activity. onCreate builds the CameraModel and TakeModel from them, and
 * onCreateView inflates the layout, builds the TakeCtrl and broadcast helper, then sets the inited
 * flag. Location updates and the broadcast receiver start in onResume and stop in onPause, so they
 * run only while the fragment is resumed.
 */
package jp.quatenex.linecamera.android.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.linecamera.android.CommonEventDispatcher;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.CameraActivity;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;
import jp.quatenex.linecamera.android.common.helper.AnimatingAwareHelper;
import jp.quatenex.linecamera.android.common.helper.GlobalProfileHelper;
import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.common.preference.SavePreference;
import jp.quatenex.linecamera.android.common.preference.SavePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.util.LocationUtil;
import jp.quatenex.linecamera.android.common.util.PermissionHelper;
import jp.quatenex.linecamera.android.crop.helper.CameraResultChainHelper;
import jp.quatenex.linecamera.android.edit.controller.EditRestorable;
import jp.quatenex.linecamera.android.resource.service.ResourceCleanerService;
import jp.quatenex.linecamera.android.shooting.controller.TakeCtrl;
import jp.quatenex.linecamera.android.shooting.controller.TakeModel;
import jp.quatenex.linecamera.android.shooting.model.CameraModel;
import jp.quatenex.linecamera.android.shooting.model.CameraResource;
import jp.quatenex.linecamera.android.shooting.receiver.CliqBroadcastMessageHelper;

public class CameraFragment extends LoggingV4Fragment implements
		ViewFindableById, EditRestorable {

	private CameraModel cameraModel;
	private CameraParam cameraParam;
	private TakeModel tm;
	private TakeCtrl tc;
	View rootView;
	private CliqBroadcastMessageHelper messageHelper;
	private LocationUtil locationUtil;
	/**
	 * Set true at the end of every onResume, so it is false only during the first resume of this
	 * instance; the resource cleaner depends on that.
	 */
	boolean resumedOnceAfterCreated = false;
	private CameraResource cameraResource;

	/**
	 * The bundle given to onCreateView, kept so the TakeCtrl restores from the same state.
	 */
	private Bundle savedState;

	/**
	 * False until onCreateView has built tc; key and back handlers return false before then
	 * instead of touching a null tc.
	 */
	private boolean inited = false;
	SavePreference savePreference = SavePreferenceAsyncImpl.instance();


	@Override
	public View findViewById(int resourceId) {
		// Looks views up under the inflated layout, so it only works after onCreateView has set
		// rootView.
		return rootView.findViewById(resourceId);
	}

	public void onAttach(Activity activity) {
		// The cast below depends on this check; any other host activity fails here, before the
		// fragment registers itself.
		AssertException.assertTrue(activity instanceof CameraActivity);
		((CameraActivity) activity).setCameraFragment(this);
		// Cached before onCreate runs, because onCreate passes cameraParam and cameraResource into
		// the models.
		cameraResource = ((CameraActivity) activity).getCameraResource();
		cameraParam = cameraResource.getCameraParam();

		super.onAttach(activity);
	}

	private CameraLaunchType getCameraLaunchType() {
		return cameraParam.getCameraLaunchType();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CameraActivity owner = (CameraActivity) getActivity();
		cameraModel = new CameraModel(owner, cameraParam, owner.getBus());

		// TakeModel gets the saved bundle so it can restore itself; it exists before any view,
		// which lets onSaveInstanceState call tm without a null check.
		tm = new TakeModel(cameraModel, cameraResource, savedInstanceState);
		GlobalProfileHelper.INSTANCE.tock("CameraFragment.onCreate");
	}

	boolean isInited() {
		return inited;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
			Bundle savedInstanceState) {
		LOG.debug("=== CameraFragment.onCreateView ");

		rootView = inflater.inflate(R.layout.take_main, viewGroup, false);

		// A new TakeCtrl is built on each view creation; until the first one tc stays null, hence
		// the null checks in the destroy and save callbacks.
		tc = new TakeCtrl(getActivity(), this, tm);

		savedState = savedInstanceState;

		tc.onCreateView(savedState);

		this.messageHelper = new CliqBroadcastMessageHelper(getActivity(), tc);

		restoreStateByConfigChanged();

		CommonEventDispatcher.instance().onEntryActivityReady(getActivity());

		// Set only after tc and messageHelper exist, so the guarded input handlers never see a
		// half-built controller.
		this.inited = true;
		GlobalProfileHelper.INSTANCE.tock("CameraFragment.onCreateView");
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		tc.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		startGpsLocationUpdateIfNeeded();
		tc.onResume();

		// The cleaner runs only for a root-camera launch on the first resume: the first onResume
		// sees false and runs it, then any later resume of the same instance sees true and skips
		// it.
		if (getCameraLaunchType().isRootCamera()) {
			if (!resumedOnceAfterCreated) {
				ResourceCleanerService.instance().run();
			}
		}
		messageHelper.register();
		resumedOnceAfterCreated = true;
	}

	@Override
	public void onPause() {
		// Teardown mirrors onResume, stopping location and the receiver before the controller
		// pauses.
		stopGpsLocationUpdate();
		messageHelper.unregister();
		tc.onPause();
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		tc.onStop();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!isInited())
			return false;

		// While the event disabler is active the key is consumed (true) without reaching the
		// camera controller.
		if (tc.eventDisabler.activated) {
			return true;
		}
		return tc.cameraCtrl.processOnKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!isInited())
			return false;

		if (tc.eventDisabler.activated) {
			return true;
		}
		return tc.cameraCtrl.processOnKeyUp(keyCode, event);
	}

	public boolean onBackPressed() {
		if (!isInited())
			return false;

		return tc.onBackPressed();
	}

	private Intent getIntent() {
		return getActivity().getIntent();
	}

	public boolean isFragmentAttached() {
		// getActivity is null once the fragment is detached; callers use this before any step that
		// needs the activity.
		if (getActivity() != null) {
			return true;
		}
		LOG.warn("isFragmentAttached return false");
		return false;
	}

	/**
	 * Returns null when detached or when a live reset is reserved; otherwise returns a fresh
	 * bundle filled through onSaveInstanceState, the same path the system uses.
	 */
	public Bundle saveStateByConfigChanged() {
		Bundle outState = null;
		if (isFragmentAttached()) {
			if (cameraResource.isLiveResetReserved()) {
				LOG.warn("=== saveStateByConfigChanged is skipped since live reset reserved  ===");
				return outState;
			}

			outState = new Bundle();
			onSaveInstanceState(outState);
		}
		return outState;
	}

	public void restoreStateByConfigChanged() {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (tc != null) {
			tc.onDestroyView();
		}
		AnimatingAwareHelper.clear();
	}

	@Override
	public void onDestroy() {
		if (tc != null) {
			tc.onDestroy();
		}

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// tm exists from onCreate on; tc is saved only if a view was ever created.
		tm.onSaveState(outState);
		if (tc != null) {
			tc.onSaveState(outState);
		}

		super.onSaveInstanceState(outState);
	}

	private void startGpsLocationUpdateIfNeeded() {
		// With GPS saving switched off, updates stop and the LocationUtil is dropped, so turning
		// it on later makes a new one; with it on, an existing one is reused.
		if (!savePreference.isTakenPhotoGPSInfoSaving()) {
			stopGpsLocationUpdate();
			locationUtil = null;
			return;
		}

		if (locationUtil == null) {
			locationUtil = new LocationUtil();
		}
		locationUtil.startLocationUpdates();
	}

	private void stopGpsLocationUpdate() {
		if (locationUtil != null) {
			locationUtil.stopLocationUpdates();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AppConfig.isDebug()) {
			LOG.debug(String.format("== onActivityResult (%s), (%s), %d, %d, %s",
					this, getActivity(), requestCode, resultCode, data));
		}

		// The chain helper is built on the activity, so results arriving while detached are
		// ignored.
		if (isFragmentAttached()) {
			CameraResultChainHelper chainHelper = new CameraResultChainHelper(getActivity());
			chainHelper.onActivityResultAtCamera(requestCode, resultCode, data);
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PermissionHelper.Entry.CAMERA.getRequestCode()) {
            // The dialog flag is cleared first, whatever the outcome.
            tc.cm.setShowPermissionDialog(false);

            // Success, failure and the settings path each call countDown on permissionLatch, so
            // whatever waits on it is released in every case; failure also finishes the activity.
            new PermissionHelper.PermissionResultHandler(getActivity(), PermissionHelper.Entry.CAMERA, grantResults)
                    .successAction(new Runnable() {
                        public void run() {
                            tc.tm.cm.setCameraPermission(true);
                            tc.cameraCtrl.permissionLatch.countDown();
                        }
                    })
                    .failedAction(new Runnable() {
                        public void run() {
                            tc.cameraCtrl.permissionLatch.countDown();
                            getActivity().finish();
                        }
                    })
                    .settingAction(new Runnable() {
                        public void run() {
                            tc.cameraCtrl.permissionLatch.countDown();
                        }
                    })
                    .run();
        } else if (requestCode == PermissionHelper.Entry.VIDEO_RECORD.getRequestCode()) {
            new PermissionHelper.PermissionResultHandler(getActivity(), PermissionHelper.Entry.VIDEO_RECORD, grantResults)
                    .successAction(new Runnable() {
                        public void run() {
                            tc.videoCtrl.toggleRecord();
                        }
                    })
                    .failedAction(new Runnable() {
                        public void run() {
                            // On refusal, recording still starts, with audio disabled first.
                            tc.videoModel.setDisableAudio(true);
                            tc.videoCtrl.toggleRecord();
                        }
                    }).run();;
        }
    }
}
