package jp.quatenex.linecamera.android.edit.stamp;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;

/**
 * Keeps the drawing order of the stamp views: the list of stamp views oldest first (raised in
 * that order they keep their layering), and a stamp raised to the top for a while (delete
 * animation, detail editing) and put back at its place afterwards.
 */
public class LayerZindexController {

    private final ViewFindableById viewFindableById;
    private final StampCtrl stampCtrl;
    private final StampTransformHandler transformHandler;
    private boolean enabled;
    private View raisedView;
    private int raisedIndex = -1;

    public LayerZindexController(ViewFindableById viewFindableById, StampCtrl stampCtrl, StampTransformHandler transformHandler) {
        this.viewFindableById = viewFindableById;
        this.stampCtrl = stampCtrl;
        this.transformHandler = transformHandler;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The stamp views, oldest stamp first. */
    public List<View> getZindexAdjustableViewList() {
        List<View> list = new ArrayList<View>();
        for (int i = stampCtrl.stampList.size() - 1; i >= 0; i--) {
            StampObject stamp = stampCtrl.stampList.get(i);
            if (stamp.stampImageView != null) {
                list.add(stamp.stampImageView);
            }
        }
        return list;
    }

    public void adjustZIndexTopTemporarily(StampObject stampObj) {
        if (stampObj == null || stampObj.stampImageView == null) {
            return;
        }
        View view = stampObj.stampImageView;
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent == null) {
            return;
        }
        raisedView = view;
        raisedIndex = parent.indexOfChild(view);
        view.bringToFront();
    }

    public void restoreZIndex(StampObject stampObj) {
        if (stampObj == null || stampObj.stampImageView == null || stampObj.stampImageView != raisedView) {
            return;
        }
        ViewGroup parent = (ViewGroup) raisedView.getParent();
        if (parent != null && raisedIndex >= 0 && raisedIndex < parent.getChildCount()) {
            parent.removeView(raisedView);
            parent.addView(raisedView, raisedIndex);
        }
        raisedView = null;
        raisedIndex = -1;
    }
}
