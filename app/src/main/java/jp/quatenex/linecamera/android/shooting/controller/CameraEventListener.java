package jp.quatenex.linecamera.android.shooting.controller;

/**
 * Receives camera failures; resId names the message to show.
 */
public interface CameraEventListener {
	void onFatalCameraException(Exception e);

	void onException(int resId, Exception e);
}
