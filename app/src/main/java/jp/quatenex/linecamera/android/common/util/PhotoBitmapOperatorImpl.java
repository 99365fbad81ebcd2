/*
 * Saves camera shots and edited photos. saveTaken writes a shot straight to the chosen external
 * storage and has it media-scanned. saveEditedAsync runs on the save I/O executor. It writes the
 * edited bitmap as a JPEG temp file in internal storage and, if setImageCaptureUriFromExternalApp
 * was called first, copies that file to the caller's Uri. isAvailableSaveExternal then decides
 * whether a second task copies the temp file to external storage. The flags and savedInfo pass
 * results between these tasks and the getters, and onSaveState/onRestoreState keep the
 * internal-save flag and savedInfo across recreation.
 */
package jp.quatenex.linecamera.android.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.MediaScanHelper;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.common.jpegturbo.JpegTurbo;
import jp.quatenex.linecamera.android.common.exception.SaveException;
import jp.quatenex.linecamera.android.common.helper.CameraImageCaptureHelper;
import jp.quatenex.linecamera.android.common.model.SavedImageInfo;
import jp.quatenex.linecamera.android.common.preference.SavePreference;
import jp.quatenex.linecamera.android.common.preference.SavePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.shooting.controller.SaveRequest;
import jp.quatenex.linecamera.android.shooting.model.ExifInfo;

public class PhotoBitmapOperatorImpl implements PhotoBitmapOperator {
    protected static final LogObject LOG = new LogObject("njapp");

    /**
     * Base name of the internal temp JPEG. getFileNameByExternalRequest adds "_external" when
     * isExternalRequest is set, so the two modes write separate files.
     */
    private static final String TEMP_COMBINED_PHOTO_FILENAME = "tmp_combined_photo";

    private static final String KEY_INTERNAL_DECO_SAVED = "internalEditSaved";

    private static final String KEY_SAVED_INFO = "savedInfo";

    private Context context;

    private MediaScanHelper mediaScanHelper;

    /**
     * Set to true once the temp file is written. While it is true and the listener reports no
     * change, the next saveEditedAsync skips rewriting the file.
     */
    private boolean internalEditSaved;
    
    /**
     * Reset to false at the start of every saveEditedAsync call, then set to the result of the
     * external copy task.
     */
    private boolean externalEditSaved;
    
    /**
     * Latches true after the first successful external copy and is never cleared afterwards.
     */
    private boolean externalEditSavedOnce;

    private SavedImageInfo lastOriginalSavedImageInfo;

    /**
     * Holds the path and Uri of the latest external copy. It starts as an empty PathInfo, and
     * getSavedUri reads its uri.
     */
    private PathInfo savedInfo = new PathInfo();

    private SavePreference savePreference;

    private boolean isExternalRequest;

    private Uri imgCaptureUriFromExternalApp;

    public PhotoBitmapOperatorImpl(Context context, boolean isExternalRequest) {
        this(context, isExternalRequest, null);
    }

    public PhotoBitmapOperatorImpl(Context context, boolean isExternalRequest, Bundle savedState) {
        this.context = context;
        this.mediaScanHelper = new MediaScanHelper(context.getApplicationContext());
        this.savePreference = SavePreferenceAsyncImpl.instance();
        this.isExternalRequest = isExternalRequest;
        // Restoring runs last so that saved flags override the defaults. A null bundle leaves the
        // defaults in place.
        onRestoreState(savedState);
    }

    private String getCombineFileName() {
        return getFileNameByExternalRequest(TEMP_COMBINED_PHOTO_FILENAME);
    }

    private String getFileNameByExternalRequest(String fileName) {
        return isExternalRequest ? fileName + "_external" : fileName;
    }

    @Override
    public void saveTaken(SaveRequest req, ExifInfo exifInfo) {
        // The storage location is checked before anything is written. A blank path aborts with
        // CANNOT_FOUND_STORAGE.
        SavePreference.SaveLocationType locationType = savePreference.getSaveLocationType();
        String storagePath = StoragePathUtil.getStoragePath(locationType);
        if (StringUtils.isBlank(storagePath)) {
            throw new SaveException(SaveException.Type.CANNOT_FOUND_STORAGE);
        }

        // The pair's first element is given to the media scanner as a path, and the second is
        // stored as the Uri. Saver exceptions reach the caller synchronously.
        Pair<String, Uri> result = CameraBitmapSaver.saveImageToExternal(context, req, SavePreference.PhotoType.ORIGINAL, exifInfo);
        lastOriginalSavedImageInfo = new SavedImageInfo(result.second, result.first, exifInfo.getOrientation(),
                req.filteredBitmap);

        mediaScanHelper.scan(result.first);
    }

    @Override
    public SavedImageInfo getLastOriginalSavedImageInfo() {
        return lastOriginalSavedImageInfo;
    }

    private void saveToExteranlAppPath() {
        try {
            // Copies the finished temp file to the file path of the external app's Uri. Any
            // failure falls back to decoding and re-encoding that file.
            CameraImageCaptureHelper.copyImgeFileToExternalAppFolder(getInternalPhotoPath(),
                    imgCaptureUriFromExternalApp.getPath());
        } catch (Exception e) {
            saveDirectly();
        }
    }

    /**
     * A failed re-encode throws, so the save task reports it instead of success.
     */
    private void saveDirectly() {
        // Decodes the internal temp file. When no bitmap comes back, nothing is written and no
        // error is raised.
        SafeBitmap safeBitmap = loadDecoratedPhoto();
        Bitmap bitmap = safeBitmap.getBitmap();
        if (bitmap != null) {
            try {
                String outPath = imgCaptureUriFromExternalApp.getPath();
                // Encodes at JPEG quality 100. The SaveException thrown here is caught below and
                // wrapped again, and finally always releases the bitmap.
                if (!JpegTurbo.compressSafely(bitmap, 100, outPath)) {
                    throw new SaveException(SaveException.Type.JPEG_BUILD_FAIL);
                }
            } catch (Exception e) {
                throw new SaveException(e);
            } finally {
                safeBitmap.release();
            }
        }
    }

    @Override
    public void saveEditedAsync(final Bitmap bitmap, final PhotoSaveEventListener listener, final ExifInfo exifInfo, final boolean ableToSaveImageInExternal) {
        // The size defaults to 0×0 for a null bitmap and is captured in finals for the callbacks
        // that report it to the listener.
        int w = 0;
        int h = 0;
        if (bitmap != null) {
            w = bitmap.getWidth();
            h = bitmap.getHeight();
        }
        final int width = w;
        final int height = h;
        externalEditSaved = false;
        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() {
                // The external-app copy sits inside this branch, so an unchanged, already-saved
                // edit is neither rewritten nor copied again.
                if (!internalEditSaved || listener.isChanged()) {
                    CameraBitmapSaver.saveBitmapToInternal(context, bitmap, getCombineFileName(),
                            Bitmap.CompressFormat.JPEG, SavePreference.PhotoType.DECORATED, exifInfo);

                    internalEditSaved = true;

                    if (imgCaptureUriFromExternalApp != null) {
                        saveToExteranlAppPath();
                    }
                }

                return true;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                // isAvailableSaveExternal treats a non-null exception from the build as a failed
                // internal save.
                SaveException s = SaveException.build(result, e);

                // When the checks pass, completion is reported later by the second task. Otherwise
                // isAvailableSaveExternal has already reported it.
                if (isAvailableSaveExternal(listener, width, height, s, ableToSaveImageInExternal)) {
                    saveEditedPhotoToExternal(listener, width, height);
                }
            }
        });

        task.executeOnExecutor(ThreadingPolicy.SAVE_IO_EXECUTOR);
    }

    /**
     * Returns true only when there is no error, external saving is allowed, the listener reports a
     * change and the storage path is not blank. Every false branch calls onPhotoSaveComplete once,
     * so the listener gets one completion per save. For example, an unchanged edit completes here
     * with a null exception and no external copy.
     */
    private boolean isAvailableSaveExternal(PhotoSaveEventListener listener, final int width, final int height, SaveException s, boolean ableToSaveImageInExternal) {
        boolean result = false;
        if (s != null) {
            listener.onPhotoSaveComplete(s, width, height);
        } else if (!ableToSaveImageInExternal) {
            listener.onPhotoSaveComplete(s, width, height);
        } else if (!listener.isChanged()) {
            listener.onPhotoSaveComplete(s, width, height);
        } else {
            SavePreference.SaveLocationType locationType = savePreference.getSaveLocationType();
            String storagePath = StoragePathUtil.getStoragePath(locationType);
            if (StringUtils.isBlank(storagePath)) {
                listener.onPhotoSaveComplete(s, width, height);
            } else {
                result = true;
            }
        }
        return result;
    }

    private void saveEditedPhotoToExternal(final PhotoSaveEventListener listener, final int width, final int height) {
        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() {
                // Copies the temp file to external storage under a "deco" name with the JPEG
                // extension, then replaces savedInfo with the result.
                savedInfo = CameraBitmapSaver.copyInternalBitmapToExternal(context, getInternalPhotoPath(), "deco" + CameraBitmapSaver.getFilenameExtension(Bitmap.CompressFormat.JPEG));

                // An empty destination path is reported as STORAGE_MAX.
                if (StringUtils.isEmpty(savedInfo.path)) {
                    throw new SaveException(SaveException.Type.STORAGE_MAX);
                }

                mediaScanHelper.scan(savedInfo.path);

                return true;
            }
            @Override
            public void onResult(boolean result, Exception e) {
                if (!externalEditSavedOnce) {
                    externalEditSavedOnce = result;
                }
                externalEditSaved = result;
                listener.onPhotoSaveComplete(SaveException.build(result, e), width, height);
            }
        });

        task.executeOnExecutor(ThreadingPolicy.SAVE_IO_EXECUTOR);
    }

    @Override
    public boolean isInternalEditSaved() {
        return internalEditSaved;
    }
    
    @Override
    public boolean isExternalEditSaved() {
        return externalEditSaved;
    }

    @Override
    public String getInternalPhotoPath() {
        // For example, an external request yields the internal files directory followed by
        // "/tmp_combined_photo_external".
        return PlatformUtils.getInternalFilesDir().getAbsolutePath() + "/" + getCombineFileName();
    }

    @Override
    public Uri getSavedUri() {
        return savedInfo.uri;
    }

    private SafeBitmap loadDecoratedPhoto() {
        return CameraBitmapDecoder.decodeFile(getInternalPhotoPath(), "PhotoBitmapOperatorImpl.loadDecoratedPhoto()", 3);
    }

    @Override
    public void setImageCaptureUriFromExternalApp(Uri uri) {
        imgCaptureUriFromExternalApp = uri;
    }

    @Override
    public void onRestoreState(Bundle savedState) {
        if (savedState != null) {
            internalEditSaved = savedState.getBoolean(KEY_INTERNAL_DECO_SAVED);
            savedInfo = savedState.getParcelable(KEY_SAVED_INFO);
        }
    }

    @Override
    public void onSaveState(Bundle outState) {
        // Only the internal-save flag and savedInfo are written. The external-save flags, the
        // capture Uri and the last original info start fresh after a restore.
        outState.putBoolean(KEY_INTERNAL_DECO_SAVED, internalEditSaved);
        outState.putParcelable(KEY_SAVED_INFO, savedInfo);
    }
}
