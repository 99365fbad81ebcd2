package jp.quatenex.common.android.utils.attribute;

/**
 * Takes the back key before its activity does.
 */
public interface BackPressable {

    /**
     * @return true if the back key was used here and the activity must not handle it.
     */
    boolean onBackPressed();
}
