package jp.quatenex.linecamera.android.shooting.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import jp.quatenex.linecamera.android.common.util.MainHandler;

/**
 * Watches the accelerometer after a focus: once armed by run(), a clear move of the device
 * cancels the focus (once) on the main thread.
 */
public class FocusCancellingSensor implements SensorEventListener {

	public interface FocusSensorEventListener {
		void onFocusCanceled();
	}

	/** Change of acceleration (m/s^2, summed over the axes) that counts as a move. */
	static final float MOVE_THRESHOLD = 2.5f;

	private final SensorManager sensorManager;
	private final Sensor sensor;
	private final FocusSensorEventListener listener;
	private volatile boolean armed;
	private float[] base;

	public FocusCancellingSensor(Context context, FocusSensorEventListener listener) {
		this.listener = listener;
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void register() {
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public void unregister() {
		armed = false;
		if (sensor != null) {
			sensorManager.unregisterListener(this);
		}
	}

	/**
	 * Arms the sensor: the next clear move cancels the focus.
	 */
	public void run() {
		synchronized (this) {
			base = null;
			armed = true;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		boolean cancel = false;
		synchronized (this) {
			if (!armed) {
				return;
			}
			if (base == null) {
				base = event.values.clone();
				return;
			}
			float diff = 0;
			for (int i = 0; i < 3 && i < event.values.length; i++) {
				diff += Math.abs(event.values[i] - base[i]);
			}
			if (diff > MOVE_THRESHOLD) {
				armed = false;
				cancel = true;
			}
		}
		if (cancel) {
			MainHandler.handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFocusCanceled();
				}
			});
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
