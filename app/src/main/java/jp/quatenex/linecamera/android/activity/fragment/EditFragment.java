/*
 * Runs the photo edit screen. It inflates the layout, builds the filter, frame, stamp, brush,
 * text, collage, transform and watermark controllers around one shared EditModel, and routes tab
 * clicks, activity results, key events, back presses and lifecycle calls to them.
 * onActivityCreated picks the start tab, sizes the preview, then builds the views, the tab bar and
 * the controllers in that order. When a saved Bundle exists, each controller restores from it, and
 * onSaveInstanceState writes the same keys back. The model, scaleUtil and editLayoutHolder are
 * shared by the controllers, and the paused and imageLoadFail flags decide what later callbacks
 * may do. Saving goes through onClickNextBtn, which closes any open manual layout, checks the save
 * permission and then calls EditActivity.combineAndSaveImage.
 */
package jp.quatenex.linecamera.android.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nhn.android.common.image.filter.FilterOasisRenderer;
import com.squareup.otto.Bus;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageFileCacher;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.MemoryCacheHandler;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.graphics.PointF;
import jp.quatenex.common.android.utils.helper.CameraImageCacheHelper;
import jp.quatenex.common.android.utils.helper.EditListHelper;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.OnDownloadExceptionListenerImpl;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.nstat.NStatSaveHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.FragmentStatus;
import jp.quatenex.linecamera.android.activity.ShopTabActivity;
import jp.quatenex.linecamera.android.activity.StampDrawActivity;
import jp.quatenex.linecamera.android.activity.TextInputActivity;
import jp.quatenex.linecamera.android.activity.TextTabActivity;
import jp.quatenex.linecamera.android.activity.param.EditParam;
import jp.quatenex.linecamera.android.activity.param.ShopTabParam;
import jp.quatenex.linecamera.android.common.attribute.EditCtrlHolder;
import jp.quatenex.linecamera.android.common.attribute.MainCtrl;
import jp.quatenex.linecamera.android.common.controller.ShopSelectionResultHolder;
import jp.quatenex.linecamera.android.common.helper.AlbumToCropChannel;
import jp.quatenex.linecamera.android.common.helper.AnimatingAwareHelper;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.GalleryStarter;
import jp.quatenex.linecamera.android.common.helper.GlobalProfileHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressDialog;
import jp.quatenex.linecamera.android.common.helper.newmark.GnbNewMarkUpdater;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.ResourceItem;
import jp.quatenex.linecamera.android.common.skin.SkinBuilder;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.strategy.DeviceStrategy;
import jp.quatenex.linecamera.android.common.tooltip.TooltipCtrlImpl;
import jp.quatenex.linecamera.android.common.tooltip.TooltipType;
import jp.quatenex.linecamera.android.common.util.BackgroundScheduler;
import jp.quatenex.linecamera.android.common.util.CameraBitmapDecoder;
import jp.quatenex.linecamera.android.common.util.PermissionHelper;
import jp.quatenex.linecamera.android.common.widget.TouchInterceptableLayout;
import jp.quatenex.linecamera.android.common.widget.crop.CropView;
import jp.quatenex.linecamera.android.common.widget.crop.CropViewMatrixHelper;
import jp.quatenex.linecamera.android.common.widget.crop.CurtainView;
import jp.quatenex.linecamera.android.common.widget.crop.utils.CropUtils;
import jp.quatenex.linecamera.android.crop.model.BorderResult;
import jp.quatenex.linecamera.android.edit.brush.BrushEffectInfo;
import jp.quatenex.linecamera.android.edit.brush.BrushTabType;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageCtrl;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageCtrlImpl;
import jp.quatenex.linecamera.android.edit.collage.controller.NullCollageCtrlImpl;
import jp.quatenex.linecamera.android.edit.collage.model.CollageModel;
import jp.quatenex.linecamera.android.edit.controller.BrushCtrl;
import jp.quatenex.linecamera.android.edit.controller.DetailEditor;
import jp.quatenex.linecamera.android.edit.controller.EditRestorable;
import jp.quatenex.linecamera.android.edit.controller.EditZoomBtnCtrl;
import jp.quatenex.linecamera.android.edit.controller.FilterCtrl;
import jp.quatenex.linecamera.android.edit.controller.FilterCtrlImpl;
import jp.quatenex.linecamera.android.edit.controller.GNBCtrl;
import jp.quatenex.linecamera.android.edit.controller.NullFilterCtrlImpl;
import jp.quatenex.linecamera.android.edit.controller.NullTransformCtrlImpl;
import jp.quatenex.linecamera.android.edit.controller.OriginalImageCtrl;
import jp.quatenex.linecamera.android.edit.controller.PhotoTransformer;
import jp.quatenex.linecamera.android.edit.controller.TransformCtrl;
import jp.quatenex.linecamera.android.edit.controller.TransformCtrlImpl;
import jp.quatenex.linecamera.android.edit.filter.FilterHandler;
import jp.quatenex.linecamera.android.edit.filter.FilterHandlerImpl;
import jp.quatenex.linecamera.android.edit.filter.FilterModel;
import jp.quatenex.linecamera.android.edit.filter.HandyFilter;
import jp.quatenex.linecamera.android.edit.filter.HandyFilterImpl;
import jp.quatenex.linecamera.android.edit.filter.NullFilterHandlerImpl;
import jp.quatenex.linecamera.android.edit.frame.FrameCtrl;
import jp.quatenex.linecamera.android.edit.frame.FrameCtrlImpl;
import jp.quatenex.linecamera.android.edit.frame.NullFrameCtrlImpl;
import jp.quatenex.linecamera.android.edit.fx.Fx2Ctrl;
import jp.quatenex.linecamera.android.edit.fx.Fx2CtrlImpl;
import jp.quatenex.linecamera.android.edit.fx.NullFx2CtrlImpl;
import jp.quatenex.linecamera.android.edit.helper.EditPreviewSizeHelper;
import jp.quatenex.linecamera.android.edit.helper.EditUIChanger;
import jp.quatenex.linecamera.android.edit.helper.FrameShopHelper;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.edit.helper.StampShopHelper;
import jp.quatenex.linecamera.android.edit.listener.AnimationEndListener;
import jp.quatenex.linecamera.android.edit.listener.EditListener;
import jp.quatenex.linecamera.android.edit.listener.OnStateChangedListener;
import jp.quatenex.linecamera.android.edit.listener.ScreenScaleChangedListener;
import jp.quatenex.linecamera.android.edit.listener.VisiblilityChangable;
import jp.quatenex.linecamera.android.edit.model.AspectRatio;
import jp.quatenex.linecamera.android.edit.model.DetailProperties;
import jp.quatenex.linecamera.android.edit.model.EditConst;
import jp.quatenex.linecamera.android.edit.model.EditLayoutHolder;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.edit.model.PhotoInputType;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.edit.model.TextInfo;
import jp.quatenex.linecamera.android.edit.model.TextTabType;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;
import jp.quatenex.linecamera.android.edit.shop.preview.FrameShopPreviewHelper;
import jp.quatenex.linecamera.android.edit.stamp.EditGestureListener;
import jp.quatenex.linecamera.android.edit.stamp.StampCtrl;
import jp.quatenex.linecamera.android.edit.text.TextColorCtrl;
import jp.quatenex.linecamera.android.edit.util.CombinePhotoUtil;
import jp.quatenex.linecamera.android.edit.watermark.Watermark;
import jp.quatenex.linecamera.android.gallery.widget.AutoFitButton;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;
import jp.quatenex.linecamera.android.shooting.controller.SaveTaskAdjuster;

public class EditFragment extends LoggingV4Fragment implements EditCtrlHolder, MainCtrl, EditRestorable {
    /**
     * Area code sent with menu-level statistics events, such as tab taps, the beauty button and
     * the save button.
     */
    public static final String AREA_CODE_MNU = "cmr_mnu";
    /**
     * branchActivityResult matches the request codes below; codes 7 to 9 go straight to the
     * collage controller.
     */
    public static final int REQ_CODE_SELECT_BRUSH = 2;
    public static final int REQ_CODE_SELECT_FONT = 3;
    public static final int REQ_CODE_WRITE_TEXT = 4;
    public static final int REQ_CODE_COLLAGE_TAKE_PHOTO_FROM_CAMERA = 7;
    public static final int REQ_CODE_COLLAGE_TAKE_PHOTO_FROM_ALBUM = 8;
    public static final int REQ_CODE_COLLAGE_TAKE_PHOTO_FROM_CROP = 9;

	/**
	 * Bundle keys that onSaveInstanceState writes and onActivityCreated reads back: the current
	 * tab, the filter model and the tab bar scroll offset.
	 */
	private static final String PARAM_CURRENT_GNB = "EDIT.PARAM_CURRENT_GNB";
	private static final String PARAM_CURRENT_FILTER = "EDIT.PARAM_CURRENT_FILTER";
	private static final String PARAM_GNB_SCROLL_POSITION_X = "paramGnbScrollPositionX";

    /**
     * Skin entries that SkinBuilder applies in initViews. The tab buttons get a selectable
     * foreground, and next_btn appears twice so that both its image and its ripple background are
     * skinned.
     */
    static ResourceItem[] items = new ResourceItem[] {
            //gnb button
            new ResourceItem(R.id.transform_btn, ResType.IMAGE, StyleGuide.SELECTABLE_FG),
            new ResourceItem(R.id.filter_fx2_btn, ResType.IMAGE, StyleGuide.SELECTABLE_FG),
            new ResourceItem(R.id.frame_btn, ResType.IMAGE, StyleGuide.SELECTABLE_FG),
            new ResourceItem(R.id.stamp_btn, ResType.IMAGE, StyleGuide.SELECTABLE_FG),
            new ResourceItem(R.id.watermark_btn, ResType.IMAGE, StyleGuide.SELECTABLE_FG),
            new ResourceItem(R.id.brush_btn, ResType.IMAGE, StyleGuide.SELECTABLE_FG),
            new ResourceItem(R.id.text_btn, ResType.IMAGE, StyleGuide.SELECTABLE_FG),

            new ResourceItem(R.id.next_btn, ResType.IMAGE, StyleGuide.P2_01),
            new ResourceItem(R.id.next_btn, ResType.BG, Option.RIPPLE_DEEPCOPY, StyleGuide.SIMPLE_ALPHA),
    };

    /**
     * Shared bean container that supplies the download error listener and the small image memory
     * cacher used by adjustMemoryCacheSize.
     */
    private BeanContainer container = BeanContainerImpl.instance();
    private View rootView;
    private CropView cropView;
    private CurtainView curtainView;
	private ImageView stagePhotoView;
	/**
	 * Event bus taken from EditActivity; onResume posts RESUME on it and onPause posts PAUSE.
	 */
	Bus bus;
    /**
     * Holds at most one background download task: runBackgroundDownload creates it only while this
     * is null, and onPause clears it and sets it back to null.
     */
    HandyAsyncTaskEx backgroundDownloadTask;
	/**
	 * Uncropped source bitmap from EditActivity. A null value outside collage mode makes
	 * onActivityCreated stop with a load error.
	 */
	private Bitmap cropSourceImage;
	private Bitmap cropImage;
	private GNBCtrl gnbCtrl;
	private EditModel editModel; 
	private PhotoTransformer photoTransformer;
    private OriginalImageCtrl originalImageCtrl;
    private DetailEditor detailEditor;
	private EditZoomBtnCtrl editZoomBtnCtrl;
	private FilterHandler filterHandler;
    private FilterCtrl filterCtrl;
    /**
     * These defaults stay in place for collage input; initController replaces both only for
     * non-collage input.
     */
    private TransformCtrl transformCtrl = new NullTransformCtrlImpl();
    private Fx2Ctrl fx2Ctrl = new NullFx2CtrlImpl();
    private Watermark.Ctrl watermarkCtrl;
    private FrameCtrl frameCtrl;
    private StampCtrl stampCtrl;
    private BrushCtrl brushCtl;
    private TooltipCtrlImpl tooltipCtrl;
    private GnbNewMarkUpdater gnbNewMarkUpdater;
	private EditUIChanger editUIChanger;
	private TextColorCtrl textColorCtl;
    private AlbumToCropChannel cropChannel;
	/**
	 * Created when the fragment is constructed, so it posts to that thread's looper. It defers
	 * save button refreshes, collage URI loading and delayed activity results.
	 */
	private Handler handler = new Handler();
	private ScreenScaleUtil scaleUtil;
	private EditGestureListener gestureListener;
	private CombinePhotoUtil combinePhotoUtil;
	/**
	 * Set when a stamp draw session starts so that repeated taps are ignored until onResume clears
	 * it.
	 */
	private boolean isStartedStampDraw;
    private CollageCtrl collageCtl;
    private TouchInterceptableLayout decoMainLayout;
    private EditParam editParam;
    private View nextBtn;
    /**
     * Deco area size copied in adjustImageViewSize. It is the default drop point for drawn and
     * text stamps, and it is passed to BrushCtrl and StampDrawActivity.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Delay in milliseconds before crop and frame results are handled. It is 1000 after restoring
     * a non-collage edit, and reset to 0 in onResume and after any result that is handled at once.
     */
    private int delayActivityResult;
    /**
     * True on first creation, or false when a bundle is being restored. The first onResume flips
     * it to false after notifying SaveTaskAdjuster, so that step runs once.
     */
    boolean newCreated;
    /**
     * Set in onPause and cleared in onResume. The state listener, history photo stamps and the
     * next button check it before acting.
     */
    boolean paused = false;
    /**
     * Set when a restore finds the edit permission missing or a non-collage edit has no source
     * image. onResume, onPause, onDestroy and onActivityResult then skip their work, because
     * controllers were never built.
     */
    private boolean imageLoadFail;
    private View decoOverlayBtnLayout;
    private View decoDetailMenuLayout;

    /**
     * State listener shared by most controllers. It refreshes the save button after any change and
     * coordinates the zoom, z-index and detail buttons when a detail layout opens or closes.
     */
    private OnStateChangedListener onStateChangedListener = new OnStateChangedListener() {
        // Kept across calls: it records whether zoom buttons were present when a detail layout
        // opened, so closing the layout restores only what was there before.
        private boolean isDecoZoomLayoutShown = false;

        @Override
        public void onStateChanged() {
            // Posted instead of run inline, and skipped while paused, because onResume refreshes
            // the save button itself.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (!paused) {
                        editUIChanger.setNextBtnImgToSave(buildSaveBtnVisible());
                    }
                }
            });

        }

        @Override
        public void onChangedDetailLayoutVisibility(boolean isShowing) {
            // Filter detail changes are ignored, and frame detail changes are handled separately.
            // Every other type goes through the zoom button handling below.
            EditType editType = editModel.getEditType();
            if (editType == EditType.FILTER) {
                return;
            } else if (editType == EditType.FRAME) {
                onChangeFrameDetailLayoutVisibility(isShowing);
                return;
            }

            if (isShowing) {
                // On opening, the zoom layout counts as shown if it is visible now or if the
                // current type always has one; it is then hidden while the detail layout covers
                // it.
                isDecoZoomLayoutShown = editZoomBtnCtrl.isShown() || editType.hasDecoZoomBtnLayout();
                editZoomBtnCtrl.hideDecoZoomLayout();
            } else if(isDecoZoomLayoutShown){
                if (editModel.isScalable()) {
                    editZoomBtnCtrl.showDecoZoomLayout();
                } else {
                    editZoomBtnCtrl.hideDecoZoomLayout();
                }
            }

            // Brush has no z-index or stamp detail button, so handling ends after the zoom
            // buttons.
            if(editType == EditType.BRUSH) {
                return;
            }

            // Z-index buttons are disabled while a detail layout is open and re-enabled when it
            // closes.
            stampCtrl.setZindexBtnsEnabled(!isShowing);
            if (editType == EditType.STAMP) {
                stampCtrl.onChangedDetailLayoutVisibility(isShowing);
                DetailProperties focusedStampImageProperties = stampCtrl.getFocusedStampImageProperties();
                // The detail button gets the focused stamp's changed flag and the inverse of
                // isShowing, so its state flips when the layout closes.
                detailEditor.setDetailBtnStatus(focusedStampImageProperties.isPropertiesChanged(), !isShowing);
            }
        }
        
        // Frame counterpart of the stamp case. The detail button follows the current frame's
        // properties and is hidden entirely when no frame is selected.
        private void onChangeFrameDetailLayoutVisibility(boolean isShowing) {
            DetailProperties detailProperties = frameCtrl.getCurrentDetailProperties();
            detailEditor.setDetailBtnStatus(detailProperties.isPropertiesChanged(), !isShowing);

            if (frameCtrl.getSelectedFrame() == null) {
                detailEditor.setDetailEditBtnVisibility(View.GONE);
            }
        }
    };

    //---------------------------------------------------------------------------------------------------------------------//
    // EditLayoutHolder
    //---------------------------------------------------------------------------------------------------------------------//
    private EditLayoutHolder editLayoutHolder = new EditLayoutHolder() {
        @Override
        public void bringToFrontStampViews() {
            stampCtrl.bringToFrontStampViews();
        }

        @Override
        public ViewGroup getParentLayout() {
            // Looked up on every call through findViewById, which searches only inside rootView.
            return (ViewGroup) findViewById(R.id.deco_main_layout);
        }

        @Override
        public Rect getDecoArea() {
            // Rounds the model's float crop rect to whole pixels; for example (10.4, 0.2, 1079.6,
            // 810.7) becomes (10, 0, 1080, 811).
            Rect r = new Rect();
            editModel.getCroppedImageRect().round(r);
            return r;
        }

        @Override
        public Rect getPreviewArea() {
            // Rect.inset shrinks both horizontal sides by the left margin and both vertical sides
            // by the top margin. A (0,0,1080,1080) area with margins 20 and 30 becomes
            // (20,30,1060,1050).
            Rect r = getDecoArea();
            r.inset(editModel.getLeftMargin(), editModel.getTopMargin());
            return r;
        }

        @Override
        public void setDetailBtnLayout() {
            // Applies the image and background skins to the detail edit button, then hands the
            // button to the detail editor.
            ImageButton btn = (ImageButton)findViewById(R.id.detail_edit_btn);
            ResType.IMAGE.apply(btn, Option.DEEPCOPY, StyleGuide.SELECTABLE_FG);
            ResType.BG.apply(btn, Option.DEEPCOPY, StyleGuide.BG01_01_95, StyleGuide.LINE01_01);
            detailEditor.setDetailBtn(btn);
        }

        @Override
        public void setDetailBtnVisibility(int visibility) {
            // detailEditor is created near the end of initController, so calls that arrive before
            // that are dropped.
            if (detailEditor != null) {
                detailEditor.setDetailEditBtnVisibility(visibility);
            }
        }

        @Override
        public void setDetailBtnHighlight(boolean highlight) {
            if (detailEditor != null) {
                detailEditor.setDetailBtnHighlight(highlight);
            }
        }

        @Override
        public void setDetailBtnClickable(boolean clickable) {
            if (detailEditor != null) {
                detailEditor.setDetailEditBtnClickable(clickable);
            }
        }

        @Override
        public void setStampUndoBtnEnabled(boolean enabled) {
            // Casts the found view directly, so the stamp undo button must exist in the layout
            // whenever this is called.
            AutoFitButton btn = (AutoFitButton)findViewById(R.id.stamp_undo_btn);
            btn.setEnabled(enabled);
        }

        @Override
        public void setStampUndoBtnClickable(boolean clickable) {
            AutoFitButton btn = (AutoFitButton)findViewById(R.id.stamp_undo_btn);
            btn.setClickable(clickable);
        }

        @Override
        public boolean ableToShowZIndexControllerAndDetailBtn() {
            return true;
        }

        @Override
        public boolean isManualMode() {
            // True when the collage model ignores global touches, when stamps are not
            // controllable, or when either inflated manual layout is visible. The inflated layouts
            // may not exist yet, and findViewById then returns null, which counts as not visible.
            CollageModel model = collageCtl.getCollageModel();
            if (model.getIgnoreGlobalTouchEventFlag()) return true;
            if (editModel.isStampControllable() == false) return true;

            View filterDetailModeLayout = findViewById(R.id.filter_manual_mode_layout_inflated_id);
            View detailModeLayout = findViewById(R.id.detail_mode_layout_inflated_id);
            return ((filterDetailModeLayout != null && filterDetailModeLayout.getVisibility() == View.VISIBLE) ||
                    (detailModeLayout != null && detailModeLayout.getVisibility() == View.VISIBLE));
        }

        @Override
        public boolean isTextColorChangeMode() {
            // Text color mode is detected from the visibility of the inflated color layout; an
            // absent layout means the mode is off.
            View colorTopLayout = findViewById(R.id.text_bottom_color_top_inflated_id);
            return colorTopLayout != null && colorTopLayout.getVisibility() == View.VISIBLE;
        }

        @Override
        public boolean canActivateStamp() {
            EditType editType = editModel.getEditType();
            // Stamps can be activated in every edit type except brush.
            return editType != EditType.BRUSH;
        }

        @Override
        public void setStampDeleteBtnLongClickListener() {
            // The delete button exists only in some layouts. When present, a long press clears all
            // stamps at once, and the button's current position is then reported to the stamp
            // controller.
            View stampDeleteBtn = findViewById(R.id.stamp_delete_btn);
            if (stampDeleteBtn == null) {
                return;
            }
            stampDeleteBtn.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (stampCtrl != null) {
                        stampCtrl.clearAllStamp(v, false);
                        return true;
                    }
                    return false;
                }
            });

            setDeleteBtnPosition();
        }

        @Override
        public void setTextStampColorBtnEnabled(boolean enabled) {
            AutoFitButton btn = (AutoFitButton)findViewById(R.id.text_color_btn);
            // The enabled state is stored inverted in the selected flag: a selected button means
            // disabled, and onClickTextColorBtn then shows a tooltip instead of opening the color
            // UI.
            btn.setSelected(!enabled);
        }

        @Override
        public void setTextStampFontBtnEnabled(boolean enabled) {
            AutoFitButton btn = (AutoFitButton)findViewById(R.id.text_font_btn);
            // Uses the same inverted mapping as the color button; onClickTextFontBtn reads it the
            // same way.
            btn.setSelected(!enabled);
        }

        @Override
        public void setStampDeleteBtnEnabled(boolean enabled) {
            AutoFitButton btn = (AutoFitButton)findViewById(R.id.stamp_delete_btn);
            btn.setEnabled(enabled);
            // The delete button position is read in a posted runnable, so it runs after the
            // current message once the enabled button has been laid out.
            if (enabled) {
                btn.post(new Runnable() {
                    @Override
                    public void run() {
                        setDeleteBtnPosition();
                    }
                });
            }
        }

        @Override
        public void setStampDeleteBtnPressed(boolean pressed) {
            findViewById(R.id.stamp_delete_btn).setPressed(pressed);
        }

        @Override
        public boolean isBottomArea(Point coord) {
            // A point is in the bottom area when it lies below the deco area height; with a
            // 1080-pixel area, y = 1100 counts and y = 1080 does not.
            Size decoSize = editModel.getDecoAreaSize();
            return (decoSize.height < coord.y);
        }

        @Override
        public void bringToFrontBottomLayout() {
            // Each bringToFront raises a view above its siblings within its own parent, so this
            // order sets the final stacking. The crop view goes lowest, then the bottom layout,
            // zoom buttons, collage overlay buttons, floating bottom buttons, detail menu, overlay
            // buttons and original image layout, with the floating header last and on top.
            if (cropView != null) {
                cropView.bringToFront();
            }

            View bottomLayout = findViewById(R.id.bottom_layout);
            bottomLayout.bringToFront();
            bottomLayout.invalidate();
            editZoomBtnCtrl.bringToFront(false);

            collageCtl.bringToFrontOverlayButtons();

            View floatingBottomBtnLayout = findViewById(R.id.deco_floating_bottom_btn_layout_inflated_id);
            if (floatingBottomBtnLayout != null) {
                floatingBottomBtnLayout.bringToFront();
            }
            
            decoDetailMenuLayout.bringToFront();
            decoOverlayBtnLayout.bringToFront();
            
            View originalImageLayout = findViewById(R.id.beauty_original_img_layout_inflated_id);
            if(originalImageLayout != null) {
                originalImageLayout.bringToFront();
            }

            View floatingLayout = findViewById(R.id.floating_header_container);
            floatingLayout.bringToFront();
        }

        @Override
        public boolean isStampAddableArea(Point coord) {
            // Uses the rounded deco area. Rect.contains excludes the right and bottom edges, so x
            // = 1080 is outside an area 1080 pixels wide.
            Rect decoArea = getDecoArea();
            return decoArea.contains(coord.x, coord.y);
        }

        @Override
        public boolean isIgnoreLongClickArea(Point coord) {
            // Long clicks are ignored only while the original-image toggle button is held down;
            // without that button nothing is ignored.
            View originalImgToggleBtn = findViewById(R.id.beauty_original_toggle_btn);
            if (originalImgToggleBtn != null) {
                return originalImgToggleBtn.isPressed();
            }

            return false;
        }
    };

    private View.OnClickListener onStampClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Routes stamp toolbar buttons to the public onClick methods below; any other id is
            // ignored.
            switch (v.getId()) {
            case R.id.stamp_list_btn:
                onClickDecoSelectBtn(v);
                break;
            case R.id.stamp_photo_btn:
                onClickStampPhotoBtn(v);
                break;
            case R.id.text_color_btn:
                onClickTextColorBtn(v);
                break;
            case R.id.text_font_btn:
                onClickTextFontBtn(v);
                break;
            case R.id.stamp_draw_btn:
                onClickStampDrawBtn(v);
                break;
            case R.id.stamp_undo_btn:
                onClickStampUndoBtn(v);
                break;
            case R.id.stamp_delete_btn:
                onClickStampDeleteBtn(v);
                break;
            default:
                break;
            }
        }
    };
    
    private EditListener editListener = new EditListener() {
        @Override
        public void onStampSelected(EditType editType) {
            // A brush selection is treated as a stamp selection. The UI changes only when the tab
            // really differs, and a move between two collage tabs never triggers a change.
            if (editType == EditType.BRUSH) {
                editType = EditType.STAMP;
            }

            EditType currentType = editModel.getEditType();
            if (currentType == editType || (currentType.isCollageType() && editType.isCollageType())) {
                return;
            }

            editUIChanger.changeUIByGnb(editType);
        }

        @Override
        public void onFrameChanged(boolean showManualLayout, boolean fromPicker) {
            // Detail editor data is refreshed on every frame change, but the layout changes only
            // while the frame tab is current. No frame closes the detail layout, a manual request
            // opens it, and a pick from the picker may show the smart tooltip.
            detailEditor.updateCurrentStrategy();
            detailEditor.refreshData(EditType.FRAME);
            if (editModel.getEditType() == EditType.FRAME) {
                if (frameCtrl.getSelectedFrame() == null) {
                    detailEditor.closeDetailEditLayout(true);
                } else {
                    if (showManualLayout) {
                        detailEditor.showDetailEditLayout();
                    } else if(fromPicker) {
                        detailEditor.checkFrameDetailSmartTooltip();
                    }
                    
                    editLayoutHolder.bringToFrontBottomLayout();
                }
            }
        }

        @Override
        public void resetAll() {
            // Clears all stamps and resets every brush view together, so nothing drawn remains.
            stampCtrl.clearAllStamp(true);
            brushCtl.resetAllBrushView();
        }

        @Override
        public void updateCombinedBitmap() {
        }

        @Override
        public void bringToFrontWatermark() {
            // Brings the crop view and then the collage overlay buttons to the front, which leaves
            // the overlay buttons on top.
            cropView.bringToFront();
            collageCtl.bringToFrontOverlayButtons();
        }

        @Override
        public void onFrameDataLoaded() {
            // Background downloads start only once frame data has loaded; runBackgroundDownload
            // ignores repeat calls while its task exists.
            runBackgroundDownload();
        }

        @Override
        public void onProgressStatusChanged(boolean visible) {
            // The overlapping buttons hide at once when progress appears. Showing them again is
            // posted on a new Handler, so it runs after the current message.
            if (visible) {
                setOverlapBtnVisibility(false, false);
            } else {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        setOverlapBtnVisibility(true, false);
                    }
                });
            }
        }

        @Override
        public Bitmap onApplyBHSTForFrameThumbnail(Bitmap bitmap, DetailProperties detailProperties) {
            // Lets frame thumbnails get the current detail adjustments synchronously from the
            // detail editor.
            return detailEditor.runBHSTImmediately(bitmap, detailProperties);
        }

        @Override
        public void onFlipEnd() {
        }

        @Override
        public void onImageSizeChanged(Rect rect) {
            // collage size
            EditPreviewSizeHelper.determinePreviewSize(getActivity(), editModel, rect.width(), rect.height());
            // After the preview size is recomputed for the new collage dimensions, aspect ratios
            // are recomputed, the model takes the new rect, and the crop view enters curtain mode
            // on it.
            AspectRatio.computeAll(getActivity());

            RectF collageRect = new RectF();
            collageRect.set(rect);
            editModel.setCroppedImageSize(collageRect);
            cropView.startCurtainMode(collageRect);
            collageCtl.bringToFrontOverlayButtons();
        }

        @Override
        public void changeGnb(EditType resultGnb) {
            editUIChanger.changeUIByGnb(resultGnb);
        }

        @Override
        public void onStartShopTabActivity(int requestCode, ShopTabParam param) {
            runShopTabActivity(requestCode, param);
        }

    };

    private View.OnClickListener onGNBClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tab tap during a crop animation only cancels the animation; a second tap is needed
            // to change tabs.
            if(photoTransformer.isCropAnimation()) {
                photoTransformer.cancelCropAnimation();
                return;
            }
            
            EditType gnb = EditType.NONE;
            String nClick = null;
            switch(v.getId()) {
            case R.id.filter_btn:
                gnb = EditType.FILTER;
                nClick = "filterbutton";
                break;
            // Beauty is not a tab. It starts the beauty flow in EditActivity and logs the tap
            // directly, without going through changeGnb.
            case R.id.beauty_btn:
                EditActivity activity = (EditActivity)getActivity();
                activity.loadingAndBeauty();
                NStatHelper.sendEvent(EditFragment.AREA_CODE_MNU, "beautybutton");
                return;
            case R.id.collage_layout_btn:
                gnb = EditType.COLLAGE_LIST;
                nClick = "layoutbutton";
                break;
            case R.id.collage_detail_btn:
                gnb = EditType.COLLAGE_DETAIL;
                nClick = "collagecustomizebutton";
                break;
            case R.id.transform_btn:
                gnb = EditType.TRANSFORM;
                nClick = "editcropbutton";
                break;
            case R.id.filter_fx2_btn:
                gnb = EditType.FILTER_FX2;
                nClick = "vignettfocusbutton";
                break;
            case R.id.frame_btn:
                gnb = EditType.FRAME;
                nClick = "framebutton";
                break;
            case R.id.stamp_btn:
                gnb = EditType.STAMP;
                nClick = "stampbutton";
                break;
            case R.id.brush_btn:
                gnb = EditType.BRUSH;
                nClick = "brushbutton";
                break;
            case R.id.text_btn:
                gnb = EditType.TEXT;
                nClick = "textbutton";
                break;
            case R.id.watermark_btn:
                gnb = EditType.WATERMARK;
                nClick = "watermarkbutton";
                break;
            }

            // An unknown id leaves gnb at NONE, and tapping the current tab does nothing.
            if (gnb != EditType.NONE && editModel.getEditType() != gnb) {
                changeGnb(v, gnb, nClick);
            }
        }
    };

    //---------------------------------------------------------------------------------------------------------------------//
    // LifeCycle
    //---------------------------------------------------------------------------------------------------------------------//
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates here. Setup waits for onActivityCreated because it needs EditActivity's
        // parameters and bitmaps.
        rootView = inflater.inflate(R.layout.edit_fragment, container, false);
        return rootView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // A null bundle means first creation. A restore without the edit permission marks the load
        // as failed and skips all setup, so every controller stays null.
        newCreated = (savedInstanceState == null);
        if(!newCreated && !PermissionHelper.checkOnlyPermission(getActivity(), PermissionHelper.Entry.EDIT)) {
            imageLoadFail = true;
            return;
        }
        
        imageLoadFail = false;
        bus = ((EditActivity)getActivity()).bus;
        
        // The model is built on EditActivity's bus, and the casts below require the host to be
        // EditActivity.
        editModel = new EditModel(bus);
        editParam = ((EditActivity)getActivity()).getEditParam();
        editModel.setPhotoInputType(editParam.photoInputType);

        if (editParam.photoInputType == PhotoInputType.COLLAGE) {
            editModel.setEditMode(EditMode.COLLAGE);
        }
        
        cropSourceImage = ((EditActivity)getActivity()).getCropSourceImage();
        cropImage = ((EditActivity)getActivity()).getCropImage();
        // Non-collage editing needs a source image. Without one, the root view is hidden, the load
        // is marked failed and the activity shows the error.
        if (editModel.getEditMode() != EditMode.COLLAGE && cropSourceImage == null) {
            rootView.setVisibility(View.GONE);
            imageLoadFail = true;
            ((EditActivity)getActivity()).showImageLoadError();
            return;
        }


        // A bundle passed in the intent is treated as saved state, so the fragment restores from
        // it even on first creation.
        Bundle extra = getActivity().getIntent().getBundleExtra("paramBundleInDeco");
        if(extra != null) {
            savedInstanceState = extra;
            newCreated = false;
        }

        // Start tab on first creation: an explicit start type wins, then sketch input opens
        // transform, then collage mode opens the collage list, and otherwise filter. On restore,
        // the tab, crop rect and filter model come from the bundle.
        EditType defaultGnb = EditType.FILTER;
        if (newCreated) {
			if (editParam.startEditType != EditType.NONE) {
				defaultGnb = editParam.startEditType;
            } else if (editModel.getPhotoInputType() == PhotoInputType.SKETCH) {
                defaultGnb = EditType.TRANSFORM;
			} else if (editParam.getEditMode() == EditMode.COLLAGE) {
			    editModel.setPhotoInputType(PhotoInputType.COLLAGE);
				defaultGnb = EditType.COLLAGE_LIST;
			}
        } else {
            defaultGnb = (EditType) savedInstanceState.getSerializable(PARAM_CURRENT_GNB);
            RectF rect = savedInstanceState.getParcelable(KEY_CROPPED_IMAGE_RECT);
            editModel.setCroppedImageSize(rect);
            editModel.setEditType(defaultGnb);
            FilterModel filterModel = (FilterModel)savedInstanceState.getSerializable(PARAM_CURRENT_FILTER);
            editModel.setFilterModel(filterModel);
        }

        // Creates cropChannel before the controllers; onActivityResult, onSaveInstanceState and
        // onClickStampPhotoBtn use it.
        initCropChannel();

        // An image wider than 16:9 or taller than 9:16 forces the transform tab. A 4000x1500 image
        // has ratio 2.67 and switches; a 3000x4000 image has ratio 0.75 and does not.
        boolean autoCrop = updatePreviewSize();
        if(autoCrop) {
            defaultGnb = EditType.TRANSFORM;
        }

        // Views come before controllers because adjustImageViewSize fills previewWidth,
        // previewHeight and stagePhotoView, which initController passes to BrushCtrl and
        // StampCtrl.
        initViews();
        // The tab bar animates on a fresh start, or when auto-crop has changed the start tab.
        initGnbButtonsAndScroll(newCreated || autoCrop);
		
        initController(savedInstanceState);
        // The touch layout needs stampCtrl, gestureListener and the final fx2Ctrl, so it is set up
        // only after initController.
        decoMainLayout.init(stampCtrl, gestureListener, editLayoutHolder, fx2Ctrl);
        
        if (editParam.photoInputType != PhotoInputType.COLLAGE) {
            photoTransformer.setAutoCrop(autoCrop);
            photoTransformer.initPhotoViewMatrix(cropSourceImage);
            // When a new photo starts outside the transform tab, the model's crop rect is replaced
            // by the non-crop-mode rect derived from the current crop rect and the deco size.
            if (newCreated && defaultGnb != EditType.TRANSFORM) {
                RectF modelCroppedImageRect = CropViewMatrixHelper.getNoneCropModeRect(editModel.getCroppedImageRect(), editModel.getDecoAreaSize());
                editModel.setCroppedImageSize(modelCroppedImageRect);
            }

            setCropImage(cropSourceImage);
        } else {
            // A restored collage shows the collage list first; the saved tab is applied afterwards
            // by the changeUIByGnb call below.
            if(!newCreated) {
                editUIChanger.changeUIByGnb(EditType.COLLAGE_LIST);
            }
        }

        AspectRatio.computeAll(getActivity());
        delayActivityResult = 0;
        // Restore order is the tab bar scroll first, then the single-photo controllers (skipped
        // for collage), then the shared ones. A non-collage restore also sets a 1000 ms delay for
        // crop and frame results.
        if(!newCreated) {
            int scrollPosX = savedInstanceState.getInt(PARAM_GNB_SCROLL_POSITION_X, 0);
            gnbCtrl.moveToX(scrollPosX);

            if (editParam.photoInputType != PhotoInputType.COLLAGE) {
                filterCtrl.onRestoreState(savedInstanceState);
                photoTransformer.onRestoreInstanceState(savedInstanceState);
                frameCtrl.onRestoreState(savedInstanceState);
                fx2Ctrl.onRestoreState(savedInstanceState);
                delayActivityResult = 1000;
            }

            watermarkCtrl.onRestoreState(savedInstanceState);
            stampCtrl.onRestoreState(savedInstanceState);

            cropChannel.onRestoreState(savedInstanceState);
            editZoomBtnCtrl.onRestoreState(savedInstanceState);
            brushCtl.onRestoreState(savedInstanceState);
            collageCtl.onRestoreState(savedInstanceState);
        }
        editUIChanger.changeUIByGnb(defaultGnb);
        // Collage URIs are loaded on the next message, after the collage list UI is in place. Any
        // exception shows the cannot-load-from-file dialog instead.
        if (newCreated && defaultGnb == EditType.COLLAGE_LIST && editParam.collageUriList != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        collageCtl.initUriList(editParam.collageUriList);
                    } catch (Exception e) {
                        ((EditActivity)getActivity()).showErrorDialog(EditActivity.InitPhotoResultType.CANNOT_LOAD_FROM_FILE);
                    }
                }
            });
        }
    }

    public void changeBitmap(Bitmap newImage) {
        cropImage = newImage;
        // The preview size is recomputed from the new bitmap's width and height before the
        // transformer and transform controller receive it.
        EditPreviewSizeHelper.determinePreviewSize(getActivity(), editModel, newImage.getWidth(), newImage.getHeight());
        photoTransformer.changeImage(newImage);
        transformCtrl.changeBitmap(newImage);
    }
    
    /**
     * Returns whether the aspect ratio lies outside 9:16 to 16:9; for example 4000/2000 = 2.0
     * exceeds 1.7778 and returns true. With no source image, the size helper gets 0x0 and false is
     * returned.
     */
    private boolean updatePreviewSize() {
        boolean updated = false;
        int pic_width = 0;
        int pic_height = 0;
        
        if(cropSourceImage != null) {
            pic_width = cropSourceImage.getWidth();
            pic_height = cropSourceImage.getHeight();
            
            // 16:9 and 9:16
            float MAX = 1.7777778F;
            float MIN = 0.5625F;
            
            float ratio = (float)pic_width / (float) pic_height;
            if(ratio > MAX || ratio < MIN) {
                updated = true;
            }
        }
        
        EditPreviewSizeHelper.determinePreviewSize(getActivity(), editModel, pic_width, pic_height);
        return updated;
    }

    @Override
	public void onResume() {
		super.onResume();
        // After a failed load nothing is resumed, since the controllers were never built.
        if(!imageLoadFail) {
            container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(false, getActivity());
            filterCtrl.onResume();
            delayActivityResult = 0;
            bus.post(FragmentStatus.RESUME);
            isStartedStampDraw = false;
            // The small-image memory cache gets the device strategy's size for the resumed state;
            // onPause sets the paused size again.
            adjustMemoryCacheSize(DeviceStrategy.strategy.getDefaultImageMemoryCacheSize(true));
            editUIChanger.setNextBtnImgToSave(buildSaveBtnVisible());
            // Stamp results delivered before resume leave a reserved stamp that is placed here.
            // The check runs again after popResultIfNeeded, which can reserve another one.
            if (editModel.isStampReserved()) {
                addReservedStamp();
            }
    
            paused = false;
    
            transformCtrl.lazyInitTransformView();
    
            CameraImageCacheHelper.clearMemoryCacheAndTask(false);
            frameCtrl.onResume();
            brushCtl.onResume();
    
            editUIChanger.activateUiIfNecessary();
            gnbNewMarkUpdater.updateNewMarkAtOnResume();
            detailEditor.onResume();
            editZoomBtnCtrl.onResume();
    
            setOverlapBtnVisibility(true, false);
    
            // Consumes a pending shop selection: a stamp becomes a reserved stamp, and anything
            // else switches to the frame tab and applies the frame result.
            popResultIfNeeded();
            if (editModel.isStampReserved()) {
                addReservedStamp();
            }
            GlobalProfileHelper.INSTANCE.tock("ImageDecoActivity.onResume");
    
            // Runs on the first resume only: it notifies SaveTaskAdjuster and, in beauty mode,
            // starts the beauty flow.
            if(newCreated) {
                newCreated = false;
                SaveTaskAdjuster.INSTANCE.notifyEditReady(editParam);
                // Beauty mode opens the beauty retouch on the photo at once.
                if (editParam.getEditMode() == EditMode.BEAUTY) {
                    ((EditActivity) getActivity()).loadingAndBeauty();
                }
            }
    
            NStatHelper.sendLCS();
            // Paired with cancelBlock in onPause, so the transform block is held only while
            // resumed on that tab.
            if(editModel.getEditType() == EditType.TRANSFORM) {
                photoTransformer.resumeBlock();
            }
        }
	}

	@Override
    public void onPause() {
        super.onPause();
        if(!imageLoadFail) {
            if(editModel.getEditType() == EditType.TRANSFORM) {
                photoTransformer.cancelBlock();
            }
    
            bus.post(FragmentStatus.PAUSE);
            adjustMemoryCacheSize(DeviceStrategy.strategy.getDefaultImageMemoryCacheSize(false));
            editZoomBtnCtrl.onPause();
    
            // Background downloads stop on pause; a later onFrameDataLoaded starts a new task
            // because the field is null again.
            BackgroundScheduler.clear(backgroundDownloadTask);
            backgroundDownloadTask = null;
    
            detailEditor.onPause();
            
            paused = true;
        }
    }

    /**
     * Returns the uncropped source; cropImage holds the current cropped bitmap.
     */
    @Override
    public Bitmap getCropSourceImage() {
        return cropSourceImage;
    }

    @Override
    public Bitmap getCropImage() {
        return cropImage;
    }

    @Override
    public void setCropImage(Bitmap cropImage) {
        // The activity keeps its own reference as well; the null check skips it once the fragment
        // is detached.
        this.cropImage = cropImage;
        EditActivity activity = (EditActivity)getActivity();
        if (activity != null) {
            activity.setCropImage(cropImage);
        }
    }

    @Override
    public EditModel getEditModel() {
        return editModel;
    }

    @Override
    public GNBCtrl getGNBCtrl() {
        return gnbCtrl;
    }

    @Override
    public PhotoTransformer getPhotoTransformer() {
        return photoTransformer;
    }

    @Override
    public FrameCtrl getFrameCtrl() {
        return frameCtrl;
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
    public TooltipCtrlImpl getToolTipCtrl() {
        return tooltipCtrl;
    }

    @Override
    public Fx2Ctrl getFx2Ctrl() {
        return fx2Ctrl;
    }

    @Override
    public GnbNewMarkUpdater getGnbNewMarkUpdater() {
        return gnbNewMarkUpdater;
    }

    @Override
    public StampCtrl getStampCtrl() {
        return stampCtrl;
    }

    @Override
    public BrushCtrl getBrushController() {
        return brushCtl;
    }

    @Override
    public FilterCtrl getFilterCtrl() {
        return filterCtrl;
    }

    @Override
    public TransformCtrl getTransformCtrl() {
        return transformCtrl;
    }

    @Override
    public DetailEditor getDetailEditor() {
        return detailEditor;
    }

    @Override
    public TextColorCtrl getTextColorController() {
        return textColorCtl;
    }

    @Override
    public CollageCtrl getCollageController() {
        return collageCtl;
    }

    @Override
    public ScreenScaleUtil getScaleUtil() {
        return scaleUtil;
    }

    @Override
    public EditZoomBtnCtrl getEditZoomBtnCtrl() {
        return editZoomBtnCtrl;
    }

    @Override
    public EditUIChanger getEditUiChanger() {
        return editUIChanger;
    }

    @Override
    public Watermark.Ctrl getWatermarkCtrl() {
        return watermarkCtrl;
    }

    @Override
    public TouchInterceptableLayout getTouchInterceptableLayout() {
        return decoMainLayout;
    }

    @Override
    public OriginalImageCtrl getOriginalImageCtrl() {
        return originalImageCtrl;
    }

    //---------------------------------------------------------------------------------------------------------------------//
    //	Control
    //---------------------------------------------------------------------------------------------------------------------//
    @Override
    public void setSaveButtonEnable(boolean enable) {
        // Only blocks clicks on the next button; the button stays visible.
        nextBtn.setClickable(enable);
    }

    /**
     * Sets the hard cache capacity of the small image memory cacher bean to the given size.
     */
    void adjustMemoryCacheSize(int maxSize) {
        container.getBean("smallImageMemoryCacher", ImageMemoryCacherImpl.class).setHardCacheCapacity(maxSize);
    }
    private void popResultIfNeeded() {
        // The holder is popped, so each shop result is handled only once.
        ShopSelectionResultHolder.IntentHolder intentHolder = ShopSelectionResultHolder.INSTANCE.popIntentHolder();
        if (intentHolder != null) {
            if(ResourceType.STAMP.equals(intentHolder.resourceType)) {
                onStampResult(Activity.RESULT_OK, intentHolder.intent);
            } else {
                changeGnb(null, EditType.FRAME, null);
                frameCtrl.onFrameResult(Activity.RESULT_OK, intentHolder.intent);
            }
        }
    }

    /**
     * During a save, only the brush tool layout is toggled, plus the filter detail button in
     * beauty mode. Outside a save, both are toggled.
     */
    public void setOverlapBtnVisibility(boolean aVisibilityFlag, boolean isSave) {
        if (isSave) {
            if (editParam.getEditMode() == EditMode.BEAUTY) {
                filterCtrl.setDetailBtnVisibility(aVisibilityFlag);
            }
            brushCtl.setToolLayoutVisibility(aVisibilityFlag);
        } else {
            filterCtrl.setDetailBtnVisibility(aVisibilityFlag);
            brushCtl.setToolLayoutVisibility(aVisibilityFlag);
        }
    }

    /**
     * Entry used by the state listener, onResume and restoreGNB to decide whether the next button
     * shows as save.
     */
    public boolean buildSaveBtnVisible() {
        return computeSaveBtnVisible();
    }

    /**
     * Always false when the edit parameters forbid saving. It differs from isChanged by using the
     * collage and watermark user-modification checks.
     */
    public boolean isModifiedByUser() {
        if (editParam.ableToSaveImage) {
            return isModified();
        } else {
            return false;
        }
    }

    /**
     * Uses the same gate on ableToSaveImage as isModifiedByUser, but over isChanged.
     */
    private boolean computeSaveBtnVisible() {
        if (editParam.ableToSaveImage) {
            return isChanged();
        }

        return false;
    }

	private void applySkinFilterGNB() {
		// gnb icon 은 view 스킨을 적용
        StateListDrawable list = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, so the selected entry must
        // come before the empty catch-all set.
        list.addState(new int[] { android.R.attr.state_selected }, getResources().getDrawable(R.drawable.gnb_btn_02effect_on));
        list.addState(new int[] {}, StyleGuide.SIMPLE_FG.build(getResources().getDrawable(R.drawable.gnb_btn_02effect_off_skin_flat), Option.DEEPCOPY));
        ImageButton filterGNB = (ImageButton) findViewById(R.id.filter_btn); // flat
        filterGNB.setImageDrawable(list);
	}

	private void initViews() {
        // Applies the skin entries in items to this fragment's views.
        SkinBuilder themeBuilder = new SkinBuilder(this, items);
        themeBuilder.apply();
        applySkinFilterGNB();

        decoMainLayout = (TouchInterceptableLayout) findViewById(R.id.deco_main_layout);
		cropView = (CropView) findViewById(R.id.picture_cropview);
		curtainView = (CurtainView) findViewById(R.id.picture_curtain);
		stagePhotoView = (ImageView) findViewById(R.id.picture_image);
		stagePhotoView.setImageBitmap(cropSourceImage);
        decoDetailMenuLayout = findViewById(R.id.deco_detail_menu_layout);
        decoOverlayBtnLayout = findViewById(R.id.deco_overlay_btn_layout);

		// Must run after decoDetailMenuLayout and decoOverlayBtnLayout are found, since it sets
		// their layout params.
		adjustImageViewSize();

        nextBtn = findViewById(R.id.next_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNextBtn(v);
            }
        });
        nextBtn.requestFocus();
	}

	private void initGnbButtonsAndScroll(boolean useAnim) {
        // Builds the tab bar from the edit parameters and wires onGNBClickListener to its buttons.
        gnbCtrl = new GNBCtrl(this, editParam);
        gnbCtrl.initialize(onGNBClickListener, useAnim);
	}

	private void adjustImageViewSize() {
		Size decoAreaSize = editModel.getDecoAreaSize();
		// The four views get RelativeLayout params of the deco area size, for example 1080x1080.
		previewWidth = decoAreaSize.width;
		previewHeight = decoAreaSize.height;

        View imageParentView = findViewById(R.id.picture_image_parent);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(previewWidth, previewHeight);
        imageParentView.setLayoutParams(params);
        decoDetailMenuLayout.setLayoutParams(params);
        decoOverlayBtnLayout.setLayoutParams(params);
        View original = findViewById(R.id.original_layout_holder);
        original.setLayoutParams(params);
	}

	private void runBackgroundDownload() {
		// Ignored while a task exists. The task first downloads the selected stamp when in stamp
		// mode with a non-blank id, then all downloadable frames and stamps.
		if (backgroundDownloadTask == null) {
			backgroundDownloadTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
				@Override
				public boolean executeExceptionSafely() throws Exception {
					Stamp fs = stampCtrl.getSelectedStamp();
					if (stampCtrl.isStampMode() && fs != null && StringUtils.isNotBlank(fs.id)) {
						BackgroundScheduler.runBackgroundDownload(fs);
					}

					BackgroundScheduler.runBackgroundDownload(FrameShopHelper.getAllDownloadableFrameList(), StampShopHelper.getAllDownloadableStampList());

					return true;
				}

				@Override
				public void onResult(boolean success, Exception e) {
				}
			});
			// Runs on the cache executor; onResult is empty, so failures are not reported here.
			backgroundDownloadTask.executeOnExecutor(ThreadingPolicy.CACHE_EXECUTOR);
		}
	}

    public Bitmap getCollageOriginalImage() {
        // Renders the collage at 4:3: the width is maxEditSize and the height is three quarters of
        // it with integer division, so 2048 gives 2048x1536. A null bitmap shows an out-of-memory
        // toast, finishes the activity and still returns null.
        int maxEditSize = DeviceStrategy.strategy.getMaxEditSize();
        int w = maxEditSize;
        int h = w * 3 / 4;
        Bitmap bitmap = collageCtl.createCollageBitmap(w, h);
        if(bitmap == null) {
            CustomToastHelper.showWarn(getActivity(), R.string.exception_out_of_memory);
            getActivity().finish();
        }
        
        return bitmap;
    }

	private void addReservedStamp() {
		// Places the selected stamp at the deco area centre, for example (540, 960) for 1080x1920,
		// then clears the reservation so it is not added again.
		Size decoAreaSize = editModel.getDecoAreaSize();
	    Point center = new Point(decoAreaSize.width / 2, decoAreaSize.height / 2);
		stampCtrl.addStamp(center, false);
		editModel.setStampReserved(false);
	}

	private void initCropChannel() {
		AlbumToCropChannel.OnCropResultListener listener = new AlbumToCropChannel.OnCropResultListener() {
			@Override
			public void onResult(SafeBitmap safeBitmap, BorderResult borderResult) {
				// A missing result or a freed bitmap clears the stamp selection; in the freed case
				// the wrapper is released too.
				if (safeBitmap == null) {
					stampCtrl.selectStamp(null, EditType.STAMP, true);
				} else {
					Bitmap bitmap = safeBitmap.getBitmap();
					if(bitmap == null) {
						stampCtrl.selectStamp(null, EditType.STAMP, true);
						safeBitmap.release();
						return;
					}
					
					// On success, the bitmap is cached, wrapped as a stamp with the display scale
					// and bitmap size, saved to photo stamp history with a thumbnail, released,
					// and placed at the deco centre.
					editModel.setBorderLastEdit(borderResult.borderLastEdit);
                    MyStampHelper.addSafeBitmapToMemoryCache(safeBitmap);

                    Stamp stampItem = Stamp.valueOf(safeBitmap.uri, borderResult.getDisplayScale(), bitmap.getWidth(), bitmap.getHeight());
					stampCtrl.selectStamp(stampItem, EditType.STAMP, true);
					
					MyStampHelper.MyStampParam stampParam = new MyStampHelper.MyStampParam.Builder(HistoryType.MYSTAMP_PHOTO, safeBitmap.uri)
                                                    .setSafeBitmap(safeBitmap).setMakeThumb(true).setScale(borderResult.getDisplayScale()).build();
					MyStampHelper.save(stampParam);
					
					safeBitmap.release();
					addReservedStamp();
				}
			}

		};

		cropChannel = new AlbumToCropChannel(this, AlbumToCropChannel.StrategyType.PHOTO_STAMP, listener);
	}

	private void initController(Bundle savedInstanceState) {
        // Order matters. First come the tooltip and transformer, then the filter, frame, fx2 and
        // transform controllers by input type, then stamp, text, brush and collage. Next comes the
        // combiner, which takes them all, then scaleUtil, which needs the combiner and is handed
        // back to each controller. The gesture listener, detail editor and zoom control come last.
        tooltipCtrl = new TooltipCtrlImpl(getActivity(), decoMainLayout);
        gnbNewMarkUpdater = new GnbNewMarkUpdater(getActivity());
        photoTransformer = new PhotoTransformer(getActivity(), this);
        originalImageCtrl = new OriginalImageCtrl(this);
        watermarkCtrl = new Watermark.Ctrl(getActivity(), this, editListener);

        FilterOasisRenderer renderer = (FilterOasisRenderer) getActivity().findViewById(R.id.renderer);
        HandyFilter handyFilter = new HandyFilterImpl(renderer);

        // Collage input gets the Null filter, handler and frame variants, while fx2Ctrl and
        // transformCtrl keep their field defaults.
        if (editModel.getPhotoInputType() == PhotoInputType.COLLAGE) {
            filterCtrl = new NullFilterCtrlImpl();
            filterHandler = new NullFilterHandlerImpl();
            frameCtrl = new NullFrameCtrlImpl();
        } else {
            filterHandler = new FilterHandlerImpl(stagePhotoView, renderer, onStateChangedListener, getActivity(), editModel.getEditMode());
            filterHandler.init(cropSourceImage);

            fx2Ctrl = new Fx2CtrlImpl(getActivity(), this);
            filterCtrl = new FilterCtrlImpl(getActivity(), this, bus);
            filterCtrl.init(cropSourceImage);

            frameCtrl = new FrameCtrlImpl(getActivity(), this, editListener, onStateChangedListener, editModel, filterCtrl, editLayoutHolder, EditType.FRAME.nStatAreaCode, this);
            transformCtrl = new TransformCtrlImpl(getActivity(), this);
        }

        stampCtrl = new StampCtrl(getActivity(), this, editListener, onStateChangedListener, editModel, editLayoutHolder, tooltipCtrl, stagePhotoView);
        stampCtrl.setOnStampClickListener(onStampClickListener);

        textColorCtl = new TextColorCtrl(this, stampCtrl, editModel, onStateChangedListener);
        brushCtl = new BrushCtrl(this, editLayoutHolder, editModel, previewWidth, previewHeight, onStateChangedListener, tooltipCtrl, handyFilter,
                                editListener);

        if (editParam.getEditMode() == EditMode.COLLAGE) {
            // The collage controller is sized by the deco area height.
            int parentViewHeight = editModel.getDecoAreaSize().height;
            collageCtl = new CollageCtrlImpl(this, parentViewHeight, onStateChangedListener, editListener, tooltipCtrl, editParam.isCollageTestMode, editModel);
        } else {
            collageCtl = new NullCollageCtrlImpl();
        }

        int maxEditSize = DeviceStrategy.strategy.getMaxEditSize();
        // The pixel budget is the square of maxEditSize; for example 2048 gives 4,194,304.
        editModel.setOriginalImgPixelSize(maxEditSize * maxEditSize);
        combinePhotoUtil = new CombinePhotoUtil(filterCtrl, frameCtrl, stampCtrl, brushCtl, collageCtl, photoTransformer, editModel, filterHandler, watermarkCtrl);

        scaleUtil = new ScreenScaleUtil(this, editModel, combinePhotoUtil, new ScreenScaleChangedListener() {
            @Override
            public void onShowScaledCombineView(boolean show) {
                // While the scaled combined view shows, the curtain closes and the frame is
                // hidden; in collage mode the crop view is hidden too. Hiding the combined view
                // reverses all of this.
                if (show) {
                    curtainView.close();
                    frameCtrl.setFrameVisibility(View.GONE);
                } else {
                    curtainView.open();
                    frameCtrl.setFrameVisibility(View.VISIBLE);
                }

                if (editModel.getEditMode() == EditMode.COLLAGE) {
                    cropView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void onCurrentScaleMatrixChanged(Matrix m, float scale, boolean isScaleChanged, boolean isActionDown) {
                // Every matrix change goes to stamps, brush and collage; the zoom button is told
                // only when the scale value itself changed.
                stampCtrl.applyScale(m);
                brushCtl.zoomImmediatelyAll(m);
                if (isScaleChanged) {
                    editZoomBtnCtrl.onScaleChanged(scale, isActionDown);
                }

                collageCtl.applyScale(m);

                // In edit mode the original-image view follows the zoom. A non-identity matrix is
                // pre-scaled by the fit scale of the crop image into the stage view and shifted by
                // the margins times the zoom. A 2000x1500 crop in a 1000x750 view gives fit 0.5,
                // and at zoom 2 a left margin of 20 shifts by 40.
                if (editModel.getEditMode() == EditMode.EDIT) {
                    Matrix originalScaleMatrix = new Matrix(m);
                    if (!originalScaleMatrix.isIdentity()) {
                        Matrix fitMatrix = new Matrix();

                        RectF srcRect = new RectF(0, 0, getCropImage().getWidth(), getCropImage().getHeight());
                        RectF dstRect = new RectF(0, 0, stagePhotoView.getWidth(), stagePhotoView.getHeight());
                        fitMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.START);

                        float fitScale = CropUtils.getScale(fitMatrix);
                        originalScaleMatrix.preScale(fitScale, fitScale);
                        originalScaleMatrix.postTranslate(editModel.getLeftMargin() * scale, editModel.getTopMargin() * scale);
                    }

                    originalImageCtrl.setImageMatrix(originalScaleMatrix);
                }
            }

            @Override
            public void onResetScale() {
                // Puts every follower back to identity scale, shows the crop view again and
                // reports a scale of 1 to the zoom control.
                originalImageCtrl.setImageMatrix(new Matrix());

                cropView.setVisibility(View.VISIBLE);
                stampCtrl.resetScale();
                brushCtl.resetBrushViewMatrix();
                collageCtl.applyScale(new Matrix());
                editZoomBtnCtrl.onScaleChanged(1, true);
            }

            @Override
            public boolean isStampMode() {
                return stampCtrl.isStampMode();
            }
        });
        // Every controller shares this single scaleUtil.
        filterCtrl.setScaleUtil(scaleUtil);
        frameCtrl.setScaleUtil(scaleUtil);
        stampCtrl.setScaleUtil(scaleUtil);
        brushCtl.setScaleUtil(scaleUtil);
        watermarkCtrl.setScaleUtil(scaleUtil);
        transformCtrl.setScaleUtil(scaleUtil);

        // stampCtrl fills two constructor roles in the gesture listener.
        gestureListener = new EditGestureListener(getActivity(), stampCtrl, stampCtrl, editLayoutHolder, this);
        gestureListener.setFrameCtrl(frameCtrl);
        gestureListener.setWatermarkCtrl(watermarkCtrl);
        gestureListener.setFilterCtrl(filterCtrl);
        gestureListener.setFx2Ctrl(fx2Ctrl);

        filterCtrl.setDecoGestrueListener(gestureListener);

        // Touches on the deco main layout go to the gesture listener.
        editLayoutHolder.getParentLayout().setOnTouchListener(gestureListener);
        detailEditor = new DetailEditor(getActivity(), renderer, frameCtrl, stampCtrl, editModel, editLayoutHolder, onStateChangedListener, tooltipCtrl);

        // The detail editor is notified whenever a stamp is added.
        stampCtrl.setOnStampAddListener(detailEditor);

        editZoomBtnCtrl = new EditZoomBtnCtrl(getActivity(), this, scaleUtil);
        editUIChanger = new EditUIChanger(this, this, editListener);

        // Stamp mode starts off.
        stampCtrl.setStampMode(false);

        // When stamps become visible, the zoom buttons show too, unless the text color layout is
        // open, and the crop view is then raised.
        stampCtrl.setVisiblilityChangable(new VisiblilityChangable() {
            @Override
            public void show() {
                if (!editLayoutHolder.isTextColorChangeMode()) {
                    editZoomBtnCtrl.show();
                    cropView.bringToFront();
                }
            }

            @Override
            public void hide() {
                editZoomBtnCtrl.hide();

            }
        });
        brushCtl.setVisiblilityChangable(editZoomBtnCtrl);

        collageCtl.setGestureListener(gestureListener);
        // Collage restores from the saved state here, after receiving the gesture listener, stamp
        // controller and layout holder.
        collageCtl.initController(stampCtrl, editLayoutHolder, savedInstanceState);
	}

    private void runShopTabActivity(final int requestCode, final ShopTabParam param) {
        // Modes that need no preview transfer open the shop at once. Otherwise the current crop
        // image is saved as a filtered preview in a background task with a progress dialog. The
        // shop then opens in either case, with the saved flag set to the outcome.
        if (!editParam.getEditMode().needToTransferPreview()) {
            ShopTabActivity.startActivityForResult(this, requestCode, param);
            return;
        }

        // 프레임 미리보기 처리를 위해
        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(getActivity(), new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                HandyProfiler profiler = new HandyProfiler(LOG);
                try {
                    FrameShopPreviewHelper helper = new FrameShopPreviewHelper();
                    return helper.saveFilteredPhotoOnSync(getActivity(), getCropImage());
                } finally {
                    profiler.tockWithInfo("runShopTabActivity");
                }
            }

            @Override
            public void onResult(boolean success, Exception e) {
                if (e != null) {
                    LOG.error(e);
                }

                param.setSavedPreviewPhoto(success);
                ShopTabActivity.startActivityForResult(EditFragment.this, requestCode, param);
            }
        }, (SimpleProgressDialog.DialogPositionUpdatable) getActivity());

        task.executeOnMultiThreaded();
    }
	//---------------------------------------------------------------------------------------------------------------------//
	// Control OnClick
	//---------------------------------------------------------------------------------------------------------------------//

	private void changeGnb(View v, EditType editType, String nstatCode) {
        // A tab change is refused while the tapped view is not clickable, a change is in progress
        // or an animation runs. A null view skips the clickable test, as in popResultIfNeeded.
        // Zoom resets with animation before the UI switches.
        if ((v == null || v.isClickable()) && !editUIChanger.isChangingUIByGnb() && !AnimatingAwareHelper.isAnimating()) {
            stampCtrl.resetDeleteCount();
		    if (nstatCode != null) {
		        sendEvent(AREA_CODE_MNU, nstatCode);
		    }

		    scaleUtil.resetWithAnimation();
		    editUIChanger.changeUIByGnb(editType);
        }
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        // Returns early when the load failed, when the collage palette consumed the result, or
        // when there is no data. Every handler below can therefore read data without a null check.
        if(imageLoadFail || (collageCtl != null && collageCtl.onPaletteGalleryResult(requestCode, resultCode, data)) || data == null) {
            return;
        }

        final int newRequestCode;
        boolean selectedHistory = data.getBooleanExtra("selectedHistory", false);
        // A pick from history is handled as a stamp or frame shop result, whatever request code
        // started it.
        if(selectedHistory) {
            newRequestCode = EditConst.REQ_CODE_SELECT_STAMP_FRAME;
        } else {
            newRequestCode = requestCode;
        }

		// Crop channel results wait delayActivityResult milliseconds: 1000 after a non-collage
		// restore, otherwise 0.
		if (cropChannel != null && cropChannel.isAlbumCropRequest(newRequestCode)) {
			handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cropChannel.onActivityResult(newRequestCode, resultCode, data);
                }
			}, delayActivityResult);
		} else {
            // Other results run at once and reset the delay to 0.
            branchActivityResult(newRequestCode, resultCode, data);
            delayActivityResult = 0;
		}
	}

    private void branchActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
        case REQ_CODE_SELECT_BRUSH:
            onBrushResult(resultCode, data);
            break;

        case REQ_CODE_SELECT_FONT:
            onSelectFontResult(resultCode, data);
            break;

        case REQ_CODE_WRITE_TEXT:
            onWriteTextResult(resultCode, data);
            break;

        case REQ_CODE_COLLAGE_TAKE_PHOTO_FROM_CAMERA:
            collageCtl.onCameraActivityResult(resultCode, data);
            break;
                
        case REQ_CODE_COLLAGE_TAKE_PHOTO_FROM_ALBUM:
            collageCtl.onAlbumActivityResult(resultCode, data);
            break;
                
        case REQ_CODE_COLLAGE_TAKE_PHOTO_FROM_CROP:
            collageCtl.onCropActivityResult(resultCode, data);
            break;

        case EditConst.REQ_CODE_STAMP_DRAW:
            onStampDrawResult(resultCode, data);
            break;
            
        case EditConst.REQ_CODE_SELECT_STAMP_FRAME:
            // The last stamp and frame tabs are remembered whichever shop type returned.
            editUIChanger.setGnbBtnEnabled(true);
            String stampCategoryId = data.getStringExtra("lastSelectedStampCategoryId");
            String frameCategoryId = data.getStringExtra("lastSelectedFrameCategoryId");

            editModel.setLastSelectedStampTab(StampTabType.getTabTypeByCategoryId(stampCategoryId));
            editModel.setLastSelectedFrameTab(FrameTabType.getTabTypeByCategoryId(frameCategoryId));
            
            ShopType shopType = (ShopType) data.getSerializableExtra("shopType");
            // The shopType extra is required here; anything other than STAMP is handled as a
            // frame.
            if(shopType.equals(ShopType.STAMP)) {
               onStampResult(resultCode, data);
            } else {
                //프레임
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // On OK, zoom resets and the frame tab shows; the frame controller
                        // receives the result even when it was canceled.
                        if(resultCode == Activity.RESULT_OK) {
                            scaleUtil.reset();
                            editUIChanger.changeUIByGnb(EditType.FRAME);
                        }
                        frameCtrl.onFrameResult(resultCode, data);
                    }
                }, delayActivityResult);
            }
            break;
        }
    }

	private void onStampDrawResult(int resultCode, final Intent data) {
        // Tab buttons are re-enabled before the result code check, so a canceled draw unlocks them
        // too.
        editUIChanger.setGnbBtnEnabled(true);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        String uri = data.getStringExtra("resultPhotoUri");

        MyStampHelper.getBitmapAsync(getActivity(), uri, false, new MyStampHelper.OnMyStampBitmapLoadListener() {

            @Override
            public void onBitmapLoaded(SafeBitmap myStampBitmap) {
                if (myStampBitmap == null) {
                    return;
                }
                Bitmap bitmap = myStampBitmap.getBitmap();
                if (bitmap == null) {
                    return;
                }

                // The drawn stamp goes to the centre reported by the draw screen, or to the
                // preview centre when none is given, for example (540, 540) for 1080x1080.
                Point center = null;
                PointF centerF = data.getParcelableExtra("resultStampCenter");
                if (centerF == null) {
                    center = new Point(previewWidth / 2, previewHeight / 2);
                } else {
                    center = new Point((int) centerF.xPos, (int) centerF.yPos);
                }

                float scale = 1.0f;
                Stamp stampItem = Stamp.valueOf(myStampBitmap.uri, scale, myStampBitmap.getWidth(), myStampBitmap.getHeight());
                // Selected with the brush type, which onStampSelected maps to the stamp tab.
                stampCtrl.selectStamp(stampItem, EditType.BRUSH, true);
                stampCtrl.addStamp(center, false);
                
                myStampBitmap.release();
            }

            @Override
            public boolean isShowingProgress() {
                return true;
            }

        });
	}

    private void onStampResult(final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Ordinary stamps are reserved and placed by the reserved-stamp check in onResume;
            // photo stamps from history are loaded asynchronously first.
            editUIChanger.changeUIByGnb(EditType.STAMP);
            boolean isPhotoStamp = data.getBooleanExtra("selectedPhotoStamp", false);
            if (isPhotoStamp) {
                onPhotoStampFromHistory(data.getParcelableExtra("selectedStamp"));
            } else {
                Stamp stamp = data.getParcelableExtra("selectedStamp");
                stampCtrl.selectStamp(stamp, EditType.STAMP, true);
                editModel.setStampReserved(true);
            }
        }
    }

	private void onPhotoStampFromHistory(final Stamp resultSickerItem) {
		MyStampHelper.getBitmapAsync(getActivity(), resultSickerItem.id, false, new MyStampHelper.OnMyStampBitmapLoadListener() {

			@Override
			public void onBitmapLoaded(SafeBitmap myStampBitmap) {
				if (myStampBitmap == null) {
					return;
				}
                Bitmap bitmap = myStampBitmap.getBitmap();
                if (bitmap == null) {
                    return;
                }
                
                // The scale comes from the history entry and the size from the loaded bitmap.
                Stamp stampItem = Stamp.valueOf(myStampBitmap.uri, resultSickerItem.getRawScale(), bitmap.getWidth(), bitmap.getHeight());
			    //복원을 위한 gdid설정
			    stampItem.gdid = resultSickerItem.gdid;
				stampCtrl.selectStamp(stampItem, EditType.STAMP, true);
				
				myStampBitmap.release();
				// While paused, placement waits for onResume's reserved-stamp check; otherwise the
				// stamp is placed at once.
				if (paused) {
					editModel.setStampReserved(true);
				} else {
                    addReservedStamp();
                }
			}

			@Override
			public boolean isShowingProgress() {
				return true;
			}

		});
	}

	private void onBrushResult(final int resultCode, Intent data) {
        // The brush tab is remembered even when canceled. The effect and style image apply only on
        // OK, and an image id of 0 leaves the style button unchanged.
        BrushTabType brushTabType = (BrushTabType) data.getSerializableExtra("brushTapType");
        if(brushTabType != null) {
            brushCtl.setLastSelectedBrushTab(brushTabType);
        }
		if (resultCode == Activity.RESULT_OK) {
			BrushEffectInfo effectInfo = (BrushEffectInfo) data.getSerializableExtra("brushEffect");
			brushCtl.onSelectBrushEffect(effectInfo);
            int stampImageResId = data.getIntExtra("brushEffectImageId", 0);
            if(stampImageResId != 0) {
                brushCtl.setStyleBtnImageResource(stampImageResId);
                editUIChanger.checkBrushStyleBtnBlinkable();
            }
		}
	}

	private void onSelectFontResult(int resultCode, Intent data) {
        // Re-enables the tabs and remembers the text tab even when canceled. On OK, the focused
        // stamp gets the returned bitmap, text info and scale.
        editUIChanger.setGnbBtnEnabled(true);
        TextTabType textTabType = (TextTabType) data.getSerializableExtra("textTabType");
        if(textTabType != null) {
            editUIChanger.lastSelectedTextTab = textTabType;
        }
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		String bitmapUri = data.getStringExtra("bitmapUri");
        TextInfo textInfo = (TextInfo) data.getSerializableExtra("textInfo");
		float scale = data.getFloatExtra("stampScale", 1);

		stampCtrl.changeFocusedBitmap(textInfo, bitmapUri, scale);
		editZoomBtnCtrl.bringToFront();
	}

	private void onWriteTextResult(int resultCode, Intent data) {
		editUIChanger.setGnbBtnEnabled(true);
		TextTabType textTabType = (TextTabType) data.getSerializableExtra("textTabType");
        if(textTabType != null) {
            editUIChanger.lastSelectedTextTab = textTabType;
        }
        
		if (resultCode != Activity.RESULT_OK) {
			// A cancel unfocuses the stamp and closes the color picker if it is showing.
			stampCtrl.setFocusStamp(null);
			if(textColorCtl.isColorPickerShowing()) {
				textColorCtl.hideTextColorUI(false);
			}
			
			return;
		}

		final String bitmapUri = data.getStringExtra("bitmapUri");
		final float scale = data.getFloatExtra("stampScale", 1);
		final int width = data.getIntExtra("bitmapWidth", 0);
        final int height = data.getIntExtra("bitmapHeight", 0);
        final TextInfo textInfo = (TextInfo) data.getSerializableExtra("textInfo");
		// New text is placed at the preview centre. After loading, the color UI is shown even if
		// the bitmap failed to load.
		final Point coord = new Point(previewWidth / 2, previewHeight / 2);
		final TextInputActivity.TextResultType textResultTepe = (TextInputActivity.TextResultType)data.getSerializableExtra("paramTextResultType");

		MyStampHelper.getBitmapAsync(getActivity(), bitmapUri, false, new MyStampHelper.OnMyStampBitmapLoadListener() {

			@Override
			public void onBitmapLoaded(SafeBitmap myStampBitmap) {
				if (myStampBitmap != null) {
					Stamp stampItem = Stamp.valueOf(myStampBitmap.uri, scale, width, height);
					stampCtrl.selectStamp(stampItem, EditType.TEXT, true, textInfo);
					stampCtrl.addStamp(coord, false);
					myStampBitmap.release();
				}
				textColorCtl.showTextColorUI(false, textResultTepe);
				editZoomBtnCtrl.bringToFront();
			}

			@Override
			public boolean isShowingProgress() {
				return true;
			}

		});
	}

    private void setDeleteBtnPosition() {
        // Acts only in stamp mode with the stamp bottom layout present. x is the button's left
        // plus half its width; y adds the stage photo height, the layout top and half the button
        // height. Left 300, width 100, photo 1080, top 20 and height 80 give (350, 1140).
        if(stampCtrl.isStampMode() == false) {
            return;
        }

        View stampBottomLayout = findViewById(EditType.STAMP.viewId);
        if(stampBottomLayout == null) {
            return;
        }
        
        View btn = findViewById(R.id.stamp_delete_btn);
        int midX = btn.getLeft() + btn.getWidth() / 2;
        int midY = stagePhotoView.getHeight() + stampBottomLayout.getTop() + btn.getHeight() / 2;

        stampCtrl.setDelBtnPosition(midX, midY);
    }

    public void onClickDecoSelectBtn(View v) {
        // Resets the delete count, like the other stamp actions, then recomputes the delete button
        // position.
        stampCtrl.resetDeleteCount();
        editUIChanger.onClickDecoSelectBtn(v);
        setDeleteBtnPosition();
    }
    
    public void restoreGNB() {
        // Reapplies the current tab and refreshes the save button state.
        editUIChanger.changeUIByGnb(editModel.getEditType());
        editUIChanger.setNextBtnImgToSave(buildSaveBtnVisible());
    }
    
    public boolean onBackPressed() {
        // Returns false when the press was handled here and true when the caller may go on. It
        // counts as handled before setup, when a tooltip takes it, or during a crop animation.
        // After that, text color, brush, detail, filter, collage and fx2 each get a turn, and the
        // first to handle it ends the chain.
        if (photoTransformer == null || tooltipCtrl.onBackPressed() || photoTransformer.isCropAnimation()) {
            return false;
        }

        sendEvent(editModel.getEditType().nStatAreaCode, "backbutton");

        TextTabType lastSelectedTab = editUIChanger.getLastSelectedTextTab();
        int computedListHeight = EditListHelper.getComputedListHeight(getActivity());
        int left = editModel.getLeftMargin();
        int top = editModel.getTopMargin();
        // The left and top margins are repeated on the right and bottom to build the outer margin
        // rect.
        Rect outsizeMargin = new Rect(left, top, left, top);
        if (textColorCtl.onBackPressed(REQ_CODE_WRITE_TEXT, lastSelectedTab, computedListHeight, outsizeMargin)) {
            return false;
        }

        if (brushCtl.onBackPressed()) {
            return false;
        }

        if (detailEditor.onBackPressed()) {
            return false;
        }
        
        if (filterCtrl.onBackPressed()) {
            return false;
        }
        
        if (collageCtl.onBackPressed()) {
            return false;
        }

        if (fx2Ctrl.onBackPressed()) {
            return false;
        }

        return true;
    }

	@Override
	public void onDestroy() {
        // After a failed load, only the superclass cleanup runs.
        if(imageLoadFail) {
            super.onDestroy();
            return;
        }
        
        // Bitmaps and the stage view are released before super.onDestroy, and the remaining
        // controllers after it.
        cropSourceImage = null;
        cropImage = null;

        tooltipCtrl.hideAll();
        brushCtl.releaseBrushViewBitmap();
		filterCtrl.cleanUp();
        stagePhotoView.setImageBitmap(null);
        photoTransformer.onDestroy();
		super.onDestroy();

		filterHandler.cleanUp(true);
        collageCtl.cleanUp(true, false);
        frameCtrl.onDestroy();
		stampCtrl.onDestory();
		brushCtl.onDestory();
		detailEditor.cleanUp();
		gnbNewMarkUpdater.release();
	}

	public void onClickStampPhotoBtn(View v) {
        sendEvent(editModel.getEditType().nStatAreaCode, "photobutton");
		stampCtrl.resetDeleteCount();
        // Opens the gallery through cropChannel, so the pick returns through onActivityResult to
        // the listener set in initCropChannel.
        GalleryStarter starter = new GalleryStarter(getActivity(), cropChannel, editModel.getPhotoStampParam());
        starter.start(false);
	}
	
	public void onClickTextColorBtn(View v) {
        // A selected button means disabled and only shows a tooltip. Otherwise the tabs are locked
        // while the color UI is open, until a result re-enables them.
        if (v.isSelected()) {
            tooltipCtrl.checkTooltip(TooltipType.TOOLTIP_EDIT_TEXT_COLOR, v);
        } else {
            sendEvent(EditType.TEXT.nStatAreaCode, "colorbutton");
            editUIChanger.setGnbBtnEnabled(false);
            textColorCtl.showTextColorUI(true);
        }
	}

    public void onClickTextFontBtn(View v) {
        if (v.isSelected()) {
            tooltipCtrl.checkTooltip(TooltipType.TOOLTIP_EDIT_TEXT_FONT, v);
        } else {
            sendEvent(EditType.TEXT.nStatAreaCode, "fontbutton");
            // Opens font selection for the focused text stamp with the list height, pixel budget
            // and a margin rect; the result returns as REQ_CODE_SELECT_FONT.
            TextInfo textInfo = stampCtrl.getTextInfoFromFocusedStamp();
            int computedListHeight = EditListHelper.getComputedListHeight(getActivity());
            int left = editModel.getLeftMargin();
            int top = editModel.getTopMargin();
            Rect outSizeMargin = new Rect(left, top, left, top);
            TextTabActivity.startActivityForResult(this, REQ_CODE_SELECT_FONT, editParam.getEditMode(), editUIChanger.getLastSelectedTextTab(),
                    computedListHeight, editModel.getOriginalImgPixelSize(), textInfo, outSizeMargin);
        }
	}

	public void onClickStampDrawBtn(View v) {
		// Blocks double taps until onResume clears the flag.
		if (isStartedStampDraw) {
			return;
		}
		
		sendEvent(EditType.STAMP.nStatAreaCode, "paintbutton");
		
		isStartedStampDraw = true;
		setDeleteBtnPosition();
		
        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(getActivity(), new HandyAsyncCommandEx() {
            SafeBitmap combinePhotoImg;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                // Allocates an ARGB_8888 bitmap of the deco size in the background at 4 bytes per
                // pixel, so 1080x1080 needs 4,665,600 bytes. A failure returns false and shows the
                // out-of-memory toast.
                Size decoAreaSize = editModel.getDecoAreaSize();
                combinePhotoImg = CameraBitmapDecoder.createBitmap(decoAreaSize.width, decoAreaSize.height, Bitmap.Config.ARGB_8888,
                                                            "combinedPhotoURIForStampDraw", 0);
                if (SafeBitmap.getBitmapSafely(combinePhotoImg) == null) {
                    return false;
                }
                return true;
            }

            @Override
            public void onResult(boolean success, Exception e) {
                if (!success) {
                    CustomToastHelper.showWarn(getActivity(), getString(R.string.exception_out_of_memory));                            
                } else {
                    // Combines the stage view with the default background into the bitmap and
                    // stores it under one key in the big memory cache and the file cache. It then
                    // opens the draw screen with the preview size; the result returns as
                    // REQ_CODE_STAMP_DRAW.
                    combinePhotoUtil.combineImageWithBackground(stagePhotoView, combinePhotoImg.getBitmap(), 
                        new Size(stagePhotoView.getWidth(), stagePhotoView.getHeight()), SkinHelper.getDefaultImageBgColor(), editModel.getLeftMargin(), editModel.getTopMargin(), false, false);
                    
                    BeanContainer container = BeanContainerImpl.instance();
                    ImageMemoryCacherImpl bigImageMemoryCacher = (ImageMemoryCacherImpl) container.getBean("bigImageMemoryCacher", MemoryCacheHandler.class);
                    bigImageMemoryCacher.addSafeBitmapToCache("combinedPhotoURIForStampDraw", combinePhotoImg);
                    combinePhotoImg.release();

                    ImageFileCacherImpl fileImageCacher = (ImageFileCacherImpl) container.getBean("noResourceImageFileCacher", ImageFileCacher.class);
                    fileImageCacher.addBitmapToCache("combinedPhotoURIForStampDraw", combinePhotoImg.getBitmap());
                    stagePhotoView.invalidate();
                    StampDrawActivity.startActivityForResult(EditFragment.this, previewWidth, previewHeight, true, editParam.getEditMode());
                }
            }

        }, (SimpleProgressDialog.DialogPositionUpdatable) getActivity());
        
        task.executeOnMultiThreaded();
	}

	public void onClickStampUndoBtn(View v) {
        sendEvent(editModel.getEditType().nStatAreaCode, "undobutton");
		stampCtrl.resetDeleteCount();
		stampCtrl.undo();
	}

	public void onClickStampDeleteBtn(View v) {
        // Ignored while unclickable or during a manual mode animation. The controller's counter
        // decides whether this tap deletes one stamp or clears all, and resetDeleteCount elsewhere
        // starts the count over.
        if(v.isClickable() == false || stampCtrl.isManualModeAnimating()) {
            return;
        }

        sendEvent(editModel.getEditType().nStatAreaCode, "deletebutton");
        boolean deleteAll = stampCtrl.incrementAndGetClearAllState();
		if (deleteAll) {
			stampCtrl.clearAllStamp(v, true);
		} else {
			stampCtrl.onClickStampDeleteBtn();
		}
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Touches inside the stage view's drawing rect reset the delete count; returning false
        // means the event is never consumed.
        Rect rect = new Rect();
        stagePhotoView.getDrawingRect(rect);
        if (rect.contains((int) event.getX(), (int) event.getY())) {
            stampCtrl.resetDeleteCount();
        }

        return false;
    }

    public void sendNClick() {
        // Only the parts that each controller reports as edited are added to the statistics
        // builder.
        NStatSaveHelper.Builder builder = new NStatSaveHelper.Builder(NStatSaveHelper.Type.EDIT);
        if (filterCtrl.isEdited()) {
            builder.setFilter(editModel.getFilterModel().getNStatName());
        }
        if (frameCtrl.isEdited()) {
            builder.setFrame(frameCtrl.getSelectedFrame().getName());
        }
        if (stampCtrl.isEdited()) {
            builder.setStamp(stampCtrl.getStampCount());
            builder.setText(stampCtrl.getTextCount());
        }
        if (brushCtl.isEdited()) {
            builder.setBrush(true);
        }

        if (photoTransformer.isEdited()) {
            builder.setCrop(true);
        }

        // The source is "collage" in collage mode, "drawmode" for sketch input, and "normal"
        // otherwise.
        String editType = "normal"; // normal, collage, drawmode
        if (editModel.getEditMode() == EditMode.COLLAGE) {
            editType = "collage";
        } else {
            if (editModel.getPhotoInputType() == PhotoInputType.SKETCH) {
                editType = "drawmode";
            }
        }
        
        builder.setFrom(editType);
        builder.setWatermark(watermarkCtrl.getWatermarkType());

        boolean isBeauty = ((EditActivity)getActivity()).isChangeOriginal();
        builder.setBeauty(isBeauty);
        NStatHelper.sendEvent(editModel.getEditMode(), AREA_CODE_MNU, "savebutton", builder.build().getGdid());
    }

    @Override
    public Bitmap getCombineImage(Bitmap baseImg, EditActivity.CombineMode mode) {
        return combinePhotoUtil.combineImage(baseImg, mode);
    }

    public void onClickNextBtn(View v) {
        // A save starts only when the button is clickable, nothing animates, and the mode is
        // collage or the fragment is not paused. The button is then disabled until the
        // animation-error or permission paths re-enable it.
        if(v.isClickable()) {
            transformCtrl.hideRatioPopup();
            BackgroundScheduler.clear(backgroundDownloadTask);
            
            if (stampCtrl.isManualModeAnimating() == false && !AnimatingAwareHelper.isAnimating() && (editParam.getEditMode() == EditMode.COLLAGE || paused == false)) {
                nextBtn = v;
                nextBtn.setClickable(false);
                processNextBtnClickAction();
            }
        }
    }

    private void processNextBtnClickAction() {
        // An open filter manual layout or detail menu is closed with animation first, and the save
        // runs when it ends; an animation error re-enables the button instead.
        if (filterCtrl.isManualLayoutVisible()) {
            filterCtrl.closeManualEdit(new AnimationEndListener() {

                @Override
                public void onAnimationEnd() {
                    runSaveAction();
                }

                @Override
                public void onAnimationError() {
                    nextBtn.setClickable(true);
                }

            });
        } else if (detailEditor.isManualEditMenuVisible()) {
            detailEditor.closeManualEditMenu(true, true, new AnimationEndListener() {

                @Override
                public void onAnimationEnd() {
                    runSaveAction();
                }

                @Override
                public void onAnimationError() {
                    nextBtn.setClickable(true);
                }

            });
        } else {
            runSaveAction();
        }
    }

    private void runSaveAction() {
        // Without permission, a request is made, and onRequestPermissionsResult calls this method
        // again on grant.
        if(PermissionHelper.checkPermission(PermissionHelper.Entry.EDIT_SAVE, EditFragment.this)) {
            if(editModel.getEditType() == EditType.TRANSFORM) {
                // On the transform tab, a running crop animation is only canceled and saving
                // stops; otherwise crop mode is turned off first.
                if(photoTransformer.isCropAnimation()) {
                    photoTransformer.cancelCropAnimation();
                    return;
                }
                
                photoTransformer.setCropMode(false);
            }
            
            // Before the activity combines the image, frame history is saved, stamp focus is
            // cleared, overlap buttons are hidden and zoom is reset.
            frameCtrl.saveHistoryIfNessary(false);
            stampCtrl.setFocusStamp(null);
            setOverlapBtnVisibility(false, true);
            scaleUtil.reset();
    
            ((EditActivity) getActivity()).combineAndSaveImage();
        } 
    }

    public boolean isModified() {
        EditActivity activity = ((EditActivity)getActivity());
        boolean isBeauty = false;
        if (activity != null) {
            isBeauty = activity.isBeautyDecorated();
        }
        // Any controller change or a beauty decoration counts; a detached activity counts as no
        // beauty.
        return filterCtrl.isDecoChanged() || frameCtrl.isDecoChanged() || stampCtrl.isDecoChanged() || brushCtl.isDecoChanged() || collageCtl.isModifiedByUser()
                    || photoTransformer.isDecoChanged() || fx2Ctrl.isDecoChanged() || watermarkCtrl.isModifiedByUser() || isBeauty;
    }
    
    public boolean isChanged() {
        EditActivity activity = ((EditActivity)getActivity());
        boolean isBeauty = false;
        if (activity != null) {
            isBeauty = activity.isBeautyDecorated();
        }
        return filterCtrl.isDecoChanged() || frameCtrl.isDecoChanged() || stampCtrl.isDecoChanged() || brushCtl.isDecoChanged() || collageCtl.isDecoChanged()
                    || photoTransformer.isDecoChanged() || fx2Ctrl.isDecoChanged() || watermarkCtrl.isDecoChanged() || isBeauty;
    }

    public boolean isEdited() {
        // Visible stamps count as an edit even when nothing else changed.
        return !stampCtrl.isAllStampHidden() || frameCtrl.isEdited() || filterCtrl.isEdited() || brushCtl.isEdited() || collageCtl.isEdited()
                    || fx2Ctrl.isEdited() || photoTransformer.isEdited() || watermarkCtrl.isEdited();
    }

    /**
     * Asks each of the eight controllers to save its current state.
     */
    public void saveCurrentState() {
        filterCtrl.saveState();
        frameCtrl.saveState();
        stampCtrl.saveState();
        brushCtl.saveState();
        photoTransformer.saveState();
        collageCtl.saveState();
        fx2Ctrl.saveState();
        watermarkCtrl.saveState();
    }

    @Override
    public void sendEvent(String area, String item) {
        // Every event is tagged with the edit mode from editParam.
        NStatHelper.sendEvent(editParam.getEditMode(), area, item);
    }
    
    @Override
    public void sendEvent(String area, String item, String gdid) {
        NStatHelper.sendEvent(editParam.getEditMode(), area, item, gdid);
    }

    @Override
    public View findViewById(int id) {
        // Searches only inside rootView, so it is valid only after onCreateView.
        return rootView.findViewById(id);
    }

    //save instanceState
	private final String KEY_CROPPED_IMAGE_RECT = "EDIT.CROPPED.IMAGE.RECT";

	@Override
	public void onSaveInstanceState(Bundle outState) {
        // gnbCtrl is null when setup stopped early, and then nothing is written, not even the
        // superclass state. Otherwise the tab, scroll offset, filter and crop rect are written
        // first, then each controller adds its own keys.
        if(gnbCtrl != null) {
            outState.putSerializable(PARAM_CURRENT_GNB, editModel.getEditType());
            outState.putInt(PARAM_GNB_SCROLL_POSITION_X, gnbCtrl.getScrollPositionX());
            outState.putSerializable(PARAM_CURRENT_FILTER, editModel.getFilterModel());
    		outState.putParcelable(KEY_CROPPED_IMAGE_RECT, editModel.getCroppedImageRect());
    		
    		photoTransformer.onSaveInstanceState(outState);
    		fx2Ctrl.onSaveState(outState);
            filterCtrl.onSaveState(outState);
    		watermarkCtrl.onSaveState(outState);
    		frameCtrl.onSaveState(outState);
    		stampCtrl.onSaveState(outState);
            cropChannel.onSaveState(outState);
            editZoomBtnCtrl.onSaveState(outState);
            brushCtl.onSaveState(outState);
            collageCtl.onSaveState(outState);
    		super.onSaveInstanceState(outState);
        }
	}

    @Override
    public Bundle saveStateByConfigChanged() {
        // Returns, in a new bundle, the same state onSaveInstanceState writes; it stays empty when
        // setup stopped early.
        Bundle outState = new Bundle();
        onSaveInstanceState(outState);
        return outState;
    }

    @Override
    public void restoreStateByConfigChanged() {
    }

    public RectF getPreviewRect() {
        return editModel.getCroppedImageRect();
    }
    
    @Override
    public void onChangeCropArea() {
        // Drops the beauty model's stored face region whenever the crop area changes; skipped once
        // the fragment is detached.
        EditActivity activity = (EditActivity)getActivity();
        if(activity != null) {
            activity.getBeautyModel().faceRegion = null;
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key events go only to the filter controller; before it exists they are reported as not
        // handled.
        if (filterCtrl != null) {
            return filterCtrl.onKeyUp(keyCode, event);
        }
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (filterCtrl != null) {
            return filterCtrl.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the save permission is handled here: a grant reruns runSaveAction, while a denial
        // or the settings route re-enables the next button.
        if(requestCode == PermissionHelper.Entry.EDIT_SAVE.getRequestCode()) {
            PermissionHelper.PermissionResultHandler handler = new PermissionHelper.PermissionResultHandler(getActivity(), PermissionHelper.Entry.EDIT_SAVE, grantResults);
            handler.successAction(new Runnable() {
                @Override
                public void run() {
                    runSaveAction();
                }
            }).failedAction(new Runnable() {
                @Override
                public void run() {
                    nextBtn.setClickable(true);
                }
            }).settingAction(new Runnable() {
                @Override
                public void run() {
                    nextBtn.setClickable(true);
                }
            }).run();
        }
    }
}
