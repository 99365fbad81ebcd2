package jp.quatenex.linecamera.android.shooting.helper;

import android.hardware.Camera;

import java.util.List;

/**
 * Camera capabilities that vary by device.
 */
public class DeviceDependentHelper {

    public static boolean isContinousPictureFocusSupported(Camera.Parameters params) {
        return isFocusModeSupported(params, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    public static boolean isContinousVideoFocusSupported(Camera.Parameters params) {
        return isFocusModeSupported(params, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    private static boolean isFocusModeSupported(Camera.Parameters params, String mode) {
        List<String> modes = params.getSupportedFocusModes();
        return modes != null && modes.contains(mode);
    }

    /**
     * No device is known here whose front camera delivers a reversed image.
     */
    public static boolean isFrontCameraReversed() {
        return false;
    }
}
