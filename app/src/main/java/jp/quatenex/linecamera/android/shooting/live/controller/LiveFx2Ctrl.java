package jp.quatenex.linecamera.android.shooting.live.controller;

import android.graphics.PointF;
import android.view.MotionEvent;

import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.widget.OutFocusView;
import jp.quatenex.linecamera.android.edit.fx.model.BlurModel;
import jp.quatenex.linecamera.android.shooting.controller.TakeCtrl;

/**
 * The live out-focus on the camera screen: keeps the out-focus view in step with the blur type
 * of the live param, passes the user's moves of its focus center to the camera and the region
 * placed on it to the live filter chain.
 */
public class LiveFx2Ctrl {
    static final String AREA_CODE = "cmr_tap";

    private final TakeCtrl tc;
    private final OutFocusView outFocusView;
    public final OutFocusView.GestureControl gestureControl = new OutFocusView.GestureControl();

    private boolean viewInited;

    public LiveFx2Ctrl(TakeCtrl tc) {
        this.tc = tc;
        tc.fx2Param.bind();
        outFocusView = (OutFocusView) tc.vf.findViewById(R.id.live_out_focus_view);
        outFocusView.setGestureControl(gestureControl);
        outFocusView.setOnBlurChangeListener(new OutFocusView.OnBlurChangeListener() {
            @Override
            public void onBlurChanged(BlurModel region) {
                LiveFx2Ctrl.this.tc.fx2Param.op.region = region;
                LiveFx2Ctrl.this.tc.renderCtrl.applyLiveFilter();
            }
        });
        updateOutFocusUI(false);
    }

    public static void sendEvent(String itemCode) {
        NStatHelper.sendEvent(AREA_CODE, itemCode);
    }

    public void setOnCustomGestureListener(OutFocusView.OnCustomGestureListener listener) {
        outFocusView.setOnCustomGestureListener(listener);
    }

    /**
     * Applies the blur type of the live param to the out-focus view.
     */
    public void updateOutFocusUI(boolean show) {
        outFocusView.setOutFocusType(tc.fx2Param.op.getBlurType(), show);
    }

    public void onViewInited() {
        viewInited = true;
    }

    public boolean isOutFocusViewInited() {
        return viewInited;
    }

    public void beginTransaction() {
        outFocusView.invalidate();
    }

    public void onParamAdjusted() {
        outFocusView.invalidate();
    }

    public void commit() {
        outFocusView.invalidate();
    }

    /**
     * The user moved the out-focus center; the camera focuses there.
     */
    public void onFocusCenterChanged(boolean byMovement) {
        tc.cameraCtrl.onFocusCenterChanged(byMovement);
    }

    public PointF getGlobalFocusCenter() {
        return outFocusView.getGlobalFocusCenter();
    }

    public void setGlobalFocusCenter(PointF globalFocusCenter) {
        if (globalFocusCenter != null) {
            moveFocusCenter(globalFocusCenter);
        }
    }

    /**
     * Moves the placed circle or band to a point on the screen; a shown one that moves takes the
     * live chain and the saved photo's blur along (the view notifies only at the end of its own
     * gestures).
     */
    private void moveFocusCenter(PointF globalFocusCenter) {
        PointF before = new PointF(outFocusView.getFocusCenter().x, outFocusView.getFocusCenter().y);
        outFocusView.setFocusCenterFromGlobal(globalFocusCenter);
        if (tc.fx2Param.op.getBlurType().isOutFocusViewVisible() && !before.equals(outFocusView.getFocusCenter())) {
            outFocusView.notifyFocusParams(false);
        }
    }

    public void setTouching(boolean touching) {
        outFocusView.setTouching(touching);
    }

    /**
     * A tap moves a placed blur (circle or band) to the tapped point.
     */
    public void processOnSingleTapUp(MotionEvent e) {
        if (tc.fx2Param.op.getBlurType().isOutFocusViewVisible()) {
            moveFocusCenter(new PointF(e.getRawX(), e.getRawY()));
        }
    }
}
