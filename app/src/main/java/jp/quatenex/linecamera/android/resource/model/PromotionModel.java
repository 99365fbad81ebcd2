/*
 * Holds a promotion's store and event ids, mission type, download limit and advertised app
 * details, and is passed by Java serialization, for example inside the Parcel of
 * AbstractSectionDetail. Two instances are equal when all eight fields match.
 */
package jp.quatenex.linecamera.android.resource.model;

import java.io.Serializable;

public class PromotionModel implements Serializable {
	public long storeId;
	public long eventId;
	public MissionType missionType;
	public int maxDownloadCount;
	public String appScheme;
	public String appDownloadLink;
	public String appDescription;
	public boolean appDownloaded;

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		PromotionModel that = (PromotionModel) o;

		if (appDownloaded != that.appDownloaded)
			return false;
		if (eventId != that.eventId)
			return false;
		if (maxDownloadCount != that.maxDownloadCount)
			return false;
		if (storeId != that.storeId)
			return false;
		// A null string equals only a null string.
		if (appDescription != null ? !appDescription
				.equals(that.appDescription) : that.appDescription != null)
			return false;
		if (appDownloadLink != null ? !appDownloadLink
				.equals(that.appDownloadLink) : that.appDownloadLink != null)
			return false;
		if (appScheme != null ? !appScheme.equals(that.appScheme)
				: that.appScheme != null)
			return false;
		if (missionType != that.missionType)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Each long is folded by XORing its high and low 32 bits: storeId 0x100000005 gives 1 XOR
		// 0x100000005 = 0x100000004, which casts to int 4. The fields are mixed with factor 31.
		// hashCode uses the same fields as equals, so equal objects hash alike.
		int result = (int) (storeId ^ (storeId >>> 32));
		result = 31 * result + (int) (eventId ^ (eventId >>> 32));
		result = 31 * result + (missionType != null ? missionType.hashCode() : 0);
		result = 31 * result + maxDownloadCount;
		result = 31 * result + (appScheme != null ? appScheme.hashCode() : 0);
		result = 31 * result + (appDownloadLink != null ? appDownloadLink.hashCode() : 0);
		result = 31 * result + (appDescription != null ? appDescription.hashCode() : 0);
		result = 31 * result + (appDownloaded ? 1 : 0);
		return result;
	}

}
