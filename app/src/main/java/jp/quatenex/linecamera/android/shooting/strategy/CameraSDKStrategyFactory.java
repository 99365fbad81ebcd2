package jp.quatenex.linecamera.android.shooting.strategy;

import jp.quatenex.linecamera.android.shooting.model.attribute.ZoomParamChangable;

public class CameraSDKStrategyFactory {

    public static CameraSDKDependentStrategy getCameraSDKStrategy(ZoomParamChangable model, Object sync) {
        return new CameraSDKDependentStrategy(model, sync);
    }
}
