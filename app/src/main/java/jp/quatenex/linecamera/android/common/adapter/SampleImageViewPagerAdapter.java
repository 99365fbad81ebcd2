/*
 * Turns a list of image infos into ImageView pages for a ViewPager. Each page gets its position as
 * a tag. onScrollStateIdle uses that tag to find the page the pager rests on and load its full
 * image there. Thumbnails load as soon as a page is made. destroyItem stops the downloads of a
 * dropped page and frees its bitmap.
 */
package jp.quatenex.linecamera.android.common.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.linecamera.android.activity.SampleImageActivity;
import jp.quatenex.linecamera.android.edit.util.EditImageDownloader;

/**
 * The pages of the sample image screen: each page shows its image's thumbnail at once and its
 * original once paging has come to rest on it (the page shown first at once). A tap on a page goes
 * to the click listener.
 */
public class SampleImageViewPagerAdapter extends PagerAdapter {

	private final Activity activity;
	private final ViewPager viewPager;
	private final List<SampleImageActivity.ImageInfo> imageInfos;
	private final View.OnClickListener onClickListener;
	/**
	 * A single downloader serves every page, so it also cancels downloads page by page.
	 */
	private final ImageDownloader imageDownloader = EditImageDownloader.getDownloader("noResourceBigImageDownloader");

	public SampleImageViewPagerAdapter(Activity activity, ViewPager viewPager,
			ArrayList<SampleImageActivity.ImageInfo> imageInfos, View.OnClickListener onClickListener) {
		this.activity = activity;
		this.viewPager = viewPager;
		this.imageInfos = imageInfos;
		this.onClickListener = onClickListener;
	}

	@Override
	public int getCount() {
		// A null list gives zero pages.
		return imageInfos == null ? 0 : imageInfos.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(activity);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnClickListener(onClickListener);
		// Tagging the view with its position lets onScrollStateIdle find it with findViewWithTag.
		imageView.setTag(Integer.valueOf(position));
		container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		imageDownloader.download(imageInfos.get(position).thumbUrl, imageView);
		// At first only the current page loads its original. For example, opening on page 3 builds
		// pages 2, 3 and 4, and only page 3 gets its original.
		if (position == viewPager.getCurrentItem()) {
			imageDownloader.download(imageInfos.get(position).origUrl, imageView);
		}
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ImageView imageView = (ImageView) object;
		// Stops any download still pending for the view before its bitmap is freed and the view is
		// removed.
		imageDownloader.cancelDownload(imageView);
		ImageCacheHelper.releaseBitmapInImageView(imageView);
		container.removeView(imageView);
	}

	/** Loads the original of the page now shown. */
	public void onScrollStateIdle() {
		// A neighbour page keeps its thumbnail until paging comes to rest on it.
		int position = viewPager.getCurrentItem();
		View page = viewPager.findViewWithTag(Integer.valueOf(position));
		// The current page may not have been built yet, in which case the lookup finds nothing.
		// The position check handles an empty list, where getCurrentItem still returns 0.
		if (page instanceof ImageView && position < getCount()) {
			imageDownloader.download(imageInfos.get(position).origUrl, (ImageView) page);
		}
	}
}
