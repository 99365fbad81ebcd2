/*
 * Manages "new" marks on stamp history items. Callers queue items with addDisableNewMark, and then
 * disableNewMark clears their marks at once in the in-memory StampOverviewContainer and later in
 * the database on a background thread. The static helpers load histories from the database into
 * that container, remove entries from memory only, and decide whether a mark should show. Every
 * in-memory change builds a new list and passes it to setHistories instead of editing the
 * container's list in place.
 */
package jp.quatenex.linecamera.android.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.linecamera.android.activity.ShopTabActivity;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.db.GenericSectionType;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.edit.shop.ShopTabStrategy;
import jp.quatenex.linecamera.android.resource.bo.StampOverviewBo;
import jp.quatenex.linecamera.android.resource.dao.HistoryDao;
import jp.quatenex.linecamera.android.resource.model.stamp.StampOverviewContainer;

public class HistoryNewmarkHelper {
	/**
	 * Pending items for this instance; entries leave only after a successful database write, so a
	 * failed write retries them on the next disableNewMark.
	 */
	private ArrayList<DisableHistoryItem> disablerList = new ArrayList<DisableHistoryItem>();
	
	/**
	 * Pairs a history type with a generic id; the memory update matches on type alone, while the
	 * database update passes both values.
	 */
	public class DisableHistoryItem {
		
		HistoryType historyType;
		long genericId;
		
		public DisableHistoryItem(HistoryType historyType, long genericId) {
			this.historyType = historyType;
			this.genericId = genericId;
		}
	}
	
	/**
	 * The derived type only filters by id range; the caller's historyType is what gets queued. Ids
	 * below every known section return null and are dropped.
	 */
	public void addDisableNewMark(HistoryType historyType, long genericId) {
		HistoryType disableType = getHistoryType(genericId);
		
		// 원하는 범위의 아이템이 있을 때만 리스트에 추가
		if (disableType != null) {
			disablerList.add(new DisableHistoryItem(historyType, genericId));
		}
	}
	
	public void disableNewMark() {
		updateNewmarkDisableAsync(null);
	}
	
	/**
	 * Ids equal to one of the three section ids map to their own types; any id greater than the
	 * external common section id maps to MYSTAMP_PHOTO_AUTH_ON.
	 */
	private HistoryType getHistoryType(long genericId) {
		HistoryType disableType = null;
		if (GenericSectionType.STAMP_PHOTO_HISTORY.getSectionId() == genericId) {
			disableType = HistoryType.MYSTAMP_PHOTO;
		} else if (GenericSectionType.STAMP_DRAW_HISTORY.getSectionId() == genericId) {
			disableType = HistoryType.MYSTAMP_BRUSH;
		} else if (GenericSectionType.EXTERNAL_COMMON_STAMP_PHOTO_HISTORY.getSectionId() == genericId) {
			disableType = HistoryType.MYSTAMP_PHOTO_AUTH_OFF;
		} else if (GenericSectionType.EXTERNAL_COMMON_STAMP_PHOTO_HISTORY.getSectionId() < genericId) {
			disableType = HistoryType.MYSTAMP_PHOTO_AUTH_ON;
		} else {
			disableType = null;
		}
		
		return disableType;
	}
	
	private void updateNewmarkDisableAsync(final ShopTabStrategy starategy) {
		// The snapshot fixes which items this run writes and later removes, so items queued while
		// the task runs stay queued.
		final ArrayList<DisableHistoryItem> list = new ArrayList<DisableHistoryItem>(disablerList);
		
		// StampOverviewBo 수정
		for (DisableHistoryItem item : list) {
			// Memory is updated on the calling thread before the database task starts, so the UI
			// sees the change even if the database write later fails.
			disableNewmarkHistories(item);
		}
		
		final HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
				// DB 수정
				for (DisableHistoryItem item : list) {
	    			// Runs on a worker thread; the first exception ends the loop and counts as
	    			// failure, and earlier updates are not undone.
	    			DBContainer dbContainer = DBContainer.instance();
	    			dbContainer.historyDao.update(item.historyType, item.genericId);
				}
				return true;
			}
            @Override
            public void onResult(boolean success, Exception exception) {
            	
            	// The written items are removed from the queue only on success. After a failure the items stay queued for
            	// the next call.
            	if (success) {
            		disablerList.removeAll(list);
            	}
            	
            	// disableNewMark passes null, so that path refreshes no tabs.
            	if (starategy != null) {
            		starategy.refreshTabs(false);
            	}
            }
        });
		
		task.executeOnMultiThreaded();
    }
	
	/**
	 * Matches on historyType only, so every item of that type loses its mark, whatever its
	 * genericId. The new list holds the same item objects, so the flag change is also visible
	 * through the old list.
	 */
	private void disableNewmarkHistories(DisableHistoryItem disableItem) {
		/* 메모리에 저장되어 있는 myStampList 수정 */
		StampOverviewBo overviewBo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
    	StampOverviewContainer overviewContainer = overviewBo.getContainer();
    	
    	List<HistoryDao.HistoryDaoItem> list = overviewContainer.getHistories();
    	
    	// 업데이트 전, 기존 것을 복제
    	List<HistoryDao.HistoryDaoItem> refreshList = new ArrayList<HistoryDao.HistoryDaoItem>();
    	refreshList.addAll(list);
    	
    	for (HistoryDao.HistoryDaoItem item : refreshList){
    		if (disableItem.historyType.equals(item.historyType)) {
    			item.newmarkable = false;
    		}
    	}
    	
    	overviewContainer.setHistories(refreshList);
	}
	
	/**
	 * Replaces the container's histories with the database list on the DB IO executor; the
	 * activity's mark is updated in onResult even when loading failed.
	 */
	public static void readHistoryNewmarkInfoAsync(final ShopTabActivity act) {
		final HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
    			StampOverviewBo overviewBo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
    			DBContainer dbContainer = DBContainer.instance();
    			StampOverviewContainer overviewContainer = overviewBo.getContainer();
    			overviewContainer.setHistories(dbContainer.historyDao.getMyStampLists());
				return true;
			}
            @Override
            public void onResult(boolean success, Exception exception) {
            	 act.updateTopGnbNewMark();
            }
        });
		task.executeOnExecutor(ThreadingPolicy.DB_IO_EXECUTOR);
    }
	
	/* DB에 저장된 myStampList를 지우지 않는 함수. */
	public static void removeAllHistories(HistoryType itemType) {
		/* 메모리에 저장되어 있는 myStampList 수정 */
		StampOverviewBo overviewBo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
    	StampOverviewContainer overviewContainer = overviewBo.getContainer();
    	
    	List<HistoryDao.HistoryDaoItem> list = overviewContainer.getHistories();
    	
    	// 업데이트 전, 기존 것을 복제
    	List<HistoryDao.HistoryDaoItem> refreshList = new ArrayList<HistoryDao.HistoryDaoItem>();
    	refreshList.addAll(list);
    	
    	// Iterating the original list while removing from the copy avoids
    	// ConcurrentModificationException.
    	for (HistoryDao.HistoryDaoItem item : list){
    		if (itemType.equals(item.historyType)) {
    			refreshList.remove(item);
    		}
    	}
    	
    	overviewContainer.setHistories(refreshList);
	}
	
	/* DB에 저장된 myStampList를 지우지 않는 함수. */
	public static void removeHistory(HistoryType itemType, String itemName) {
		
		/* 메모리에 저장되어 있는 myStampList 수정 */
		StampOverviewBo overviewBo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
    	StampOverviewContainer overviewContainer = overviewBo.getContainer();
    	
    	List<HistoryDao.HistoryDaoItem> list = overviewContainer.getHistories();
    	
    	// 업데이트 전, 기존 것을 복제
    	List<HistoryDao.HistoryDaoItem> refreshList = new ArrayList<HistoryDao.HistoryDaoItem>();
    	refreshList.addAll(list);
    	
    	for (HistoryDao.HistoryDaoItem item : list){
    		// Both the type and the name must match, and every matching entry is removed.
    		if (itemType.equals(item.historyType) && itemName.equals(item.name)) {
    			refreshList.remove(item);
    		}
    	}
    	
    	overviewContainer.setHistories(refreshList);
	}
	
	/**
	 * Returns true if the photo group or the brush group, or any single external section group,
	 * has all of its marks on. Other history types do not count.
	 */
	public static boolean isMyStampAllNewmarkable(List<HistoryDao.HistoryDaoItem> list) {
		if(list == null) return false;
		
		List<HistoryDao.HistoryDaoItem> photoHistoryDaoList = new ArrayList<HistoryDao.HistoryDaoItem>();
		List<HistoryDao.HistoryDaoItem> drawHistoryDaoList = new ArrayList<HistoryDao.HistoryDaoItem>();
		// sectionId 별로 외부 공유 스탬프 기록을 모아 둔다.
		Map<Long, List<HistoryDao.HistoryDaoItem>> authPhotoHistoryDaoMap = new HashMap<Long, List<HistoryDao.HistoryDaoItem>>();

		for(HistoryDao.HistoryDaoItem item : list) {
			
			if (HistoryType.MYSTAMP_PHOTO.equals(item.historyType)) {
				photoHistoryDaoList.add(item);
			} else if (HistoryType.MYSTAMP_BRUSH.equals(item.historyType)) {
				drawHistoryDaoList.add(item);
			} else if (HistoryType.MYSTAMP_PHOTO_AUTH_OFF.equals(item.historyType) || HistoryType.MYSTAMP_PHOTO_AUTH_ON.equals(item.historyType)) {
				
				// External stamp histories are grouped by sectionId so that each section is judged
				// on its own.
				List<HistoryDao.HistoryDaoItem> preList = authPhotoHistoryDaoMap.get(item.sectionId);
				preList = (preList == null) ? new ArrayList<HistoryDao.HistoryDaoItem>() : preList;
				preList.add(item);
				authPhotoHistoryDaoMap.put(item.sectionId, preList);
			}
		}
		
		// 사진, 손그림 둘중에 하나라도 뉴마크가 보여야 한다면, 뉴마크 보이게 한다.
		if (isMyStampNewmarkable(photoHistoryDaoList) || isMyStampNewmarkable(drawHistoryDaoList)) {
		 	return true;
		}
		
		// 외부 공유 sectionId 중 하나라도 뉴마크가 보여야 한다면, 뉴마크 보이게 한다.
		for(Long sectionId : authPhotoHistoryDaoMap.keySet()) {
			if (isMyStampNewmarkable(authPhotoHistoryDaoMap.get(sectionId))) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * True only for a non-empty list whose items are all newmarkable: [on, on] gives true, while
	 * [on, off] and [] give false.
	 */
	public static boolean isMyStampNewmarkable(List<HistoryDao.HistoryDaoItem> list) {
		
		if (list != null) {
			
			int countNewmark = 0;

			for(HistoryDao.HistoryDaoItem item : list) {
				// 하나라도 뉴마크가 꺼져 있으면 뉴마크를 보이지 않는다.
				if (item.newmarkable == false) {
					countNewmark = 0;
					break;
				}
				
				if (item.newmarkable == true) {
					countNewmark++;
				}
			}
			
			if (countNewmark > 0) {
				return true;
			}
		}
			
		return false;
	}
}
