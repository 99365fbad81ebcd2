/*
 * Holds the sticker list and derives two views from it: which stickers still show a new mark, and
 * which manually downloaded stickers are ready, newest download first. getNonNullStatus creates
 * each StickerStatus lazily and keeps it in statusMap. setStickers replaces the list and rebuilds
 * both views. Changes are posted on the global bus as NewmarkUpdated, DownloadedUpdated or the
 * changed StickerStatus itself.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.support.annotation.MainThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.quatenex.linecamera.android.common.util.BusHolder;
import jp.quatenex.linecamera.android.shooting.model.Sticker;
import jp.quatenex.linecamera.android.shooting.model.StickerItems;

public class StickerContainer {
	List<Sticker> stickers = new ArrayList<Sticker>();
	/**
	 * Keys are the stickers currently showing a new mark. FALSE means still unread. TRUE means
	 * read but not yet stored, which syncReadFlag then commits.
	 */
	HashMap<Long, Boolean> newMarkReadMap = new HashMap<Long, Boolean>();
	List<Sticker> downloadedList = new ArrayList<Sticker>();

	ConcurrentHashMap<Long, Sticker> stickerMap = new ConcurrentHashMap<Long, Sticker>();
	private ConcurrentHashMap<Long, StickerStatus> statusMap = new ConcurrentHashMap<Long, StickerStatus>();
	public ConcurrentHashMap< Long, StickerItems > itemsMap = new ConcurrentHashMap< Long, StickerItems >();

    public StickerItems getNonNullStickerItems(long stickerId) {
        StickerItems s = itemsMap.get(stickerId);
        if (s == null) {
            s = StickerItems.NULL;
        }
        return s;
    }

	public StickerStatus getNonNullStatus(long stickerId) {
		return getNonNullStatus(getNonNullSticker(stickerId));
	}

	/**
	 * A status is created and registered on first request, and only non-resource stickers are
	 * synced at that point. Resource-bundled stickers are forced to READY on every call.
	 */
	public StickerStatus getNonNullStatus(Sticker s) {
		StickerStatus status = getStatusMap().get(s.stickerId);
		if (status == null) {
			status = new StickerStatus(s);
			putStatus(status);
			if (!s.downloadType.isResource()) {
				status.sync();
			}
		}
		if (s.downloadType.isResource()) {
			status.setReadyStatus(StickerStatus.ReadyStatus.READY);
		}
		return status;
	}

	/**
	 * Unlike getNonNullStatus, this never creates a status, so an unknown id yields INITIAL.
	 */
	public StickerStatus.ReadyStatus getReadyStatus(long stickerId) {
		Sticker sticker = stickerMap.get(stickerId);
		StickerStatus.ReadyStatus status;
		if (sticker != null && sticker.downloadType.isResource()) {
			status = StickerStatus.ReadyStatus.READY;
		} else {
			StickerStatus s = getStatusMap().get(stickerId);
			status = s == null ? StickerStatus.ReadyStatus.INITIAL : s.getReadyStatus();
		}
		return status;
	}

	@MainThread
	public void setStickers(List<Sticker> stickers) {
		this.stickers = stickers;
		stickerMap.clear();
		for (Sticker s : stickers) {
			stickerMap.put(s.stickerId, s);
		}
		buildNewMark();
		populateReadyList();
	}

	private boolean isNew(StickerStatus status, Sticker s) {
		return !status.readFlag && s.newmarkEndDate.after(new Date());
	}

	@MainThread
	private void buildNewMark() {
		boolean old = isNew();
		newMarkReadMap.clear();
		for (Sticker s : stickers) {
			StickerStatus status = getNonNullStatus(s);
			if (isNew(status, s)) {
				newMarkReadMap.put(s.stickerId, Boolean.FALSE);
			}
		}
		// The event fires only when the overall any-new state flips, for example from two new
		// stickers to none. It does not fire when the set merely changes.
		if (old != isNew()) {
			BusHolder.gBus.post(NewmarkUpdated.STATUS);
		}
	}

	@MainThread
	public boolean isNew(Sticker s) {
		return newMarkReadMap.containsKey(s.stickerId);
	}

	@MainThread
	public boolean isNew() {
		return !newMarkReadMap.isEmpty();
	}

	public ConcurrentHashMap<Long, StickerStatus> getStatusMap() {
		return statusMap;
	}

	public void putStatus(StickerStatus status) {
		statusMap.put(status.stickerId, status);
	}

	public Sticker getNonNullSticker(long stickerId) {
		Sticker s = stickerMap.get(stickerId);
		if (s == null) {
			s = Sticker.NULL;
		}
		return s;
	}

	/**
	 * Returns the lowest list index among new stickers, or 0 when none are new. For example, new
	 * stickers at indexes 7 and 3 give 3. If no new id is found in the list, the result stays
	 * Integer.MAX_VALUE.
	 */
	public int getNewPosition() {
		int position;
		if (newMarkReadMap.isEmpty()) {
			position = 0;
		} else {
			position = Integer.MAX_VALUE;
			Iterator<Map.Entry<Long, Boolean>> it = newMarkReadMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Long, Boolean> entry = it.next();
				int pos = stickers.indexOf(stickerMap.get(entry.getKey()));
				if (pos >= 0) {
					position = Math.min(pos, position);
				}
			}
		}
		return position;
	}

	public void populateReadyList() {
		downloadedList.clear();
		for (Sticker s : stickers) {
			// Only manual downloads whose status reports ready are listed. The getNonNullStatus
			// call here may create statuses.
			if (s.downloadType.isManual() && getNonNullStatus(s).getReadyStatus().ready()) {
				downloadedList.add(s);
			}
		}
		// newest download first
		Collections.sort(downloadedList, new Comparator<Sticker>() {
			@Override
			public int compare(Sticker lhs, Sticker rhs) {
				long lhsDate = getNonNullStatus(lhs).downloadedDate;
				long rhsDate = getNonNullStatus(rhs).downloadedDate;
				// Sorts descending by downloadedDate. Dates 5 and 9 return 1, so the sticker
				// downloaded at 9 comes first.
				return lhsDate < rhsDate ? 1 : (lhsDate > rhsDate ? -1 : 0);
			}
		});
		BusHolder.gBus.post(DownloadedUpdated.STATUS);
	}
	
	public void syncReadFlag() {
		boolean old = isNew();
		Iterator<Map.Entry<Long, Boolean>> it = newMarkReadMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, Boolean> entry = it.next();
			// Only entries deferred by setReadFlag with now set to false carry TRUE. They are
			// stored as read, removed from the map and announced.
			if (entry.getValue()) {
				StickerStatus st = getNonNullStatus(stickerMap.get(entry.getKey()));
				st.setReadFlag(true);
				it.remove();
				BusHolder.gBus.post(st);
			}
		}
		if (old != isNew()) {
			BusHolder.gBus.post(NewmarkUpdated.STATUS);
		}
	}

	@MainThread
	public void setReadFlag(Sticker s, boolean now) {
		// Stickers without a new mark are ignored. With now set to true, the read flag is set at
		// once, and the mark is removed only if setReadFlag reports a change. Otherwise the
		// sticker is just marked TRUE for a later syncReadFlag.
		if (newMarkReadMap.containsKey(s.stickerId)) {
			if (now) {
				boolean old = isNew();
				StickerStatus st = getNonNullStatus(s);
				if (st.setReadFlag(true)) {
					newMarkReadMap.remove(s.stickerId);
					BusHolder.gBus.post(st);
					if (old != isNew()) {
						BusHolder.gBus.post(NewmarkUpdated.STATUS);
					}
				}
			} else {
				newMarkReadMap.put(s.stickerId, Boolean.TRUE);
			}
		}
	}

	public enum NewmarkUpdated {
		STATUS
	}

	public enum DownloadedUpdated {
		STATUS
	}
}
