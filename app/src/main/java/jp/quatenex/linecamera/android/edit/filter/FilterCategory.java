package jp.quatenex.linecamera.android.edit.filter;

/**
 * The groups the filter list is ordered in.
 */
public enum FilterCategory {
	CATEGORY01,
	CATEGORY02,
	CATEGORY03,
	CATEGORY04,
	CATEGORY05,
	CATEGORY06,
	CATEGORY07,
	CATEGORY08,
	CATEGORY09,
	CATEGORY10,
	CATEGORY11,
	CATEGORY12,
	CATEGORY13,
	CATEGORY14;
}
