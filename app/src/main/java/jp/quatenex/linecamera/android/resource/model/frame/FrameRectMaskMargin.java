package jp.quatenex.linecamera.android.resource.model.frame;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * The inset, in image pixels, of the area a PATTERN_AND_MASKING frame keeps clear for the photo.
 */
public class FrameRectMaskMargin implements Serializable {
	@Expose public int left;
	@Expose public int top;
	@Expose public int right;
	@Expose public int bottom;

	private static final long serialVersionUID = 1L;
}
