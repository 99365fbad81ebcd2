package com.nhn.android.common.image.filter;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import jp.quatenex.linecamera.android.shooting.model.PictureSize;

/**
 * What the live (camera preview) filter view works with.
 */
public class LiveFilterViewModel {

    /** An opened camera handed to the renderer: the device, its facing, preview size and surface. */
    public static class OpenParam {
        public final Camera camera;
        public final boolean isFacingFront;
        public final PictureSize previewSize;
        public final SurfaceHolder holder;

        public OpenParam(Camera camera, boolean isFacingFront, PictureSize previewSize, SurfaceHolder holder) {
            this.camera = camera;
            this.isFacingFront = isFacingFront;
            this.previewSize = previewSize;
            this.holder = holder;
        }
    }
}
