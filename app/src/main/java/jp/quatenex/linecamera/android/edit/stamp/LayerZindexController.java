package jp.quatenex.linecamera.android.edit.stamp;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;

/**
 * Keeps the drawing order of the stamp views: the list of stamp views oldest first (raised in
 * that order they keep their layering), the focused stamp moved one layer up or down with the
 * layer buttons, and a stamp raised to the top for a while (delete animation, detail editing)
 * and put back at its place afterwards.
 */
public class LayerZindexController {

    private final StampCtrl stampCtrl;
    private final StampTransformHandler transformHandler;
    private boolean enabled;
    private View raisedView;
    private int raisedIndex = -1;

    private final View upBtn;
    private final View downBtn;

    public LayerZindexController(ViewFindableById viewFindableById, StampCtrl stampCtrl, StampTransformHandler transformHandler) {
        this.stampCtrl = stampCtrl;
        this.transformHandler = transformHandler;
        upBtn = viewFindableById.findViewById(R.id.stamp_zindex_up_btn);
        downBtn = viewFindableById.findViewById(R.id.stamp_zindex_down_btn);
        if (upBtn != null) {
            upBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveFocusedStamp(true);
                }
            });
        }
        if (downBtn != null) {
            downBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveFocusedStamp(false);
                }
            });
        }
        setEnabled(false);
    }

    /** The layer buttons show while a stamp is focused; each is usable only if the move is possible. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateButton(upBtn, enabled, findNeighbour(true));
        updateButton(downBtn, enabled, findNeighbour(false));
    }

    private static void updateButton(View btn, boolean enabled, int neighbour) {
        if (btn != null) {
            btn.setVisibility(enabled ? View.VISIBLE : View.GONE);
            btn.setEnabled(enabled && neighbour >= 0);
        }
    }

    /**
     * The list index of the nearest shown plain stamp above (up) or below the focused one, or -1.
     * stampList runs newest (top) first, so "up" is towards index 0.
     */
    int findNeighbour(boolean up) {
        StampObject focused = stampCtrl.getFocusedStamp();
        int index = stampCtrl.stampList.indexOf(focused);
        if (focused == null || index < 0) {
            return -1;
        }
        int step = up ? -1 : 1;
        for (int i = index + step; i >= 0 && i < stampCtrl.stampList.size(); i += step) {
            StampObject other = stampCtrl.stampList.get(i);
            if (other.isVisible && !other.type.isCollageType()) {
                return i;
            }
        }
        return -1;
    }

    /** Swaps the focused stamp with its neighbour and redraws the layers in the new order. */
    public void moveFocusedStamp(boolean up) {
        int neighbour = findNeighbour(up);
        if (neighbour < 0) {
            return;
        }
        StampObject focused = stampCtrl.getFocusedStamp();
        int index = stampCtrl.stampList.indexOf(focused);
        stampCtrl.stampList.set(index, stampCtrl.stampList.get(neighbour));
        stampCtrl.stampList.set(neighbour, focused);
        for (View view : getZindexAdjustableViewList()) {
            view.bringToFront();
        }
        transformHandler.stampHandler.bringToFront();
        stampCtrl.bringToFrontBottomLayout();
        setEnabled(enabled);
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
            // A view removed while it holds an animation stays drawn among the parent's disappearing
            // children; the delete animation ending here is dropped (clearAnimation would end it again).
            raisedView.setAnimation(null);
            parent.removeView(raisedView);
            parent.addView(raisedView, raisedIndex);
        }
        raisedView = null;
        raisedIndex = -1;
    }
}
