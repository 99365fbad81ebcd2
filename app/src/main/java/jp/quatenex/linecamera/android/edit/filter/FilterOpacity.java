package jp.quatenex.linecamera.android.edit.filter;

/**
 * Default opacities of filters, in percent of FilterTypeHolder.OPACITY_MAX.
 */
public enum FilterOpacity {
	PERCENT_80(80),
	PERCENT_100(100);

	/** The opacity on the FilterTypeHolder.OPACITY_MAX scale. */
	public final int value;

	private FilterOpacity(int percent) {
		this.value = percent * FilterTypeHolder.OPACITY_MAX / 100;
	}

	public int getValue() {
		return value;
	}
}
