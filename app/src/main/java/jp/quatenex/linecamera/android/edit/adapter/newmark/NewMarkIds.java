package jp.quatenex.linecamera.android.edit.adapter.newmark;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.common.skin.SkinType;
import jp.quatenex.linecamera.android.edit.brush.BrushGridItem;
import jp.quatenex.linecamera.android.resource.dao.NewMarkDao;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;
import jp.quatenex.linecamera.android.resource.model.font.LocaledFont;

/**
 * The new-mark table keys of the items the lists show: a section by its section id, a font by
 * its id, a built-in brush section by its section id, a skin by its value.
 */
final class NewMarkIds {

    private NewMarkIds() {
    }

    static <T> List<NewMarkDao.NewMarkInfo> toInfoList(List<T> items, NewMarkType type) {
        List<NewMarkDao.NewMarkInfo> list = new ArrayList<NewMarkDao.NewMarkInfo>();
        for (T item : items) {
            long id;
            if (item instanceof SectionMeta) {
                id = ((SectionMeta) item).getSectionId();
            } else if (item instanceof LocaledFont) {
                id = ((LocaledFont) item).getId();
            } else if (item instanceof BrushGridItem) {
                id = ((BrushGridItem) item).sectionId;
            } else if (item instanceof SkinType) {
                id = ((SkinType) item).value;
            } else if (item instanceof Number) {
                id = ((Number) item).longValue();
            } else {
                continue;
            }
            list.add(new NewMarkDao.NewMarkInfo(id, type));
        }
        return list;
    }
}
