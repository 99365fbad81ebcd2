/*
 * Holds one filter's adjustable settings so that they can be copied, compared and serialized with
 * the edit. The filter model supplies the default opacity and the random variant. The holder keeps
 * its own snapshot of that variant, so two holders on the same model can hold different variants.
 */
package jp.quatenex.linecamera.android.edit.filter;

import java.io.Serializable;

/**
 * One filter's settings on a photo: the filter, its opacity (0..OPACITY_MAX), its brightness,
 * contrast and saturation offsets (-100..100, 0 unchanged) and the random variant in use.
 */
public class FilterTypeHolder implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int OPACITY_MAX = 100;

	public final FilterModel filterModel;
	public int opacity;
	public int brightness;
	public int contrast;
	public int saturation;
	/**
	 * Snapshot of the model's random variant, taken at construction and on updateRandomParam; it
	 * takes part in equals and hashCode, so two holders that differ only here are unequal.
	 */
	private int curRandomParam;

	public FilterTypeHolder(FilterModel filterModel) {
		this.filterModel = filterModel;
		this.opacity = filterModel.getDefaultOpacity();
		this.curRandomParam = filterModel.getCurRandomParam();
	}

	/**
	 * Copies every field, but the filter model is shared rather than copied, so updateRandomParam
	 * on either holder calls the same model.
	 */
	public FilterTypeHolder(FilterTypeHolder other) {
		this.filterModel = other.filterModel;
		this.opacity = other.opacity;
		this.brightness = other.brightness;
		this.contrast = other.contrast;
		this.saturation = other.saturation;
		this.curRandomParam = other.curRandomParam;
	}

	public void setBCS(int brightness, int contrast, int saturation) {
		this.brightness = brightness;
		this.contrast = contrast;
		this.saturation = saturation;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public boolean isOriginal() {
		return filterModel.isOriginal();
	}

	public boolean isBcsApplied() {
		return brightness != 0 || contrast != 0 || saturation != 0;
	}

	/** True when rendering would change the photo. */
	public boolean needToFilter() {
		return !isOriginal() || isBcsApplied();
	}

	public boolean isRandom() {
		return filterModel.isRandom();
	}

	/** Draws another variant of a random filter. */
	public void updateRandomParam() {
		// The model draws first and the new value is then read back; in the other order the
		// snapshot would keep the previous variant.
		filterModel.updateRandomParam();
		curRandomParam = filterModel.getCurRandomParam();
	}

	public int getCurRandomParam() {
		return curRandomParam;
	}

	public void setCurRandomParam(int curRandomParam) {
		this.curRandomParam = curRandomParam;
	}

	/** Back to the filter's defaults: no offsets, default opacity. */
	public void reset() {
		setBCS(0, 0, 0);
		// curRandomParam is left alone, so a reset keeps the random variant chosen so far.
		opacity = filterModel.getDefaultOpacity();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FilterTypeHolder)) {
			return false;
		}
		FilterTypeHolder h = (FilterTypeHolder) o;
		return filterModel == h.filterModel && opacity == h.opacity && brightness == h.brightness && contrast == h.contrast
				&& saturation == h.saturation && curRandomParam == h.curRandomParam;
	}

	@Override
	public int hashCode() {
		return ((filterModel.hashCode() * 31 + opacity) * 31 + brightness * 7 + contrast * 3 + saturation) * 31 + curRandomParam;
	}

	@Override
	public String toString() {
		return String.format("FilterTypeHolder(%s, opacity %d, b %d, c %d, s %d, random %d)", filterModel, opacity, brightness,
				contrast, saturation, curRandomParam);
	}
}
