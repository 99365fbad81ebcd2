/*
 * Runnable that puts a finished filter bitmap into a thumbnail ImageView. It first checks that its
 * owner has not been cancelled and that the view is still linked to this linkId, so a view that
 * has been reused elsewhere keeps its current image. The bitmap is released in every case. The
 * callback runs only when the owner was not cancelled.
 */
package jp.quatenex.linecamera.android.edit.filter;

import android.widget.ImageView;

import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.MemoryProfileHelper;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.linecamera.android.R;

public class FilterResultUpdater implements Runnable {
	
	private final CancelledAware owner;
	final ImageView iv;
	final SafeBitmap safeBitmap;
	final int linkId;
	private final Runnable callback;
	
	public FilterResultUpdater(CancelledAware owner, SafeBitmap safeBimtap, ImageView iv, int linkId, Runnable callback) {
		this.owner = owner;
		this.safeBitmap = safeBimtap;
		this.iv = iv;
		this.linkId = linkId;
		this.callback = callback;
 	}

	@Override
	public void run() {
		try {
			if (owner.cancelled()) {
				// The finally block still releases the bitmap here, but the callback below is
				// skipped.
				return;
			}
			
			if(ImageLogger.canInfo()) {
				ImageLogger.info(String.format("FilterResultUpdater (%s, %d, %s)", safeBitmap, linkId, iv.getTag(R.id.image_filter_tag)));
			}
			
			if (FilterHelper.isImageViewLinkedWithLinkId(iv, linkId)) {
				ImageCacheHelper.setSafeBtimapInImageView(safeBitmap, iv);
			}
		} finally {
			// Runs after the image is set, whether or not the view still matched.
			safeBitmap.release();
		}
		
		MemoryProfileHelper.infoHeapMemoryInfo("FilterResultUpdater " + safeBitmap);
		if (callback != null) callback.run();
	}
}
