/*
 * Switches the edit screen's bottom panel when a beauty edit type is picked in the gnb menu bar.
 * Each EditType has a strategy slot indexed by ordinal, but only types that map to a BeautyType
 * get one. changeUIByGnb re-activates the current type without animation. For a different type it
 * hides the old panel, records the new type in the EditModel, and shows the new panel with a
 * vertical animation. Activation inflates the panel's ViewStub on first use, runs the strategy,
 * selects the gnb button and deactivates the gesture layout.
 */
package jp.quatenex.linecamera.android.edit.helper;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.OnDownloadExceptionListenerImpl;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.BeautyCtrlHolder;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;
import jp.quatenex.linecamera.android.common.helper.AnimationHelper;
import jp.quatenex.linecamera.android.common.widget.TouchInterceptableLayout;
import jp.quatenex.linecamera.android.edit.beauty.BeautyCtrl;
import jp.quatenex.linecamera.android.edit.beauty.BeautyType;
import jp.quatenex.linecamera.android.edit.controller.DetailEditor;
import jp.quatenex.linecamera.android.edit.controller.EditZoomBtnCtrl;
import jp.quatenex.linecamera.android.edit.listener.AnimationEndListener;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.EditType;

public class BeautyUIChanger {

    /**
     * Bundle key under which onSaveState stores the current EditType's ordinal.
     */
    public static final String PARAM_CURRENT_DECO_TYPE = "paramCurrentDecoType";

    protected static final LogObject LOG = new LogObject("njapp");
    
    private BeautyCtrlHolder beautyCtrlHolder;
    /**
     * Taken from the shared singleton container; it is used only to clear the download exception
     * listener when a beauty panel activates.
     */
    private BeanContainer container = BeanContainerImpl.instance();

    private DetailEditor detailEditor;
    private BeautyCtrl beautyCtl;
    private EditModel editModel;
    
    private EditZoomBtnCtrl decoZoomBtnCtl;
    
    private TouchInterceptableLayout gestureListenerView;
    private View gnbLayout;
    private View decoDetailMenuLayout;
    /**
     * Indexed by EditType.ordinal(). Slots for types without a BeautyType stay null, so activate
     * and deactivate must only receive beauty types (or NONE for deactivation).
     */
    private EditUIStrategy[] uiStrategyArray;
    
    /**
     * Static, so each new instance replaces the listener used for panel animations. onDestory sets
     * it back to null.
     */
    public static SwitchAnimationListener aniListener;

    private boolean initDelBtnPosition;

    /**
     * Hooks that activateBottomUI and deactivateBottomUI call around showing and hiding a panel.
     * setNewmark toggles the badge beside the type's gnb button.
     */
    public interface EditUIStrategy {        
        public void onActivateUI();
        public void onDeactivateUI();

        public void setNewmark(boolean isNewmark);
    }
    
    /**
     * Forwards activation and deactivation to the shared BeautyCtrl, passing the BeautyType
     * resolved once in the constructor.
     */
    private class BeautyUIStrategy implements EditUIStrategy {

        private final EditType editType;
        private final BeautyType beautyType;

        public BeautyUIStrategy(EditType editType) {
            this.editType = editType;
            this.beautyType = BeautyType.getBeautyType(editType);
        }        

        @Override
        public void onActivateUI() {
            // Shows the detail menu above its siblings and clears pending download-exception state
            // before the beauty controller is activated.
            decoDetailMenuLayout.setVisibility(View.VISIBLE);
            decoDetailMenuLayout.bringToFront();
            container.getBean(OnDownloadExceptionListenerImpl.class).clear();

            // The zoom layout stays on screen while its button is hidden during beauty editing;
            // onDeactivateUI shows the button again.
            decoZoomBtnCtl.showDecoZoomLayout();
            decoZoomBtnCtl.hideZoomBtn();
            
            beautyCtl.bringToFrontOriginalImageLayout();
            beautyCtl.setOriginalImageToggleBtnVisibility(true);

            beautyCtl.onActivated(beautyType);
        }

        @Override
        public void onDeactivateUI() {
            decoZoomBtnCtl.showZoomBtn();

            beautyCtl.onDeactivated(beautyType);
        }

        @Override
        public void setNewmark(boolean isNewmark) {
            // VISIBLE shows the badge; GONE also frees its layout space.
            getGnbNewMarkView(beautyCtrlHolder, editType).setVisibility(isNewmark ? View.VISIBLE : View.GONE);
        }        

    }

    /**
     * Collaborators come from the holder and views are looked up once, so the holder's layout must
     * already contain the gnb, detail-menu and main deco views.
     */
    public BeautyUIChanger(Context context, BeautyCtrlHolder controllerHolder) {
        this.beautyCtrlHolder = controllerHolder;
        this.detailEditor = controllerHolder.getDetailEditor();
        this.beautyCtl = controllerHolder.getBeautyController();
        this.editModel = controllerHolder.getEditModel();
        this.decoZoomBtnCtl = controllerHolder.getEditZoomBtnCtrl();

        initViews();

        aniListener = new SwitchAnimationListener(controllerHolder);
        initUIStrategy();
    }

    private void initViews() {
        gestureListenerView = (TouchInterceptableLayout)beautyCtrlHolder.findViewById(R.id.deco_main_layout);
        gnbLayout = beautyCtrlHolder.findViewById(R.id.gnb_menubar_layout);
        decoDetailMenuLayout = beautyCtrlHolder.findViewById(R.id.deco_detail_menu_layout);
    }

    /**
     * Only the end of a panel switch animation is handled; start and repeat are ignored.
     */
    private class SwitchAnimationListener implements Animation.AnimationListener {

        private ViewFindableById owner;

        public SwitchAnimationListener(ViewFindableById owner) {
            this.owner = owner;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Runs on every animation end until both stamp views exist. After that the flag skips
            // the lookups.
            if (!initDelBtnPosition) {
                View stampDeleteBtn = owner.findViewById(R.id.stamp_delete_btn);
                View bottomLayout = owner.findViewById(R.id.deco_stamp_bottom_btn_layout_inflated_id);

                // mark as initialized once both stamp views have been inflated
                if (stampDeleteBtn != null && bottomLayout != null) {
                    initDelBtnPosition = true;
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

    }

    public void changeUIByGnb(final EditType type) {
        // Idempotent: the array is built only while it is null.
        initUIStrategy();
        gnbLayout.setVisibility(View.VISIBLE);

        final EditType currentType = editModel.getEditType();
        // Re-selecting the active type skips deactivation and shows the panel again without
        // animation.
        if (currentType == type) {
            activateBottomUI(type, false);
        } else {
            boolean isManualEditMenuVisible = false;
            saveFrameManualVisibility(isManualEditMenuVisible, currentType);

            if (isManualEditMenuVisible) {
                // The callback continues the switch only after the manual edit menu has finished
                // closing.
                detailEditor.closeManualEditMenu(true, false, new AnimationEndListener() {
                    @Override public void onAnimationEnd() {
                        changeDetailUIByGnb(type);
                    }
                    @Override public void onAnimationError() { }
                });
            } else {
                changeDetailUIByGnb(type);
            }
        }
    }
    private void initUIStrategy() {
        if (uiStrategyArray == null) {
            // Sized to every EditType so that ordinal indexing needs no bounds mapping, even
            // though only beauty types get a strategy.
            uiStrategyArray = new EditUIStrategy[EditType.values().length];
            for (BeautyType beautyType : BeautyType.values()) {
                uiStrategyArray[beautyType.editType.ordinal()] = new BeautyUIStrategy(beautyType.editType);
            }
        }
    }

    private EditUIStrategy getUIStrategy(EditType type) {
        return uiStrategyArray[type.ordinal()];
    }

    /**
     * Inflates only when the type declares a stub id (non-zero) and its panel view is not found
     * yet. Returns true only in that case, so a second call for the same type returns false.
     */
    public static boolean inflateBottomUI(ViewFindableById owner, EditType type) {
        boolean isInflated = false;
        if (type.viewStubId != 0 && owner.findViewById(type.viewId) == null) {
            ViewStub stub = (ViewStub)owner.findViewById(type.viewStubId);
            stub.inflate();
            isInflated = true;
        }
        return isInflated;
    }

    private void activateBottomUI(final EditType type, boolean animate) {
        // Inflation must come first so the strategy and setBottomUIVisibility can find the panel
        // views.
        inflateBottomUI(beautyCtrlHolder, type);
        getUIStrategy(type).onActivateUI();
        setBottomUIVisibility(type, animate);

        beautyCtrlHolder.findViewById(type.btnId).setSelected(true);
        gestureListenerView.deactivate();
    }

    private void setBottomUIVisibility(final EditType type, boolean withAnimation) {
        View targetView = beautyCtrlHolder.findViewById(type.viewId);
        // A disabled panel is left as it is: it is not animated, shown or raised.
        if (targetView.isEnabled()) {
            if (withAnimation) {
                // The animation starts before the view becomes visible; aniListener receives its
                // end event.
                AnimationHelper.switchVerticalityAnimation(targetView, true, aniListener);
            }
            targetView.setVisibility(View.VISIBLE);
            targetView.bringToFront();
            targetView.invalidate();
        }
    }

    private void deactivateBottomUI(EditType type) {
        // NONE has no panel, button or strategy, so there is nothing to hide.
        if (type != EditType.NONE) {
            beautyCtrlHolder.findViewById(type.viewId).setVisibility(View.GONE);
            beautyCtrlHolder.findViewById(type.btnId).setSelected(false);
            getUIStrategy(type).onDeactivateUI();
        }
    }

    private void saveFrameManualVisibility(boolean isManualEditMenuVisible, EditType type) {
        if (type != EditType.FRAME) {
        }
    }

    private void changeDetailUIByGnb(EditType type) {
        // Deactivation reads the old type from the model before setEditType overwrites it.
        // Swapping these two lines would hide the new type's panel instead.
        deactivateBottomUI(editModel.getEditType());
        editModel.setEditType(type);

        decoZoomBtnCtl.hideZommDisplayViewWithOutAnimation();

        activateBottomUI(type, true);
    }

    private static View getGnbNewMarkView(ViewFindableById owner, EditType type) {
        View btn = owner.findViewById(type.btnId);
        // The badge is searched for under the button's parent, so it must be a sibling inside the
        // same ViewGroup.
        return ((ViewGroup)btn.getParent()).findViewById(R.id.newmark);
    }

    public void onSaveState(Bundle outState) {
        // Stores the ordinal, so reading it back depends on EditType keeping the same declaration
        // order.
        outState.putInt(PARAM_CURRENT_DECO_TYPE, editModel.getEditType().ordinal());
    }

    public void onRestoreState(Bundle savedInstanceState) {
    }

    /**
     * After this the instance cannot activate panels, because those methods dereference
     * beautyCtrlHolder.
     */
    public void onDestory() {
        beautyCtrlHolder = null;
        aniListener = null;
    }
}
