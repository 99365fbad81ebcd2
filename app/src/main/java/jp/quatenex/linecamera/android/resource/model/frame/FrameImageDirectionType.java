package jp.quatenex.linecamera.android.resource.model.frame;

/**
 * A side of the photo that an attached or pattern image belongs to; the suffix names its file.
 */
public enum FrameImageDirectionType {
	LEFT("_left"),
	TOP("_top"),
	RIGHT("_right"),
	BOTTOM("_bottom");

	public final String suffix;

	private FrameImageDirectionType(String suffix) {
		this.suffix = suffix;
	}
}
