package jp.quatenex.linecamera.android.resource.model.frame;

/**
 * The pre-rendered preview images of a frame; the suffix names the file.
 */
public enum FrameCombinedType {
	VERTICAL_SMALL("_combined_vertical_small"),
	HORIZONTAL_BIG("_combined_horizontal_big");

	public final String suffix;

	private FrameCombinedType(String suffix) {
		this.suffix = suffix;
	}
}
