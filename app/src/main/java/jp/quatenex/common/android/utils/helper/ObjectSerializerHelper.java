package jp.quatenex.common.android.utils.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Serializable objects as gzip-compressed bytes (to fit large objects in Intents and Bundles).
 */
public class ObjectSerializerHelper {

    public static byte[] compress(Serializable object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes));
            out.writeObject(object);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot serialize " + object, e);
        }
    }

    /**
     * @return the object, or null for null bytes
     */
    public static Object upcompress(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(data)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot deserialize", e);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("cannot deserialize", e);
        }
    }
}
