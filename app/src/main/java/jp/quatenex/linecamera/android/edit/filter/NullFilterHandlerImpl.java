/*
 * Implements FilterHandler without any fields, so values passed to setters such as setFx2Model,
 * setExitListener or init are dropped, and the matching getters still return null afterwards.
 */
package jp.quatenex.linecamera.android.edit.filter;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.nhn.android.common.image.filter.FilterOasisRenderer;

import jp.quatenex.linecamera.android.edit.fx.model.Fx2Model;

/**
 * Does nothing. Getters return null or 0, and it never calls back, so callers waiting on a
 * FilterCallback get nothing.
 */
public class NullFilterHandlerImpl implements FilterHandler {

	/**
	 * The bitmap is not kept, so getOrigBitmap still returns null after this call.
	 */
	@Override
	public void init(Bitmap bitmap) {
	}

	@Override
	public void cleanUp(boolean forceToRelease) {
	}

	/**
	 * Neither the model nor the callback is used; nothing is queued, which keeps getQueueSize at
	 * 0.
	 */
	@Override
	public void reserveFilter(FilterModel filterModel, boolean applyNewRandomFlag, FilterHandlerImpl.FilterCallback callback) {
	}

	@Override
	public void adjustBCS(FilterModel originalFilterModel, int brightness, int contrast, int saturation, FilterHandlerImpl.FilterCallback callback) {
	}

	@Override
	public void adjustBCS(FilterModel filterModel, Fx2Model fx2Model) {
	}

	@Override
	public void adjustBCS(FilterModel filterModel, Fx2Model fx2Model, FilterHandlerImpl.FilterCallback callback) {
	}

	@Override
	public void setOpacity(FilterModel filterModel, int progress, FilterHandlerImpl.FilterCallback callback) {
	}
 
	@Override
	public void reset(FilterModel filterModel, FilterHandlerImpl.FilterCallback callback) {
	}

	/**
	 * Returns at once, although the name says sync; no bitmap is filtered or stored.
	 */
	@Override
	public void changeBitmapSync(Bitmap sourceBitmap, FilterTypeHolder typeHolder) {
	}
	
	@Override
	public void changeBitmap(Bitmap safeBitmap, FilterModel filterModel) {
	}

	/**
	 * The runnable is never run.
	 */
	@Override
	public void reserveFilter(FilterHandlerImpl.FilterRunnable r) {
	}

	/**
	 * Callers that use the result without a null check throw NullPointerException.
	 */
	@Override
	public FilterOasisRenderer getFilterOasisRenderer() {
		return null;
	}

	@Override
	public FilterTypeHolder getFilterTypeHolder(FilterModel filterModel) {
		return null;
	}

	@Override
	public HandyFilter getHandyFilter() {
		return null;
	}

	@Override
	public FilterHandler setUpdateUICallback(Runnable r) {
		// Returns null rather than this, so chaining calls on the result throws.
		return null;
	}

	@Override
	public Bitmap getOrigBitmap() {
		return null;
	}

	@Override
	public int getQueueSize() {
		return 0;
	}

	@Override
	public void setFx2Model(Fx2Model fx2Model) {
	}

	@Override
	public Fx2Model getFx2Model() {
		return null;
	}

	@Override
	public void setExitListener(Runnable listener) {
	}

	/**
	 * There is no queue or worker here, so this never blocks.
	 */
	@Override
	public void clearQueueAndWaitUntilIdle() {
	}

	@Override
	public void setStopReserveFlag(boolean stopReserveFlag) {
	}

	/**
	 * Writes nothing into outState, so onRestoreState finds nothing of its own to read back.
	 */
	@Override
	public void onSaveState(Bundle outState) {
	}

	@Override
	public void onRestoreState(Bundle savedState) {
	}
}
