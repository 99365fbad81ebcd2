package jp.quatenex.common.android.notice;

/**
 * Settings of the notice library: the language of the notices and the app's server phase. The
 * server's base URL comes from the system property {@link #SERVER_PROPERTY} (the notice server
 * stand-in on this machine, the same for every phase); with no server set, every request fails.
 */
public class LineNoticeConfig {

    public static final String SERVER_PROPERTY = "standin.notice.url";

    private static String language = "en";
    private static String phase = "RELEASE";

    public static void setLanguage(String language) {
        LineNoticeConfig.language = language;
    }

    public static String getLanguage() {
        return language;
    }

    public static void setPhase(String phase) {
        LineNoticeConfig.phase = phase;
    }

    /**
     * @return the base URL without a trailing slash, or null when none is set
     */
    public static String getServerUrl() {
        String url = System.getProperty(SERVER_PROPERTY);
        if (url == null || url.length() == 0) {
            return null;
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
