package jp.quatenex.common.android.utils.attribute;

/**
 * Follows the life of the screen that holds it.
 */
public interface LifeTimeAware {

    void onReady();

    void onDestroyView();

    void onDestroy();
}
