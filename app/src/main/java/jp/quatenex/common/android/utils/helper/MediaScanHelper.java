package jp.quatenex.common.android.utils.helper;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Tells the media store about a saved file so that galleries see it.
 */
public class MediaScanHelper {

    private final Context context;

    public MediaScanHelper(Context context) {
        this.context = context;
    }

    public void scan(String path) {
        MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
    }
}
