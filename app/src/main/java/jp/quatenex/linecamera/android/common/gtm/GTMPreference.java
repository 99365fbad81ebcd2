/*
 * Stores Tag Manager flags (install log needed, AdMob on/off, AdMob house) in a private preference
 * file through HandyPreference. instance() builds one shared object lazily from the context stored
 * by setContext. The instance uses whatever context was set before the first instance() call, and
 * later setContext calls do not change an instance already built. checkAndUpdate reads the latest
 * version code from BasicPreferenceAsyncImpl to decide whether the install log is still needed.
 */
package jp.quatenex.linecamera.android.common.gtm;

import android.content.Context;

import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.HandyPreference;

public class GTMPreference {

    private static final String PREFERENCE_FILE_NAME = "google.tag.manager.pref";
    private final HandyPreference pref;

    /**
     * Whether we need install log
     */
    private static final String KEY_NEED_INSTALL_LOG = "key.need.install.log";
    private static final String KEY_ADMOB_ON_OFF = "key.admob.on.off";
    private static final String KEY_ADMOB_HOUSE = "key.admob.house";

    private static GTMPreference instance;

    private static Context context;

    public static GTMPreference instance() {
        if (instance == null) {
            instance = new GTMPreference(context);
        }
        return instance;
    }

    public static void setContext(Context context) {
        GTMPreference.context = context;
    }

    private GTMPreference(Context context) {
        this.pref = new HandyPreference(context, PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    // 최초 실행 － 설치 시에만 true값으로 설정됨
    public boolean isNeedToSendGTM() {
        // Like every getter here, returns false when the key was never written.
        return pref.getBoolean(KEY_NEED_INSTALL_LOG, false);
    }

    public void putNeedToSendGTM(boolean value) {
    	pref.putBoolean(KEY_NEED_INSTALL_LOG, value);
    }
    
    public boolean admobOnOff() {
        return pref.getBoolean(KEY_ADMOB_ON_OFF, false);
    }
    
    public void putAdmobOnOff(boolean value) {
    	pref.putBoolean(KEY_ADMOB_ON_OFF, value);
    }
    
    public boolean admobHouse() {
    	return pref.getBoolean(KEY_ADMOB_HOUSE, false);
    }
    
    public void putAdmobHouse(boolean value) {
    	pref.putBoolean(KEY_ADMOB_HOUSE, value);
    }

    /**
     * A stored latest version code of 0 is treated as a first launch, so the install-log flag is
     * set to true; any other value leaves the flag untouched.
     */
    public static void checkAndUpdate() {
        int latestVersionCode = BasicPreferenceAsyncImpl.instance().getLatestVersionCode();
        if (latestVersionCode == 0) {
            instance().putNeedToSendGTM(true);
        }
    }
}
