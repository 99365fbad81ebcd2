/*
 * Stores the drawable passed to setThumb in its own field and returns that field from getThumb, so
 * the value read back comes from this class rather than from the platform's getter.
 */
package jp.quatenex.linecamera.android.common.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar that remembers its thumb, so getThumb() works on every API level.
 */
public class SeekBarCompat extends SeekBar {

	private Drawable thumbCompat;

	public SeekBarCompat(Context context) {
		super(context);
	}

	public SeekBarCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SeekBarCompat(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setThumb(Drawable thumb) {
		thumbCompat = thumb;
		super.setThumb(thumb);
	}

	@Override
	public Drawable getThumb() {
		return thumbCompat;
	}
}
