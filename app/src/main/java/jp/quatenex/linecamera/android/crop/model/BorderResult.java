/*
 * Carries the border screen's result through a Parcel: the display scale as a float, then the
 * nested BorderLastEdit.
 */
package jp.quatenex.linecamera.android.crop.model;

import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.common.android.utils.model.BaseModel;

/**
 * What the border screen returns with the bordered stamp: the scale it was shown at and the
 * border choice to offer next time.
 */
public class BorderResult extends BaseModel implements Parcelable {

	/**
	 * Defaults to 1, the unscaled display.
	 */
	private float displayScale = 1.0f;
	public BorderLastEdit borderLastEdit = new BorderLastEdit();

	public BorderResult(float displayScale, BorderLastEdit borderLastEdit) {
		this.displayScale = displayScale;
		// A null choice keeps the default BorderLastEdit, whose width progress is 9.
		if (borderLastEdit != null) {
			this.borderLastEdit = borderLastEdit;
		}
	}

	public float getDisplayScale() {
		return displayScale;
	}

	private BorderResult(Parcel in) {
		// Reads must follow the order of writeToParcel: the float first, then the parcelable.
		displayScale = in.readFloat();
		borderLastEdit = in.readParcelable(BorderLastEdit.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(displayScale);
		dest.writeParcelable(borderLastEdit, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<BorderResult> CREATOR = new Parcelable.Creator<BorderResult>() {
		public BorderResult createFromParcel(Parcel source) {
			return new BorderResult(source);
		}

		public BorderResult[] newArray(int size) {
			return new BorderResult[size];
		}
	};
}
