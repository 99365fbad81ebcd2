/*
 * Gathers what an edit-screen controller reaches through its host: the edit model and state
 * listener, the tool controllers (stamp, brush, filter, frame, text color, collage, transform,
 * watermark, GNB, tooltip), helpers for scaling, zoom, photo transform, new marks and UI changes,
 * and the crop images. Besides getters, it carries a few actions back to the host: combining
 * images, reporting a crop-area change, enabling the save button, storing a new crop image and
 * sending events. Because it extends ViewFindableById, controllers can find the host's views by id
 * without a reference to the concrete screen.
 */
package jp.quatenex.linecamera.android.common.attribute;

import android.graphics.Bitmap;

import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.common.tooltip.TooltipCtrlImpl;
import jp.quatenex.linecamera.android.common.widget.TouchInterceptableLayout;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageCtrl;
import jp.quatenex.linecamera.android.edit.controller.BrushCtrl;
import jp.quatenex.linecamera.android.edit.controller.DetailEditor;
import jp.quatenex.linecamera.android.edit.controller.EditZoomBtnCtrl;
import jp.quatenex.linecamera.android.edit.controller.FilterCtrl;
import jp.quatenex.linecamera.android.edit.controller.GNBCtrl;
import jp.quatenex.linecamera.android.edit.controller.OriginalImageCtrl;
import jp.quatenex.linecamera.android.edit.controller.TransformCtrl;
import jp.quatenex.linecamera.android.edit.filter.FilterHandler;
import jp.quatenex.linecamera.android.edit.frame.FrameCtrl;
import jp.quatenex.linecamera.android.edit.fx.Fx2Ctrl;
import jp.quatenex.linecamera.android.edit.listener.OnStateChangedListener;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;
import jp.quatenex.linecamera.android.edit.stamp.StampCtrl;
import jp.quatenex.linecamera.android.edit.text.TextColorCtrl;
import jp.quatenex.linecamera.android.edit.watermark.Watermark;

/**
 * What the edit screen's controllers need from the screen that holds them.
 */
public interface EditCtrlHolder extends ViewFindableById {
    EditModel getEditModel();
    OnStateChangedListener getOnStateChangedListener();
    StampCtrl getStampCtrl();
    BrushCtrl getBrushController();
    TouchInterceptableLayout getTouchInterceptableLayout();
    Fx2Ctrl getFx2Ctrl();
    /**
     * Builds a bitmap from baseImg in the way the given EditActivity.CombineMode selects; the mode
     * type belongs to the edit activity itself.
     */
    Bitmap getCombineImage(Bitmap baseImg, EditActivity.CombineMode mode);
    void onChangeCropArea();
    void setSaveButtonEnable(boolean enable);
    Bitmap getCropSourceImage();
    FilterCtrl getFilterCtrl();
    OriginalImageCtrl getOriginalImageCtrl();
    DetailEditor getDetailEditor();
    FrameCtrl getFrameCtrl();
    TextColorCtrl getTextColorController();
    CollageCtrl getCollageController();
    ScreenScaleUtil getScaleUtil();
    EditZoomBtnCtrl getEditZoomBtnCtrl();
    TransformCtrl getTransformCtrl();
    Watermark.Ctrl getWatermarkCtrl();
    GNBCtrl getGNBCtrl();
    TooltipCtrlImpl getToolTipCtrl();
    Bitmap getCropImage();
    FilterHandler getFilterHandler();
    void setCropImage(Bitmap cropImage);
    jp.quatenex.linecamera.android.edit.controller.PhotoTransformer getPhotoTransformer();
    jp.quatenex.linecamera.android.common.helper.newmark.GnbNewMarkUpdater getGnbNewMarkUpdater();
    jp.quatenex.linecamera.android.edit.helper.EditUIChanger getEditUiChanger();
    /**
     * Two overloads; the second also passes a gdid value along with the area and item.
     */
    void sendEvent(String area, String item);
    void sendEvent(String area, String item, String gdid);
}
