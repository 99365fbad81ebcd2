/*
 * Lazy singleton that caches basic settings in memory in front of BasicPreferenceImpl. Each getter
 * loads its field from impl on first use and returns the cached value afterward. Most setters
 * update the cache at once and pass the write to HandyExecutor. Locale, push and skin writes then
 * broadcast a BASIC_PREFERENCE change once stored. setContext must run before the first instance()
 * call, because the constructor hands the static context to impl.
 */
package jp.quatenex.linecamera.android.common.preference;

import android.content.Context;

import jp.quatenex.common.android.utils.helper.HandyExecutor;
import jp.quatenex.linecamera.android.common.home.model.HomeBackground;
import jp.quatenex.linecamera.android.common.receiver.SettingsChangedReceiver;
import jp.quatenex.linecamera.android.common.skin.SkinType;

public class BasicPreferenceAsyncImpl implements BasicPreference, Refreshable {

    /**
     * Backing store: it serves every cache miss and every write.
     */
    public BasicPreferenceImpl impl;

    /**
     * A null value means not yet loaded; refresh resets this field and the other two volatile
     * fields to null.
     */
    volatile LocaleType locale;
    volatile Boolean pushNotification;
    /**
     * Zero marks the value as not loaded, so a stored version code of 0 is read from impl again on
     * every call.
     */
    int lastestVersionCode;
    Boolean useHomeFlag;
    volatile SkinType skinType;
    Boolean isUseDefaultLocale;
	HomeBackground background;

    /**
     * Reads the static context, which is only set by setContext.
     */
    BasicPreferenceAsyncImpl() {
        impl = new BasicPreferenceImpl(context);
    }

    static BasicPreferenceAsyncImpl instance;
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static BasicPreferenceAsyncImpl instance() {
        if (instance == null) {
            instance = new BasicPreferenceAsyncImpl();
        }
        return instance;
    }

    static Context context;
    public static void setContext(Context ctx) {
        context = ctx;
    }

    @Override
    public boolean getPushNotification() {
        if (pushNotification == null) {
            pushNotification = impl.getPushNotification();
        }

        return pushNotification;
    }

    @Override
    public void setPushNotification(final boolean pushNotification) {
        // The write and the broadcast share one task, so receivers are told only after impl has
        // stored the value.
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setPushNotification(pushNotification);
                sendBroadcast();
            }
        });
        // The cache is set without waiting for the task, so getPushNotification returns the new
        // value at once.
        this.pushNotification = pushNotification;
    }

    @Override
    public boolean isUseDefaultLocale() {
        if (isUseDefaultLocale == null) {
            isUseDefaultLocale = impl.isUseDefaultLocale();
        }

        return isUseDefaultLocale;
    }

    @Override
    public LocaleType getLocale() {
        if (locale == null) {
            locale = impl.getLocale();
        }
        return locale;
    }

    @Override
    public LocaleType getDefaultLocale() {
        return impl.getDefaultLocale();
    }

    /**
     * Only locale, push notification and skin are reloaded, on their next read. The default-locale flag, version code,
     * home flag and background keep their first-read values.
     */
    @Override
    public void refresh() {
        locale = null;
        pushNotification = null;
        skinType = null;
    }

    @Override
    public void setLocale(final LocaleType locale) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setLocale(locale);
                sendBroadcast();
            }
        });
        this.locale = locale;
    }

    @Override
    public void sendBroadcast() {
        // Called from inside the locale, push and skin write tasks, after impl stores the value.
        SettingsChangedReceiver.sendBroadcast(context, SettingsChangedReceiver.SettingsType.BASIC_PREFERENCE);
    }

    @Override
    public int getLatestVersionCode() {
        if (lastestVersionCode == 0) {
            lastestVersionCode = impl.getLatestVersionCode();
        }

        return lastestVersionCode;
    }

    @Override
    public void setLatestVersionCode(final int versionCode) {
        // Unlike locale, push and skin, a version code change sends no broadcast.
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setLatestVersionCode(versionCode);
            }
        });
        this.lastestVersionCode = versionCode;
    }

    @Override
    public boolean getUseHomeFlag() {
        if (useHomeFlag == null) {
            useHomeFlag = impl.getUseHomeFlag();
        }

        return useHomeFlag;
    }

    @Override
    public void setUseHomeFlag(boolean enabled) {
        // 書き込みは同期で行う
        impl.setUseHomeFlag(enabled);

        // 表示待ちのTooltipフラグをクリアする
        TooltipPreferenceAsyncImpl.instance().clearNeedToShowTooltipFlag(5000);

        // The cache changes only after the synchronous write and the tooltip clear have run.
        this.useHomeFlag = enabled;
    }

    @Override
    public SkinType getSkinType() {
        if (skinType == null) {
            skinType = impl.getSkinType();
        }

        return skinType;
    }

    @Override
    public void setSkinType(final SkinType skinType) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setSkinType(skinType);
                sendBroadcast();
            }
        });

        this.skinType = skinType;
    }
    
	public HomeBackground getHomeBackground() {
		if (this.background == null) {
			this.background = impl.getHomeBackground();
		}
		
		return this.background;
	}
	
	public void setHomeBackground(HomeBackground background) {
		// Loads the cached background if needed and passes the new value to its set method instead
		// of replacing the reference, then writes through impl on the caller's thread with no
		// broadcast.
		getHomeBackground().set(background);
		
		impl.setHomeBackground(background);				
	}
	
	/**
	 * Not cached: both user-photo methods pass straight through to impl.
	 */
	public void saveHasUserPhoto(final boolean hasPhoto) {
		impl.saveHasUserPhoto(hasPhoto);
	}
	
	public boolean loadHasUserPhoto() {
		return impl.loadHasUserPhoto();
	}
}
