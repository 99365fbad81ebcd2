package jp.quatenex.linecamera.android.common.helper;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Builds players for the camera's short sounds (shutter, focus).
 */
public class MediaPlayerHelper {

	/**
	 * @return the player, or null when the sound cannot be loaded
	 */
	public static MediaPlayer build(Context context, int rawResId) {
		return MediaPlayer.create(context, rawResId);
	}
}
