package jp.quatenex.linecamera.android.shooting.strategy;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.shooting.model.FlashType;
import jp.quatenex.linecamera.android.shooting.model.OnZoomChangedListener;
import jp.quatenex.linecamera.android.shooting.model.attribute.ZoomParamChangable;

/**
 * Applies flash, zoom and exposure through the model's cached camera parameters. Every change is
 * written to the cached parameters and committed with the model's setParameters.
 */
public class CameraSDKDependentStrategy {
    protected final ZoomParamChangable model;
    protected final Object sync;
    protected Camera camera;
    private final List<OnZoomChangedListener> zoomListeners = new ArrayList<OnZoomChangedListener>();

    public CameraSDKDependentStrategy(ZoomParamChangable model, Object sync) {
        this.model = model;
        this.sync = sync;
    }

    public void init(Camera camera) {
        this.camera = camera;
    }

    public void release() {
        this.camera = null;
    }

    public void setFlashType(FlashType type) {
        Camera.Parameters p = model.getParameters();
        p.setFlashMode(type.paramName);
        model.setParameters(p);
    }

    public void setZoom(int zoom) {
        Camera.Parameters p = model.getParameters();
        p.setZoom(zoom);
        model.setParameters(p);
        notifyZoomChanged(zoom);
    }

    public int getZoom() {
        return model.getParameters().getZoom();
    }

    public void doZoomIn() {
        model.setZoom(getZoom() + 1);
    }

    public void doZoomOut() {
        model.setZoom(getZoom() - 1);
    }

    /**
     * Zoom steps are applied at once, so there is no running zoom to stop.
     */
    public void stopZoom() {
    }

    public void setExposureCompensation(int exposureIndex) {
        Camera.Parameters p = model.getParameters();
        p.setExposureCompensation(exposureIndex);
        model.setParameters(p);
    }

    public void registerOnZoomChangedListener(OnZoomChangedListener listener) {
        synchronized (zoomListeners) {
            if (!zoomListeners.contains(listener)) {
                zoomListeners.add(listener);
            }
        }
    }

    protected void notifyZoomChanged(int zoom) {
        List<OnZoomChangedListener> listeners;
        synchronized (zoomListeners) {
            listeners = new ArrayList<OnZoomChangedListener>(zoomListeners);
        }
        int ratio = model.getZoomRatio();
        for (OnZoomChangedListener l : listeners) {
            l.onZoomChanged(zoom, ratio);
        }
    }
}
