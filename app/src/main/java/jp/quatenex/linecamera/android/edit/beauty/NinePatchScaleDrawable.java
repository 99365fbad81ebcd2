/*
 * Wraps a nine-patch drawable so that, on a magnified canvas, its stretchable layout is done at
 * the enlarged size instead of being scaled up afterward. Every other Drawable call is forwarded
 * to the wrapped instance, which holds the real bounds, alpha and colour filter. draw reads the
 * canvas matrix, measures its x and y scale, and picks between a plain draw and the rescaled path.
 */
package jp.quatenex.linecamera.android.edit.beauty;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

public class NinePatchScaleDrawable extends Drawable {
	private final NinePatchDrawable drawable;
	private Matrix matrix = new Matrix();
	
	public NinePatchScaleDrawable(NinePatchDrawable drawable) {
		this.drawable = drawable;
		
		Paint paint = drawable.getPaint();
		// Bitmap filtering smooths the patch when the canvas scales it.
		paint.setFilterBitmap(true);
	}

	/**
	 * Maps the vector from (t[0],t[1]) to (t[2],t[3]) through the matrix, which ignores
	 * translation, and returns its length. Rotation therefore leaves the result unchanged: a 2x
	 * scale rotated 90° still yields 2.
	 */
	private static float getConvertedVectorLength(Matrix matrix, float[] t) {
		matrix.mapVectors(t);
		float lengthX = t[2] - t[0];
		float lengthY = t[3] - t[1];
		return (float)Math.sqrt(lengthX*lengthX + lengthY*lengthY);
	}
	
	/**
	 * Scratch buffer shared by getScaleX and getScaleY; each of them overwrites all four entries
	 * before mapping.
	 */
	private float[] tempVector = new float[4];
	private float getScaleX(Matrix matrix) {
		tempVector[0] = 0;
		tempVector[1] = 0;
		tempVector[2] = 1;
		tempVector[3] = 0;
		return getConvertedVectorLength(matrix, tempVector);
	}
	
	private float getScaleY(Matrix matrix) {
		tempVector[0] = 0;
		tempVector[1] = 0;
		tempVector[2] = 0;
		tempVector[3] = 1;
		return getConvertedVectorLength(matrix, tempVector);
	}
	
	@Override
	public void draw(Canvas canvas) {
		// The member matrix receives the canvas's current transform on every draw instead of
		// allocating a new one.
		canvas.getMatrix(matrix);
		float sx = getScaleX(matrix);
		float sy = getScaleY(matrix);
		
		// When zoomed in, the canvas scale is undone and the bounds are enlarged by the same
		// factor. At 2x, a 40x20 patch is laid out at 80x40 and drawn at 1x. Bounds set through
		// setBounds are put back after drawing.
		if(sx > 1 || sy > 1) {
			Rect bounds = drawable.copyBounds();
			canvas.save();
			canvas.scale(1/sx, 1/sy);
			drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*sx), (int)(drawable.getIntrinsicHeight()*sy));
			drawable.draw(canvas);
			drawable.setBounds(bounds);
			canvas.restore();
		} else {
			drawable.draw(canvas);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		drawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		drawable.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return drawable.getOpacity();
	}
	
	@Override
	public int getIntrinsicWidth() {
		return drawable.getIntrinsicWidth();
	}
	
	@Override
	public int getIntrinsicHeight() {
		return drawable.getIntrinsicHeight();
	}
	
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		drawable.setBounds(left, top, right, bottom);
	}
	
	@Override
	public void setBounds(Rect bounds) {
		drawable.setBounds(bounds);
	}

}
