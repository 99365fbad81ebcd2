package jp.quatenex.linecamera.android.gallery.enums;

/**
 * What the gallery is opened for: browsing the album, or picking several photos for a collage.
 * Passed in the intent as a Serializable.
 */
public enum GalleryType {
    ALBUM(false),
    COLLAGE(true);

    private final boolean multiSelect;

    GalleryType(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }
}
