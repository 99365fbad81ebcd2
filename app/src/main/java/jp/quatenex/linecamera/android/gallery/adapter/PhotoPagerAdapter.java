package jp.quatenex.linecamera.android.gallery.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.interfaces.IFragmentSwipableContainer;
import android.support.v4.view.PagerAdapter;

import jp.quatenex.linecamera.android.gallery.enums.GalleryType;
import jp.quatenex.linecamera.android.gallery.fragment.ImageEndFragment;
import jp.quatenex.linecamera.android.gallery.fragment.VideoEndFragment;
import jp.quatenex.linecamera.android.gallery.media.MediaItem;
import jp.quatenex.linecamera.android.gallery.media.MediaSet;

/**
 * Pages of the photo pager: a VideoEndFragment for a video, an ImageEndFragment otherwise. The
 * pages are children of the container fragment, find it as their parent, and read what they show
 * from it by position.
 */
public class PhotoPagerAdapter extends FragmentStatePagerAdapter {

    private MediaSet mediaSet;

    public PhotoPagerAdapter(FragmentManager fm, MediaSet mediaSet, IFragmentSwipableContainer container, GalleryType galleryType) {
        super(fm);
        // The pages reach the container as their parent fragment (which outlives a
        // recreation), and the gallery type does not change what a page shows.
        this.mediaSet = mediaSet;
    }

    @Override
    public Fragment getItem(int position) {
        MediaItem item = mediaSet.getItem(position);
        if (item != null && item.isVideo()) {
            return VideoEndFragment.newInstance(position);
        }
        return ImageEndFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return mediaSet.size();
    }

    /** Every page is rebuilt after setItems, as a position may now hold another item. */
    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    public void setItems(MediaSet mediaSet) {
        this.mediaSet = mediaSet;
        notifyDataSetChanged();
    }
}
