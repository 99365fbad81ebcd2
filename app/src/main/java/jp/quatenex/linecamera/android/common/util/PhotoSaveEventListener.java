package jp.quatenex.linecamera.android.common.util;

import jp.quatenex.linecamera.android.common.exception.SaveException;

/**
 * Told when an edited photo has been saved (exception is null on success).
 */
public interface PhotoSaveEventListener {
    boolean isChanged();

    /** Whether the photo differs from the one the screen was started with. */
    boolean isEdited();

    void onPhotoSaveComplete(SaveException exception, int width, int height);
}
