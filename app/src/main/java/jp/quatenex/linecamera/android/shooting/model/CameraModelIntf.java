package jp.quatenex.linecamera.android.shooting.model;

/**
 * The camera model's status events (posted on the model's bus) and its listener.
 */
public interface CameraModelIntf {

    enum ActionInProgressStatus {
        ACTION_IN_PROGRESS
    }

    enum ReadyToPreviewStatus {
        READY_TO_PREVIEW
    }

    enum ReadyToShotStatus {
        READY_TO_SHOT
    }

    enum SavingCount {
        COUNT
    }

    enum SavingStatus {
        SAVING
    }

    interface OnModelChangedEventListener {
        void onAutoFocusMoving(boolean moving);

        void onSurfaceAspectRatioChanged(AspectRatioType oldAspectRatioType);
    }
}
