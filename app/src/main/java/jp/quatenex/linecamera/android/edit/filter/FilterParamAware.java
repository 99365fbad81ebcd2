package jp.quatenex.linecamera.android.edit.filter;

/**
 * Knows the current settings of each filter.
 */
public interface FilterParamAware {
	FilterTypeHolder getFilterTypeHolder(FilterModel type);
}
