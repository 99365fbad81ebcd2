/*
 * The swipe detector calls startAlbum or startCamera when a swipe completes. The first call marks
 * the controller completed, tells the listener onStarted and then launches the target. Every later
 * call is ignored until reset clears the flag, and reset reports onCanceled only if something had
 * started. A null album or camera starter turns that kind of swipe into a no-op that leaves the
 * flag unset.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import jp.quatenex.linecamera.android.common.attribute.AlbumStartable;
import jp.quatenex.linecamera.android.common.attribute.CameraStartable;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;

/**
 * Runs what a completed swipe starts (the album or the camera) once, until reset.
 */
public class SwipeAnimationCtrl {

	public interface OnSwipeAnimationListener {
		void onStarted();

		void onCanceled();
	}

	private final ViewFindableById vf;
	private final AlbumStartable albumStartable;
	private final CameraStartable cameraStartable;
	private OnSwipeAnimationListener listener;
	private boolean completed;

	public SwipeAnimationCtrl(ViewFindableById vf, AlbumStartable albumStartable, CameraStartable cameraStartable) {
		this.vf = vf;
		this.albumStartable = albumStartable;
		this.cameraStartable = cameraStartable;
	}

	public void setSwipeAnimationListener(OnSwipeAnimationListener listener) {
		this.listener = listener;
	}

	public boolean isCompleted() {
		return completed;
	}

	/**
	 * Clears the completed swipe so the next one can start something again.
	 */
	public void reset() {
		// onCanceled fires only when a start happened since the last reset, so resetting an idle
		// controller stays silent.
		if (completed && listener != null) {
			listener.onCanceled();
		}
		completed = false;
	}

	void startAlbum() {
		// A null starter returns before begin(), so completed stays false and a later swipe in the
		// other direction can still start something.
		if (completed || albumStartable == null) {
			return;
		}
		begin();
		albumStartable.startAlbumActivityFromGesture();
	}

	void startCamera() {
		if (completed || cameraStartable == null) {
			return;
		}
		begin();
		cameraStartable.startCameraActivityFromGesture();
	}

	private void begin() {
		// The flag is set before the listener and the starter run, so a repeat swipe arriving
		// while they run is already ignored.
		completed = true;
		if (listener != null) {
			listener.onStarted();
		}
	}
}
