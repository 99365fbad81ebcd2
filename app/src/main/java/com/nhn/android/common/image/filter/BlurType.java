package com.nhn.android.common.image.filter;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.tooltip.SimpleTooltipCtrl.BaseParam;
import jp.quatenex.linecamera.android.shooting.model.CameraModel;

/**
 * Out-of-focus (background blur) mode. AUTO keeps the detected faces sharp, CIRCLE a circle and
 * LINEAR a band. The order is saved by ordinal, so it must stay as it is.
 */
public enum BlurType {
    OFF(0, "outfocusoff", "off", R.string.off),
    AUTO(R.attr.state_idx1, "outfocusauto", "auto", R.string.blur_auto),
    CIRCLE(R.attr.state_idx2, "outfocuscircle", "circle", R.string.blur_circle),
    LINEAR(R.attr.state_idx3, "outfocuslinear", "linear", R.string.blur_linear);

    public final int stateIdx;
    public final String nstat;
    private final String nstatEdit;
    public final BaseParam param;
    /** The name the fx blur detail shows for this mode. */
    public final int labelRes;

    BlurType(int stateIdx, String nstat, String nstatEdit, int labelRes) {
        this.labelRes = labelRes;
        this.stateIdx = stateIdx;
        this.nstat = nstat;
        this.nstatEdit = nstatEdit;
        this.param = new BaseParam(R.drawable.fx2_btn_07blur_skin_flat, R.string.btn_outfocus, StyleGuide.CM02_01);
    }

    public boolean isOn() {
        return this != OFF;
    }

    public boolean isAuto() {
        return this == AUTO;
    }

    public boolean isCircle() {
        return this == CIRCLE;
    }

    /** The circle and the band are placed by the user on the out-focus view; AUTO follows faces. */
    public boolean isOutFocusViewVisible() {
        return this == CIRCLE || this == LINEAR;
    }

    public String nstatForEdit() {
        return nstatEdit;
    }

    /** The next mode in order, skipping AUTO when the camera can't detect faces. */
    public BlurType next(CameraModel cm) {
        BlurType[] all = values();
        BlurType n = all[(ordinal() + 1) % all.length];
        if (n == AUTO && cm != null && !Boolean.TRUE.equals(cm.faceDetectionSupported.getValue())) {
            n = all[(n.ordinal() + 1) % all.length];
        }
        return n;
    }
}
