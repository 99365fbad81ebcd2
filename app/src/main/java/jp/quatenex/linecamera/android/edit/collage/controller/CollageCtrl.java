/*
 * Declares what the photo editor asks of a collage. This covers setup and cleanup, layout, margin
 * and border settings, tap-menu actions on a frame's photo, results from the camera, album, crop
 * and palette activities, state save and restore, showing and hiding overlay buttons, and drawing
 * the finished collage. NullCollageCtrlImpl implements every method as a no-op or a fixed answer,
 * so callers can hold a controller even when the edit is not a collage.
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
 * The collage editor as the edit screen, the tap menu and the photo combiner use it.
 */
public interface CollageCtrl {

	/**
	 * The Bundle follows Android's convention and is null on a fresh start.
	 */
	void initController(StampCtrl stampCtrl, EditLayoutHolder layoutHolder, Bundle savedInstanceState);

	void changeCollageLayoutBorder(ColorPaletteType colorPicker);

	CollageModel getCollageModel();

	/**
	 * May return null, as NullCollageCtrlImpl does, so callers must check before using the layout.
	 */
	CollageLayoutModel getCurrentLayoutModel();

	void setGridFulllineMargin(int value);

	void setGridOutlineMargin(int value);

	void setGridInlineMargin(int value);

	void setGridCornerRound(int value);

	void setFreeBorderMargin(int value);

	void setFreeCornerRoundMargin(int value);

	void setCollageLayoutModel(CollageLayoutModel collageLayoutModel, boolean clickedByUser);

	void changeNextCollageLayoutRatio();

	void changeCustomMode(View view);

	void onTapMenuTakePhotoFromCamera();

	void onTapMenuTakePhotoFromAlbum(boolean isMultiSelect);

	void onTapMenuFlipPhoto();

	void onTapMenuCuttingPhoto();

	void onTapMenuDeletePhoto();

	void onTapMenuNewCollage();

	void cleanUp(boolean forceToRelease, boolean isNewCollage);

	void showTapMenu(MenuRunFrom menuType, Point pickerPoint);

	void setColorPaletteUiType(ColorPaletteUiType colorUiType);

	void leaveCustomModeIfNessary();

	void setBottomMenuUIVisible(boolean bottomMenuVisible);

	void resetGridMenuSeekBar();

	void onCameraActivityResult(int resultCode, Intent data);

	void onAlbumActivityResult(int resultCode, Intent data);

	void initUriList(ArrayList<Uri> uriArrayList);

	void onCropActivityResult(int resultCode, Intent data);

	void saveLayoutTransformInfo();

	/**
	 * May return null, as it does in NullCollageCtrlImpl.
	 */
	CollageTrashCtrl getTrashController();

	void onRestoreState(Bundle savedInstanceState);

	void onSaveState(Bundle outState);

	void onActivated(CollageGnbType collageGnbType);

	void onDeactivated(CollageGnbType collageGnbType);

	void bringToFrontOverlayButtons();

	void setGestureListener(EditGestureListener gestureListener);

	/**
	 * Returns a boolean. NullCollageCtrlImpl answers false for every request.
	 */
	boolean onPaletteGalleryResult(int requestCode, int resultCode, Intent data);

	void combineCollage(Bitmap canvasBitmap, Canvas canvas, Size drawingSize);

	/**
	 * May return null, as NullCollageCtrlImpl does for every size.
	 */
	Bitmap createCollageBitmap(int longSide, int shortSide);

	void onTapMenuResetPhoto();

	void applyScale(Matrix m);

	/**
	 * These boolean queries all return false in NullCollageCtrlImpl, so a non-collage edit never
	 * reports collage focus, user changes, deco changes or edits.
	 */
	boolean isCollageStampFocused();

	boolean isModifiedByUser();

	boolean isDecoChanged();

	void saveState();

	void updateBottomMenuUI();

	/**
	 * NullCollageCtrlImpl returns false here.
	 */
	boolean onBackPressed();

	void hideAllOverlayButtons();

	void showOverlayButtons();

	boolean isEdited();
}
