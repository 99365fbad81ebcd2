/*
 * Manages reference-counted SafeBitmap images in ImageViews, keeping each view's current
 * SafeBitmap in its safe_bitmap_tag. Setting a bitmap first releases what the view held, and the
 * release paths for a set, an array, a view tree or a view with a pending download all end in
 * releaseExistingSafeBitmapInImageView, which calls release and clears the tag.
 */
package jp.quatenex.common.android.utils.helper;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Iterator;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;

public abstract class ImageCacheHelper {
	static BeanContainer container = BeanContainerImpl.instance();
	static final int RELEASE_DELAY = 100;
	
	public static void releaseBitmapWithDelay(Runnable runnable) {
		// The no-argument Handler binds to the calling thread's Looper, so this must run on a
		// thread that has one; the runnable runs there after 100 ms.
		Handler handler = new Handler();
		handler.postDelayed(runnable, RELEASE_DELAY);
	}

	/**
	 * Release image bitmap in HashSet Can be used in ViewPagerAdapter which
	 * holds reference of image
	 * 
	 */
	public static void releaseBitmapInHashSet(HashSet<? extends ImageView> set) {
		if (ImageLogger.canDebug()) {
			ImageLogger.debug(String.format("releaseBitmapInHashSet size : %d", set.size()));
		}
		for (Iterator<? extends ImageView> iterator = set.iterator(); iterator.hasNext();) {
			ImageView iv = iterator.next();
			releaseBitmapInImageView(iv);
		}
		// The set is emptied after every view is released; a null set is not allowed.
		set.clear();
	}

	/**
	 * Release image bitmap in ImageView array Can be used in ViewPagerAdapter
	 * which holds reference of image
	 * 
	 */
	public static void releaseBitmapInArray(ImageView[] array) {
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				ImageView iv = array[i];
				releaseBitmapInImageView(iv);
			}
		}
	}

	public static void setSafeBtimapInImageView(SafeBitmap safeBitmap, ImageView iv) {
		if (iv != null) {
			// The old bitmap is released before the new one's count is raised, and the view then
			// keeps the new one in its tag until released.
			releaseBitmapInImageView(iv);
			safeBitmap.increase();

			setSafeBitmap(safeBitmap, iv);
		}
	}

	private static void setSafeBitmap(SafeBitmap safeBitmap, ImageView iv) {
		Bitmap bitmap = safeBitmap.getBitmap();
		if (bitmap != null) {
		    // The density is set to the default density so the view scales the bitmap by it; a
		    // null bitmap still clears the image and stores the SafeBitmap tag.
		    bitmap.setDensity(GraphicUtils.getDefaultDensityDpi());
		}
		iv.setImageBitmap(bitmap);
		iv.setTag(R.id.safe_bitmap_tag, safeBitmap);
	}

	/**
	 * Same steps as setSafeBtimapInImageView without calling increase on safeBitmap.
	 */
	public static void setSafeBtimapInImageViewWithoutReferenceCounting(SafeBitmap safeBitmap, ImageView iv) {
		if (iv != null) {
			releaseBitmapInImageView(iv);

			setSafeBitmap(safeBitmap, iv);
		}
	}

	public static void releaseBitmapInImageView(ImageView iv) {
		releaseExistingSafeBitmapInImageView(iv);
	}

	public static void releaseImageView(ImageView iv) {
		if (iv != null) {
			// Clears both tags and the image without calling release on the SafeBitmap.
			iv.setTag(R.id.image_filter_tag, null);
			iv.setTag(R.id.safe_bitmap_tag, null);
			iv.setImageBitmap(null);
		}
	}

	/**
	 * @param iv
	 *            release bitmap
	 * @return true - ivTag has existing safeBitmap / false - not exist
	 *         safeBitmap
	 */
	public static boolean releaseExistingSafeBitmapInImageView(ImageView iv) {
		boolean released = false;
		if (iv == null) {
			return released;
		}

		SafeBitmap safeBitmap = (SafeBitmap) iv.getTag(R.id.safe_bitmap_tag);
		if (safeBitmap != null) {
			safeBitmap.release();
			iv.setTag(R.id.safe_bitmap_tag, null);
			released = true;
		}
		return released;
	}


	public static void releaseSafeBitmapWithTraversal(View view) {
		// Walks the tree depth-first; views that are neither ImageView nor ViewGroup are ignored.
		if (view instanceof ImageView) {
			releaseBitmapInImageView((ImageView) view);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			int count = group.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = group.getChildAt(i);
				releaseSafeBitmapWithTraversal(child);
			}
		}
	}

	public static void cancelAndReleaseInImageView(ImageDownloader imageDownloader, ImageView view) {
		// Cancels the view's download before releasing its bitmap.
		imageDownloader.cancelDownload(view);
		releaseBitmapInImageView(view);
	}
}
