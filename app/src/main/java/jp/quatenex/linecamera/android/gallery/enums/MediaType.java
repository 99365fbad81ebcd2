package jp.quatenex.linecamera.android.gallery.enums;

/**
 * Kind of a gallery item. UNDEFINE is resolved from the MIME type by MediaItem.getMediaType().
 * MediaItem parcels the ordinal, so the order is fixed.
 */
public enum MediaType {
    UNDEFINE,
    IMAGE,
    VIDEO
}
