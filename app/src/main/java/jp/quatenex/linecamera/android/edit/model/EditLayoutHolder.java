/*
 * Lists what an edit screen's layout must provide for stamp editing: the decoration and preview
 * rectangles, point tests for adding stamps and for ignoring long clicks, enable and press states
 * for stamp and text-stamp buttons, mode queries and z-order requests. Because it extends
 * DetailBtnHolder, implementations must also meet that contract.
 */
package jp.quatenex.linecamera.android.edit.model;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;

public interface EditLayoutHolder extends DetailBtnHolder {

	Rect getDecoArea();
	Rect getPreviewArea();

	boolean isStampAddableArea(Point pt);
	boolean isBottomArea(Point pt);
	boolean isIgnoreLongClickArea(Point pt);

	void setStampUndoBtnEnabled(boolean isEnable);
	void setStampUndoBtnClickable(boolean isClickable);
	void setStampDeleteBtnPressed(boolean state);
	void setStampDeleteBtnEnabled(boolean state);
	void setStampDeleteBtnLongClickListener();
	void setTextStampColorBtnEnabled(boolean enabled);
	void setTextStampFontBtnEnabled(boolean enabled);
	ViewGroup getParentLayout();
	boolean canActivateStamp();
	boolean isTextColorChangeMode();
	boolean isManualMode();

	void bringToFrontStampViews();
	boolean ableToShowZIndexControllerAndDetailBtn();
	void bringToFrontBottomLayout();

}
