package jp.quatenex.linecamera.android.resource.model.frame;

/**
 * How a frame's images fit the photo's orientation: SEPARATED frames have their own images for
 * landscape and portrait, BOTH frames use one image turned as needed.
 */
public enum FrameType {
	SEPARATED,
	BOTH,
}
