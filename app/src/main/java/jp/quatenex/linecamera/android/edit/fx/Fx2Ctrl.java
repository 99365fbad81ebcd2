package jp.quatenex.linecamera.android.edit.fx;

import android.os.Bundle;

/**
 * The fx tab of the editor: auto level, white balance, exposure, brightness/contrast, saturation,
 * vignette, out-focus blur and sharpen.
 */
public interface Fx2Ctrl {
	void onActivated();

	void onDeactivated();

	/** The photo was turned a quarter turn; blur points turn with it. */
	void rotate(float degrees);

	/** The photo was mirrored; blur points are mirrored with it. */
	void flip();

	/** Rotations and flips were undone. */
	void resetTransform();

	boolean isEdited();

	boolean isDecoChanged();

	void saveState();

	boolean isDetailMode();

	boolean isBlockingTouchIntercept();

	boolean onBackPressed();

	void onRestoreState(Bundle bundle);

	void onSaveState(Bundle bundle);
}
