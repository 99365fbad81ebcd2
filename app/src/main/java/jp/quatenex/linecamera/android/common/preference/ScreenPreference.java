package jp.quatenex.linecamera.android.common.preference;

import android.content.Context;

import jp.quatenex.linecamera.android.edit.model.Size;

/**
 * Measured screen sizes kept across launches, so a screen need not wait for its first layout.
 */
public class ScreenPreference {
    static final String PREFERENCE_FILE_NAME = "screenSettings";
    static final String PREF_KEY_SKIN_AND_HOME_WIDTH = "skinAndHomeWidth";
    static final String PREF_KEY_SKIN_AND_HOME_HEIGHT = "skinAndHomeHeight";

    private final HandyPreference pref;

    public ScreenPreference(Context context) {
        pref = new HandyPreference(context, PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    /** The root size of the skin and home settings screen, or null before it was measured. */
    public Size getSkinAndHomeSize() {
        if (!pref.contains(PREF_KEY_SKIN_AND_HOME_HEIGHT)) {
            return null;
        }
        return new Size(pref.getInt(PREF_KEY_SKIN_AND_HOME_WIDTH, 0), pref.getInt(PREF_KEY_SKIN_AND_HOME_HEIGHT, 0));
    }

    public void putSkinAndHomeSize(Size size) {
        pref.putInt(PREF_KEY_SKIN_AND_HOME_WIDTH, size.width);
        pref.putInt(PREF_KEY_SKIN_AND_HOME_HEIGHT, size.height);
    }
}
