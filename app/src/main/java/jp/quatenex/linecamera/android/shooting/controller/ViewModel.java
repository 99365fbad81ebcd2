package jp.quatenex.linecamera.android.shooting.controller;

import android.os.Bundle;

import jp.quatenex.linecamera.android.common.helper.AnimatingAwareHelper;
import jp.quatenex.linecamera.android.common.util.BusHolder;
import jp.quatenex.linecamera.android.shooting.model.Orientation;
import jp.quatenex.linecamera.android.shooting.model.PopupType;
import jp.quatenex.linecamera.android.shooting.model.TakeViewModelType;

import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

/**
 * The view state of the shooting screen. Changes that other views follow are posted on the
 * global bus: the sticker detail panel as StickerDetail, anything that decides whether the focus
 * view shows as FocusVisibilityStatus.
 */
public class ViewModel {
    static final String KEY_CAMERA_MODE = "viewModel.cameraMode";
    static final String KEY_FAVORITE_AREA = "viewModel.favoriteArea";

    public enum CameraMode {
        PICTURE,
        VIDEO;

        public boolean isVideo() {
            return this == VIDEO;
        }
    }

    /** Animations tracked by AnimatingAwareHelper; the ordinal is the key. */
    public enum AnimType {
        BOTTOM_POPUP,
        TOP_SETTINGS_POPUP
    }

    /** Posted when the sticker detail panel opens or closes. */
    public enum StickerDetail {
        CHANGED
    }

    /** Posted when something that decides whether the focus view may show changes. */
    public enum FocusVisibilityStatus {
        CHANGED
    }

    /**
     * The live sticker state: the chosen sticker, 0 for none.
     */
    public static class LiveState {
        public long stickerId;

        public void setStickerId(long stickerId) {
            this.stickerId = stickerId;
        }

        public boolean isStickerEdited() {
            return stickerId != 0;
        }
    }

    private CameraMode cameraMode = CameraMode.PICTURE;
    private PopupType popupType = PopupType.CLOSE;
    private boolean favoriteArea;

    public TakeViewModelType takeViewModelType = TakeViewModelType.PICTURE;
    public Orientation orientation = Orientation.PORTRAIT_0;
    public final LiveState liveState = new LiveState();

    public boolean isTopSettingsPopupOpened;
    public boolean stickerSettingOpened;
    public boolean filterAnimating;
    public final BehaviorSubject<Boolean> detailOpened = BehaviorSubject.create(false);
    public final BehaviorSubject<Boolean> sectionGuideOpened = BehaviorSubject.create(false);

    public ViewModel() {
        detailOpened.skip(1).distinctUntilChanged().subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean opened) {
                BusHolder.gBus.post(StickerDetail.CHANGED);
                postFocusVisibility();
            }
        });
        sectionGuideOpened.skip(1).distinctUntilChanged().subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean opened) {
                postFocusVisibility();
            }
        });
    }

    /**
     * A new model of the given class, with the state saved by onSaveState restored from the
     * bundle when there is one.
     */
    public static <T extends ViewModel> T build(Bundle savedState, Class<T> clazz) {
        T vm;
        try {
            vm = clazz.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        if (savedState != null) {
            vm.restoreState(savedState);
        }
        return vm;
    }

    protected void restoreState(Bundle savedState) {
        int mode = savedState.getInt(KEY_CAMERA_MODE, CameraMode.PICTURE.ordinal());
        setCameraMode(CameraMode.values()[mode]);
        favoriteArea = savedState.getBoolean(KEY_FAVORITE_AREA, false);
    }

    public void onSaveState(Bundle outState) {
        outState.putInt(KEY_CAMERA_MODE, cameraMode.ordinal());
        outState.putBoolean(KEY_FAVORITE_AREA, favoriteArea);
    }

    public CameraMode getCameraMode() {
        return cameraMode;
    }

    /**
     * Also resets the screen state to that mode's idle state.
     */
    public void setCameraMode(CameraMode cameraMode) {
        this.cameraMode = cameraMode;
        takeViewModelType = cameraMode.isVideo() ? TakeViewModelType.VIDEO_PRERECORD : TakeViewModelType.PICTURE;
    }

    public PopupType getPopupType() {
        return popupType;
    }

    public void setPopupType(PopupType popupType) {
        this.popupType = popupType;
        postFocusVisibility();
    }

    public boolean isStickerMode() {
        return popupType.isSticker();
    }

    public boolean isFilterMode() {
        return popupType.isFilter();
    }

    public boolean isFavoriteArea() {
        return favoriteArea;
    }

    public void setFavoriteArea(boolean favoriteArea) {
        this.favoriteArea = favoriteArea;
    }

    public void setFilterAnimating(boolean filterAnimating) {
        this.filterAnimating = filterAnimating;
    }

    public void setAnimating(boolean animating) {
        AnimatingAwareHelper.setAnimating(animating);
    }

    public void setSectionGuideOpened(boolean opened) {
        sectionGuideOpened.onNext(opened);
    }

    /**
     * The focus view shows unless the sticker popup, the sticker detail or the section guide is
     * open.
     */
    public boolean ableToShowFocus() {
        return !isStickerMode() && !detailOpened.getValue() && !sectionGuideOpened.getValue();
    }

    private void postFocusVisibility() {
        BusHolder.gBus.post(FocusVisibilityStatus.CHANGED);
    }
}
