package jp.quatenex.linecamera.android.resource.bo;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.resource.dao.SectionMetaDao;
import jp.quatenex.linecamera.android.resource.model.AbstractMarketAwareSection;
import jp.quatenex.linecamera.android.resource.model.DownloadStatus;
import jp.quatenex.linecamera.android.resource.model.PurchaseMeta;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;

/**
 * Stamp and frame overviews: downloads recorded in the section meta table can expire.
 */
abstract class AbstractSectionOverviewBo<T> extends AbstractOverviewBo<T> {

	abstract SectionMetaDao getSectionMetaDao();

	abstract Collection<? extends AbstractMarketAwareSection> getSections(T container);

	/** The section list of each category, in the order the shop lists them. */
	abstract Collection<? extends List<? extends AbstractMarketAwareSection>> getCategorySections(T container);

	/** The order the user set in the section order screen (section_index); unordered (-1) ones first. */
	private static final Comparator<AbstractMarketAwareSection> BY_SECTION_INDEX = new Comparator<AbstractMarketAwareSection>() {
		@Override
		public int compare(AbstractMarketAwareSection a, AbstractMarketAwareSection b) {
			return Integer.compare(a.getSectionMeta().sectionIndex, b.getSectionMeta().sectionIndex);
		}
	};

	/**
	 * Joins the device's section meta (download state, order) and purchase rows into each section,
	 * and orders each category's sections by the saved order.
	 */
	@Override
	void populate(T container) {
		Map<Long, SectionMeta> metaMap = getSectionMetaDao().getMap();
		Map<String, PurchaseMeta> purchaseMap = DBContainer.instance().purchaseDao.getMap();
		for (AbstractMarketAwareSection section : getSections(container)) {
			section.setSectionMeta(metaMap.get(section.getSectionId()));
			if (section.getProductId() != null) {
				section.setPurchaseMeta(purchaseMap.get(section.getProductId()));
			}
		}
		for (List<? extends AbstractMarketAwareSection> sections : getCategorySections(container)) {
			for (AbstractMarketAwareSection section : sections) {
				if (section.getSectionMeta() == null) {
					section.setSectionMeta(metaMap.get(section.getSectionId()));
				}
			}
			Collections.sort(sections, BY_SECTION_INDEX);
		}
	}

	@Override
	public void checkExpired(OnLoadListener listener) {
		try {
			SectionMetaDao dao = getSectionMetaDao();
			Date now = new Date();
			for (SectionMeta meta : dao.getMap().values()) {
				if (meta.getDownloadStatus() == DownloadStatus.DOWNLOADED && meta.isExpired(now)) {
					meta.setDownloadStatus(DownloadStatus.DOWNLOADED_BUT_EXPIRED);
					dao.updateDownloadStatus(meta);
				}
			}
		} catch (Exception e) {
			listener.onException(e);
			return;
		}
		listener.onDataLoaded();
	}
}
