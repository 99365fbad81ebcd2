/*
 * Drives the photo editor's filter panel. It shows a horizontal list of filter thumbnails with a
 * favorites section, an opacity seek bar that slides in when the selected filter is tapped again,
 * and a brightness/contrast/saturation panel inflated on first use. Selecting, previewing or
 * adjusting a filter goes through changeFilter or the seek-bar listeners into the shared
 * FilterHandler, which calls back filterDone so thumbnails and the scaled preview refresh.
 * selectedFilterModel and listModel are the shared state, and listModel's selected position and
 * favorite id list have to move in step with every adapter notification. The list and floating
 * buttons are only wired by lazyInitListView, and thumbnails and filter callbacks do nothing until
 * init has received the bitmap.
 */
package jp.quatenex.linecamera.android.edit.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.otto.Bus;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.utils.helper.EndAnimationListener;
import jp.quatenex.common.android.utils.helper.EndAnimatorListener;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.etc.RectFocusView;
import jp.quatenex.linecamera.android.common.attribute.EditCtrlHolder;
import jp.quatenex.linecamera.android.common.exception.SaveException;
import jp.quatenex.linecamera.android.common.helper.AlphaAnimatorHelper;
import jp.quatenex.linecamera.android.common.helper.AnimationHelper;
import jp.quatenex.linecamera.android.common.helper.EventDisabler;
import jp.quatenex.linecamera.android.common.helper.NewMarkHelper;
import jp.quatenex.linecamera.android.common.helper.PopupSeekBarHelper;
import jp.quatenex.linecamera.android.common.listener.RecyclerItemClickListener;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.FilterPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.TooltipPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.tooltip.SimpleTooltipCtrl;
import jp.quatenex.linecamera.android.common.tooltip.SmartTooltipType;
import jp.quatenex.linecamera.android.common.tooltip.TooltipCtrl;
import jp.quatenex.linecamera.android.common.widget.PopupSeekBar;
import jp.quatenex.linecamera.android.edit.filter.FilterHandler;
import jp.quatenex.linecamera.android.edit.filter.FilterHandlerImpl;
import jp.quatenex.linecamera.android.edit.filter.FilterListAdapter;
import jp.quatenex.linecamera.android.edit.filter.FilterListModel;
import jp.quatenex.linecamera.android.edit.filter.FilterListTouchHelper;
import jp.quatenex.linecamera.android.edit.filter.FilterModel;
import jp.quatenex.linecamera.android.edit.filter.FilterOpacity;
import jp.quatenex.linecamera.android.edit.filter.FilterParamAware;
import jp.quatenex.linecamera.android.edit.filter.FilterThumbViewHolder;
import jp.quatenex.linecamera.android.edit.filter.FilterTypeHolder;
import jp.quatenex.linecamera.android.edit.filter.HandyFilter;
import jp.quatenex.linecamera.android.edit.filter.HandyFilterImpl;
import jp.quatenex.linecamera.android.edit.filter.ThumbnailMaker;
import jp.quatenex.linecamera.android.edit.fx.Fx2Ctrl;
import jp.quatenex.linecamera.android.edit.listener.AnimationEndListener;
import jp.quatenex.linecamera.android.edit.listener.OnStateChangedListener;
import jp.quatenex.linecamera.android.edit.listener.OnThumbnailListener;
import jp.quatenex.linecamera.android.edit.model.AspectRatio;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;
import jp.quatenex.linecamera.android.edit.stamp.EditGestureListener;
import jp.quatenex.linecamera.android.shooting.controller.SwipeGestureDetector;

/**
 * 필터에 관한 처리를 담당한다.
 */
@SuppressLint("InflateParams")
public class FilterCtrlImpl implements CancelledAware, RecyclerItemClickListener.OnItemClickListener, FilterCtrl,
        FilterHandlerImpl.FilterCallback, FilterParamAware, OnThumbnailListener {

    /**
     * Bundle key for the selected thumbnail, written by onSaveState only in frame edit mode and
     * read back by onRestoreState into restoredframeThumb.
     */
    private static final String PARAM_FILTER_THUMB = "FILTER_CONTROLLER.PARAM_FILTER_THUMB";

    /**
     * Bundle key under which selectedFilterModel is serialized, so the same filter is reselected
     * after the activity is recreated.
     */
    private static final String PARAM_SELECTED_FILTER = "FILTER_CONTROLLER.PARAM_SELECTED_FILTER";

    /**
     * 스마트 툴팁 보여지기 전 대기 시간.
     */
    private static final int DELAY_TO_SHOW_DETAIL_SMART_TOOLTIP = 300;

    /**
     * Debug logger, used only when AppConfig reports a debug build.
     */
    private static final LogObject LOG = new LogObject("njapp");

    /**
     * 자동 변경 모드 사용하기.
     */
    public static boolean autoChangeMode = false;

    /**
     * Milliseconds between automatic filter steps when autoChangeMode is on; also the delay before
     * the first step after a tap.
     */
    static final int AUTO_CHANGE_DELAY = 300;

    /**
     * Bundle key for prevHolder, the snapshot that isDecoChanged compares against.
     */
    private static final String PARAM_PREV_FILTER = "paramPrevFilter";

    /**
     * Bundle key for lastManualModeLayoutVisibility, so the manual panel can be shown again after
     * restore.
     */
    private static final String PARAM_SHOW_DETAIL = "lastManualModeLayoutVisibility";

    /**
     * Milliseconds used for the animated slide of the opacity bar in applyOpacityMode; a
     * non-animated call uses 0 instead.
     */
    private static final int ANIM_DURATION = 200;

    /**
     * 밝기, 대비, 채도 시크바의 중앙값.
     */
    private static final int RANGE_POSITIVE = 100;

    /**
     * Told whenever the user switches back to the original filter, so the owner can re-evaluate
     * its edited state.
     */
    private final OnStateChangedListener onStateChangedListener;

    /**
     * Thumbnail index passed to ThumbnailMaker.updateThumbnail when thumbnails are rebuilt;
     * nothing in this class assigns it, so it stays 0 unless set from outside.
     */
    public int firstVisibleItem;

    /**
     * Copy of the selected filter's parameters taken at saveState; isDecoChanged reports a change
     * whenever the live holder differs from it.
     */
    private FilterTypeHolder prevHolder;

    private RecyclerView listView;

    /**
     * Scrolls the list so a given position is brought into view; also answers whether a position
     * is already visible, which onClickFavorite relies on.
     */
    private RecyclerViewScrollCtrl focusCtrl;

    private LinearLayoutManager layoutManager;

    /**
     * Shows or hides the left and right scroll buttons and the favorite fast-scroll button as the
     * list scrolls.
     */
    private RecyclerViewFastScrollCtrl fastScrollController;

    private FilterListAdapter adapter;

    private FilterHandler filterHandler;

    /**
     * Builds filtered thumbnails from the current bitmap; it is given this object both as the
     * cancellation check (cancelled returns true until init) and as the thumbnail-completed
     * listener.
     */
    private final ThumbnailMaker thumbnailMaker;

    private EditModel editModel;

    /**
     * After rotatiom, restored bitmap.
     */
    private Bitmap restoredframeThumb;

    /**
     * Set once by init. While false, filterDone, getSelectedThumbnail and
     * updateThumbnailIfNecessary do nothing, and cancelled tells ThumbnailMaker to stop.
     */
    private boolean bitmapInited;

    private ScreenScaleUtil scaleUtil;

    /**
     * Detail mode layout visibility.
     */
    private boolean lastManualModeLayoutVisibility;

    /**
     * Created once by checkDetailSmartTooltip and reposted on every filter change, so only the
     * last change within the delay shows the tooltip.
     */
    private Runnable filterDetailSmartTooltipRunnable = null;

    private ImageButton detailBtn;

    /**
     * 수동 편집(밝기, 대비, 채도) 레이아웃.
     */
    public View manualModeLayout;

    /**
     * Latest task posted by setDetailBtnVisibility; onDeactivated removes it so a pending
     * visibility change cannot fire after the panel is left.
     */
    private Runnable detailBtnVisibleChangeTask;

    private TooltipCtrl tooltipCtrl;

    private EditGestureListener gestureListener;

    /**
     * Guards lazyInitListView so views and listeners are wired exactly once; onActivated,
     * onDeactivated and onResume skip their work until it is set.
     */
    private boolean lazyInited;

    private final EditCtrlHolder editCtrlHolder;

    private Handler handler = new Handler();

    private Activity owner;

    private final Fx2Ctrl fx2Ctrl;

    /**
     * Raised by updateManualModeUI while it moves the three seek bars by code, so the change
     * listener does not send those values back to FilterHandler.
     */
    private boolean isUpdatingOnUI;

    /**
     * 원본 필터를 보여주는 컨트롤러
     */
    private final OriginalImageCtrl originalImageCtrl;

    /**
     * GNB의 new 사용시
     */
    private final NewMarkHelper newMarkHelper;

    /**
     * Thumbnail view that the one-time intro animation enlarges and shrinks.
     */
    private View introAnimationTarget;

    private ImageButton randomBtn;

    private ImageButton favoriteBtn;

    private ImageButton favoriteFastScroll;

    private SimpleTooltipCtrl simpleTooltipCtrl;

    /**
     * Favorite-row view enlarged by a long press; the list's ACTION_UP handler restores its scale
     * and clears it.
     */
    private View longClickedView;

    /**
     * Filter being previewed by a long press; non-null only between the long press and the
     * following ACTION_UP.
     */
    private FilterModel longClickedFilterModel;

    /**
     * The three manual adjustments, each tied to its seek bar id; the ordinal is also the slot in
     * paramSeekBars.
     */
    private enum BCS {
        BRI(R.id.brighteness_seekbar), CON(R.id.contrast_seekbar), SAT(R.id.saturation_seekbar);

        int resourceId;

        BCS(int resourceId) {
            this.resourceId = resourceId;
        }
    }

    /**
     * Filled by initManualModeLayout; before the manual panel has been inflated every slot is
     * null.
     */
    private PopupSeekBar[] paramSeekBars = new PopupSeekBar[BCS.values().length];

    public View bcsLayout;

    private ImageButton manualCloseBtn;

    /**
     * Makes initManualModeLayout inflate the ViewStub only once, since a ViewStub can be inflated
     * a single time.
     */
    private boolean isManulalModeInited = false;

    /**
     * Built without a saved bundle at first; onRestoreState replaces it with one rebuilt from the
     * saved state.
     */
    private FilterListModel listModel = FilterListModel.build(null, FilterListModel.class);

    /**
     * Filter the user has committed to. Long-press previews do not change it, so releasing the
     * press can reapply it.
     */
    private FilterModel selectedFilterModel = FilterModel.ORIGINAL;

    /**
     * 인트로 애니메이션 중 오동작 방지.
     */
    private EventDisabler eventDisabler;

    /**
     * Container holding the opacity bar; applyOpacityMode slides it up to 0 or down by
     * FILTER_OPACITY_HEIGHT.
     */
    private View overlayBtns;

    private PopupSeekBar opacitySeekbar;

    /**
     * Debug cycle that selects the next filter and reposts itself, restricted to the last five
     * positions. With 20 items, selected 17 becomes 18, while selected 19 wraps to 0 and is then
     * raised to 15.
     */
    private Runnable autoChange = new Runnable() {
        @Override
        public void run() {
            int pos = listModel.getSelectedPosition();
            // % 만큼 순회
            int length = listModel.getListSize();
            pos = (pos + 1) % length;
            // Any position before the last five is lifted to the first of those five, so the cycle
            // never leaves the end of the list.
            if (pos < listModel.getListSize() - 5) {
                pos = listModel.getListSize() - 5;
            }
            selectFilterAtPosition(pos);
            // Reposting on the list view means removeCallbacks on that same view in onItemClick
            // can stop or restart the cycle.
            listView.postDelayed(this, AUTO_CHANGE_DELAY);
        }
    };

    private NewMarkHelper.OnNewMarkUpdated onNewMarkLoadListener = new NewMarkHelper.OnNewMarkUpdated() {

        @Override
        public void onNewMarkUpdated() {
            // New marks changed, so every thumbnail is rebound to redraw its badge; refreshAdapter
            // does nothing before the adapter exists.
            refreshAdapter();
        }
    };

    /**
     * Shared by the brightness, contrast and saturation bars. Any one of them moving sends all
     * three current values, so the handler always gets a complete set.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new PopupSeekBar.OnPopupSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!isUpdatingOnUI) {
                // Seek bars run 0 to 200 with 100 as neutral, so subtracting RANGE_POSITIVE gives
                // a signed value: progress 130 sends +30, progress 40 sends -60.
                filterHandler.adjustBCS(selectedFilterModel, //
                        paramSeekBars[BCS.BRI.ordinal()].getEffectiveProgress() - RANGE_POSITIVE, //
                        paramSeekBars[BCS.CON.ordinal()].getEffectiveProgress() - RANGE_POSITIVE, //
                        paramSeekBars[BCS.SAT.ordinal()].getEffectiveProgress() - RANGE_POSITIVE, //
                        FilterCtrlImpl.this);

                // Refreshes the selected state of the detail and close buttons, which shows
                // whether any adjustment is now applied.
                updateManualEditIcon();
            }
        }

        @Override
        public void onUpdateView(View v, PopupSeekBar seekBar) {
            TextView tv = (TextView) v;
            // The popup label shows the same signed value sent to the handler, e.g. 100 is shown
            // as 0.
            tv.setText(Integer.toString(seekBar.getEffectiveProgress() - RANGE_POSITIVE));
        }

        @Override
        public View onCreateView(Context context) {
            return PopupSeekBarHelper.inflatePopupLayout(context);
        }
    };

    /**
     * Reads every collaborator from the holder before building ThumbnailMaker, which needs
     * filterHandler. Then it wires the detail button and the opacity bar, and takes the first
     * parameter snapshot while selectedFilterModel is still ORIGINAL.
     */
    public FilterCtrlImpl(Activity owner, final EditCtrlHolder editCtrlHolder, final Bus bus) {
        this.owner = owner;
        this.editCtrlHolder = editCtrlHolder;
        this.editModel = editCtrlHolder.getEditModel();
        this.filterHandler = editCtrlHolder.getFilterHandler();
        this.tooltipCtrl = editCtrlHolder.getToolTipCtrl();
        this.fx2Ctrl = editCtrlHolder.getFx2Ctrl();
        this.thumbnailMaker = new ThumbnailMaker(owner, this, filterHandler, this, bus);
        this.onStateChangedListener = editCtrlHolder.getOnStateChangedListener();
        this.originalImageCtrl = editCtrlHolder.getOriginalImageCtrl();
        this.simpleTooltipCtrl = editCtrlHolder.getToolTipCtrl().simpleCtrl;
        this.eventDisabler = new EventDisabler(owner);

        newMarkHelper = NewMarkHelper.instance();
        // Must come before anything that calls setFloatingBtnVisibility, which shows or hides
        // detailBtn.
        initButtons();
        // Relies on popupListener already being assigned; Java runs field initializers before the
        // constructor body, so it is.
        initOpacityLayout();
        saveState();
    }

    @Override
    public void init(Bitmap bitmap) {
        // Only the first bitmap is taken here; later image changes go through
        // updateThumbnailIfNecessary instead.
        if (bitmapInited == false) {
            bitmapInited = true;
            if (AppConfig.isDebug()) {
                LOG.debug("FilterControllerImpl.init");
            }
            initGnbNewMark();
            // Registering the new-mark listener first means badge updates that arrive while
            // thumbnails are built still refresh the list.
            thumbnailMaker.changeBitmap(bitmap);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void lazyInitListView() {
        // Wires the filter list and its floating buttons on first use only. The first onActivated,
        // onDeactivated and onResume calls are no-ops until this has run.
        if (lazyInited == false) {
            lazyInited = true;
            randomBtn = (ImageButton) findViewById(R.id.filter_random_btn);
            randomBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reapplies the already selected filter. Because the filter is unchanged,
                    // changeFilter passes sameType as true, which asks the handler for a new
                    // random variant.
                    int position = listModel.getSelectedPosition();
                    // Rebinds the selected thumbnail so it shows the newly randomized result.
                    adapter.notifyItemChanged(position);
                    changeFilter(listModel.positionToFilterItem(position).filter);
                }
            });
            ResType.IMAGE.apply(randomBtn, Option.DEEPCOPY, new StyleGuide[] { StyleGuide.BG01_01_90,
                    StyleGuide.LINE01_01, StyleGuide.SELECTABLE_FG });

            favoriteBtn = (ImageButton) findViewById(R.id.filter_favorite_btn);
            favoriteBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onClickFavorite();
                }
            });
            ResType.IMAGE.apply(favoriteBtn, Option.DEEPCOPY, new StyleGuide[] { StyleGuide.BG01_01_90,
                    StyleGuide.LINE01_01, StyleGuide.P1_01 });

            // Syncs the selected filter with the edit model before the adapter is built, since the
            // model may already hold a filter restored or chosen elsewhere.
            selectedFilterModel = editModel.getFilterModel();

            listView = (RecyclerView) findViewById(R.id.filter_list);
            ImageButton scrollLeft = (ImageButton) findViewById(R.id.filter_scroll_left);
            ImageButton scrollRight = (ImageButton) findViewById(R.id.filter_scroll_right);
            favoriteFastScroll = (ImageButton) findViewById(R.id.filter_scroll_favorite);
            favoriteFastScroll.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Position 0 is the start of the list, where the favorites section begins.
                    listView.smoothScrollToPosition(0);
                }
            });

            ResType.IMAGE.apply(scrollLeft, StyleGuide.FG02_01);
            ResType.IMAGE.apply(scrollRight, StyleGuide.FG02_01);
            ResType.IMAGE.apply(favoriteFastScroll, Option.DEEPCOPY, new StyleGuide[] { StyleGuide.BG01_01 });

            adapter = new FilterListAdapter(listModel, thumbnailMaker);
            listView.setAdapter(adapter);
            listView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // 왼쪽, 오른쪽 4dp 씩 총 8dp 공백주기
                    outRect.left = GraphicUtils.dipsToPixels(4f);
                    outRect.right = GraphicUtils.dipsToPixels(4f);
                }
            });

            ((SimpleItemAnimator) listView.getItemAnimator()).setSupportsChangeAnimations(false);
            layoutManager = new LinearLayoutManager(owner, LinearLayoutManager.HORIZONTAL, false);
            listView.setLayoutManager(layoutManager);
            focusCtrl = new RecyclerViewScrollCtrl(listView);

            // Taps and long presses on list items go to onItemClick and onItemLongClick.
            RecyclerItemClickListener itemClickListener = new RecyclerItemClickListener(owner, listView, this);
            listView.addOnItemTouchListener(itemClickListener);

            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_UP is handled, where it ends a long press. A filter preview is
                    // undone by reapplying selectedFilterModel, or the original-image overlay is
                    // hidden if the press had shown it.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        if (longClickedFilterModel != null) {
                            if (originalImageCtrl.isVisible()) {
                                originalImageCtrl.hide();
                            } else {
                                // 누르고 있다가 원위치가 되면 선택된 필터 다시 셋팅
                                reserveFilter(selectedFilterModel, false);
                                simpleTooltipCtrl.hide();
                            }
                            setLongClickedFilterModel(null);
                        }
                        // A long-pressed favorite row was enlarged to 1.1 and is put back to
                        // normal size here.
                        if (longClickedView != null) {
                            longClickedView.setScaleX(1f);
                            longClickedView.setScaleY(1f);
                            setLongClickedView(null);
                        }
                        break;
                    }

                    // Returning false leaves the event to the RecyclerView and its item-touch
                    // listeners, so scrolling and drag still work.
                    return false;
                }
            });

            fastScrollController = new RecyclerViewFastScrollCtrl(listView, scrollLeft, scrollRight);

            listView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    fastScrollController.onScrollStateChanged(newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    fastScrollController.onScroll();
                }
            });

            // Lets the user drag items to reorder them; the callback works on the same listModel
            // and adapter.
            ItemTouchHelper.Callback callback = new FilterListTouchHelper(listModel, adapter);

            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(listView);

            focusView = (RectFocusView) findViewById(R.id.edit_filter_intro_focus_view);

        }
    }

    /**
     * While a long-pressed view is held, the favorite button's container is faded out; clearing it
     * with null fades the container back in.
     */
    public void setLongClickedView(View longClickedView) {
        this.longClickedView = longClickedView;
        AlphaAnimatorHelper.show((View) favoriteBtn.getParent(), longClickedView == null, true);
    }

    /**
     * Same fade rule as setLongClickedView, keyed on the previewed filter: the container is hidden
     * while a preview is active.
     */
    public void setLongClickedFilterModel(FilterModel longClickedFilterModel) {
        this.longClickedFilterModel = longClickedFilterModel;
        AlphaAnimatorHelper.show((View) favoriteBtn.getParent(), longClickedFilterModel == null, true);
    }

    private void applyOpacityMode(boolean aniamtion) {
        // The opacity bar is shown only when opacity mode is on and the current filter is not the
        // original one, so the original filter never offers opacity.
        boolean mode = listModel.getCurrentFilter().isNotOriginal() && listModel.getOpacityMode();
        Animator animator = ObjectAnimator.ofFloat(overlayBtns, "translationY", //
                mode ? 0 : FilterListModel.FILTER_OPACITY_HEIGHT);
        // A duration of 0 still runs the animator, so the bar snaps straight to its target
        // position.
        animator.setDuration(aniamtion ? ANIM_DURATION : 0);

        if (mode) {
            // Sets the bar's value before it slides in; the popup is shown only after the slide
            // ends, so it is placed at the bar's final position.
            updateOpacity();
            animator.addListener(new EndAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    updateOpacity(true);
                }
            });
        } else {
            // When hiding, the popup goes at once so it is not left floating over the bar as it
            // slides away.
            opacitySeekbar.hidePopupImmediately();
        }

        animator.start();
    }

    public void updateRandomBtn() {
        updateRandomBtn(listModel.positionToFilterItem(listModel.getSelectedPosition()));
    }

    public void updateRandomBtn(FilterListModel.FilterItem item) {
        // The random button appears only in filter edit mode and only when the given item's filter
        // is a random one.
        randomBtn.setVisibility(editModel.getEditType() == EditType.FILTER && item.filter.isRandom() ? View.VISIBLE
                : View.GONE);
    }

    public void updateFavoriteBtn() {
        updateFavoriteBtn(listModel.positionToFilterItem(listModel.getSelectedPosition()));
    }

    public void updateFavoriteBtn(FilterListModel.FilterItem item) {
        favoriteBtn.setSelected(item.favorite);
        // The favorite button is hidden for the original filter, outside filter edit mode, and
        // while the manual panel was last opened.
        favoriteBtn.setVisibility(editModel.getEditType() == EditType.FILTER && item.filter.isNotOriginal()
                && !lastManualModeLayoutVisibility ? View.VISIBLE : View.GONE);
    }

    private Runnable favoriteRunnable;

    private RectFocusView focusView;

    /**
     * Toggles the favorite flag of the selected filter. If its thumbnail is off screen, the list
     * first scrolls to it and the toggle runs 500 ms later, so the favorite animation has a view
     * holder to run on.
     */
    private void onClickFavorite() {
        if (favoriteRunnable == null) {
            favoriteRunnable = new Runnable() {

                @Override
                public void run() {
                    setFavorite(listModel.getSelectedPosition());
                }
            };
        }
        // Cancels a toggle still pending from an earlier tap, so repeated taps while scrolling
        // cause only one toggle.
        handler.removeCallbacks(favoriteRunnable);
        if (focusCtrl.isVisibleItemPosition(listModel.getSelectedPosition())) {
            setFavorite(listModel.getSelectedPosition());
        } else {
            focusCtrl.focusItem(listModel.getSelectedPosition());
            handler.postDelayed(favoriteRunnable, 500);
        }
    }

    /**
     * The original filter and empty positions cannot be favorited. Order matters: the selection is
     * moved to match the inserted or removed favorite rows before the animation looks up
     * positions, and only then is the list model saved.
     */
    private void setFavorite(int position) {
        FilterListModel.FilterItem item = listModel.positionToFilterItem(position);
        if (item == null || item.filter == FilterModel.ORIGINAL) {
            return;
        }

        item.favorite = !item.favorite;
        NStatHelper.sendEvent(editModel.getEditMode(), "cmr_ffv", item.favorite ? "on" : "off", item.filter
                .getNStatName());

        // Must run before the position lookups below, which use the updated favorite list and
        // selected position.
        updateSelectedPositionByItem(item);
        // An item inside the favorites section is animated at its own row; an item in the main
        // list is animated at the selected position.
        if (item.favoriteArea) {
            favoriteAniamtion(listModel.filterItemToPosition(item), item.favorite);
        } else {
            favoriteAniamtion(listModel.getSelectedPosition(), item.favorite);
        }

        listModel.sync();

        setFloatingBtnVisibility(true);

        // When a favorite is added while the list is scrolled away from its start, the fast-scroll
        // button is flashed so the user can jump back to the favorites.
        if (item.favorite && layoutManager.findFirstCompletelyVisibleItemPosition() > 0) {
            favoriteFastScroll.clearAnimation();
            fastScrollController.showForWhile(favoriteFastScroll);
        }

        opacitySeekbar.hidePopupImmediately();

        Drawable dr = ResType.updateDrawableIfLayerDrawable(Option.DEEPCOPY,
                favoriteBtn.getResources().getDrawable(R.drawable.take_filter_favorite_btn), StyleGuide.BG01_01_90,
                StyleGuide.LINE01_01, StyleGuide.P1_01);

        // Confirms the change with a tooltip above the opacity bar, using the favorite icon in its
        // selected or unselected state.
        simpleTooltipCtrl.show(new SimpleTooltipCtrl.Param.Builder().iconSeleted(item.favorite)
                .iconSize(GraphicUtils.dipsToPixels(20)).iconDrawable(dr)
                .text(item.favorite ? R.string.tooltip_favorite_add : R.string.tooltip_favorite_remove)
                .position(opacitySeekbar).offsetInDp(-5).build());
    }

    /**
     * Plays the favorite badge animation on a visible row and does nothing for off-screen
     * positions. Any earlier set stored in the badge's tag is canceled first so the two do not
     * fight over scale and alpha.
     */
    private void favoriteAniamtion(int position, boolean select) {
        FilterThumbViewHolder holder = (FilterThumbViewHolder) listView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            View favorite = holder.favorite;
            if (favorite.getTag() instanceof AnimatorSet) {
                AnimatorSet animatorSet = (AnimatorSet) favorite.getTag();
                animatorSet.cancel();
            }

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setInterpolator(new LinearInterpolator());
            float fromScale = favorite.getScaleX();
            // The scale goes from its current value up to 1.5 and then settles at 1 when adding or
            // 0 when removing, over 400 ms.
            float toScale = select ? 1 : 0;
            float fromAlpha = favorite.getAlpha();
            float toAlpha = select ? 1 : 0;
            animatorSet.play(
                    ObjectAnimator.ofFloat(favorite, "scaleX", new float[] { fromScale, 1.5f, toScale })
                            .setDuration(400)).with(
                    ObjectAnimator.ofFloat(favorite, "scaleY", new float[] { fromScale, 1.5f, toScale })
                            .setDuration(400));
            // The badge layout fades over 200 ms. When adding it starts at once; when removing it
            // waits 200 ms so the pop plays before the fade.
            animatorSet.play(
                    ObjectAnimator.ofFloat(holder.favoriteLayout, "alpha", new float[] { fromAlpha, toAlpha })
                            .setDuration(200)).after(select ? 0 : 200);
            animatorSet.start();

            // Stored so the next call can cancel this set if the user toggles again before it
            // ends.
            favorite.setTag(animatorSet);
        }
    }

    private void showLongPressedFilterToolip() {
        // Shows the previewed filter's name above the bottom layout with no icon;
        // longClickedFilterModel must already be set.
        simpleTooltipCtrl
                .show(new SimpleTooltipCtrl.Param.Builder().icon(0)
                        .position(editCtrlHolder.findViewById(R.id.bottom_layout)).text(longClickedFilterModel.getFilterNameResourceId()).offsetInDp(30).build()
                );

    }

    /**
     * Keeps the selected position pointing at the same filter after the favorites section changes.
     * Favorite index i sits at list position i+1, and one more row exists only while the favorite
     * list is non-empty. That row is inserted when the first favorite is added and removed when
     * the last one goes.
     */
    private void updateSelectedPositionByItem(FilterListModel.FilterItem item) {
        int newPosition = listModel.getSelectedPosition();
        if (item.favorite) {
            // First favorite: the extra row and the favorite itself are both inserted at position
            // 1, so the selection moves down two. For example, selected 5 becomes 7.
            if (listModel.getFavoriteIdList().size() == 0) {
                newPosition++;
                adapter.notifyItemInserted(1);
            }
            listModel.getFavoriteIdList().add(0, item.filter.id);
            newPosition++;
            adapter.notifyItemInserted(1);
        } else {
            // Favorite index i is at list position i+1. With favorites [a, b, c], removing b
            // removes position 2.
            int removePosition = listModel.getFavoriteIdList().indexOf(item.filter.id) + 1;
            listModel.getFavoriteIdList().remove(removePosition - 1);
            adapter.notifyItemRemoved(removePosition);
            if (listModel.getFavoriteIdList().size() == 0) {
                newPosition--;
                adapter.notifyItemRemoved(1);
            }

            // Unfavoriting from inside the favorites section leaves the selection on a
            // neighbouring row. If the last favorite was removed, the selection moves back one
            // row, and setSelectedPosition applies whatever filter now sits there.
            if (item.favoriteArea) {
                adapter.notifyItemChanged(listModel.filterItemToPosition(item) + 1);
                if (removePosition - 1 == listModel.getFavoriteIdList().size() && newPosition > 0) {
                    newPosition--;
                }
                setSelectedPosition(newPosition);
                return;
            } else {
                // Unfavoriting from the main list: one row above the selection is gone, so the
                // index drops by one to stay on the same filter.
                newPosition--;
            }
        }

        listModel.setSelectedPosition(newPosition);
    }

    /**
     * Ignores positions with no filter item. Both the old and new rows are rebound so the
     * highlight moves, then the filter, the opacity bar and the floating buttons are updated for
     * the new item.
     */
    public void setSelectedPosition(int position) {
        FilterListModel.FilterItem item = listModel.positionToFilterItem(position);
        if (item != null) {
            int oldPosition = listModel.getSelectedPosition();
            listModel.setSelectedPosition(position);
            adapter.notifyItemChanged(oldPosition);
            adapter.notifyItemChanged(position);

            changeFilter(item.filter);
            applyOpacityMode(false);
            updateFavoriteBtn(item);
            updateRandomBtn(item);
        }
    }

    /**
     * 현재 실제 필터 type을 반환한다.
     */
    public FilterModel getLiveFilterType() {
        return editModel.getFilterModel();
    }

    @Override
    public void onItemClick(View view, int position) {
        // In auto-change mode a tap restarts the cycle timer, so the next automatic step comes a
        // full delay after the tap.
        if (autoChangeMode) {
            listView.removeCallbacks(autoChange);
            listView.postDelayed(autoChange, AUTO_CHANGE_DELAY);
        }
        selectFilterAtPosition(position);
    }

    /**
     * Tapping the already selected item toggles opacity mode and closes the manual panel if it is
     * open. Tapping any other item selects it and scrolls it into focus.
     */
    private void selectFilterAtPosition(final int position) {
        if (listModel.positionToFilterItem(position) != null) {
            if (position == listModel.getSelectedPosition()) {
                listModel.toggleOpacityMode();
                applyOpacityMode(true);
                if (isManualLayoutVisible()) {
                    closeManualEdit();
                }
            } else {
                setSelectedPosition(position);
                // Focus is posted so it runs after the adapter changes from setSelectedPosition
                // have been laid out.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        focusCtrl.focusItem(position);
                    }
                });
            }
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // Items of view type FAVORITE are only enlarged on long press. Other items preview their
        // filter.
        if (listModel.getViewType(position) == FilterListModel.FAVORITE) {
            setLongClickedView(view);
            longClickedView.setScaleX(1.1f);
            longClickedView.setScaleY(1.1f);
        } else {
            // A non-favorite-row item is previewed at once without changing the selection;
            // releasing the press in the list's touch listener reverts it.
            final FilterListModel.FilterItem item = listModel.positionToFilterItem(position);
            if (item != null) {
                changeFilterOnPressed(item.filter);
            }
        }
    }

    /**
     * Commits a filter as the selection. The handler is asked to render it, with a new random
     * variant if the same filter is chosen again. Then the manual sliders are reloaded, the detail
     * tooltip is scheduled, the edit model is updated, and the filter's new mark is cleared.
     */
    private void changeFilter(FilterModel newFilterModel) {
        NStatHelper.sendEvent(editModel.getEditMode(), "cmr_fls", "select", newFilterModel.getNStatName());
        // Computed before selectedFilterModel is replaced, because after the assignment the
        // comparison would always be true.
        boolean sameType = selectedFilterModel.equals(newFilterModel);
        reserveFilter(newFilterModel, sameType);
        selectedFilterModel = newFilterModel;
        updateManualModeUI();
        checkDetailSmartTooltip();
        // 원본 필터로 바뀌면 상태가 변경되었음을 알린다.
        if (newFilterModel.equals(FilterModel.ORIGINAL)) {
            onStateChangedListener.onStateChanged();
        }
        // Set after the state-changed callback, so a listener that reads the edit model during
        // that callback still sees the previous filter.
        editModel.setFilterModel(newFilterModel);

        // 선택된 필터 New마크 삭제
        newMarkHelper.removeNewMark(newFilterModel.getTypeId(), NewMarkType.FILTER);
    }

    /**
     * Long press on the selected filter compares it with the original image instead of previewing
     * it. Long press on any other filter renders it temporarily and shows its name.
     */
    private void changeFilterOnPressed(FilterModel filter) {
        this.setLongClickedFilterModel(filter);

        // Reference comparison; this works because the list and the selection hand out the same
        // filter model objects.
        if (selectedFilterModel == longClickedFilterModel) {
            opacitySeekbar.hidePopupImmediately();
            originalImageCtrl.show(false);
        } else {
            reserveFilter(longClickedFilterModel, false);
            showLongPressedFilterToolip();
        }
    }

    /**
     * The handler calls back filterDone on this object when rendering finishes.
     */
    private void reserveFilter(FilterModel type, boolean applyNewRandomFlag) {
        filterHandler.reserveFilter(type, applyNewRandomFlag, this);
    }

    @Override
    public void filterDone(FilterModel t) {
        // Rendering can finish before init has supplied the bitmap. In that case the callback is
        // dropped, since thumbnails are not ready yet.
        if (bitmapInited) { // 순서 문제로 아직 미초기화인 경우도 있다.
            thumbnailMaker.notifyUpdated(t);

            // When the scaled preview is showing, its image is rebuilt on a later message so it
            // picks up the new render.
            if (editCtrlHolder.getScaleUtil().isVisible()) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        editCtrlHolder.getScaleUtil().forcePrepareImage();
                    }
                });
            }
        }
    }

    @Override
    public void onThumbnailCompleted(FilterModel type) {
        // Only a thumbnail for the selected filter triggers a rebind, and only once the adapter
        // exists.
        if (selectedFilterModel.equals(type) && adapter != null) {
            adapter.notifyItemChanged(listModel.getSelectedPosition());
        }
    }

    @Override
    public void saveState() {
        // Takes a copy rather than keeping the handler's live holder, so later edits cannot change
        // the baseline. It also clears the manual-panel flag.
        prevHolder = new FilterTypeHolder(filterHandler.getFilterTypeHolder(selectedFilterModel));
        lastManualModeLayoutVisibility = false;
    }

    @Override
    public Bitmap getSelectedThumbnail() {
        // A thumbnail restored from saved state wins once and is then dropped, so it is not reused
        // after the filter changes.
        if (restoredframeThumb != null) {
            Bitmap tmp = restoredframeThumb;
            restoredframeThumb = null;
            return tmp;
        } else {
            // Returns null until init has run, because thumbnails have not been made yet.
            return bitmapInited == false ? null : thumbnailMaker.getFilteredThumbnail(selectedFilterModel);
        }
    }

    @Override
    public void applyFilter(Canvas canvas, Bitmap bitmap) {
        // Filters the full bitmap for saving only when the filter or the effects controller
        // reports an edit; otherwise the canvas is left as it is.
        if (isEdited() || fx2Ctrl.isEdited()) {
            HandyFilter handyFilter = new HandyFilterImpl(filterHandler.getFilterOasisRenderer());
            // Works on a copy of the selected filter's parameters so rendering cannot change the
            // live holder.
            FilterTypeHolder holder = new FilterTypeHolder(filterHandler.getFilterTypeHolder(selectedFilterModel));
            Bitmap filteredBitmap = handyFilter.doFilterWithHolder(bitmap, holder, filterHandler.getFx2Model());
            // If the filter returned the input unchanged, nothing is drawn; otherwise the result
            // is drawn at the canvas origin, and a null input at that point is reported as a save
            // failure.
            if (filteredBitmap != bitmap) {
                if (bitmap == null) {
                    throw new SaveException();
                }
                canvas.drawBitmap(filteredBitmap, 0, 0, null);
            }
        }
    }

    private void initGnbNewMark() {
        newMarkHelper.registerListener(onNewMarkLoadListener);
    }

    private void refreshAdapter() {
        if (this.adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivated() {
        if (lazyInited) {
            // The list is made invisible by onDeactivated, so it is shown again on entry.
            listView.setVisibility(View.VISIBLE);

            // Horizontal swipes on the photo step through filters: a right swipe moves one
            // position back, a left swipe one position forward.
            gestureListener.swipeActivate(new SwipeGestureDetector.OnSwipeListener() {
                @Override
                public void onRightSwipe() {
                    nextFilter(-1);
                }

                @Override
                public void onLeftSwipe() {
                    nextFilter(1);
                }

                @Override
                public void onDownSwipe() {
                }
            });
            setFloatingBtnVisibility(true);
            updateOpacity();
            applyOpacityMode(false);

            // Runs only once per installation. The preference flag is set before the animation
            // starts, so leaving the screen midway does not replay it.
            if (AppPreferenceAsyncImpl.instance().isFilterIntroShown() == false) {
                AppPreferenceAsyncImpl.instance().setFilterIntroShown(true);
                // Input stays blocked from here until the intro's exit animation ends.
                eventDisabler.activate();
                focusCtrl.smoothScrollToPosition(0, true);
                // One second gives the smooth scroll to the start time to finish, so position 1
                // has a view holder when startAnimation looks for it.
                listView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        startAnimation();
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onDeactivated() {
        if (lazyInited) {
            // Drops a pending detail-button visibility change and the pending detail tooltip so
            // neither shows after leaving filter mode.
            if (detailBtnVisibleChangeTask != null) {
                handler.removeCallbacks(detailBtnVisibleChangeTask);
            }

            if (manualModeLayout != null) {
                manualModeLayout.clearAnimation();
                manualModeLayout.setVisibility(View.GONE);
            }

            listView.setVisibility(View.INVISIBLE);
            detailBtn.removeCallbacks(filterDetailSmartTooltipRunnable);

            gestureListener.swipeDeactivate();

            setFloatingBtnVisibility(false);
            // Opacity mode is switched off and the bar is slid away, so it is closed when the user
            // comes back.
            listModel.setOpacityMode(false);
            applyOpacityMode(true);
        }
    }

    @Override
    public void onResume() {
        if (lazyInited) {
            // Reloads the list model, which may have changed while the activity was paused, then
            // rebinds every row.
            listModel.refresh();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back closes the manual panel if it is open and reports the press as handled; otherwise
        // the caller handles it.
        boolean backHandled = false;
        if (manualModeLayout != null && manualModeLayout.getVisibility() == View.VISIBLE) {
            closeManualEdit();
            backHandled = true;
        }
        return backHandled;
    }

    @Override
    public boolean cancelled() {
        // ThumbnailMaker polls this to stop work; it reports cancellation until init has supplied
        // a bitmap.
        return bitmapInited == false;
    }

    @Override
    public FilterTypeHolder getFilterTypeHolder(FilterModel type) {
        return filterHandler.getFilterTypeHolder(type);
    }

    @Override
    public void updateThumbnailIfNecessary() {
        if (bitmapInited == false) { // 아직 필터 미초기화인 경우는 무시
            return;
        }

        // Rebuilds thumbnails only when the edit model flags it, and clears the flag first so this
        // runs once per request. Aspect ratios are recomputed before the thumbnail source is
        // swapped.
        if (editModel.isNeedToUpdateThumbnail()) {
            editModel.setIsNeedToUpdateThumbnail(false);
            AspectRatio.computeAll(owner);

            thumbnailMaker.changeBitmap(filterHandler.getOrigBitmap());
            thumbnailMaker.updateThumbnail(firstVisibleItem);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean isDecoChanged() {
        FilterTypeHolder holder = filterHandler.getFilterTypeHolder(selectedFilterModel);
        // Compares against the snapshot from saveState or onRestoreState, so changes made before
        // that point are not counted.
        return !prevHolder.equals(holder);
    }

    protected View findViewById(int id) {
        return editCtrlHolder.findViewById(id);
    }

    @Override
    public boolean isEdited() {
        FilterTypeHolder holder = filterHandler.getFilterTypeHolder(selectedFilterModel);
        // Counts as edited when a non-original filter is active or any brightness, contrast or
        // saturation adjustment is set, even on the original filter.
        return !holder.isOriginal() || filterHandler.getFilterTypeHolder(selectedFilterModel).isBcsApplied();
    }

    @Override
    public void onSaveState(Bundle outState) {
        outState.putSerializable(PARAM_PREV_FILTER, prevHolder);
        outState.putBoolean(PARAM_SHOW_DETAIL, lastManualModeLayoutVisibility);
        outState.putSerializable(PARAM_SELECTED_FILTER, selectedFilterModel);
        // Only frame edit mode saves the thumbnail bitmap.
        if (editModel.getEditType() == EditType.FRAME) {
            // Calling getSelectedThumbnail here also uses up any restored thumbnail still pending.
            outState.putParcelable(PARAM_FILTER_THUMB, getSelectedThumbnail());
        }
        filterHandler.onSaveState(outState);
        listModel.onSaveState(outState);
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        // The handler is restored first so that the handler's state matches the selected filter
        // and list model read back below.
        filterHandler.onRestoreState(savedInstanceState);
        prevHolder = (FilterTypeHolder) savedInstanceState.getSerializable(PARAM_PREV_FILTER);
        lastManualModeLayoutVisibility = savedInstanceState.getBoolean(PARAM_SHOW_DETAIL);
        restoredframeThumb = savedInstanceState.getParcelable(PARAM_FILTER_THUMB);
        selectedFilterModel = (FilterModel) savedInstanceState.getSerializable(PARAM_SELECTED_FILTER);
        // The list model is rebuilt from the bundle, replacing the one used at construction; an
        // adapter built earlier still holds the old instance.
        listModel = FilterListModel.build(savedInstanceState, FilterListModel.class);
        // Puts the opacity bar straight into the restored mode, without animation.
        this.applyOpacityMode(false);
    }

    @Override
    public void setScaleUtil(ScreenScaleUtil scaleUtil) {
        this.scaleUtil = scaleUtil;
    }

    @Override
    public void setDecoGestrueListener(EditGestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    /**
     * Moves the selection by one step while skipping the extra row after the favorites. With 3
     * favorites and position 3 selected, stepping +1 would land on 4, so the step doubles to 2 and
     * position 5 is selected. The result is false when the first target is outside the list.
     */
    private boolean nextFilter(int increment) {
        boolean result = false;

        int position = listModel.getSelectedPosition() + increment;

        // Only the first target is bounds-checked; a doubled step is not checked again.
        if (position >= 0 && position < listModel.getListSize()) {
            int favoriteSize = listModel.getFavoriteIdList().size();
            increment = favoriteSize > 0 && favoriteSize + 1 == listModel.getSelectedPosition() + increment ? increment * 2
                    : increment;

            setSelectedPosition(listModel.getSelectedPosition() + increment);
            focusCtrl.focusItem(listModel.getSelectedPosition());
            result = true;
        }

        return result;
    }

    @Override
    public void activateManualMode(boolean visible) {
        if (visible) {
            // Shows the manual panel without animation, but only if it was open last time;
            // otherwise it stays hidden.
            showManualModeLayout(lastManualModeLayoutVisibility, false);
        } else {
            if (manualModeLayout != null) {
                manualModeLayout.setVisibility(View.GONE);
            }
            // Hides the detail button along with the panel when manual mode is turned off.
            detailBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void closeManualEdit(AnimationEndListener listener) {
        // The panel is hidden with animation and the listener runs when that animation ends. The
        // flag is cleared so the favorite button and detail-button updates work again.
        showManualModeLayout(false, true, listener);
        updateManualEditIcon();
        lastManualModeLayoutVisibility = false;
    }

    @Override
    public boolean isManualLayoutVisible() {
        return manualModeLayout != null && manualModeLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Loads the selected filter's stored adjustments into the three bars, inflating the panel
     * first if needed. The stored values are signed, so +30 becomes progress 130. The
     * isUpdatingOnUI guard keeps these changes from being sent back to the handler.
     */
    private void updateManualModeUI() {
        isUpdatingOnUI = true;
        initManualModeLayout();
        FilterTypeHolder filterTypeHolder = filterHandler.getFilterTypeHolder(selectedFilterModel);

        // 밝기, 대비, 채도
        paramSeekBars[BCS.BRI.ordinal()].setEffectiveProgress(filterTypeHolder.brightness + RANGE_POSITIVE);
        paramSeekBars[BCS.CON.ordinal()].setEffectiveProgress(filterTypeHolder.contrast + RANGE_POSITIVE);
        paramSeekBars[BCS.SAT.ordinal()].setEffectiveProgress(filterTypeHolder.saturation + RANGE_POSITIVE);

        updateManualEditIcon();

        isUpdatingOnUI = false;
    }

    private void closeManualEdit() {
        closeManualEdit(null);
    }

    private void updateManualEditIcon() {
        FilterTypeHolder filterTypeHolder = filterHandler.getFilterTypeHolder(selectedFilterModel);
        // Both the detail button and the close button look selected whenever any adjustment is
        // applied to the current filter.
        detailBtn.setSelected(filterTypeHolder.isBcsApplied());
        manualCloseBtn.setSelected(filterTypeHolder.isBcsApplied());
    }

    private void showManualModeLayout(boolean show, boolean animation) {
        showManualModeLayout(show, animation, null);
    }

    /**
     * Sets the panel's visibility at once and runs the slide animation alongside. The floating
     * buttons are hidden while the panel is shown and return when it closes.
     */
    private void showManualModeLayout(boolean show, boolean animation, AnimationEndListener listener) {
        if (show) {
            initManualModeLayout();
        }

        if (animation) {
            startManualModeLayoutAnimation(show, listener);
        }

        setFloatingBtnVisibility(!show);

        if (manualModeLayout != null) {
            manualModeLayout.setVisibility(!show ? View.GONE : View.VISIBLE);
        }
    }

    private void startManualModeLayoutAnimation(final boolean show, final AnimationEndListener listener) {
        // After the slide ends, the floating buttons and opacity are updated again only if filter
        // mode is still active, so a mode switch during the animation is not overridden. The
        // listener also runs only in filter mode.
        AnimationHelper.switchVerticalityAnimation(manualModeLayout, show, new EndAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (editModel.getEditType() == EditType.FILTER) {
                    setFloatingBtnVisibility(!show);
                    // The opacity popup is shown again only when the panel closes.
                    updateOpacity(show ? false : true);
                    if (listener != null) {
                        listener.onAnimationEnd();
                    }
                }
            }
        });
    }

    /**
     * Showing goes through the update methods, so the favorite and random buttons still follow
     * their own rules; hiding removes all three buttons.
     */
    private void setFloatingBtnVisibility(boolean visibility) {
        if (visibility) {
            updateFavoriteBtn();
            updateRandomBtn();
        } else {
            favoriteBtn.setVisibility(View.GONE);
            randomBtn.setVisibility(View.GONE);
        }
        detailBtn.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * 수동 편집(밝기, 대비, 채도) 버튼 초기화한다.
     */
    private void initButtons() {
        detailBtn = (ImageButton) findViewById(R.id.manual_edit_btn);
        ResType.IMAGE.apply(detailBtn, Option.DEEPCOPY, new StyleGuide[] { StyleGuide.BG01_01_95, StyleGuide.LINE01_01,
                StyleGuide.SELECTABLE_FG });

        detailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the panel marks the detail tooltip as no longer needed, resets any zoom,
                // and closes opacity mode so the two panels never overlap.
                NStatHelper.sendEvent(editModel.getEditMode(), EditType.FILTER.nStatAreaCode,
                        "manualmodeon");
                tooltipCtrl.clearNeedToShowSmartTooltipFlag(SmartTooltipType.SMART_TOOLTIP_FILTER_DETAIL);
                scaleUtil.resetWithAnimation();
                showManualModeLayout(true, true);
                // Set after showManualModeLayout, so its call to setFloatingBtnVisibility still
                // sees the old value.
                lastManualModeLayoutVisibility = true;
                listModel.setOpacityMode(false);
                applyOpacityMode(true);
            }
        });
    }

    private void initOpacityLayout() {
        overlayBtns = findViewById(R.id.filter_extend_layout);

        opacitySeekbar = (PopupSeekBar) findViewById(R.id.filter_opacity_seekbar);
        ResType.SEEKBAR_PROGRESS_DRAWABLE.apply(opacitySeekbar, Option.STATELESS, //
                new StyleGuide[] { StyleGuide.HIGHLIGHT_BG, StyleGuide.HIGHLIGHT_PROGRESS });
        ResType.SEEKBAR_THUMB.apply(opacitySeekbar, Option.STATELESS, new StyleGuide[] { StyleGuide.P1_01 });
        // Keeps the popup up briefly after the touch ends instead of hiding it at once.
        opacitySeekbar.setWatingBeforeHideFlag(true);
        opacitySeekbar.setOnSeekBarChangeListener(popupListener);
        // Tick marks at 20 percent steps over the full opacity range.
        opacitySeekbar.setTicks(PopupSeekBarHelper.PERCENT_20_TICKS, FilterTypeHolder.OPACITY_MAX);

        applyOpacityMode(false);
    }

    /**
     * Drives the filter opacity bar. Dragging changes opacity live through the handler. Releasing
     * saves it as the preferred opacity for the selected filter and hands stamp gestures back to
     * the edit model.
     */
    private PopupSeekBar.OnPopupSeekBarChangeListener popupListener = new PopupSeekBar.OnPopupSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            PopupSeekBar sb = (PopupSeekBar) seekBar;
            NStatHelper.sendEvent(editModel.getEditMode(), EditType.FILTER.nStatAreaCode,
                    "filteropacity");
            FilterPreferenceAsyncImpl.instance().setFilterOpacity(selectedFilterModel, sb.getEffectiveProgress());
            editModel.setStampControllable(true);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stamp gestures are turned off while dragging so the drag is not also taken as a
            // stamp move.
            editModel.setStampControllable(false);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            PopupSeekBar sb = (PopupSeekBar) seekBar;
            filterHandler.setOpacity(selectedFilterModel, sb.getEffectiveProgress(), FilterCtrlImpl.this);
        }

        @Override
        public void onUpdateView(View v, PopupSeekBar seekBar) {
            TextView tv = (TextView) v;
            String filterName = v.getResources().getString(selectedFilterModel.getFilterNameResourceId());
            // Converts the raw value to a whole percentage of FilterOpacity.PERCENT_100; integer
            // division drops any fraction.
            int percent = seekBar.getEffectiveProgress() * 100 / FilterOpacity.PERCENT_100.value;
            tv.setText(filterName + " " + percent + "%");
        }

        @Override
        public View onCreateView(Context context) {
            return PopupSeekBarHelper.inflatePopupLayout(context, false);
        }
    };

    /**
     * Inflates the manual panel from its ViewStub on first use and wires its three bars, reset
     * button and close button. Later calls do nothing.
     */
    private void initManualModeLayout() {
        if (isManulalModeInited == false) {
            isManulalModeInited = true;
            ViewStub detailModeLayoutStub = (ViewStub) editCtrlHolder
                    .findViewById(R.id.filter_manual_mode_layout_stub);
            detailModeLayoutStub.inflate();
            manualModeLayout = findViewById(R.id.filter_manual_mode_layout_inflated_id
                    );
            // Starts hidden; showManualModeLayout decides when it appears.
            manualModeLayout.setVisibility(View.GONE);

            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);

            for (BCS type : BCS.values()) {
                paramSeekBars[type.ordinal()] = (PopupSeekBar) findViewById(type.resourceId);
                SkinStyleHelper.updateSeekBarThumb(paramSeekBars[type.ordinal()]);

                // The progress track is replaced with a transparent drawable, so only the thumb
                // and center tick are visible.
                paramSeekBars[type.ordinal()].setProgressDrawable(colorDrawable);
            }

            for (PopupSeekBar seekBar : paramSeekBars) {
                // Each bar runs from 0 to 200 and starts at the neutral value 100; the listener is
                // attached only after that, so the initial setup sends nothing to the handler.
                seekBar.setTicks(PopupSeekBarHelper.CENTER_TICKS, RANGE_POSITIVE * 2);
                seekBar.setEffectiveProgress(RANGE_POSITIVE);
                seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
            }

            View reset = findViewById(R.id.manual_reset_btn);
            reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NStatHelper.sendEvent(editModel.getEditMode(), EditType.FILTER.nStatAreaCode,
                            "manualmodereset");
                    // Clears the filter's adjustments in the handler, then reloads the bars to
                    // neutral under the UI guard.
                    filterHandler.reset(selectedFilterModel, FilterCtrlImpl.this);
                    updateManualModeUI();
                }
            });

            manualCloseBtn = (ImageButton) findViewById(R.id.manual_close_btn);
            manualCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The close button is disabled until the closing animation ends, so a double
                    // tap cannot start a second close. Re-enabling is posted to run after the
                    // animation callback returns.
                    manualCloseBtn.setClickable(false);
                    NStatHelper.sendEvent(editModel.getEditMode(), EditType.FILTER.nStatAreaCode,
                            "manualmodeoff");
                    closeManualEdit(new AnimationEndListener() {
                                        @Override
                                        public void onAnimationEnd() {
                                            manualCloseBtn.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    manualCloseBtn.setClickable(true);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAnimationError() {
                                        }
                                    }
                    );
                }
            });

            bcsLayout = findViewById(R.id.bcs_layout);

            ResType.IMAGE.apply(manualCloseBtn, Option.DEEPCOPY, new StyleGuide[] { StyleGuide.SELECTABLE_FG });
            ResType.BG.apply(
                    manualCloseBtn,
                    Option.DEFAULT,
                    new StyleGuide[] { StyleGuide.BG01_01_95, StyleGuide.LINE01_01 }
            );
            ResType.BG.apply(reset, Option.DEFAULT, new StyleGuide[] { StyleGuide.BG01_01_95, StyleGuide.LINE01_01 });
            ResType.BG.apply(bcsLayout, Option.DEFAULT, new StyleGuide[] { StyleGuide.BG01_01_95, StyleGuide.LINE01_01 });
        }
    }

    @Override
    public void updateOpacity() {
        updateOpacity(false);
    }

    /**
     * @param showPopup 팝업을 보여주려면 true
     */
    private void updateOpacity(boolean showPopup) {
        // Reads the stored opacity of the selected filter so the bar follows filter changes.
        FilterTypeHolder filterTypeHolder = filterHandler.getFilterTypeHolder(selectedFilterModel);

        opacitySeekbar.setEffectiveProgress(filterTypeHolder.opacity);

        // The popup is hidden and shown again on a later message, so it is redrawn at the bar's
        // current value and position.
        if (showPopup && listModel.getOpacityMode()) {
            opacitySeekbar.hidePopupImmediately();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    opacitySeekbar.showPopupManually();
                }
            });
        }
    }

    @Override
    public FilterTypeHolder getCurrentFilterHolder() {
        return getFilterTypeHolder(selectedFilterModel);
    }

    @Override
    public void onUp() {
        // Ends the original-image comparison started by onLongPress when the finger lifts.
        if (originalImageCtrl.isVisible()) {
            originalImageCtrl.hide();
        }
    }

    @Override
    public boolean onLongPress() {
        // Long-pressing the photo hides the opacity popup and shows the unfiltered image until
        // onUp; returning true marks the gesture as used.
        opacitySeekbar.hidePopupImmediately();
        originalImageCtrl.show(true);
        return true;
    }

    @Override
    public void cleanUp() {
        // Stops new-mark callbacks and frees thumbnail resources; the object should not be used
        // after this.
        newMarkHelper.unregisterListener(onNewMarkLoadListener);
        thumbnailMaker.release();
    }

    @Override
    public void setDetailBtnVisibility(final boolean isDetailBtnShowing) {
        // Has an effect only in filter mode. The change is posted, and when it runs it is skipped
        // in crop mode or while the manual panel is marked open. onDeactivated can cancel it while
        // pending.
        if (editModel.getEditType() == EditType.FILTER) {
            detailBtnVisibleChangeTask = new Runnable() {
                @Override
                public void run() {
                    if (!editModel.isCropMode() && lastManualModeLayoutVisibility == false) {
                        detailBtn.setVisibility(isDetailBtnShowing ? View.VISIBLE : View.GONE);
                    }
                }
            };
            handler.post(detailBtnVisibleChangeTask);
        }
    }

    /**
     * 스마트 툴팁 표시 조건이 될 때만 스마트 툴팁을 띄움.
     */
    private void checkDetailSmartTooltip() {
        // Only while the preference still asks for the detail tooltip. The tooltip is posted 300
        // ms after each filter change, and any earlier pending post is removed first, so rapid
        // changes show it once.
        if (TooltipPreferenceAsyncImpl.instance().getNeedToShowSmartTooltipFlag(
                SmartTooltipType.SMART_TOOLTIP_FILTER_DETAIL.tooltipId, true)) {
            if (filterDetailSmartTooltipRunnable == null) {
                filterDetailSmartTooltipRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!editModel.isCropMode()) {
                            tooltipCtrl.checkGenericSmartTooltip(SmartTooltipType.SMART_TOOLTIP_FILTER_DETAIL,
                                    detailBtn);
                        }
                    }
                };
            }
            detailBtn.removeCallbacks(filterDetailSmartTooltipRunnable);
            detailBtn.postDelayed(filterDetailSmartTooltipRunnable, DELAY_TO_SHOW_DETAIL_SMART_TOOLTIP);
        }
    }

    private boolean isOriginalFilter() {
        return this.selectedFilterModel.equals(FilterModel.ORIGINAL);
    }

    /**
     * Places the intro highlight over list positions 1 to 3. For example, with item width 60 and
     * gap 8, each step is 68, so the highlight runs from padding+68 to padding+276. It is then
     * trimmed 3 dp at the top and bottom.
     */
    private void initFocusView() {
        int gap = GraphicUtils.getDimensionPixelSize(R.dimen.thumb_filter_item_gap);
        int itemWidth = GraphicUtils.getDimensionPixelSize(R.dimen.thumb_filter_item_width) + gap;
        focusView.setBackgroundColor(SkinHelper.getColorFromAttr(R.attr.color_bg01_01));
        focusView.setFocusView(listView);
        Rect rect = focusView.getFocusRect();
        rect.left = listView.getPaddingLeft() + itemWidth;
        rect.right = listView.getPaddingLeft() + itemWidth * 4 + gap / 2;
        rect.top += GraphicUtils.dipsToPixels(3);
        rect.bottom -= GraphicUtils.dipsToPixels(3);
    }

    private void startAnimation() {
        initFocusView();
        focusView.setVisibility(View.VISIBLE);
        focusView.bringToFront();
        // The intro points at list position 1. If that row has no view holder, the highlight is
        // hidden and input is unblocked at once.
        FilterThumbViewHolder target = (FilterThumbViewHolder) listView.findViewHolderForAdapterPosition(1);
        if (target == null) {
            focusView.setVisibility(View.GONE);
            eventDisabler.deactivate();
        } else {
            introAnimationTarget = target.itemView;
            ImageView hand = (ImageView) introAnimationTarget.findViewById(R.id.filter_thumb_hand);
            ImageView circle = (ImageView) introAnimationTarget.findViewById(R.id.filter_thumb_click_circle);
            ((GradientDrawable) circle.getDrawable()).setColor(SkinHelper.getColorFromAttr(R.attr.color_p1_01));
            hand.setVisibility(View.VISIBLE);
            circle.setVisibility(View.VISIBLE);
            AnimatorSet animatorSet = new AnimatorSet();

            // The enter set dims the screen around the highlight, brings the hand in from 30 dp
            // below after 300 ms, presses the hand and grows the circle at 800 ms, and enlarges
            // the target thumbnail at 1000 ms.
            animatorSet.play(ObjectAnimator.ofFloat(focusView, "alpha", new float[] { 0.7f }));

            animatorSet.play(ObjectAnimator.ofFloat(hand, "alpha", new float[] { 1f })).with(
                    ObjectAnimator.ofFloat(hand, "translationY", new float[] { GraphicUtils.dipsToPixels(30), 0 }))
                    .after(300);

            animatorSet.play(ObjectAnimator.ofFloat(introAnimationTarget, "scaleX", new float[] { 1.1f })).with(
                    ObjectAnimator.ofFloat(introAnimationTarget, "scaleY", new float[] { 1.1f })).after(1000);

            animatorSet.play(ObjectAnimator.ofFloat(hand, "scaleX", new float[] { 0.8f })).with(
                    ObjectAnimator.ofFloat(hand, "scaleY", new float[] { 0.8f })).after(800);

            animatorSet.play(ObjectAnimator.ofFloat(circle, "scaleX", new float[] { 1f })).with(
                    ObjectAnimator.ofFloat(circle, "scaleY", new float[] { 1f })).after(800);
            animatorSet.addListener(new EndAnimatorListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    // After the enter set, the first favorite id is moved to index 2, i.e. from
                    // list position 1 to position 3, with a slow 1000 ms move animation. The new
                    // order is then saved.
                    int movedId = listModel.getFavoriteIdList().remove(0);
                    listModel.getFavoriteIdList().add(2, movedId);
                    listView.getItemAnimator().setMoveDuration(1000);
                    adapter.notifyItemMoved(1, 3);
                    listModel.sync();
                }
            });
            animatorSet.start();

            // Runs in parallel with the enter set. At 2500 ms it shrinks the target back and fades
            // out the hand and circle, then fades the highlight at 2800 ms.
            AnimatorSet exitAnimatorSet = new AnimatorSet();
            exitAnimatorSet.play(ObjectAnimator.ofFloat(introAnimationTarget, "scaleX", new float[] { 1f })).with(
                    ObjectAnimator.ofFloat(introAnimationTarget, "scaleY", new float[] { 1f })).after(2500);

            exitAnimatorSet
                    .play(ObjectAnimator.ofFloat(hand, "scaleX", new float[] { 1.5f }))
                    .with(ObjectAnimator.ofFloat(hand, "scaleY", new float[] { 1.5f }))
                    .with(ObjectAnimator.ofFloat(hand, "alpha", new float[] { 1f, 0 })).after(2500);

            exitAnimatorSet.play(ObjectAnimator.ofFloat(circle, "scaleX", new float[] { 0f })).with(
                    ObjectAnimator.ofFloat(circle, "scaleY", new float[] { 0f })).after(2500);

            exitAnimatorSet.play(ObjectAnimator.ofFloat(focusView, "alpha", new float[] { 0f })).after(2800);

            exitAnimatorSet.addListener(new EndAnimatorListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Restores the list's normal move duration and unblocks input once the intro
                    // has finished.
                    listView.getItemAnimator().setMoveDuration(250);
                    eventDisabler.deactivate();
                }
            });
            exitAnimatorSet.start();
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While the intro animation blocks input, key events are reported as handled so they are
        // ignored.
        return eventDisabler.activated;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return eventDisabler.activated;
    }
}
