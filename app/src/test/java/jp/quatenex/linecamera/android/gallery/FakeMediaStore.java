/*
 * Backs the gallery tests with an in-memory SQLite table served as the media content provider.
 * install registers the provider. addPhoto and addVideo write a real file, then insert its row
 * through the application's content resolver, so install must come first. insert derives the media
 * type from the table URI and the bucket and title columns from the file path. query, delete,
 * getType and openFile narrow the table by the URI's media type and row id. Readers get the stored
 * file's bytes through openFile or through a stream supplier registered per row.
 */
package jp.quatenex.linecamera.android.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.function.Supplier;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The phone's media store for the gallery tests: the "media" provider over one files table (images
 * media_type 1, videos 3), which fills bucket_id, bucket_display_name and title from the file path as
 * the platform's scanner does, and serves the files themselves.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * Created in onCreate and held only in memory, so its rows are never written to disk.
     */
    private SQLiteDatabase db;

    /** Registers the provider for this test's application. */
    public static void install() {
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives a database held only in memory.
        db = SQLiteDatabase.create(null);
        // Only the columns the gallery reads; orientation and duration default to 0, so rows that
        // do not set them still read as numbers.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " mime_type TEXT, media_type INTEGER, latitude REAL, longitude REAL, datetaken INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                + " orientation INTEGER DEFAULT 0, duration INTEGER DEFAULT 0)");
        return true;
    }

    /** The media type a URI stands for (0 for the files table), and its row id or -1. */
    private static int mediaType(Uri uri) {
        // Matches any path segment, not a fixed position; a URI holding both an images and a video
        // segment counts as images because that check runs first.
        List<String> segments = uri.getPathSegments();
        if (segments.contains("images")) return 1;
        if (segments.contains("video")) return 3;
        return 0;
    }

    /**
     * Row id from the last segment only when it is all digits, e.g. .../images/media/12 gives 12
     * while .../images/media gives -1.
     */
    private static long rowId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    private static String where(Uri uri) {
        // Starts from the always-true "1" so each filter can be appended with AND;
        // .../video/media/7 gives "1 AND media_type = 3 AND _id = 7", and a files URI without an
        // id gives just "1".
        StringBuilder where = new StringBuilder("1");
        int type = mediaType(uri);
        if (type != 0) where.append(" AND media_type = ").append(type);
        long id = rowId(uri);
        if (id >= 0) where.append(" AND _id = ").append(id);
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("files");
        // A distinct=true query parameter turns on SELECT DISTINCT; any other value, or none,
        // leaves it off.
        qb.setDistinct("true".equals(uri.getQueryParameter("distinct")));
        qb.appendWhere(where(uri));
        Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registered so observers of this URI hear of the inserts and deletes below.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(values.getAsString("_data"));
        // The media type comes from the table URI and replaces any value the caller put in.
        values.put("media_type", mediaType(uri));
        // Hash of the lowercased parent path, so every file in one folder shares a bucket id, and
        // so do folder paths that differ only in case.
        values.put("bucket_id", file.getParent().toLowerCase(Locale.getDefault()).hashCode());
        values.put("bucket_display_name", file.getParentFile().getName());
        // Drops only the last extension: c1.jpg gives c1, a.b.jpg gives a.b, and a name without a
        // dot stays whole.
        values.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
        long id = db.insert("files", null, values);
        // The table URI with the new id appended, which rowId and where later match against this
        // row.
        Uri row = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The caller's selection is wrapped in parentheses so an OR inside it cannot widen the
        // URI's type and id filter.
        int count = db.delete("files", where(uri) + (selection != null ? " AND (" + selection + ")" : ""), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates change nothing and report zero rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // MIME type of the first matching row, or null when the URI matches none.
        Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is not consulted: the row's _data path is always opened read-only, and
        // a URI with no row throws FileNotFoundException.
        Cursor cursor = query(uri, new String[]{"_data"}, null, null, null);
        try {
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            cursor.close();
        }
    }

    /**
     * Saves a JPEG of one colour at the given path and adds its row, taken and added at the given
     * time; returns its content Uri.
     */
    public static Uri addPhoto(String path, long timeInMs, int color) throws IOException {
        File file = new File(path);
        // Creates any missing folders, such as Pictures/Many, before writing.
        file.getParentFile().mkdirs();
        // 64 x 48 pixels, the size the info screen reports for every photo added here.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, "image/jpeg", timeInMs, 0);
    }

    /** Adds a short video file (its bytes are not a playable stream) and its row. */
    public static Uri addVideo(String path, long timeInMs, long durationMs) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        out.close();
        return add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file, "video/mp4", timeInMs, durationMs);
    }

    /**
     * Shared by photos and videos; the insert reaches this provider only after install, and the
     * returned row URI is also the key the stream supplier is registered under.
     */
    private static Uri add(Uri table, final File file, String mime, long timeInMs, long durationMs) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("mime_type", mime);
        values.put("datetaken", timeInMs);
        // datetaken stays in milliseconds while date_added and date_modified are in seconds, e.g.
        // 90061500 ms gives 90061.
        values.put("date_added", timeInMs / 1000);
        values.put("date_modified", timeInMs / 1000);
        values.put("duration", durationMs);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = resolver.insert(table, values);
        // Robolectric cannot close a ParcelFileDescriptor on this JVM, so readers get the file's
        // bytes as a plain stream.
        shadowOf(resolver).registerInputStreamSupplier(uri, new Supplier<InputStream>() {
            @Override
            public InputStream get() {
                try {
                    // A new stream on each call, so every reader starts at the file's first byte.
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return uri;
    }

    /**
     * Cycles through six colours by index modulo six, e.g. index 7 gives green; any non-negative
     * index is valid.
     */
    static int colorOf(int index) {
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};
        return colors[index % colors.length];
    }
}
