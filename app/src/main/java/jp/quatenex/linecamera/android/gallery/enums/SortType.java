package jp.quatenex.linecamera.android.gallery.enums;

/**
 * Order of the photo grid: by the date added to the media store, by the date taken, or none
 * (no date headers). Stored by name in GalleryPreference.
 */
public enum SortType {
    ADDED,
    TAKEN,
    NONE
}
