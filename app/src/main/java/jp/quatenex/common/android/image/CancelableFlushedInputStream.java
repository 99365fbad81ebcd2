package jp.quatenex.common.android.image;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream for BitmapFactory: skip goes on until it has skipped all it was asked
 * (a network stream may skip less), and reading stops with an IOException once the task
 * is cancelled.
 */
public class CancelableFlushedInputStream extends FilterInputStream {
    private final CancelledAware cancelledAware;

    public CancelableFlushedInputStream(InputStream in, CancelledAware cancelledAware) {
        super(in);
        this.cancelledAware = cancelledAware;
    }

    private void checkCancelled() throws IOException {
        if (cancelledAware != null && cancelledAware.cancelled()) {
            throw new IOException("cancelled");
        }
    }

    @Override
    public int read() throws IOException {
        checkCancelled();
        return super.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        checkCancelled();
        return super.read(buffer, offset, count);
    }

    @Override
    public long skip(long n) throws IOException {
        long totalSkipped = 0L;
        while (totalSkipped < n) {
            checkCancelled();
            long skipped = in.skip(n - totalSkipped);
            if (skipped == 0L) {
                if (read() < 0) {
                    break;
                }
                skipped = 1;
            }
            totalSkipped += skipped;
        }
        return totalSkipped;
    }
}
