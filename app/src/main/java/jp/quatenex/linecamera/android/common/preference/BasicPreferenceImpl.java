/*
 * Stores basic user settings in the "basicSettings" preference file: locale choice, latest version
 * code, push notification, home flag, skin type, home background and a user-photo flag. Each
 * getter passes its own default, so a missing key never raises an error. A locale read takes one
 * of two paths: with no saved id it looks up the system locale in a table built by the
 * constructor, and with a saved id it resolves the id and converts it when the stored version code
 * is below 63. Because of that version check, the value getLocale returns depends on what
 * setLatestVersionCode has written.
 */
package jp.quatenex.linecamera.android.common.preference;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.common.home.model.HomeBackground;
import jp.quatenex.linecamera.android.common.skin.SkinType;

/**
 * Reads and writes the "basicSettings" file on the calling thread.
 */
public class BasicPreferenceImpl implements BasicPreference {

    /**
     * Changing this name or any key string below makes existing stored values read back as their
     * defaults.
     */
    public static final String PREFERENCE_FILE_NAME = "basicSettings";

    private static final String PREF_KEY_LOCALE = "locale";
    private static final String PREF_KEY_LATEST_VERSION = "lastestVersion";
    private static final String PREF_KEY_PUSH_NOTIFICATION = "pushNotification";
    private static final String PREF_KEY_HOME_ENABLED = "homeEnabledEx";
    private static final String PREF_KEY_USE_LINE_GALLERY = "useLineGallery";
    private static final String PREF_SKIN_TYPE = "skinType";
	private static final String PREF_KEY_BG_SELECTED_VALUE = "bgSelectedIndex";
	private static final String PREF_KEY_BG_BLUR = "bgBlur";
	private static final String PREF_KEY_BG_BRIGHTNESS = "bgBrightness";
	private static final String PREF_KEY_BG_HAS_USER_PHOTO = "bgHasUserPhoto";

    public static final LogObject LOG = new LogObject("basic");

    private final HandyPreference pref;

    /** 国ごとデフォルトの言語設定 */
    private HashMap<Locale, LocaleType> defaultLocaleMap;

    BasicPreferenceImpl(Context context) {
        pref = new HandyPreference(context, PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        defaultLocaleMap = new HashMap<Locale, LocaleType>();
        // The table must be filled here, because getDefaultLocale only looks values up in it and
        // never adds to it.
        initLocaleMap();
    }

    private void initLocaleMap() {
        // HashMap lookups use Locale.equals, so language and country must both match. That is why
        // ja_JP and the bare ja are listed separately, and why an unlisted pair such as en_GB
        // falls through to ENGLISH.
        defaultLocaleMap.put(Locale.JAPAN, LocaleType.JAPANESE);
        defaultLocaleMap.put(Locale.JAPANESE, LocaleType.JAPANESE);
        defaultLocaleMap.put(Locale.KOREA, LocaleType.KOREAN);
        defaultLocaleMap.put(Locale.KOREAN, LocaleType.KOREAN);
        defaultLocaleMap.put(Locale.CHINA, LocaleType.CHINA);
        defaultLocaleMap.put(Locale.CHINESE, LocaleType.CHINA);
        // SIMPLIFIED_CHINESE and PRC are both zh_CN, equal to CHINA, so these puts replace the
        // same entry with the same value.
        defaultLocaleMap.put(Locale.SIMPLIFIED_CHINESE, LocaleType.CHINA);
        defaultLocaleMap.put(Locale.PRC, LocaleType.CHINA);
        defaultLocaleMap.put(Locale.TAIWAN, LocaleType.TAIWAN);
        defaultLocaleMap.put(Locale.TRADITIONAL_CHINESE, LocaleType.TAIWAN);
        // Locales built with new Locale compare equal to platform locales with the same language
        // and country, so th_TH from the system matches this key.
        defaultLocaleMap.put(new Locale("th", "TH"), LocaleType.THAILAND);
        defaultLocaleMap.put(new Locale("th", ""), LocaleType.THAILAND);
        defaultLocaleMap.put(Locale.FRANCE, LocaleType.FRENCH);
        defaultLocaleMap.put(Locale.FRENCH, LocaleType.FRENCH);
        defaultLocaleMap.put(new Locale("es", "ES"), LocaleType.SPANISH);
        defaultLocaleMap.put(new Locale("es", "US"), LocaleType.SPANISH);
        defaultLocaleMap.put(new Locale("es", ""), LocaleType.SPANISH);
        defaultLocaleMap.put(new Locale("in", "IN"), LocaleType.INDONESIAN);
        defaultLocaleMap.put(new Locale("in", "ID"), LocaleType.INDONESIAN);
        defaultLocaleMap.put(new Locale("in", ""), LocaleType.INDONESIAN);
        defaultLocaleMap.put(new Locale("pt", "BR"), LocaleType.BRASILEIRO);
        defaultLocaleMap.put(new Locale("pt", ""), LocaleType.BRASILEIRO);
        defaultLocaleMap.put(new Locale("hi", "IN"), LocaleType.HINDI);
        defaultLocaleMap.put(new Locale("hi", "ID"), LocaleType.HINDI);
        defaultLocaleMap.put(new Locale("hi", ""), LocaleType.HINDI);
        defaultLocaleMap.put(new Locale("ru", "RU"), LocaleType.RUSSIAN);
        defaultLocaleMap.put(new Locale("ru", ""), LocaleType.RUSSIAN);
        defaultLocaleMap.put(new Locale("ms", "MY"), LocaleType.MALAY);
        defaultLocaleMap.put(new Locale("ms", ""), LocaleType.MALAY);
        defaultLocaleMap.put(new Locale("vi", "VN"), LocaleType.VIETNAMESE);
        defaultLocaleMap.put(new Locale("vi", ""), LocaleType.VIETNAMESE);
        // Only pt_PT maps to PORTUGUESE. Both pt_BR and bare "pt" map to BRASILEIRO.
        defaultLocaleMap.put(new Locale("pt", "PT"), LocaleType.PORTUGUESE);
        defaultLocaleMap.put(new Locale("it", "IT"), LocaleType.ITALIANO);
        defaultLocaleMap.put(new Locale("it", ""), LocaleType.ITALIANO);
        defaultLocaleMap.put(new Locale("de", "DE"), LocaleType.DEUTSCH);
        defaultLocaleMap.put(new Locale("de", ""), LocaleType.DEUTSCH);
    }

    @Override
    public boolean isUseDefaultLocale() {
        // -1 means no explicit choice was made. setLocale always stores a save id, and nothing
        // here writes -1 back.
        int localeId = pref.getInt(PREF_KEY_LOCALE, -1);
        return (localeId == -1);
    }

    @Override
    public LocaleType getLocale() {
        int localeId = pref.getInt(PREF_KEY_LOCALE, -1);

        // The default is worked out again on each call, so a change of system language shows on
        // the next read while no choice is stored.
        if (localeId == -1) {
            return getDefaultLocale();
        } else {
            LocaleType localeType = LocaleType.getLocaleTypeByLanguageSaveId(localeId);
            // Read from the same file on each call, so a later setLatestVersionCode changes the
            // result without a new setLocale.
            int versionCode = getLatestVersionCode();
            // When the stored latest version code is below 63, the id is converted on every read.
            // This includes 0, which is read when no version was ever stored. The stored id itself
            // is never rewritten.
            if (versionCode < 63) {
                localeType = LanguageMigrationUtil.convertLanguageIdFromOldVersion(localeType);
            }
            return localeType;
        }
    }

    @Override
    public LocaleType getDefaultLocale() {
        // The current system locale is read on each call and is not cached.
        Locale defaultLocale = Locale.getDefault();
        LocaleType localeType = defaultLocaleMap.get(defaultLocale);
        LOG.warn("System locale is " + defaultLocale.toString());
        // For example, en_US has no entry, so it is logged a second time and ENGLISH is returned.
        if (localeType == null) {
            LOG.warn("System locale is " + defaultLocale.toString());
            localeType = LocaleType.ENGLISH;
        }
        return localeType;
    }

    @Override
    public void setLocale(LocaleType locale) {
        // Stores languageIdForSave, which getLocale maps back with getLocaleTypeByLanguageSaveId.
        // After this, isUseDefaultLocale returns false.
        pref.putInt(PREF_KEY_LOCALE, locale.languageIdForSave);
    }

    @Override
    public int getLatestVersionCode() {
        // 0 when nothing was stored, which is below 63, so getLocale converts any saved locale id.
        return pref.getInt(PREF_KEY_LATEST_VERSION, 0);
    }

    @Override
    public void setLatestVersionCode(int versionCode) {
        pref.putInt(PREF_KEY_LATEST_VERSION, versionCode);
    }

    @Override
    public boolean getPushNotification() {
        // Push notifications default to on, and the home flag below does the same.
        return pref.getBoolean(PREF_KEY_PUSH_NOTIFICATION, true);
    }

    @Override
    public void setPushNotification(boolean enabled) {
        pref.putBoolean(PREF_KEY_PUSH_NOTIFICATION, enabled);
    }

    @Override
    public boolean getUseHomeFlag() {
        return pref.getBoolean(PREF_KEY_HOME_ENABLED, true);
    }

    @Override
    public void setUseHomeFlag(boolean enabled) {
        pref.putBoolean(PREF_KEY_HOME_ENABLED, enabled);
    }


    @Override
    public SkinType getSkinType() {
        // A missing value reads as LINECAMERA.
        int skinTypeId = pref.getInt(PREF_SKIN_TYPE, SkinType.LINECAMERA.value);

        // The stored int is a SkinType value, not an ordinal, and is mapped back here.
        return SkinType.getThemeTypeFromValue(skinTypeId);
    }

    @Override
    public void setSkinType(SkinType type) {
        pref.putInt(PREF_SKIN_TYPE, type.value);
    }
    
	/**
	 * HomeBackground 복구 
	 */
	public HomeBackground getHomeBackground() {
		// Returns a new object on each call. Missing keys give a selected value of -1 and a blur
		// and brightness of 0.
		HomeBackground bg = new HomeBackground(-1);
		
		// getHomeBackground reads the same three keys that setHomeBackground writes.
		bg.setSelectedValue(pref.getInt(PREF_KEY_BG_SELECTED_VALUE, -1));
		bg.blur = pref.getInt(PREF_KEY_BG_BLUR, 0);
		bg.brightness = pref.getInt(PREF_KEY_BG_BRIGHTNESS, 0);
		
		return bg;
	}
	
	/**
	 * HomeBackground 저장 
	 */
	public void setHomeBackground(HomeBackground bg) {
		// The three fields go into separate keys, and the user-photo flag is not touched.
		pref.putInt(PREF_KEY_BG_SELECTED_VALUE, bg.getSelectedValue());
		pref.putInt(PREF_KEY_BG_BLUR, bg.blur);
		pref.putInt(PREF_KEY_BG_BRIGHTNESS, bg.brightness);
	}
	
	/**
	 * The user-photo flag is kept under its own key, outside getHomeBackground and
	 * setHomeBackground.
	 */
	public void saveHasUserPhoto(final boolean hasPhoto) {
		pref.putBoolean(PREF_KEY_BG_HAS_USER_PHOTO, hasPhoto);		
	}
	
	public boolean loadHasUserPhoto() {
		// False until saveHasUserPhoto has stored a value.
		return pref.getBoolean(PREF_KEY_BG_HAS_USER_PHOTO, false);		
	}
}
