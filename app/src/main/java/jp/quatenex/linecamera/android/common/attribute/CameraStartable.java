/*
 * A screen that can open the camera screen when a gesture asks.
 */
package jp.quatenex.linecamera.android.common.attribute;

public interface CameraStartable {
    void startCameraActivityFromGesture();
}
