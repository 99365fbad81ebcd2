/*
 * Holds the shooting screen's state: a picture and a video TakeModeModel, with curMode pointing at
 * whichever one the view model's camera mode selects, plus the shared camera, edit, resource and
 * parameter objects. The constructor either loads settings from preferences on a fresh start or
 * restores them from a saved Bundle, then derives the effective aspect ratio. Aspect-ratio changes
 * go through curMode, recompute the effective ratio, reset the camera's live status and pass the
 * previous effective ratio to the camera model's listener. The touch-shot and bottom-background
 * queries read through tc, so tc must be assigned before they are called.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.os.Bundle;

import com.squareup.otto.Bus;

import jp.quatenex.linecamera.android.activity.FragmentStatus;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.CameraStatePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.strategy.DeviceStrategy;
import jp.quatenex.linecamera.android.common.strategy.ResolutionType;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.shooting.model.AspectRatioType;
import jp.quatenex.linecamera.android.shooting.model.CameraModel;
import jp.quatenex.linecamera.android.shooting.model.CameraResource;
import jp.quatenex.linecamera.android.shooting.model.TakeModeModel;
import jp.quatenex.linecamera.android.shooting.model.TouchShotType;
import jp.quatenex.linecamera.android.shooting.record.model.VideoModel;

public class TakeModel {
	
	public ViewModel vm;
	
	public TakeModeModel pictureMode = new TakeModeModel.Picture();
	public TakeModeModel videoMode = new TakeModeModel.Video();
	/**
	 * Starts on picture mode; setCameraMode, restoreState and switchCameraMode are the places that
	 * repoint it.
	 */
	public TakeModeModel curMode = pictureMode;
	
	public VideoModel videoModel;
	public CameraModel cm;
	public EditModel em;
	public CameraResource cr;
	public CameraParam cp;
	
	
	private final Bus bus;

    public boolean finalShot;

	private FragmentStatus fragmentStatus = FragmentStatus.DESTROY;
	
	/**
	 * Not assigned in this class; getEffectiveTouchShotType and isBottomBgTransparent dereference
	 * it.
	 */
	public TakeCtrl tc; // back link
	
	public TakeModel(CameraModel cm, CameraResource cr, Bundle savedState){

		vm = ViewModel.build(savedState, ViewModel.class);
		videoModel = VideoModel.build(savedState);
		
		this.cm = cm;
		this.bus = cm.getBus();
		this.em = new EditModel(cm.getBus());
		this.cr = cr;
		this.cp = cm.getCameraParam();
		
		// Applied to both modes before any preference load or Bundle restore, with false as the
		// second argument.
		if (cp.isRatioOneToOnePrefered()){
			pictureMode.setAspectRatioType(AspectRatioType.ONE_TO_ONE, false);
			videoMode.setAspectRatioType(AspectRatioType.ONE_TO_ONE, false);
		}
		
		// On a fresh start a HOME_VIDEO launch switches to video first, so the loadAllFromPref
		// below loads the video mode's settings; only the current mode is loaded here.
		if (savedState == null){
			if (cp.getCameraLaunchType() == CameraLaunchType.HOME_VIDEO){
				setCameraMode(ViewModel.CameraMode.VIDEO);
			}
            curMode.loadAllFromPref();
		}
		else {
			// vm was already rebuilt from savedState above, so restoreState sees the restored
			// camera mode.
			restoreState(savedState);
		}
		updateEffSurfaceAspectRatioType();
	}
	
	/**
	 * Saves the current mode only; on restore the other mode is reloaded from preferences.
	 */
	public void onSaveState(Bundle outState){
		curMode.onSaveState(outState);
		vm.onSaveState(outState);
		videoModel.onSaveState(outState);
		cm.onSaveState(outState);
	}
	
	private void restoreState(Bundle savedState){
		// The inactive mode comes from preferences while the active one is restored from the
		// Bundle after the camera model.
		if (vm.getCameraMode().isVideo()){
			curMode = videoMode;
			pictureMode.loadAllFromPref();
		}
		else {
			videoMode.loadAllFromPref();
		}
		cm.restoreState(savedState);
		curMode.restoreState(savedState);
		updateEffSurfaceAspectRatioType();
	}

	public void updateEffSurfaceAspectRatioType(){
		curMode.setEffAspectRatioType(curMode.getAspectRatioType());
		// In picture mode, unless the original section is selected, the effective ratio is forced
		// to 3:4: a raw 1:1 picture setting yields THREE_TO_FOUR, while video keeps its raw ratio.
		if (vm.getCameraMode() == ViewModel.CameraMode.PICTURE && !CameraStatePreferenceAsyncImpl.instance().isOriginalSection()){
			curMode.setEffAspectRatioType(AspectRatioType.THREE_TO_FOUR);
		}
	}
	
	public FragmentStatus getFragmentStatus() {
		return fragmentStatus;
	}
	
	public void setFragmentStatus(FragmentStatus fragmentStatus) {
		this.fragmentStatus = fragmentStatus;
		this.bus.post(fragmentStatus);
	}
	
	public TouchShotType getEffectiveTouchShotType(){
		return tc.cameraPref.getTouchShotType();
	}
	
	/**
	 * Collage sizes are capped at the MEDIUM resolution size, others at the device's max take
	 * size, and both at the max texture size; e.g. a take size of 4096 with a texture limit of
	 * 2048 gives 2048.
	 */
	public static int getMaxSize(boolean collage){

		int maxLength = DeviceStrategy.strategy.getMaxTakeSize();
		if (collage){
			return Math.min(DeviceStrategy.strategy.getMaxSize(ResolutionType.MEDIUM), 
				AppPreferenceAsyncImpl.instance().getMaxTextureSize());
		}
		else {
			return Math.min(maxLength, 
					AppPreferenceAsyncImpl.instance().getMaxTextureSize());
		}
	}

	public boolean isBottomBgTransparent() {
		return tc.composer.menuLayoutType.isBgTransparent(getEffAspectRatioType(), SkinSelectorForGlow.ViewPosition.BOTTOM_MENU);
	}

	public AspectRatioType getRawAspectRatioType() {
		return curMode.getAspectRatioType();
	}
	
	public AspectRatioType getEffAspectRatioType() {
		return curMode.getEffAspectRatioType();
	}

	public AspectRatioType setAspectRatioType(AspectRatioType aspectRatioType){
		// Reads the effective ratio before it changes, so the listener receives the ratio being
		// replaced.
		return setAspectRatioType(aspectRatioType, getEffAspectRatioType());
	}
	
	public AspectRatioType setAspectRatioType(AspectRatioType aspectRatioType, AspectRatioType oldEffAspectRatioType) {
		// Passes false when one-to-one is preferred, the same value the constructor uses.
		curMode.setAspectRatioType(aspectRatioType, !cp.isRatioOneToOnePrefered());
		updateEffSurfaceAspectRatioType();
		
		cm.resetLiveStatus();

		cm.onModelChangedEventListener.onSurfaceAspectRatioChanged(oldEffAspectRatioType);
		return oldEffAspectRatioType;
	}

	public int getSectionLayoutIndex() {
		return curMode.getSectionLayoutIndex();
	}
	public void setSectionLayoutIndex(int i) {
		curMode.setSectionLayoutIndex(i);
	}
	
	/**
	 * Only repoints curMode; no settings move between modes, unlike switchCameraMode.
	 */
	public void setCameraMode(ViewModel.CameraMode cameraMode){
		vm.setCameraMode(cameraMode);
		curMode = cameraMode.isVideo() ? videoMode : pictureMode; 
	}
	
	public void switchCameraMode(ViewModel.CameraMode newCameraMode){
		vm.setCameraMode(newCameraMode);
		// switch new mode
		TakeModeModel from, to;
		
		if (newCameraMode.isVideo()){
			from = pictureMode;
			to = videoMode;
		}
		else {
			from = videoMode;
			to = pictureMode;
		}
		// Copies the outgoing mode's settings into the incoming one and saves them to preferences
		// under the outgoing mode's camera id before making it current.
		to.set(from);
		to.saveAllToPref(from.getCameraId());
		
		curMode = to;
	}
	
}
