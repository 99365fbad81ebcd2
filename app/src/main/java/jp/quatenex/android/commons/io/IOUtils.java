package jp.quatenex.android.commons.io;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
    /** Closes the stream if there is one, ignoring a failure to close. */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }
}
