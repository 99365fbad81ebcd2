package jp.quatenex.linecamera.android.edit.adapter.newmark;

import java.util.List;

import jp.quatenex.linecamera.android.common.helper.NewMarkHelper;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.resource.dao.NewMarkDao;

/**
 * Removes the shown items' rows from the new-mark table (server sections and fonts), so their
 * marks stay off.
 */
public class DaoNewMarkDisabler<T> implements NewMarkDisabler<T> {

    @Override
    public void disable(List<T> shownItems, NewMarkType type) {
        List<NewMarkDao.NewMarkInfo> list = NewMarkIds.toInfoList(shownItems, type);
        if (!list.isEmpty()) {
            NewMarkHelper.instance().disableNewMark(list);
        }
    }
}
