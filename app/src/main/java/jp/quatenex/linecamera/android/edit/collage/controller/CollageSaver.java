/*
 * Draws a collage at output resolution. Both drawBackground and saveGridCollage first set a static
 * scale: the output width divided by the on-screen layout view's width. They then draw the
 * background through CollageDrawHelper. For a grid, each frame's screen rectangle and photo matrix
 * are multiplied by that scale, the photo is clipped to a rounded frame, and an inner border is
 * optionally drawn. Other code reads the same scale through getCombineScale.
 */
package jp.quatenex.linecamera.android.edit.collage.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.linecamera.android.edit.collage.helper.CollageDrawHelper;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutModel;
import jp.quatenex.linecamera.android.edit.collage.model.CollageModel;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteProperties;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageFrameView;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageLayoutView;
import jp.quatenex.linecamera.android.edit.model.Size;

/**
 * Draws the collage into the saved photo at the output size: the background, and for a grid
 * every frame's photo as it is placed on screen, scaled from the screen to the output.
 */
public class CollageSaver {
	/**
	 * Static, so it is shared by every saver and holds the value from the most recent draw call.
	 */
	private static float combineScale = 1f;

	private final CollageCtrlImpl controller;
	private final Bitmap canvasBitmap;
	private final CollageLayoutView collageLayoutView;
	private final CollageLayoutModel layoutModel;

	public CollageSaver(CollageCtrlImpl controller, Bitmap canvasBitmap, CollageLayoutView collageLayoutView, CollageLayoutModel layoutModel) {
		this.controller = controller;
		this.canvasBitmap = canvasBitmap;
		this.collageLayoutView = collageLayoutView;
		this.layoutModel = layoutModel;
	}

	/**
	 * The scale from the collage on screen to the photo being saved; stamps drawn into the saved
	 * photo use it.
	 */
	public static float getCombineScale() {
		return combineScale;
	}

	private void updateCombineScale(Size drawingSize) {
		int viewWidth = collageLayoutView.getWidth();
		// Example: a layout view 1080 px wide and an output 3240 px wide give 3.0. A view of width
		// 0, not yet laid out, gives 1.
		combineScale = viewWidth > 0 ? drawingSize.width / (float) viewWidth : 1f;
	}

	public void drawBackground(Activity owner, Canvas canvas, Size drawingSize) {
		updateCombineScale(drawingSize);
		CollageModel model = controller.getCollageModel();
		RectF area = new RectF(0, 0, drawingSize.width, drawingSize.height);
		CollageDrawHelper.drawBackground(canvas, owner.getResources(), area, model.getFreeBgProperties(),
				SafeBitmap.getBitmapSafely(model.getFreeBGBitmap()));
	}

	public void saveGridCollage(Activity owner, Canvas canvas, Size drawingSize) {
		updateCombineScale(drawingSize);
		CollageModel model = controller.getCollageModel();
		RectF area = new RectF(0, 0, drawingSize.width, drawingSize.height);
		CollageDrawHelper.drawBackground(canvas, owner.getResources(), area, model.getGridOutterBorderProperties(true),
				SafeBitmap.getBitmapSafely(model.getGridBorderBitmap()));
		// The corner radius in screen pixels, scaled to the output like the frame rectangles.
		float radius = model.getGridCornerRoundPixel(false) * combineScale;
		Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		for (CollageFrameView frameView : collageLayoutView.getChildFrameViews()) {
			// Frame bounds come from the view's position in the layout view, so screen placement
			// carries over to the output.
			RectF frameRect = new RectF(frameView.getLeft() * combineScale, frameView.getTop() * combineScale,
					frameView.getRight() * combineScale, frameView.getBottom() * combineScale);
			Path clip = new Path();
			clip.addRoundRect(frameRect, radius, radius, Path.Direction.CW);
			// Saving and restoring to this count undoes this frame's clip before the next frame,
			// so clips do not stack up.
			int save = canvas.save();
			canvas.clipPath(clip);
			Bitmap photo = frameView.getPhotoBitmap();
			if (photo != null) {
				// A copy, so the on-screen view's matrix is not changed. The photo's screen
				// placement is scaled first and then moved to the frame's output corner. For
				// example, a translate of 10 with scale 3 becomes 30, plus frameRect.left.
				Matrix matrix = new Matrix(frameView.getImageMatrix());
				matrix.postScale(combineScale, combineScale);
				matrix.postTranslate(frameRect.left, frameRect.top);
				canvas.drawBitmap(photo, matrix, photoPaint);
			}
			if (model.isGridInnerBorderEnabled() && model.getGridInlineMarginPixel(false) > 0) {
				ColorPaletteProperties inner = model.getGridInnerBorderProperties();
				Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setColor(inner.color == null ? Color.WHITE : inner.color);
				// The stroke is centred on the clip outline and its outer half is clipped away. So
				// twice the margin, times the scale, leaves margin times scale visible inside.
				// With a 4 px margin and scale 3, the stroke is 24 wide and 12 of it shows.
				borderPaint.setStrokeWidth(model.getGridInlineMarginPixel(false) * 2 * combineScale);
				canvas.drawPath(clip, borderPaint);
			}
			canvas.restoreToCount(save);
		}
	}
}
