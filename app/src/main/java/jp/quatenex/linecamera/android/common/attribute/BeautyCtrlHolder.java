/*
 * Gathers in one interface everything a beauty-screen controller reaches through its host: the
 * edit model, the detail editor, the beauty, stamp, zoom-button and tooltip controllers, the
 * filter handler, the layout holder, the scale helper, two listeners and the cropped image.
 * Because it extends ViewFindableById, controllers can also look up the host's views by id, so
 * they need no reference to the concrete screen and reach one another only through the holder.
 */
package jp.quatenex.linecamera.android.common.attribute;

import android.graphics.Bitmap;

import jp.quatenex.linecamera.android.common.tooltip.TooltipCtrlImpl;
import jp.quatenex.linecamera.android.edit.beauty.BeautyCtrl;
import jp.quatenex.linecamera.android.edit.controller.DetailEditor;
import jp.quatenex.linecamera.android.edit.controller.EditZoomBtnCtrl;
import jp.quatenex.linecamera.android.edit.filter.FilterHandler;
import jp.quatenex.linecamera.android.edit.listener.EditListener;
import jp.quatenex.linecamera.android.edit.listener.OnStateChangedListener;
import jp.quatenex.linecamera.android.edit.model.EditLayoutHolder;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;
import jp.quatenex.linecamera.android.edit.stamp.StampCtrl;

/**
 * What the beauty screen's controllers need from the screen that holds them.
 */
public interface BeautyCtrlHolder extends ViewFindableById {
    DetailEditor getDetailEditor();
    BeautyCtrl getBeautyController();
    EditModel getEditModel();
    EditZoomBtnCtrl getEditZoomBtnCtrl();
    FilterHandler getFilterHandler();
    OnStateChangedListener getOnStateChangedListener();
    EditListener getEditListener();
    StampCtrl getStampController();
    EditLayoutHolder getEditLayoutHolder();
    TooltipCtrlImpl getToolTipCtrl();
    ScreenScaleUtil getScreenScaleUtil();
    Bitmap getCropImage();
}
