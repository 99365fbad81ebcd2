/*
 * Image view for a dragged photo or a swap animation. While the outline is on and a drawable is
 * set, it draws a white four-pixel stroke round its bounds over the image.
 */
package jp.quatenex.linecamera.android.edit.collage.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Shows the photo that is being dragged between grid frames, optionally with an outline.
 */
public class CollageDragImageView extends ImageView {
	private boolean outline = true;
	private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CollageDragImageView(Context context) {
		super(context);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setColor(Color.WHITE);
		outlinePaint.setStrokeWidth(4f);
	}

	public void showOutline(boolean show) {
		outline = show;
		invalidate();
	}

	public void prepareDragImage(Drawable drawable) {
		// Only switches to matrix scaling and keeps whatever image matrix the view already has,
		// whereas prepareAnimationImage also sets one.
		setScaleType(ScaleType.MATRIX);
		setImageDrawable(drawable);
	}

	public void prepareAnimationImage(Drawable drawable, Matrix matrix) {
		setScaleType(ScaleType.MATRIX);
		setImageDrawable(drawable);
		setImageMatrix(matrix);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (outline && getDrawable() != null) {
			canvas.drawRect(0, 0, getWidth(), getHeight(), outlinePaint);
		}
	}
}
