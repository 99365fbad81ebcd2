package jp.quatenex.linecamera.android.edit.adapter.newmark;

import java.util.List;

import jp.quatenex.linecamera.android.common.helper.NewMarkHelper;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.resource.dao.NewMarkDao;

/**
 * For the built-in items that an app version brings (brushes, skins): the shown items' marks are
 * removed, and the type's marks count as seen for the current version.
 */
public class VersionNewMarkDisabler<T> implements NewMarkDisabler<T> {

    @Override
    public void disable(List<T> shownItems, NewMarkType type) {
        if (shownItems.isEmpty()) {
            return;
        }
        List<NewMarkDao.NewMarkInfo> list = NewMarkIds.toInfoList(shownItems, type);
        if (!list.isEmpty()) {
            NewMarkHelper.instance().disableNewMark(list);
        }
        NewMarkHelper.instance().clearNewMarkFirstShownAtThisVersion(type);
    }
}
