/*
 * Remembers, per screen type and directory, the top visible item position and its offset, keeping
 * them in memory and persisting them as JSON in shared preferences. Each enum constant owns its
 * own map and stores it under scroll_type_ followed by its type string. Writes update the map and
 * save it on a new thread. Reads load from preferences only while the map is empty and drop
 * entries older than 30 days. onAppStart wipes two of the three types.
 */
package jp.quatenex.linecamera.android.gallery.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public enum ScrollPositionPreferencesHelper {
    LINE_GALLERY("LineGallery"),
    PHOTO_LIST("PhotoList"),
    PHOTO_LIST_FROM_CAMERA("PhotoListFromCamera");

    public static final String PREFERENCE_FILE_NAME = "galleryScrollPosition";
    public static final String PREF_SCROLL_KEY_PREFIX = "scroll_type_";

    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms; the L suffixes keep the product in long, since
     * it exceeds Integer.MAX_VALUE.
     */
    private static final long MAXIMUM_DATA_KEEP_TIME = 30L * 24L * 60L * 60L * 1000L; //30일.
    /**
     * Gives Gson the concrete map type, so fromJson yields a value that can be assigned to
     * directoryInfos.
     */
    private static final Type GSON_TYPE = new TypeToken<ConcurrentHashMap<String, DirectoryInfo>>(){}.getType();

    private static class DirectoryInfo {

        final int topPosition;
        final int topOffset;
        final long saveTime;

        private DirectoryInfo(int topPosition, int topOffset, long saveTime) {
            this.topPosition = topPosition;
            this.topOffset = topOffset;
            this.saveTime = saveTime;
        }
    }

    String type;

    ConcurrentHashMap<String, DirectoryInfo> directoryInfos = new ConcurrentHashMap<>();
    Gson gson = null;

    ScrollPositionPreferencesHelper(String type){
        // If Gson cannot be built, gson stays null: setTopPositionAndOffset then does nothing and
        // getTopPositionAndOffset returns (0, 0).
        try {
            gson = new GsonBuilder().enableComplexMapKeySerialization().create();
        } catch (Throwable t){
        }

        this.type = type;
    }

    public void setTopPositionAndOffset(Context context, String directory, int topPosition, int topOffset){

        if (gson == null){
            return;
        }

        final DirectoryInfo info = new DirectoryInfo(topPosition, topOffset, System.currentTimeMillis());

        // ConcurrentHashMap rejects null keys, so directory must not be null. A repeated directory
        // replaces the older entry and its save time.
        directoryInfos.put(directory, info);

        saveAsync(context);
    }

    public Pair<Integer, Integer> getTopPositionAndOffset(Context context, String directory){

        if (gson == null){
            return new Pair<>(0, 0);
        }

        // Only an empty map triggers a load, so once any position has been set in this process,
        // stored entries are no longer merged in.
        if (directoryInfos.isEmpty()){
            loadScrollPositions(context);
        }

        if (directoryInfos.containsKey(directory)){
            final DirectoryInfo info = directoryInfos.get(directory);
            return new Pair<>(info.topPosition, info.topOffset);
        }

        return new Pair<>(0, 0);
    }

    private void saveAsync(final Context context) {
        // Each call starts its own thread. saveScrollPositions is synchronized on this constant,
        // so the writes run one at a time and each serialises the whole map as it stands then.
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveScrollPositions(context);
            }
        }).start();
    }

    private synchronized void saveScrollPositions(Context context) {
        try {
            String dump = gson.toJson(directoryInfos, GSON_TYPE);

            SharedPreferences preference = context.getSharedPreferences(ScrollPositionPreferencesHelper.PREFERENCE_FILE_NAME,
                    Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = preference.edit();
            editor.putString(PREF_SCROLL_KEY_PREFIX + type, dump);
            editor.apply();
        } catch (Exception e){
        }
    }

    private void loadScrollPositions(Context context) {
        try {
            SharedPreferences preference = context.getSharedPreferences(ScrollPositionPreferencesHelper.PREFERENCE_FILE_NAME,
                    Context.MODE_MULTI_PROCESS);
            // A missing key gives null, for which Gson returns null; that case and any parse
            // failure end with an empty map below.
            directoryInfos = gson.fromJson(preference.getString(PREF_SCROLL_KEY_PREFIX + type, null), GSON_TYPE);
            if (directoryInfos != null) {
                for (String key : directoryInfos.keySet()) {
                    directoryInfos.get(key);
                }
            }
        } catch (Exception e) {
            directoryInfos = new ConcurrentHashMap<>();
        }

        if (directoryInfos == null){
            directoryInfos = new ConcurrentHashMap<>();
        }

        removeOldInfos();
    }

    //30일 지난 정보들을 삭제한다.
    private void removeOldInfos() {
        try {
            ArrayList<String> oldDataKeys = new ArrayList<>();

            // Example: an entry saved 31 days ago has elapsed 2,678,400,000 ms, above the limit,
            // and is removed. One saved exactly 30 days ago is kept because the test is strictly
            // greater.
            final long curTime = System.currentTimeMillis();
            for (String key : directoryInfos.keySet()) {
                long elapsedTime = curTime - directoryInfos.get(key).saveTime;
                if (MAXIMUM_DATA_KEEP_TIME < elapsedTime) {
                    oldDataKeys.add(key);
                }
            }

            for (String key : oldDataKeys) {
                directoryInfos.remove(key);
            }
        } catch (Exception e){
            directoryInfos = new ConcurrentHashMap<>();
        }
    }

    private void clear(Context context){
        directoryInfos.clear();
        // Writes synchronously on the calling thread, unlike setTopPositionAndOffset.
        saveScrollPositions(context);
    }

    public static void onAppStart(Context context){
        // PHOTO_LIST_FROM_CAMERA is not cleared, so its positions survive restarts until a load
        // finds them older than 30 days.
        ScrollPositionPreferencesHelper.LINE_GALLERY.clear(context);
        ScrollPositionPreferencesHelper.PHOTO_LIST.clear(context);
    }
}
