package jp.quatenex.linecamera.android.common.model;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.ImageFileCacher;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo;
import jp.quatenex.linecamera.android.resource.bo.FrameSectionDetailBoImpl;
import jp.quatenex.linecamera.android.resource.bo.OverviewBo;
import jp.quatenex.linecamera.android.resource.bo.SectionDetailBo;
import jp.quatenex.linecamera.android.resource.bo.StampOverviewBo;
import jp.quatenex.linecamera.android.resource.bo.StampSectionDetailBoImpl;
import jp.quatenex.linecamera.android.resource.dao.SectionMetaDao;

/**
 * The two kinds of shop resources. Each carries its server path, section meta table, shop
 * strings and nstat area codes, and names the image downloaders and file cachers (beans in the
 * BeanContainer) for its remote (shop) and local (bundled) images.
 */
public enum ResourceType {
	STAMP("stamp", "section_meta", "stamp",
			new ResourceTypeString(R.string.stamp_edit_title, R.string.stamp_edit_cancel, R.string.stamp_edit_desc,
					R.string.stamp_expired_error, R.string.stamp_item_available_in_edit,
					R.string.stamp_move_to_purchased, R.string.stamp_purchase_failed),
			new NStat("cmr_sdt", "cmr_sts"),
			new Clazz(StampOverviewBo.class, StampSectionDetailBoImpl.class)),
	FRAME("frame", "frame_section_meta", "frame",
			new ResourceTypeString(R.string.frame_edit_title, R.string.frame_edit_cancel, R.string.frame_edit_desc,
					R.string.frame_expired_error, R.string.frame_item_available_in_edit,
					R.string.frame_move_to_purchased, R.string.frame_purchase_failed),
			new NStat("cmr_fdt", "cmr_fts"),
			new Clazz(FrameOverviewBo.class, FrameSectionDetailBoImpl.class));

	public enum LocationType {
		REMOTE("Remote"),
		LOCAL("Local");

		final String beanPart;

		LocationType(String beanPart) {
			this.beanPart = beanPart;
		}
	}

	/**
	 * nstat area codes of the section detail page and the shop tab header.
	 */
	public static class NStat {
		public final String sectionDetail;
		public final String shopTabHeader;

		NStat(String sectionDetail, String shopTabHeader) {
			this.sectionDetail = sectionDetail;
			this.shopTabHeader = shopTabHeader;
		}
	}

	/**
	 * The business objects of the resource type: the overview bean and the detail class that
	 * each detail page instantiates.
	 */
	public static class Clazz {
		private final Class<? extends OverviewBo<?>> overviewBo;
		public final Class<? extends SectionDetailBo<?>> sectionDetailBo;

		@SuppressWarnings("unchecked")
		Clazz(Class<?> overviewBo, Class<?> sectionDetailBo) {
			this.overviewBo = (Class<? extends OverviewBo<?>>) overviewBo;
			this.sectionDetailBo = (Class<? extends SectionDetailBo<?>>) sectionDetailBo;
		}

		public OverviewBo<?> getOverviewBo() {
			return BeanContainerImpl.instance().getBean(overviewBo);
		}
	}

	public final String urlPath;
	public final String secionMetaTableName;
	private final String beanPrefix;
	public final ResourceTypeString string;
	public final NStat nstat;
	public final Clazz clazz;

	ResourceType(String urlPath, String secionMetaTableName, String beanPrefix, ResourceTypeString string,
			NStat nstat, Clazz clazz) {
		this.urlPath = urlPath;
		this.secionMetaTableName = secionMetaTableName;
		this.beanPrefix = beanPrefix;
		this.string = string;
		this.nstat = nstat;
		this.clazz = clazz;
	}

	public boolean isStampResource() {
		return this == STAMP;
	}

	public SectionMetaDao getSectionMetaDao(DBContainer dbContainer) {
		return isStampResource() ? dbContainer.stampSectionMetaDao : dbContainer.frameSectionMetaDao;
	}

	/** e.g. "stampRemoteImageFileCacher" */
	public ImageFileCacher getImageFileCacher(LocationType locationType) {
		return container().getBean(beanPrefix + locationType.beanPart + "ImageFileCacher", ImageFileCacher.class);
	}

	/** The cacher of the place items of this download type are kept. */
	public ImageFileCacher getImageFileCacher(jp.quatenex.linecamera.android.resource.model.DownloadType downloadType) {
		return getImageFileCacher(downloadType.locationType);
	}

	/** e.g. "stampRemoteOrigImageDownloader" */
	public String getOrigImageDownloaderName(LocationType locationType) {
		return beanPrefix + locationType.beanPart + "OrigImageDownloader";
	}

	/** e.g. "frameRemoteThumbImageDownloader" */
	public String getThumbImageDownloaderName(LocationType locationType) {
		return beanPrefix + locationType.beanPart + "ThumbImageDownloader";
	}

	public ImageDownloader getOrigImageDownloader(LocationType locationType) {
		return container().getBean(getOrigImageDownloaderName(locationType), ImageDownloader.class);
	}

	/**
	 * @param forList true for the shop lists, whose downloader is registered under the thumb
	 * name with a "List" suffix
	 */
	public ImageDownloader getThumbImageDownloader(LocationType locationType, boolean forList) {
		String name = getThumbImageDownloaderName(locationType) + (forList ? "List" : "");
		return container().getBean(name, ImageDownloader.class);
	}

	private static BeanContainer container() {
		return BeanContainerImpl.instance();
	}
}
