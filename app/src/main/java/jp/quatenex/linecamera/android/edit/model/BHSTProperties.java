/*
 * Holds brightness, hue, saturation and transparency as slider-style integers, plus a per-instance
 * default transparency, and carries them through both Parcel and Java serialization. Brightness,
 * hue and saturation are neutral at DEFAULT_PROGRESS (100), with MAX_PROGRESS at 200; transparency
 * is neutral at its default. getEffectiveProperties turns slider positions into signed offsets.
 * The two change checks differ only in what transparency counts as neutral.
 */
package jp.quatenex.linecamera.android.edit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import jp.quatenex.android.commons.AppConfig;

public class BHSTProperties implements Parcelable, Serializable {


	public static final int DEFAULT_PROGRESS = 100;
	public static final int DEFAULT_TRANSPARENCY_PROGRESS = 0;
	public static final int MAX_PROGRESS = 200;
	public static final int MAX_TRANSPARENCY_PROGRESS = 255;

	private static final long serialVersionUID = 9111205382537206269L;

			
	public static final Parcelable.Creator<BHSTProperties> CREATOR  = new Parcelable.Creator<BHSTProperties>() {
		
		@Override
		public BHSTProperties createFromParcel(Parcel in) {
			return new BHSTProperties(in);
		}

		@Override
		public BHSTProperties[] newArray(int size) {
			return new BHSTProperties[size];
		}
	};

	private int defaultTransparency = 0;
	private int brightness = DEFAULT_PROGRESS;
	private int hue = DEFAULT_PROGRESS;
	private int saturation = DEFAULT_PROGRESS;
	/**
	 * Field initializers run in order, so defaultTransparency is already 0 here and transparency
	 * starts at 0.
	 */
	private int transparency = getDefaultTransparency();

	public BHSTProperties(int brightness, int hue, int saturation,
			int transparency) {
		setProperties(brightness,hue,saturation,transparency);
	}
	
	
	/**
	 * Reads must follow writeToParcel's order exactly: defaultTransparency, then brightness, hue,
	 * saturation, transparency; subclasses read their own fields after these five ints.
	 */
	public BHSTProperties(Parcel in) {
		defaultTransparency = in.readInt();
		brightness = in.readInt();
		hue= in.readInt();
		saturation = in.readInt();
		transparency = in.readInt();
	}
	

	/**
	 * A null argument leaves the field initializer values (100, 100, 100, 0, default 0); unlike
	 * set(), this also copies defaultTransparency.
	 */
	public BHSTProperties(BHSTProperties properties) {
		if (properties != null) {
			setProperties(properties.getBrightness(), properties.getHue(),properties.getSaturation(), properties.getTransparency());
			setDefaultTransparency(properties.getDefaultTransparency());
		}
	}

	public BHSTProperties() {
		this(DEFAULT_PROGRESS,DEFAULT_PROGRESS,DEFAULT_PROGRESS,DEFAULT_TRANSPARENCY_PROGRESS);
	}
	
	@Override
	public String toString() {
		// The debug string prints the hash and the four values but not defaultTransparency.
		return AppConfig.isDebug() ? 
				String.format("bhst = (%x, %d, %d, %d, %d)", hashCode(), brightness, hue, saturation, transparency) 
				: super.toString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(defaultTransparency);
		dest.writeInt(brightness);
		dest.writeInt(hue);
		dest.writeInt(saturation);
		dest.writeInt(transparency);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Transparency counts as changed only when it differs from defaultTransparency, so with a
	 * default of 255 a transparency of 255 reports no change.
	 */
	public boolean isPropertiesChanged() {
		return getBrightness() != DEFAULT_PROGRESS 
			|| getHue() != DEFAULT_PROGRESS 
			|| getSaturation() != DEFAULT_PROGRESS
			|| getTransparency() != getDefaultTransparency();
	}
	
	/**
	 * Compares transparency with 0 whatever defaultTransparency is: with default 255 and
	 * transparency 255 this returns true while isPropertiesChanged returns false.
	 */
	public boolean needToApplyBHST() {
		return getBrightness() != DEFAULT_PROGRESS 
				|| getHue()!= DEFAULT_PROGRESS 
				|| getSaturation() != DEFAULT_PROGRESS 
				|| getTransparency() != 0;
	}

	public void setProperties(int brightness, int hue, int saturation,
			int transparency) {
		setBrightness(brightness);
		setHue(hue);
		setSaturation(saturation);
		setTransparency(transparency);
	}

	public void reset() {
		setBrightness(DEFAULT_PROGRESS);
		setHue(DEFAULT_PROGRESS);
		setSaturation(DEFAULT_PROGRESS);
		setTransparency(getDefaultTransparency());
	}
	
	/**
	 * Example: brightness 150, hue 100, saturation 40, transparency 55 gives (50, 0, -60, 200).
	 * The result holds offsets rather than slider positions, and its defaultTransparency is 0.
	 */
	public BHSTProperties getEffectiveProperties() {
		final int b = getBrightness() - DEFAULT_PROGRESS;
		final int h = getHue() - DEFAULT_PROGRESS;
		final int s = getSaturation() - DEFAULT_PROGRESS;
		final int t = MAX_TRANSPARENCY_PROGRESS - getTransparency();
		return new BHSTProperties(b, h, s, t);
	}
	
	/**
	 * Compares only the four values; defaultTransparency is ignored, so instances with different
	 * defaults can be equal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o != null) {
			if(o instanceof BHSTProperties) {
				BHSTProperties obj = (BHSTProperties) o;
				if(getBrightness() == obj.getBrightness()) {
					if(getHue() == obj.getHue()) {
						if(getSaturation() == obj.getSaturation()) {
							if(getTransparency() == obj.getTransparency()) {
								result = true;
							}
						}
					}
				}
			}
		}
		return result;
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	public int getHue() {
		return hue;
	}

	public void setHue(int hue) {
		this.hue = hue;
	}

	public int getSaturation() {
		return saturation;
	}

	public void setSaturation(int saturation) {
		this.saturation = saturation;
	}

	public int getTransparency() {
		return transparency;
	}

	public void setTransparency(int transparency) {
		this.transparency = transparency;
	}

	public int getDefaultTransparency() {
		return defaultTransparency;
	}

	public void setDefaultTransparency(int defaultTransparency) {
		this.defaultTransparency = defaultTransparency;
	}

	/**
	 * Reads p's fields directly, so p must be non-null; defaultTransparency on this object is left
	 * unchanged.
	 */
	public void set(BHSTProperties p) {
		setProperties(p.brightness, p.hue, p.saturation, p.transparency);
		
	}


}
