package jp.quatenex.linecamera.android.shooting.model.attribute;

import android.hardware.Camera;

/**
 * What a zoom strategy needs from the camera model.
 */
public interface ZoomParamChangable {
    Camera.Parameters getParameters();

    void setParameters(Camera.Parameters p);

    void setZoom(int zoom);

    int getZoomRatio();
}
