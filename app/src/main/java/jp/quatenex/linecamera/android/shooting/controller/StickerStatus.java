/*
 * Holds one sticker's local download state, read flag, and dates, and writes changes to the
 * database on the DB IO executor. setReadyStatus is the path that reacts to a change: on READY it
 * stamps the download time and rebuilds the ready list on the main thread, then posts itself on
 * the global bus and syncs. setReadyStatusOnly changes the field without any of these effects.
 * ReadyStatus maps stored ints to states and decides whether status or progress is shown.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.common.android.utils.model.BaseModel;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.util.BusHolder;
import jp.quatenex.linecamera.android.common.util.MainHandler;
import jp.quatenex.linecamera.android.shooting.model.Sticker;

public class StickerStatus extends BaseModel {

	public long stickerId;
	public long downloadedDate;
	public long modifedDate;
	public boolean readFlag;

	private ReadyStatus readyStatus = ReadyStatus.INITIAL;

	public StickerStatus() {
	}

	public StickerStatus(Sticker sticker) {
		this.stickerId = sticker.stickerId;
		// Stickers whose download type is a resource start out READY.
		setReadyStatusOnly(sticker.downloadType.isResource() ? ReadyStatus.READY : ReadyStatus.INITIAL);
		this.modifedDate = sticker.modifiedDate;
	}

	public void sync() {
		// While a download is in progress the state is not written to the database.
		if (getReadyStatus() != ReadyStatus.DOWNLOADING) {
			ThreadingPolicy.DB_IO_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					DBContainer.instance().stickerDao.update(StickerStatus.this);
				}
			});
		}
	}

	public void setReadyStatusOnly(ReadyStatus readyStatus) {
		this.readyStatus = readyStatus;
	}

	public void setReadyStatus(ReadyStatus readyStatus) {
		if (this.readyStatus != readyStatus) {

			if (readyStatus == ReadyStatus.READY) {
				downloadedDate = System.currentTimeMillis();
				MainHandler.post(new Runnable() {
					@Override
					public void run() {
						StickerOverviewBo.INSTANCE.container.populateReadyList();
					}
				});
			}

			StickerOverviewBo.LOG.debug(String.format("setReadyStatus (%d, %s -> %s)", stickerId, this.readyStatus, readyStatus));
			ReadyStatus old = this.readyStatus;
			this.readyStatus = readyStatus;
			// A change between READY and READY_OLD is not posted on the bus; every other change
			// is.
			if (!old.ready() || !readyStatus.ready()) {
				BusHolder.gBus.post(this);
			}
			sync();
		}
	}

	public boolean setReadFlag(boolean readFlag) {
		// Syncs only on a real change; the return value tells the caller whether anything changed.
		if (this.readFlag != readFlag) {
			this.readFlag = readFlag;
			sync();
			return true;
		} else {
			return false;
		}
	}

	public ReadyStatus getReadyStatus() {
		return readyStatus;
	}

	public enum ReadyStatus {

		INITIAL(0),
		DOWNLOADING(1),
		/**
		 * The stored value is not in declaration order: READY is stored as 4 and READY_OLD as 2.
		 */
		READY(4),
		READY_OLD(2),
		FAILED_OR_UPDATED(3);

		public final int value;

		private ReadyStatus(int value) {
			this.value = value;
		}

		public boolean isInitial() {
			return INITIAL.equals(this);
		}

		public static ReadyStatus fromDbValue(int value) {
			for (ReadyStatus status : ReadyStatus.values()) {
				// A stored DOWNLOADING (1) is read back as INITIAL, and an unknown value also
				// gives INITIAL; for example, 3 gives FAILED_OR_UPDATED.
				if (DOWNLOADING.value == value) {
					return INITIAL;
				} else if (status.value == value) {
					return status;
				}
			}
			return INITIAL;
		}

		public boolean downloading() {
			return DOWNLOADING.equals(this);
		}

		public boolean ready() {
			return READY_OLD.equals(this) || READY.equals(this);
		}

		public boolean isEnd() {
			return ready() || FAILED_OR_UPDATED.equals(this);
		}

		/**
		 * Status is shown for FAILED_OR_UPDATED, and for INITIAL only when the sticker's download
		 * type is MANUAL.
		 */
		public boolean ableToShowStatus(Sticker.DownloadType downloadType) {
			switch (this) {
				case INITIAL:
					if (downloadType == Sticker.DownloadType.MANUAL) {
						return true;
					} else {
						return false;
					}
				case FAILED_OR_UPDATED:
					return true;
				default:
					return false;
			}
		}

		public boolean ableToShowProgress(Sticker.DownloadType downloadType) {
			// Progress is shown in every remaining case, for example DOWNLOADING, or INITIAL with
			// a download type that is not MANUAL.
			if (ready() || ableToShowStatus(downloadType)) {
				return false;
			} else {
				return true;
			}
		}
	}
}
