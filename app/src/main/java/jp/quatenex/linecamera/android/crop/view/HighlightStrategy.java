/*
 * Declares what a crop-highlight shape implementation supplies to HighlightView. It covers setup
 * from the image matrix, the image and crop rectangles, the view size, flip and rotation; hit
 * testing and edge dragging; drawing; flip and preview state; and conversion to and from
 * ShapeCropDisplayInfo and ShapeCropPathItem.
 */
package jp.quatenex.linecamera.android.crop.view;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import jp.quatenex.linecamera.android.crop.model.ShapeCropDisplayInfo;
import jp.quatenex.linecamera.android.crop.model.ShapeCropPathItem;

public interface HighlightStrategy {

	void initDrawMatrix();

	void setup(Matrix m, Rect imageRect, RectF cropRect, int viewWidth, int viewHeight, boolean isHorizontalFLipped, float rotateDegrees);

	void setMode(HighlightView.ModifyMode m, boolean reset);

	HighlightView.ModifyMode getMode();

	RectF getImageRect();

	RectF getCropRect();

	float getRotateDegrees();

	boolean handleMotion(int edge, float dx, float dy, float widthDisplaySize, float heightDisplaySize);

	int getHit(float x, float y) ;

	void draw(Canvas canvas, Rect viewRect);

	boolean isHorizontalFlip();

	boolean isVerticalFlip();

	void setMainMatrix(Matrix mainMatrix);

	void invalidate();

	void setDisplayInfo(ShapeCropDisplayInfo displayInfo);

	/**
	 * The display-info snapshot depends on both the pan/zoom matrix and the main matrix passed in
	 * here.
	 */
	ShapeCropDisplayInfo getDisplayInfo(Matrix suppMatrix, Matrix mainMatrix);

	boolean contains(float x, float y);

	boolean isAvailable();

	void clearCompensation();

	void setPathItem(ShapeCropPathItem pathItem);

	void startPreviewMode();

	void endPreviewMode();

	boolean isPreviewMode();

	void initFlipFlag();

}
