package jp.quatenex.linecamera.android.edit.stamp;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.edit.listener.EditListener;
import jp.quatenex.linecamera.android.edit.model.EditLayoutHolder;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;

/**
 * How StampCtrl handles the stamps of one kind (plain stamps and text by default; collage and
 * beauty stamps have their own strategies): which stamps take touches, how one moves, gets focus,
 * is saved and is rebuilt.
 */
public class ControlDefaultStrategy {

    public enum ControlStrategyType {
        DEFAULT, COLLAGE, BEAUTY
    }

    protected final StampCtrl stampCtrl;
    protected final EditListener editListener;
    protected final EditLayoutHolder layoutHolder;

    public ControlDefaultStrategy(StampCtrl stampCtrl, EditListener editListener, EditLayoutHolder layoutHolder) {
        this.stampCtrl = stampCtrl;
        this.editListener = editListener;
        this.layoutHolder = layoutHolder;
    }

    /** Whether a stamp belongs to this strategy. */
    protected boolean isOwnStamp(StampObject stampObj) {
        return !stampObj.type.isCollageType() && !stampObj.type.isBeautyType();
    }

    /**
     * This strategy's stamps, newest first, hidden ones too (they follow screen zoom; touches
     * skip them, as a hidden stamp contains no point).
     */
    public List<StampObject> getCurrentStampList() {
        List<StampObject> list = new ArrayList<StampObject>();
        for (StampObject stampObj : stampCtrl.stampList) {
            if (isOwnStamp(stampObj)) {
                list.add(stampObj);
            }
        }
        return list;
    }

    public void moveStamp(StampObject stampObj, PointF distance, Point touchPosition) {
        stampObj.move(distance, false);
    }

    public StampSaveInstance obtainStampSaveInstance(StampObject stampObj) {
        return new StampSaveInstance(stampObj);
    }

    /**
     * Builds the stamp again from its snapshot at its saved place. The saved center is in the
     * unscaled space, so it is mapped to the screen first, as the builder expects a screen point.
     */
    public StampObject restoreStampObject(StampSaveInstance info, Bundle savedInstanceState) {
        Matrix scaleMatrix = getScreenScaleMatrix();
        float[] pts = {info.centerX, info.centerY};
        scaleMatrix.mapPoints(pts);
        return new StampObject.Builder(info, layoutHolder.getParentLayout(),
                stampCtrl.transformHandler.stampHandler, new Point((int) pts[0], (int) pts[1]))
                .screenScaleMatrix(scaleMatrix)
                .setGeneratedTime(info.generatedTime)
                .build(true, false, true);
    }

    protected Matrix getScreenScaleMatrix() {
        ScreenScaleUtil scaleUtil = stampCtrl.getScaleUtil();
        return scaleUtil == null ? new Matrix() : scaleUtil.getCurrentScaleMatrix();
    }

    public void onAddStamp(StampObject newStampObj) {
    }

    public void onDown(Point currCoord) {
    }

    public void onLongPress() {
    }

    public void onUp() {
    }

    public void onMultiUp() {
    }

    /** True when the strategy finished the gesture itself, so no undo entry is pushed. */
    public boolean onTransformEnd(EditType type) {
        return false;
    }

    /** True when a tap must not place the selected stamp. */
    public boolean preventAddStamp() {
        return false;
    }

    /**
     * Focuses the stamp (null clears the focus controls). With changeGnb the menu follows the
     * stamp's type, and the stamp becomes the one the next tap places.
     */
    public void setFocusStamp(StampObject stampObj, boolean changeGnb) {
        if (stampObj == null) {
            layoutHolder.setDetailBtnVisibility(View.GONE);
            layoutHolder.setTextStampColorBtnEnabled(false);
            layoutHolder.setTextStampFontBtnEnabled(false);
            if (stampCtrl.layerCtrl != null) {
                stampCtrl.layerCtrl.setEnabled(false);
            }
            return;
        }
        stampCtrl.focusedStamp = stampObj;
        stampObj.setFocus(true);
        stampCtrl.postSetFocusStamp(stampObj);
        if (changeGnb) {
            // the editor's own rule: a hand-drawn (BRUSH) stamp belongs to the stamp tab
            editListener.onStampSelected(stampObj.type);
            stampCtrl.savePrevStateForChangeGNB(stampObj);
        }
    }
}
