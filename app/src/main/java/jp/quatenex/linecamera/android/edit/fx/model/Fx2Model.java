/*
 * Holds the fx settings as one int per Fx2Type, indexed by ordinal, together with the vignette
 * preset, the blur type and a BlurModel. The copy constructor and set(Fx2Model) give a copy whose
 * blur model has its own PointFs. isEdited(Fx2Type) decides per type, and isEdited() is true as
 * soon as any type is edited. The model travels through a Parcel in a fixed field order.
 */
package jp.quatenex.linecamera.android.edit.fx.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.linecorp.b612.android.filter.oasis.VignetteParam;
import com.nhn.android.common.image.filter.BlurType;

import java.util.Arrays;

/**
 * The fx tab's settings: one integer value per Fx2Type (AUTO_LEVEL and AUTO_WB hold 1 for on),
 * the vignette preset, the blur type and where the blur keeps the photo sharp.
 */
public class Fx2Model implements Parcelable {

	/**
	 * Its length equals the number of Fx2Type constants, so every ordinal indexes it; the parcel
	 * constructor relies on this length too.
	 */
	private final int[] values = new int[Fx2Type.values().length];
	private VignetteParam vignetteParam = VignetteParam.VIGNETTE_OFF;
	private BlurType blurType = BlurType.OFF;
	private BlurModel blurModel = new BlurModel();

	public Fx2Model() {
		for (Fx2Type type : Fx2Type.values()) {
			// Every base is currently 0, so a new model has all values at 0 and isEdited() returns
			// false.
			values[type.ordinal()] = type.base;
		}
	}

	public Fx2Model(Fx2Model other) {
		this();
		set(other);
	}

	/** Copies every value of other into this model. */
	public void set(Fx2Model other) {
		// Both arrays are sized from Fx2Type.values(), so their lengths always match.
		System.arraycopy(other.values, 0, values, 0, values.length);
		vignetteParam = other.vignetteParam;
		blurType = other.blurType;
		// Copied through the BlurModel copy constructor, so later changes to other's blur points
		// do not reach this model.
		blurModel = new BlurModel(other.blurModel);
	}

	public int get(Fx2Type type) {
		return values[type.ordinal()];
	}

	public void set(Fx2Type type, int value) {
		values[type.ordinal()] = value;
	}

	public boolean isAutoLevel() {
		return get(Fx2Type.AUTO_LEVEL) != 0;
	}

	public void setAutoLevel(boolean enable) {
		set(Fx2Type.AUTO_LEVEL, enable ? 1 : 0);
	}

	public boolean isAutoWB() {
		return get(Fx2Type.AUTO_WB) != 0;
	}

	public void setAutoWB(boolean enable) {
		set(Fx2Type.AUTO_WB, enable ? 1 : 0);
	}

	public VignetteParam getVignetteParam() {
		return vignetteParam;
	}

	public void setVignetteParam(VignetteParam vignetteParam) {
		this.vignetteParam = vignetteParam;
	}

	public BlurType getBlurType() {
		return blurType;
	}

	public void setBlurType(BlurType blurType) {
		this.blurType = blurType;
	}

	public BlurModel getBlurModel() {
		return blurModel;
	}

	public void setBlurModel(BlurModel blurModel) {
		// Keeps the reference it is given, not a copy; later changes the caller makes to that
		// BlurModel show up here.
		this.blurModel = blurModel;
	}

	/**
	 * VIGNETTE and BLUR count only while their preset or type is on; the others whenever their
	 * value differs from the base.
	 */
	public boolean isEdited(Fx2Type type) {
		switch (type) {
		case VIGNETTE:
			// Both conditions must hold. For example, a VIGNETTE value of 0 (its base) counts as
			// unedited even while a preset is on.
			return vignetteParam != VignetteParam.VIGNETTE_OFF && get(type) != type.base;
		case BLUR:
			return blurType != BlurType.OFF && get(type) != type.base;
		default:
			return get(type) != type.base;
		}
	}

	public boolean isEdited() {
		for (Fx2Type type : Fx2Type.values()) {
			if (isEdited(type)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Fx2Model)) {
			return false;
		}
		Fx2Model m = (Fx2Model) o;
		// The blur model is compared only while blur is on, so two models with blur OFF but
		// different points are still equal.
		return Arrays.equals(values, m.values) && vignetteParam == m.vignetteParam && blurType == m.blurType
				&& (blurType == BlurType.OFF || blurModel.equals(m.blurModel));
	}

	@Override
	public int hashCode() {
		// Leaves out the vignette preset and the blur model, so models that are equal still hash
		// equal.
		return Arrays.hashCode(values) * 31 + blurType.hashCode();
	}

	@Override
	public String toString() {
		return "Fx2Model" + Arrays.toString(values) + " " + vignetteParam + " " + blurType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeIntArray(values);
		// Enums are stored by ordinal and read back in the same order, so adding or reordering
		// constants changes what a saved parcel means.
		dest.writeInt(vignetteParam.ordinal());
		dest.writeInt(blurType.ordinal());
		dest.writeParcelable(blurModel, flags);
	}

	private Fx2Model(Parcel in) {
		// The field initializer has already sized values; the parcel must hold an array of that
		// same length.
		in.readIntArray(values);
		vignetteParam = VignetteParam.values()[in.readInt()];
		blurType = BlurType.values()[in.readInt()];
		// This private constructor skips the base fill done by the public one. Every field comes
		// from the parcel instead.
		blurModel = in.readParcelable(BlurModel.class.getClassLoader());
	}

	public static final Parcelable.Creator<Fx2Model> CREATOR = new Parcelable.Creator<Fx2Model>() {
		public Fx2Model createFromParcel(Parcel source) {
			return new Fx2Model(source);
		}

		public Fx2Model[] newArray(int size) {
			return new Fx2Model[size];
		}
	};
}
