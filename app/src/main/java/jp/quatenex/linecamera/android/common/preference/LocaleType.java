/*
 * Maps each language the app can be set to onto its Locale, label string resource, nation code,
 * section name and id, click code, API language code and the integer id used when saving the
 * choice. Each of the three static lookups walks values() in declaration order and returns the
 * first constant whose field equals the argument. When nothing matches, including a null argument,
 * each lookup falls back to ENGLISH. The oriental flag is true only for JAPANESE, TAIWAN, CHINA
 * and KOREAN, the four constants built with the nine-argument constructor.
 */
package jp.quatenex.linecamera.android.common.preference;

import java.util.Locale;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.db.GenericSectionType;

public enum LocaleType {
	/**
	 * Arguments, in order: locale, label resource, nation code, section name, section id, click
	 * code, API code, saved id, and for some constants a trailing oriental flag. Leaving out that
	 * flag goes through the eight-argument constructor, which passes false.
	 */
	ENGLISH       (Locale.US              , R.string.setting_basic_language_en   , "EN"     , "English"            , GenericSectionType.TEXT_LOC_ALL.getSectionId(), "en"    , "en"    , 0) ,
	JAPANESE      (Locale.JAPAN           , R.string.setting_basic_language_jp   , "JA"     , "Japanese"           , GenericSectionType.TEXT_LOC_JP.getSectionId(),  "ja"    , "ja"    , 1, true) ,
	TAIWAN        (Locale.TAIWAN          , R.string.setting_basic_language_tw   , "ZH-Hant", "Chinese: Traditional", GenericSectionType.TEXT_LOC_TW.getSectionId(), "zhhant", "zh-hant", 2, true),
	CHINA         (Locale.CHINA           , R.string.setting_basic_language_cn   , "ZH-Hans", "Chinese: Simplified" , GenericSectionType.TEXT_LOC_CN.getSectionId(), "zhhans", "zh-hans", 3, true),
	KOREAN        (Locale.KOREA           , R.string.setting_basic_language_kr   , "KO"     , "Korean"             , GenericSectionType.TEXT_LOC_KR.getSectionId(), "kr"    , "ko"    , 4, true),
	SPANISH       (new Locale("es", "ES") , R.string.setting_basic_language_es   , "ES"     , "Spanish"            , GenericSectionType.TEXT_LOC_ES.getSectionId(), "es"    , "es"    , 5) ,
	THAILAND      (new Locale("th", "TH") , R.string.setting_basic_language_th   , "TH"     , "Thai"               , GenericSectionType.TEXT_LOC_TH.getSectionId(), "th"    , "th"    , 6) ,
	/**
	 * INDONESIAN and HINDI share the nation code "IN". Lookups stop at the first match, so
	 * getLocaleType("IN") returns INDONESIAN, which is declared first.
	 */
	INDONESIAN    (new Locale("in", "IN") , R.string.setting_basic_language_in   , "IN"     , "Indonesian"         , GenericSectionType.TEXT_LOC_IN.getSectionId(), "in"    , "in"    , 7) ,
	MALAY         (new Locale("ms", "MS") , R.string.setting_basic_language_ms   , "MS"     , "Malay"              , GenericSectionType.TEXT_LOC_MS.getSectionId(), "ms"    , "ms"    , 12),
	VIETNAMESE    (new Locale("vi", "VI") , R.string.setting_basic_language_vi   , "VI"     , "Vietnamese"         , GenericSectionType.TEXT_LOC_VI.getSectionId(), "vi"    , "vi"    , 13),
	BRASILEIRO    (new Locale("pt", "BR") , R.string.setting_basic_language_pt_br, "pt-BR"  , "Brasileiro"         , GenericSectionType.TEXT_LOC_PT_BR.getSectionId(), "pt-br", "pt-br" , 8),
	PORTUGUESE    (new Locale("pt", "PT") , R.string.setting_basic_language_pt_pt, "pt-PT"  , "Portuguese"         , GenericSectionType.TEXT_LOC_PT_PT.getSectionId(), "pt-pt", "pt-pt" , 14),
	HINDI         (new Locale("hi", "IN") , R.string.setting_basic_language_hi   , "IN"     , "Hindi"              , GenericSectionType.TEXT_LOC_HI.getSectionId(), "hi"    , "hi"    , 9) ,
	RUSSIAN       (new Locale("ru", "RU") , R.string.setting_basic_language_ru   , "RU"     , "Russian"            , GenericSectionType.TEXT_LOC_RU.getSectionId(), "ru"    , "ru"    , 10),
	FRENCH        (Locale.FRANCE          , R.string.setting_basic_language_fr   , "FR"     , "French"             , GenericSectionType.TEXT_LOC_FR.getSectionId(), "fr"    , "fr"    , 11),
	ITALIANO      (new Locale("it", "IT") , R.string.setting_basic_language_it   , "it"     , "Italiano"           , GenericSectionType.TEXT_LOC_IT.getSectionId(), "it"    , "it"    , 15),
	DEUTSCH       (new Locale("de", "DE") , R.string.setting_basic_language_de   , "de"     , "Deutsch"            , GenericSectionType.TEXT_LOC_DE.getSectionId(), "de"    , "de"    , 16);

	public  final Locale  locale         ;
	public  final int     resId          ;
	public  final String  nationCode     ;
	public  final String  sectionName    ;
	public  final long    sectionId      ;
	public  final String  nClickCode     ;
	public  final String  languageCodeForApi ;
	/**
	 * Saved ids are unique from 0 to 16 but do not follow declaration order. For example MALAY is
	 * the ninth constant and saves as 12, so stored values are resolved by this id rather than by
	 * ordinal.
	 */
	public  final int     languageIdForSave  ;
	private boolean oriental = false;

	private LocaleType(Locale locale, int resId, String nationCode, String sectionName, long sectionId, String nClickCode, String languageCodeForApi, int languageIdForSave) {
		this(locale, resId, nationCode, sectionName, sectionId, nClickCode, languageCodeForApi, languageIdForSave, false);
	}

	private LocaleType(Locale locale, int resId, String nationCode, String sectionName, long sectionId, String nClickCode, String LanguageCodeForApi, int LanguageIdForSave, boolean oriental){
		this.locale    = locale;
		this.resId     = resId;
		this.nationCode     = nationCode;
		this.sectionName     = sectionName;
		this.sectionId         = sectionId;
		this.nClickCode    = nClickCode;
		this.languageCodeForApi = LanguageCodeForApi;
		this.languageIdForSave =  LanguageIdForSave;
		this.oriental = oriental;
	}

	/**
	 * Matching uses String.equals, so case counts: "pt-BR" finds BRASILEIRO, but "pt-br" falls
	 * back to ENGLISH.
	 */
	public static LocaleType getLocaleType(String nationCode) {
		LocaleType[] types = LocaleType.values();
		for (LocaleType localeType : types) {
			if(localeType.nationCode.equals(nationCode)){
				return localeType;
			}
		}

		return LocaleType.ENGLISH;
	}

	/**
	 * Any id outside 0 to 16 yields ENGLISH, as does 0 itself, since that is ENGLISH's saved id.
	 */
	public static LocaleType getLocaleTypeByLanguageSaveId(int languageIdForSave) {
		LocaleType[] types = LocaleType.values();
		for (LocaleType localeType : types) {
			if(localeType.languageIdForSave == languageIdForSave){
				return localeType;
			}
		}

		return LocaleType.ENGLISH;
	}

	/**
	 * Matches the API code, which differs from the nation code for several constants. For KOREAN,
	 * "ko" matches here, getLocaleType needs "KO", and the click code is "kr".
	 */
	public static LocaleType getLocaleTypeFromApi(String languageForApi) {
		LocaleType[] types = LocaleType.values();
		for (LocaleType localeType : types) {
			if(localeType.languageCodeForApi.equals(languageForApi)){
				return localeType;
			}
		}

		return LocaleType.ENGLISH;
	}

	public boolean isOriental() {
		return oriental;
	}
}
