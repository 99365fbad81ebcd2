package jp.quatenex.linecamera.android.resource.model.stamp;

import android.content.res.Resources;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;

/**
 * A stamp section as the shop lists it.
 */
public class StampSectionSummary extends jp.quatenex.linecamera.android.resource.model.AbstractSectionSummary {
	private static Resources resources;

	/** Stamp sections are keyed by id; it is their section id. */
	public long id;

	public List<DownloadableRepresentativeStamp> downloadableRepresentativeStamps = new ArrayList<DownloadableRepresentativeStamp>();
	public List<DownloadableRepresentativeStamp> downloadableRepresentativeStampsForShop = new ArrayList<DownloadableRepresentativeStamp>();
	/** An AUTO section's stamps, which its overview entry carries (a MANUAL one's come in its package). */
	public List<Stamp> stamps = new ArrayList<Stamp>();
	/** "#RRGGBB" of the section's icon on the home screen. */
	public String backgroundColorInHome;

	public StampSectionSummary() {
	}

	public StampSectionSummary(long id) {
		this.id = id;
		this.sectionId = id;
	}

	public StampSectionSummary(Parcel in) {
		super(in);
		id = in.readLong();
		backgroundColorInHome = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(id);
		dest.writeString(backgroundColorInHome);
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public long getSectionId() {
		return id;
	}

	/**
	 * Keeps the resources the home colours fall back to.
	 */
	public static void init(Resources res) {
		resources = res;
	}

	@Override
	public ResourceType getResourceType() {
		return ResourceType.STAMP;
	}

	public int getBackgroundColorInHomeCode() {
		if (backgroundColorInHome == null && resources != null) {
			return resources.getColor(android.R.color.white);
		}
		return backgroundColorInHome == null ? getBackgroundColorCode() : parseHomeColor();
	}

	private int parseHomeColor() {
		try {
			return android.graphics.Color.parseColor(backgroundColorInHome.startsWith("#") ? backgroundColorInHome : "#" + backgroundColorInHome);
		} catch (IllegalArgumentException e) {
			return getBackgroundColorCode();
		}
	}

	/** CDN/stamp/{sectionId}/home_icon.png */
	public String getHomeIconImageUrl() {
		return sectionUrl("home_icon.png");
	}

	@Override
	public String getRepresentativeThumbnailUrl() {
		return sectionUrl("thumb.png");
	}

	private String sectionUrl(String file) {
		return new StringBuilder(ServerTypeHelper.getCDNServer()).append(ResourceType.STAMP.urlPath).append("/")
				.append(id).append("/").append(file).toString();
	}

	private static final long serialVersionUID = 1L;
}
