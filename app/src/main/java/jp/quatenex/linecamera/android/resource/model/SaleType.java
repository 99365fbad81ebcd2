/*
 * Kinds of sale for a resource, parceled by ordinal, so appending constants keeps old Parcels
 * readable but reordering does not.
 */
package jp.quatenex.linecamera.android.resource.model;

import android.os.Parcel;
import android.os.Parcelable;

public enum SaleType implements Parcelable {
	FREE, APP_ADVERTISEMENT, PAID, MUSTBUY, MUST_SEE, MUST_REVIEW, MUSTBUY_CONTENTS;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}

	public static final Parcelable.Creator<SaleType> CREATOR = new Parcelable.Creator<SaleType>() {
		public SaleType createFromParcel(Parcel in) {
			return SaleType.values()[in.readInt()];
		}

		public SaleType[] newArray(int size) {
			return new SaleType[size];
		}
	};

	public static boolean isMustItem(SaleType saleType) {
		// True for the four "must" kinds; FREE, APP_ADVERTISEMENT, PAID and null give false.
		return saleType == MUSTBUY || saleType == MUST_SEE || saleType == MUST_REVIEW || saleType == MUSTBUY_CONTENTS;
	}
}
