/*
 * Shows a horizontal, scrollable popup of camera setting icons under the top bar and handles taps
 * on them. ViewEx builds one RotatableImageView per MenuType that the current camera allows, keeps
 * them in a type-to-view map, and sizes and spaces the row to the screen width. It repaints icons
 * when bus events arrive. Each MenuType constant pairs a drawable with an onClick that passes the
 * tap through RepeatedTapPreventor to a PopupOnClickListener method, and an update that copies the
 * stored setting back into its icon. Ctrl implements that listener by cycling preferences, sending
 * events and showing tooltips, with extra dialogs for mute. Ctrl and ViewEx share the open state
 * through tc.vm.isTopSettingsPopupOpened.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nhncorp.nelo2.android.NeloLog;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import jp.quatenex.common.android.utils.attribute.BackPressable;
import jp.quatenex.common.android.utils.helper.AlertDialogHelper;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.common.android.utils.widget.Rotatable;
import jp.quatenex.common.android.utils.widget.RotatableImageView;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.AlphaAnimationHelper;
import jp.quatenex.linecamera.android.common.helper.AnimatingAwareHelper;
import jp.quatenex.linecamera.android.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.tooltip.SimpleTooltipCtrl;
import jp.quatenex.linecamera.android.common.util.ELog;
import jp.quatenex.linecamera.android.common.util.MainHandler;
import jp.quatenex.linecamera.android.common.util.RepeatedTapPreventor;
import jp.quatenex.linecamera.android.resource.helper.LocaleHelper;
import jp.quatenex.linecamera.android.shooting.model.CameraModel;
import jp.quatenex.linecamera.android.shooting.model.DirectEditType;
import jp.quatenex.linecamera.android.shooting.model.FlashType;
import jp.quatenex.linecamera.android.shooting.model.GridType;
import jp.quatenex.linecamera.android.shooting.model.LevelType;
import jp.quatenex.linecamera.android.shooting.model.MirrorType;
import jp.quatenex.linecamera.android.shooting.model.MuteType;
import jp.quatenex.linecamera.android.shooting.model.Orientation;
import jp.quatenex.linecamera.android.shooting.model.TimerType;
import jp.quatenex.linecamera.android.shooting.model.TouchShotType;

import rx.functions.Action0;

/**
 * Only a holder: all behaviour sits in the nested ViewEx, MenuType, PopupOnClickListener and Ctrl.
 */
public class TopSettingsPopup {

    /**
     * View side of the popup; the constructor stores this instance in tc.topSettingsPopup, and
     * icon click listeners reach ctrl through that field, so they reach whichever ViewEx
     * registered last.
     */
    public static class ViewEx extends BaseViewEx {

        /**
         * Converted from dp to pixels once, when the class loads; getPopupWidth and
         * calcMarginBetweenItems do all their size arithmetic in pixels with these values.
         */
        public static final int POPUP_OUTSIDE_MARGIN = GraphicUtils.dipsToPixels(10);
        public static final int POPUP_INSIDE_PADDING = GraphicUtils.dipsToPixels(18);
        public static final int ITEM_WIDTH = GraphicUtils.dipsToPixels(40);
        public static final int ITEM_MARGIN = GraphicUtils.dipsToPixels(13);
        /**
         * popup is the container that fades in and out, popupArrow is shifted sideways by its left
         * padding, popupScrollView gets a fixed width only when every icon fits, and popupHolder
         * receives the inflated icons.
         */
        public View popup;
        private View popupArrow;
        public LinearLayout popupHolder;
        private View popupScrollView;
        /**
         * Scratch queue refilled by populateQueue; build drains it in order, so the offer order is
         * the left-to-right icon order.
         */
        Queue<MenuType> menuQueue = new LinkedList<MenuType>();
        /**
         * One holder per visible icon, in display order; the first and last are flagged so
         * updateMargin can give them the outer padding.
         */
        ArrayList<MoreBtnHolder> cols = new ArrayList<MoreBtnHolder>();
        /**
         * Filled by MoreBtnHolder.build and cleared by each populateQueue; a type that is not in
         * the current row has no entry, and update, setEnabled and onOrientationChanged all go
         * through this map.
         */
        private HashMap<MenuType, RotatableImageView> menuTypeAndViewMap = new HashMap<MenuType, RotatableImageView>();

        public Ctrl ctrl;

        public ViewEx(TakeCtrl tc) {
            super(tc);
            tc.topSettingsPopup = this;
            ctrl = new Ctrl(tc);
        }

        @Override
        protected void onCreate() {
            popup = vf.findViewById(R.id.top_settings_popup);
            // The tag carries the TOP_SETTINGS_POPUP anim type ordinal, the same anim type
            // Ctrl.open checks with AnimatingAwareHelper before it changes state; the popup starts
            // hidden.
            popup.setTag(R.id.animation_tag, ViewModel.AnimType.TOP_SETTINGS_POPUP.ordinal());
            popup.setVisibility(View.GONE);
            popupArrow = vf.findViewById(R.id.top_settings_popup_arrow);
            popupScrollView = vf.findViewById(R.id.top_settings_popup_scrollview);
            popupHolder = (LinearLayout)vf.findViewById(R.id.top_settings_popup_holder);
        }

        private void updatePopupVisibility() {
            // Posted to the main handler, so sizing and the visibility change run in a later
            // main-thread pass instead of inside build; visibility follows
            // isTopSettingsPopupOpened, so a rebuild never opens a closed popup.
            MainHandler.handler.post(new Runnable() {
                @Override
                public void run() {
                    updatePopupLocation();
                    updatePopupSize();
                    popup.setVisibility(tc.vm.isTopSettingsPopupOpened ? View.VISIBLE : View.GONE);
                }
            });
        }

        /**
         * TIMER, GRID, TOUCH_SHOT, LEVEL and MUTE are always queued and three types depend on the
         * camera, so the row holds 5 to 8 icons; for example a back camera with flash and direct
         * edit gives FLASH, TIMER, DIRECT_EDIT, GRID, TOUCH_SHOT, LEVEL, MUTE.
         */
        private void populateQueue() {
            CameraModel cm = tc.cm;
            menuQueue.clear();
            // The map is cleared together with the queue because its icons are about to be
            // replaced, and a type dropped from the row, such as MIRROR after a switch to the back
            // camera, must no longer resolve.
            menuTypeAndViewMap.clear();

            if (cm.isFlashSupported()) {
                menuQueue.offer(MenuType.FLASH);
            }
            menuQueue.offer(MenuType.TIMER);

            if (tc.cp.ableToRunDirectEdit()) {
                menuQueue.offer(MenuType.DIRECT_EDIT);
            }

            menuQueue.offer(MenuType.GRID);
            menuQueue.offer(MenuType.TOUCH_SHOT);
            menuQueue.offer(MenuType.LEVEL);

            if (tc.cm.isFacingFront()){
                menuQueue.offer(MenuType.MIRROR);
            }

            menuQueue.offer(MenuType.MUTE);

        }

        /**
         * Reaches only the icons of the current row, through the map.
         */
        public void setEnabled(boolean b) {
            for (ImageView imageView : menuTypeAndViewMap.values()) {
                imageView.setEnabled(b);
            }
        }

        /**
         * Rebuilds the whole row from the current camera state: queue, holders, inflated icons,
         * then a deferred size and visibility pass.
         */
        public void build() {
            populateQueue();

            cols.clear();
            while (menuQueue.size() > 0) {
                MenuType menuType = menuQueue.poll();
                cols.add(new MoreBtnHolder(tc, menuType));
            }

            // The list is never empty, because populateQueue always queues at least five types;
            // these flags decide which icons get POPUP_INSIDE_PADDING on their outer side.
            cols.get(0).isFirst = true;
            cols.get(cols.size() - 1).isLast = true;

            // Old icons are removed first, so repeated builds on mode changes replace the row
            // instead of appending to it.
            popupHolder.removeAllViews();
            for (MoreBtnHolder holder : cols) {
                View rowView = buildHolderView(holder);
                popupHolder.addView(rowView);
            }

            updatePopupVisibility();
        }

        private View buildHolderView(MoreBtnHolder holder) {
            // The row layout's root is cast straight to RotatableImageView; icon must be set
            // before holder.build, which reads it.
            View view = LayoutInflater.from(popupHolder.getContext()).inflate(R.layout.take_top_settings_popup_row, null);
            holder.icon = (RotatableImageView)view;
            holder.build();
            return view;
        }

        @Subscribe
        public void update(MenuType type) {
            // Events that arrive before the view is ready are dropped; build still sets each
            // icon's state from preferences when it runs.
            if (ready == false) {
                return;
            }

            RotatableImageView v = menuTypeAndViewMap.get(type);
            // A type with no icon, for example MIRROR while the back camera is active, or any type
            // before the first build, is logged to NeloLog and ELog and otherwise ignored.
            if (v == null) {
                NeloLog.warn("NPE",
                        String.format("menuTypeAndViewMap size=%d, type=%s", menuTypeAndViewMap.size(), type),
                        "TopSettingsPopup.ViewEx.update(MenuType)");
                ELog.w(String.format("TopSettingsPopup.ViewEx.update(MenuType): menuTypeAndViewMap size=%d, type=%s",
                        menuTypeAndViewMap.size(),
                        type));
            } else {
                type.update(tc, v);
            }
        }

        @Subscribe
        public void onOrientationChanged(Orientation orientation) {
            // Rotates only the icons already in the row, with animation; MoreBtnHolder.build gives
            // icons created later the current orientation without animation.
            for (RotatableImageView view : menuTypeAndViewMap.values()) {
                view.setOrientation(orientation.degree, true);
            }
        }

        @Subscribe
        public void onStatus(ViewModel.CameraMode event) {
            // This handler and onChangeMode both take ViewModel.CameraMode, so every mode event
            // closes the popup and, for non-video modes, also rebuilds the row.
            ctrl.close();
        }

        /**
         * Video modes keep the previous row; a rebuild re-reads flash support, direct edit
         * availability and camera facing.
         */
        @Subscribe
        public void onChangeMode(ViewModel.CameraMode mode) {
            if (!mode.isVideo()) {
                build();
            }
        }

        /**
         * locate popup for more button 
         */
        private void updatePopupLocation() {
            // Without the more button there is nothing to align the arrow to, and a closed popup
            // is not repositioned.
            View v = tc.topMainMenu.topMoreBtn;
            if (v == null) {
                return;
            }
            if (vm.isTopSettingsPopupOpened == false) {
                return;
            }
            int[] xy = new int[2];
            v.getLocationInWindow(xy);
            // Puts the arrow under the centre of the more button: with the button at window x 600
            // and 96 px wide, x = 648, minus 7 dp (21 px at density 3), giving a left padding of
            // 627.
            int x = xy[0] + v.getWidth() / 2;
            x -= GraphicUtils.dipsToPixels(7);
            popupArrow.setPadding(x, 0, 0, 0);
        }

        private void updatePopupSize() {
            // Width needed to show every icon with ITEM_MARGIN between neighbours; at density 1
            // with 8 icons that is 8*40 + 7*13 + 2*18 = 447 px.
            int popupWidth = getPopupWidth(cols.size());

            int marginBetweenItems;
            // When the screen minus 10 dp on each side holds that width, the scroll view is pinned
            // to it and each icon gets half an ITEM_MARGIN per side, which makes one full
            // ITEM_MARGIN between neighbours; otherwise the row scrolls and calcMarginBetweenItems
            // widens the gaps.
            if (tc.owner.getResources().getDisplayMetrics().widthPixels - POPUP_OUTSIDE_MARGIN * 2 >= popupWidth) {
                popupScrollView.getLayoutParams().width = popupWidth;
                marginBetweenItems = ITEM_MARGIN / 2;
            } else {
                marginBetweenItems = calcMarginBetweenItems();
            }
            updateMargin(marginBetweenItems);

        }

        /**
         * Spacing is padding on the icon views themselves, so a gap counts as part of the
         * neighbouring icon's click area; the first icon gets POPUP_INSIDE_PADDING on its left and
         * the last on its right.
         */
        private void updateMargin(int marginBetweenItems) {
            int sideMargin = POPUP_INSIDE_PADDING;
            for (MoreBtnHolder holder : cols) {
                if (holder.isFirst) {
                    holder.icon.setPadding(sideMargin, 0, marginBetweenItems, 0);
                } else if (holder.isLast) {
                    holder.icon.setPadding(marginBetweenItems, 0, sideMargin, 0);
                } else {
                    holder.icon.setPadding(marginBetweenItems, 0, marginBetweenItems, 0);
                }
            }
        }

        /**
         * Finds the largest icon count i whose unscrolled width fits, then spreads the remaining
         * width so i icons plus half of the next fill the visible area. At density 1 with 8 icons
         * on a 360 px screen, the available width is 340. The widths for i = 8, 7 and 6 are 447,
         * 394 and 341, all too wide. i = 5 gives 288, so restWidth = 340 - 18 - 40*5.5 = 102, and
         * the margin per side is 102/5/2 = 10 px.
         */
        private int calcMarginBetweenItems() {
            int marginBetweenItems;
            int itemCount = cols.size();
            for (int i = itemCount; i > 0; i--) {
                int popupWidth = getPopupWidth(i);
                if (tc.owner.getResources().getDisplayMetrics().widthPixels - POPUP_OUTSIDE_MARGIN * 2 < popupWidth) {
                    continue;
                }

                float restWidth = tc.owner.getResources().getDisplayMetrics().widthPixels - POPUP_OUTSIDE_MARGIN * 2;
                restWidth -= POPUP_INSIDE_PADDING;
                restWidth -= ITEM_WIDTH * (i + 1 - 0.5f);

                marginBetweenItems = (int)(restWidth / i / 2.0f);
                return marginBetweenItems;
            }

            // Reached only when not even one icon fits, meaning the available width is under 40 +
            // 36 dp; it falls back to a fixed 27 dp gap, split over both sides.
            marginBetweenItems = GraphicUtils.dipsToPixels(27) / 2;
            return marginBetweenItems;
        }

        /**
         * Width of i icons with ITEM_MARGIN between neighbours and POPUP_INSIDE_PADDING at both
         * ends, all in pixels; i = 1 gives 76 dp.
         */
        private int getPopupWidth(int i) {
            int popupWidth = i * ITEM_WIDTH;
            popupWidth += (i - 1) * ITEM_MARGIN;
            popupWidth += POPUP_INSIDE_PADDING * 2;
            return popupWidth;
        }

        /**
         * Called by Ctrl.open after the flag has changed; size and arrow position are recomputed
         * before the fade starts, and the fade target follows isTopSettingsPopupOpened.
         */
        public void show() {
            updatePopupLocation();
            updatePopupSize();

            AlphaAnimationHelper.show(popup, vm.isTopSettingsPopupOpened, true, 300);
        }

        /**
         * Links one MenuType to its inflated icon; icon stays null until buildHolderView sets it,
         * which is why setOrientation checks it.
         */
        public class MoreBtnHolder implements Rotatable {
            public MenuType menuType;
            public RotatableImageView icon;
            public boolean isFirst;
            public boolean isLast;
            private final TakeCtrl tc;

            public MoreBtnHolder(TakeCtrl tc, MenuType menuType) {
                this.menuType = menuType;
                this.tc = tc;
            }

            public void build() {
                // Registration happens only here, so a holder that was never built leaves its type
                // unmapped; the queue holds no duplicate types, so each key maps to exactly one
                // icon.
                menuTypeAndViewMap.put(menuType, icon);

                // Applied without animation so a new icon matches the rest of the row at once.
                icon.setOrientation(tc.vm.orientation.degree, false);

                icon.setImageResource(menuType.resId);
                ResType.IMAGE.apply(StyleGuide.WHITE_WITH_YELLOW_SELECTABLE, Option.DEEPCOPY, icon);
                // The icon's initial state comes from the stored settings straight away, without
                // waiting for a bus event.
                menuType.update(tc, icon);

                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resolved at click time through tc.topSettingsPopup, not captured when
                        // the listener is built.
                        menuType.onClick(tc.topSettingsPopup.ctrl);
                    }
                });
            }

            @Override
            public void setOrientation(int orientation, boolean animation) {
                if (icon != null) {
                    icon.setOrientation(orientation, animation);
                }
            }
        }
    }

    /**
     * Each constant pairs an icon drawable with two hooks: onClick wraps its own
     * PopupOnClickListener call in RepeatedTapPreventor.apply, and update reads the stored setting
     * and marks the icon; several update methods also refresh other parts of the take screen.
     */
    public enum MenuType {
        FLASH(R.drawable.selector_take_top_flash) {
            @Override
            void onClick(final PopupOnClickListener listener) {
                RepeatedTapPreventor.apply(new Action0() {
                    @Override
                    public void call() {
                        listener.onClickFlashBtn();
                    }
                });

            }

            @Override
            void update(TakeCtrl tc, RotatableImageView v) {
                if (v != null) {
                    // The stored flash type sets both the drawable state index and the selected
                    // look.
                    FlashType type = tc.cameraPref.getFlashType();
                    v.setStateIdx(type.stateIdx);
                    v.setSelected(type.isOn());
                }
            }
        },
        TIMER(R.drawable.selector_take_top_timer) {
            @Override
            void onClick(final PopupOnClickListener listener) {
                RepeatedTapPreventor.apply(new Action0() {
                    @Override
                    public void call() {
                        listener.onClickTimerBtn();
                    }
                });

            }

            @Override
            void update(TakeCtrl tc, RotatableImageView v) {
                // Timer state is read from statePref, not cameraPref, and the surface's timer text
                // is refreshed along with the icon.
                TimerType type = tc.statePref.getTimerType();
                v.setStateIdx(type.stateIdx);
                v.setSelected(type.isOn());

                tc.takeSurface.updateTimerText();
            }
        },
        DIRECT_EDIT(R.drawable.take_direct_edit_skin_flat) {
            @Override
            void onClick(final PopupOnClickListener listener) {
                RepeatedTapPreventor.apply(new Action0() {
                    @Override
                    public void call() {
                        listener.onClickDirectEditBtn();
                    }
                });
            }

            @Override
            void update(TakeCtrl tc, RotatableImageView v) {
                if (v != null) {
                    v.setSelected(tc.cameraPref.isDirectEdit());
                }
                // The shutter option button is refreshed even when no icon exists for this type.
                tc.bottomMainMenu.updateShutterOptionBtn();
            }
        },
        LEVEL(R.drawable.take_horizon_skin_flat) {
            @Override
            void onClick(final PopupOnClickListener listener) {
                RepeatedTapPreventor.apply(new Action0() {
                    @Override
                    public void call() {
                        listener.onClickLevelBtn();
                    }
                });

            }

            @Override
            void update(TakeCtrl tc, RotatableImageView v) {
                boolean on = tc.cameraPref.isLevelOn();
                // The level guide's orientation listener is switched only while the take fragment
                // is visible, while the level overlay is updated either way.
                if (tc.tm.getFragmentStatus().visible) {
                    tc.takeSurface.levelGuide.enableOrientationEventListener(on);
                }
                if (v != null) {
                    v.setSelected(on);
                }
                tc.takeSurface.updateLevel();
            }
        },
        GRID(R.drawable.take_guide_skin_flat) {
            @Override
            void onClick(final PopupOnClickListener listener) {
                RepeatedTapPreventor.apply(new Action0() {
                    @Override
                    public void call() {
                        listener.onClickGridBtn();
                    }
                });

            }

            @Override
            void update(TakeCtrl tc, RotatableImageView v) {
                // Reads the grid flag from tc.vm.takeViewModelType, while onClickGridBtn writes it
                // through cameraPref.
                boolean on = tc.vm.takeViewModelType.grid();
                if (v != null) {
                    v.setSelected(on);
                }
                tc.takeSurface.updateGrid();
            }
        },
        MIRROR(R.drawable.take_mirror_skin_flat) {
            @Override
            void onClick(final PopupOnClickListener listener) {
                RepeatedTapPreventor.apply(new Action0() {
                    @Override
                    public void call() {
                        listener.onClickMirrorBtn();
                    }
                });

            }

            @Override
            void update(TakeCtrl tc, RotatableImageView v) {
                if (v != null) {
                    v.setSelected(tc.cameraPref.isMirrorMode());
                }
            }
        },
        TOUCH_SHOT(R.drawable.take_touch_skin_flat) {
            @Override
            void onClick(final PopupOnClickListener listener) {
                RepeatedTapPreventor.apply(new Action0() {
                    @Override
                    public void call() {
                        listener.onClickTouchShotBtn();
                    }
                });
            }

            @Override
            void update(TakeCtrl tc, RotatableImageView v) {
                boolean on = tc.vm.takeViewModelType.touch();
                if (v != null) {
                    v.setSelected(on);
                }
                // Besides the icon, redraws the touch guide and invalidates the focus control.
                tc.takeSurface.updateTouchGuide();
                tc.cameraCtrl.getFocusCtrl().invalidate();
            }

        },
        MUTE(R.drawable.selector_take_top_mute) {
            @Override
            void onClick(final PopupOnClickListener listener) {
                RepeatedTapPreventor.apply(new Action0() {
                    @Override
                    public void call() {
                        listener.onClickMuteBtn();
                    }
                });
            }

            @Override
            void update(TakeCtrl tc, RotatableImageView v) {
                if (v != null) {
                    // Selection is inverted: the icon shows as selected while mute is off.
                    v.setSelected(!tc.cameraPref.isMuteOn());
                }
            }
        };

        /**
         * Drawable that MoreBtnHolder.build puts on this type's icon.
         */
        final public int resId;

        private MenuType(int resId) {
            this.resId = resId;
        }

        abstract void onClick(PopupOnClickListener listener);

        abstract void update(TakeCtrl tc, RotatableImageView v);
    }

    /**
     * One callback per MenuType; Ctrl is the implementation that icon clicks reach.
     */
    public static interface PopupOnClickListener {
        void onClickFlashBtn();

        void onClickTimerBtn();

        void onClickDirectEditBtn();

        void onClickGridBtn();

        void onClickTouchShotBtn();

        void onClickMirrorBtn();

        void onClickLevelBtn();

        void onClickMuteBtn();
    }

    /**
     * Most handlers read the current preference, derive the next type, store it, send the type's
     * nstat event and show its tooltip param. It also opens and closes the popup and consumes back
     * presses while the popup is open.
     */
    public static class Ctrl extends BaseCtrl implements PopupOnClickListener, BackPressable {
        /**
         * The camera preference taken from the TakeCtrl when this controller is constructed.
         */
        private final CameraPreferenceAsyncImpl pref;

        public Ctrl(TakeCtrl tc) {
            super(tc);
            pref = tc.cameraPref;
        }

        @Override
        public void onClickFlashBtn() {
            // getNext is given tc.cm, so the flash cycle can depend on the camera model.
            FlashType type = pref.getFlashType().getNext(tc.cm);
            tc.sendEvent(type.nstat);
            pref.setFlashType(type);
            showTooltip(type.param);
        }

        @Override
        public void onClickTimerBtn() {
            // The cycle runs on statePref, the same store TIMER.update reads from.
            TimerType type = tc.statePref.getTimerType().next();
            tc.sendEvent(type.nstat);
            showTooltip(type.param);
            tc.statePref.setTimerType(type);
        }

        @Override
        public void onClickDirectEditBtn() {
            // The type is derived from the value before the toggle, and the event and the tooltip
            // both use that type; the grid, mirror and level handlers follow the same order.
            DirectEditType type = DirectEditType.nextValueOf(pref.isDirectEdit());
            pref.setDirectEdit(!pref.isDirectEdit());
            tc.sendEvent(type.nstat);
            showTooltip(type.param);
        }


        @Override
        public void onClickGridBtn() {
            GridType type = GridType.nextValueOf(pref.isGridOn());
            pref.setGridOn(!pref.isGridOn());
            tc.sendEvent(type.nstat);
            showTooltip(type.param);
        }

        @Override
        public void onClickTouchShotBtn() {
            TouchShotType type = TouchShotType.nextValueOf(pref.getTouchShotType().isOn());
            tc.sendEvent(type.nstat);
            pref.setTouchShotType(type);
            showTooltip(type.param);

            // Turning touch shot ON while a bottom popup is open closes that popup; turning it off
            // leaves the popup alone.
            if (type == TouchShotType.ON && tc.vm.getPopupType().opened()) {
                tc.bottomPopup.ctrl.close();
            }

        }

        @Override
        public void onClickMirrorBtn() {
            MirrorType type = MirrorType.nextValueOf(pref.isMirrorMode());
            pref.setMirrorMode(!pref.isMirrorMode());
            tc.sendEvent(type.nstat);
            showTooltip(type.param);
        }

        @Override
        public void onClickLevelBtn() {
            LevelType type = LevelType.nextValueOf(pref.isLevelOn());
            pref.setLevelOn(!pref.isLevelOn());
            tc.sendEvent(type.nstat);
            showTooltip(type.param);
        }

        @Override
        public void onClickMuteBtn()  {

            // Dialogs appear only when turning mute on (it is currently off) and LocaleHelper asks
            // for the alert; turning mute off, or any case without the alert, toggles at once.
            if (LocaleHelper.needToShowMuteAlert() && !pref.isMuteOn()) {
                // Three cases: the camera can disable the shutter sound, so a single confirm
                // dialog; preview capture was already configured, so an explanation with an option
                // to reconfigure; otherwise straight to the configuration dialog.
                if (tc.cm.canDisableShutterSound()) {
                    // Confirming and cancelling both toggle mute, so this dialog only informs.
                    new CustomAlertDialog.Builder(tc.owner)
                        .titleText(R.string.mute_title)
                        .contentText(R.string.mute_supported_message)
                        .positiveText(R.string.button_confirm)
                        .positiveStyle(CustomAlertDialog.Builder.NORMAL)
                        .positiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                toggleMute();
                            }
                        })
                        .onCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                toggleMute();
                            }
                        })
                        .show();
                } else if (pref.impl.isPreviewCaptureConfigured()) {
                    // The message depends on whether preview capture is on; choosing to change the
                    // config opens showMuteConfig and leaves mute unchanged, while confirm or
                    // cancel toggles it.
                    new CustomAlertDialog.Builder(tc.owner)
                        .titleText(R.string.mute_title)
                        .contentText(pref.isPreviewCaptureOn() ? R.string.mute_low_message : R.string.mute_high_message)
                        .negativeText(R.string.mute_change_config)
                        .negativeListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showMuteConfig();
                            }
                        })
                        .positiveText(R.string.button_confirm)
                        .positiveStyle(CustomAlertDialog.Builder.NORMAL)
                        .positiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                toggleMute();
                            }
                        })
                        .onCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                toggleMute();
                            }
                        })
                        .show();
                } else {
                    // Nothing is configured yet, so the test-shot dialog is shown and mute stays
                    // off for now.
                    showMuteConfig();
                }
            }
            else {
                toggleMute();
            }
        }

        /**
         * End point of every mute path: derives the type from the old value before flipping it,
         * and unlike the other toggles it sends no nstat event.
         */
        private void toggleMute() {
            MuteType type = MuteType.nextValueOf(pref.isMuteOn());
            pref.setMuteOn(!pref.isMuteOn());
            showTooltip(type.param);
        }

        /**
         * Offers a test shot. On confirm, if the camera is ready, test mode is set and a shot
         * runs, and its result returns through onStatus(TestShotCompleted). If the camera isn't
         * ready, or the dialog is declined, mute stays as it was.
         */
        private void showMuteConfig() {
            new CustomAlertDialog.Builder(tc.owner)
                    .titleText(R.string.mute_title)
                    .contentText(R.string.mute_message)
                    .negativeText(R.string.mute_cancel_config)
                    .positiveText(R.string.mute_config)
                    .positiveStyle(CustomAlertDialog.Builder.NORMAL)
                    .positiveListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (tc.cm.isReadyToShot()) {
                                tc.cm.setTestMode(true);
                                tc.cameraCtrl.runShot();
                            }
                        }
                    })
                    .show();
        }

        /**
         * The tooltip is anchored 15 dp from the bottom popup when one is open, otherwise from the
         * bottom main menu.
         */
        private void showTooltip(SimpleTooltipCtrl.BaseParam param) {
            tc.simpleTooltipCtrl.show(
                    new SimpleTooltipCtrl.Param.Builder()
                    .baseParam(param)
                    .position(tc.vm.getPopupType().opened() ?
                            tc.bottomPopup.popup :
                            tc.bottomMainMenu.bottomMenu)
                    .offsetInDp(15)
                    .build());
        }

        public void close() {
            open(false);
        }

        /**
         * Returns true only when it closed an open popup, so the caller can skip its own back
         * handling.
         */
        public boolean onBackPressed() {
            boolean backKeyProcessed;
            if (tc.vm.isTopSettingsPopupOpened) {
                close();
                backKeyProcessed = true;
            } else {
                backKeyProcessed = false;
            }
            return backKeyProcessed;
        }

        /**
         * Does nothing while the popup's fade is still running or when the popup is already in the
         * requested state; a request made during the fade is dropped, not queued. Otherwise it
         * flips the shared flag and lets show() animate to it.
         */
        public void open(boolean open) {
            if (AnimatingAwareHelper.isAnimating(ViewModel.AnimType.TOP_SETTINGS_POPUP)) {
                return;
            }
            if (tc.vm.isTopSettingsPopupOpened == open) {
                return;
            }
            tc.vm.isTopSettingsPopupOpened = open;
            tc.topSettingsPopup.show();
        }

        /**
         * Same guards as open, so a toggle during the fade is ignored.
         */
        public void toggle() {
            open(!tc.vm.isTopSettingsPopupOpened);
        }

        /**
         * Finishes the flow started in showMuteConfig: test mode is cleared first, then the user
         * picks which capture setting to keep.
         */
        @Subscribe
        public void onStatus(CameraPictureCallback.TestShotCompleted event) {
            tc.cm.setTestMode(false);

            // autoDismissOnClicked(false) keeps this dialog up after a button tap, so each
            // listener dismisses it itself before opening the completion dialog.
            new CustomAlertDialog.Builder(tc.owner)
                    .titleText(R.string.mute_config_title)
                    .contentText(R.string.mute_config_message)
                    .positiveText(R.string.mute_config_no)
                    .positiveStyle(CustomAlertDialog.Builder.NORMAL)
                    .positiveListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button stores preview capture off and the negative
                            // button stores it on; in either completion dialog, confirm or cancel
                            // toggles mute.
                            pref.setPreviewCaptureOn(false);
                            AlertDialogHelper.dismissDialogSafely(dialog);
                            new CustomAlertDialog.Builder(tc.owner)
                                .titleText(R.string.mute_config_complete_title)
                                .contentText(R.string.mute_high_complete_message)
                                .positiveText(R.string.button_confirm)
                                .positiveListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        toggleMute();
                                    }
                                })
                                .onCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        toggleMute();
                                    }
                                })
                                .show();
                        }
                    })
                    .autoDismissOnClicked(false)
                    .negativeText(R.string.mute_config_yes)
                    .negativeListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pref.setPreviewCaptureOn(true);
                            AlertDialogHelper.dismissDialogSafely(dialog);
                            new CustomAlertDialog.Builder(tc.owner)
                                .titleText(R.string.mute_config_complete_title)
                                .contentText(R.string.mute_low_complete_message)
                                .positiveText(R.string.button_confirm)
                                .positiveListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        toggleMute();
                                    }
                                })
                                .onCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        toggleMute();
                                    }
                                })
                                .show();
                        }
                    })
                    .show();
        }

    }
}
