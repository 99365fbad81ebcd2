package jp.quatenex.linecamera.android.crop.helper;

import android.content.Context;
import android.util.DisplayMetrics;

import jp.quatenex.linecamera.android.activity.param.CropRatioWrapper;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.crop.model.CropRatio;
import jp.quatenex.linecamera.android.edit.model.Size;

/**
 * Keeps the rectangle crop's chosen ratio: the nominal aspect ratio, the one applied to the
 * highlight (the photo's own for FREE and LINE, the screen's for FULL) and the output size that
 * a crop of that ratio is scaled to.
 */
public class CropRatioUtil {

	/** Longer side of the output; a smaller crop keeps its own size. */
	static final int MAX_OUTPUT_LENGTH = 2048;

	private CropRatio cropRatio = CropRatio.FREE;
	private Size aspectRatio = new Size(0, 0);
	private Size effectiveAspectRatio = new Size(0, 0);
	private Size displayAspectRatio;

	public void init(Context context, CropRatioWrapper wrapper, int imageWidth, int imageHeight) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		if (metrics.widthPixels > 0 && metrics.heightPixels > 0) {
			displayAspectRatio = new Size(Math.min(metrics.widthPixels, metrics.heightPixels),
					Math.max(metrics.widthPixels, metrics.heightPixels));
		}
		if (wrapper != null && wrapper.width > 0 && wrapper.height > 0) {
			cropRatio = wrapper.cropRatio != null ? wrapper.cropRatio : CropRatio.USER_DEFINE;
			aspectRatio = new Size(wrapper.width, wrapper.height);
			effectiveAspectRatio = new Size(wrapper.width, wrapper.height);
		} else {
			setCropRatio(CropRatio.FREE, imageWidth, imageHeight, null);
		}
	}

	public void setCropRatio(CropRatio ratio, int imageWidth, int imageHeight, EditMode editMode) {
		cropRatio = ratio;
		if (ratio.isFixed()) {
			aspectRatio = new Size(ratio.aspectX, ratio.aspectY);
		} else if (ratio == CropRatio.FULL && displayAspectRatio != null) {
			aspectRatio = new Size(displayAspectRatio.width, displayAspectRatio.height);
		} else {
			aspectRatio = new Size(imageWidth, imageHeight);
		}
		effectiveAspectRatio = new Size(aspectRatio.width, aspectRatio.height);
	}

	public void restoreCropRatio(CropRatio ratio, Size aspect, Size effectiveAspect) {
		cropRatio = ratio;
		aspectRatio = aspect;
		effectiveAspectRatio = effectiveAspect;
	}

	/** In free mode the ratio is the one the user drew. */
	public void setAspectRatio(int width, int height) {
		aspectRatio = new Size(width, height);
	}

	public boolean isFreeRatio() {
		return cropRatio == CropRatio.FREE;
	}

	public boolean isSupportFullModeDisplay() {
		return displayAspectRatio != null;
	}

	public CropRatio getCropRatio() {
		return cropRatio;
	}

	public Size getAspectRatio() {
		return aspectRatio;
	}

	public Size getEffectiveAspectRatio() {
		return effectiveAspectRatio;
	}

	public int getCropRatioIconId() {
		return cropRatio.iconResId;
	}

	/**
	 * The aspect ratio fitted into MAX_OUTPUT_LENGTH, e.g. 3:4 gives 1536x2048. An unknown ratio
	 * gives 0x0 (no scaling).
	 */
	public Size getOutputSize() {
		if (aspectRatio == null || aspectRatio.width <= 0 || aspectRatio.height <= 0) {
			return new Size(0, 0);
		}
		float scale = (float) MAX_OUTPUT_LENGTH / Math.max(aspectRatio.width, aspectRatio.height);
		return new Size(Math.round(aspectRatio.width * scale), Math.round(aspectRatio.height * scale));
	}
}
