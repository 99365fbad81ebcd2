package jp.quatenex.linecamera.android.common.widget.crop;

import android.graphics.Matrix;
import android.graphics.RectF;

import jp.quatenex.linecamera.android.edit.model.Size;

/**
 * Matrices between the crop view's crop rect (crop mode, with padding) and the same crop shown
 * over the whole deco area (outside crop mode), and the photo's fit/fill scale in the crop rect.
 */
public class CropViewMatrixHelper {

	private final CropView cropView;

	public CropViewMatrixHelper(CropView cropView) {
		this.cropView = cropView;
	}

	/** The cropped rect scaled to fit the deco area and centred in it. */
	public static RectF getNoneCropModeRect(RectF croppedImageRect, Size decoAreaSize) {
		RectF area = new RectF(0, 0, decoAreaSize.width, decoAreaSize.height);
		if (croppedImageRect == null || croppedImageRect.width() <= 0 || croppedImageRect.height() <= 0) {
			return area;
		}
		return CropModel.fit(croppedImageRect.width() / croppedImageRect.height(), area);
	}

	private RectF getViewRect() {
		if (cropView.viewRect != null) {
			return cropView.viewRect;
		}
		return new RectF(0, 0, cropView.getWidth(), cropView.getHeight());
	}

	private RectF getNoneCropModeRect(RectF cropRect) {
		RectF view = getViewRect();
		return getNoneCropModeRect(cropRect, new Size(Math.round(view.width()), Math.round(view.height())));
	}

	/** Maps the crop rect onto the size it takes outside crop mode, at the origin (the saved photo's own coordinates). */
	public Matrix getPureTransMatrix(RectF cropRect) {
		Matrix matrix = new Matrix();
		RectF target = getNoneCropModeRect(cropRect);
		target.offsetTo(0, 0);
		matrix.setRectToRect(cropRect, target, Matrix.ScaleToFit.CENTER);
		return matrix;
	}

	/** The inverse: stamps laid out outside crop mode, shrunk into the crop rect. */
	public void updateStampScaleMatrix(Matrix matrix) {
		RectF cropRect = cropView.cropRect;
		if (cropRect == null || cropRect.isEmpty()) {
			return;
		}
		matrix.setRectToRect(getNoneCropModeRect(cropRect), cropRect, Matrix.ScaleToFit.CENTER);
	}

	/** The photo as the matrix shows it, in view coordinates. */
	private RectF mapImage(Matrix m) {
		RectF image = new RectF(cropView.imageRect);
		m.mapRect(image);
		return image;
	}

	/** The scale that turns the photo fitted in the crop rect into the photo filling it. */
	public float getFillScale(Matrix initMatrix, boolean isFlipped) {
		RectF cropRect = cropView.cropRect;
		if (cropRect == null || cropView.imageRect == null) {
			return 1f;
		}
		RectF image = mapImage(initMatrix);
		if (image.width() <= 0 || image.height() <= 0) {
			return 1f;
		}
		float fit = Math.min(cropRect.width() / image.width(), cropRect.height() / image.height());
		float fill = Math.max(cropRect.width() / image.width(), cropRect.height() / image.height());
		return fill / fit;
	}

	/**
	 * Scales the matrix a part (progressRate, 0..1) of the way to the view's fit or fill about the
	 * crop rect centre, moving the photo's centre there as well. Returns the scale applied.
	 */
	public float updateFitFillAnimationMatrix(Matrix matrix, float progressRate, boolean isFlipped) {
		RectF cropRect = cropView.cropRect;
		if (cropRect == null || cropView.imageRect == null) {
			return 1f;
		}
		RectF image = mapImage(matrix);
		if (image.width() <= 0 || image.height() <= 0) {
			return 1f;
		}
		float target = cropView.autoScale == AutoScale.FILL
				? Math.max(cropRect.width() / image.width(), cropRect.height() / image.height())
				: Math.min(cropRect.width() / image.width(), cropRect.height() / image.height());
		float scale = 1f + (target - 1f) * progressRate;
		matrix.postTranslate((cropRect.centerX() - image.centerX()) * progressRate,
				(cropRect.centerY() - image.centerY()) * progressRate);
		matrix.postScale(scale, scale, cropRect.centerX(), cropRect.centerY());
		return scale;
	}
}
