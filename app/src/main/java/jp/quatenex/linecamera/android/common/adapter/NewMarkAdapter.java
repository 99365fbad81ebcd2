package jp.quatenex.linecamera.android.common.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.edit.adapter.newmark.NewMarkDisabler;

/**
 * A list adapter whose rows can show a "new" mark. Every item whose mark was shown is queued
 * (addDisableNewMark); when the user leaves the screen, disableNewMark hands the queued items to
 * the registered disablers, which mark them as seen.
 */
public abstract class NewMarkAdapter<T> extends BaseAdapter {

    private final Set<T> shownNewMarkItems = new LinkedHashSet<T>();
    private final List<NewMarkDisabler<T>> disablers = new ArrayList<NewMarkDisabler<T>>();

    public void addNewMarkDisabler(NewMarkDisabler<T> disabler) {
        disablers.add(disabler);
    }

    public void addDisableNewMark(T item) {
        if (item != null) {
            shownNewMarkItems.add(item);
        }
    }

    /** The items queued so far, live: clearing it drops them. */
    public Set<T> getDisableNewMarkSet() {
        return shownNewMarkItems;
    }

    public void disableNewMark(NewMarkType type) {
        List<T> items = new ArrayList<T>(shownNewMarkItems);
        shownNewMarkItems.clear();
        for (NewMarkDisabler<T> disabler : disablers) {
            disabler.disable(items, type);
        }
    }
}
