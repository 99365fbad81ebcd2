package jp.quatenex.linecamera.android.shooting.live.controller;

import jp.quatenex.linecamera.android.common.preference.CameraStatePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.shooting.live.model.FilterRandomModel;

/**
 * Reads the saved live filter state before the camera opens: the chosen filter (with its
 * variant) and the random filter history.
 */
public enum LiveFilterPersistency {
    INSTANCE;

    public void load() {
        CameraStatePreferenceAsyncImpl.instance().getLiveFilterType();
        FilterRandomModel.getInstance();
    }
}
