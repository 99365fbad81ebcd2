package jp.quatenex.linecamera.android.common.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Reads the telephony device id, but only after unlock(): the app unlocks it once the
 * phone-state permission is known to be granted.
 */
public enum TelephonyManagerHelper {
    INSTANCE;

    private volatile boolean unlocked;

    public void unlock() {
        unlocked = true;
    }

    /** The device id, or null while locked or when the system refuses it. */
    @SuppressWarnings("deprecation")
    public String getDeviceId(Context context) {
        if (!unlocked) {
            return null;
        }
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager == null ? null : manager.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }
}
