package jp.quatenex.linecamera.android.edit.adapter;

import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.linecamera.android.activity.StampShopListActivity;
import jp.quatenex.linecamera.android.activity.param.StampShopListParam;

/**
 * The list of the stamp shop's PAID tab: its sections as the other tabs list them, unbought ones
 * with their download row, which opens the detail page where they are bought.
 */
public class StampShopPaidListAdapter extends StampShopListAdapter {

	public StampShopPaidListAdapter(StampShopListActivity owner, StampShopListParam categoryModel, ImageDownloader remoteImageDownloader) {
		super(owner, categoryModel, remoteImageDownloader);
	}
}
