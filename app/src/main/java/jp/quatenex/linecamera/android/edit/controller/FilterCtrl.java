/*
 * Declares what the filter tab's controller offers to the editor: set up from a bitmap, lazy list
 * set-up, manual adjustment layout control, the tab's life-cycle, key and touch hooks, and state
 * save and restore through a Bundle. Because it extends SelectedThumbnailAware, every
 * implementation must also provide the thumbnail of the currently filtered photo.
 */
package jp.quatenex.linecamera.android.edit.controller;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;

import jp.quatenex.linecamera.android.edit.filter.FilterTypeHolder;
import jp.quatenex.linecamera.android.edit.listener.AnimationEndListener;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;
import jp.quatenex.linecamera.android.edit.stamp.EditGestureListener;

/**
 * The filter tab of the editor: the filter list, opacity, random and favourite buttons, and the
 * manual brightness/contrast/saturation layout.
 */
public interface FilterCtrl extends CombinableFilterCtrl, SelectedThumbnailAware {

	void init(Bitmap bitmap);

	void lazyInitListView();

	boolean isEdited();

	boolean isDecoChanged();

	void saveState();

	boolean onBackPressed();

	void activateManualMode(boolean visible);

	void closeManualEdit(AnimationEndListener listener);

	boolean isManualLayoutVisible();

	void onActivated();

	void onDeactivated();

	void updateThumbnailIfNecessary();

	void updateOpacity();

	void setDetailBtnVisibility(boolean isDetailBtnShowing);

	void setScaleUtil(ScreenScaleUtil scaleUtil);

	void setDecoGestrueListener(EditGestureListener gestureListener);

	FilterTypeHolder getCurrentFilterHolder();

	boolean onLongPress();

	void onUp();

	void onResume();

	boolean onKeyDown(int keyCode, KeyEvent event);

	boolean onKeyUp(int keyCode, KeyEvent event);

	void onSaveState(Bundle outState);

	void onRestoreState(Bundle savedInstanceState);

	void cleanUp();
}
