package jp.quatenex.linecamera.android.shooting.live.controller;

import com.nhn.android.common.image.filter.BlurType;

import jp.quatenex.linecamera.android.edit.fx.model.BlurModel;

import jp.quatenex.linecamera.android.common.preference.CameraStatePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.util.BusHolder;
import jp.quatenex.linecamera.android.shooting.controller.EditStatus;

/**
 * The live effects on the camera preview: out-focus (background blur) and vignetting. Kept in the
 * camera state preference as JSON. Each change is saved (once bind() has tied the parts to this
 * param) and posted on the global bus.
 */
public class LiveFx2Param {

    public static class OutFocusParam {
        private BlurType blurType = BlurType.OFF;
        transient LiveFx2Param owner;
        /** Where the user placed the circle or band on the out-focus view (not kept in the preference). */
        public transient BlurModel region = new BlurModel();

        public BlurType getBlurType() {
            return blurType == null ? BlurType.OFF : blurType;
        }

        public void setBlurType(BlurType blurType) {
            this.blurType = blurType;
            if (owner != null) {
                owner.save();
            }
            BusHolder.gBus.post(EditStatus.OutFocusChanged.OUT_FOCUS);
            BusHolder.gBus.post(EditStatus.OutFocusEdited.OUT_FOCUS);
        }

        @Override
        public String toString() {
            return "blur=" + getBlurType();
        }
    }

    public static class VignettingParam {
        public boolean vignettingFlag;
        transient LiveFx2Param owner;

        public void setVignettingFlag(boolean vignettingFlag) {
            this.vignettingFlag = vignettingFlag;
            if (owner != null) {
                owner.save();
            }
            BusHolder.gBus.post(EditStatus.VignettingEdited.VIGNETTING_STATUS);
        }

        @Override
        public String toString() {
            return "vignetting=" + vignettingFlag;
        }
    }

    public OutFocusParam op = new OutFocusParam();
    public VignettingParam vp = new VignettingParam();

    /**
     * Ties the parts to this param so their changes are saved. A param read back from JSON has
     * to be bound again.
     */
    public void bind() {
        if (op == null) {
            op = new OutFocusParam();
        }
        if (vp == null) {
            vp = new VignettingParam();
        }
        op.owner = this;
        vp.owner = this;
    }

    void save() {
        CameraStatePreferenceAsyncImpl.instance().setLiveFx2Param(this);
    }

    public BlurType getOutFocusType() {
        return op.getBlurType();
    }

    /**
     * True when a blur or the vignetting is on.
     */
    public boolean isEdited() {
        return op.getBlurType().isOn() || vp.vignettingFlag;
    }

    @Override
    public String toString() {
        return op + ", " + vp;
    }
}
