/*
 * Manages temporary video slice files in a private "video" directory and moves finished videos to
 * the public save location. Slice names combine PREFIX_SLICE, the current time in milliseconds and
 * a caller extension. clearTempFiles deletes files in that directory that are older than a cutoff.
 * copyTempToReal copies a temp file to a path built for "video.mp4", and registerVideo records
 * that file in MediaStore and adds its URI to the gallery model.
 */
package jp.quatenex.linecamera.android.shooting.record.utils;

import android.location.Location;
import android.net.Uri;

import java.io.File;
import java.io.FileFilter;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.linecamera.android.CameraApplication;
import jp.quatenex.linecamera.android.common.helper.CameraImageCaptureHelper;
import jp.quatenex.linecamera.android.common.util.CameraBitmapSaver;
import jp.quatenex.linecamera.android.common.util.PathInfo;
import jp.quatenex.linecamera.android.gallery.model.GalleryModel;

public class VideoFileUtil {

    private static LogObject LOG = new LogObject("LCVideo (Temp)");

    public static String PREFIX_SLICE = "lc.temp.slice.";

    /**
     * Creates the directory on first use so callers can write straight into the returned path.
     */
    public static File getRoot() {
        File root = new File(PlatformUtils.getFilesDirIntelligently(), "video");
        if (!root.exists()) {
            root.mkdirs();
        }
        return root;
    }

    /**
     * deleteTime is an epoch-millisecond cutoff. Passing System.currentTimeMillis() - 60000
     * removes every file in the directory unmodified for over a minute, whatever its prefix.
     */
    public static void clearTempFiles(long deleteTime) {
        File root = getRoot();
        for (File f : root.listFiles(new DeleteFilter(deleteTime))) {
            LOG.debug("clear temp files: " + f);
            f.delete();
        }
    }

    /**
     * ext must include its dot: ".mp4" gives "lc.temp.slice.<millis>.mp4". Two calls within the
     * same millisecond yield the same file.
     */
    public static File getSliceTempFile(String ext) {
        return new File(getRoot(), PREFIX_SLICE + System.currentTimeMillis() + ext);
    }

    public static File copyTempToReal(File tempFile) {
        return copyInternalVideoToExternal(tempFile.toString(), "video.mp4");
    }

    private static File copyInternalVideoToExternal(String fromPath, String saveName) {
        PathInfo pathInfo = CameraBitmapSaver.buildPathInfo(saveName);
        File saveFile = new File(pathInfo.path);
        CameraImageCaptureHelper.copyImgeFileToExternalAppFolder(fromPath, pathInfo.path);
        return saveFile; 
    }

    /**
     * time is passed as the duration argument, so for this video type it is stored in the DURATION
     * column.
     */
    public static Uri registerVideo(File saveFile, long time, Location loc) {
        Uri videoUri = MediaScannerUtil.updateMediaScanner(CameraApplication.getContext(), saveFile, MediaScannerUtil.MIME_VIDEO, loc, time);
        GalleryModel.getInstance().add(videoUri, true);
        return videoUri;
    }

    private static class DeleteFilter implements FileFilter {

        private final long deleteTime;

        public DeleteFilter(long deleteTime) {
            this.deleteTime = deleteTime;
        }

        @Override
        public boolean accept(File pathname) {
            // Strictly older than the cutoff; a file modified exactly at deleteTime is kept.
            return pathname.lastModified() < deleteTime;
        }

    }
}
