package jp.quatenex.linecamera.android.gallery.enums;

/**
 * Where the gallery starts: nowhere in particular, at the end of the list (the newest photo), or
 * at the photo just saved. Passed in the intent as a Serializable.
 */
public enum StartMode {
    NONE,
    END,
    SAVED
}
