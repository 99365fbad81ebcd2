package jp.quatenex.linecamera.android.crop.model;

import android.graphics.Path;

/**
 * A crop shape's outline, built from the shapes resource, with the size it was drawn at. A zero
 * size means no outline: the whole rectangle is kept.
 */
public class ShapeCropPathItem {

	public final Path path;
	public final int width;
	public final int height;

	public ShapeCropPathItem(Path path, int width, int height) {
		this.path = path;
		this.width = width;
		this.height = height;
	}

	public boolean isRectangle() {
		return width <= 0 || height <= 0;
	}
}
