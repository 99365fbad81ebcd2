/*
 * Forwards every AppPreference read and write straight to one AppPreferenceImpl and keeps no cache
 * of its own. instance() creates the single object lazily under the class lock, and the impl keeps
 * whatever context was set at that moment, so a later setContext never reaches it. The texture
 * size and device level setters write first and then post a STATUS value on BusHolder.gBus, so a
 * handler of that event reads the new value. sendBroadcast tells other processes through
 * SettingsChangedReceiver that the app preference changed, and refresh has nothing to reload.
 */
package jp.quatenex.linecamera.android.common.preference;

import android.content.Context;

import com.linecorp.b612.android.utils.DeviceLevel;

import jp.quatenex.linecamera.android.common.receiver.SettingsChangedReceiver;
import jp.quatenex.linecamera.android.common.util.BusHolder;

/**
 * The single AppPreference of the app, over AppPreferenceImpl (public as impl for direct key
 * access). Setting the texture size or device level posts its change on the global bus.
 * setContext must be called before the first instance().
 */
public class AppPreferenceAsyncImpl implements AppPreference, Refreshable {

    /**
     * Used once to build the impl, and again by every sendBroadcast call.
     */
    static Context context;
    static AppPreferenceAsyncImpl instance;

    public final AppPreferenceImpl impl;

    AppPreferenceAsyncImpl() {
        impl = new AppPreferenceImpl(context);
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Synchronized so that two threads calling at once still create only one instance and one
     * impl.
     */
    public static synchronized AppPreferenceAsyncImpl instance() {
        if (instance == null) {
            instance = new AppPreferenceAsyncImpl();
        }
        return instance;
    }

    /** Nothing is cached here: every read goes to the (multi-process) file. */
    @Override
    public void refresh() {
    }

    @Override
    public void sendBroadcast() {
        // Other processes receive APP_PREFERENCE through the receiver and can re-read the file.
        SettingsChangedReceiver.sendBroadcast(context, SettingsChangedReceiver.SettingsType.APP_PREFERENCE);
    }

    @Override
    public boolean isFirstInstalled() {
        return impl.isFirstInstalled();
    }

    @Override
    public void setFirstInstalled(boolean firstInstalled) {
        impl.setFirstInstalled(firstInstalled);
    }

    @Override
    public boolean isWelcomeShown() {
        return impl.isWelcomeShown();
    }

    @Override
    public void setWelcomeShown(boolean welcomeShown) {
        impl.setWelcomeShown(welcomeShown);
    }

    @Override
    public boolean isFilterIntroShown() {
        return impl.isFilterIntroShown();
    }

    @Override
    public void setFilterIntroShown(boolean filterIntroShown) {
        impl.setFilterIntroShown(filterIntroShown);
    }

    @Override
    public int getMaxTextureSize() {
        return impl.getMaxTextureSize();
    }

    @Override
    public void setMaxTextureSize(int textureSize) {
        impl.setMaxTextureSize(textureSize);
        // Posted only after the write, so a handler of TextureSizeChanged that calls
        // getMaxTextureSize reads the new size.
        BusHolder.gBus.post(TextureSizeChanged.STATUS);
    }

    @Override
    public DeviceLevel getDeviceLevel() {
        return impl.getDeviceLevel();
    }

    @Override
    public void setDeviceLevel(DeviceLevel level) {
        impl.setDeviceLevel(level);
        // As with the texture size, the event follows the write so handlers read the new level.
        BusHolder.gBus.post(DeviceLevelChanged.STATUS);
    }

    @Override
    public boolean isBeautyEntered() {
        return impl.isBeautyEntered();
    }

    @Override
    public void setBeautyEntered(boolean beautyEntered) {
        impl.setBeautyEntered(beautyEntered);
    }

    @Override
    public boolean isNeedToShowVideoDeleteAlert() {
        return impl.isNeedToShowVideoDeleteAlert();
    }

    @Override
    public boolean pullToCameraVisible() {
        return impl.pullToCameraVisible();
    }

    @Override
    public void setPullToCameraVisible(boolean visible) {
        impl.setPullToCameraVisible(visible);
    }

    @Override
    public boolean isCameraClicked() {
        return impl.isCameraClicked();
    }

    @Override
    public void setCameraClicked(boolean clicked) {
        impl.setCameraClicked(clicked);
    }

    @Override
    public void setGlRendererName(String glRendererName) {
        impl.setGlRendererName(glRendererName);
    }

    @Override
    public String getGlRendererName() {
        return impl.getGlRendererName();
    }
}
