package jp.quatenex.linecamera.android.edit.filter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.squareup.otto.Bus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.edit.listener.OnThumbnailListener;

/**
 * Renders the filter list's thumbnails: the photo scaled to the thumbnail size, run through each
 * filter with its current settings. Rendering happens on one background thread; finished
 * thumbnails are put into the image view still showing that filter and reported to the listener.
 */
public class ThumbnailMaker {

	private final Activity owner;
	private final CancelledAware cancelledAware;
	private final FilterHandler filterHandler;
	private final OnThumbnailListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "FilterThumbnailMaker");
			t.setDaemon(true);
			return t;
		}
	});
	private final Map<FilterModel, Bitmap> thumbs = new HashMap<FilterModel, Bitmap>();
	private final Map<ImageView, FilterModel> boundViews = new HashMap<ImageView, FilterModel>();
	private volatile Bitmap source;
	private volatile int generation;

	public ThumbnailMaker(Activity owner, CancelledAware cancelledAware, FilterHandler filterHandler, OnThumbnailListener listener,
			Bus bus) {
		this.owner = owner;
		this.cancelledAware = cancelledAware;
		this.filterHandler = filterHandler;
		this.listener = listener;
	}

	/** The photo the thumbnails are made from; earlier thumbnails are dropped. */
	public synchronized void changeBitmap(Bitmap bitmap) {
		generation++;
		thumbs.clear();
		if (bitmap == null) {
			source = null;
			return;
		}
		int size = owner.getResources().getDimensionPixelSize(R.dimen.thumb_filter_item_width);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Centre square, scaled to the item width.
		int side = Math.min(w, h);
		Bitmap square = Bitmap.createBitmap(bitmap, (w - side) / 2, (h - side) / 2, side, side);
		source = Bitmap.createScaledBitmap(square, Math.max(1, size), Math.max(1, size), true);
	}

	/** The thumbnail of type with its current settings, rendered now if not yet made. */
	public Bitmap getFilteredThumbnail(FilterModel type) {
		synchronized (this) {
			Bitmap cached = thumbs.get(type);
			if (cached != null) {
				return cached;
			}
		}
		return render(type, generation);
	}

	/** Shows type's thumbnail in iv: at once if made, else the preset picture until it is made. */
	public void loadThumbnail(final ImageView iv, final FilterModel type) {
		Bitmap cached;
		synchronized (this) {
			cached = thumbs.get(type);
			boundViews.put(iv, type);
		}
		if (cached != null) {
			iv.setImageBitmap(cached);
			return;
		}
		iv.setImageResource(type.getThumbDrawableRes());
		schedule(type);
	}

	/** type's settings changed: its thumbnail is made again. */
	public void notifyUpdated(FilterModel type) {
		synchronized (this) {
			thumbs.remove(type);
		}
		schedule(type);
	}

	/** Makes every thumbnail again, from the first visible row's filter on. */
	public void updateThumbnail(int firstVisibleItem) {
		FilterModel[] all = FilterModel.values();
		int start = Math.max(0, Math.min(firstVisibleItem, all.length - 1));
		for (int i = 0; i < all.length; i++) {
			schedule(all[(start + i) % all.length]);
		}
	}

	public synchronized void release() {
		generation++;
		executor.shutdownNow();
		thumbs.clear();
		boundViews.clear();
		source = null;
	}

	private void schedule(final FilterModel type) {
		final int gen = generation;
		if (executor.isShutdown() || source == null) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap thumb = render(type, gen);
				if (thumb == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (ThumbnailMaker.this) {
							for (Map.Entry<ImageView, FilterModel> e : boundViews.entrySet()) {
								if (e.getValue() == type) {
									e.getKey().setImageBitmap(thumb);
								}
							}
						}
						listener.onThumbnailCompleted(type);
					}
				});
			}
		});
	}

	private Bitmap render(FilterModel type, int gen) {
		Bitmap src = source;
		if (src == null || cancelledAware.cancelled()) {
			return null;
		}
		FilterTypeHolder holder = filterHandler.getFilterTypeHolder(type);
		Bitmap thumb = src;
		if (holder != null) {
			thumb = filterHandler.getHandyFilter().doFilterWithHolder(src, new FilterTypeHolder(holder), filterHandler.getFx2Model());
		}
		synchronized (this) {
			if (gen != generation || thumb == null) {
				return null;
			}
			thumbs.put(type, thumb);
		}
		return thumb;
	}
}
