package jp.quatenex.linecamera.android.shooting.model;

import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.common.tooltip.TooltipCtrlImpl;

/**
 * What the camera activity hands to its fragment and controllers: the launch parameters, the
 * tooltip controller and whether the gallery may be opened.
 */
public class CameraResource {
    private CameraParam cameraParam;
    private TooltipCtrlImpl tooltipCtrl;
    private boolean lineGalleryEnabled = true;
    private boolean liveResetReserved;

    public CameraParam getCameraParam() {
        return cameraParam;
    }

    public void setCameraParam(CameraParam cameraParam) {
        this.cameraParam = cameraParam;
    }

    public TooltipCtrlImpl getTooltipCtrl() {
        return tooltipCtrl;
    }

    public void setTooltipCtrl(TooltipCtrlImpl tooltipCtrl) {
        this.tooltipCtrl = tooltipCtrl;
    }

    public void setLineGalleryEnabled(boolean lineGalleryEnabled) {
        this.lineGalleryEnabled = lineGalleryEnabled;
    }

    public boolean isLiveResetReserved() {
        return liveResetReserved;
    }
}
