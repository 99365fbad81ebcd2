package jp.quatenex.linecamera.android.common.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Stands in for the device ids when the device gives none: a random UUID made once per install
 * and kept in the preferences, so the serial made from it stays the same across launches.
 */
class SNOCompensator {
    static final String PREFERENCE_FILE_NAME = "snoCompensator";
    static final String PREF_KEY_UUID = "randomUUID";

    static Context context;

    static synchronized String getRandomUUID() {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        String uuid = pref.getString(PREF_KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            pref.edit().putString(PREF_KEY_UUID, uuid).commit();
        }
        return uuid;
    }

    /** The serial made from the install's UUID: its MD5 in hex. */
    static String getSNO() {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(getRandomUUID().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }
}
