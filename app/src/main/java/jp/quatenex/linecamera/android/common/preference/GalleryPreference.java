/*
 * Stores the gallery sort type and a four-key GalleryPosition in the private gallerySettings file.
 * Each call builds a new HandyPreference from the static context, so nothing is cached and every
 * read goes to SharedPreferences. The sort type is saved by enum name and matched back by a scan.
 * A position is written with one editor and a single commit.
 */
package jp.quatenex.linecamera.android.common.preference;

import android.content.Context;

import jp.quatenex.linecamera.android.gallery.enums.SortType;
import jp.quatenex.linecamera.android.gallery.model.GalleryPosition;

/**
 * The gallery's sort order and the place (folder, list, photo) it was left at.
 * setContext must be called before first use.
 */
public class GalleryPreference {
    static final String PREFERENCE_FILE_NAME = "gallerySettings";
    static final String PREF_KEY_SORT_TYPE = "sortType";

    static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    static HandyPreference pref() {
        return new HandyPreference(context, PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static SortType getSortType() {
        // A missing key, or a stored name that matches no SortType, falls through to ADDED.
        String name = pref().getString(PREF_KEY_SORT_TYPE, null);
        if (name != null) {
            for (SortType type : SortType.values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return SortType.ADDED;
    }

    public static void setSortType(SortType sortType) {
        pref().putString(PREF_KEY_SORT_TYPE, sortType.name());
    }

    public static GalleryPosition getGalleryPosition() {
        HandyPreference pref = pref();
        GalleryPosition position = new GalleryPosition();
        // A missing key reads as FOLDER, but valueOf throws IllegalArgumentException if the stored
        // text names no Depth.
        String depth = pref.getString(GalleryPosition.KEY_DEPTH, GalleryPosition.Depth.FOLDER.name());
        position.setDepth(GalleryPosition.Depth.valueOf(depth));
        // Long values go through preparePreference because HandyPreference has no long getter.
        // Missing ids read as 0.
        position.setBucketId(pref.preparePreference().getLong(GalleryPosition.KEY_BUCKET_ID, 0));
        position.setBucketName(pref.getString(GalleryPosition.KEY_BUCKET_NAME, null));
        position.setPhotoId(pref.preparePreference().getLong(GalleryPosition.KEY_PHOTO_ID, 0));
        return position;
    }

    public static void setGalleryPosition(GalleryPosition position) {
        // All four keys share one editor and one commit, so a reader in this process never sees
        // the depth of one position with the ids of another.
        pref().preparePreference().edit()
                .putString(GalleryPosition.KEY_DEPTH, position.getDepth().name())
                .putLong(GalleryPosition.KEY_BUCKET_ID, position.getBucketId())
                .putString(GalleryPosition.KEY_BUCKET_NAME, position.getBucketName())
                .putLong(GalleryPosition.KEY_PHOTO_ID, position.getPhotoId())
                .commit();
    }

    /** Back to the folder list. */
    public static void resetPosition() {
        setGalleryPosition(new GalleryPosition());
    }
}
