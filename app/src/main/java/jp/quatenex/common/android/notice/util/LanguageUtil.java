package jp.quatenex.common.android.notice.util;

import java.util.Locale;

/**
 * Language codes in the form the notice server takes.
 */
public class LanguageUtil {

    /**
     * The ISO language of the locale; Chinese is told apart by script: "zh-Hant" for Taiwan and
     * Hong Kong, "zh-Hans" otherwise.
     */
    public static String getLanguageCode(Locale locale) {
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            String country = locale.getCountry();
            return ("TW".equals(country) || "HK".equals(country)) ? "zh-Hant" : "zh-Hans";
        }
        return language;
    }
}
