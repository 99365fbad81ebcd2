/*
 * Describes one layout as a list of frames whose corners are unit points turned into pixels
 * against an area, plus two maps keyed by frame id: the photo path in each frame and that photo's
 * transform. Paths and transforms are set, moved, swapped and removed together through the frame
 * id. The model can be deep-copied, saved to a Bundle under keys built from a prefix, the layout
 * id and the frame id, and compared by value.
 */
package jp.quatenex.linecamera.android.edit.collage.model;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.common.android.utils.graphics.PointF;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageFrameView;

/**
 * One collage layout from the app's layout data: a grid of frames given in unit coordinates, or a
 * free layout without frames. It keeps which photo path sits in which frame and the transform the
 * user gave each framed photo.
 */
public class CollageLayoutModel extends CollageListItem {

	/**
	 * A frame of a grid layout: a rectangle between two unit points.
	 */
	public static class Frame {
		private final String id;
		public final UnitPoint leftTop;
		public final UnitPoint rightBottom;

		/**
		 * The corner points get ids formed from the frame id plus "_lt" or "_rb".
		 */
		public Frame(String id, float left, float top, float right, float bottom) {
			this.id = id;
			this.leftTop = new SimpleUnitPoint(id + "_lt", left, top);
			this.rightBottom = new SimpleUnitPoint(id + "_rb", right, bottom);
		}

		/**
		 * Takes its corner points from copy() of the other frame's points instead of reusing the
		 * same point objects.
		 */
		Frame(Frame other) {
			this.id = other.id;
			this.leftTop = other.leftTop.copy();
			this.rightBottom = other.rightBottom.copy();
		}

		public String getId() {
			return id;
		}

		/**
		 * The frame's rectangle inside area, before margins.
		 */
		public Rect getRect(Rect area) {
			PointF lt = leftTop.convertToCoordinate(area);
			PointF rb = rightBottom.convertToCoordinate(area);
			// Each corner is rounded to the nearest pixel, so a corner at 33.5 becomes 34.
			return new Rect(Math.round(lt.xPos), Math.round(lt.yPos), Math.round(rb.xPos), Math.round(rb.yPos));
		}
	}

	public String id;
	public CollageLayoutType layoutType;
	public final List<Frame> frames = new ArrayList<Frame>();
	/**
	 * Insertion-ordered, so getFramePaths lists paths in the order they were put in, not in frame
	 * order.
	 */
	private final Map<String, String> framePathMap = new LinkedHashMap<String, String>();
	private final Map<String, FrameTransformInfo> transformInfoMap = new LinkedHashMap<String, FrameTransformInfo>();

	public CollageLayoutModel(String id, CollageLayoutType layoutType) {
		this.id = id;
		this.layoutType = layoutType;
	}

	/**
	 * Frames and transforms are copied one by one; path strings are shared.
	 */
	public CollageLayoutModel(CollageLayoutModel other) {
		this.id = other.id;
		this.layoutType = other.layoutType;
		for (Frame frame : other.frames) {
			frames.add(new Frame(frame));
		}
		framePathMap.putAll(other.framePathMap);
		for (Map.Entry<String, FrameTransformInfo> entry : other.transformInfoMap.entrySet()) {
			transformInfoMap.put(entry.getKey(), new FrameTransformInfo(entry.getValue()));
		}
	}

	@Override
	public int getFrameSize() {
		return frames.size();
	}

	@Override
	public boolean isLayoutSet() {
		// Marks this item as a layout rather than a set header in the layout list.
		return false;
	}

	public boolean isGridLayoutType() {
		return layoutType == CollageLayoutType.GRID;
	}

	public boolean isFreeLayoutType() {
		return layoutType == CollageLayoutType.FREE;
	}

	public Frame getFrame(String frameId) {
		for (Frame frame : frames) {
			// Linear search; an unknown or null id returns null.
			if (frame.getId().equals(frameId)) {
				return frame;
			}
		}
		return null;
	}

	/**
	 * Resets the custom (moved) frame edges to the layout's own.
	 */
	public void reset() {
		for (Frame frame : frames) {
			frame.leftTop.reset();
			frame.rightBottom.reset();
		}
	}

	public boolean isCustomized() {
		for (Frame frame : frames) {
			if (frame.leftTop.modified() || frame.rightBottom.modified()) {
				return true;
			}
		}
		return false;
	}

	public String getPathByFrameId(String frameId) {
		return frameId == null ? null : framePathMap.get(frameId);
	}

	public void setPathByFrameId(String frameId, String path) {
		if (frameId == null) {
			return;
		}
		if (path == null) {
			framePathMap.remove(frameId);
		} else {
			framePathMap.put(frameId, path);
		}
		// A new or removed photo discards any placement the old photo had; reset only runs when
		// the frame already has a transform.
		resetTransfrom(frameId);
	}

	/**
	 * Puts the path into the first frame without a photo; does nothing when every frame is full.
	 */
	public boolean setPathToEmptyFrame(String path) {
		// Frames are tried in list order, so the first empty frame wins.
		for (Frame frame : frames) {
			if (framePathMap.get(frame.getId()) == null) {
				setPathByFrameId(frame.getId(), path);
				return true;
			}
		}
		return false;
	}

	public String deletePathByFrameId(String frameId) {
		// Unlike setPathByFrameId, this drops the transform entry entirely rather than resetting
		// it.
		transformInfoMap.remove(frameId);
		return framePathMap.remove(frameId);
	}

	public void deletePath(String path) {
		for (Frame frame : frames) {
			// A null path matches no frame; every frame holding the path is emptied.
			if (path != null && path.equals(framePathMap.get(frame.getId()))) {
				deletePathByFrameId(frame.getId());
			}
		}
	}

	public List<String> getFramePaths() {
		// A fresh list, so changing it does not touch the model.
		return new ArrayList<String>(framePathMap.values());
	}

	public void clearPaths() {
		framePathMap.clear();
		transformInfoMap.clear();
	}

	/**
	 * Swaps the photos, and their transforms, of two frames.
	 */
	public void swapImages(String srcFrameId, String destFrameId) {
		// Both entries are removed before either is put back. Example: A holds p1 and B is empty;
		// afterwards A is empty and B holds p1.
		String srcPath = framePathMap.remove(srcFrameId);
		String destPath = framePathMap.remove(destFrameId);
		if (destPath != null) {
			framePathMap.put(srcFrameId, destPath);
		}
		if (srcPath != null) {
			framePathMap.put(destFrameId, srcPath);
		}
		FrameTransformInfo srcInfo = transformInfoMap.remove(srcFrameId);
		FrameTransformInfo destInfo = transformInfoMap.remove(destFrameId);
		if (destInfo != null) {
			transformInfoMap.put(srcFrameId, destInfo);
		}
		if (srcInfo != null) {
			transformInfoMap.put(destFrameId, srcInfo);
		}
		// A swapped photo starts from its initial placement in its new frame; rotation and flip
		// travel with it.
		getTransInfoByFrameId(srcFrameId).setMatrix(null);
		// getTransInfoByFrameId creates an entry when none exists, so after a swap both frames
		// have a transform entry.
		getTransInfoByFrameId(destFrameId).setMatrix(null);
	}

	public FrameTransformInfo getTransInfoByFrameId(String frameId) {
		// Creates and stores an empty transform on first access, so callers can always write to
		// the result.
		FrameTransformInfo info = transformInfoMap.get(frameId);
		if (info == null) {
			info = new FrameTransformInfo();
			transformInfoMap.put(frameId, info);
		}
		return info;
	}

	public void resetTransfrom(String frameId) {
		FrameTransformInfo info = transformInfoMap.get(frameId);
		if (info != null) {
			info.reset();
		}
	}

	/**
	 * Stores the image matrix and the rotation and flip of every frame view of the layout view.
	 */
	public void saveLayoutTransformInfo(ViewGroup layoutView) {
		for (int i = 0; i < layoutView.getChildCount(); i++) {
			View child = layoutView.getChildAt(i);
			if (!(child instanceof CollageFrameView)) {
				continue;
			}
			CollageFrameView frameView = (CollageFrameView) child;
			// Frames without a photo keep whatever transform they had; a saved frame's view then
			// has its transformed flag cleared.
			if (frameView.hasPhoto()) {
				FrameTransformInfo info = getTransInfoByFrameId(frameView.getFrameId());
				info.setMatrix(frameView.getImageMatrix());
				info.setPureTransformInfo(frameView.getPureTransformInfo());
				frameView.clearTransformed();
			}
		}
	}

	public void onSaveState(String prefix, Bundle outState) {
		// Corner points are saved by frame index; path, matrix and pure transform are keyed by
		// frame id.
		for (int i = 0; i < frames.size(); i++) {
			Frame frame = frames.get(i);
			frame.leftTop.onSaveState(i, prefix + id + "_lt", outState);
			frame.rightBottom.onSaveState(i, prefix + id + "_rb", outState);
			String path = framePathMap.get(frame.getId());
			if (path != null) {
				outState.putString(prefix + id + "_" + frame.getId() + "_path", path);
			}
			FrameTransformInfo info = transformInfoMap.get(frame.getId());
			if (info != null) {
				outState.putFloatArray(prefix + id + "_" + frame.getId() + "_matrix", info.getMatrixValues());
				outState.putParcelable(prefix + id + "_" + frame.getId() + "_pure", info.getPureTransformInfo());
			}
		}
	}

	public void onRestoreState(String prefix, Bundle savedState) {
		// Starts from empty, so a frame with nothing in the bundle ends with no photo and no
		// transform.
		framePathMap.clear();
		transformInfoMap.clear();
		for (int i = 0; i < frames.size(); i++) {
			Frame frame = frames.get(i);
			// Corners are restored only if the bundle holds that frame's left-top x key; otherwise
			// the current edges stay.
			if (savedState.containsKey(prefix + id + "_lt_" + i + "_x")) {
				frame.leftTop.onRestoreState(i, prefix + id + "_lt", savedState);
				frame.rightBottom.onRestoreState(i, prefix + id + "_rb", savedState);
			}
			String path = savedState.getString(prefix + id + "_" + frame.getId() + "_path");
			if (path != null) {
				framePathMap.put(frame.getId(), path);
			}
			// The matrix is read only when a pure transform was saved with it.
			PureTransformInfo pure = savedState.getParcelable(prefix + id + "_" + frame.getId() + "_pure");
			if (pure != null) {
				FrameTransformInfo info = getTransInfoByFrameId(frame.getId());
				info.setMatrixValues(savedState.getFloatArray(prefix + id + "_" + frame.getId() + "_matrix"));
				info.setPureTransformInfo(pure);
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CollageLayoutModel)) {
			return false;
		}
		CollageLayoutModel other = (CollageLayoutModel) o;
		// Layout type is not compared; equality covers id, frame edges in order, paths and
		// transforms.
		if (!id.equals(other.id) || frames.size() != other.frames.size()) {
			return false;
		}
		for (int i = 0; i < frames.size(); i++) {
			Frame a = frames.get(i);
			Frame b = other.frames.get(i);
			if (!a.leftTop.equals(b.leftTop) || !a.rightBottom.equals(b.rightBottom)) {
				return false;
			}
		}
		return framePathMap.equals(other.framePathMap) && transformInfoMap.equals(other.transformInfoMap);
	}

	@Override
	public int hashCode() {
		// Equal models share an id, so hashing the id agrees with equals.
		return id.hashCode();
	}
}
