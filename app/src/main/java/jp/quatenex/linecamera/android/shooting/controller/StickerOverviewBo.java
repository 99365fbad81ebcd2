/*
 * Fetches the sticker overview list from the API server, keeps sticker metadata and per-sticker
 * download status in one shared container, and prepares a chosen sticker's images for the
 * renderer. loadAsync runs load on the sticker network executor: status rows come from the
 * database once, a reserve pass reconciles stored files with the known stickers, and the parsed
 * list is handed to the container on the main thread, followed by a second reserve pass.
 * loadSticker runs a StickerLoader on the file IO executor and cancels the previous one, so a
 * newer selection stops an older load. Both background tasks poll their CancelableRunnable to stop
 * early.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.linecorp.b612.android.filter.oasis.utils.Size;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.android.utils.util.DeviceUtils;
import jp.quatenex.linecamera.android.CameraApplication;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.util.BusHolder;
import jp.quatenex.linecamera.android.common.util.MainHandler;
import jp.quatenex.linecamera.android.resource.api.GsonHelper;
import jp.quatenex.linecamera.android.resource.bo.OnLoadListener;
import jp.quatenex.linecamera.android.resource.helper.FileHelper;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.model.ResultContainer;
import jp.quatenex.linecamera.android.resource.net.HandyJsonClientWithCache;
import jp.quatenex.linecamera.android.resource.net.HandyJsonClientWithCacheImpl;
import jp.quatenex.linecamera.android.resource.net.JsonWithEtag;
import jp.quatenex.linecamera.android.resource.net.SuffixedUrlBuilder;
import jp.quatenex.linecamera.android.shooting.helper.CancelableRunnable;
import jp.quatenex.linecamera.android.shooting.model.Sticker;
import jp.quatenex.linecamera.android.shooting.model.StickerItem;
import jp.quatenex.linecamera.android.shooting.model.StickerItems;

public enum StickerOverviewBo {
	INSTANCE;

	static final LogObject LOG = new LogObject("Sticker");

	/**
	 * Handle of the running sticker image load; it starts as CancelableRunnable.NULL so cancel()
	 * can be called before any load has been submitted.
	 */
	CancelableRunnable lastStickerLoading = CancelableRunnable.NULL;

	/**
	 * Read and written from the network, file IO and main threads; the sticker list itself is only
	 * replaced on the main thread.
	 */
	public StickerContainer container = new StickerContainer();

	Reserver reserver = new Reserver();

	/**
	 * Guards loadStatusIfNotLoaded so database statuses are read once; setting it back to false
	 * makes the next load clear and refill the status map.
	 */
	public boolean dbLoaded = false;

	String baseUrl = "/sticker/overview";

	/**
	 * Posted on the global bus by loadAsync to report the outcome of the overview load.
	 */
	public static enum LoadResult {
		ON_ERROR, ON_LOADED;
		public boolean isError() {
			return ON_ERROR == this;
		}
	}

	/**
	 * Posted on the TakeCtrl bus once a sticker's item data is ready, before its images are built.
	 */
	public static enum StickerLoadStatus {
		LOADED;
	}

	HandyJsonClientWithCache	handyJsonClientWithCache = new HandyJsonClientWithCacheImpl();

	CancelableRunnable lastReserveLoading = CancelableRunnable.NULL;

	public void cancelLoading() {
		lastStickerLoading.cancel();
	}

	/**
	 * Sticker.NULL is handled on the calling thread: the pending load is cancelled and the
	 * renderer gets the empty sticker with an empty image map. Any other sticker is loaded in the
	 * background.
	 */
	public void loadSticker(final Sticker sticker, final TakeCtrl tc, final StickerStatus status) {
		if (sticker == Sticker.NULL) {
			lastStickerLoading.cancel();
			tc.renderCtrl.getRenderer().setSticker(sticker, Collections.<Integer, Bitmap> emptyMap());
			tc.bus.post(StickerLoadStatus.LOADED);
		} else {
			lastStickerLoading.cancel();
			lastStickerLoading = new CancelableRunnable() {
				@Override
				protected void runSafely() throws Exception {
					new StickerLoader(this, sticker, tc, status).run();
				}
			};
			// The Future is stored after submitting so a later cancel() can reach the task already
			// queued.
			lastStickerLoading.setFuture(ThreadingPolicy.FILE_IO_EXECUTOR.submit(lastStickerLoading));
		}
	}

	/**
	 * Listener callbacks arrive on the main thread through StickerLoadListener and are turned into
	 * LoadResult posts; onResult is left empty.
	 */
	public void loadAsync() {
		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() throws Exception {
				load(new OnLoadListener() {
					@Override
					public void onException(Exception e) {
						BusHolder.gBus.post(LoadResult.ON_ERROR);
					}

					@Override
					public void onDataLoaded() {
						BusHolder.gBus.post(LoadResult.ON_LOADED);
					}
				});
				return true;
			}

			@Override
			public void onResult(boolean success, Exception e) {
			}
		});

		task.executeOnExecutor(ThreadingPolicy.STICKER_NETWORK_EXECUTOR);
	}

	private void load(OnLoadListener listener) {
		// Statuses are loaded first so that the reserve pass and later getNonNullStatus calls see
		// the database state; the reserve pass does nothing until a sticker list has been loaded.
		loadStatusIfNotLoaded();
		reserver.checkAsync();
		handyJsonClientWithCache.load(getUrl(), new StickerLoadListener(listener));
	}

	private void loadStatusIfNotLoaded() {
		if (dbLoaded == false) {
			List<StickerStatus> list = DBContainer.instance().stickerDao.getList();
			// Cleared before refilling, so any status put in memory before the first database read
			// is dropped.
			container.getStatusMap().clear();
			for (StickerStatus stickerStatus : list) {
				container.putStatus(stickerStatus);
			}
			LOG.debug("container.statusMap " + container.getStatusMap());
			dbLoaded = true;
		}
	}

	String getUrl() {
		StringBuilder url = new StringBuilder(128);
		// API server host plus the overview path, then passed through SuffixedUrlBuilder to get
		// the final request URL.
		url.append(ServerTypeHelper.getApiServer()).append(baseUrl);
		return SuffixedUrlBuilder.getSuffixedUrlFromUrl(url.toString());
	}

	public static void queueDownload(Sticker sticker, StickerStatus status) {
		if (sticker != Sticker.NULL) {
			// A sticker that is ready or already downloading is not queued again.
			if (status.getReadyStatus().ready() || status.getReadyStatus().downloading())
				return;
			// Marked DOWNLOADING before the task is handed to the executor, so a second call for
			// the same status returns at the check above.
			status.setReadyStatus(StickerStatus.ReadyStatus.DOWNLOADING);
			ThreadingPolicy.STICKER_NETWORK_EXECUTOR.execute(new StickerDownloaderTask(sticker, status));
		}
	}


	/**
	 * 1. Delete DB StickerStatus without StickerData. 
	 * 2. Delete local files of "modifiedDate" changed Sticker
	 */
	private class Reserver {
		public void checkAsync() {
			// Before the first list arrives the container is empty and no reserve task is started;
			// any earlier reserve task is cancelled before a new one is submitted.
			if (container.stickers.isEmpty() == false) {
				lastReserveLoading.cancel();
				lastReserveLoading = new CancelableRunnable() {
					@Override
					protected void runSafely() throws Exception {
						new ReserveTask(this).run();
					}
				};
				lastReserveLoading.setFuture(ThreadingPolicy.STICKER_NETWORK_EXECUTOR.submit(lastReserveLoading));
			}
		}

		class ReserveTask implements Runnable {

			private final CancelableRunnable aware;

			public ReserveTask(CancelableRunnable aware) {
				this.aware = aware;
			}

			@Override
			public void run() {
				// First pass: a ready status whose sticker id is no longer in the loaded list has
				// its files removed and is reset with modified date 0.
				for (StickerStatus st : container.getStatusMap().values()) {
					aware.checkCancelled();
					if (container.stickerMap.get(st.stickerId) == null) {
						if (st.getReadyStatus().ready()) {
							deleteSticker(st, 0l); // StickerData no more exist => reset all 
						}
					}
				}
				for (Sticker s : container.stickers) {
					// Resource stickers are skipped because their images come from app resources,
					// not downloaded files.
					if (s != Sticker.NULL && s.downloadType.isResource() == false) {
						aware.checkCancelled();
						StickerStatus status = container.getNonNullStatus(s);
						if (status.getReadyStatus().ready()) {
							// A ready sticker whose server modified date matches the stored one is
							// kept; otherwise its files are deleted and it falls through to be
							// queued again.
							if (s.modifiedDate == status.modifedDate) { // already ready
								continue;
							} else {
								deleteSticker(status, s.modifiedDate);
							}
						}
						// Since && binds tighter than ||, this skips a manual sticker still in its
						// initial state, or any sticker already downloading.
						if (s.downloadType.isManual() && status.getReadyStatus().isInitial()
								|| status.getReadyStatus().downloading()) {
							continue;
						}
						StickerOverviewBo.queueDownload(s, status);
					}
				}
			}

			/**
			 * Removes the sticker directory, records the new modified date, marks the status
			 * FAILED_OR_UPDATED and drops cached items so StickerLoader re-parses the JSON next
			 * time.
			 */
			private void deleteSticker(StickerStatus st, long modifiedDate) {
				FileHelper.deleteFiles(StickerHelper.getStickerDir(st.stickerId));
				st.modifedDate = modifiedDate;
				st.setReadyStatus(StickerStatus.ReadyStatus.FAILED_OR_UPDATED);
				container.itemsMap.remove(Long.valueOf(st.stickerId));
			}
		}
	}

	/**
	 * Gson target for the result payload of the overview response.
	 */
	public static class StickerList {
		List<Sticker>	stickers;
	}

	class StickerLoadListener implements HandyJsonClientWithCache.OnLoadJsonListener {

		private final OnLoadListener	listener;

		StickerLoadListener(OnLoadListener listener) {
			this.listener = listener;
		}

		@Override
		public void onReadyToParse(JsonWithEtag result) throws Exception {
			HandyProfiler parserProfiler = new HandyProfiler(LOG);
			Gson gson = GsonHelper.buildDateParsableGson();
			Type type = new TypeToken<ResultContainer<StickerList>>() {
			}.getType();
			ResultContainer<StickerList> resultContainer = gson.fromJson(result.reader, type);
			parserProfiler.tockWithDebug("StickerOverviewBo.onReadyToParse");

			// An empty result container is turned into an InvalidResponseException carrying the
			// server error.
			if (resultContainer.isEmpty()) {
				throw new InvalidResponseException("server error " + resultContainer.error);
			}

			// Sticker.NULL goes first, then the built-in Sticker.stickers only for non-release
			// servers, then the stickers from the server.
			final List<Sticker> stickers = new ArrayList<Sticker>();
			stickers.add(Sticker.NULL);
			if (ServerTypeHelper.getServerType().isRelease() == false) {
				stickers.addAll(Arrays.asList(Sticker.stickers));
			}
			stickers.addAll(resultContainer.result.stickers);

			// filter android version code
			int curVersionCode = DeviceUtils.getAppVersionCode();
			// Drops stickers needing a newer app; with version code 120 a sticker whose
			// minAndroidVersionCode is 130 is removed, one with 120 is kept.
			for (Iterator<Sticker> iterator = stickers.iterator(); iterator.hasNext();) {
				Sticker s = iterator.next();
				if (curVersionCode < s.minAndroidVersionCode) {
					iterator.remove(); // filter
				}
			}
			// The container is replaced on the main thread, the listener is told, and only then
			// the reserve pass runs against the new list.
			MainHandler.handler.post(new Runnable() {
				@Override
				public void run() {
					container.setStickers(stickers);
					listener.onDataLoaded();
					reserver.checkAsync();
					if (AppConfig.isDebug()) {
						LOG.info("=== sticker loaded " + container.stickers);
					}
				}
			});
		}

		@Override
		public void onException(final Exception e) {
			// Errors are also delivered to the listener on the main thread.
			MainHandler.handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onException(e);
				}
			});
		}
	}

	/**
	 * Builds a sticker's item list and bitmaps on the file IO executor and hands them to the
	 * renderer, checking for cancellation between steps.
	 */
	private static class StickerLoader implements Runnable {

		static StickerContainer container = INSTANCE.container;
		/**
		 * Shared scratch size reused whenever an image has no measured size.
		 */
		static final Size maxSize = new Size();

		private final CancelableRunnable aware;
		private final Sticker sticker;
		private final TakeCtrl tc;
		private final StickerStatus status;

		public StickerLoader(CancelableRunnable aware, Sticker sticker, TakeCtrl tc, StickerStatus status) {
			this.aware = aware;
			this.sticker = sticker;
			this.tc = tc;
			this.status = status;
		}

		@Override
		public void run() {
			aware.checkCancelled();
			LOG.debug("loadSticker " + sticker.name);

			// Items are cached per sticker id; resource stickers are built from the sticker
			// itself, others are parsed from the downloaded JSON and populated once.
			StickerItems items = container.itemsMap.get(sticker.stickerId);
			if (items == null) {
				if (sticker.downloadType.isResource()) {
					items = new StickerItems(sticker);
					container.itemsMap.put(sticker.stickerId, items);
				} else {
					Gson gson = new Gson();
					Type type = new TypeToken<ResultContainer<StickerItems>>() {
					}.getType();
					ResultContainer<StickerItems> container2 = gson.fromJson(StickerHelper.getJsonFromSticker(sticker), type);
					items = container2.result;
					items.populate();
					container.itemsMap.put(sticker.stickerId, items);
				}
			}
			tc.bus.post(StickerLoadStatus.LOADED);

			float scale = 1.0f;
			HashMap<Integer, Size> sizeMap = new HashMap<Integer, Size>();

			// Only READY_OLD stickers are measured; if the images fit (scale 1.0) the status is
			// promoted to READY, else it stays READY_OLD and is measured again on the next load.
			// For other statuses sizeMap stays empty and scale stays 1.0.
			if (StickerStatus.ReadyStatus.READY_OLD.equals(status.getReadyStatus())) {
				scale = buildScaleAndMap(items, scale, sizeMap);
				if (scale >= 1.0f) {
					status.setReadyStatus(StickerStatus.ReadyStatus.READY);
				}
			}

			Map<Integer, Bitmap> imageMap = new HashMap<Integer, Bitmap>();
			for (StickerItem item : items.getItems()) {
				aware.checkCancelled();
				// Built-in draw types need no bitmap and are skipped.
				if (item.drawType.isBuiltIn() == false) {
					int imageId = item.getImageId();
					Bitmap bmp = imageMap.get(imageId);
					// items sharing an image reuse the already built bitmap
					if (bmp != null) {
						item.buildScaleXY(bmp);
						continue;
					}
					bmp = buildImage(item, sizeMap.get(imageId), scale);
					item.buildScaleXY(bmp);
					imageMap.put(item.getImageId(), bmp);
				}
			}
			// Frame count and items are set on the sticker before it reaches the renderer.
			sticker.maxFrameCount = items.maxFrameCount;
			sticker.setItems(items.getItems());

			// A load cancelled while building images does not replace the renderer's current
			// sticker.
			aware.checkCancelled();
			tc.renderCtrl.getRenderer().setSticker(sticker, imageMap);
		}

		/**
		 * Sums width times height over distinct non-built-in images and compares with 4096 times
		 * 4096 times the device's stickerScale. With stickerScale 0.5 the limit is 8,388,608;
		 * images totalling 16,777,216 pixels give scale 0.5.
		 */
		private float buildScaleAndMap(StickerItems items, float scale, HashMap<Integer, Size> sizeMap) {
			long totalSize = 0l;
			for (StickerItem item : items.getItems()) {
				aware.checkCancelled();
				if (item.drawType.isBuiltIn() == false) {
					if (sizeMap.get(item.getImageId()) == null) {
						Size size = measureImage(item);
						totalSize += size.width * size.height;
						sizeMap.put(item.getImageId(), size);
					}
				}
			}
			long limitSize = (long) (4096f * 4096f * AppPreferenceAsyncImpl.instance().getDeviceLevel().stickerScale);
			if (totalSize > limitSize) {
				scale = (float) limitSize / totalSize;
			}
			LOG.debug(String.format("scale = %f, totalSize = %d, limitSize = %d", scale, totalSize, limitSize));
			return scale;
		}

		/**
		 * inJustDecodeBounds makes the decode read only the image dimensions into the options
		 * without building pixels.
		 */
		private Size measureImage(StickerItem item) {
			HandyProfiler profiler = new HandyProfiler(LOG);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decodeBitmap(item, options);
			if (AppConfig.isDebug()) {
				profiler.tockWithDebug(String.format("measureImage %s (%d x %d)", item.resourceName, options.outWidth, options.outHeight));
			}
			return new Size(options.outWidth, options.outHeight);
		}

		/**
		 * A non-zero resourceId selects an app resource, otherwise the file at the sticker's
		 * resource path is used.
		 */
		private Bitmap buildImage(StickerItem item, int targetLength, Size size) {
			Resources res = CameraApplication.getContext().getResources();

			return item.resourceId != 0 ? ImageUtils.scaleGracefully(res, item.resourceId, targetLength, false, size) : ImageUtils
					.scaleGracefully(StickerHelper.getResourcePath(sticker, item.resourceName), targetLength, false, size);
		}

		/**
		 * Uses the same resource-or-file choice as buildImage.
		 */
		private Bitmap decodeBitmap(StickerItem item, BitmapFactory.Options options) {
			Resources res = CameraApplication.getContext().getResources();

			return item.resourceId != 0 ? BitmapFactory.decodeResource(res, item.resourceId, options) : BitmapFactory.decodeFile(
					StickerHelper.getResourcePath(sticker, item.resourceName), options);
		}

		/**
		 * The longest side times scale is capped by the max texture size. A 2000 x 1000 image at
		 * scale 0.5 gives targetSize 1000, and with texture size 2048 targetLength is 1000. With
		 * no measured size the texture size is used for both sides.
		 */
		private Bitmap buildImage(StickerItem item, Size size, float scale) {
			Bitmap bmp = null;
			int textureSize = 0;
			int targetSize = 0;
			int targetLength = 0;
			textureSize = AppPreferenceAsyncImpl.instance().getMaxTextureSize();
			if (size == null) {
				maxSize.set(textureSize, textureSize);
				size = maxSize;
			}
			HandyProfiler profiler = new HandyProfiler(LOG);
			try {
				targetSize = (int) (Math.max(size.width, size.height) * scale);
				targetLength = Math.min(targetSize, textureSize);
				bmp = buildImage(item, targetLength, size);
				return bmp;
			} finally {
				if (AppConfig.isDebug()) {
					profiler.tockWithDebug(String.format(
							"(*) buildImage (%s) with scale = %.2f, textureSize = %d, targetSize = %d, targetLength = %d, ", BitmapEx.toString(bmp), scale,
							textureSize, targetSize, targetLength));
				}
			}
		}
	}
}
