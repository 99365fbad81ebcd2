/*
 * Declares the contract for saving photos: taken shots with EXIF data, and edited bitmaps saved
 * asynchronously with a listener. Implementations report saved paths, flags and Uri, and move
 * their state through a Bundle via onSaveState and onRestoreState.
 */
package jp.quatenex.linecamera.android.common.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import jp.quatenex.linecamera.android.common.model.SavedImageInfo;
import jp.quatenex.linecamera.android.shooting.controller.SaveRequest;
import jp.quatenex.linecamera.android.shooting.model.ExifInfo;

/**
 * Saves taken and edited photos, internally and to the gallery.
 */
public interface PhotoBitmapOperator {
    void saveTaken(SaveRequest req, ExifInfo exifInfo);

    SavedImageInfo getLastOriginalSavedImageInfo();

    void saveEditedAsync(Bitmap bitmap, PhotoSaveEventListener listener, ExifInfo exifInfo, boolean ableToSaveImageInExternal);

    boolean isInternalEditSaved();

    boolean isExternalEditSaved();

    String getInternalPhotoPath();

    Uri getSavedUri();

    void setImageCaptureUriFromExternalApp(Uri uri);

    void onRestoreState(Bundle savedState);

    void onSaveState(Bundle outState);
}
