package jp.quatenex.linecamera.android.edit.controller;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Draws the filtered photo when a picture is combined for saving.
 */
public interface CombinableFilterCtrl {
	void applyFilter(Canvas canvas, Bitmap bitmap);
}
