/*
 * Holds a FIFO of converted records in memory and mirrors it to disk after each add or remove. The
 * constructor either loads an existing file's length-prefixed records or creates an empty file.
 * Consumers call peek to decode the head and then remove once they have handled it, because peek
 * never removes anything. All public methods synchronize on the tape, so the list and file stay in
 * step across threads.
 */
package com.nhncorp.nelo2.android.tape;

import android.util.Log;

import com.nhncorp.nelo2.android.exception.Nelo2Exception;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * A first-in first-out queue of records kept in one file: each record is a 4-byte length and
 * the bytes the converter made. The file is rewritten on every change, so it always holds the
 * records still queued. An add that would grow the file past the maximum size is refused.
 */
public class Nelo2Tape<T> {

    public interface Converter<T> {
        T from(byte[] bytes) throws IOException;

        void toStream(T o, ByteArrayOutputStream outputStream) throws IOException;
    }

    /**
     * 1 MiB, the cap that add enforces unless setMaxFileSize changes it.
     */
    private static final int DEFAULT_MAX_FILE_SIZE = 1024 * 1024;

    private final File file;
    private final Converter<T> converter;
    private final boolean debug;
    /**
     * Records are kept as raw converter bytes and decoded only in peek, so a record the converter
     * can't read fails at peek time, not at load.
     */
    private final LinkedList<byte[]> records = new LinkedList<byte[]>();
    private int maxFileSize = DEFAULT_MAX_FILE_SIZE;

    public Nelo2Tape(File file, Converter<T> converter, boolean debug) throws IOException {
        this.file = file;
        this.converter = converter;
        this.debug = debug;
        // An existing file is trusted to have been written by write(), which sets a 4-byte
        // big-endian length before each record.
        if (file.exists()) {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                while (true) {
                    int length;
                    try {
                        length = in.readInt();
                    } catch (EOFException end) {
                        break;
                    }
                    // A length can't be negative or larger than the whole file, so such a value
                    // means the file is corrupt. This check also stops a huge array from being
                    // allocated.
                    if (length < 0 || length > file.length()) {
                        throw new IOException("broken record length " + length + " in " + file);
                    }
                    byte[] data = new byte[length];
                    in.readFully(data);
                    records.add(data);
                }
            } finally {
                in.close();
            }
        } else {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Writes a zero-byte file, so the path exists from construction on, even before the
            // first add.
            write();
        }
    }

    public synchronized void add(T entry) throws Nelo2Exception {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            converter.toStream(entry, bytes);
            byte[] data = bytes.toByteArray();
            // Counts the new record's 4-byte prefix along with the current total. With the 1048576
            // cap and 1048000 bytes queued, a 600-byte record gives 1048604 and is refused. Loaded
            // records aren't checked against the cap, and lowering it only blocks later adds.
            if (fileSize() + 4 + data.length > maxFileSize) {
                throw new Nelo2Exception("Nelo2Tape is full : " + fileSize() + " / " + maxFileSize);
            }
            records.add(data);
            write();
        } catch (IOException e) {
            throw new Nelo2Exception(e);
        }
    }

    /**
     * The oldest record, or null when the queue is empty.
     */
    public synchronized T peek() throws Nelo2Exception {
        if (records.isEmpty()) {
            return null;
        }
        try {
            // Decodes the head afresh on each call, so repeated peeks return separate objects for
            // the same record.
            return converter.from(records.getFirst());
        } catch (IOException e) {
            throw new Nelo2Exception(e);
        }
    }

    public synchronized void remove() throws Nelo2Exception {
        if (records.isEmpty()) {
            // Removing from an empty tape is a no-op and doesn't rewrite the file.
            return;
        }
        records.removeFirst();
        try {
            write();
        } catch (IOException e) {
            throw new Nelo2Exception(e);
        }
    }

    public synchronized int size() {
        return records.size();
    }

    public synchronized int getMaxFileSize() {
        return maxFileSize;
    }

    public synchronized void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * Returns a description string with the path, record count and byte total, not a file.
     */
    public synchronized String getQueueFile() {
        return "Nelo2Tape{file=" + file + ", records=" + records.size() + ", bytes=" + fileSize() + "}";
    }

    /**
     * Computed from memory as 4 bytes per prefix plus each body, which equals the file's length
     * after a successful write().
     */
    private int fileSize() {
        int size = 0;
        for (byte[] r : records) {
            size += 4 + r.length;
        }
        return size;
    }

    private void write() throws IOException {
        // Writes to a ".tmp" sibling and then renames it onto the file. A write that fails partway
        // therefore leaves the earlier file in place, and a failed rename is reported as an
        // IOException.
        File tmp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp));
        try {
            for (byte[] r : records) {
                out.writeInt(r.length);
                out.write(r);
            }
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("could not replace " + file);
        }
        if (debug) {
            Log.d("[NELO2-LOGCAT]", "[Nelo2Tape] wrote " + records.size() + " records to " + file);
        }
    }
}
