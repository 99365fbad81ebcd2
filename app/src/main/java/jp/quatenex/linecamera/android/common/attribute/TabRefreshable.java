package jp.quatenex.linecamera.android.common.attribute;

/**
 * A tab host whose child screens register to be told when the tab content must be reloaded.
 */
public interface TabRefreshable {
    void addListener(String fragmentName, OnRefreshListener listener);

    void refresh();

    interface OnRefreshListener {
        void onRefresh();
    }
}
