package jp.quatenex.linecamera.android.resource.model.frame;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A sticker image of a frame and the corners it is drawn at.
 */
public class FrameSticker implements Serializable {
	@Expose public String name;
	@Expose public List<FrameStickerPositionType> positions = new ArrayList<FrameStickerPositionType>();

	private static final long serialVersionUID = 1L;
}
