package jp.quatenex.linecamera.android.activity.param;

import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.common.android.utils.model.BaseModel;
import jp.quatenex.linecamera.android.crop.model.CropRatio;

/**
 * A crop ratio fixed by the caller (e.g. a collage cell's width and height), sent to the crop
 * screen, which then hides its ratio picker.
 */
public class CropRatioWrapper extends BaseModel implements Parcelable {

	public CropRatio cropRatio;
	public int width;
	public int height;

	public CropRatioWrapper(CropRatio cropRatio, int width, int height) {
		this.cropRatio = cropRatio;
		this.width = width;
		this.height = height;
	}

	private CropRatioWrapper(Parcel in) {
		cropRatio = (CropRatio) in.readSerializable();
		width = in.readInt();
		height = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(cropRatio);
		dest.writeInt(width);
		dest.writeInt(height);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<CropRatioWrapper> CREATOR = new Parcelable.Creator<CropRatioWrapper>() {
		public CropRatioWrapper createFromParcel(Parcel source) {
			return new CropRatioWrapper(source);
		}

		public CropRatioWrapper[] newArray(int size) {
			return new CropRatioWrapper[size];
		}
	};
}
