package jp.quatenex.common.android.utils.helper;

import android.content.Context;
import android.media.AudioManager;

/**
 * Whether the device may play sounds now.
 */
public class AudioHelper {

    /**
     * False in silent or vibrate mode.
     */
    public static boolean canSound(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am != null && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }
}
