package jp.quatenex.linecamera.android.common.util;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Degree helpers for device and display orientation.
 */
public class OrientationUtil {

    /** Brings the degree into 0..359; ORIENTATION_UNKNOWN (-1) is kept as it is. */
    public static int getNormalizedOrientation(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return orientation;
        }
        return ((orientation % 360) + 360) % 360;
    }

    /** The display's rotation in degrees (0, 90, 180 or 270). */
    public static int getDisplayRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
