package jp.quatenex.linecamera.android.common.preference;

import com.linecorp.b612.android.utils.DeviceLevel;

/**
 * The app's own state (first install, welcome, texture size, device level, ...).
 */
public interface AppPreference {

    /** Posted on BusHolder.gBus when the max texture size is set. */
    enum TextureSizeChanged {
        STATUS
    }

    /** Posted on BusHolder.gBus when the device level is set. */
    enum DeviceLevelChanged {
        STATUS
    }

    boolean isFirstInstalled();
    void setFirstInstalled(boolean firstInstalled);
    boolean isWelcomeShown();
    void setWelcomeShown(boolean welcomeShown);
    boolean isFilterIntroShown();
    void setFilterIntroShown(boolean filterIntroShown);
    int getMaxTextureSize();
    void setMaxTextureSize(int texutreSize);
    DeviceLevel getDeviceLevel();
    void setDeviceLevel(DeviceLevel level);
    boolean isBeautyEntered();
    void setBeautyEntered(boolean beautyEntered);
    boolean isNeedToShowVideoDeleteAlert();
    boolean pullToCameraVisible();
    void setPullToCameraVisible(boolean cameraPullDown);
    boolean isCameraClicked();
    void setCameraClicked(boolean clicked);
    void setGlRendererName(String glRendererName);
    String getGlRendererName();
}
