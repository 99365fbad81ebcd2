package jp.quatenex.linecamera.android.shooting.controller;

/**
 * A one-shot request, set by the editor, that the camera resets its popups and sticker on its
 * next start.
 */
public enum CameraResetHolder {
	INSTANCE;

	private boolean reset;

	public synchronized void setReset(boolean reset) {
		this.reset = reset;
	}

	/**
	 * Returns the request and clears it.
	 */
	public synchronized boolean pop() {
		boolean result = reset;
		reset = false;
		return result;
	}
}
