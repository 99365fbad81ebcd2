package jp.quatenex.linecamera.android.edit.stamp;

import android.graphics.Point;
import android.graphics.PointF;

import jp.quatenex.linecamera.android.edit.listener.EditListener;
import jp.quatenex.linecamera.android.edit.model.EditLayoutHolder;
import jp.quatenex.linecamera.android.edit.model.EditType;

/**
 * Stamp strategy of the beauty face stamps: they move only inside the picture area, and keep
 * the menu as it is when focused.
 */
public class BeautyStampController extends ControlDefaultStrategy {

    public BeautyStampController(StampCtrl stampCtrl, EditListener editListener, EditLayoutHolder layoutHolder) {
        super(stampCtrl, editListener, layoutHolder);
        stampCtrl.registerControlStrategy(ControlStrategyType.BEAUTY, this);
    }

    @Override
    protected boolean isOwnStamp(StampObject stampObj) {
        return stampObj.type == EditType.BEAUTY_FACE;
    }

    @Override
    public void moveStamp(StampObject stampObj, PointF distance, Point touchPosition) {
        stampObj.moveForBeauty(distance, layoutHolder.getDecoArea());
    }

    @Override
    public void setFocusStamp(StampObject stampObj, boolean changeGnb) {
        super.setFocusStamp(stampObj, false);
    }
}
