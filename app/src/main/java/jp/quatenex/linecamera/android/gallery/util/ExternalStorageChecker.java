package jp.quatenex.linecamera.android.gallery.util;

import jp.quatenex.linecamera.android.gallery.GalleryInitializer;

/**
 * The gallery's storage checker: the common one, bound to the app context.
 */
public class ExternalStorageChecker extends jp.quatenex.linecamera.android.common.util.ExternalStorageChecker {

    public ExternalStorageChecker() {
        super(GalleryInitializer.getAppContext());
    }
}
