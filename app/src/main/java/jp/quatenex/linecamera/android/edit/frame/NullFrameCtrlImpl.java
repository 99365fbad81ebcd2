/*
 * Implements FrameCtrl with no state at all: every lifecycle, drawing, touch, crop and
 * state-saving call does nothing, and every query reports that no frame is selected and no edit
 * was made. Callers get null from the frame, URL, bitmap and scale-util getters, false from every
 * boolean query, and 0 from getOrientation, so each caller must be able to handle "no frame"
 * without failing.
 */
package jp.quatenex.linecamera.android.edit.frame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.linecamera.android.edit.model.DetailProperties;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;

/**
 * The frame controller where no frame tab exists (e.g. a collage): no frame is ever selected.
 */
public class NullFrameCtrlImpl implements FrameCtrl {

	@Override
	public void lazyInit() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public Frame getSelectedFrame() {
		// Callers that read frame-dependent data must check for null, because no frame ever
		// becomes selected here; selectFrame keeps nothing.
		return null;
	}

	@Override
	public boolean updateThumbnail(Bitmap thumbnail) {
		// The thumbnail is never taken, whatever bitmap is passed in.
		return false;
	}

	@Override
	public boolean onFrameResult(int resultCode, Intent data) {
		return false;
	}

	@Override
	public void selectFrame(Frame frame, String categoryId, boolean fromUser) {
	}

	@Override
	public String getOriginalImageUrl(Frame frame) {
		return null;
	}

	@Override
	public void drawFrameByDrawingCache(Canvas canvas) {
	}

	@Override
	public void drawFrame(Canvas canvas, int exifOrientation, boolean flip) {
	}

	@Override
	public void runRotationIfRotationReserved() {
	}

	@Override
	public void setFrameVisibility(int visibility) {
	}

	@Override
	public void updateFrameView(RectF newRect) {
	}

	@Override
	public void saveState() {
	}

	@Override
	public boolean isDecoChanged() {
		return false;
	}

	@Override
	public void onSaveState(Bundle outState) {
	}

	@Override
	public void onRestoreState(Bundle savedInstanceState) {
	}

	@Override
	public DetailProperties getCurrentDetailProperties() {
		// Returns a new, empty DetailProperties on each call rather than null, so callers can read
		// it directly. Changes made to it are lost, because nothing here holds it.
		return new DetailProperties();
	}

	@Override
	public SafeBitmap getCurrentFrameSafeBitmap() {
		return null;
	}

	@Override
	public Bitmap getCurrentFrameBitmap() {
		return null;
	}

	@Override
	public void onActivateAnimationEnd() {
	}

	@Override
	public void activateByGNB() {
	}

	@Override
	public void deactivatedByGNB() {
	}

	@Override
	public void updateBottomControlBtns(int preferedVisibility) {
	}

	@Override
	public void resetManualMode() {
	}

	@Override
	public void onOrientationChanged(int orientation) {
	}

	@Override
	public boolean isLiveMode() {
		return false;
	}

	@Override
	public int getOrientation() {
		// Always 0, since onOrientationChanged keeps nothing.
		return 0;
	}

	@Override
	public void onEnterCropMode(boolean withAnimation) {
	}

	@Override
	public void onLeaveCropMode(boolean withAnimation) {
	}

	@Override
	public void setScaleUtil(ScreenScaleUtil scaleUtil) {
	}

	@Override
	public ScreenScaleUtil getScaleUtil() {
		// Still null after setScaleUtil, because that setter discards its argument.
		return null;
	}

	@Override
	public void setBHSTBitmap(SafeBitmap safeBitmap, Frame frame) {
	}

	@Override
	public void saveHistoryIfNessary(final boolean needToRefresh) {
	}

	@Override
	public boolean isEdited() {
		// Together with isDecoChanged and isLiveMode, this makes the frame tab count as untouched,
		// so it never asks for a save.
		return false;
	}

	@Override
	public void syncDetail() {
	}

	@Override
	public void onUp() {
	}

	@Override
	public boolean checkScrollAndActivateCrop(float x, float y) {
		// A touch at any point never starts crop mode; onDown and onUp ignore their coordinates as
		// well.
		return false;
	}

	@Override
	public void onDown(float x, float y) {
	}
}
