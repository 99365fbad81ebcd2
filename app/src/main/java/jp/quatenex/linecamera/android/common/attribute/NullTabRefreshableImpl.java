package jp.quatenex.linecamera.android.common.attribute;

/**
 * Used when a screen is not hosted by a TabRefreshable: registering and refreshing do nothing.
 */
public class NullTabRefreshableImpl implements TabRefreshable {
    @Override
    public void addListener(String fragmentName, OnRefreshListener listener) {
    }

    @Override
    public void refresh() {
    }
}
