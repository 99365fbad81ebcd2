/*
 * The CollageCtrl used when the edit is not a collage. Every method does nothing or returns a
 * fixed answer: null for the layout, the trash controller and the collage bitmap, and false for
 * every boolean. The one real object is an empty CollageModel, so code that reads getCollageModel
 * works without null checks.
 */
package jp.quatenex.linecamera.android.edit.collage.controller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import jp.quatenex.linecamera.android.edit.collage.model.CollageGnbType;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutModel;
import jp.quatenex.linecamera.android.edit.collage.model.CollageModel;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteType;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteUiType;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageTapMenuDialog.MenuRunFrom;
import jp.quatenex.linecamera.android.edit.model.EditLayoutHolder;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.edit.stamp.EditGestureListener;
import jp.quatenex.linecamera.android.edit.stamp.StampCtrl;

/**
 * The collage controller of a photo edit that is not a collage: it does nothing.
 */
public class NullCollageCtrlImpl implements CollageCtrl {
	/**
	 * Created once per instance and returned on every call, so getCollageModel never returns null
	 * here.
	 */
	private final CollageModel collageModel = new CollageModel();

	@Override
	public void initController(StampCtrl stampCtrl, EditLayoutHolder layoutHolder, Bundle savedInstanceState) {
	}

	@Override
	public void changeCollageLayoutBorder(ColorPaletteType colorPicker) {
	}

	@Override
	public CollageModel getCollageModel() {
		return collageModel;
	}

	@Override
	public CollageLayoutModel getCurrentLayoutModel() {
		// Null rather than an empty layout; callers must handle it.
		return null;
	}

	/**
	 * Margin and corner settings are ignored, so nothing in collageModel changes.
	 */
	@Override
	public void setGridFulllineMargin(int value) {
	}

	@Override
	public void setGridOutlineMargin(int value) {
	}

	@Override
	public void setGridInlineMargin(int value) {
	}

	@Override
	public void setGridCornerRound(int value) {
	}

	@Override
	public void setFreeBorderMargin(int value) {
	}

	@Override
	public void setFreeCornerRoundMargin(int value) {
	}

	/**
	 * Layout changes are dropped, so getCurrentLayoutModel stays null.
	 */
	@Override
	public void setCollageLayoutModel(CollageLayoutModel collageLayoutModel, boolean clickedByUser) {
	}

	@Override
	public void changeNextCollageLayoutRatio() {
	}

	@Override
	public void changeCustomMode(View view) {
	}

	/**
	 * Tap-menu actions do nothing, because there are no frames or photos to act on.
	 */
	@Override
	public void onTapMenuTakePhotoFromCamera() {
	}

	@Override
	public void onTapMenuTakePhotoFromAlbum(boolean isMultiSelect) {
	}

	@Override
	public void onTapMenuFlipPhoto() {
	}

	@Override
	public void onTapMenuCuttingPhoto() {
	}

	@Override
	public void onTapMenuDeletePhoto() {
	}

	@Override
	public void onTapMenuNewCollage() {
	}

	@Override
	public void cleanUp(boolean forceToRelease, boolean isNewCollage) {
	}

	@Override
	public void showTapMenu(MenuRunFrom menuType, Point pickerPoint) {
	}

	@Override
	public void setColorPaletteUiType(ColorPaletteUiType colorUiType) {
	}

	@Override
	public void leaveCustomModeIfNessary() {
	}

	@Override
	public void setBottomMenuUIVisible(boolean bottomMenuVisible) {
	}

	@Override
	public void resetGridMenuSeekBar() {
	}

	/**
	 * Activity results are ignored. The camera, album and crop data in the Intent are not read.
	 */
	@Override
	public void onCameraActivityResult(int resultCode, Intent data) {
	}

	@Override
	public void onAlbumActivityResult(int resultCode, Intent data) {
	}

	@Override
	public void initUriList(ArrayList<Uri> uriArrayList) {
	}

	@Override
	public void onCropActivityResult(int resultCode, Intent data) {
	}

	@Override
	public void saveLayoutTransformInfo() {
	}

	@Override
	public CollageTrashCtrl getTrashController() {
		// Null, so trash handling must check before use.
		return null;
	}

	/**
	 * Nothing is read from or written to the Bundle, so no collage state survives a restart.
	 */
	@Override
	public void onRestoreState(Bundle savedInstanceState) {
	}

	@Override
	public void onSaveState(Bundle outState) {
	}

	@Override
	public void onActivated(CollageGnbType collageGnbType) {
	}

	@Override
	public void onDeactivated(CollageGnbType collageGnbType) {
	}

	@Override
	public void bringToFrontOverlayButtons() {
	}

	@Override
	public void setGestureListener(EditGestureListener gestureListener) {
	}

	@Override
	public boolean onPaletteGalleryResult(int requestCode, int resultCode, Intent data) {
		// False for every request code, so the caller's other result handlers get their turn.
		return false;
	}

	/**
	 * Leaves the canvas and bitmap untouched, so the saved image has no collage drawn in.
	 */
	@Override
	public void combineCollage(Bitmap canvasBitmap, Canvas canvas, Size drawingSize) {
	}

	@Override
	public Bitmap createCollageBitmap(int longSide, int shortSide) {
		// Null for any size; callers must not use the result without checking.
		return null;
	}

	@Override
	public void onTapMenuResetPhoto() {
	}

	@Override
	public void applyScale(Matrix m) {
	}

	/**
	 * False, so a non-collage edit never reports collage stamp focus.
	 */
	@Override
	public boolean isCollageStampFocused() {
		return false;
	}

	@Override
	public boolean isModifiedByUser() {
		// These edit flags are always false, so a non-collage edit never counts as a changed
		// collage.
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
	public void updateBottomMenuUI() {
	}

	@Override
	public boolean onBackPressed() {
		// Always false here.
		return false;
	}

	@Override
	public void hideAllOverlayButtons() {
	}

	@Override
	public void showOverlayButtons() {
	}

	@Override
	public boolean isEdited() {
		return false;
	}
}
