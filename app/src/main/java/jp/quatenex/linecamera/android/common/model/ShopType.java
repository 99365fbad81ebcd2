package jp.quatenex.linecamera.android.common.model;

/**
 * The two shops, each selling one resource type.
 */
public enum ShopType {
	STAMP(ResourceType.STAMP, "stamp"),
	FRAME(ResourceType.FRAME, "frame");

	public final ResourceType resourceType;
	private final String gdid;

	ShopType(ResourceType resourceType, String gdid) {
		this.resourceType = resourceType;
		this.gdid = gdid;
	}

	public boolean isStamp() {
		return this == STAMP;
	}

	/**
	 * The code sent with shop events.
	 */
	public String getGdid() {
		return gdid;
	}
}
