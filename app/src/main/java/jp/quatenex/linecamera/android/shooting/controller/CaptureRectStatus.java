package jp.quatenex.linecamera.android.shooting.controller;

import jp.quatenex.linecamera.android.shooting.model.AspectRatioType;

/**
 * Bus events about the captured area.
 */
public class CaptureRectStatus {

	/** The surface aspect ratio changed to the given one. */
	public static class Ratio {
		public final AspectRatioType ratio;

		public Ratio(AspectRatioType ratio) {
			this.ratio = ratio;
		}
	}

	/** The capture rect (section or collage area) changed. */
	public enum Rect {
		RECT
	}
}
