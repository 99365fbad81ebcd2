/*
 * Stores one image file per url in a single folder, which setFilesDirIntelligently must set first.
 * Until the folder is set, every path is null, so lookups miss and writes, removals and downloads
 * do nothing. Downloads write the cache file through ImageDownloaderHelper. addBitmapToCache
 * instead compresses a bitmap into the file. Reads decode the file, and a given ImageBuilder
 * replaces the read entirely. Setting the folder may also run an age-based clean-up of old files.
 */
package jp.quatenex.common.android.image;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.quatenex.android.commons.io.IOUtils;
import jp.quatenex.common.android.image.helper.AdditionalOption;

/**
 * Keeps images as files in one folder, the file of a url named by the url's MD5.
 * With the clean-up flag (the default) files unused for a week are removed when the folder
 * is set.
 */
public class ImageFileCacherImpl implements DirectDownloadSupportFileCacher {
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. The 7L keeps the product in long arithmetic.
     */
    static final long CLEAN_UP_AGE_MILLIS = 7L * 24 * 60 * 60 * 1000;

    private File cacheDir;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    private int compressQuality = 100;
    private boolean cleanUpFlag = true;

    /** The folder of that name under PlatformUtils.getFilesDirIntelligently(). */
    public void setFilesDirIntelligently(String dirName) {
        cacheDir = new File(PlatformUtils.getFilesDirIntelligently(), dirName);
        cacheDir.mkdirs();
        // The flag is read only here, so setCleanUpFlag(false) takes effect only if it is called
        // before the folder is set.
        if (cleanUpFlag) {
            cleanUp();
        }
    }

    public void setBitmapCompressQuality(Bitmap.CompressFormat format, int quality) {
        this.compressFormat = format;
        this.compressQuality = quality;
    }

    public void setCleanUpFlag(boolean cleanUpFlag) {
        this.cleanUpFlag = cleanUpFlag;
    }

    private void cleanUp() {
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (File f : files) {
            // The test is strictly older than the limit, so a file touched exactly seven days ago
            // is kept.
            if (now - f.lastModified() > CLEAN_UP_AGE_MILLIS) {
                f.delete();
            }
        }
    }

    /** The file name that holds the url's image. */
    protected String getFileName(String url) {
        try {
            // MD5 gives 16 bytes, each written as two lowercase hex digits. So every name is 32
            // characters, whatever the url's length or characters. Subclasses may replace this
            // naming.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getFilePathFromUrl(String url) {
        if (cacheDir == null || url == null) {
            return null;
        }
        return new File(cacheDir, getFileName(url)).getAbsolutePath();
    }

    @Override
    public boolean existsAsFile(String url) {
        String path = getFilePathFromUrl(url);
        return path != null && new File(path).isFile();
    }

    @Override
    public SafeBitmap getNotNullSafeBitmapFromCache(String url, CancelledAware cancelledAware, ImageBuilder imageBuilder) {
        // A builder takes over completely. The cancel check and the file read below are skipped.
        if (imageBuilder != null) {
            return imageBuilder.build(url, cancelledAware, this);
        }
        if (cancelledAware != null && cancelledAware.cancelled()) {
            return new SafeBitmap(url);
        }
        SafeBitmap safeBitmap = getSafeBitmapFromCache(url);
        // A miss or a cancellation gives an empty SafeBitmap carrying the url, so the caller never
        // gets null.
        return safeBitmap == null ? new SafeBitmap(url) : safeBitmap;
    }

    @Override
    public SafeBitmap getSafeBitmapFromCache(String url) {
        if (!existsAsFile(url)) {
            return null;
        }
        File file = new File(getFilePathFromUrl(url));
        Bitmap bitmap = ImageDownloaderHelper.decodeFile(file.getPath());
        if (bitmap == null) {
            return null;
        }
        // Touching the file on each successful read resets its age, so images still in use survive
        // the clean-up.
        file.setLastModified(System.currentTimeMillis());
        // The new SafeBitmap starts with one reference, which the caller holds.
        return new SafeBitmap(bitmap, url);
    }

    @Override
    public void addBitmapToCache(String url, Bitmap bitmap) {
        String path = getFilePathFromUrl(url);
        if (path == null || bitmap == null) {
            return;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // Uses the format and quality from setBitmapCompressQuality, which default to PNG at
            // 100. It writes straight to the cache path, with no temporary file.
            bitmap.compress(compressFormat, compressQuality, out);
        } catch (IOException e) {
            ImageLogger.warn("can not write " + path, e);
            // A partly written file is deleted so that existsAsFile won't report it as cached.
            new File(path).delete();
        } finally {
            IOUtils.close(out);
        }
    }

    @Override
    public void remove(String url) {
        String path = getFilePathFromUrl(url);
        if (path != null) {
            new File(path).delete();
        }
    }

    @Override
    public boolean downloadToFile(String url, CancelledAware cancelledAware) {
        String path = getFilePathFromUrl(url);
        if (path == null) {
            return false;
        }
        // AdditionalOption.EMPTY sends the request unchanged. Passing no listener means failures
        // are only logged.
        return ImageDownloaderHelper.downloadToFile(url, new File(path), cancelledAware, AdditionalOption.EMPTY, null);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + cacheDir + "}";
    }
}
