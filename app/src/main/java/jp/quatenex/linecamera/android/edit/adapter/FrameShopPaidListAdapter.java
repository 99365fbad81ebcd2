package jp.quatenex.linecamera.android.edit.adapter;

import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.linecamera.android.activity.FrameShopListActivity;
import jp.quatenex.linecamera.android.activity.param.FrameShopListParam;

/**
 * The list of the frame shop's PAID tab: its sections as the other tabs list them, unbought ones
 * with their download row, which opens the detail page where they are bought.
 */
public class FrameShopPaidListAdapter extends FrameShopListAdapter {

	public FrameShopPaidListAdapter(FrameShopListActivity owner, FrameShopListParam categoryModel, ImageDownloader remoteImageDownloader) {
		super(owner, categoryModel, remoteImageDownloader);
	}
}
