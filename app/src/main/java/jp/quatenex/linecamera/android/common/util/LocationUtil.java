package jp.quatenex.linecamera.android.common.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * The device's current location for photo GPS tags: the newest fix of the enabled providers,
 * kept fresh while updates run.
 */
public class LocationUtil implements LocationListener {

    static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    private final LocationManager manager;

    public LocationUtil() {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void startLocationUpdates() {
        try {
            for (String provider : manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, 60 * 1000, 10, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // no permission: no updates
        }
    }

    public void stopLocationUpdates() {
        try {
            manager.removeUpdates(this);
        } catch (SecurityException e) {
            // no permission: nothing registered
        }
    }

    /** The newest known fix, or null when there is none or no permission. */
    public Location getCurrentLocation() {
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
