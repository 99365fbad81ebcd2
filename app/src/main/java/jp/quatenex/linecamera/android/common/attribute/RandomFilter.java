package jp.quatenex.linecamera.android.common.attribute;

/**
 * Steps the live filter by swipe: to a random next filter, or back through the history.
 */
public interface RandomFilter {
    void nextRandomFilter();

    void prevHistoryFilter();
}
