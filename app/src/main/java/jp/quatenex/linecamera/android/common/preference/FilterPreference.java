/*
 * Reads and writes one stored opacity per FilterModel, and the implementation supplies the
 * default.
 */
package jp.quatenex.linecamera.android.common.preference;

import jp.quatenex.linecamera.android.edit.filter.FilterModel;

/**
 * Each filter's opacity (0-255).
 */
public interface FilterPreference {
    int getFilterOpacity(FilterModel type);
    void setFilterOpacity(FilterModel type, int opacity);
}
