/*
 * Before a download for an ImageView, frees its bitmap and checks whether the URL already has a
 * cached file. A per-view OnLoadCompletedListener in image_download_listener_tag gets that result;
 * without one, showProgress gets true only when no cached file exists.
 */
package jp.quatenex.common.android.utils.helper;

import android.widget.ImageView;

import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.linecamera.android.R;

public class ImageDownloaderListenerWithFileCache extends ImageDownloaderSimpleListener {
	final ImageFileCacherImpl fileCacher;
	
	public ImageDownloaderListenerWithFileCache(ImageFileCacherImpl fileCacher) {
		this.fileCacher = fileCacher;
	}
	
	@Override
	public void onPreReserved(ImageView iv, String imageUrl) {
		if (iv == null) {
			return;
		}
		ImageCacheHelper.releaseBitmapInImageView(iv);
		
		boolean isFileCacheReady = fileCacher.existsAsFile(imageUrl);
		
		OnLoadCompletedListener listener = (OnLoadCompletedListener)iv.getTag(R.id.image_download_listener_tag);
		if (listener == null) {
			showProgress(iv, !isFileCacheReady);
		} else {
			listener.onPreReserved(isFileCacheReady);
		}
	}
	
	@Override
	public void onBeginOfTask(ImageView iv, String imageUrl) {
		if (iv == null) {
			return;
		}
		// Without a per-view listener, the task start is ignored.
		OnLoadCompletedListener listener = (OnLoadCompletedListener)iv.getTag(R.id.image_download_listener_tag);
		if (listener != null) {
			listener.onBeginOfTask();
		}
	}

}
