package jp.quatenex.linecamera.android.edit.collage.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The header of the layouts that share a frame count; folding it hides them from the list.
 */
public class CollageLayoutSet extends CollageListItem {
	private final int frameSize;
	private boolean folded;
	final List<CollageLayoutModel> subList = new ArrayList<CollageLayoutModel>();

	public CollageLayoutSet(int frameSize, boolean folded) {
		this.frameSize = frameSize;
		this.folded = folded;
	}

	public boolean isFolded() {
		return folded;
	}

	public void setFolded(boolean folded) {
		this.folded = folded;
	}

	@Override
	public int getFrameSize() {
		return frameSize;
	}

	@Override
	public boolean isLayoutSet() {
		return true;
	}
}
