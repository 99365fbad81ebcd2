/*
 * Callback that receives a new zoom value together with its zoom ratio.
 */
package jp.quatenex.linecamera.android.shooting.model;

public interface OnZoomChangedListener {
    void onZoomChanged(int zoom, int zoomRatio);
}
