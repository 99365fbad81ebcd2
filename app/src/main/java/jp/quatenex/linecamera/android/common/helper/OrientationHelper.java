package jp.quatenex.linecamera.android.common.helper;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Follows how the device is held, in steps of 90 degrees, and reports each change. The
 * compensation is the rotation that makes shown or saved content upright.
 */
public class OrientationHelper {

	public interface OnOrientationChangedListener {
		void onOrientationChanged(int orientation);
	}

	private final OrientationEventListener eventListener;
	private final OnOrientationChangedListener listener;
	private int orientation = 0;

	public OrientationHelper(Context context, OnOrientationChangedListener listener) {
		this.listener = listener;
		this.eventListener = new OrientationEventListener(context) {
			@Override
			public void onOrientationChanged(int degrees) {
				onDegreesChanged(degrees);
			}
		};
	}

	void onDegreesChanged(int degrees) {
		if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN) {
			return;
		}
		int rounded = ((degrees + 45) / 90 * 90) % 360;
		if (rounded != orientation) {
			orientation = rounded;
			listener.onOrientationChanged(orientation);
		}
	}

	public void enable() {
		eventListener.enable();
	}

	public void disable() {
		eventListener.disable();
	}

	/**
	 * The device rotation in degrees (0, 90, 180, 270).
	 */
	public int getOrientationCompensation() {
		return orientation;
	}
}
