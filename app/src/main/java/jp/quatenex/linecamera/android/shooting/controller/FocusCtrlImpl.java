/*
 * Drives the tap-to-focus marker, the camera focus area and the focus sounds on the shooting
 * screen. onReady takes its collaborators from the TakeCtrl and must run before the other methods
 * are used; init then builds two sound players inside a runnable posted to HandyExecutor and sets
 * the flag that gates the focus UI. autoFocus stores a clamped focus center, shares it with the
 * live effect controller and computes a focus rectangle in surface pixels. onAutoFocus then shows
 * the result and, for manual focus, plays a sound. release clears the marker and frees the players
 * through another posted runnable.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.View;

import com.squareup.otto.Subscribe;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.AudioHelper;
import jp.quatenex.common.android.utils.helper.HandyExecutor;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.MediaPlayerHelper;
import jp.quatenex.linecamera.android.common.preference.CameraPreference;
import jp.quatenex.linecamera.android.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.shooting.helper.FocusUtil;
import jp.quatenex.linecamera.android.shooting.live.controller.LiveFx2Ctrl;
import jp.quatenex.linecamera.android.shooting.model.CameraModel;
import jp.quatenex.linecamera.android.shooting.model.PopupType;
import jp.quatenex.linecamera.android.shooting.widget.FocusView;

public class FocusCtrlImpl extends BaseCtrl implements FocusCtrl {
    private static final LogObject LOG = new LogObject("FocusController");
    /**
     * Half width in dp of the square drag region around the focus center; onReady converts it to
     * pixels, so the region is 40 dp across.
     */
    static final float FOCUS_RECT_HALF_WIDTH_IN_DP = 20f;

    private FocusView focusView;

    private Activity owner;
    private CameraModel model;

    /**
     * Starts as a copy of the invalid marker so getGlobalFocusCenter can tell that no center was
     * set yet and fall back to the surface center.
     */
    private PointF globalFocusCenter = new PointF(GraphicUtils.INVALID_POINT.x, GraphicUtils.INVALID_POINT.y);
    private LayoutComposer composer;
    private LiveFx2Ctrl fx2Ctrl;

    /**
     * Volatile because it is written inside runnables posted to HandyExecutor and read by the
     * event methods.
     */
    private volatile boolean initialized = false;
    private MediaPlayer focusPlayer;
    private MediaPlayer focusFailedPlayer;
    private CameraPreference pref;

    /**
     * Last focus area in surface pixels; it stays null after autoFocus when no point is given or
     * the camera has no focus-area support.
     */
    Rect focusRect;

    private int draggableFocusRectHalfWidth;
    RectF draggableFocusRect = new RectF();
    /**
     * Used as both the width and the height of the tap area passed to FocusUtil.calculateTapArea.
     */
    int focusLength = GraphicUtils.dipsToPixels(50f);

    public FocusCtrlImpl(TakeCtrl tc) {
        super(tc);
    }

    @Override
    public void onReady() {
        super.onReady();

        owner = tc.owner;
        model = tc.cm;
        composer = tc.composer;
        fx2Ctrl = tc.fx2Ctrl;

        draggableFocusRectHalfWidth = GraphicUtils.dipsToPixels(FOCUS_RECT_HALF_WIDTH_IN_DP);

        pref = CameraPreferenceAsyncImpl.instance();
        focusView = (FocusView) tc.vf.findViewById(R.id.focus_view);
        focusView.setTC(tc);
        focusView.setFocusCtrl(this);
        init();
    }

    //==============================================================================
    // Otto events
    //==============================================================================
    @Subscribe
    public void setVisibleFocusView(ViewModel.FocusVisibilityStatus status) {
        // The event payload is ignored; visibility is taken from the view model again.
        focusView.setVisibility(tc.vm.ableToShowFocus() ? View.VISIBLE : View.GONE);
    }

    private boolean ableToShowFocusUI() {
        // Focus UI needs loaded players, an open camera and no sticker mode.
        return initialized && model.isCameraOpened() && !tc.vm.isStickerMode();
    }

    //==============================
    // View lifecycle
    //==============================
    @Override
    public void init() {
        // release does nothing unless initialized is true, so a repeated init frees the old
        // players before new ones are built.
        release();

        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                loadInstantly();
            }
        });
    }

    /**
     * A player that fails to build is only logged; initialized is still set, and startPlayerSafely
     * skips null players.
     */
    private synchronized void loadInstantly() {
        try {
            focusPlayer = MediaPlayerHelper.build(owner, R.raw.focus);
            focusFailedPlayer = MediaPlayerHelper.build(owner, R.raw.focus_failed);
        } catch (Exception e) {
            LOG.warn(e);
        }

        initialized = true;
    }

    @Override
    public void release() {
        if (initialized) {
            // Cleared before the unload is queued, so ableToShowFocusUI rejects new focus calls at
            // once.
            this.initialized = false;

            clear();

            HandyExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    unloadInstantly();
                }
            });
        }
    }

    private synchronized void unloadInstantly() {
        releasePlayerSafely(focusPlayer);
        releasePlayerSafely(focusFailedPlayer);

        // Nulled so startPlayerSafely will not start a released player.
        focusPlayer = null;
        focusFailedPlayer = null;
    }

    @Override
    public Rect getFocusRect() {
        return focusRect;
    }

    @Override
    public RectF getDraggableGlobalFocusRect() {
        // No drag region while a sticker popup is open, with touch shot off, without focus-area or
        // auto-focus support, or in video mode.
        if (tc.vm.getPopupType().isSticker() || !tc.tm.getEffectiveTouchShotType().isOn()
            || !model.isFocusAreaSupported() || !model.canAutoFocus()
            || tc.vm.getCameraMode() == ViewModel.CameraMode.VIDEO) {
            return null;
        }

        PointF focusCenter = getGlobalFocusCenter();
        // For center (300,500) and a 60 px half width this gives (240,440)-(360,560). The same
        // RectF is reused and returned, so callers see it change on the next call.
        draggableFocusRect.set(focusCenter.x - draggableFocusRectHalfWidth,
            focusCenter.y - draggableFocusRectHalfWidth, focusCenter.x + draggableFocusRectHalfWidth,
            focusCenter.y + draggableFocusRectHalfWidth);
        return draggableFocusRect;
    }

    @Override
    public void autoFocus(PointF globalPoint, boolean manualFocus) {
        if (!ableToShowFocusUI())
            return;

        // In video mode only manual focus goes on; automatic requests just clear the marker.
        if (manualFocus == false && tc.vm.getCameraMode() == ViewModel.CameraMode.VIDEO) {
            focusView.clearFocusPoint();
            return;
        }
        LOG.debug("=== autoFocus " + globalPoint);

        setGlobalFocusCenter(globalPoint);

        // Reset so an old area is not kept when the new point is null or focus areas are
        // unsupported.
        focusRect = null;

        focusView.setDefaultCenter(getGlobalSurfaceCenter());
        focusView.setFocusSize(manualFocus ? FocusView.FocusSize.SMALL : FocusView.FocusSize.BIG);

        if (globalPoint != null && model.isFocusAreaSupported()) {
            updateFocusRect(globalPoint);
        }

        focusView.setFocusPoint(globalPoint);
    }

    private void updateFocusRect(PointF globalPoint) {
        Rect globalSurfaceRect = composer.getGlobalSurfaceRect();
        // Turns screen coordinates into surface-local ones: a tap at (500,900) on a surface whose
        // origin is (0,200) becomes (500,700).
        PointF surfacePoint = new PointF(globalPoint.x - globalSurfaceRect.left, globalPoint.y - globalSurfaceRect.top);

        if (AppConfig.isDebug()) {
            LOG.debug(String.format("surfacePoint = %s, globalPoint = %s,  globalSurfaceRect = %s",
                surfacePoint, globalPoint, globalSurfaceRect.toShortString()));
        }

        focusRect = FocusUtil.calculateTapArea(focusLength, focusLength, 1.f, surfacePoint,
                                               globalSurfaceRect.width(), globalSurfaceRect.height());
    }

    private PointF getGlobalSurfaceCenter() {
        Rect rect = composer.getGlobalVisibleSurfaceRect();
        // Integer division, so odd sizes round the center down.
        return new PointF(rect.left + rect.width() / 2, rect.top + rect.height() / 2);
    }

    @Override
    public void onAutoFocus(boolean success, boolean manualFocus) {
        if (!ableToShowFocusUI())
            return;

        LOG.debug("=== onAutoFocus (" + success + ", " + manualFocus + ")");
        focusView.setDefaultCenter(getGlobalSurfaceCenter());
        focusView.setFocusSize(manualFocus ? FocusView.FocusSize.SMALL : FocusView.FocusSize.BIG);

        // Sounds play only for manual focus, with the preference on and AudioHelper allowing
        // sound.
        if (manualFocus && pref.getFocusSoundOn() && AudioHelper.canSound(owner)) {
            if (success) {
                startPlayerSafely(focusPlayer);
            } else {
                startPlayerSafely(focusFailedPlayer);
            }
        }
        focusView.setFocusResult(success);
    }

    private synchronized void startPlayerSafely(MediaPlayer player) {
        if (player != null) {
            player.start();
        }
    }

    private void releasePlayerSafely(MediaPlayer player) {
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void clear() {
        LOG.debug("=== clear ===");
        focusView.clearFocusPoint();
    }

    @Subscribe
    public void onStatus(PopupType.PopupOpenStatus type) {
        invalidate();
    }

    @Override
    public void invalidate() {
        focusView.invalidate();
    }

    @Override
    public void setGlobalFocusCenter(PointF point) {
        // A null point resets the center to the middle of the visible surface.
        if (point == null) {
            point = getGlobalSurfaceCenter();
        }

        globalFocusCenter.set(point.x, point.y);

        // Clamped before it is handed on, so the effect controller never gets a point outside the
        // visible surface.
        trimFocusCenter();

        // Passes the field itself, not a copy.
        fx2Ctrl.setGlobalFocusCenter(globalFocusCenter);
        focusView.invalidate();
    }

    private void trimFocusCenter() {
        Rect rect = composer.getGlobalVisibleSurfaceRect();

        final PointF p = globalFocusCenter;
        // Each axis is clamped on its own: x = -10 with left = 0 becomes 0, and y = 2000 with
        // bottom = 1800 becomes 1800.
        if (p.x < rect.left) {
            p.x = rect.left;
        } else if (p.x > rect.right) {
            p.x = rect.right;
        }
        if (p.y < rect.top) {
            p.y = rect.top;
        } else if (p.y > rect.bottom) {
            p.y = rect.bottom;
        }
    }

    @Override
    public PointF getGlobalFocusCenter() {
        // The effect controller's center wins; the local one is used only when it returns null,
        // and is first set to the surface center if still invalid.
        PointF ret = fx2Ctrl.getGlobalFocusCenter();
        if (ret == null) {
            if (globalFocusCenter.equals(GraphicUtils.INVALID_POINT)) {
                globalFocusCenter.set(getGlobalSurfaceCenter());
            }
            ret = globalFocusCenter;
        }
        return ret;
    }
}
