/*
 * Declares the basic user settings as getter and setter pairs: display locale and whether the
 * default locale applies, last known version code, push notifications, home flag and skin type.
 */
package jp.quatenex.linecamera.android.common.preference;

import jp.quatenex.linecamera.android.common.skin.SkinType;

public interface BasicPreference {
    public boolean isUseDefaultLocale();

    public LocaleType getLocale();
    
    public LocaleType getDefaultLocale();

    public void setLocale(LocaleType locale);
    
    public int getLatestVersionCode();

    public void setLatestVersionCode(int versionCode);
    
    public boolean getPushNotification();
    
    public void setPushNotification(boolean enabled);
    
    public boolean getUseHomeFlag();

    public void setUseHomeFlag(boolean enabled);
    public SkinType getSkinType();

    public void setSkinType(SkinType type);
}
