package jp.quatenex.linecamera.android.edit.adapter.newmark;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.common.helper.NewMarkHelper;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.resource.dao.NewMarkDao;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;
import jp.quatenex.linecamera.android.resource.model.font.LocaledFont;

/**
 * Removes the shown items' rows from the new-mark table (sections by section id, fonts by font
 * id), so their marks stay off.
 */
public class DaoNewMarkDisabler<T> implements NewMarkDisabler<T> {

    @Override
    public void disable(List<T> shownItems, NewMarkType type) {
        List<NewMarkDao.NewMarkInfo> list = new ArrayList<NewMarkDao.NewMarkInfo>();
        for (T item : shownItems) {
            if (item instanceof SectionMeta) {
                list.add(new NewMarkDao.NewMarkInfo(((SectionMeta) item).getSectionId(), type));
            } else if (item instanceof LocaledFont) {
                list.add(new NewMarkDao.NewMarkInfo(((LocaledFont) item).getId(), type));
            } else if (item instanceof Number) {
                list.add(new NewMarkDao.NewMarkInfo(((Number) item).longValue(), type));
            }
        }
        if (!list.isEmpty()) {
            NewMarkHelper.instance().disableNewMark(list);
        }
    }
}
