/*
 * Adds a flip flag to the brightness, hue, saturation and transparency values. The flag is written
 * as one byte after the parent's five ints, and it takes part in change detection, reset, equality
 * and copying.
 */
package jp.quatenex.linecamera.android.edit.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DetailProperties extends BHSTProperties {
	
	private static final long serialVersionUID = 4652756733082720216L;

	/**
	 * One shared instance holding default values with isFliped false.
	 */
	public static DetailProperties NULL_PROPERTIES = new DetailProperties();
	
	public static final Parcelable.Creator<DetailProperties> CREATOR  = new Parcelable.Creator<DetailProperties>() {
	
		@Override
		public DetailProperties createFromParcel(Parcel in) {
			return new DetailProperties(in);
		}

		@Override
		public DetailProperties[] newArray(int size) {
			return new DetailProperties[size];
		}
	};

	public boolean isFliped = false;
	
	/**
	 * The implicit no-argument parent constructor runs first, so defaultTransparency stays 0.
	 */
	public DetailProperties(int brightness, int hue, int saturation, int transparency, boolean isFliped) {
		super.setProperties(brightness,hue,saturation,transparency);
		this.isFliped = isFliped;
	}
	
	
	/**
	 * The parent constructor consumes the five ints first; the flip byte must come last to mirror
	 * writeToParcel.
	 */
	public DetailProperties(Parcel in) {
		super(in);
		isFliped = in.readByte() != 0;
	}
	
	/**
	 * Copies the parent values and defaultTransparency; isFliped stays false.
	 */
	public DetailProperties(BHSTProperties prop) {
		super(prop);
	}

	/**
	 * Copies the four values and the flag but not defaultTransparency, which stays 0; a null
	 * argument leaves the default values.
	 */
	public DetailProperties(DetailProperties properties) {
		if (properties != null) {
			super.setProperties(properties.getBrightness(), properties.getHue(),properties.getSaturation(), properties.getTransparency());
			isFliped = properties.isFliped;
		}
	}

	public DetailProperties() {
		this(BHSTProperties.DEFAULT_PROGRESS,
				BHSTProperties.DEFAULT_PROGRESS,
				BHSTProperties.DEFAULT_PROGRESS,
				BHSTProperties.DEFAULT_TRANSPARENCY_PROGRESS,
				false);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByte((byte)(isFliped ? 0x01 : 0x00));
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public boolean isPropertiesChanged() {
		return super.isPropertiesChanged()|| isFliped;
	}
	
	@Override
	public void reset() {
		super.reset();
		isFliped = false;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o != null) {
			if(o instanceof DetailProperties) {
				DetailProperties obj = (DetailProperties) o;
				if(super.equals(obj)) {
					if(isFliped == obj.isFliped) {
						result = true;
					}
				}
			}
		}
		return result;
	}


	/**
	 * p must be non-null; the flag is copied, then the four values, while defaultTransparency is
	 * left as is.
	 */
	public void set(DetailProperties p) {
		isFliped = p.isFliped;
		super.set(p);
	}
	
}
