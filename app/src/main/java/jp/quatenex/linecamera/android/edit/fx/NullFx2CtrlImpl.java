/*
 * Implements Fx2Ctrl with no state: activation, transform and state-saving calls do nothing, and
 * every query answers false, so the tab never reports an edit, a pending change or detail mode.
 */
package jp.quatenex.linecamera.android.edit.fx;

import android.os.Bundle;

/**
 * The fx tab where there is none (collage, beauty): nothing is edited.
 */
public class NullFx2CtrlImpl implements Fx2Ctrl {

	@Override
	public void onActivated() {
	}

	@Override
	public void onDeactivated() {
	}

	@Override
	public void rotate(float degrees) {
	}

	@Override
	public void flip() {
	}

	@Override
	public void resetTransform() {
	}

	@Override
	public boolean isEdited() {
		return false;
	}

	@Override
	public boolean isDecoChanged() {
		return false;
	}

	@Override
	public void saveState() {
	}

	@Override
	public boolean isDetailMode() {
		return false;
	}

	@Override
	public boolean isBlockingTouchIntercept() {
		return false;
	}

	@Override
	public boolean onBackPressed() {
		// Returns false for every back press, so this tab never claims one.
		return false;
	}

	@Override
	public void onRestoreState(Bundle bundle) {
	}

	@Override
	public void onSaveState(Bundle bundle) {
	}
}
