package jp.quatenex.linecamera.android.common.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar of discrete levels (0 to max), such as the touch brush radius.
 */
public class LevelSeekBar extends SeekBar {

	public LevelSeekBar(Context context) {
		super(context);
	}

	public LevelSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LevelSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getLevel() {
		return getProgress();
	}

	public void setLevel(int level) {
		setProgress(level);
	}

	/**
	 * The listener gets the level as progress.
	 */
	public void setOnLevelChangeListener(OnSeekBarChangeListener listener) {
		setOnSeekBarChangeListener(listener);
	}

	/**
	 * @param activeColor colour of the levels up to the current one
	 * @param inactiveColor colour of the levels above it
	 */
	public void setLevelColors(int activeColor, int inactiveColor) {
		setProgressTintList(ColorStateList.valueOf(activeColor));
		setProgressBackgroundTintList(ColorStateList.valueOf(inactiveColor));
		setThumbTintList(ColorStateList.valueOf(activeColor));
	}
}
