package jp.quatenex.common.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.quatenex.common.android.image.helper.AdditionalOption;

public class ImageDownloaderHelper {

    /**
     * The bitmap of the url from the cacher's file, downloading the file first when it is
     * missing; null when it can't be had or the work is cancelled.
     */
    public static Bitmap getBitmap(String url, DirectDownloadSupportFileCacher cacher, CancelledAware cancelledAware) {
        if (url == null || cacher == null) {
            return null;
        }
        if (!cacher.existsAsFile(url) && !cacher.downloadToFile(url, cancelledAware)) {
            return null;
        }
        if (cancelledAware != null && cancelledAware.cancelled()) {
            return null;
        }
        return decodeFile(cacher.getFilePathFromUrl(url));
    }

    /** Decodes the image file from its bytes; null when it can't be read or decoded. */
    static Bitmap decodeFile(String path) {
        File file = new File(path);
        try {
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            ImageLogger.warn("can not read " + path, e);
            return null;
        }
    }

    /** True when the exception says the storage is full. */
    public static boolean isNoSapceException(Exception ex) {
        for (Throwable t = ex; t != null; t = t.getCause()) {
            String message = t.getMessage();
            if (message != null && (message.contains("ENOSPC") || message.contains("No space left"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the url into the file: written to a temporary file beside it first, then renamed,
     * so a file in the cache is always whole. False on any HTTP status but 200, a failure
     * (told to the listener) or cancellation.
     */
    static boolean downloadToFile(String url, File file, CancelledAware cancelledAware, AdditionalOption additionalOption,
                                  ImageDownloader.OnDownloadExceptionListener exceptionListener) {
        HttpGet request;
        try {
            request = new HttpGet(url);
        } catch (IllegalArgumentException e) {
            ImageLogger.warn("IllegalArgumentException from " + url, e);
            return false;
        }
        if (additionalOption != null) {
            additionalOption.onPreRequest(request);
        }
        File temp = new File(file.getPath() + ".download");
        AndroidHttpClient client = AndroidHttpClient.newInstance();
        try {
            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                ImageLogger.warn("Error " + statusCode + " while retrieving file from " + url);
                return false;
            }
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return false;
            }
            InputStream in = new CancelableFlushedInputStream(entity.getContent(), cancelledAware);
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            return temp.renameTo(file);
        } catch (IOException e) {
            request.abort();
            ImageLogger.warn("Error while retrieving file from " + url, e);
            if (exceptionListener != null) {
                exceptionListener.onException(e);
            }
            return false;
        } finally {
            temp.delete();
            client.close();
        }
    }
}
