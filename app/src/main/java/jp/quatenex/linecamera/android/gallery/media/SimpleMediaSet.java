package jp.quatenex.linecamera.android.gallery.media;

/**
 * One folder (bucket) of the folder list: its id and name, the cover item, and the item counts.
 * ImageFacade fills it in phases: FIRST folder info, SECOND cover, THIRD counts.
 */
public class SimpleMediaSet {

    public enum LoadingPhase {
        FIRST,
        SECOND,
        THIRD
    }

    public long mId;
    public String mName;
    /** Cover item, the first in the sort order; null while none is loaded. */
    public MediaItem mItem;
    /** Images and videos in the folder. */
    public int mCount;
    /** Images only. */
    public int mImageCount;
    public LoadingPhase mLoadingPhase = LoadingPhase.FIRST;

    public MediaItem getItem() {
        return mItem;
    }
}
