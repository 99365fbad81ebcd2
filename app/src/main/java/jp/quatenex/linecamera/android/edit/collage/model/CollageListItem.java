package jp.quatenex.linecamera.android.edit.collage.model;

/**
 * An entry of the collage layout list: a layout, or a foldable set of layouts with the same
 * number of frames.
 */
public abstract class CollageListItem {

	public abstract int getFrameSize();

	public abstract boolean isLayoutSet();
}
