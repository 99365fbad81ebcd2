/*
 * Turns accelerometer readings into two angles for subclasses. Once enable() registers at the
 * given rate, each event gives a roll (0..359) to onAxXOrientationChanged and then a tilt
 * (-90..90) to onAxZOrientationChanged. The enabled flag keeps repeated enable() or disable()
 * calls from registering or unregistering twice.
 */
package jp.quatenex.linecamera.android.shooting.helper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reads the accelerometer and reports the device's roll around the screen axis (X, 0..359, as
 * OrientationEventListener counts it) and its tilt toward or away from the user (Z, -90..90).
 */
public abstract class LevelListener implements SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final int rate;
    private boolean enabled;

    public LevelListener(Context context, int rate) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.rate = rate;
    }

    public abstract void onAxXOrientationChanged(int degree);

    public abstract void onAxZOrientationChanged(int degree);

    public void enable() {
        if (sensor != null && !enabled) {
            sensorManager.registerListener(this, sensor, rate);
            enabled = true;
        }
    }

    public void disable() {
        if (sensor != null && enabled) {
            sensorManager.unregisterListener(this);
            enabled = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = -event.values[0];
        float y = -event.values[1];
        float z = -event.values[2];
        float g = (float) Math.sqrt(x * x + y * y + z * z);
        // A zero vector has no direction, and skipping it avoids dividing by zero below.
        if (g == 0) {
            return;
        }
        // Example: upright portrait reads (0, 9.8, 0), so y is -9.8, atan2(9.8, 0) is 90 and
        // degreeX is 0. The next line folds negatives into 0..359.
        int degreeX = 90 - Math.round((float) Math.toDegrees(Math.atan2(-y, x)));
        degreeX = ((degreeX % 360) + 360) % 360;
        onAxXOrientationChanged(degreeX);

        // z/g is clamped because float rounding can push it just past asin's domain, which would
        // give NaN.
        int degreeZ = Math.round((float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, z / g)))));
        onAxZOrientationChanged(degreeZ);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
