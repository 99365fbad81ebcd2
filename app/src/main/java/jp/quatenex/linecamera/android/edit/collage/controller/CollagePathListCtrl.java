package jp.quatenex.linecamera.android.edit.collage.controller;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutModel;
import jp.quatenex.linecamera.android.edit.collage.model.CollageModel;
import jp.quatenex.linecamera.android.gallery.media.MediaItem;

/**
 * Keeps the paths of the collage's photos in order, and which photo sits in which frame of the
 * current grid layout. A new layout gets the photos in order, skipping those already placed.
 */
public class CollagePathListCtrl {
	private final CollageModel collageModel;
	private final List<String> pathList = new ArrayList<String>();
	private CollageLayoutModel layoutModel;

	public CollagePathListCtrl(CollageModel collageModel) {
		this.collageModel = collageModel;
	}

	public List<String> getPathList() {
		return pathList;
	}

	public int getPathListSize() {
		return pathList.size();
	}

	public boolean isEmpty() {
		return pathList.isEmpty();
	}

	public void setCollageLayoutModel(CollageLayoutModel layoutModel) {
		this.layoutModel = layoutModel;
		assignPathsToFrames();
	}

	/**
	 * Takes the album's photos as the path list; frames showing a photo that left it are emptied.
	 */
	public void sync(List<MediaItem> albumMediaList) {
		pathList.clear();
		for (MediaItem item : albumMediaList) {
			if (item != null && item.mFilePath != null && !pathList.contains(item.mFilePath)) {
				pathList.add(item.mFilePath);
			}
		}
		assignPathsToFrames();
	}

	/**
	 * Drops the transform of every frame whose photo changed; the selected frame keeps its own.
	 */
	public void updateTransformInfoMap(String selectedFrameId) {
		if (layoutModel == null) {
			return;
		}
		for (CollageLayoutModel.Frame frame : layoutModel.frames) {
			String path = layoutModel.getPathByFrameId(frame.getId());
			if (!frame.getId().equals(selectedFrameId) && (path == null || !pathList.contains(path))) {
				layoutModel.resetTransfrom(frame.getId());
			}
		}
	}

	private void assignPathsToFrames() {
		if (layoutModel == null || !layoutModel.isGridLayoutType()) {
			return;
		}
		for (CollageLayoutModel.Frame frame : layoutModel.frames) {
			String path = layoutModel.getPathByFrameId(frame.getId());
			if (path != null && !pathList.contains(path)) {
				layoutModel.deletePathByFrameId(frame.getId());
			}
		}
		List<String> placed = layoutModel.getFramePaths();
		for (String path : pathList) {
			if (!placed.contains(path) && !layoutModel.setPathToEmptyFrame(path)) {
				break;
			}
		}
	}

	public void addPath(String path) {
		if (path != null && !pathList.contains(path)) {
			pathList.add(path);
		}
	}

	public void deletePath(String path) {
		pathList.remove(path);
		if (layoutModel != null) {
			layoutModel.deletePath(path);
		}
	}

	public String getPathByFrameId(String frameId) {
		return layoutModel == null ? null : layoutModel.getPathByFrameId(frameId);
	}

	public void deletePathByFrameId(String frameId) {
		if (layoutModel != null) {
			String path = layoutModel.deletePathByFrameId(frameId);
			pathList.remove(path);
		}
	}

	/**
	 * Puts the photos of the current grid into the frames in a random order.
	 */
	public void shuffle() {
		if (layoutModel == null || !layoutModel.isGridLayoutType()) {
			return;
		}
		List<String> paths = layoutModel.getFramePaths();
		Collections.shuffle(paths, new SecureRandom());
		layoutModel.clearPaths();
		for (String path : paths) {
			layoutModel.setPathToEmptyFrame(path);
		}
	}

	/**
	 * Empties the path list; a new collage also empties every layout's frames.
	 */
	public void clearAll(boolean isNewCollage) {
		pathList.clear();
		if (isNewCollage) {
			for (CollageLayoutModel model : collageModel.layoutList) {
				model.clearPaths();
			}
		} else if (layoutModel != null) {
			layoutModel.clearPaths();
		}
	}
}
