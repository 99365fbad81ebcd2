/*
 * Lists the shooting-screen states (picture, video before recording, while recording, while
 * paused) and, for each, which controls the screen shows. Each constant fills a Builder whose
 * flags the constructor copies into public fields once, when the enum is initialized. Flags that
 * must follow live settings are methods instead, and PICTURE and VIDEO_PAUSE_RECORDING override
 * them. transitRecordStatus() moves a ViewModel between the three video states as the recording
 * status changes.
 */
package jp.quatenex.linecamera.android.shooting.model;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.CameraStatePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.shooting.controller.FaceDetectorHolder;
import jp.quatenex.linecamera.android.shooting.controller.TakeCtrl;
import jp.quatenex.linecamera.android.shooting.controller.ViewModel;
import jp.quatenex.linecamera.android.shooting.record.model.RecordStatus;

public enum TakeViewModelType {
    /**
     * grid, touch, level and timer read preferences on each call, so they follow setting changes
     * that the fixed Builder flags cannot.
     */
    PICTURE(new Builder()
            .home(true)
            .ratio(true)
            .collage(true)
            .cameraSwitch(true)
            .more(true)
            .gallery(true)
            .sticker(0)
            .pictureShutter(true)
            .videoShutter(false)
            .takeModeSwitch(true)
            .takeModeSwitchState(0)
            .filter(true)
            .closeLeftSpace(false)
            .closeRightSpace(false)
    ){
        @Override
        public boolean directEdit(TakeCtrl tc) {
            return tc.cp.isDirectEdit();
        }
        @Override
        public boolean grid() {
            return CameraPreferenceAsyncImpl.instance().isGridOn();
        }
        @Override
        public boolean touch() {
            return CameraPreferenceAsyncImpl.instance().getTouchShotType().isOn();
        }
        @Override
        public boolean level() {
            return CameraPreferenceAsyncImpl.instance().isLevelOn();
        }
        @Override
        public boolean timer() {
            return CameraStatePreferenceAsyncImpl.instance().getTimerType().isOn();
        }
        // In picture mode, the top cancel shows only when the camera was launched for a collage.
        @Override
        public boolean topCancel(TakeCtrl tc) {
            return tc.tm.cm.getCameraParam().getCameraLaunchType() == CameraLaunchType.COLLAGE;
        }
    },
    VIDEO_PRERECORD(new Builder()
            .home(true)
            .ratio(true)
            .collage(false)
            .cameraSwitch(true)
            .more(false)
            .gallery(true)
            .sticker(0)
            .pictureShutter(false)
            .videoShutter(true)
            .takeModeSwitch(true)
            .takeModeSwitchState(R.attr.state_idx1)
            .filter(true)
            .closeLeftSpace(false)
            .closeRightSpace(false)
            .switchRightSpace(false)
    ),
    /**
     * Hides nearly every control while recording, keeping the video shutter and closing both side
     * spaces; its sticker value of 8 is kept as is by Builder.sticker().
     */
    VIDEO_RECORDING(new Builder()
            .home(false)
            .ratio(false)
            .collage(false)
            .cameraSwitch(false)
            .more(false)
            .gallery(false)
            .sticker(8)
            .pictureShutter(false)
            .videoShutter(true)
            .takeModeSwitch(false)
            .takeModeSwitchState(R.attr.state_idx1)
            .filter(false)
            .closeLeftSpace(true)
            .closeRightSpace(true)
            .switchRightSpace(false)
    ),
    /**
     * Paused recording brings back the camera switch and filter, and always offers the top cancel.
     */
    VIDEO_PAUSE_RECORDING(new Builder()
            .home(false)
            .ratio(false)
            .collage(false)
            .cameraSwitch(true)
            .more(false)
            .gallery(false)
            .sticker(0)
            .pictureShutter(false)
            .videoShutter(true)
            .takeModeSwitch(false)
            .takeModeSwitchState(R.attr.state_idx1)
            .filter(true)
            .closeLeftSpace(false)
            .closeRightSpace(true)
            .switchRightSpace(true)
    )
    {
        @Override
        public boolean topCancel(TakeCtrl tc) {
            return true;
        }

        // The bottom confirm and cancel show only while no popup is open.
        @Override
        public boolean bottomConfirm(final boolean isPopupOpened) {
            return !isPopupOpened;
        }

        @Override
        public boolean bottomCancel(final boolean isPopupOpened) {
            return !isPopupOpened;
        }

    }
    ;

    public boolean home;

    public boolean ratio;
    public boolean collage;

    public boolean cameraSwitch;
    public boolean more;

    public boolean gallery;
    /**  stickerBtn  */
    public int sticker;

    public boolean pictureShutter;
    public boolean videoShutter;

    public boolean takeModeSwitch;
    public int takeModeSwitchState;
    public boolean filter;

    /**
     * No constant calls Builder.cancel() or confirm(), so both are false for every constant.
     */
    public boolean cancel;
    public boolean confirm;
    public boolean closeLeftSpace;
    public boolean closeRightSpace;
    public boolean switchRightSpace;

    /**
     * Runs once per constant during enum initialization; the copied public fields can still be
     * reassigned afterwards.
     */
    TakeViewModelType(Builder builder) {
        this.home = builder.home;

        this.ratio = builder.ratio;
        this.collage = builder.collage;

        this.cameraSwitch = builder.cameraSwitch;
        this.more = builder.more;

        this.gallery = builder.gallery;
        this.sticker = builder.sticker;

        this.pictureShutter = builder.pictureShutter;
        this.videoShutter = builder.videoShutter;

        this.takeModeSwitch = builder.takeModeSwitch;
        this.takeModeSwitchState = builder.takeModeSwitchState;
        this.filter = builder.filter;

        this.cancel = builder.cancel;
        this.confirm = builder.confirm;

        this.closeLeftSpace = builder.closeLeftSpace;
        this.closeRightSpace = builder.closeRightSpace;
        this.switchRightSpace = builder.switchRightSpace;
    }

    /**
     * By default each feature is reported as off; constants override the ones they show.
     */
    public boolean directEdit(TakeCtrl tc) { return false; }

    public boolean grid() {
        return false;
    }

    public boolean touch() { return false; }

    public boolean level() {return false; }

    public boolean timer() { return false; }

    public boolean topCancel(TakeCtrl tc) { return false; }

    public boolean bottomConfirm(final boolean isPopupOpened) { return false; }

    public boolean bottomCancel(final boolean isPopupOpened) { return false; }

    /**
     * Only the three video states take part, and a status not listed for the current state leaves
     * it unchanged. Example: VIDEO_PRERECORD with RECODING goes to VIDEO_RECORDING, then PAUSED
     * goes to VIDEO_PAUSE_RECORDING, RECODING returns to VIDEO_RECORDING, and SAVE ends at
     * VIDEO_PRERECORD. From the paused state, SAVE or FINISH keep it paused, and only IDLE or
     * CANCEL return it to VIDEO_PRERECORD.
     */
    public static void transitRecordStatus(ViewModel vm, RecordStatus recordStatus) {
        switch (vm.takeViewModelType) {
            case PICTURE:
                // Picture mode has no recording states, so calling this for it throws.
                throw new UnsupportedOperationException();
            case VIDEO_PRERECORD:
                switch (recordStatus) {
                    case PAUSED:
                        vm.takeViewModelType = VIDEO_PAUSE_RECORDING;
                        break;
                    case READY:
                    case RECODING:
                        vm.takeViewModelType = VIDEO_RECORDING;
                        break;
                }
                break;
            case VIDEO_RECORDING:
                switch (recordStatus) {
                    case PAUSED:
                        vm.takeViewModelType = VIDEO_PAUSE_RECORDING;
                        break;
                    case IDLE:
                    case SAVE:
                    case FINISH:
                    case CANCEL:
                        vm.takeViewModelType = VIDEO_PRERECORD;
                        break;
                }
                break;
            case VIDEO_PAUSE_RECORDING:
                switch (recordStatus) {
                    case IDLE:
                    case CANCEL:
                        vm.takeViewModelType = VIDEO_PRERECORD;
                        break;
                    case READY:
                    case PREPARE:
                    case RECODING:
                        vm.takeViewModelType = VIDEO_RECORDING;
                        break;
                }
                break;
        }
    }

    /**
     * Flags that are not set stay false and ints stay 0; for example, PICTURE never sets
     * switchRightSpace, so it is false.
     */
    public final static class Builder {
        private boolean home;

        private boolean ratio;
        private boolean collage;

        private boolean cameraSwitch;
        private boolean more;

        private boolean gallery;
        private int sticker;

        private boolean pictureShutter;
        private boolean videoShutter;

        private boolean takeModeSwitch;
        private int takeModeSwitchState;
        private boolean filter;

        private boolean cancel;
        private boolean confirm;

        private boolean closeLeftSpace;
        private boolean closeRightSpace;
        private boolean switchRightSpace;

        public Builder home(final boolean val) {
            home = val;
            return this;
        }

        public Builder ratio(final boolean val) {
            ratio = val;
            return this;
        }

        public Builder collage(final boolean val) {
            collage = val;
            return this;
        }

        public Builder cameraSwitch(final boolean val) {
            cameraSwitch = val;
            return this;
        }

        public Builder more(final boolean val) {
            more = val;
            return this;
        }

        public Builder gallery(final boolean val) {
            gallery = val;
            return this;
        }

        /**
         * Runs during enum initialization, so the face detector's state at that moment decides the
         * value: 0 is replaced by 4 when detection is off, and any other value is kept.
         */
        public Builder sticker(final int val) {
            sticker = val;
            if (sticker == 0 && !FaceDetectorHolder.INSTANCE.isEnabled()) {
                sticker = 4;
            }
            return this;
        }

        public Builder pictureShutter(final boolean val) {
            pictureShutter = val;
            return this;
        }

        public Builder videoShutter(final boolean val) {
            videoShutter = val;
            return this;
        }

        public Builder takeModeSwitch(final boolean val) {
            takeModeSwitch = val;
            return this;
        }

        public Builder takeModeSwitchState(final int val) {
            takeModeSwitchState = val;
            return this;
        }

        public Builder filter(final boolean val) {
            filter = val;
            return this;
        }

        public Builder cancel(final boolean val) {
            cancel = val;
            return this;
        }

        public Builder confirm(final boolean val) {
            confirm = val;
            return this;
        }

        public Builder closeLeftSpace(final boolean val) {
            closeLeftSpace = val;
            return this;
        }

        public Builder closeRightSpace(final boolean val) {
            closeRightSpace = val;
            return this;
        }

        public Builder switchRightSpace(final boolean val) {
            switchRightSpace = val;
            return this;
        }

    }
}
