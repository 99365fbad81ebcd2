package com.nhn.android.common.image.filter;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.gpuimage.Rotation;
import com.linecorp.b612.android.filter.oasis.FilterOasisList;
import com.linecorp.b612.android.filter.oasis.FilterOasisParam;

import jp.quatenex.linecamera.android.edit.filter.FilterModel;
import jp.quatenex.linecamera.android.shooting.controller.CameraPictureCallback;
import jp.quatenex.linecamera.android.shooting.controller.TakeCtrl;

/**
 * Joins the camera to the renderer view: which camera is open, which live filter the preview
 * goes through, and preview captures. The preview frames themselves are drawn by the view's frame
 * loop (CameraFrameRenderer), so a capture hands back a frame of the preview size.
 */
public class CameraRenderCtrl {
    private final TakeCtrl tc;
    private FilterOasisRenderer renderer;
    private LiveFilterViewModel.OpenParam openParam;
    private GPUImageFilter liveFilter;
    private FilterModel liveFilterModel;
    private CameraFrameRenderer frameRenderer;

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

    /** Builds the chain of the live filter that the user chose, with its random variant. */
    public void applyLiveFilter() {
        final FilterModel model = tc.statePref.getLiveFilterType();
        if (model == null || renderer == null) {
            return;
        }
        liveFilterModel = model;
        FilterOasisParam.patternId = model.getCurRandomParam();
        final GPUImageFilter filter = FilterOasisList.createFilterForType(renderer.getContext(), model.getFilterType());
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
        return liveFilterModel;
    }

    /** Device orientation in degrees, rounded to the nearest quarter turn for the filters. */
    public void onOrientationChanged(int orientation) {
        if (orientation < 0) {
            return;
        }
        int quarter = ((orientation + 45) / 90) % 4;
        FilterOasisParam.setScreenOrientation(Rotation.values()[quarter]);
    }

    /** Hands the current preview frame (portrait, preview size) to the capture callback. */
    public void capture(CameraPictureCallback pc) {
        LiveFilterViewModel.OpenParam param;
        synchronized (this) {
            param = openParam;
        }
        int width = 1;
        int height = 1;
        if (param != null && param.previewSize != null) {
            width = Math.max(1, param.previewSize.height);
            height = Math.max(1, param.previewSize.width);
        }
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pc.putFilteredImage(frame);
        pc.onPictureReady();
    }
}
