package jp.quatenex.linecamera.android.resource.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

import jp.quatenex.linecamera.android.common.db.table.PurchaseTable;
import jp.quatenex.linecamera.android.common.model.ResourceType;

/**
 * A stamp or frame section as the shop sells it (Gson-bound from the server), joined with what the
 * device stores about it: its section meta and its row in the purchase table.
 */
public abstract class AbstractMarketAwareSection implements Parcelable, Serializable, Cloneable {

	public long sectionId;
	public String name;
	public String productId;
	public SaleType saleType = SaleType.FREE;
	public DownloadType downloadType = DownloadType.AUTO;
	/** The last day the section can be downloaded; null when there is none. */
	public Date downloadableDate;
	public String link;
	/** "#RRGGBB" */
	public String backgroundColor;
	public String endBackgroundColor;
	/** Must items: the page to open, and how many of missionCount are done. */
	public String mustUrl;
	public int purchasedCount;
	/** The section belongs to a series whose other sections the detail page lists. */
	public boolean existSeries;
	public MissionType missionType;

	private SectionMeta sectionMeta = new SectionMeta();
	/** The section's row of the purchase table; null when it has none. */
	private PurchaseMeta purchaseMeta;

	public AbstractMarketAwareSection() {
	}

	/**
	 * Reads in writeToParcel order.
	 */
	public AbstractMarketAwareSection(Parcel in) {
		sectionId = in.readLong();
		name = in.readString();
		productId = in.readString();
		saleType = in.readParcelable(SaleType.class.getClassLoader());
		downloadType = in.readParcelable(DownloadType.class.getClassLoader());
		downloadableDate = (Date) in.readSerializable();
		link = in.readString();
		backgroundColor = in.readString();
		endBackgroundColor = in.readString();
		sectionMeta = (SectionMeta) in.readSerializable();
		purchaseMeta = in.readParcelable(PurchaseMeta.class.getClassLoader());
		mustUrl = in.readString();
		purchasedCount = in.readInt();
		existSeries = in.readInt() == 1;
		missionType = (MissionType) in.readSerializable();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(sectionId);
		dest.writeString(name);
		dest.writeString(productId);
		dest.writeParcelable(saleType, flags);
		dest.writeParcelable(downloadType, flags);
		dest.writeSerializable(downloadableDate);
		dest.writeString(link);
		dest.writeString(backgroundColor);
		dest.writeString(endBackgroundColor);
		dest.writeSerializable(sectionMeta);
		dest.writeParcelable(purchaseMeta, flags);
		dest.writeString(mustUrl);
		dest.writeInt(purchasedCount);
		dest.writeInt(existSeries ? 1 : 0);
		dest.writeSerializable(missionType);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public long getId() {
		return sectionId;
	}

	public long getSectionId() {
		return sectionId;
	}

	abstract public ResourceType getResourceType();

	public String getProductId() {
		return productId;
	}

	public DownloadType getDownloadType() {
		return downloadType;
	}

	public Date getDownloadableDate() {
		return downloadableDate;
	}

	public SectionMeta getSectionMeta() {
		return sectionMeta;
	}

	public void setSectionMeta(SectionMeta sectionMeta) {
		this.sectionMeta = sectionMeta == null ? new SectionMeta(sectionId) : sectionMeta;
	}

	/** A section that has to be bought. */
	public boolean isPaid() {
		return saleType == SaleType.PAID;
	}

	/** A section given for installing an advertised app. */
	public boolean isAppDownload() {
		return saleType == SaleType.APP_ADVERTISEMENT;
	}

	public PurchaseMeta getPurchaseMeta() {
		return purchaseMeta;
	}

	/**
	 * Sets the section's row of the purchase table (null when it has none).
	 */
	public void setPurchaseMeta(PurchaseMeta purchaseMeta) {
		this.purchaseMeta = purchaseMeta;
	}

	/**
	 * Owned only when the purchase table says PURCHASED or RESTORED for the section's product.
	 */
	public boolean isPurchased() {
		if (purchaseMeta == null || purchaseMeta.status == null) {
			return false;
		}
		return purchaseMeta.status.isEffectivlyPurchased();
	}

	/**
	 * Purchased and its downloaded content not expired.
	 */
	public boolean isPurchasedAndValid() {
		return isPurchased() && !sectionMeta.isExpired(new Date());
	}

	public PurchaseTable.Status getPurchaseStatus() {
		return purchaseMeta == null ? PurchaseTable.Status.NOT_PAID : purchaseMeta.status;
	}

	public int getBackgroundColorCode() {
		return parseColor(backgroundColor);
	}

	public int getEndBackgroundColorCode() {
		return endBackgroundColor == null ? getBackgroundColorCode() : parseColor(endBackgroundColor);
	}

	static int parseColor(String color) {
		if (color == null) {
			return Color.WHITE;
		}
		try {
			return Color.parseColor(color.startsWith("#") ? color : "#" + color);
		} catch (IllegalArgumentException e) {
			return Color.WHITE;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	private static final long serialVersionUID = 1L;
}
