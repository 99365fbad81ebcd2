/*
 * Loads the properties file once, in the constructor, and every getter then reads that in-memory
 * copy and falls back to a default. Each put method updates the copy and rewrites the whole file.
 * Changes made to the file by anything else after construction are not seen until a new loader is
 * made.
 */
package jp.quatenex.common.android.utils.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;

import jp.quatenex.linecamera.android.common.helper.AdmobHelper;
import jp.quatenex.linecamera.android.resource.helper.ServerType;

/**
 * The debug build's settings, kept in a properties file on external storage so that they can be
 * changed without a rebuild (the debug screen writes them back). A missing file or key gives the
 * release behaviour.
 */
public class AppConfigLoader {

    static final String FILE_NAME = "camera_app_config.properties";

    private final File file;
    private final Properties props = new Properties();

    public AppConfigLoader() {
        this(new File(Environment.getExternalStorageDirectory(), FILE_NAME));
    }

    AppConfigLoader(File file) {
        this.file = file;
        // When there is no file, props stays empty and every getter returns its default.
        if (file.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                props.load(in);
            } catch (IOException e) {
                // Everything read before the failure is dropped, so all keys fall back to their
                // defaults rather than a partial mix.
                props.clear();
            } finally {
                closeQuietly(in);
            }
        }
    }

    private boolean getBoolean(String key) {
        // Only "true", in any letter case, gives true; a missing key or any other text gives
        // false.
        return Boolean.parseBoolean(props.getProperty(key, "false"));
    }

    private int getInt(String key, int defaultValue) {
        try {
            // Surrounding spaces are allowed, so " 50 " gives 50. Text that is not a number, such
            // as "abc", gives the default.
            return Integer.parseInt(props.getProperty(key, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private <E extends Enum<E>> E getEnum(Class<E> type, String key, E defaultValue) {
        try {
            // After trimming, the value must match a constant's name exactly, including case; any
            // other text gives the default.
            return Enum.valueOf(type, props.getProperty(key, defaultValue.name()).trim());
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    private void put(String key, String value) {
        // The value is set in memory before the write, so it holds for this run even when saving
        // the file fails.
        props.setProperty(key, value);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Every property is written, including the ones loaded from the file, so the file is
            // fully replaced each time.
            props.store(out, null);
        } catch (IOException e) {
            // kept in memory for this run
        } finally {
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    public boolean getStrictMode() {
        return getBoolean("strictMode");
    }

    public Level getImageLoggerLevel() {
        try {
            // Level.parse accepts a level name such as "INFO" or its integer value; any other text
            // gives OFF.
            return Level.parse(props.getProperty("imageLoggerLevel", "OFF").trim());
        } catch (IllegalArgumentException e) {
            return Level.OFF;
        }
    }

    public String getPhase() {
        // The phase is derived from the API server type, so putApiServerType changes it too.
        return getApiServerType().lanPhase;
    }

    public ServerType getApiServerType() {
        return getEnum(ServerType.class, "apiServerType", ServerType.RELEASE);
    }

    public void putApiServerType(ServerType type) {
        put("apiServerType", type.name());
    }

    public int getStampHistoryMax() {
        return getInt("stampHistoryMax", 30);
    }

    public int getBrushHistoryMax() {
        return getInt("brushHistoryMax", 30);
    }

    public int getMyStampBrushHistoryMax() {
        return getInt("myStampBrushHistoryMax", 30);
    }

    public int getMyStampTextHistoryMax() {
        return getInt("myStampTextHistoryMax", 100);
    }

    public long getAbuseCheckIntervalMs() {
        // The file holds minutes. The 60L factor makes the arithmetic long: the default of 1440
        // minutes gives 86,400,000 ms.
        return getInt("abuseCheckIntervalMin", 24 * 60) * 60L * 1000L;
    }

    public boolean getEmulateSlowNetwork() {
        return getBoolean("emulateSlowNetwork");
    }

    public boolean getFaceEnabled() {
        // Unlike getBoolean, this one defaults to true, so it turns off only when the key holds
        // text other than "true".
        return Boolean.parseBoolean(props.getProperty("faceEnabled", "true"));
    }

    public void putFaceEnabled(boolean value) {
        put("faceEnabled", String.valueOf(value));
    }

    public boolean getFaceSwOnly() {
        return getBoolean("faceSwOnly");
    }

    public void putFaceSwOnly(boolean value) {
        put("faceSwOnly", String.valueOf(value));
    }

    public boolean getFaceDebug() {
        return getBoolean("faceDebug");
    }

    public void putFaceDebug(boolean value) {
        put("faceDebug", String.valueOf(value));
    }

    public boolean getShowDebug() {
        return getBoolean("showDebug");
    }

    public void putShowDebug(boolean value) {
        put("showDebug", String.valueOf(value));
    }

    public boolean getEmulateSimCountry() {
        // The key "emulateSim" is the same one that putEmulateSim writes.
        return getBoolean("emulateSim");
    }

    public void putEmulateSim(boolean value) {
        put("emulateSim", String.valueOf(value));
    }

    public AdmobHelper.AdConfig getAdConfig() {
        return getEnum(AdmobHelper.AdConfig.class, "adConfig", AdmobHelper.AdConfig.ALL);
    }

    public void putAdConfig(AdmobHelper.AdConfig config) {
        put("adConfig", config.name());
    }

    @Override
    public String toString() {
        // Properties prints as "{key=value, ...}" after the class name.
        return "AppConfigLoader" + props;
    }
}
