/*
 * Opens a connection through open, which throws for any status other than 200, then either streams
 * the body into a file or decodes it as a bitmap. Each public method catches IOException, logs it
 * and reports failure, and closes its streams and disconnects in finally.
 */
package jp.quatenex.linecamera.android.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain blocking downloads over HTTP: to a file, or decoded as a bitmap. Failures give false or
 * null.
 */
public class FileDownloader {
    /**
     * Fifteen seconds, used for both the connect and the read timeout; a timeout surfaces as an
     * IOException and so as a failure.
     */
    static final int TIMEOUT_MS = 15000;

    public static boolean downloadFile(String url, String localFilePath) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        File file = new File(localFilePath);
        try {
            connection = open(url);
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, which ends the copy.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            ELog.w(e);
            // A failed or partial download leaves no file behind, so an existence check such as
            // BackgroundScheduler's does not treat a truncated image as cached.
            file.delete();
            return false;
        } finally {
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static Bitmap downloadBitmap(String url) {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = open(url);
            in = connection.getInputStream();
            // decodeStream returns null for data it cannot decode, so null also covers a body that
            // is not an image.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            ELog.w(e);
            return null;
        } finally {
            close(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
        }
        return connection;
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
