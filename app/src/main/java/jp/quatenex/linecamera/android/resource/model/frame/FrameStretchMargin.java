package jp.quatenex.linecamera.android.resource.model.frame;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * The corners, in image pixels, that a NINE_PATCH frame keeps unstretched.
 */
public class FrameStretchMargin implements Serializable {
	@Expose public int left;
	@Expose public int top;
	@Expose public int right;
	@Expose public int bottom;

	private static final long serialVersionUID = 1L;
}
