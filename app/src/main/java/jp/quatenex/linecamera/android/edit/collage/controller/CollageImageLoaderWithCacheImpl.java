/*
 * Keeps decoded collage bitmaps in a map from file path to SafeBitmap, where repeated uses of one
 * path share one entry tracked with increase and release calls. replace swaps one image, reusing a
 * cached entry or decoding the file on the file-IO executor; replaceAll rebuilds the whole map,
 * carrying over cached paths and decoding only the rest. A latch makes a single replace wait while
 * a replaceAll decode is running.
 */
package jp.quatenex.linecamera.android.edit.collage.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.MemoryProfileHelper;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.common.android.utils.model.BaseModel;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.bitmap.loader.BitmapLoader;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressDialog;
import jp.quatenex.linecamera.android.common.strategy.DeviceStrategy;

public class CollageImageLoaderWithCacheImpl implements CollageImageLoaderWithCache {
	public static final LogObject LOG = new LogObject("collage");
	
	private HashMap<String, SafeBitmap> pathAndSafeBitmapCache = new HashMap<String, SafeBitmap>();
	private Context context;
	
	/**
	 * Starts at count zero so replace's await returns at once; replaceAll installs a count-one
	 * latch for its decoding and counts it down in a finally block, so a replace reaching await
	 * during that span waits.
	 */
	volatile CountDownLatch countDownlatch = new CountDownLatch(0);
	
	public CollageImageLoaderWithCacheImpl(Context context) {
		this.context =context;
	}
	
	/**
	 * 기본적으로는 한번에 하나씩 load후에 unload 하지만
	 * 한번에 여러개의 이미지가 load되는 경우를 대비해서 release()로 refCount=0이 되었을 때만 unload한다.
	 */
	@Override
	public void unload(final String path) {
		// A path not in the map is ignored. The entry is removed only once getBitmap returns null
		// after release, so a bitmap still used by another collage slot stays cached.
		SafeBitmap bitmap = pathAndSafeBitmapCache.get(path);
		if (bitmap != null) {
			bitmap.release();
			//MEMO 제대로 release가 되었나 체크 
			if (bitmap.getBitmap() == null) {
				pathAndSafeBitmapCache.remove(path);
			}
		}
	}
	
	/**
	 * 한번에 모든 이미지를 unload할 때
	 */
	@Override
	public void unloadAll() {
		// Each entry gets forceToRelease rather than release, and the map is cleared so later
		// getBitmap calls return null.
		for(SafeBitmap value : pathAndSafeBitmapCache.values()) {
			value.forceToRelease();
		}
		pathAndSafeBitmapCache.clear();
		if (AppConfig.isDebug()) {
			MemoryProfileHelper.infoHeapMemoryInfo("CollageImageCacher.unloadAll");			
		}
	}
	
	@Override
	public Bitmap getBitmap(final String path) {
		SafeBitmap safeBitmap = pathAndSafeBitmapCache.get(path);
		if (safeBitmap == null) {
			LOG.warn("CollageImageCacher.getBitmap safeBitmap is null");
			return null;
		}
		
		Bitmap bitmap = safeBitmap.getBitmap();
		if (bitmap == null) {
			LOG.warn("CollageImageCacher.getBitmap bitmap is null");
			pathAndSafeBitmapCache.remove(path);
			return null;
		}
		return bitmap;
	}

	/**
	 * 하나의 이미지를 새로 load한다.
	 */
	@Override
	public void replace(final ImageItem newImage, final String oldPath, final OnLoadListener listener) {
		
		//MEMO pathAndSafeBitmapCache에 올라와 있는 것이 있으면 RefCount를 높이고 그대로 사용
		SafeBitmap safeBitmap = pathAndSafeBitmapCache.get(newImage.path);
		if (safeBitmap != null) {
			safeBitmap.increase();
			//unload 하는 순간 루틴에 의해 count가 감소되므로 일단 refCount는 1 더해준다.
			unload(oldPath);
			// On a cache hit the listener is called synchronously on the caller's thread; on a
			// miss it is called later from the task's onResult.
			listener.onLoaded(true);
		}else {
			//올라와 있지 않으면 새로 load
			SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(context, new HandyAsyncCommandEx() {
				Bitmap bitmap;
				@Override
				public boolean executeExceptionSafely() throws Exception {
					if (AppConfig.isDebug()) {
						LOG.warn("-- replace await --");
					}
					countDownlatch.await();
					
					if (AppConfig.isDebug() ){
						LOG.warn("-- BEGIN replace --");
					}
					bitmap = loadBitmap(newImage);
					if (AppConfig.isDebug() ){
						LOG.warn("-- END replace --");
					}
					return true;
				}
				
				@Override
				public void onResult(boolean result, Exception e)
				{
					// A missing file or failed decode reports false and leaves the old image
					// cached; on success the old path is released before the new entry is stored.
					if (bitmap == null) {
						listener.onLoaded(false);
					} else {
						unload(oldPath);
						pathAndSafeBitmapCache.put(newImage.path, new SafeBitmap(bitmap, newImage.path));
						listener.onLoaded(result);						
						if (AppConfig.isDebug()) {
							MemoryProfileHelper.infoHeapMemoryInfo("CollageImageCacher.replace");	
						}
					}
				}
			}, (SimpleProgressDialog.DialogPositionUpdatable) context);
			
			// The task casts the context to SimpleProgressDialog.DialogPositionUpdatable, so the
			// context given to the constructor must implement it.
			task.executeOnExecutor(ThreadingPolicy.FILE_IO_EXECUTOR);
		}
	}

	/**
	 * 이미지 목록을 새로 load한다.
	 */
	@Override
	public void replaceAll(final List<ImageItem> inputList, final OnLoadListener listener) {

		// MEMO path별로 중복된 이미지를 제거하면서 pathAndRefCountMap의 refCount를 세팅한다.
		HashMap<String, RefCountPair> pathAndRefCountMap = new HashMap<String, RefCountPair>(); 
		// Collapses duplicate paths into one RefCountPair counting uses: for paths [a, b, a] the
		// map holds a→2 and b→1, so each distinct file is decoded at most once.
		for(ImageItem image : inputList) {
			RefCountPair refCount = pathAndRefCountMap.get(image.path);
			if (refCount != null) {
				refCount.refCount += 1;
			}else{
				pathAndRefCountMap.put(image.path, new RefCountPair(image));
			}
		}
		
		//MEMO pathAndRefCountMap을 기반으로 이미 load되어 있는 캐쉬는 그대로 사용(refCount증가)하고
		//없는 데이터만 로드리스트에 올린다. 그리고 새로운 캐쉬는 newCacheMap에 정리해 둔다.
		HashMap<String, ImageItem> needToLoadImageMap = new HashMap<String, ImageItem>();
		HashMap<String, SafeBitmap> newCacheMap = new HashMap<String, SafeBitmap>();
		
		for(RefCountPair pair : pathAndRefCountMap.values()) {
			
			String path = pair.cacheItem.path;
			SafeBitmap safeBitmap = pathAndSafeBitmapCache.get(path);
			if (safeBitmap != null) {
				
				// A cached path is carried over by wrapping the same Bitmap in a new SafeBitmap
				// and removing the old entry from the live map, so the unloadAll in
				// replaceNewCacheAndNotify does not force-release a bitmap the new map still uses.
				SafeBitmap newSafeBitmap = new SafeBitmap(safeBitmap.getBitmap(), path);
				updateRefCount(pair, newSafeBitmap);

				newCacheMap.put(path, newSafeBitmap);

				// 기존의 cache는 모두 지워주는데 refCount를 참조하는 게 아니라 큰 의미는 없다.(후에 loadCache될때 refCount가 0이되면 release되는지에 대한 판단근거가 될수있다.)
				safeBitmap.clear();
				pathAndSafeBitmapCache.remove(path);
				
			} else {
				needToLoadImageMap.put(path, pair.cacheItem);
			}
		}

		if (needToLoadImageMap.isEmpty()) {
			replaceNewCacheAndNotify(listener, newCacheMap);
		} else {
			SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(context, new HandyAsyncCommandEx() {
				
				ArrayList<Pair<String, Bitmap>> pathAndBitmapPairList = new ArrayList<Pair<String, Bitmap>>();
				
				@Override
				public boolean executeExceptionSafely() throws Exception {
					
					countDownlatch = new CountDownLatch(1);
					try
					{
						if (AppConfig.isDebug()) {
							LOG.warn("-- BEGIN replaceAll --");
						}
						
						for (ImageItem image : needToLoadImageMap.values()) {
							Bitmap bitmap = loadBitmap(image);
							if (bitmap != null) {
								pathAndBitmapPairList.add(new Pair<String, Bitmap>(image.path, bitmap));
							}
						}
						
						if (AppConfig.isDebug()) {
							LOG.warn("-- END replaceAll --");
						}
					} finally {
						countDownlatch.countDown();
					}
					return true;
				}
				
				@Override
				public void onResult(boolean result, Exception e) {
					
					// Reports false and keeps the existing cache only when nothing was decoded and
					// nothing carried over; a partial load still swaps in the new map and reports
					// true, with failed paths absent.
					if (pathAndBitmapPairList.isEmpty() && newCacheMap.isEmpty()) {
						//TODO 모든 이미지가 로딩에 실패 했으므로 unload..?
						listener.onLoaded(false);
					} else {
						
						for (Pair<String, Bitmap> pair : pathAndBitmapPairList) {
							String path = pair.first; 
							Bitmap bitmap = pair.second;
							SafeBitmap safeBitmap = new SafeBitmap(bitmap, path);
							
							RefCountPair refCountPair = pathAndRefCountMap.get(path);
							updateRefCount(refCountPair, safeBitmap);
							
							newCacheMap.put(pair.first, safeBitmap);
						}
						
						replaceNewCacheAndNotify(listener, newCacheMap);
					}
				}

			}, (SimpleProgressDialog.DialogPositionUpdatable) context);

			task.executeOnExecutor(ThreadingPolicy.FILE_IO_EXECUTOR);
		}
	}

	/**
	 * Consumes pair.refCount: the first use needs no increase call and each further use adds one.
	 * For refCount 3 it drops to 2, the loop runs twice, and the pair ends at 0, so a second call
	 * on the same pair adds nothing.
	 */
	private void updateRefCount(RefCountPair pair, SafeBitmap newSafeBitmap) {
		pair.refCount--;
		while (pair.refCount > 0) {
			newSafeBitmap.increase();
			pair.refCount--;
		}
	}
	
	/**
	 * The old map now holds only paths that were not carried over, so only those are released
	 * before newCacheMap becomes the live cache.
	 */
	private void replaceNewCacheAndNotify(final OnLoadListener listener,
			HashMap<String, SafeBitmap> newCacheMap) {
		//load가 끝났으므로 기존에 캐쉬된 이미지를 모두 unload한다.
		unloadAll();
		
		pathAndSafeBitmapCache = newCacheMap;
		
		listener.onLoaded(true);
		
		if (AppConfig.isDebug()) {
			MemoryProfileHelper.infoHeapMemoryInfo("CollageImageCacher.replaceNewCacheAndNotify");	
		}
	}

	/**
	 * Returns null when no file exists at the path. Raw images load as-is, others are scaled
	 * against half the device's maximum edit size, and either result is rotated by the item's
	 * orientation.
	 */
	private Bitmap loadBitmap(ImageItem image) {
		File file = new File(image.path);
		if(!file.exists()) {
			return null;
		}
		
		Bitmap bitmap = null;
		if (image.isRawImage) {
			bitmap = BitmapLoader.loadBitmap(image.path);
		}else{
			//다중 로딩시에는 메모리 사용량을 줄이기 위해 최대 편집 사이즈의 1/2값을 사용하도록 한다.
			bitmap = BitmapEx.scaleGracefully(image.path, DeviceStrategy.strategy.getMaxEditSize() / 2, false);
		}
		bitmap = BitmapEx.rotate(bitmap, image.orientation, true);
		return bitmap;
	}

	static class RefCountPair extends BaseModel {
		public CollageImageLoaderWithCache.ImageItem cacheItem;
		public int refCount;
		
		public RefCountPair(ImageItem cacheItem) {
			this.refCount = 1;
			this.cacheItem = cacheItem;
		}
	}
	
}
