/*
 * Provides an ImageView base that shows a bitmap through a display matrix built by applying the
 * base matrix first and then the supplementary pan/zoom matrix. The base matrix fits the rotated
 * bitmap, centred and never enlarged, into the view minus padding. It is rebuilt on layout, on a
 * padding change and when a new bitmap is set. transform changes the supplementary matrix and
 * clamps it to the allowed scale and edges. A bitmap reset requested before layout is deferred
 * into a runnable that onLayout runs, and any replaced bitmap is passed to the optional Recycler.
 */
package jp.quatenex.linecamera.android.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.quatenex.linecamera.android.crop.model.RotatableBitmap;

abstract class ImageViewTouchBase extends ImageView {

	private static final String TAG = "ImageViewTouchBase";

	// This is the base transformation which is used to show the image
	// initially.  The current computation for this shows the image in
	// it's entirety, letterboxing as needed.  One could choose to
	// show the image as cropped instead.
	//
	// This matrix remains the same until we have to re-initialize
	// because of a new image.
	//
	// The supplementary transform is used to pan and zoom
	protected Matrix baseMatrix = new Matrix();
	protected Matrix suppMatrix = new Matrix();
	/**
	 * Last supplementary matrix accepted by transform; an over-zoomed result falls back to its
	 * scale and translation.
	 */
	private Matrix prevSuppMatrix = new Matrix();

	// Concatenation of the base matrix and the supplementary matrix.
	private final Matrix displayMatrix = new Matrix();

	protected int lastXTouchPos = 0;
	protected int lastYTouchPos = 0;

	// Temporary buffer used for getting the values out of a Matrix.
	private final float[] matrixValues = new float[9];

	protected final RotatableBitmap displayedBitmap = new RotatableBitmap(null);

	// The width and height of the view as last laid out
	int thisWidth = -1;
	/**
	 * Stay -1 until the first layout; maxZoom divides by these sizes.
	 */
	int thisHeight = -1;

	int originalBitmapWidth = 0;
	int originalBitmapHeight = 0;

	private int padding = 0;

	static final float SCALE_RATE = 1.25F;
	private static final float MAX_SCALE = 4.F;
	private static final float MIN_SCALE = 1.f;

	float maxZoom;

	protected Handler handler = new Handler();

	private Runnable onLayoutRunnable = null;

	public interface Recycler {
		public void recycle(Bitmap b);
	}

	private Recycler recycler;

	public void setRecycler(Recycler r) {
		recycler = r;
	}

	public ImageViewTouchBase(Context context) {
		super(context);
		init();
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		thisWidth = right - left;
		thisHeight = bottom - top;

		// The field is cleared before the runnable runs, so a runnable that defers itself again is
		// kept for the next layout.
		final Runnable r = onLayoutRunnable;

		if (r != null) {
			onLayoutRunnable = null;
			r.run();
		}

		if (displayedBitmap.getBitmap() != null) {
			getProperBaseMatrix(displayedBitmap, baseMatrix);
			setImageMatrix(getImageViewMatrix());
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		setImageBitmap(bitmap, 0);
	}

	/**
	 * The old bitmap is recycled only when it differs from the new one and a recycler is set, so
	 * setting the same bitmap again is allowed.
	 */
	private void setImageBitmap(final Bitmap bitmap, final int rotateDegrees) {
		super.setImageBitmap(bitmap);
		final Drawable d = getDrawable();
		if (d != null) {
			d.setDither(true);
		}

		final Bitmap old = displayedBitmap.getBitmap();
		displayedBitmap.setBitmap(bitmap);
		displayedBitmap.setRotation(rotateDegrees);
		if (old != null && old != bitmap && recycler != null) {
			recycler.recycle(old);
		}
	}

	/**
	 * The original size is recorded even when the reset below is deferred until layout.
	 */
	public void setImageBitmapResetBase(final Bitmap bitmap, final boolean resetSupp) {
		setImageRotateBitmapResetBase(new RotatableBitmap(bitmap), resetSupp);

		if (bitmap != null) {
			originalBitmapWidth = bitmap.getWidth();
			originalBitmapHeight = bitmap.getHeight();
		}
	}

	public void setImageRotateBitmapResetBase(final RotatableBitmap bitmap, final boolean resetSupp) {
		final int viewWidth = getWidth();

		// Only the latest deferred request survives, because each one overwrites onLayoutRunnable.
		if (viewWidth <= 0) {
			// Not laid out yet; retry after layout
			onLayoutRunnable = new Runnable() {

				public void run() {
					setImageRotateBitmapResetBase(bitmap, resetSupp);
				}
			};

			return;
		}

		if (bitmap.getBitmap() != null) {
			getProperBaseMatrix(bitmap, baseMatrix);
			setImageBitmap(bitmap.getBitmap(), bitmap.getRotation());
		} else {
			baseMatrix.reset();
			setImageBitmap(null);
		}

		// With resetSupp false, the existing pan/zoom is applied on top of the new base fit.
		if (resetSupp) {
			suppMatrix.reset();
		}



		setImageMatrix(getImageViewMatrix());
		maxZoom = maxZoom();
	}

	private void init() {
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	protected float getValue(Matrix matrix, int whichValue) {
		matrix.getValues(matrixValues);
		return matrixValues[whichValue];
	}

	protected float getScale(Matrix matrix) {
		return getValue(matrix, Matrix.MSCALE_X);
	}

	/**
	 * Reads only the supplementary matrix, so 1 means no zoom beyond the base fit.
	 */
	protected float getScale() {
		return getScale(suppMatrix);
	}

	public void setBaseImagePadding(int padding){
		this.padding = padding;
		if (displayedBitmap.getBitmap() != null) {
			getProperBaseMatrix(displayedBitmap, baseMatrix);
			setImageMatrix(getImageViewMatrix());
		}
	}

	private void getProperBaseMatrix(RotatableBitmap bitmap, Matrix matrix) {
		getProperBaseMatrix(bitmap, matrix, padding);
	}

	/**
	 * The fit uses the view size minus the padding, but centring uses the full view size. For
	 * example, a 1000x800 view with no padding and a 2000x1000 bitmap gives scales 0.5 and 0.8, so
	 * the scale is 0.5, the image is 1000x500 and it is translated by (0, 150).
	 */
	protected void getProperBaseMatrix(RotatableBitmap bitmap, Matrix matrix, int basePadding) {
		float viewWidth = getWidth() - basePadding;
		float viewHeight = getHeight() - basePadding;

		float w = bitmap.getScaledWidth();
		float h = bitmap.getScaledHeight();
		matrix.reset();

        // Fit inside the view without enlarging the image
        float widthScale = Math.min(viewWidth / w, 1.0f);
        float heightScale = Math.min(viewHeight / h, 1.0f);
        float scale = Math.min(widthScale, heightScale);
		matrix.postConcat(bitmap.getRotateMatrix());
		matrix.postScale(scale, scale);

        matrix.postTranslate((viewWidth + basePadding - w * scale) / 2,
                (viewHeight + basePadding - h * scale) / 2);
    }

	protected Matrix getImageViewMatrix() {
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	/**
	 * The limit is the larger bitmap-to-view ratio times MAX_SCALE. For example, a 2000x1000
	 * bitmap in a 1000x800 view gives ratios 2 and 1.25, so the limit is 8.
	 */
	protected float maxZoom() {
		if (displayedBitmap.getBitmap() == null) {
			return 1F;
		}

		float fw = (float) displayedBitmap.getScaledWidth() / thisWidth;
		float fh = (float) displayedBitmap.getScaledHeight() / thisHeight;
		float max = Math.max(fw, fh) * MAX_SCALE;
		return max;
	}

	/**
	 * Scales about fromP by the ratio of the target scale to the current one, then moves fromP to
	 * toP. The raw result is then clamped through its value array.
	 */
	protected void transform(float scale, Point fromP, Point toP) {
		if (scale > maxZoom) {
			scale = maxZoom;
		}
		float oldScale = getScale();
		float deltaScale = scale / oldScale;

		suppMatrix.postScale(deltaScale, deltaScale, fromP.x, fromP.y);
		suppMatrix.postTranslate(toP.x - fromP.x, toP.y - fromP.y);

		float[] d = new float[9];
		baseMatrix.getValues(d);

		float[] vs = new float[9];
		suppMatrix.getValues(vs);

		float[] prevVs = new float[9];
		prevSuppMatrix.getValues(prevVs);

		// Indices 2 and 5 are MTRANS_X and MTRANS_Y, so the image's left and top edges can never
		// move right of or below the view origin.
		if (vs[2] > 0) {
			vs[2] = 0;
		}
		if (vs[5] > 0) {
			vs[5] = 0;
		}

		if (vs[Matrix.MSCALE_X] < 1) {
			vs[Matrix.MSCALE_X] = 1;
			vs[Matrix.MSCALE_Y] = 1;
		}

		// Zoom past MAX_SCALE rejects the whole step and restores the previous scale and
		// translation.
		if (vs[Matrix.MSCALE_X] > MAX_SCALE) {
			vs[Matrix.MSCALE_X] = prevVs[Matrix.MSCALE_X];
			vs[Matrix.MSCALE_Y] = prevVs[Matrix.MSCALE_Y];
			vs[Matrix.MTRANS_X] = prevVs[Matrix.MTRANS_X];
			vs[Matrix.MTRANS_Y] = prevVs[Matrix.MTRANS_Y];
		}

		int w = getWidth();
		int h = getHeight();
		// Keeps the zoomed image's right and bottom edges from going inside the view. With w=1000,
		// scale 2 and tx=-1200, deltaW = -1000+1200 = 200, so tx becomes -1000. At scale 1 this
		// forces the translation back to 0.
		float deltaH = h * (1 - vs[Matrix.MSCALE_Y]) - vs[Matrix.MTRANS_Y];
		float deltaW = w * (1 - vs[Matrix.MSCALE_X]) - vs[Matrix.MTRANS_X];
		if (deltaH > 0) {
			vs[Matrix.MTRANS_Y] += deltaH;
		}
		if (deltaW > 0) {
			vs[Matrix.MTRANS_X] += deltaW;
		}

		suppMatrix.setValues(vs);

		// Stored after clamping, so the fallback state is always an accepted one.
		prevSuppMatrix.set(suppMatrix);

		setImageMatrix(getImageViewMatrix());
	}
}
