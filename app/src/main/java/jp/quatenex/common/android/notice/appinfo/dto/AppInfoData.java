package jp.quatenex.common.android.notice.appinfo.dto;

/**
 * The latest version of the app that the notice server announces.
 */
public class AppInfoData {

    public String version;
    public String versionCode;
    public String marketAppLink;
}
