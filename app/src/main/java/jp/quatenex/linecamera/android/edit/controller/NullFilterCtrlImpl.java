/*
 * A FilterCtrl that does nothing. Each query answers false or null, and each callback, lifecycle
 * hook and setter has an empty body. The controller reports no edits, draws nothing and keeps no
 * state, so save and restore calls have nothing to store.
 */
package jp.quatenex.linecamera.android.edit.controller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.KeyEvent;

import jp.quatenex.linecamera.android.edit.filter.FilterTypeHolder;
import jp.quatenex.linecamera.android.edit.listener.AnimationEndListener;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;
import jp.quatenex.linecamera.android.edit.stamp.EditGestureListener;

public class NullFilterCtrlImpl implements FilterCtrl {

	@Override
	public boolean isEdited() {
		// Always false, so callers see no filter change to save or apply.
		return false;
	}


	@Override
	public void applyFilter(Canvas canvas, Bitmap dst) {
		//do nothing
	}

	@Override
	public boolean onBackPressed() {
		// False means the back press is not consumed and goes on to other handlers.
		return false;
	}

	@Override
	public void lazyInitListView() {

	}

	@Override
	public void activateManualMode(boolean isDetailBtnShowing) {

	}

	@Override
	public void closeManualEdit(AnimationEndListener animationEndListener) {

	}

	@Override
	public boolean isManualLayoutVisible() {
		return false;
	}

	@Override
	public void init(Bitmap safeBitmap) {

	}

	@Override
	public void saveState() {

	}

	@Override
	public boolean isDecoChanged() {
		return false;
	}

	@Override
	public Bitmap getSelectedThumbnail() {
		// There is no thumbnail, so callers receive null and must handle it.
		return null;
	}

	@Override
	public void onActivated() {

	}

	@Override
	public void onDeactivated() {

	}

	@Override
	public void updateThumbnailIfNecessary() {

	}

	@Override
	public void updateOpacity() {

	}

	@Override
	public void setDetailBtnVisibility(boolean isDetailBtnShowing) {

	}

	@Override
	public void setScaleUtil(ScreenScaleUtil scaleUtil) {

	}

	@Override
	public void setDecoGestrueListener(EditGestureListener gestureListener) {

	}

	@Override
	public FilterTypeHolder getCurrentFilterHolder() {
		// Returns null because no filter is ever selected.
		return null;
	}

	@Override
	public boolean onLongPress() {
		return false;
	}

	@Override
	public void onUp() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key events are never consumed, so the caller's default handling runs.
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onSaveState(Bundle outState) {

	}

	@Override
	public void onRestoreState(Bundle savedInstanceState) {

	}

	@Override
	public void cleanUp() {

	}

}
