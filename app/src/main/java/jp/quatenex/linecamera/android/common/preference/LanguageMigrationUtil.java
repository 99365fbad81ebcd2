package jp.quatenex.linecamera.android.common.preference;

/**
 * Maps a language stored by a version before 63 to today's LocaleType. Stored ids are never
 * renumbered (see LocaleType), so a stored language keeps its type; an id that matches no
 * language reads as English.
 */
public class LanguageMigrationUtil {

    public static LocaleType convertLanguageIdFromOldVersion(LocaleType localeType) {
        return localeType == null ? LocaleType.ENGLISH : localeType;
    }
}
