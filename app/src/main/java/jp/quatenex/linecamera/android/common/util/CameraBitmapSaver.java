/*
 * Writes captured or edited photos to disk and makes them visible in the system gallery. The save
 * directory comes from the save-location preference and is cached in a shared volatile field. File
 * paths are that directory plus a millisecond timestamp prefix. A bitmap is encoded as JPEG by
 * JpegTurbo, or by Bitmap.compress for other formats; when there is no bitmap, the original JPEG
 * bytes can be cropped straight to the file. EXIF is then written onto the finished file. Gallery
 * registration inserts a MediaStore row, adds the URI to GalleryModel and broadcasts a new-picture
 * intent.
 */
package jp.quatenex.linecamera.android.common.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.bitmap.loader.BitmapLoaderWrapper;
import jp.quatenex.common.jpegturbo.JpegTurbo;
import jp.quatenex.common.jpegturbo.JpegTurboTran;
import jp.quatenex.linecamera.android.common.exception.SaveException;
import jp.quatenex.linecamera.android.common.exception.SaveException.Type;
import jp.quatenex.linecamera.android.common.helper.CameraImageCaptureHelper;
import jp.quatenex.linecamera.android.common.helper.ExifHelper;
import jp.quatenex.linecamera.android.common.preference.SavePreference;
import jp.quatenex.linecamera.android.common.preference.SavePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.gallery.model.GalleryModel;
import jp.quatenex.linecamera.android.shooting.controller.SaveRequest;
import jp.quatenex.linecamera.android.shooting.model.ExifInfo;

public class CameraBitmapSaver {
    private static final LogObject LOG = new LogObject("CameraBitmapSaver");

    /**
     * Legacy folder directly under the external storage root; within this class it is used only to
     * build getOldSaveDirectory, for example as a migrateDir source.
     */
    private static final String OLD_SAVE_TOP_DIR = "/LINEcamera";
    public static final String SAVE_TOP_DIR = "/" + Environment.DIRECTORY_DCIM + "/LINECamera";
    
    /**
     * Evaluated once when the class loads, and used as the starting value of curCachedSaveDir
     * until updateSaveDirectory first runs.
     */
    public static String DEFAULT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + SAVE_TOP_DIR;
    
    /**
     * Volatile because it is shared across threads: updateSaveDirectory writes it, and
     * getSaveDirectoryANRSafely reads it without refreshing it.
     */
    public static volatile String curCachedSaveDir = DEFAULT_DIR; 
    
    /**
     * Inserts a MediaStore row pointing at an already written file and returns the new content
     * URI; the caller passes the orientation in degrees.
     */
    public static Uri registerAlbum(Context context, String title, String path, int orientation) {
        ContentValues values = new ContentValues();
        // The extension check ignores case, so "a.JPG" gives image/jpeg, while ".jpeg", any other
        // extension or a null path gives image/png.
        values.put(MediaStore.Images.Media.MIME_TYPE, path != null && path.toLowerCase(Locale.ENGLISH).endsWith(".jpg") ? "image/jpeg" : "image/png");
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);
        
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static File getOldSaveDirectory() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + OLD_SAVE_TOP_DIR);
    }
    
    /**
     * Refreshes the cache on every call, so each call reads the preference and may create folders;
     * getSaveDirectoryANRSafely reads the cached value without doing that work.
     */
    public static File getSaveDirectory() {
        updateSaveDirectory();
        return new File(curCachedSaveDir);
    }
    
    public static void updateSaveDirectory() {
        HandyProfiler profiler = new HandyProfiler(LOG);
        SavePreference savePref = SavePreferenceAsyncImpl.instance();
        SavePreference.SaveLocationType locationType = savePref.getSaveLocationType();
        // This is the root of the chosen storage location; SAVE_TOP_DIR is appended so each
        // location gets its own DCIM/LINECamera folder.
        String dirPath = StoragePathUtil.getStoragePath(locationType);
        
        
        curCachedSaveDir = dirPath + SAVE_TOP_DIR;
        
        File saveDir = new File(curCachedSaveDir);
        // Also creates missing parent folders; an existing directory is left as it is.
        saveDir.mkdirs();

        if (AppConfig.isDebug()) {
            profiler.tockWithInfo("CameraBitmapSaver.updateSaveDirectory " + curCachedSaveDir); 
        }
    }
    
    /**
     * Returns true without moving anything when dest already exists, false when source is missing,
     * and otherwise the result of renaming source to dest.
     */
    public static boolean migrateDir(File source, File dest) {
        boolean success = true;

        if (dest.exists()) {
            LOG.info("destDir already exists");

        } else if (!source.exists()) {
            LOG.info("no need to migrate " + source);
            success = false;

        } else {
            LOG.info(String.format("=== migration (%s -> %s) ", source.getAbsolutePath(), dest.getAbsolutePath()));
            success = source.renameTo(dest);
        }
        return success;
    }
    
    /**
     * Returns the last cached directory without reading preferences or touching the disk; before
     * the first update this is DEFAULT_DIR.
     */
    public static File getSaveDirectoryANRSafely() {
        return new File(curCachedSaveDir);
    }


    public static String getFilenameExtension(CompressFormat format) {
        return (format == CompressFormat.JPEG ? ".jpg" : ".png");
    }
    
    public static PathInfo buildPathInfo() {
        return buildPathInfo("photo" + getFilenameExtension(CompressFormat.JPEG));
    }

    /**
     * Requires req.response.pathInfo to be filled in already, because the file is written to that
     * path. The resulting URI is stored back into the same pathInfo and returned with the path.
     */
    public static Pair<String, Uri> saveImageToExternal(final Context context, SaveRequest req, SavePreference.PhotoType photoType, ExifInfo exifInfo) {
        saveImageToExternalEx(req, req.response.pathInfo.path, CompressFormat.JPEG, photoType, exifInfo);
        
        // Only non-original photo types notify the gallery model; the MediaStore orientation is
        // taken from the EXIF info.
        Uri uri = registerAtGallery(context, req.response.pathInfo.path, req.response.pathInfo.titleForAlbum, exifInfo.getOrientation(), !photoType.isOriginal());
        req.response.pathInfo.uri = uri;
        return new Pair<String, Uri>(req.response.pathInfo.path, uri);
    }

    public static void saveImageToExternal(Bitmap bitmap, String title) {
        saveImageToExternalEx(bitmap, title, CompressFormat.JPEG);
    }

    /**
     * Builds a fresh timestamped path from the title plus the format's extension and writes the
     * bitmap there; this variant does not register the file in the gallery.
     */
    public static void saveImageToExternalEx(Bitmap bitmap, String title, CompressFormat format) {
        PathInfo pathInfo = buildPathInfo(title + getFilenameExtension(format));
        String path = pathInfo.path;
        File cacheItem = new File(path);
        
        OutputStream out = null;
        try {
            // createNewFile returns false and leaves an existing file in place; the
            // FileOutputStream opened next truncates that file anyway.
            cacheItem.createNewFile();
            out = new FileOutputStream(cacheItem);
            saveBitmapToFileFastly(path, out, bitmap, format);
            
        } catch (Exception e) {
            // Every failure inside, whether I/O or encoding, reaches callers as the unchecked
            // SaveException.
            throw new SaveException(e);
            
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOG.warn(e.getMessage());
                }
            }
        }
    }
    
    /**
     * 아래에서는 caller가 권한등의 체크를 잘했는지 또는, sd 상태등을 check해야하는지는 책임지지 않는다.
     * caller는 사전에 이에 대한 작업을 처리 완료 필요하다.
     */ 
    public static void saveImageToExternalEx(SaveRequest req, String path, CompressFormat format, SavePreference.PhotoType photoType, ExifInfo exifInfo) {
        File cacheItem = new File(path);
        
        OutputStream out = null;
        try {
            cacheItem.createNewFile();
            out = new FileOutputStream(cacheItem);
            saveImageAndExif(out, req.filteredBitmap, format, path, photoType, exifInfo, req);
            
        } catch (Exception e) {
            throw new SaveException(e);
            
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOG.warn(e.getMessage());
                }
            }
        }
    }

    /**
     * The order matters: the MediaStore insert produces the URI that both the gallery model and
     * the broadcast intent then use.
     */
    private static Uri registerAtGallery(final Context context, final String path, final String titleForAlbum, 
            int degree, boolean needToNotify) {
        HandyProfiler profiler = new HandyProfiler(LOG);
        
        Uri uri = CameraBitmapSaver.registerAlbum(context, titleForAlbum, path, degree);
        GalleryModel.getInstance().add(uri, needToNotify);
        context.sendBroadcast(new Intent(Camera.ACTION_NEW_PICTURE, uri));
        
        if (AppConfig.isDebug()) {
            profiler.tockWithDebug("registerAtGallery " + path); 
        }
        
        return uri;
    }

    /**
     * With title "photo.jpg", titleForAlbum becomes "<yy-MM-dd-HH-mm-ss-SSS>_photo.jpg" and path
     * becomes "<saveDir>/" plus that name. Two calls in the same millisecond with the same title
     * give the same path. Calling this refreshes the save directory.
     */
    public static PathInfo buildPathInfo(String titleExcludePath) {
        File saveDir = CameraBitmapSaver.getSaveDirectory();
        Date cur = new Date();
        SimpleDateFormat dayTime = new SimpleDateFormat("yy-MM-dd-HH-mm-ss-SSS", Locale.ENGLISH);
        
        StringBuilder path = new StringBuilder();
        path.append(dayTime.format(cur));
        path.append("_").append(titleExcludePath);
        String titleForAlbum = path.toString();
        
        // The directory is inserted only after titleForAlbum has been taken, so the album title
        // stays the bare file name.
        path.insert(0, saveDir.getPath() + "/");
        return new PathInfo(saveDir, path.toString(), titleForAlbum);
    }
    
    /**
     * Writes into the app's private files directory under fileName. No SaveRequest is passed here.
     */
    public static void saveBitmapToInternal(Context context, Bitmap image, String fileName, CompressFormat format,
                                     SavePreference.PhotoType photoType, ExifInfo exifInfo) {
        FileOutputStream out = null;
        try {
            out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // The absolute path is needed because the JPEG encoder and ExifHelper both work on a
            // path, not on the stream.
            File outFile = context.getFileStreamPath(fileName);
            saveImageAndExif(out, image, format, outFile.getPath(), photoType, exifInfo, null);
            
        } catch (Exception e) {
            throw new SaveException(e);
            
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOG.warn(e.getMessage());
                }
            }
        }
    }
    
    /**
     * Copies an internal file to a new timestamped external path, then registers it with
     * orientation 0 and notifies the gallery model.
     */
    public static PathInfo copyInternalBitmapToExternal(Context context, String internalPath, String titleExcludePath) {
        PathInfo dest = CameraBitmapSaver.buildPathInfo(titleExcludePath);
        CameraImageCaptureHelper.copyImgeFileToExternalAppFolder(internalPath, dest.path);
        dest.uri = CameraBitmapSaver.registerAtGallery(context, dest.path, dest.titleForAlbum, 0, true);
        return dest;
    }

    /**
     * Leaves the choice of directory and the encoding to BitmapLoaderWrapper, giving it both the
     * internal and the external app files directories; returns its result.
     */
    public static boolean saveRawBitmapToInternal(Bitmap image, String filename) {
        File internalFilesDir = PlatformUtils.getInternalFilesDir();
        File externalFilesDir = PlatformUtils.getExternalFilesDir();
        return BitmapLoaderWrapper.saveBitmap(image, internalFilesDir, externalFilesDir, filename);
    }
    
    /**
     * When a filtered bitmap exists it is encoded. Otherwise, if the request asks to save without
     * a filter, the original JPEG bytes are cropped to the path.
     */
    private static void saveImageAndExif(OutputStream out, Bitmap image, CompressFormat format, 
            String path, SavePreference.PhotoType photoType, ExifInfo exifInfo, SaveRequest req) throws IOException {
        
        if (image != null) {
            saveBitmapToFileFastly(path, out, image, format);
            
            // Records the size of the bitmap as actually encoded, so the EXIF written below
            // matches the file.
            exifInfo.imageWidth = image.getWidth();
            exifInfo.imageLength = image.getHeight();
              
        } else if (req.param.needToSaveWithoutFilter) {
            // Crops req.data using the landscape crop rectangle's width, height, left and top plus
            // the collage rect. In this branch exifInfo's dimensions are not updated here.
            boolean result = JpegTurboTran.cropSafely(req.data, path, 
                    req.param.cropRectInLandscape.width(), req.param.cropRectInLandscape.height(),
                    req.param.cropRectInLandscape.left, req.param.cropRectInLandscape.top, req.param.collageRect);
            if (!result) {
                throw new SaveException(Type.JPEG_BUILD_FAIL);
            }
        }
        
        // Runs last because it edits the file that has already been written at path.
        ExifHelper.setEXIFInfo(path, photoType, exifInfo);
    }


    /**
     * Always encodes at quality 100.
     */
    private static void saveBitmapToFileFastly(String outPath, OutputStream cacheStream, Bitmap image, CompressFormat format) {
        HandyProfiler profiler = new HandyProfiler(LOG);
        
        try {
            if (format == CompressFormat.JPEG) {
                // JPEG is written straight to the path; the stream is only used for other formats
                JpegTurbo.compressSafely(image, 100, outPath);
                
            } else {
                boolean res = image.compress(format, 100, cacheStream);
                if (res == false) {
                    // A false result from compress is split into two cases: STORAGE_MAX when
                    // storage is full, otherwise JPEG_BUILD_FAIL.
                    if (StorageUtil.isStorageFull()) {
                        throw new SaveException(Type.STORAGE_MAX);
                    }
                    throw new SaveException(Type.JPEG_BUILD_FAIL);
                }
            }
            
        } finally {
            // Placed in finally so that, in debug builds, encodes that throw are timed and logged
            // as well.
            if (AppConfig.isDebug()) {
                profiler.tockWithDebug(String.format("saveBitmapToFile (%s, %s)", BitmapEx.toString(image), format));
            }
        }
    }
}
