package com.nhn.android.common.image.filter;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.gpuimage.Rotation;
import com.linecorp.b612.android.filter.oasis.FilterOasisParam;
import com.linecorp.b612.android.filter.oasis.VignetteParam;

import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.linecamera.android.edit.filter.FilterModel;
import jp.quatenex.linecamera.android.edit.filter.FilterTypeHolder;
import jp.quatenex.linecamera.android.edit.fx.model.BlurModel;
import jp.quatenex.linecamera.android.edit.fx.model.Fx2Model;
import jp.quatenex.linecamera.android.shooting.controller.CameraPictureCallback;
import jp.quatenex.linecamera.android.shooting.controller.TakeCtrl;

/**
 * Joins the camera to the renderer view: which camera is open, which live filter the preview
 * goes through, and preview captures. The preview frames themselves are drawn by the view's frame
 * loop (CameraFrameRenderer); a capture runs the shot through the live filter, or, with no shot (a
 * preview capture), hands on the next frame that the loop draws.
 */
public class CameraRenderCtrl {
    private final TakeCtrl tc;
    private FilterOasisRenderer renderer;
    private LiveFilterViewModel.OpenParam openParam;
    private GPUImageFilter liveFilter;
    private CameraFrameRenderer frameRenderer;
    private volatile FilterParam liveFilterParam;

    public CameraRenderCtrl(TakeCtrl tc) {
        this.tc = tc;
    }

    /** Sets the view's frame loop; a view takes it once, before its surface exists. */
    public void link(FilterOasisRenderer renderer) {
        this.renderer = renderer;
        frameRenderer = new CameraFrameRenderer(tc, renderer);
        renderer.setEGLContextClientVersion(2);
        renderer.setRenderer(frameRenderer);
        renderer.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public FilterOasisRenderer getRenderer() {
        return renderer;
    }

    public synchronized void open(LiveFilterViewModel.OpenParam param) {
        this.openParam = param;
        frameRenderer.open(param, tc.cm.getDisplayOrientation());
        applyLiveFilter();
    }

    public synchronized void release() {
        openParam = null;
        frameRenderer.open(null, 0);
    }

    public synchronized boolean isOpened() {
        return openParam != null;
    }

    public GPUImageFilter getLiveFilter() {
        return liveFilter;
    }

    /**
     * Builds the chain of the live filter as saved photos get it: the filter that the user chose,
     * with its random variant and opacity, and the live vignette and blur (round the region placed
     * on the out-focus view).
     */
    public void applyLiveFilter() {
        final FilterModel model = tc.statePref.getLiveFilterType();
        if (model == null || renderer == null) {
            return;
        }
        FilterTypeHolder holder = new FilterTypeHolder(model);
        holder.setOpacity(model.opacity);
        Fx2Model fx2Model = new Fx2Model();
        if (tc.fx2Param.vp.vignettingFlag) {
            // The live vignette is on or off: it takes the middle preset.
            fx2Model.setVignetteParam(VignetteParam.VIGNETTE_MEDIUM);
        }
        fx2Model.setBlurType(tc.fx2Param.op.getBlurType());
        fx2Model.setBlurModel(tc.fx2Param.op.region);
        liveFilterParam = new FilterParam(holder, null, fx2Model);
        // The frame loop's textures hold the preview bottom row first; the region counts from the top.
        Fx2Model upsideDown = new Fx2Model(fx2Model);
        BlurModel region = upsideDown.getBlurModel();
        region.centerForCircle.y = 1 - region.centerForCircle.y;
        for (PointF point : region.pointsForRect) {
            point.y = 1 - point.y;
        }
        final GPUImageFilter filter = renderer.buildFilter(new FilterParam(holder, null, upsideDown));
        renderer.runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (liveFilter != null && liveFilter.isInitialized()) {
                    liveFilter.destroy();
                }
                liveFilter = filter;
            }
        });
    }

    public FilterModel getLiveFilterModel() {
        return liveFilterParam == null ? null : liveFilterParam.filterTypeHolder.filterModel;
    }

    public FilterParam getLiveFilterParam() {
        return liveFilterParam;
    }

    /** Device orientation in degrees, rounded to the nearest quarter turn for the filters. */
    public void onOrientationChanged(int orientation) {
        if (orientation < 0) {
            return;
        }
        int quarter = ((orientation + 45) / 90) % 4;
        FilterOasisParam.setScreenOrientation(Rotation.values()[quarter]);
    }

    /**
     * Hands the shot, turned as the preview shows it (the front camera mirrored, then rotated by
     * the display orientation) and run through the live filter, to the capture callback. A preview
     * capture has no shot: the frame loop hands on the next frame it draws, read back from GL.
     */
    public void capture(CameraPictureCallback pc) {
        Bitmap shot = pc.req.highBitmap;
        Bitmap frame;
        if (shot != null) {
            Matrix matrix = new Matrix();
            if (pc.param.isFacingFront) {
                matrix.postScale(-1, 1);
            }
            matrix.postRotate(pc.param.displayOrientation);
            shot = BitmapEx.createBitmap(shot, 0, 0, shot.getWidth(), shot.getHeight(), matrix, true);
            frame = renderer.render(shot, renderer.buildFilter(liveFilterParam));
        } else {
            frameRenderer.capture(pc);
            return;
        }
        pc.putFilteredImage(frame);
        pc.onPictureReady();
    }
}
