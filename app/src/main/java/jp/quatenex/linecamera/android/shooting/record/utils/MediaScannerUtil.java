/*
 * Publishes a saved image, GIF or video file to the device media library. updateMediaScanner first
 * inserts a MediaStore row through registerToContentResolver. It then broadcasts a new-picture or
 * new-video intent carrying the inserted content URI, and finally a scan request for the file
 * path. It returns the inserted URI. refreshMediaStore rescans one path so later changes to the
 * file reach the store.
 */
package jp.quatenex.linecamera.android.shooting.record.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;

public class MediaScannerUtil {

    /**
     * Actions broadcast with the inserted content URI so listeners learn of a new picture or
     * video.
     */
    private static final String ACTION_NEW_PICTURE = "android.hardware.action.NEW_PICTURE";
    private static final String ACTION_NEW_VIDEO = "android.hardware.action.NEW_VIDEO";

    public static final String MIME_IMAGE = "image/jpeg";
    /**
     * Matching is by exact string, so callers must pass this constant for video. "video/mp4" would
     * still go to the video table, but with no DURATION and no NEW_VIDEO broadcast.
     */
    public static final String MIME_VIDEO = "video/*";
    public static final String MIME_GIF = "image/gif";

    /**
     * loc may be null; duration is stored only when mimeType is MIME_VIDEO.
     */
    public static Uri updateMediaScanner(Context context, File f, String mimeType, Location loc, long duration) {
        Uri uri = registerToContentResolver(context, f, mimeType, loc, duration);
        if (MIME_IMAGE.equals(mimeType) || MIME_GIF.equals(mimeType)) {
            context.sendBroadcast(new Intent(ACTION_NEW_PICTURE, uri));
        } else if (MIME_VIDEO.equals(mimeType)) {
            context.sendBroadcast(new Intent(ACTION_NEW_VIDEO, uri));
        }

        // Sent for every type, using a file URI of the path rather than the content URI.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
        return uri;
    }

    /**
     * Title is the bare file name and DATA the absolute path; the date taken is the time of
     * insertion, not of capture. mimeType must be non-null because equals is called on it.
     */
    private static Uri registerToContentResolver(Context context, File f, String mimeType, Location loc, long duration) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.TITLE, f.getName());
        values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());

        if (loc != null) {
            values.put(MediaStore.Video.Media.LATITUDE, loc.getLatitude());
            values.put(MediaStore.Video.Media.LONGITUDE, loc.getLongitude());
        }

        if (mimeType.equals(MIME_VIDEO)) {
            values.put(MediaStore.Video.Media.DURATION, duration);
        }

        // Image and GIF types go to the Images table; any other type goes to the Video table.
        Uri uri = MIME_IMAGE.equals(mimeType) || MIME_GIF.equals(mimeType) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        return context.getContentResolver().insert(uri, values);
    }

    /**
    * 파일 변경 사항이 MediaStore에 반영되도록 해당 파일을 다시 스캔한다.
    * API 14 이상에서는 MediaScannerConnection을, 그 미만에서는 MEDIA_MOUNTED 브로드캐스트를 사용한다.
    * 
    * @param context
    * @param deleteFile
    */
    public static void refreshMediaStore(Context context, File deleteFile) {
        if (Build.VERSION.SDK_INT >= 14) {
            // The completion callback does nothing, so the method returns without waiting for the
            // asynchronous scan.
            MediaScannerConnection.scanFile(context, new String[] {deleteFile.toString()},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        /**
                         * The callback method to be invoked when the scan is completed.
                         * 
                         * @param path
                         *            the path of the newly scanned file
                         * @param uri
                         *            the content URI of the newly scanned file
                         */
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // Do Nothing
                        }
                    });
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(deleteFile)));
        }
    }
}
