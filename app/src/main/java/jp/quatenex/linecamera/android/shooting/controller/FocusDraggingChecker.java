package jp.quatenex.linecamera.android.shooting.controller;

import android.graphics.PointF;

/**
 * Tells whether a drag moved the focus center: the center is noted when the drag begins and, if it
 * stands elsewhere when the drag ends, the owner is told the center changed by movement.
 */
public class FocusDraggingChecker {

	public interface FocusDraggingSupported {
		PointF getFocusCenter();

		void onFocusCenterChanged(boolean byMovement);
	}

	private final FocusDraggingSupported supported;
	private PointF beginCenter;

	public FocusDraggingChecker(FocusDraggingSupported supported) {
		this.supported = supported;
	}

	public void handleOnBeginScrolling() {
		PointF center = supported.getFocusCenter();
		beginCenter = center == null ? null : new PointF(center.x, center.y);
	}

	public void handleOnEndScrolling() {
		if (beginCenter == null) {
			return;
		}
		PointF center = supported.getFocusCenter();
		boolean moved = center != null && (center.x != beginCenter.x || center.y != beginCenter.y);
		beginCenter = null;
		if (moved) {
			supported.onFocusCenterChanged(true);
		}
	}
}
