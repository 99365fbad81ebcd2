package jp.quatenex.linecamera.android.edit.listener;

import android.graphics.Matrix;

/**
 * Told of zoom changes of the edit screen.
 */
public interface ScreenScaleChangedListener {
	void onShowScaledCombineView(boolean show);

	void onCurrentScaleMatrixChanged(Matrix m, float scale, boolean isScaleChanged, boolean isActionDown);

	void onResetScale();

	boolean isStampMode();
}
