package jp.quatenex.linecamera.android.edit.model;

/**
 * Thumbnail sizes given only by the image's dimension ids; the background takes the same size.
 */
public class ThumbResourceInfo extends jp.quatenex.linecamera.android.edit.collage.model.ThumbResourceInfo {

	public ThumbResourceInfo(int thumbImageWidthId, int thumbImageHeightId) {
		super(thumbImageWidthId, thumbImageHeightId, thumbImageWidthId, thumbImageHeightId);
	}
}
