package jp.quatenex.linecamera.android.edit.model;

import android.view.View;

/**
 * A width and height in pixels (the edit screen's name for the filter engine's Size).
 */
public class Size extends com.linecorp.b612.android.filter.oasis.utils.Size {

	public Size() {
	}

	public Size(int width, int height) {
		super(width, height);
	}

	public Size(com.linecorp.b612.android.filter.oasis.utils.Size other) {
		super(other.width, other.height);
	}

	/** The view's current size. */
	public Size(View view) {
		super(view.getWidth(), view.getHeight());
	}

	public boolean isEmpty() {
		return width <= 0 || height <= 0;
	}

	public void set(com.linecorp.b612.android.filter.oasis.utils.Size other) {
		set(other.width, other.height);
	}

	/** The shorter side. */
	public int min() {
		return Math.min(width, height);
	}

	public float getAspectRatio() {
		return height == 0 ? 0 : (float) width / height;
	}
}
