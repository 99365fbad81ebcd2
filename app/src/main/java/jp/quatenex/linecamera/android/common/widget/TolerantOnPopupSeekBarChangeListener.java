package jp.quatenex.linecamera.android.common.widget;

import android.widget.SeekBar;

/**
 * TolerantOnSeekBarChangeListener (snapping, delayed and tolerant progress reports) for a
 * PopupSeekBar; subclasses build and fill the popup.
 */
public abstract class TolerantOnPopupSeekBarChangeListener extends TolerantOnSeekBarChangeListener
		implements PopupSeekBar.OnPopupSeekBarChangeListener {

	public TolerantOnPopupSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
		super(listener);
	}
}
