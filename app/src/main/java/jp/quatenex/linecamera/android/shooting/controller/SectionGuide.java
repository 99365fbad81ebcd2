/*
 * Runs the collage (section) picker of the shooting screen: a three-page ViewPager with a 3x3 grid
 * of section layouts on each page and aspect-ratio buttons on the first page. ViewEx owns the
 * views and shows or hides them from the view model's sectionGuideOpened flag. Ctrl keeps the
 * SectionGuideInfo, reacts to bus messages and taps, and writes the chosen layout index and ratio
 * into tc.tm and the camera. It also turns the current crop into a normalized collage rectangle
 * that it hands to the renderer on its draw thread. The shared layout index in tc.tm is global
 * (page * 9 + item, -1 for none). cameraCtrl is assigned only by setCameraCtrl, so that call has
 * to come before any ratio tap, list tap or reserved shot.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.app.Activity;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.linecorp.b612.android.filter.oasis.FilterOasisParam;
import com.nhn.android.common.image.filter.FilterLibHelper;
import com.squareup.otto.Subscribe;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.attribute.BackPressable;
import jp.quatenex.common.android.utils.attribute.StateRestorable;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.shooting.model.AspectRatioType;
import jp.quatenex.linecamera.android.shooting.model.CameraModel;
import jp.quatenex.linecamera.android.shooting.model.CameraModelIntf;
import jp.quatenex.linecamera.android.shooting.model.Orientation;
import jp.quatenex.linecamera.android.shooting.model.SectionGuideInfo;
import jp.quatenex.linecamera.android.shooting.model.SectionLayout;
import jp.quatenex.linecamera.android.shooting.model.SectionLayoutList;
import jp.quatenex.linecamera.android.shooting.model.SectionPathBuilder;
import jp.quatenex.linecamera.android.shooting.widget.SectionLayoutView;

/**
 * Groups the view half (ViewEx), the controller (Ctrl), the ratio-per-page enum, and the pager and
 * grid adapters, which share the page and item constants declared below.
 */
public class SectionGuide {

    public static class ViewEx extends BaseViewEx {


        public Ctrl ctrl;
        /**
         * Root of the guide; ButterKnife binds viewPager and indicatorLayout from it in onCreate,
         * so they are null until then.
         */
        public View sectionLayout;

        @Bind(R.id.take_section_view_pager)
        public ViewPager viewPager;
        @Bind(R.id.take_section_pager_indicator)
        public ViewGroup indicatorLayout;

        /**
         * Created once in onCreate and handed to every pager adapter that update builds; it
         * forwards the tap and then closes the guide.
         */
        OnItemClickListener collageListItemClickListener;
        private ViewPager.OnPageChangeListener pageChangeListener;

        public ViewEx(TakeCtrl tc) {
            super(tc);
            // Registered on tc before the Ctrl is built, so Ctrl code can reach this view through
            // tc.sectionGuide.
            tc.sectionGuide = this;
            ctrl = new Ctrl(tc);
        }

        @Override
        protected void onCreate() {
            sectionLayout = vf.findViewById(R.id.take_section_layout);
            ButterKnife.bind(this, sectionLayout);
            collageListItemClickListener = new OnItemClickListener() {
                @Override
                public void onItemClick(View v, SectionLayout sectionLayout, int position) {

                    ctrl.onCollageListItemClick(v, sectionLayout, position);
                    // The guide closes on every item tap, including a tap on the already selected
                    // item, where the controller does nothing else.
                    ctrl.setSectionGuideOpened(false);

                }
            };
        }

        @Override
        public void onReady() {
            super.onReady();
            refresh();
        }

        @OnClick(R.id.take_top_background_layout)
        void onClickBackground() {
            ctrl.setSectionGuideOpened(false);
        }

        /**
         * Visibility follows the view-model flag, and the pager is rebuilt only while the guide is
         * open.
         */
        public void refresh() {
            sectionLayout.setVisibility(tc.vm.sectionGuideOpened.getValue() ? View.VISIBLE : View.GONE);
            if (tc.vm.sectionGuideOpened.getValue()) {
                update();
            }
        }

        /**
         * Builds a fresh adapter on each call, so all pages are recreated, then jumps to the page
         * holding the global index. For example, index 13 gives page 13/9 = 1, and index -1 gives
         * page 0 because Java integer division truncates toward zero.
         */
        public void update() {

            SectionGuidePagerAdapter adapter = new SectionGuidePagerAdapter(this, collageListItemClickListener);
            viewPager.setAdapter(adapter);
            int index = tc.tm.getSectionLayoutIndex();
            viewPager.setCurrentItem(index/SectionGuide.ITEM_COUNT_PER_PAGE);

            // Drops the listener from the previous call; without this, every update would add one
            // more listener to the pager.
            if (pageChangeListener != null) {
                viewPager.removeOnPageChangeListener(pageChangeListener);
            }
            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // The guard keeps position + 1 inside the indicator children. Alphas blend
                    // between 0.3 and 1.0; at positionOffset 0.25, v1 gets 0.75*0.7+0.3 = 0.825
                    // and v2 gets 0.25*0.7+0.3 = 0.475.
                    if (position < indicatorLayout.getChildCount() - 1) {
                        View v1 = indicatorLayout.getChildAt(position);
                        View v2 = indicatorLayout.getChildAt(position + 1);
                        v1.setAlpha((1f - positionOffset) * 0.7f + 0.3f);
                        v2.setAlpha(positionOffset * 0.7f + 0.3f);
                    }
                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };
            viewPager.addOnPageChangeListener(pageChangeListener);

            // Every dot is dimmed first, and only the page of the current layout is shown at full
            // alpha; this needs at least as many indicator children as pages.
            for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
                indicatorLayout.getChildAt(i).setAlpha(0.3f);
            }
            indicatorLayout.getChildAt(index/SectionGuide.ITEM_COUNT_PER_PAGE).setAlpha(1.0f);

            // Every rebuild also refreshes the overlay and hides any simple tooltip.
            tc.overlayCtrl.update();
            tc.simpleTooltipCtrl.hide();
        }

        interface OnItemClickListener {
            void onItemClick(View v, SectionLayout sectionLayout, int position);
        }
    }

    /**
     * Controller for the guide: keeps the SectionGuideInfo, takes bus messages (ratio,
     * orientation, ready-to-shot), changes layout and ratio, computes the collage rectangle and
     * queues interval shots.
     */
    public static class Ctrl extends BaseCtrl implements BackPressable, StateRestorable {

        /**
         * Category name for the NStat events sent on list taps.
         */
        public static final String TAP = "cmr_tap";

        static final String KEY_GUIDE_INFO = "guideInfo";
        private static final LogObject LOG = FilterLibHelper.LOG;
        private Activity owner;
        private CameraModel cm;

        /**
         * Singleton that shot pushes each save request to; its state is saved and restored along
         * with guideInfo.
         */
        CameraImageSaver saver = CameraImageSaver.instance();
        private CameraCtrl cameraCtrl;
        /**
         * Cached result of buildHasShutterShade, recomputed in the constructor and in every
         * updateCaptureRect that gets past its early return.
         */
        private boolean hasShutterShade = false;

        /**
         * Starting values; the constructor then overwrites the layout index and aspect ratio from
         * tc.tm, unless a saved instance replaces the whole object.
         */
        public SectionGuideInfo guideInfo = new SectionGuideInfo(
                0.5625f, Orientation.PORTRAIT_0, 0, 5);
        /**
         * Normalized (0 to 1) crop rectangle passed to the renderer; it stays at the default until
         * updateCaptureRect succeeds.
         */
        RectF collageRect = FilterOasisParam.DEFAULT_RECT;

        /**
         * Set by shot when the guide needs a shot after an interval. It is cleared when that shot
         * runs or whenever the ratio or layout changes.
         */
        boolean shotAfterIntervalReserved = false;


        public Ctrl(TakeCtrl tc) {
            super(tc);
            owner = tc.owner;
            cm = tc.cm;
            guideInfo.setBus(tc.bus);
            // guideInfo keeps the index within its page, while tc.tm keeps the global one: 13 % 9
            // = 4, and -1 % 9 stays -1 in Java.
            guideInfo.setSectionLayoutIndex(tc.tm.getSectionLayoutIndex() % SectionGuide.ITEM_COUNT_PER_PAGE);
            guideInfo.setAspectRatio(tc.tm.getRawAspectRatioType().getRatioValue());
            // A restored parcel replaces the object built above, so the index and ratio set just
            // before are discarded in that case.
            onRestoreState(tc.savedState);
            // Computed after the restore so that it reflects the guideInfo actually in use, with
            // collageRect still at its default.
            hasShutterShade = buildHasShutterShade();
        }

        /*************************************************************************
         * Bus messages
         *************************************************************************/


        @Subscribe
        public void onCameraRectRatioChanged(CaptureRectStatus.Ratio ratio) {
            // Rebuilds the pager through ViewEx.update rather than refresh, so it runs even while
            // the guide is hidden; the capture rect is not recomputed here.
            tc.sectionGuide.update();
        }

        @Override
        public void onReady() {
            super.onReady();
            // Runs the full refresh chain: menu, guide view and capture rectangle.
            update();
        }

        /*************************************************************************
         * Operations
         *************************************************************************/

        private void set(AspectRatioType ratio) {
            // Choosing a ratio always clears the collage layout (index -1).
            updateLayoutIndex(-1, ratio);
            clearIntervalShotAndUpdate();
        }

        /**
         * Passing -1 clears the layout and leaves the ratio alone. Any other global index selects
         * the ratio of its page by enum order; for example, 20/9 = 2 gives NINE_SIXTEEN, that is,
         * 9:16.
         */
        public void set(int itemIndex) {
            if (itemIndex == -1) {
                updateLayoutIndex(-1, null);
            } else {
                updateLayoutIndex(itemIndex, RatioButtonType.values()[itemIndex/SectionGuide.ITEM_COUNT_PER_PAGE].aspectRatioType);
            }
            clearIntervalShotAndUpdate();
        }

        
        /**
         * Reads the previous global index before overwriting it. When the new index is not -1,
         * both branches pick THREE_TO_FOUR for the preview; only clearing to -1 uses the requested
         * ratio itself.
         */
        private void updateLayoutIndex(int itemIndex, @Nullable AspectRatioType ratio) {
            int origLayoutIndex = tc.tm.getSectionLayoutIndex();
            tc.tm.setSectionLayoutIndex(itemIndex);

            if (ratio != null) {
                AspectRatioType oldPreview = tc.tm.getEffAspectRatioType();
                AspectRatioType newPreview;
                if (origLayoutIndex == -1 && itemIndex != -1) {
                    newPreview = AspectRatioType.THREE_TO_FOUR;
                } else if (origLayoutIndex != -1 && itemIndex != -1) {
                    newPreview = AspectRatioType.THREE_TO_FOUR;
                } else {
                    newPreview = ratio;
                }
                
                // When changeAspectRatio returns false, the out-of-focus UI is refreshed instead.
                if (!tc.cameraCtrl.changeAspectRatio(tc.tm.getRawAspectRatioType(), oldPreview, ratio, newPreview)) {
                    tc.fx2Ctrl.updateOutFocusUI(true);
                }
                // setAspectRatio also clears any reserved shot and runs update, so set() runs the
                // update chain twice.
                setAspectRatio(ratio.getRatioValue());
            }
            // Stores only the within-page index; -1 stays -1.
            guideInfo.setSectionLayoutIndex(itemIndex%SectionGuide.ITEM_COUNT_PER_PAGE);
        }

        public void resetGuideInfo() {
            guideInfo.reset();
            update();
        }

        @Subscribe
        public void onOrientation(Orientation orientation) {
            // The orientation is kept in guideInfo, although updateCaptureRect and
            // getWidthForCapture build their paths in PORTRAIT_0.
            guideInfo.setOrientation(orientation);
            update();
        }
        
        /*************************************************************************
         * public API
         *************************************************************************/

        private void update() {
            // Order: menu, then guide view, then the capture rectangle, which also posts the RECT
            // status on the bus.
            tc.topMainMenu.updateSectionLayout();
            tc.sectionGuide.update();
            updateCaptureRect();
        }
                
        /**
         * A single section never gets a shade. With several sections, the shade is on when
         * collageRect lies inside the full-width band y 0.1 to 0.9: (0,0.2,1,0.8) gives true, and
         * (0,0,1,1) gives false because its top is above 0.1.
         */
        private boolean buildHasShutterShade() {
            if (guideInfo.isSingleSection()) {
                return false;
            }
            
            RectF rectTop = new RectF(0.0f, 0.1f, 1.0f, 0.9f);
            if (rectTop.contains(collageRect)) {
                return true;
            }
            return false;

        }

        public boolean hasShutterShade() {
            return hasShutterShade;
        }

        /**
         * For 1:1 the width is max size * 4/3, capped at the device's max texture size; for
         * example, 1920 gives 2560, which a 2048 cap cuts to 2048. Other ratios use the max size
         * directly.
         */
        public static int getWidthForCapture(AspectRatioType ratio, boolean isCollageMode) {
            if (ratio.isOneToOne()) {
                return Math.min(AppPreferenceAsyncImpl.instance().getMaxTextureSize(),
                        TakeModel.getMaxSize(isCollageMode) * 4 / 3);
            } else {
                return TakeModel.getMaxSize(isCollageMode);
            }
        }

        /**
         * Three cases: 32768 when saving without a filter, the ratio-based width for a single
         * section, and otherwise a width taken from the current section's bounds.
         */
        public int getWidthForCapture() {
            boolean isCollageMode = tc.cp.getCameraLaunchType().isCollageMode();
            int width = 0;
            if (tc.needToSaveWithoutFilter()) {
                width = 32768;
            } else if (guideInfo.isSingleSection()) {
                width = getWidthForCapture(tc.tm.getEffAspectRatioType(), isCollageMode);
            } else {
                SectionLayout.Section section = guideInfo.getCurrentSection();
                // Builds the section path on a max-size canvas shaped by the guide's aspect ratio;
                // with max 1920 and ratio 0.75 the canvas is 1440 x 1920.
                int sectionPathWidth = (int)(TakeModel.getMaxSize(isCollageMode)*guideInfo.aspectRatio);
                int sectionPathHeight = TakeModel.getMaxSize(isCollageMode);
                Orientation orientation = Orientation.PORTRAIT_0;
                Path path = section.buildPath(sectionPathWidth, sectionPathHeight, orientation);
                RectF rectF = new RectF();
                path.computeBounds(rectF, true);
                // A portrait collageRect uses the section's bounds height. Otherwise the bounds
                // width is divided by the ratio: a 720 x 960 section gives 960 either way.
                if (collageRect.height() >= collageRect.width()) {
                    width = (int)rectF.height();
                } else {
                    width = (int)(rectF.width()/guideInfo.aspectRatio);
                }
            }
            return width;
        }

        /**
         * Turns the layout composer's crop, or the collage crop, into the normalized rectangle,
         * applies small screen-based corrections, caches the shade flag, posts RECT and queues the
         * values for the renderer.
         */
        public void updateCaptureRect() {
            LayoutComposer composer = cm.getLayoutComposer();
            RectF relativeRect = composer.getRelativeCropRect();
            // Returns early while the composer has no crop yet; collageRect, the shade flag and
            // the renderer keep their old values, and nothing is posted.
            if (relativeRect.width() <= 0 || relativeRect.height() <= 0) {
                return;
            }
            boolean isCollageMode = !guideInfo.isSingleSection();
            if (isCollageMode) {
                // In collage mode the crop comes from the section layout laid over the global
                // surface size, always built in portrait.
                SectionPathBuilder bulider = new SectionPathBuilder(guideInfo,
                        composer.getGlobalSurfaceRect().width(),
                        composer.getGlobalSurfaceRect().height(),
                        Orientation.PORTRAIT_0
                );
                relativeRect = bulider.getCropRectF();
            }

            RectF normalizedRect = composer.getNormalizedRelativeRect(relativeRect);
            // Full-screen single shots widen the rectangle slightly on both sides, by less on
            // taller screens: a screenHeight of 1080 falls in the 1280 band, so each side grows by
            // 0.003 and the width by 0.006.
            if (!isCollageMode &&tc.tm.getEffAspectRatioType().isFull()) {
                if (tc.composer.screenHeight <= 800) {
                    normalizedRect.inset(-0.004f, 0);
                } else if (tc.composer.screenHeight <= 1280) {
                    normalizedRect.inset(-0.003f, 0);
                } else if (tc.composer.screenHeight <= 1920) {
                    normalizedRect.inset(-0.002f, 0);
                } else {
                    normalizedRect.inset(-0.001f, 0);
                }

            }
            // A 1:1 single shot pushes the bottom edge down by 0.004.
            if (!isCollageMode && tc.tm.getRawAspectRatioType().isOneToOne()) {
                normalizedRect.bottom+=0.004f;
            }
            // An uncropped surface in single mode replaces every correction above with the default
            // rectangle.
            if (!cm.isSurfaceCropped() && !isCollageMode) {
                normalizedRect = FilterOasisParam.DEFAULT_RECT;
            }
            collageRect = normalizedRect;
            hasShutterShade = buildHasShutterShade();
            tc.bus.post(CaptureRectStatus.Rect.RECT);


            LOG.debug(String.format("CollageRect=%s",
                    collageRect));
            // The mode is captured now, but collageRect is read from the field when the runnable
            // runs on the draw thread and copied there, so the renderer gets the latest rectangle
            // rather than a shared reference.
            final boolean collageMode = isCollageMode;
            tc.renderCtrl.getRenderer().runOnDraw(new Runnable() {
                @Override
                public void run() {
                    FilterOasisParam.setCollageMode(collageMode);
                    FilterOasisParam.setCollageRect(new RectF(collageRect));
                }
            });
        }

        /**
         * The save request gets a clone taken before the section index advances, so it records the
         * section just shot; in test mode the index does not advance.
         */
        public void build(SaveRequest saveReq) {
            saveReq.info = (SectionGuideInfo)this.guideInfo.clone();
            saveReq.build();

            if (!cm.isTestMode()) {
                guideInfo.increaseSectionIdx(!saveReq.param.finalShot);
                update();
            }
        }

        /**
         * With an interval needed, a shot is reserved and tried at once; if the camera is not
         * ready yet, onReadyToShot retries it. The save request is pushed in both cases.
         */
        public void shot(SaveRequest saveReq) {
            if (guideInfo.needToRunShotAfterInterval()) {
                shotAfterIntervalReserved = true;
                runShotIfReserved();
            }
            saver.pushSaveRequest(saveReq);
        }

        private void runShotIfReserved() {
            if (AppConfig.isDebug()) {
                LOG.info(String.format("runShotIfReserved (%s, %s)",
                        shotAfterIntervalReserved, cm.isSavingInProgress()));
            }
            // A reservation fires at most one runShot, because the flag is cleared right after the
            // shot is started.
            if (shotAfterIntervalReserved && cm.isReadyToShot()) {
                cameraCtrl.runShot();
                shotAfterIntervalReserved = false;
            }
        }

        public void setAspectRatio(float ratio) {
            guideInfo.setAspectRatio(ratio);
            clearIntervalShotAndUpdate();
        }

        /**
         * A pending interval shot is dropped on any ratio or layout change, so it cannot fire for
         * a different guide.
         */
        protected void clearIntervalShotAndUpdate() {
            shotAfterIntervalReserved = false;
            update();
        }

        /*************************************************************************
         * StateRestorable
         *************************************************************************/

        @Override
        public void onRestoreState(Bundle savedInstanceState) {
            // guideInfo and the saver's state are restored only when the bundle holds a parcel
            // under KEY_GUIDE_INFO; otherwise the current state stays.
            if (savedInstanceState != null) {
                SectionGuideInfo guideInfo = savedInstanceState.getParcelable(KEY_GUIDE_INFO) ;
                if (guideInfo != null) {
                    this.guideInfo = guideInfo;
                    guideInfo.setBus(tc.bus); // a parcel keeps no bus: the restored one posts on the camera's too
                    CameraImageSaver.instance().restoreState();
                }
            }

        }

        @Override
        public void onSaveState(Bundle outState) {
            // Saves guideInfo and the saver state together, which matches the paired restore
            // above.
            outState.putParcelable(KEY_GUIDE_INFO, guideInfo);
            CameraImageSaver.instance().saveState();
        }


        /*************************************************************************
         * BackPressable
         *************************************************************************/

        @Override
        public boolean onBackPressed() {
            // Back closes the guide and consumes the press only while it is open.
            if (tc.vm.sectionGuideOpened.getValue()) {
                setSectionGuideOpened(false);
                return true;
            }
            return false;
        }

        /*************************************************************************
         * getter/setter
         *************************************************************************/

        public void setCameraCtrl(CameraCtrl cameraCtrl) {
            this.cameraCtrl = cameraCtrl;
        }

        public SectionGuideInfo getSectionGuideInfo() {
            return guideInfo;
        }

        public boolean isShotInProgress() {
            return guideInfo.isShotInProgress();
        }

        @Subscribe
        public void onReadyToShot(CameraModelIntf.ReadyToShotStatus info) {
            runShotIfReserved();
        }

        /**
         * The reset, with its update, runs before the final-shot flag is cleared.
         */
        public void resetIfFinalShot() {
            if (guideInfo.isFinalShot) {
                resetGuideInfo();
                guideInfo.setFinalShot(false);
            }
        }

        /**
         * The statistics event is sent before the alert check; the ratio change and the close run
         * only inside the runnable passed to runActionAfterCheckingAlert.
         */
        public void onClickRatio(final AspectRatioType aspectRatio) {
            tc.sendEvent(aspectRatio.nstat);
            cameraCtrl.runActionAfterCheckingAlert(new Runnable() {
                @Override
                public void run() {
                    Ctrl.this.set(aspectRatio);
                    Ctrl.this.setSectionGuideOpened(false);
                }
            });
        }

        public void onCollageListItemClick(View v, SectionLayout sectionLayout, final int position) {
            // The event is sent for every tap, but the layout changes only when the global index
            // differs from the current one.
            NStatHelper.sendEvent(Ctrl.TAP, "splitselect", Integer.toString(position));
            if (position != tc.tm.getSectionLayoutIndex()) {
                cameraCtrl.runActionAfterCheckingAlert(new Runnable() {
                    @Override
                    public void run() {
                        Ctrl.this.set(position);
                    }
                });
            }
        }

        /**
         * The view-model flag is set first because refresh reads it; gesture interception follows
         * the open state.
         */
        public void setSectionGuideOpened(boolean opened) {
            tc.vm.setSectionGuideOpened(opened);
            tc.sectionGuide.refresh();
            tc.takeSurface.gestureView.setSimpleIntercept(opened);
        }
    }

    /**
     * Declaration order matters: each ordinal is a pager page, and set(int) and adjustItemSize
     * read values() by page number. Each constant gives its ratio button id, its ratio and the
     * item size in dp.
     */
    enum RatioButtonType {

        THREE_FOUR(R.id.take_section_ratio_3_4, AspectRatioType.THREE_TO_FOUR, 50, 66),
        ONE_ONE(R.id.take_section_ratio_1_1, AspectRatioType.ONE_TO_ONE, 50, 50),
        NINE_SIXTEEN(R.id.take_section_ratio_9_16, AspectRatioType.NINE_TO_SIXTEEN, 38, 66);



        private final int resId;
        private final AspectRatioType aspectRatioType;
        private final int widthDp;
        private final int heightDp;


        private RatioButtonType(int resId, AspectRatioType aspectRatioType, int widthDp, int heightDp) {
            this.resId = resId;
            this.aspectRatioType = aspectRatioType;
            this.widthDp = widthDp;
            this.heightDp = heightDp;
        }
        /**
         * Returns null when no constant has the id; only the three bound ratio button ids reach it
         * from onClickRatio.
         */
        public static RatioButtonType valueOf(int resId) {
            RatioButtonType[] values = values();
            for (RatioButtonType value : values) {
                if (value.resId == resId) {
                    return value;
                }
            }
            return null;
        }

        /**
         * Returns null for any ratio not listed; instantiateItem reads resId from the result
         * directly.
         */
        public static RatioButtonType valueOf(AspectRatioType aspectRatioType) {
            RatioButtonType[] values = values();
            for (RatioButtonType value : values) {
                if (value.aspectRatioType == aspectRatioType) {
                    return value;
                }
            }
            return null;
        }


    }



    /**
     * There're 3 pages and 9 items per page
     */
    static final int SPAN_COUNT = 3;
    /**
     * A global layout index is page * ITEM_COUNT_PER_PAGE + position, so the three pages cover
     * indices 0 to 26.
     */
    static final int PAGE_COUNT = 3;
    static final int ITEM_COUNT_PER_PAGE = SPAN_COUNT * SPAN_COUNT;

    /**
     * Each page is a grid of section layouts. ButterKnife rebinds rv and ratioLayout on every
     * instantiateItem, so these fields point at the page inflated most recently.
     */
    static class SectionGuidePagerAdapter extends PagerAdapter {

        @Bind(R.id.section_pager_recycler_view)
        RecyclerView rv;

        private final ViewEx viewEx;
        private final ViewEx.OnItemClickListener collageListItemClickListener;

        @Bind(R.id.take_section_ratio_layout)
        View ratioLayout;

        public SectionGuidePagerAdapter(ViewEx viewEx, ViewEx.OnItemClickListener collageListItemClickListener) {
            this.viewEx = viewEx;
            this.collageListItemClickListener = collageListItemClickListener;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Inflated without a parent and added to the container below; the view itself is the
            // key returned to the pager.
            View root = View.inflate(container.getContext(), R.layout.section_pager_item_layout, null);
            ButterKnife.bind(this, root);
            rv.setLayoutManager(new GridLayoutManager(container.getContext(), SPAN_COUNT));
            rv.setAdapter(new SectionGuideAdapter(rv,
                    position, collageListItemClickListener, viewEx.tc.tm.getSectionLayoutIndex()));
            container.addView(root);
            // Only page 0 shows the ratio row; its button for the raw ratio is restyled only when
            // no collage layout is selected. Every other page hides the row.
            if (position == 0) {
                if (viewEx.ctrl.tc.tm.getSectionLayoutIndex() == -1) {
                    RatioButtonType ratioButtonType = RatioButtonType.valueOf(viewEx.tc.tm.getRawAspectRatioType());
                    ResType.IMAGE.apply(StyleGuide.CM02_06_100, Option.DEEPCOPY, ButterKnife.findById(root, ratioButtonType.resId));
                }
            } else {
                ratioLayout.setVisibility(View.GONE);
            }
            return root;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the root view as the key, so identity is enough.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @OnClick({R.id.take_section_ratio_3_4, R.id.take_section_ratio_1_1, R.id.take_section_ratio_9_16})
        void onClickRatio(View v) {
            // Maps the clicked button id to its enum constant, then hands the ratio to the
            // controller.
            RatioButtonType ratioButtonType = RatioButtonType.valueOf(v.getId());
            viewEx.ctrl.onClickRatio(ratioButtonType.aspectRatioType);
        }
    }

    /**
     * Fills one page with ITEM_COUNT_PER_PAGE cells. Each page shows
     * SectionLayoutList.ITEMS[0..8]; pages differ only in item size, taken from the page's ratio,
     * and in the global index reported on tap.
     */
    static class SectionGuideAdapter extends RecyclerView.Adapter {
        private final RecyclerView rv;
        private final int page;
        private final ViewEx.OnItemClickListener collageListItemClickListener;
        private final int sectionLayoutIndex;

        public SectionGuideAdapter(RecyclerView rv, int page, ViewEx.OnItemClickListener collageListItemClickListener, int sectionLayoutIndex) {
            this.rv = rv;
            this.page = page;
            this.collageListItemClickListener = collageListItemClickListener;
            this.sectionLayoutIndex = sectionLayoutIndex;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            View v = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.section_item_layout, viewGroup, false);
            SectionGuideHolder vh = new SectionGuideHolder(v);

            // The child views are looked up once per holder, not on every bind.
            vh.layoutViewContainer = (FrameLayout) v.findViewById(R.id.section_layout_view_container);
            vh.layoutView = (SectionLayoutView) v.findViewById(R.id.section_layout_view);

            return vh;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

            SectionGuideHolder holder = (SectionGuideHolder) viewHolder;
            final SectionLayout sectionLayout = SectionLayoutList.ITEMS[position];
            holder.layoutView.setSectionLayout(sectionLayout);
            adjustItemSize(holder.layoutView, page);
            // adjustMargin sets the cell height to a third of the RecyclerView's height, so three
            // rows fill it.
            adjustMargin(holder.layoutViewContainer,  rv.getHeight(), position, getItemCount());
            holder.layoutViewContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the global index, for example page 2, position 4 gives 22, which
                    // Ctrl.set maps back to the 9:16 ratio.
                    collageListItemClickListener.onItemClick(v, sectionLayout, toGlobalPosition(page, position));
                }
            });
            // The selected layout is shown with the pressed state, compared against the global
            // index captured when the adapter was built.
            if (sectionLayoutIndex == toGlobalPosition(page, position)) {
                holder.layoutView.setPressed(true);
            } else {
                holder.layoutView.setPressed(false);
            }
            holder.layoutView.setLineColor(SkinHelper.getColorFromAttr(R.attr.color_cm02_01));
            holder.layoutView.setRoundedLine(true);

        }

        @Override
        public int getItemCount() {
            return ITEM_COUNT_PER_PAGE;
        }

        private int toGlobalPosition(int page, int position) {
            return getItemCount() * page + position;
        }

        /**
         * Sizes the preview to its page's ratio; page 2 (NINE_SIXTEEN) gives 38 x 66 dp.
         */
        private void adjustItemSize(View view, int page) {
            RatioButtonType ratioButtonType = RatioButtonType.values()[page];
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = GraphicUtils.dipsToPixels(ratioButtonType.widthDp);
            layoutParams.height = GraphicUtils.dipsToPixels(ratioButtonType.heightDp);
        }

        private void adjustMargin(View view, int parentHeight, int position, int itemCount) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.height = parentHeight/3;
        }
    }
    /**
     * Holds the container and layout view that onCreateViewHolder fills in right after
     * construction.
     */
    static class SectionGuideHolder extends RecyclerView.ViewHolder {
        FrameLayout layoutViewContainer;
        SectionLayoutView layoutView;
        public SectionGuideHolder(View v) {
            super(v);
        }
    }

}
