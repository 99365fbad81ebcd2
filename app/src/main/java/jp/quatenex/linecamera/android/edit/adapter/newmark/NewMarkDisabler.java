package jp.quatenex.linecamera.android.edit.adapter.newmark;

import java.util.List;

import jp.quatenex.linecamera.android.common.model.NewMarkType;

/**
 * Marks as seen the items whose "new" mark a list has shown.
 */
public interface NewMarkDisabler<T> {
    void disable(List<T> shownItems, NewMarkType type);
}
