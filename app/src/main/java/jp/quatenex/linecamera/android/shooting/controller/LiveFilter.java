/*
 * Drives the live camera's filter strip: ViewEx binds the horizontal RecyclerView of filter
 * thumbnails, the blur and vignetting buttons, the random and favorite buttons and the opacity
 * seekbar, and Ctrl turns taps, long presses, swipes and favorite toggles into filter changes.
 * Both share one FilterListModel, which holds the selected position, the favorite id list and the
 * opacity mode, while the applied filter itself lives in tc.statePref and is pushed to the
 * renderer through renderCtrl.applyLiveFilter. ViewEx.onCreate must build the model before Ctrl,
 * because the Ctrl constructor copies v.model, and initView needs ctrl for its listeners. Adapter
 * positions put favorites at 1..n and an extra item at n+1 whenever the favorite list is
 * non-empty.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import static jp.quatenex.linecamera.android.common.skin.Option.DEEPCOPY;
import static jp.quatenex.linecamera.android.common.skin.Option.STATELESS;
import static jp.quatenex.linecamera.android.common.skin.ResType.IMAGE;
import static jp.quatenex.linecamera.android.common.skin.ResType.SEEKBAR_PROGRESS_DRAWABLE;
import static jp.quatenex.linecamera.android.common.skin.ResType.SEEKBAR_THUMB;
import static jp.quatenex.linecamera.android.common.skin.StyleGuide.BG01_01;
import static jp.quatenex.linecamera.android.common.skin.StyleGuide.BG01_01_90;
import static jp.quatenex.linecamera.android.common.skin.StyleGuide.FG02_01;
import static jp.quatenex.linecamera.android.common.skin.StyleGuide.HIGHLIGHT_BG;
import static jp.quatenex.linecamera.android.common.skin.StyleGuide.HIGHLIGHT_PROGRESS;
import static jp.quatenex.linecamera.android.common.skin.StyleGuide.LINE01_01;
import static jp.quatenex.linecamera.android.common.skin.StyleGuide.P1_01;
import static jp.quatenex.linecamera.android.common.skin.StyleGuide.SELECTABLE_FG;
import static jp.quatenex.linecamera.android.common.skin.StyleGuide.SELECTABLE_FG_P2;
import static jp.quatenex.linecamera.android.common.skin.StyleGuide.SIMPLE_ALPHA;
import static jp.quatenex.linecamera.android.edit.filter.FilterListModel.FILTER_OPACITY_HEIGHT;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nhn.android.common.image.filter.CameraRenderCtrl;
import com.nhn.android.common.image.filter.FilterOasisRenderer;
import com.squareup.otto.Subscribe;

import jp.quatenex.common.android.utils.attribute.StateRestorable;
import jp.quatenex.common.android.utils.helper.EndAnimatorListener;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.common.android.utils.widget.RotatableImageButton;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.etc.RectFocusView;
import jp.quatenex.linecamera.android.common.attribute.RandomFilter;
import jp.quatenex.linecamera.android.common.helper.AlphaAnimatorHelper;
import jp.quatenex.linecamera.android.common.helper.NewMarkHelper;
import jp.quatenex.linecamera.android.common.helper.PopupSeekBarHelper;
import jp.quatenex.linecamera.android.common.listener.RecyclerItemClickListener;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.CameraStatePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.tooltip.SimpleTooltipCtrl;
import jp.quatenex.linecamera.android.common.util.ELog;
import jp.quatenex.linecamera.android.common.widget.PopupSeekBar;
import jp.quatenex.linecamera.android.edit.controller.RecyclerViewFastScrollCtrl;
import jp.quatenex.linecamera.android.edit.controller.RecyclerViewScrollCtrl;
import jp.quatenex.linecamera.android.edit.filter.FilterListAdapter;
import jp.quatenex.linecamera.android.edit.filter.FilterListModel;
import jp.quatenex.linecamera.android.edit.filter.FilterListTouchHelper;
import jp.quatenex.linecamera.android.edit.filter.FilterModel;
import jp.quatenex.linecamera.android.edit.filter.FilterThumbViewHolder;
import jp.quatenex.linecamera.android.edit.filter.FilterTypeHolder;
import jp.quatenex.linecamera.android.shooting.live.controller.LiveFx2Param;
import jp.quatenex.linecamera.android.shooting.live.model.FilterRandomModel;
import jp.quatenex.linecamera.android.shooting.model.CameraModelIntf;
import jp.quatenex.linecamera.android.shooting.model.PopupType;

public class LiveFilter {
    /**
     * View half of the strip; it is constructed with the shared TakeCtrl and owns every widget
     * that Ctrl later reads through its v field.
     */
    public static class ViewEx extends BaseViewEx {

        /**
         * Base drawables of the two buttons in btns, captured once in initView; updateSkin puts
         * them back before applying a style so that each call starts from the same drawables.
         */
        private Drawable[] drawables;
        /**
         * Blur and vignetting buttons, in the same order as drawables.
         */
        private RotatableImageButton[] btns;

        /**
         * Shows the random button only when the selected item's filter is random, filter mode is
         * on and the applied filter is not the original; a null item leaves the visibility as it
         * was.
         */
        public void updateRandomBtn() {
            FilterListModel.FilterItem filterItem = model.positionToFilterItem(model.getSelectedPosition());
            if (filterItem != null) {
                randomBtn.setVisibility((filterItem.filter.isRandom() && tc.vm.isFilterMode() && !tc.statePref.getLiveFilterType().isOriginal()) ? View.VISIBLE: View.GONE);
            }
        }

        /**
         * Mirrors the selected item's favorite flag onto the button; visibility depends only on
         * filter mode and the applied filter not being original, not on the item itself.
         */
        public void updateFavoriteBtn() {
            FilterListModel.FilterItem filterItem = model.positionToFilterItem(model.getSelectedPosition());
            if (filterItem != null) {
                favoriteBtn.setSelected(filterItem.favorite);
                favoriteBtn.setVisibility((tc.vm.isFilterMode() && !tc.statePref.getLiveFilterType().isOriginal()) ? View.VISIBLE: View.GONE);
            }
        }

        /**
         * Refresh used after filter-change events and by applyOpacityMode, keeping both buttons
         * and the seekbar in step with the applied filter.
         */
        public void update() {
            updateFavoriteBtn();
            updateRandomBtn();
            updateOpacity();
        }

        public TextView filterAniText;
        public RecyclerView rv;
        public PopupSeekBar opacitySeekbar;
        public FilterListAdapter adapter;
        public RotatableImageButton blurBtn;
        public RotatableImageButton vignettingBtn;
        public ImageButton randomBtn;
        public ImageButton favoriteBtn;
        /**
         * Same instance that Ctrl stores in its own model field, so changes made by either side
         * are seen by both.
         */
        public FilterListModel model;
        public Ctrl ctrl;
        public ItemTouchHelper itemTouchHelper;
        /**
         * Overlay that is shown only during Ctrl.startAnimation's first-run intro.
         */
        private RectFocusView focusView;
        /**
         * Handles the left/right fast-scroll buttons and the favorite shortcut; it is fed by the
         * scroll listener added in initFastScroll.
         */
        private RecyclerViewFastScrollCtrl fastScrollController;
        public ImageButton favoriteFastScroll;
        /**
         * Scroll helper that Ctrl uses to check visibility, to centre items and to focus them.
         */
        private RecyclerViewScrollCtrl focusCtrl;

        /**
         * Registering on tc.liveFilter lets other controllers reach this view, as Ctrl.onStatus
         * does with updateBlurUI.
         */
        public ViewEx(TakeCtrl tc) {
            super(tc);
            tc.liveFilter = this;
        }

        @Override
        protected void onCreate() {
            // The model is rebuilt from the saved bundle that Ctrl.onSaveState filled, and it has
            // to exist before Ctrl and the adapter read it.
            model = FilterListModel.build(tc.savedState, FilterListModel.class);
            ctrl = new Ctrl(tc, this);
            initView();
        }

        /**
         * Syncs the blur and vignetting buttons with tc.fx2Param and applies the skin; updateSkin
         * ignores its ratio argument, so null is enough.
         */
        @Override
        public void onReady() {
            super.onReady();
            updateBlurUI();
            updateVignettingUI();
            updateSkin(null);
        }

        /**
         * Looks up the views and wires them to ctrl, which must already exist since the listeners
         * and ctrl.layoutManager are set here.
         */
        private void initView() {
            adapter = new FilterListAdapter(model, null);
            rv = (RecyclerView)vf.findViewById(R.id.filter_list);
            blurBtn = (RotatableImageButton)vf.findViewById(R.id.filter_blur_btn);
            vf.findViewById(R.id.filter_blur_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ctrl.nextBlur();
                }
            });
            vignettingBtn = (RotatableImageButton)vf.findViewById(R.id.filter_vignetting_btn);
            vf.findViewById(R.id.filter_vignetting_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles from the button's selected state, which updateVignettingUI keeps
                    // equal to tc.fx2Param.vp.vignettingFlag.
                    ctrl.setVignettingFlag(!vignettingBtn.isSelected());
                }
            });
            filterAniText = (TextView)vf.findViewById(R.id.filter_ani_text);
            randomBtn = (ImageButton)vf.findViewById(R.id.filter_random_btn);
            randomBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ctrl.updateRandom();
                }
            });
            IMAGE.apply(randomBtn, DEEPCOPY,
                    BG01_01_90,
                    LINE01_01,
                    SELECTABLE_FG
                    );
            favoriteBtn = (ImageButton)vf.findViewById(R.id.filter_favorite_btn);
            favoriteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ctrl.toggleFavorite();
                }
            });
            IMAGE.apply(favoriteBtn, DEEPCOPY,
                    BG01_01_90,
                    LINE01_01,
                    P1_01
                    );

            focusView = (RectFocusView)vf.findViewById(R.id.filter_intro_focus_view);
            rv.setAdapter(adapter);
            // Gives each thumbnail half the gap on either side, so neighbours end up a full gap
            // apart: a gap of 8px yields 4px + 4px; an odd gap loses a pixel to integer division
            // (9px gives 4 + 4).
            rv.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    int gap = GraphicUtils.getDimensionPixelSize(R.dimen.thumb_filter_item_gap);
                    outRect.left = gap / 2;
                    outRect.right = gap / 2;
                }
            });
            ((SimpleItemAnimator) rv.getItemAnimator()).setSupportsChangeAnimations(false);
            // Kept on ctrl because setFavorite asks it for the first completely visible position.
            ctrl.layoutManager = new LinearLayoutManager(tc.owner, LinearLayoutManager.HORIZONTAL, false);
            rv.setLayoutManager(ctrl.layoutManager);
            focusCtrl = new RecyclerViewScrollCtrl(rv);
            // Clicks and long clicks go to ctrl through the item listener; the plain touch
            // listener lets Ctrl.onTouch see ACTION_UP to end a long-press preview, and it returns
            // false so scrolling still works.
            RecyclerItemClickListener itemClickListener = new RecyclerItemClickListener(tc.owner, rv, ctrl);
            rv.addOnItemTouchListener(itemClickListener);
            rv.setOnTouchListener(ctrl);

            // Attaches an ItemTouchHelper whose callback is built on the same model and adapter as
            // the list.
            FilterListTouchHelper callback = new FilterListTouchHelper(model, adapter);
            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(rv);

            initFastScroll();
            initSeekbar();
            // Places the bottom popup for the restored opacity mode with no animation; passing
            // false plays only the popup animator, at duration 0.
            applyOpacityMode(false);
            // Built after both buttons are found, so drawables captures their current state for
            // updateSkin.
            btns = new RotatableImageButton[]{blurBtn, vignettingBtn};
            drawables = SkinHelper.getDrawables(btns);
        }

        /**
         * Styles the opacity seekbar, routes its changes to OpacityListener and sets the
         * PERCENT_20_TICKS ticks over a range of FilterTypeHolder.OPACITY_MAX.
         */
        private void initSeekbar() {
            opacitySeekbar = (PopupSeekBar)vf.findViewById(R.id.filter_opacity_seekbar);
            SEEKBAR_PROGRESS_DRAWABLE.apply(opacitySeekbar, STATELESS,
                    HIGHLIGHT_BG,
                    HIGHLIGHT_PROGRESS
                    );
            SEEKBAR_THUMB.apply(opacitySeekbar, STATELESS,
                    P1_01
                    );
            opacitySeekbar.setWatingBeforeHideFlag(true);
            opacitySeekbar.setOnSeekBarChangeListener(new OpacityListener());
            opacitySeekbar.setTicks(PopupSeekBarHelper.PERCENT_20_TICKS, FilterTypeHolder.OPACITY_MAX);
        }

        /**
         * The favorite shortcut scrolls to position 0, the start of the list, just before the
         * favorites at 1..n.
         */
        private void initFastScroll() {
            favoriteFastScroll = (ImageButton)vf.findViewById(R.id.filter_scroll_favorite);
            favoriteFastScroll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rv.smoothScrollToPosition(0);
                }
            });

            ImageButton scrollLeft = (ImageButton)vf.findViewById(R.id.filter_scroll_left);
            ImageButton scrollRight = (ImageButton)vf.findViewById(R.id.filter_scroll_right);

            IMAGE.apply(favoriteFastScroll, DEEPCOPY,
                    BG01_01
                    );
            IMAGE.apply(scrollLeft, DEEPCOPY,
                    FG02_01
                    );
            IMAGE.apply(scrollRight, DEEPCOPY,
                    FG02_01
                    );

            fastScrollController = new RecyclerViewFastScrollCtrl(rv, scrollLeft, scrollRight);

            // Forwards scroll state and movement so that the fast-scroll buttons follow the list.
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    fastScrollController.onScrollStateChanged(newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    fastScrollController.onScroll();
                }
            });
        }

        /**
         * Sets the horizontal bounds of the intro highlight, where areaMargin is one item pitch
         * (width + gap); with zero padding, 60px items, an 8px gap and 120px for 60dp, left = 68 +
         * 120 = 188 and right = 272 + 4 + 120 = 396, three pitches plus half a gap. Only left and
         * right are written into the rect returned by getFocusRect.
         */
        private void initFocusView() {
            int gap = GraphicUtils.getDimensionPixelSize(R.dimen.thumb_filter_item_gap);
            int areaMargin = GraphicUtils.getDimensionPixelSize(R.dimen.thumb_filter_item_width) + gap;
            int marginLeft = GraphicUtils.dipsToPixels(60);

            focusView.setBackgroundColor(SkinHelper.getColorFromAttr(R.attr.color_bg01_01));
            focusView.setFocusView(rv);
            Rect rect = focusView.getFocusRect();
            rect.left = rv.getPaddingLeft() + areaMargin + marginLeft;
            rect.right = rv.getPaddingLeft() + areaMargin * 4 + gap/2 + marginLeft;
        }

        /**
         * Leaves the seekbar alone unless filter mode is on and a non-original filter is applied.
         */
        public void updateOpacity() {
            if (tc.vm.isFilterMode() && !tc.statePref.getLiveFilterType().isOriginal()) {
                updateSeekbarWithPopup();
            }
        }

        /**
         * stateIdx picks the button's icon state for the current blur type, while the selected
         * state only says whether blur is on.
         */
        public void updateBlurUI() {
            blurBtn.setSelected(tc.fx2Param.op.getBlurType().isOn());
            blurBtn.setStateIdx(tc.fx2Param.op.getBlurType().stateIdx);
        }

        /**
         * Opens the seekbar area when the current filter is not original and opacity mode is on:
         * the popup buttons move to translationY 0 (visible) or down by FILTER_OPACITY_HEIGHT, and
         * the main menu animator goes from its height to its height plus FILTER_OPACITY_HEIGHT
         * when visible. Without animation only the popup moves, at duration 0; the seekbar popup
         * is then hidden and the buttons refreshed.
         */
        public void applyOpacityMode(boolean animation) {
            boolean isVisible = model.getCurrentFilter().isNotOriginal() && model.getOpacityMode();
            int bottomMenuHeight = tc.bottomMainMenu.bottomMenu.getHeight();
            AnimatorSet animatorSet = new AnimatorSet();
            Animator popupAnimator = ObjectAnimator.ofFloat(tc.bottomPopup.bottomPopupBtns, "translationY", isVisible ? 0 : FILTER_OPACITY_HEIGHT);
            Animator mainMenuAnimator = tc.bottomMainMenu.createTransYAnimator(bottomMenuHeight, bottomMenuHeight + (isVisible ? FILTER_OPACITY_HEIGHT : 0));
            if (animation) {
                animatorSet.playTogether(popupAnimator, mainMenuAnimator);
            } else {
                animatorSet.play(popupAnimator);
            }
            animatorSet.setDuration(animation ? 300 : 0);
            animatorSet.start();
            opacitySeekbar.hidePopupImmediately();
            update();
        }

        /**
         * Seekbar callbacks: progress is written into the applied filter and re-rendered, and the
         * popup shows the filter name with the percentage.
         */
        private class OpacityListener implements PopupSeekBar.OnPopupSeekBarChangeListener {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // fromUser is not checked, so any progress change updates the opacity field of the
                // FilterModel returned by statePref and re-renders the preview.
                PopupSeekBar seekbar = (PopupSeekBar)bar;
                FilterModel filterModel = tc.statePref.getLiveFilterType();
                filterModel.opacity = seekbar.getEffectiveProgress();
                tc.renderCtrl.applyLiveFilter();
            }

            @Override
            public void onUpdateView(View popupView, PopupSeekBar seekBar) {
                // The text is the current filter's name followed by the effective progress, for
                // example "Name 60%".
                TextView textView = (TextView) popupView;
                String name = popupView.getResources().getString(model.getCurrentFilter().getFilterNameResourceId());
                textView.setText(name + " " + seekBar.getEffectiveProgress() + "%");
            }

            @Override
            public View onCreateView(Context context) {
                return PopupSeekBarHelper.inflatePopupLayout(context, false);
            }
        }

        public void updateVignettingUI() {
            vignettingBtn.setSelected(tc.fx2Param.vp.vignettingFlag);
        }

        /**
         * Re-reads the stored opacity into the seekbar once the camera reports that preview is
         * ready.
         */
        @Subscribe
        public void onReadyToPreview(CameraModelIntf.ReadyToPreviewStatus status) {
            updateOpacity();
        }

        @Subscribe
        public void onFilterChanged(EditStatus.FilterChanged status) {
            update();
        }

        /**
         * Also subscribed to ratio changes, though the ratio is unused. The simple alpha style is
         * used only when the bottom background is transparent and no intro animation is running,
         * which is why the intro calls this after toggling filterAnimating.
         */
        @Subscribe
        public void updateSkin(CaptureRectStatus.Ratio ratio) {
            SkinHelper.setDrawables(btns, drawables);
            boolean simple = tc.tm.isBottomBgTransparent() && !tc.vm.filterAnimating;
            IMAGE.apply(simple ? SIMPLE_ALPHA : SELECTABLE_FG_P2, DEEPCOPY, btns);
        }

        /**
         * Loads the applied filter's stored opacity into the seekbar, then hides its popup at
         * once.
         */
        private void updateSeekbarWithPopup() {
            FilterModel type = tc.statePref.getLiveFilterType();
            ELog.i(String.format("updateSeekbarWithPopup (%s)", type));
            opacitySeekbar.setEffectiveProgress(type.opacity);
            opacitySeekbar.hidePopupImmediately();
        }
    }

    /**
     * Controller half: it handles list clicks and long clicks, raw touches for ending long
     * presses, swipes from the RandomFilter interface, favorites, and the blur and vignetting
     * toggles.
     */
    public static class Ctrl extends BaseCtrl implements View.OnTouchListener, StateRestorable, RandomFilter, RecyclerItemClickListener.OnItemClickListener {
        /**
         * Base tooltip offset; setFavorite subtracts 50 more in opacity mode, giving -52.
         */
        public static final int TOOLTIP_OFFSET_DP = -2;
        /**
         * Length in ms of the favorite badge fade, and the delay before it when a favorite is
         * removed.
         */
        private static final int ANIM_DURATION = 200;
        /**
         * Static, so it is shared by every Ctrl; while true, each item click restarts the
         * autoChange cycle.
         */
        public static boolean autoChangeMode = false;
        public ViewEx v;
        public FilterListModel model;
        private CameraRenderCtrl renderCtrl;
        public EditMode editMode;
        private FilterRandomModel randomModel;
        private FilterOasisRenderer renderer;
        /**
         * Starts true; moveToSelectedPositionIfChanged consumes it to re-centre on the applied
         * filter, and onResume (after a refresh) and random swipes set it again.
         */
        private boolean changeFilterPositionFlag = true;
        private NewMarkHelper newMarkHelper; //NEW 마크 보이기
        public LinearLayoutManager layoutManager;
        /**
         * Filter being previewed by a long press; the ACTION_UP branch of onTouch reverts to the
         * selected filter and clears it.
         */
        private FilterModel longClickedFilterModel;
        /**
         * Item enlarged by a long press on a FAVORITE-type item; ACTION_UP restores its scale.
         */
        private View longClickedView;
        /**
         * Created lazily and reused, so handler.removeCallbacks can cancel a toggle that is still
         * pending.
         */
        private Runnable favoriteRunnable;
        static final int AUTO_CHANGE_DELAY = 300;
        /**
         * Binds to the Looper of the thread that builds Ctrl, where the delayed favorite toggle
         * will run.
         */
        private Handler handler = new Handler();
        /**
         * Registered in the constructor and removed in onDestroyView; it refreshes the bottom
         * menu's filter layout and rebinds the list when NEW marks change.
         */
        private NewMarkHelper.OnNewMarkUpdated onNewMarkLoadListener = new NewMarkHelper.OnNewMarkUpdated() {
            @Override
            public void onNewMarkUpdated() {
                tc.bottomMainMenu.updateFilterLayout();
                v.adapter.notifyDataSetChanged();
            }
        };

        /**
         * Steps to the next position with wrap-around, then clamps it to at least size - 5, so it
         * cycles over the last five positions: with 30 items, 10 → 25, 29 → 0 → 25. It re-posts
         * itself every AUTO_CHANGE_DELAY ms.
         */
        private Runnable autoChange = new Runnable() {
            @Override
            public void run() {
                int index = model.getSelectedPosition();
                index = (index + 1) % model.getListSize();
                if (index < model.getListSize() - 5) {
                    index = model.getListSize() - 5;
                }
                setSelectedPosition(index);
                v.rv.postDelayed(this, AUTO_CHANGE_DELAY);
            }
        };

        /**
         * Needs v.model already built, since it copies the reference; it also links the surface
         * view renderer to renderCtrl before anything is applied.
         */
        public Ctrl(TakeCtrl tc, ViewEx v) {
            super(tc);
            this.v = v;
            this.model = v.model;
            renderCtrl = tc.renderCtrl;
            editMode = tc.cm.getEditMode();
            randomModel = CameraStatePreferenceAsyncImpl.instance().getFilterRandomModel();
            renderer = tc.takeSurface.surfaceView;
            renderCtrl.link(renderer);
            newMarkHelper = NewMarkHelper.instance();
            initNewMark();
            onRestoreState(tc.savedState);
        }

        private void initNewMark() {
            newMarkHelper.registerListener(this.onNewMarkLoadListener);
        }
        /**
         * When the selected item's filter is both applied and random, it regenerates the random
         * parameters and copies them into randomModel if that is its current filter; either way
         * the item's filter is applied again and its name animated.
         */
        private void updateRandom() {
            FilterListModel.FilterItem filterItem = model.positionToFilterItem(model.getSelectedPosition());
            FilterModel filterType = filterItem.filter;
            if (getLiveFilterType().equals(filterType) && getLiveFilterType().isRandom()) {
                filterType.updateRandomParam();
                if (randomModel.getCurrentFilterType().equals(filterType)) {
                    randomModel.updateCurrentFilterRandomParam(filterType.getCurRandomParam());
                }
            }
            changeFilter(filterType, filterItem.favoriteArea);
            startFilterAnimation(true);
        }

        /**
         * If the selected item is on screen it is toggled at once; otherwise the list scrolls to
         * it and the toggle runs 500ms later, when favoriteAnimation can find its view holder. A
         * repeat tap first cancels the pending toggle.
         */
        private void toggleFavorite() {
            if (favoriteRunnable == null) {
                favoriteRunnable = new Runnable() {
                    @Override
                    public void run() {
                        setFavorite(model.getSelectedPosition());
                    }
                };
            }

            handler.removeCallbacks(favoriteRunnable);
            if (v.focusCtrl.isVisibleItemPosition(model.getSelectedPosition())) {
                setFavorite(model.getSelectedPosition());
            } else {
                v.focusCtrl.focusItem(model.getSelectedPosition());
                handler.postDelayed(favoriteRunnable, 500);
            }
        }

        private void setFavorite(int position) {
            //원본 필터는 즐겨찾기 대상이 아님.
            FilterListModel.FilterItem filterItem = model.positionToFilterItem(position);
            // Identity check against FilterModel.ORIGINAL; a null item (no filter at that
            // position) is ignored as well.
            if (filterItem != null && filterItem.filter != FilterModel.ORIGINAL) {
                //FAVORITE 설정 후 갱신
                filterItem.favorite = !filterItem.favorite;
                sendEvent("ffv", filterItem.favorite ? "on" : "off", filterItem.filter.getNStatName());
                // Must come before favoriteAnimation, because inserting or removing favorite
                // entries shifts the positions that the animation looks up.
                updateSelectedPositionByItem(filterItem);
                if (filterItem.favoriteArea) {
                    favoriteAnimation(model.filterItemToPosition(filterItem), filterItem.favorite);
                } else {
                    favoriteAnimation(model.getSelectedPosition(), filterItem.favorite);
                }
                model.sync();
                v.updateFavoriteBtn();
                // The favorite shortcut is flashed only when an item is added while position 0 is
                // not fully visible, meaning the favorites at the start are out of view.
                if (filterItem.favorite && layoutManager.findFirstCompletelyVisibleItemPosition() > 0) {
                    v.favoriteFastScroll.clearAnimation();
                    v.fastScrollController.showForWhile(v.favoriteFastScroll);
                }

                // Builds a skinned copy of the favorite button drawable, with the same styles as
                // favoriteBtn, to use as the tooltip icon.
                Drawable dr = ResType.updateDrawableIfLayerDrawable(DEEPCOPY,
                        v.favoriteBtn.getResources().getDrawable(R.drawable.take_filter_favorite_btn),
                        BG01_01_90,
                        LINE01_01,
                        P1_01);

                tc.simpleTooltipCtrl.show(new SimpleTooltipCtrl.Param.Builder()
                        .iconSeleted(filterItem.favorite)
                        .iconSize(GraphicUtils.dipsToPixels(20))
                        .iconDrawable(dr)
                        .text(filterItem.favorite ? R.string.tooltip_favorite_add : R.string.tooltip_favorite_remove)
                        .position(tc.bottomPopup.popup).offsetInDp(TOOLTIP_OFFSET_DP - (model.getOpacityMode() ? 50 : 0)).build());
            }
        }

        /**
         * Pops the badge through scale 1.5 to 1 (added) or to 0 (removed) over 400ms, and fades
         * its layout over ANIM_DURATION, starting at once when adding and after 200ms when
         * removing. A holder that is not laid out means no animation, and any earlier set kept in
         * the view's tag is cancelled first.
         */
        private void favoriteAnimation(final int position, boolean isFav) {
            FilterThumbViewHolder holder = (FilterThumbViewHolder)v.rv.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                final View view = holder.favorite;
                if (view.getTag() instanceof AnimatorSet) {
                    AnimatorSet at = (AnimatorSet)view.getTag();
                    at.cancel();
                }
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setInterpolator(new LinearInterpolator());
                float startScale = view.getScaleX();
                float endScale = isFav ? 1f: 0f;
                float startAlpha  = holder.favoriteLayout.getAlpha();
                float endAlpha = isFav ? 1f : 0f;

                animatorSet.play(ObjectAnimator.ofFloat(view, "scaleX", startScale, 1.5f, endScale).setDuration(400))
                        .with(ObjectAnimator.ofFloat(view, "scaleY", startScale, 1.5f, endScale).setDuration(400));
                animatorSet.play(ObjectAnimator.ofFloat(holder.favoriteLayout, "alpha", startAlpha, endAlpha).setDuration(ANIM_DURATION))
                        .after(isFav ? 0 : ANIM_DURATION);
                animatorSet.start();
                view.setTag(animatorSet);
            }
        }

        //현재 선택된 뷰 업데이트.
        private void updateSelectedPositionByItem(FilterListModel.FilterItem filterItem) {
            // On adding, the first favorite also inserts the extra item at 1, so selection moves
            // 10 → 12; later ones move it by one. On removing, pos is the adapter position of the
            // favorite entry (list index + 1). Removing b from [a, b] with selection 5 gives 4.
            int position = model.getSelectedPosition();
            if (filterItem.favorite) {
                //오른쪽에서 왼쪽 첫번째 위치에 넣는다.
                if (model.getFavoriteIdList().size() == 0) {
                    position++;
                    v.adapter.notifyItemInserted(1);
                }
                model.getFavoriteIdList().add(0, filterItem.filter.id);

                position++;
                v.adapter.notifyItemInserted(1);
            } else {
                int pos = model.getFavoriteIdList().indexOf(filterItem.filter.id)+1;
                model.getFavoriteIdList().remove(pos-1);
                v.adapter.notifyItemRemoved(pos);
                if (model.getFavoriteIdList().size() == 0) {
                    position--;
                    v.adapter.notifyItemRemoved(1);
                }
                // When the selected entry itself sits among the favorites it stays on the same
                // slot, stepping back only when the last entry was removed: from [a, b, c] at
                // position 3, removing c selects 2 (b). Then it applies that item and returns.
                if (filterItem.favoriteArea) {
                    v.adapter.notifyItemChanged(model.filterItemToPosition(filterItem)+1);
                    if ((pos-1) == model.getFavoriteIdList().size() && position > 0) {
                        position--;
                    }
                    setSelectedPosition(position);
                    startFilterAnimation(true);
                    return;
                } else {
                    position--;
                }
            }
            model.setSelectedPosition(position);
        }

        /**
         * On release it ends whichever long press is active, reverting a previewed filter to the
         * selected item's filter or restoring an enlarged item's scale; returning false keeps
         * RecyclerView's own handling.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    if (longClickedFilterModel != null) {
                        changeFilter(model.positionToFilterItem(model.getSelectedPosition()));
                        startFilterAnimation(true);
                        setLongClickedFilterModel(null);
                    }
                    if (longClickedView != null) {
                        longClickedView.setScaleX(1f);
                        longClickedView.setScaleY(1f);
                        setLongClickedView(null);
                    }
            }
            return false;
        }

        @Override
        public void onItemLongClick(View view, int position) {
            // Items of view type FAVORITE are only enlarged while held, and onTouch restores their
            // scale on release. Other types preview their filter.
            if (model.getViewType(position) == FilterListModel.FAVORITE) {
                setLongClickedView(view);
                longClickedView.setScaleX(1.1f);
                longClickedView.setScaleY(1.1f);
            } else {
                // Positions with no filter item are ignored.
                FilterListModel.FilterItem filterItem = model.positionToFilterItem(position);
                if (filterItem != null) {
                    changeFilterOnLongPressed(filterItem.filter);
                }
            }
        }

        private void changeFilterOnLongPressed(FilterModel filterModel) {
            //원본 필터 상태에서 같은 필터를 클릭한 경우 무시한다.
            if (getLiveFilterType().isOriginal() && filterModel == FilterModel.ORIGINAL) {
                return;
            }
            // Marking the long press also hides the bottom popup buttons until release.
            setLongClickedFilterModel(filterModel);
            // A long press on the filter already applied previews the original instead, so holding
            // shows the unfiltered image; the selection and favoriteArea stay as they were.
            if (getLiveFilterType() == longClickedFilterModel) {
                filterModel = FilterModel.ORIGINAL;
            }
            tc.statePref.setLiveFilterTypeOnLongPressed(filterModel);
            renderCtrl.applyLiveFilter();
            newMarkHelper.removeNewMark(filterModel.getTypeId(), NewMarkType.FILTER);
            showTooltip(filterModel);
        }

        /**
         * Name tooltip with no icon, anchored to the bottom popup 30dp away.
         */
        private void showTooltip(FilterModel filterModel) {
            tc.simpleTooltipCtrl.show(new SimpleTooltipCtrl.Param.Builder()
                    .icon(0)
                    .position(tc.bottomPopup.popup)
                    .text(filterModel.filterNameResId).offsetInDp(30).build());
        }

        /**
         * Prefixes the area code with "vdo_" in video mode and "cmr_" otherwise, e.g. "cmr_ffv".
         */
        private void sendEvent(String areaCode, String eventCode, String msg) {
            NStatHelper.sendEvent(editMode, (tc.vm.getCameraMode().isVideo()? "vdo": "cmr") + "_" + areaCode, eventCode, msg);
        }

        @Override
        public void onItemClick(View view, final int position) {
            FilterListModel.FilterItem filterItem = model.positionToFilterItem(position);
            if (filterItem != null) {
                // A tap on the selected item only toggles opacity mode, showing or hiding the
                // seekbar area.
                if (position == model.getSelectedPosition()) {
                    model.toggleOpacityMode();
                    v.applyOpacityMode(true);
                } else {
                    setSelectedPositionOnly(position);
                    // Focus scroll is posted so it runs after the list has handled the two change
                    // notifications.
                    v.rv.post(new Runnable() {
                        @Override
                        public void run() {
                            v.focusCtrl.focusItem(position);
                        }
                    });
                    sendEvent("fls", "select", model.positionToFilterItem(position).filter.getNStatName());
                    changeFilter(model.positionToFilterItem(position));
                    // Re-evaluates the seekbar area for the new filter; choosing the original, for
                    // one, hides it.
                    v.applyOpacityMode(true);
                    startFilterAnimation(true);

                    if (autoChangeMode) {
                        v.rv.removeCallbacks(autoChange);
                        v.rv.postDelayed(autoChange, AUTO_CHANGE_DELAY);
                    }

                }
            }
        }

        /**
         * Full selection: it moves the highlight, applies the item's filter and relays out the
         * opacity area.
         */
        public void setSelectedPosition(int position) {
            FilterListModel.FilterItem item = model.positionToFilterItem(position);
            setSelectedPositionOnly(position);
            changeFilter(item);
            v.applyOpacityMode(true);
        }

        private void setSelectedPositionOnly(int position) {
            int preIndex = this.model.getSelectedPosition();
            this.model.setSelectedPosition(position);
            // Rebinds both the old and the new position so that only their highlight changes, e.g.
            // 3 → 7 rebinds 3 and 7.
            v.adapter.notifyItemChanged(preIndex);
            v.adapter.notifyItemChanged(position);
            v.updateFavoriteBtn();
            v.updateRandomBtn();
        }

        public FilterModel getLiveFilterType() {
            return tc.statePref.getLiveFilterType();
        }

        public void startFilterAnimation(boolean right) {
            // Lifts the name text by FILTER_OPACITY_HEIGHT while the seekbar area is open.
            v.filterAniText.setTranslationY(model.getOpacityMode() ? -FILTER_OPACITY_HEIGHT : 0);
            FilterModel filterModel = getLiveFilterType();
            v.filterAniText.setText(filterModel.getFilterNameResourceId());
            // true loads swipe_left_filter and false loads swipe_right_filter.
            v.filterAniText.startAnimation(AnimationUtils.loadAnimation(tc.owner, right ? R.anim.swipe_left_filter: R.anim.swipe_right_filter));
        }

        /**
         * Set by onOpened so that the opening name animation plays at most once.
         */
        boolean filterAnimationShownAtStart = false;
        @Subscribe
        public void onStatus(CameraModelIntf.ActionInProgressStatus status) {
            if (tc.isActionInProgress()) {
                tc.eventDisabler.activate();
                v.opacitySeekbar.setEnabled(false);
            } else {
                tc.eventDisabler.deactivate();
                v.opacitySeekbar.setEnabled(true);
            }
        }

        public void moveToSelectedPositionIfChanged() {
            // Always rebinds; the flag check means re-centring and reapplying happen only after a
            // refresh or a random swipe.
            v.adapter.notifyDataSetChanged();
            if (changeFilterPositionFlag) {
                changeFilterPositionFlag = false;
                // Looks the position up from the applied filter together with the stored
                // favorite-area flag, so a filter that appears in both places resolves to the copy
                // that was selected.
                int index = model.filterItemToPosition(new FilterListModel.FilterItem(getLiveFilterType(), tc.vm.isFavoriteArea()));
                v.fastScrollController.reset();
                //중앙으로 이동
                v.focusCtrl.moveToCenter(index, false);
                setSelectedPosition(index);
            }

            // The shown flag is saved before the intro starts, so it is tried only once; input is
            // disabled, the list goes to the start, and the animation begins 1s later.
            if (!AppPreferenceAsyncImpl.instance().isFilterIntroShown()) {
                AppPreferenceAsyncImpl.instance().setFilterIntroShown(true);
                tc.vm.setFilterAnimating(true);
                tc.bottomPopup.updateBG(true);
                v.updateSkin(null);
                tc.eventDisabler.activate();
                v.focusCtrl.smoothScrollToPosition(0, true);
                v.rv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startAnimation();
                    }
                }, 1000);
            }
        }

        /**
         * model.refresh tells whether the list changed; if so, the selection is re-centred on the
         * applied filter, otherwise the adapter is only rebound.
         */
        public void onResume() {
            boolean isRefresh = v.model.refresh();
            if (isRefresh) {
                changeFilterPositionFlag = true;
                moveToSelectedPositionIfChanged();
            } else {
                v.adapter.notifyDataSetChanged();
            }
            randomModel.refresh();
        }

        /**
         * Applies the original filter with favoriteArea false, then selects and scrolls to
         * position 0.
         */
        public void reset() {
            changeFilter(FilterModel.ORIGINAL);
            v.adapter.notifyDataSetChanged();
            setSelectedPosition(0);
            v.focusCtrl.smoothScrollToPosition(0, true);
        }

        /**
         * Plays the name animation only on the first opening with a non-original filter; the flag
         * is set even when the original is applied, so later openings never play it.
         */
        public void onOpened() {
            if (!filterAnimationShownAtStart && getLiveFilterType().isNotOriginal()) {
                startFilterAnimation(true);
            }
            filterAnimationShownAtStart = true;
        }

        @Override
        public void nextRandomFilter() {
            swipe(true);
        }

        @Override
        public void prevHistoryFilter() {
            swipe(false);
        }

        /**
         * In the filter popup a swipe steps through the list; elsewhere it walks randomModel's
         * history, right for a new random filter and left for the previous one, unless canRandom
         * forbids it. Random moves set the re-centre flag, and the name animates only when
         * something changed.
         */
        private void swipe(boolean right) {
            boolean isChanged = false;
            if (tc.vm.getPopupType().equals(PopupType.FILTER)) {
                isChanged = nextFilter(right ? 1 : -1);
            } else if (!randomModel.canRandom()) {
                return;
            } else if (right) {
                isChanged =  randomFilter();
                changeFilterPositionFlag = true; //랜덤인 경우 위치 이동.
            } else {
                isChanged =  prevRandomFilter();
                changeFilterPositionFlag = true; //랜덤인 경우 위치 이동.
            }
            if (isChanged) {
                startFilterAnimation(right);
            }
        }

        /**
         * The bounds check applies to the one-step target. With favorites present, the extra item
         * sits at favoriteSize + 1 and is jumped over: with two favorites, 2 + 1 lands on 3 and
         * moves to 4, and 4 - 1 moves back to 2.
         */
        private boolean nextFilter(int offset) {
            boolean result = false;
            int index = model.getSelectedPosition() + offset;
            if (index >= 0 && index < model.getListSize()) {
                //Favorite gap
                int favoriteSize = model.getFavoriteIdList().size();
                int additionalOffset = (favoriteSize > 0 && favoriteSize + 1 == model.getSelectedPosition() + offset) ? offset * 2 : offset;
                setSelectedPosition(model.getSelectedPosition() + additionalOffset);
                v.focusCtrl.focusItem(model.getSelectedPosition());
                result = true;
            }
            return result;
        }

        /**
         * A null from randomModel means there is no history; nothing is selected and false is
         * returned.
         */
        public boolean prevRandomFilter() {
            boolean result = false;
            FilterModel filterModel = randomModel.getPrevFilter();
            if (filterModel != null) {
                setSelectedPosition(model.filterModelToPosition(filterModel));
                result = true;
            }
            return result;
        }

        /**
         * Same as prevRandomFilter, but it draws the next random filter; null leaves the selection
         * unchanged.
         */
        public boolean randomFilter() {
            boolean result = false;
            FilterModel filterModel = randomModel.getNextFilter();
            if (filterModel != null) {
                setSelectedPosition(model.filterModelToPosition(filterModel));
                result = true;
            }
            return result;
        }

        private void changeFilter(FilterListModel.FilterItem filterItem) {
            changeFilter(filterItem.filter, filterItem.favoriteArea);
        }

        /**
         * Every filter change funnels through here: it stores the filter, re-renders the preview,
         * records whether it came from the favorites section and clears the filter's NEW mark.
         */
        private void changeFilter(FilterModel filterModel, boolean isFavoriteArea) {
            tc.statePref.setLiveFilterType(filterModel);
            renderCtrl.applyLiveFilter();
            tc.vm.setFavoriteArea(isFavoriteArea);
            newMarkHelper.removeNewMark(filterModel.getTypeId(), NewMarkType.FILTER);
        }

        /**
         * Treats the filter as coming from outside the favorites section.
         */
        private void changeFilter(FilterModel filterModel) {
            changeFilter(filterModel, false);
        }

        /**
         * Matches the registration made by initNewMark in the constructor.
         */
        @Override
        public void onDestroyView() {
            newMarkHelper.unregisterListener(onNewMarkLoadListener);
            super.onDestroyView();
        }

        /**
         * Nothing is read here; the list state returns through FilterListModel.build in
         * ViewEx.onCreate.
         */
        @Override
        public void onRestoreState(Bundle savedInstanceState) {
        }

        @Override
        public void onSaveState(Bundle outState) {
            model.onSaveState(outState);
        }

        /**
         * Needs a view holder at position 1, the first favorite slot; without one it restores the
         * normal skin state and stops. Otherwise the first set dims the list, brings the hand in
         * after 300ms, presses it and grows the circle at 800ms and enlarges the item at 1000ms.
         */
        private void startAnimation() {
            // 가이드 화면 표시
            v.initFocusView();
            v.focusView.setVisibility(View.VISIBLE);
            v.focusView.bringToFront();

            final FilterThumbViewHolder holder = (FilterThumbViewHolder)v.rv.findViewHolderForAdapterPosition(1);
            if (holder == null) {
                v.focusView.setVisibility(View.GONE);
                tc.vm.setFilterAnimating(false);
                tc.bottomPopup.updateBG(true);
                v.updateSkin(null);
                return;
            }
            introAnimationTarget = holder.itemView;
            final ImageView hand = (ImageView)introAnimationTarget.findViewById(R.id.filter_thumb_hand);
            final ImageView circle = (ImageView)introAnimationTarget.findViewById(R.id.filter_thumb_click_circle);

            ((GradientDrawable)circle.getDrawable()).setColor(SkinHelper.getColorFromAttr(R.attr.color_p1_01));

            hand.setVisibility(View.VISIBLE);
            circle.setVisibility(View.VISIBLE);


            AnimatorSet set = new AnimatorSet();
            set.play(ObjectAnimator.ofFloat(v.focusView, "alpha", 0.7f));
            set.play(ObjectAnimator.ofFloat(hand, "alpha", 1f)).with(
                    ObjectAnimator.ofFloat(hand, "translationY", GraphicUtils.dipsToPixels(30), 0f)
            ).after(300);
            set.play(ObjectAnimator.ofFloat(introAnimationTarget, "scaleX", 1.1f)).with(
                    ObjectAnimator.ofFloat(introAnimationTarget, "scaleY", 1.1f)
            ).after(1000);
            set.play(ObjectAnimator.ofFloat(hand, "scaleX", 0.8f)).with(
                    ObjectAnimator.ofFloat(hand, "scaleY", 0.8f)
            ).after(800);
            set.play(ObjectAnimator.ofFloat(circle, "scaleX", 1f)).with(
                    ObjectAnimator.ofFloat(circle, "scaleY", 1f)).after(800);
            set.addListener(new EndAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Moves the id at favorite index 0 to index 2 and matches it with an adapter
                    // move 1 → 3, using a slow 1000ms move, then saves the model.
                    int id = model.getFavoriteIdList().remove(0);
                    model.getFavoriteIdList().add(2, id);
                    v.rv.getItemAnimator().setMoveDuration(1000);
                    v.adapter.notifyItemMoved(1, 3);
                    model.sync();
                }
            });
            set.start();

            // Runs alongside the first set: at 2500ms the item scale, hand and circle reset and
            // fade, and the overlay fades out at 2800ms. At the end the move duration goes back to
            // 250ms and the normal skin returns.
            AnimatorSet set2 = new AnimatorSet();
            set2.play(ObjectAnimator.ofFloat(introAnimationTarget, "scaleX", 1f)).with(
                    ObjectAnimator.ofFloat(introAnimationTarget, "scaleY", 1f)
            ).after(2500);
            set2.play(ObjectAnimator.ofFloat(hand, "scaleX", 1.5f)).with(
                    ObjectAnimator.ofFloat(hand, "scaleY", 1.5f)
            ).with(ObjectAnimator.ofFloat(hand, "alpha", 1f, 0f)).after(2500);
            set2.play(ObjectAnimator.ofFloat(circle, "scaleX", 0f)).with(
                    ObjectAnimator.ofFloat(circle, "scaleY", 0f)).after(2500);
            set2.play(ObjectAnimator.ofFloat(v.focusView, "alpha", 0f)).after(2800);
            set2.addListener(new EndAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    v.rv.getItemAnimator().setMoveDuration(250);
                    tc.vm.setFilterAnimating(false);
                    tc.bottomPopup.updateBG(true);
                    v.updateSkin(null);
                }
            });
            set2.start();

        }

        private View introAnimationTarget;

        /**
         * A null view shows the bottom popup buttons again, and a non-null one hides them.
         */
        public void setLongClickedView(View view) {
            longClickedView = view;
            AlphaAnimatorHelper.show(tc.bottomPopup.bottomPopupBtns, view == null, true);
        }

        /**
         * Same popup toggling as setLongClickedView, this time for a previewed filter.
         */
        public void setLongClickedFilterModel(FilterModel model) {
            this.longClickedFilterModel = model;
            AlphaAnimatorHelper.show(tc.bottomPopup.bottomPopupBtns, model == null, true);
        }

        /**
         * Sends the stat, stores the flag, re-renders, syncs the button and shows a tooltip above
         * the shutter that reflects the new flag.
         */
        public void setVignettingFlag(boolean isEnabled) {
            tc.sendEvent(isEnabled ? "vignetteon" : "vignetteoff");
            tc.fx2Param.vp.setVignettingFlag(isEnabled);
            renderCtrl.applyLiveFilter();
            v.updateVignettingUI();
            tc.simpleTooltipCtrl.show(new SimpleTooltipCtrl.Param.Builder()
                    .icon(R.drawable.take_filter_vignetting_on_skin_flat)
                    .text(tc.fx2Param.vp.vignettingFlag ? R.string.tooltip_vignetting_on : R.string.tooltip_vignetting_off)
                    .position(tc.bottomMainMenu.shutterBtn).offsetInDp(TOOLTIP_OFFSET_DP).build());
        }

        /**
         * Advances the blur type with next(tc.cm), sends its stat name and shows the tooltip
         * parameters of the new type.
         */
        public void nextBlur() {
            LiveFx2Param.OutFocusParam p = tc.fx2Param.op;
            p.setBlurType(p.getBlurType().next(tc.cm));
            tc.sendEvent(p.getBlurType().nstat);
            tc.simpleTooltipCtrl.show(new SimpleTooltipCtrl.Param.Builder()
                    .baseParam(p.getBlurType().param)
                    .position(tc.bottomMainMenu.shutterBtn).offsetInDp(TOOLTIP_OFFSET_DP).build());
        }

        @Subscribe
        public void onStatus(EditStatus.OutFocusChanged status) {
            renderCtrl.applyLiveFilter();
            tc.fx2Ctrl.updateOutFocusUI(true);
            tc.liveFilter.updateBlurUI();
            tc.cameraCtrl.refreshFocus();
            if (tc.fx2Param.getOutFocusType().isAuto()) {
                tc.faceDetection.ctrl.loadLibraryIfNeeded();
            }
        }
    }
}
