package jp.quatenex.linecamera.android.gallery;

import android.content.Context;

/**
 * Holds the application context for the gallery's helpers (LocaleUtils, PluralUtil).
 * CameraApplication calls init at start.
 */
public class GalleryInitializer {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getAppContext() {
        return appContext;
    }
}
