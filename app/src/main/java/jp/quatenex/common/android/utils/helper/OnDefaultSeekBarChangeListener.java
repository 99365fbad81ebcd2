package jp.quatenex.common.android.utils.helper;

import android.widget.SeekBar;

/**
 * A SeekBar listener whose methods do nothing, for callers that want only some of them.
 */
public class OnDefaultSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
