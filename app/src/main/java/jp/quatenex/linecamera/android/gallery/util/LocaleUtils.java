/*
 * Reports the locale from the app's current resource configuration and classifies locales by
 * language code. Japanese, Korean and Chinese count as non-English, and every other language
 * counts as English-speaking.
 */
package jp.quatenex.linecamera.android.gallery.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import jp.quatenex.linecamera.android.gallery.GalleryInitializer;

public class LocaleUtils {

    private static final String[] NON_ENGLISH_LANGUAGES = {
            Locale.JAPANESE.getLanguage(),
            Locale.KOREAN.getLanguage(),
            Locale.CHINESE.getLanguage()
    };

    public static Locale getAppLocale() {
        Context context = GalleryInitializer.getAppContext();
        Configuration config = context.getResources().getConfiguration();
        return config.locale;
    }

    /**
     * Only the language code is compared, so zh_TW and zh_CN both return false, while fr or de
     * returns true.
     */
    public static boolean isEnglishSpeakingLocale(Locale locale) {
        String targetLang = locale.getLanguage();
        for (String lang : NON_ENGLISH_LANGUAGES) {
            if (lang.equals(targetLang)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Delegates, so kilo/million number styling applies to exactly the locales treated as
     * English-speaking.
     */
    public static boolean isKiloAndMillonUsingLocale(Locale locale) {
        return isEnglishSpeakingLocale(locale);
    }
}
