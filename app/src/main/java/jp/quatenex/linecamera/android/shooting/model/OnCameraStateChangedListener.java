/*
 * Callback interface that is told when the camera's exposure changed.
 */
package jp.quatenex.linecamera.android.shooting.model;

public interface OnCameraStateChangedListener {
    void onExposureChanged();
}
