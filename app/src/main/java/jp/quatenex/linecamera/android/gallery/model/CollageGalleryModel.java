/*
 * Keeps the collage picker's selection as two media sets, a main selection and a preview
 * selection, in one lazily created shared instance. Items are added to and removed from each set
 * separately; counts and folder lookups read the main set, and the total count and the merged set
 * cover both. Both sets can be written to and read back from a Bundle under the two keys.
 */
package jp.quatenex.linecamera.android.gallery.model;

import android.os.Bundle;

import jp.quatenex.linecamera.android.gallery.media.MediaItem;
import jp.quatenex.linecamera.android.gallery.media.MediaSet;

public class CollageGalleryModel {

    public static final String KEY_MEDIASET = "collage.const.mediaSet";
    public static final String KEY_PREVIEW_MEDIASET = "collage.const.previewMediaSet";


    private static CollageGalleryModel INSTANCE;


    private MediaSet mediaSet = new MediaSet();
    private MediaSet previewMediaSet = new MediaSet();


    public static CollageGalleryModel getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CollageGalleryModel();
        }
        return INSTANCE;
    }

    private CollageGalleryModel() {

    }

    public void clear() {
        this.mediaSet.clear();
        this.previewMediaSet.clear();
    }

    /**
     * Returns a new set holding the preview items first and then the main items; neither stored
     * set is changed.
     */
    public MediaSet getAllMediaSet() {
        MediaSet data = new MediaSet();
        data.addAllItem(this.previewMediaSet.getItems());
        data.addAllItem(this.mediaSet.getItems());
        return data;
    }

    /**
     * Counts only main-set items in the given bucket, so preview items never count toward a
     * folder; returns 0 when none match.
     */
    public int getSelectedItemCountForFolder(long bucketId) {
        int selectCount = 0;
        for (MediaItem item : mediaSet.getItems()) {
            if (item.mBucketId == bucketId) {
                selectCount++;
            }
        }
        return selectCount;
    }

    /**
     * Size of the main set alone, unlike selectedCount, which adds the preview set.
     */
    public int getCurrentCount() {
        return this.mediaSet.size();
    }

    public int selectedCount() {
        return this.mediaSet.size() + this.previewMediaSet.size();
    }

    public void addItem(MediaItem item) {
        this.mediaSet.addItem(item);
    }

    public void removeItem(MediaItem item) {
        this.mediaSet.removeItem(item);
    }
    public void addToPrev(MediaItem item) {
        this.previewMediaSet.addItem(item);
    }

    public void removeFromPrev(MediaItem item) {
        this.previewMediaSet.removeItem(item);
    }

    public boolean lookupContainsItem(MediaItem item) {
        return this.mediaSet.lookupContainsItem(item);
    }

    public void save(Bundle outState) {
        outState.putParcelable(KEY_MEDIASET , mediaSet);
        outState.putParcelable(KEY_PREVIEW_MEDIASET , previewMediaSet);
    }

    /**
     * Expects a bundle filled by save, because each field is replaced by whatever is stored under
     * its key.
     */
    public void restore(Bundle savedInstanceState) {
        mediaSet = savedInstanceState.getParcelable(KEY_MEDIASET);
        previewMediaSet = savedInstanceState.getParcelable(KEY_PREVIEW_MEDIASET);
    }



}
