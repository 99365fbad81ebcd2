/*
 * Something that reports how the camera screen was launched.
 */
package jp.quatenex.linecamera.android.common.attribute;

import jp.quatenex.linecamera.android.common.model.CameraLaunchType;

public interface CameraLaunchTypeAware {
    CameraLaunchType getCameraLaunchType();
}
