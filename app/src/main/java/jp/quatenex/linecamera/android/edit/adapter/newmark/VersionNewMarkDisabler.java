package jp.quatenex.linecamera.android.edit.adapter.newmark;

import java.util.List;

import jp.quatenex.linecamera.android.common.helper.NewMarkHelper;
import jp.quatenex.linecamera.android.common.model.NewMarkType;

/**
 * For lists whose new marks come with an app version (built-in brushes, skins): once any mark was
 * shown, the marks of this type count as seen for the current version.
 */
public class VersionNewMarkDisabler<T> implements NewMarkDisabler<T> {

    @Override
    public void disable(List<T> shownItems, NewMarkType type) {
        if (!shownItems.isEmpty()) {
            NewMarkHelper.instance().clearNewMarkFirstShownAtThisVersion(type);
        }
    }
}
