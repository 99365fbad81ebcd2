/*
 * Hosts the beauty-editing screen of EditActivity. It shows a cropped bitmap, wires a beauty
 * controller to filter, stamp, zoom, gesture and detail-editor helpers, and turns menu-bar clicks
 * into UI mode changes and zoom animations. The source bitmap must arrive through
 * setBeautySourceImage before onActivityCreated, because preview sizing and every controller start
 * from it there. The root view is inflated once and reused, and controllers are built only on the
 * pass that inflated it. The inited flag tells onDestroy whether there is anything to release.
 * Through BeautyCtrlHolder and MainCtrl, collaborators reach the shared controllers and model via
 * the getters at the end.
 */
package jp.quatenex.linecamera.android.activity.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nhn.android.common.image.filter.FilterOasisRenderer;

import jp.quatenex.common.android.utils.helper.EndAnimatorListener;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.BitmapUtil;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.param.BeautyModel;
import jp.quatenex.linecamera.android.activity.param.EditParam;
import jp.quatenex.linecamera.android.common.attribute.BeautyCtrlHolder;
import jp.quatenex.linecamera.android.common.attribute.MainCtrl;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.tooltip.TooltipCtrlImpl;
import jp.quatenex.linecamera.android.common.util.PermissionHelper;
import jp.quatenex.linecamera.android.common.widget.TouchInterceptableLayout;
import jp.quatenex.linecamera.android.edit.beauty.BeautyCtrl;
import jp.quatenex.linecamera.android.edit.beauty.BeautyCtrlImpl;
import jp.quatenex.linecamera.android.edit.controller.DetailEditor;
import jp.quatenex.linecamera.android.edit.controller.EditZoomBtnCtrl;
import jp.quatenex.linecamera.android.edit.controller.GNBCtrl;
import jp.quatenex.linecamera.android.edit.filter.FilterHandler;
import jp.quatenex.linecamera.android.edit.filter.FilterHandlerImpl;
import jp.quatenex.linecamera.android.edit.fx.NullFx2CtrlImpl;
import jp.quatenex.linecamera.android.edit.helper.BeautyUIChanger;
import jp.quatenex.linecamera.android.edit.helper.EditPreviewSizeHelper;
import jp.quatenex.linecamera.android.edit.listener.EditListener;
import jp.quatenex.linecamera.android.edit.listener.NullEditListener;
import jp.quatenex.linecamera.android.edit.listener.OnStateChangedListener;
import jp.quatenex.linecamera.android.edit.listener.ScreenScaleChangedListener;
import jp.quatenex.linecamera.android.edit.model.EditLayoutHolder;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;
import jp.quatenex.linecamera.android.edit.stamp.EditGestureListener;
import jp.quatenex.linecamera.android.edit.stamp.StampCtrl;

public class BeautyFragment extends LoggingV4Fragment implements BeautyCtrlHolder, MainCtrl {
    /**
     * Area code sent with the close and save analytics events in the menu click handler.
     */
    public static final String AREA_CODE_MNU = "bty_mnu";

    private EditModel editModel = new EditModel();
    private BeautyUIChanger beautyUIChanger;
    private DetailEditor detailEditor;
    private StampCtrl stampCtl;
    private ScreenScaleUtil scaleUtil;
    private GNBCtrl gnbCtrl;
    private BeautyCtrl beautyCtrl;
    private TooltipCtrlImpl tooltipCtrl;
    private FilterHandler filterHandler;

    private EditZoomBtnCtrl editZoomBtnCtrl;
    /**
     * Holds the BitmapUtil.NULL placeholder until setBeautySourceImage supplies an image, and
     * again after onDestroy.
     */
    private Bitmap cropImage = BitmapUtil.NULL;
    private EditGestureListener gestureListener;

    private View rootView;
    private TouchInterceptableLayout decoMainLayout;
    private ImageView stagePhotoView;
    private View decoDetailMenuLayout;
    private View beautyCloseBtn;
    private View beautySaveBtn;
    private EditParam editParam;
    private EditActivity owner;
    /**
     * Assigned only here and handed to StampCtrl; this class never replaces it.
     */
    private EditListener editListener = NullEditListener.getInstance();
    private BeautyModel beautyModel;
    /**
     * newCreated is true when onActivityCreated got no saved state. firstCreate is true when
     * onCreateView inflated the root in this pass. inited becomes true only at the end of
     * initController.
     */
    private boolean newCreated;
    private boolean firstCreate;
    private boolean inited;

    /**
     * A null argument is ignored and the earlier image stays. The call must come before
     * onActivityCreated for the image to be sized and shown.
     */
    public void setBeautySourceImage(Bitmap data) {
        if (data != null) {
            this.cropImage = data;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept and returned again whenever the view is recreated, so
        // controllers built against its children stay bound to the same views.
        firstCreate = rootView == null;
        if (firstCreate) {
            rootView = inflater.inflate(R.layout.beauty_fragment, container, false);
        }

        return rootView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Runs after onActivityCreated, which assigns beautyCtrl on a fresh start. With no saved
        // state the seek bar is reset. With saved state, onRestoreState has already loaded it.
        if (savedInstanceState == null) {
            beautyCtrl.resetSeekBar();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the host activity to be an EditActivity.
        owner = (EditActivity)getActivity();

        editParam = new EditParam(owner.getIntent());
        // The mode is forced to BEAUTY whatever the intent carried, in both the parameters and the
        // model.
        editParam.editMode = EditMode.BEAUTY;
        editModel.setEditMode(EditMode.BEAUTY);
        editModel.setPhotoInputType(editParam.photoInputType);

        newCreated = savedInstanceState == null;

        // A fresh start always runs setup. A restore runs it only while the EDIT permission entry
        // still passes; otherwise nothing below runs.
        if (newCreated || PermissionHelper.checkOnlyPermission(getActivity(), PermissionHelper.Entry.EDIT)) {
            // Sizing comes first because initViews, through adjustImageViewSize, reads the deco
            // area size from editModel.
            setPreviewSize();

            // Views and controllers are built only when this pass inflated the root. A reused root
            // keeps the controllers made before.
            if (firstCreate) {
                initViews();
                initController();

                // This comes after initController because it needs stampCtl and gestureListener to
                // exist.
                decoMainLayout.init(stampCtl, gestureListener, editLayoutHolder, new NullFx2CtrlImpl());
            }

            if (!newCreated) {
                // Reads back what onSaveInstanceState wrote into this same bundle.
                beautyCtrl.onRestoreState(savedInstanceState);
            }

            initGnbButtonsAndScroll();
            // Re-enables the close button, which the RUNNING status handler may have left
            // unclickable.
            beautyCloseBtn.setClickable(true);

            // Filter and fx state are taken from the owning activity on every pass, not kept by
            // this fragment.
            beautyModel = owner.getBeautyModel();
            filterHandler.setFx2Model(beautyModel.fx2Model);
            editModel.setFilterHolder(beautyModel.filterTypeHolder);

            // The same bitmap is shown in the stage view and given to the beauty controller, and
            // the skin tab is selected first.
            stagePhotoView.setDrawingCacheEnabled(true);
            stagePhotoView.setImageBitmap(cropImage);
            beautyCtrl.init(cropImage);
            beautyUIChanger.changeUIByGnb(EditType.BEAUTY_SKIN);
        }
    }

    public boolean isModifiedByUser() {
        // Reports false until a controller exists.
        return beautyCtrl == null ? false : beautyCtrl.isModifiedByUser();
    }

    public boolean onBackPressed() {
        // Inverts the controller's answer. It returns true only when a controller exists and its
        // onBackPressed returned false, and false when there is no controller.
        if (beautyCtrl != null && !beautyCtrl.onBackPressed()) {
            return true;
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (beautyCtrl != null) {
            beautyCtrl.onSaveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // When initController never finished, the controller fields may be null, so teardown is
        // skipped and only the superclass runs.
        if (!inited) {
            LOG.warn("not inited");
            super.onDestroy();
            return;
        }

        cropImage = BitmapUtil.NULL;

        filterHandler.cleanUp(true);
        stampCtl.onDestory();
        scaleUtil.cleanUp();
        beautyUIChanger.onDestory();
        editZoomBtnCtrl.onDestory();
        gestureListener.onDestory();
        detailEditor.onDestory();

        // Turning off the drawing cache and clearing the bitmap leaves the stage view holding no
        // image.
        stagePhotoView.setDrawingCacheEnabled(false);
        stagePhotoView.setImageBitmap(null);

        beautyCtrl.onDestroy();

        gnbCtrl.releaseDecoGroup();

        super.onDestroy();
    }

    private void initController() {
        // Built first because both StampCtrl and DetailEditor take it.
        tooltipCtrl = new TooltipCtrlImpl(owner, decoMainLayout);

        editModel.setCroppedImageSize(owner.getPreviewRect());

        // Uses owner.findViewById, so the renderer is found in the activity's layout and not in
        // this fragment's root.
        FilterOasisRenderer filterRenderer = (FilterOasisRenderer)owner.findViewById(R.id.renderer);
        filterHandler = new FilterHandlerImpl(stagePhotoView, filterRenderer, onStateChangedListener, owner, editParam.getEditMode());
        // The callback reads scaleUtil and beautyCtrl when it runs, and both are assigned later in
        // this method. When run, it refreshes the scaled image and hides the filter progress
        // indicator.
        filterHandler.setUpdateUICallback(new Runnable() {
            @Override
            public void run() {
                scaleUtil.forcePrepareImage();
                beautyCtrl.showFilterProgress(false);
            }
        });
        filterHandler.init(cropImage);

        stampCtl = new StampCtrl(owner, this, editListener, onStateChangedListener, editModel, editLayoutHolder, tooltipCtrl, stagePhotoView);

        // Status changes lock both exit buttons while processing runs: RUNNING makes close and
        // save unclickable and FINISH restores them. Any other status leaves them as they are.
        beautyCtrl = new BeautyCtrlImpl(owner, this);
        beautyCtrl.setOnBeautyStatusChangeListener(new BeautyCtrlImpl.OnBeautyStatusChangeListener() {

            @Override
            public void onStatusChanged(BeautyCtrlImpl.OnBeautyStatusChangeListener.Status status) {
                switch (status) {
                    case RUNNING:
                        beautyCloseBtn.setClickable(false);
                        beautySaveBtn.setClickable(false);
                        break;
                    case FINISH:
                        beautyCloseBtn.setClickable(true);
                        beautySaveBtn.setClickable(true);
                        break;
                }
            }
        });

        // Every matrix change goes to the stamps, but the zoom buttons hear only about real scale
        // changes. A reset reports scale 1.0 as a final touch-up.
        scaleUtil = new ScreenScaleUtil(this, editModel, null, new ScreenScaleChangedListener() {
            @Override
            public void onShowScaledCombineView(boolean show) {
            }

            public void onCurrentScaleMatrixChanged(Matrix scaleMatrix, float scale, boolean isScaleChanged, boolean isLastUp) {
                stampCtl.applyScale(scaleMatrix);

                if (isScaleChanged) {
                    editZoomBtnCtrl.onScaleChanged(scale, isLastUp);
                }
            }

            public void onResetScale() {
                stampCtl.resetScale();
                editZoomBtnCtrl.onScaleChanged(1.0f, true);
            }

            @Override
            public boolean isStampMode() {
                return stampCtl.isStampMode();
            }
        });
        // StampCtrl is created before scaleUtil exists, so it gets scaleUtil through this setter
        // afterwards.
        stampCtl.setScaleUtil(scaleUtil);


        // stampCtl fills two constructor roles. Touches on the deco layout are then sent to this
        // gesture listener.
        gestureListener = new EditGestureListener(owner, stampCtl, stampCtl, editLayoutHolder, this);
        gestureListener.setBeautyCtrl(beautyCtrl);
        editLayoutHolder.getParentLayout().setOnTouchListener(gestureListener);

        detailEditor = new DetailEditor(owner, filterRenderer, null, stampCtl, editModel, editLayoutHolder, onStateChangedListener, tooltipCtrl);
        // The detail editor is notified whenever a stamp is added.
        stampCtl.setOnStampAddListener(detailEditor);

        editZoomBtnCtrl = new EditZoomBtnCtrl(owner, this, scaleUtil);
        beautyUIChanger = new BeautyUIChanger(owner, this);

        // Stamp mode starts off on this screen, and the zoom button controller is given to
        // stampCtl to control visibility.
        stampCtl.setStampMode(false);
        stampCtl.setVisiblilityChangable(editZoomBtnCtrl);

        beautyCtrl.setScaleUtil(scaleUtil);
        beautyCtrl.setGestureListener(gestureListener);
        beautyCtrl.setZoomButtonController(editZoomBtnCtrl);

        // Set only after every controller has been assigned, which is what onDestroy checks.
        inited = true;
    }

    public Bitmap getCombineImage() {
        // Requires initController to have run; the result comes from the beauty controller.
        return beautyCtrl.getResultBitmap();
    }

    private void initViews() {
        // findViewById here is the override below, so lookups search this fragment's root view.
        decoMainLayout = (TouchInterceptableLayout)findViewById(R.id.deco_main_layout);
        stagePhotoView = (ImageView)findViewById(R.id.picture_image);
        decoDetailMenuLayout = findViewById(R.id.deco_detail_menu_layout);
        beautyCloseBtn = findViewById(R.id.beauty_close_btn);
        beautySaveBtn = findViewById(R.id.next_btn);

        adjustImageViewSize();
    }

    private void initGnbButtonsAndScroll() {
        gnbCtrl = new GNBCtrl(this, editParam);
        gnbCtrl.initialize(onGNBClickListener, true);
    }

    private void setPreviewSize() {
        int bitmapWidth = cropImage.getWidth();
        int bitmapHeight = cropImage.getHeight();
        EditPreviewSizeHelper.determinePreviewSize(owner, editModel, bitmapWidth, bitmapHeight);
    }

    /**
     * One LayoutParams object sized to the deco area is given to both the image parent and the
     * detail menu. A 1080x1440 deco area, for example, makes both views 1080x1440.
     */
    private void adjustImageViewSize() {
        Size decoAreaSize = editModel.getDecoAreaSize();
        int previewWidth = decoAreaSize.width;
        int previewHeight = decoAreaSize.height;

        View imageParentView = findViewById(R.id.picture_image_parent);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(previewWidth, previewHeight);
        imageParentView.setLayoutParams(params);

        decoDetailMenuLayout.setLayoutParams(params);
    }

    public void beautyEndAnimation(EndAnimatorListener listener) {
        scaleUtil.zoomWithAnimation(1f, listener);
    }

    public boolean isEdited() {
        return beautyCtrl.isEdited();
    }

    public void showSaveProgress() {
        beautyCtrl.showSaveProgress();
    }

    public void dismissSaveProgress() {
        beautyCtrl.dismissSaveProgress();
    }

    private void gnbClickZoom(int resId) {
        // Skin and color zoom to 1.1. The face, eyes and touch buttons zoom to the face through
        // faceScaleZoom when a face region exists, and to 1.1 otherwise. Other ids do not zoom.
        switch (resId) {
            case R.id.beauty_skin_btn:
            case R.id.beauty_color_btn:
                beautyCtrl.zoomAnimation(1.1f);
                break;
            case R.id.beauty_face_btn:
            case R.id.beauty_eyes_btn:
            case R.id.beauty_touch_shape_btn:
            case R.id.beauty_touch_skin_btn:
                if (beautyModel.faceRegion == null) {
                    beautyCtrl.zoomAnimation(1.1f);
                } else {
                    beautyCtrl.faceScaleZoom();
                }
                break;
        }
    }

    private View.OnClickListener onGNBClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Zoom runs first for every click. Close and save match no zoom case, so they only
            // reach the switch below.
            gnbClickZoom(v.getId());

            switch (v.getId()) {
                case R.id.beauty_close_btn :
                    NStatHelper.sendEvent(AREA_CODE_MNU, "closebutton");
                    // Passes along whether the user changed anything, so the activity can decide
                    // how to close.
                    owner.hideBeauty(isModifiedByUser());
                    break;

                case R.id.beauty_skin_btn:
                    beautyUIChanger.changeUIByGnb(EditType.BEAUTY_SKIN);
                    break;

                case R.id.beauty_face_btn:
                    beautyUIChanger.changeUIByGnb(EditType.BEAUTY_FACE);
                    break;

                case R.id.beauty_eyes_btn:
                    beautyUIChanger.changeUIByGnb(EditType.BEAUTY_EYES);
                    break;

                case R.id.beauty_touch_shape_btn:
                    beautyUIChanger.changeUIByGnb(EditType.BEAUTY_TOUCH_SHAPE);
                    break;

                case R.id.beauty_touch_skin_btn:
                    beautyUIChanger.changeUIByGnb(EditType.BEAUTY_TOUCH_SKIN);
                    break;

                case R.id.beauty_color_btn:
                    beautyUIChanger.changeUIByGnb(EditType.BEAUTY_COLOR);
                    break;

                case R.id.next_btn:
                    NStatHelper.sendEvent(AREA_CODE_MNU, "beautysave");
                    // Combining the final image is left to the activity, which reads it back
                    // through getCombineImage.
                    owner.combineBeautyImage();
                    break;
            }
        }
    };

    private OnStateChangedListener onStateChangedListener = new OnStateChangedListener() {
        @Override
        public void onStateChanged() {
        }

        // Remembers whether zoom controls were visible or expected when the detail layout opened,
        // so hiding the layout restores them only in that case.
        private boolean isDecoZoomLayoutShown = false;

        // detailEditor 가 shown 될때랑 hide될때랑 불린다.
        @Override
        public void onChangedDetailLayoutVisibility(boolean shown) {
            // Filter mode is left untouched. For example, if STAMP opens the detail layout while
            // its type has a deco zoom layout, the flag becomes true and the zoom controls hide.
            // On close they reappear only if the model is scalable.
            EditType editType = editModel.getEditType();
            if (editType == EditType.FILTER) {
                return;
            }
            if (shown) {
                isDecoZoomLayoutShown = editZoomBtnCtrl.isShown() || editType.hasDecoZoomBtnLayout();
                editZoomBtnCtrl.hideDecoZoomLayout();
            } else {
                if (isDecoZoomLayoutShown) {
                    if (editModel.isScalable()) {
                        editZoomBtnCtrl.showDecoZoomLayout();
                    } else {
                        editZoomBtnCtrl.hideDecoZoomLayout();
                    }
                }
            }

            // Brush mode leaves z-index buttons alone. Other modes disable them while the layout
            // is shown. Stamp mode also syncs the focused stamp and gives the detail button
            // whether its properties changed and whether the layout is now hidden.
            if (editType != EditType.BRUSH) {
                stampCtl.setZindexBtnsEnabled(!shown);
                if (editType == EditType.STAMP) {
                    stampCtl.onChangedDetailLayoutVisibility(shown);

                    boolean textPropertiesChanged = stampCtl.getFocusedStampImageProperties().isPropertiesChanged();
                    detailEditor.setDetailBtnStatus(textPropertiesChanged, !shown);
                }
            }
        }
    };

    /**
     * Only the parent layout and the deco area are real here. The button hooks are empty and the
     * queries return fixed answers, so stamp UI callbacks have no effect on this screen.
     */
    private EditLayoutHolder editLayoutHolder = new EditLayoutHolder() {
        @Override
        public ViewGroup getParentLayout() {
            // Looked up again on each call through the root-scoped findViewById.
            return (ViewGroup)findViewById(R.id.deco_main_layout);
        }

        @Override
        public Rect getDecoArea() {
            // getDrawingRect gives the image view's own visible area, starting at its scroll
            // offset and not at its position in the parent.
            Rect pictureImageViewRect = new Rect();
            stagePhotoView.getDrawingRect(pictureImageViewRect);
            return pictureImageViewRect;
        }

        @Override
        public Rect getPreviewArea() {
            return null;
        }

        public boolean isBottomArea(Point point) {
            return false;
        }

        @Override
        public boolean isStampAddableArea(Point point) {
            // A point counts only inside that rect, so callers must pass it in the same local
            // coordinates.
            return getDecoArea().contains(point.x, point.y);
        }

        @Override
        public boolean isIgnoreLongClickArea(Point point) {
            return false;
        }

        @Override
        public void setDetailBtnLayout() {
        }

        @Override
        public void setDetailBtnVisibility(int visibility) {
        }

        @Override
        public void setDetailBtnClickable(boolean clickable) {
        }

        @Override
        public void setDetailBtnHighlight(boolean highlight) {
        }

        @Override
        public void setStampUndoBtnEnabled(boolean enabled) {
        }

        @Override
        public void setStampUndoBtnClickable(boolean clickable) {
        }

        @Override
        public void setStampDeleteBtnEnabled(boolean enabled) {
        }

        @Override
        public void setTextStampColorBtnEnabled(boolean enabled) {
        }

        @Override
        public void setTextStampFontBtnEnabled(boolean enabled) {
        }

        @Override
        public void setStampDeleteBtnLongClickListener() {
        }

        @Override
        public void setStampDeleteBtnPressed(boolean pressed) {
        }

        @Override
        public void bringToFrontBottomLayout() {
        }

        @Override
        public void bringToFrontStampViews() {
        }

        public boolean isManualMode() {
            return false;
        }

        public boolean canActivateStamp() {
            return true;
        }

        @Override
        public boolean isTextColorChangeMode() {
            return false;
        }

        @Override
        public boolean ableToShowZIndexControllerAndDetailBtn() {
            return false;
        }
    };

    @Override
    public View findViewById(int id) {
        // Searching rootView requires onCreateView to have inflated it first.
        return rootView.findViewById(id);
    }

    @Override
    public DetailEditor getDetailEditor() {
        return detailEditor;
    }

    @Override
    public BeautyCtrl getBeautyController() {
        return beautyCtrl;
    }

    @Override
    public ScreenScaleUtil getScreenScaleUtil() {
        return scaleUtil;
    }

    @Override
    public EditZoomBtnCtrl getEditZoomBtnCtrl() {
        return editZoomBtnCtrl;
    }

    @Override
    public EditListener getEditListener() {
        return editListener;
    }

    @Override
    public Bitmap getCropImage() {
        return cropImage;
    }

    @Override
    public StampCtrl getStampController() {
        return stampCtl;
    }

    @Override
    public EditModel getEditModel() {
        return editModel;
    }

    @Override
    public FilterHandler getFilterHandler() {
        return filterHandler;
    }

    @Override
    public OnStateChangedListener getOnStateChangedListener() {
        return onStateChangedListener;
    }

    @Override
    public EditLayoutHolder getEditLayoutHolder() {
        return editLayoutHolder;
    }

    @Override
    public TooltipCtrlImpl getToolTipCtrl() {
        return tooltipCtrl;
    }
}
