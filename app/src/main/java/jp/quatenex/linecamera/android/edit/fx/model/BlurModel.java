package jp.quatenex.linecamera.android.edit.fx.model;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.nhn.android.common.image.filter.BlurType;

/**
 * Where the out-focus blur keeps the photo sharp, in values normalized to the preview (0..1):
 * the circle's centre and radius, and the band's centre and its two edge points.
 */
public class BlurModel implements Parcelable {

	private BlurType type = BlurType.OFF;
	public float radiusForCircle;
	public PointF centerForCircle = new PointF();
	public PointF[] pointsForRect = new PointF[] { new PointF(), new PointF(), new PointF() };
	/** Which blur types have been placed by the user at least once, indexed by ordinal. */
	private boolean[] placed = new boolean[BlurType.values().length];

	public BlurModel() {
	}

	public BlurModel(BlurModel other) {
		set(other);
	}

	public void set(BlurModel other) {
		type = other.type;
		radiusForCircle = other.radiusForCircle;
		centerForCircle = new PointF(other.centerForCircle.x, other.centerForCircle.y);
		for (int i = 0; i < pointsForRect.length; i++) {
			pointsForRect[i] = new PointF(other.pointsForRect[i].x, other.pointsForRect[i].y);
		}
		placed = other.placed.clone();
	}

	public BlurType getType() {
		return type;
	}

	/** Setting a type marks it as placed, so a later view update restores its points. */
	public void setType(BlurType type) {
		this.type = type;
		placed[type.ordinal()] = true;
	}

	public boolean hasPreviousValue(BlurType blurType) {
		return placed[blurType.ordinal()];
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BlurModel)) {
			return false;
		}
		BlurModel m = (BlurModel) o;
		if (type != m.type || radiusForCircle != m.radiusForCircle || !centerForCircle.equals(m.centerForCircle.x, m.centerForCircle.y)) {
			return false;
		}
		for (int i = 0; i < pointsForRect.length; i++) {
			if (!pointsForRect[i].equals(m.pointsForRect[i].x, m.pointsForRect[i].y)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		return type.hashCode() * 31 + Float.floatToIntBits(radiusForCircle);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type.ordinal());
		dest.writeFloat(radiusForCircle);
		dest.writeFloat(centerForCircle.x);
		dest.writeFloat(centerForCircle.y);
		for (PointF p : pointsForRect) {
			dest.writeFloat(p.x);
			dest.writeFloat(p.y);
		}
		dest.writeBooleanArray(placed);
	}

	private BlurModel(Parcel in) {
		type = BlurType.values()[in.readInt()];
		radiusForCircle = in.readFloat();
		centerForCircle = new PointF(in.readFloat(), in.readFloat());
		for (int i = 0; i < pointsForRect.length; i++) {
			pointsForRect[i] = new PointF(in.readFloat(), in.readFloat());
		}
		in.readBooleanArray(placed);
	}

	public static final Parcelable.Creator<BlurModel> CREATOR = new Parcelable.Creator<BlurModel>() {
		public BlurModel createFromParcel(Parcel source) {
			return new BlurModel(source);
		}

		public BlurModel[] newArray(int size) {
			return new BlurModel[size];
		}
	};
}
