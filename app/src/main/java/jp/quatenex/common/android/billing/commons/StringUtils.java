package jp.quatenex.common.android.billing.commons;

/**
 * The billing library's string helpers: those of the maker's common library.
 */
public class StringUtils extends jp.quatenex.android.commons.lang.StringUtils {
}
