/*
 * Immutable record of a purchase: product id, purchase status and purchase date. It can be
 * parceled or serialized.
 */
package jp.quatenex.linecamera.android.resource.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

import jp.quatenex.linecamera.android.common.db.table.PurchaseTable;

public class PurchaseMeta implements Parcelable, Serializable {
	public final String productId;
	public final PurchaseTable.Status status;
	public final Date purchaseDate;

	public PurchaseMeta(String productId, PurchaseTable.Status status, long purchasedDate) {
		this.productId = productId;
		this.status = status;
		// The date is built from milliseconds since the epoch.
		this.purchaseDate = new Date(purchasedDate);
	}

	public PurchaseMeta(Parcel in) {
		this.productId = in.readString();
		// Reads the three fields back in writeToParcel's order, with the status read as a
		// Parcelable and the date through Java serialization.
		this.status = in.readParcelable(PurchaseTable.Status.class.getClassLoader());
		this.purchaseDate = (Date) in.readSerializable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(productId);
		dest.writeParcelable(status, flags);
		dest.writeSerializable(purchaseDate);
	}

	@Override
	public String toString() {
		// Joins the three fields, separated by commas, after a fixed prefix, with the date in
		// Date.toString form.
		return "PurchaseMeta " + productId + ", " + status + ", " + purchaseDate;
	}

	private static final long serialVersionUID = -5805632294774237415L;

	public static final Parcelable.Creator<PurchaseMeta> CREATOR = new Parcelable.Creator<PurchaseMeta>() {
		public PurchaseMeta createFromParcel(Parcel in) {
			return new PurchaseMeta(in);
		}

		public PurchaseMeta[] newArray(int size) {
			return new PurchaseMeta[size];
		}
	};

}
