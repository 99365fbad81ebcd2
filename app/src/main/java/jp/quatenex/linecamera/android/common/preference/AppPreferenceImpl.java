/*
 * Keeps app-internal flags and values in a single multi-process preferences file named by
 * PREFS_APP_INFO, reading and writing each through the HandyPreference wrapper. Every getter
 * supplies a default for keys that were never written, so a fresh install reads as first
 * installed, welcome not shown and pull-to-camera visible. Two keys are not plain pairs: the
 * welcome flag is stored inverted, and the video alert key holds a countdown that its getter
 * lowers on each read.
 */
package jp.quatenex.linecamera.android.common.preference;

import android.content.Context;

import com.linecorp.b612.android.utils.DeviceInfo;
import com.linecorp.b612.android.utils.DeviceLevel;

/**
 * アプリ内部のデータをPreference上に保存している
 *
 */
public class AppPreferenceImpl implements AppPreference {

    /**
     * File name of the backing preferences; each following constant is a key inside that file.
     */
    static final String PREFS_APP_INFO = "appInfo";
    static final String PREF_FIRST_INSTALLED = "firstInstall";
    /**
     * Read with default true, so before any write isWelcomeShown reports false.
     */
    static final String PREF_NEED_TO_SHOW_WELCOME = "firstInstanced";
    static final String PREF_FILTER_INTRO_SHOWN = "filterIntroShown";
    static final String PREF_MAX_TEXTURE_SIZE = "maxTextureSize";
    static final String PREF_DEVICE_LEVEL = "deviceLevel";
    static final String PREF_BEAUTY_ENTERED = "beautyEntered";
    static final String PREF_VIDEO_SAVE_ALERT = "videoSaveAlert";
    static final String PREF_VISION_LOADED = "visionLoaded";
    public static final String PREF_TEMP_FILE = "drawTempFile";
    static final String PREF_PULL_TO_CAMERA_VISIBLE = "pullToCameraVisible";
    static final String PREF_CAMERA_CLICKED = "cameraClicked";
    static final String PREF_GL_RENDERER_NAME = "glRendererName";

    /**
     * Returned by getMaxTextureSize until a size is stored; containsMaxTextureSize tells the two
     * cases apart.
     */
    static final int DEFAULT_TEXTURE_SIZE = DeviceInfo.DEFAULT_TEXTURE_SIZE;

    public final HandyPreference appPref;

    public AppPreferenceImpl(Context context) {
        // Every instance opens the same file name, so values written by one instance are read by
        // another.
        appPref = new HandyPreference(context, PREFS_APP_INFO, Context.MODE_MULTI_PROCESS);
    }

    @Override
    public boolean isFirstInstalled() {
        return appPref.getBoolean(PREF_FIRST_INSTALLED, true);
    }

    @Override
    public void setFirstInstalled(boolean firstInstalled) {
        appPref.putBoolean(PREF_FIRST_INSTALLED, firstInstalled);
    }

    @Override
    public boolean isWelcomeShown() {
        // キーには逆ロジックの値が保存されている
        return !appPref.getBoolean(PREF_NEED_TO_SHOW_WELCOME, true);
    }

    @Override
    public void setWelcomeShown(boolean welcomeShown) {
        // キーには逆ロジックの値が保存されている
        appPref.putBoolean(PREF_NEED_TO_SHOW_WELCOME, !welcomeShown);
    }

    @Override
    public boolean isFilterIntroShown() {
        return appPref.getBoolean(PREF_FILTER_INTRO_SHOWN, false);
    }

    @Override
    public void setFilterIntroShown(boolean filterIntroShown) {
        appPref.putBoolean(PREF_FILTER_INTRO_SHOWN, filterIntroShown);
    }

    @Override
    public int getMaxTextureSize() {
        return appPref.getInt(PREF_MAX_TEXTURE_SIZE, DEFAULT_TEXTURE_SIZE);
    }

    @Override
    public void setMaxTextureSize(int texutreSize) {
        appPref.putInt(PREF_MAX_TEXTURE_SIZE, texutreSize);
    }

    @Override
    public DeviceLevel getDeviceLevel() {
        // An unset level reads as id 0; turning the stored id back into a DeviceLevel is left to
        // findLevelById.
        return DeviceLevel.findLevelById(appPref.getInt(PREF_DEVICE_LEVEL, 0));
    }

    @Override
    public void setDeviceLevel(DeviceLevel level) {
        // Stores the numeric level field, which getDeviceLevel maps back through findLevelById.
        appPref.putInt(PREF_DEVICE_LEVEL, level.level);
    }

    @Override
    public boolean isBeautyEntered() {
        return appPref.getBoolean(PREF_BEAUTY_ENTERED, false);
    }

    @Override
    public void setBeautyEntered(boolean beautyEntered) {
        appPref.putBoolean(PREF_BEAUTY_ENTERED, beautyEntered);
    }

    /**
     * Reading changes state: each true result also writes the lowered count, so the method must
     * not be called just to peek.
     */
    @Override
    public boolean isNeedToShowVideoDeleteAlert() {
        // Starts at 3 when unset: calls one to three store 2, 1 and 0 and return true, and from
        // the fourth call on it returns false and writes nothing.
        int count = appPref.getInt(PREF_VIDEO_SAVE_ALERT, 3);
        boolean result = false;
        if (0 < count) {
            count--;
            appPref.putInt(PREF_VIDEO_SAVE_ALERT, count);
            result = true;
        }
        return result;
    }

    /**
     * Checks the key itself rather than the value, since a read of an absent key yields the
     * default size.
     */
    public boolean containsMaxTextureSize() {
        return appPref.contains(PREF_MAX_TEXTURE_SIZE);
    }
    
    public boolean isVisionLoaded() {
        return appPref.getBoolean(PREF_VISION_LOADED, false);
    }
    
    /**
     * Only ever writes true; this class has no way to clear the flag.
     */
    public void setVisionLoaded() {
        appPref.putBoolean(PREF_VISION_LOADED, true);
    }

    @Override
    public boolean pullToCameraVisible() {
        return appPref.getBoolean(PREF_PULL_TO_CAMERA_VISIBLE, true);
    }

    @Override
    public void setPullToCameraVisible(boolean cameraPullDown) {
        appPref.putBoolean(PREF_PULL_TO_CAMERA_VISIBLE, cameraPullDown);
    }

    @Override
    public boolean isCameraClicked() {
        return appPref.getBoolean(PREF_CAMERA_CLICKED, false);
    }

    @Override
    public void setCameraClicked(boolean clicked) {
        appPref.putBoolean(PREF_CAMERA_CLICKED, clicked);
    }

    @Override
    public void setGlRendererName(String glRendererName) {
    	appPref.putString(PREF_GL_RENDERER_NAME, glRendererName);
    }

    @Override
    public String getGlRendererName() {
		// An empty string stands for a renderer name that was never stored.
		return appPref.getString(PREF_GL_RENDERER_NAME, "");
    }
}
