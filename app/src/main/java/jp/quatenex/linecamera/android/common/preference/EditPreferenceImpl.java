/*
 * Reads and writes edit-screen settings directly in the "decoSettings" SharedPreferences file.
 * These are the stamp and text-stamp handle flags, an animation flag, the text stamp input size,
 * and the last watermark with its color flag. Every method fetches the file again with
 * MODE_MULTI_PROCESS on each call instead of holding a SharedPreferences reference. The flag
 * setters and the text-size setter save with commit(), which writes synchronously;
 * EditPreferenceAsyncImpl calls these setters through HandyExecutor. The watermark setter uses
 * apply(), which returns without waiting. Defaults differ from key to key, so each getter states
 * its own default.
 */
package jp.quatenex.linecamera.android.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quatenex.linecamera.android.edit.watermark.WatermarkType;

public class EditPreferenceImpl implements EditPreference {

    /**
     * Renaming this file name or any key below makes previously saved settings read back as their
     * defaults.
     */
    public static final String PREFERENCE_FILE_NAME = "decoSettings";
    static final String PREF_KEY_ENABLE_LEFT_STAMP_HANDLE = "enableLeftStampHandle";
    static final String PREF_KEY_ENABLE_BOTTOM_STAMP_HANDLE = "enableBottomStampHandle";
    static final String PREF_KEY_ENABLE_GNB_ANIMATION = "enableGnbAnimation";

    static final String PREF_KEY_ENABLE_BOTTOM_TEXT_STAMP_HANDLE = "enableBottomTextStampHandle";
    static final String PREF_KEY_ENABLE_LEFT_TEXT_STAMP_HANDLE = "enableLeftTextStampHandle";
    static final String PREF_KEY_TEXT_STAMP_INPUT_SIZE = "textStampInputSize";
    static final String PREF_KEY_LAST_WATERMARK_ID = "edit.lastLCWatermarkId";
    static final String PREF_KEY_LAST_WATERMARK_IS_BLACK = "edit.lastLCWatermarkIsBlack";
    /**
     * Kept so that every call can open the preference file again.
     */
    private Context context;

    EditPreferenceImpl(Context context) {
        this.context = context;
    }

    private boolean isEmpty() {
        // True when the file holds no entries at all.
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return preference.getAll().isEmpty();
    }

    @Override
    public boolean getLeftStampHandleEnable() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        // Defaults to true when unset.
        return preference.getBoolean(PREF_KEY_ENABLE_LEFT_STAMP_HANDLE, true);
    }

    @Override
    public void setLeftStampHandleEnable(boolean enable) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PREF_KEY_ENABLE_LEFT_STAMP_HANDLE, enable);

        // commit() writes synchronously and returns only once the write has finished.
        editor.commit();
    }


    @Override
    public boolean getBottomStampHandleEnable() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        // Unlike the other handle flags, the bottom stamp handle defaults to false.
        return preference.getBoolean(PREF_KEY_ENABLE_BOTTOM_STAMP_HANDLE, false);
    }

    @Override
    public void setBottomStampHandleEnable(boolean enable) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PREF_KEY_ENABLE_BOTTOM_STAMP_HANDLE, enable);
        editor.commit();
    }

    @Override
    public boolean getGNBAnimationEnable() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        // Defaults to true when unset.
        return preference.getBoolean(PREF_KEY_ENABLE_GNB_ANIMATION, true);
    }

    @Override
    public void setGNBAnimationEnable(boolean enable) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PREF_KEY_ENABLE_GNB_ANIMATION, enable);
        editor.commit();
    }

    @Override
    public boolean getLeftTextStampHandleEnable() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        // Defaults to true when unset, as does the bottom text stamp handle below.
        return preference.getBoolean(PREF_KEY_ENABLE_LEFT_TEXT_STAMP_HANDLE, true);
    }

    @Override
    public void setLeftTextStampHandleEnable(boolean enable) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PREF_KEY_ENABLE_LEFT_TEXT_STAMP_HANDLE, enable);
        editor.commit();
    }
    @Override
    public boolean getBottomTextStampHandleEnable() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return preference.getBoolean(PREF_KEY_ENABLE_BOTTOM_TEXT_STAMP_HANDLE, true);
    }

    @Override
    public void setBottomTextStampHandleEnable(boolean enable) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PREF_KEY_ENABLE_BOTTOM_TEXT_STAMP_HANDLE, enable);
        editor.commit();
    }

    @Override
    public float getTextStampInputSize() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
       // Returns 24 when no size was saved, which also replaces EditPreferenceAsyncImpl's -1
       // sentinel on its first load.
       return preference.getFloat(PREF_KEY_TEXT_STAMP_INPUT_SIZE, 24);
    }

    @Override
    public void setTextStampInputSize(float textInputSize) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preference.edit();
        editor.putFloat(PREF_KEY_TEXT_STAMP_INPUT_SIZE, textInputSize);
        // Saved with a synchronous commit, like the flag setters.
        editor.commit();
    }

    @Override
    public WatermarkType getLastWatermark() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        // Stored as the watermark's int id and mapped back through WatermarkType.findById; 0 is
        // passed when nothing was saved.
        int id = preference.getInt(PREF_KEY_LAST_WATERMARK_ID, 0);
        return WatermarkType.findById(id);
    }

    @Override
    public boolean getLastWatermarkIsBlack() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        // Defaults to false when unset.
        return preference.getBoolean(PREF_KEY_LAST_WATERMARK_IS_BLACK, false);
    }

    @Override
    public void setLastWatermark(WatermarkType watermark, boolean isBlack) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preference.edit();
        // The id and the color flag go through one editor, so they are saved together; apply()
        // queues the write and returns at once.
        editor.putInt(PREF_KEY_LAST_WATERMARK_ID, watermark.getId());
        editor.putBoolean(PREF_KEY_LAST_WATERMARK_IS_BLACK, isBlack);
        editor.apply();
    }
}
