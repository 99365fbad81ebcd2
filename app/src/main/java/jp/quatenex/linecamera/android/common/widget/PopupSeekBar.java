package jp.quatenex.linecamera.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;

/**
 * A seek bar that shows a popup above its thumb while it is dragged. The listener creates the
 * popup view and fills it on every change. The effective progress runs from 0 to the maximum
 * given with setTicks; user drags snap to the ticks (percent positions) they come close to.
 */
public class PopupSeekBar extends SeekBarCompat {

	/**
	 * Listener that also builds and updates the popup view.
	 */
	public interface OnPopupSeekBarChangeListener extends SeekBar.OnSeekBarChangeListener {
		View onCreateView(Context context);

		void onUpdateView(View view, PopupSeekBar seekBar);
	}

	static final long HIDE_DELAY_MS = 1000;
	/** A drag closer than this percent to a tick lands on the tick. */
	static final int SNAP_PERCENT = 2;

	private OnSeekBarChangeListener listener;
	private OnPopupSeekBarChangeListener popupListener;
	private PopupWindow popupWindow;
	private View popupView;
	private boolean tracking;
	private boolean waitingBeforeHide;
	private int[] ticks = new int[0];

	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			hidePopupImmediately();
		}
	};

	public PopupSeekBar(Context context) {
		super(context);
		init();
	}

	public PopupSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PopupSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				tracking = true;
				showPopup();
				if (listener != null) {
					listener.onStartTrackingTouch(seekBar);
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && tracking) {
					int snapped = snap(progress);
					if (snapped != progress) {
						setProgress(snapped);
						return;
					}
				}
				updatePopup();
				if (listener != null && (tracking || !fromUser)) {
					listener.onProgressChanged(seekBar, progress, fromUser);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (!tracking) {
					return;
				}
				tracking = false;
				if (listener != null) {
					listener.onStopTrackingTouch(seekBar);
				}
				hidePopup();
			}
		});
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
		popupListener = l instanceof OnPopupSeekBarChangeListener ? (OnPopupSeekBarChangeListener) l : null;
		popupView = null;
	}

	/**
	 * @param ticks snapping positions in percent of the maximum (PopupSeekBarHelper's sets)
	 * @param max the largest effective progress
	 */
	public void setTicks(int[] ticks, int max) {
		this.ticks = ticks;
		setMax(max);
	}

	int snap(int progress) {
		int max = getMax();
		for (int tick : ticks) {
			int tickProgress = max * tick / 100;
			if (Math.abs(progress - tickProgress) * 100 <= max * SNAP_PERCENT) {
				return tickProgress;
			}
		}
		return progress;
	}

	public int getEffectiveProgress() {
		return getProgress();
	}

	public void setEffectiveProgress(int progress) {
		setProgress(progress);
	}

	/**
	 * The progress in percent of the maximum, as text.
	 */
	public String getPercent() {
		int max = getMax();
		return String.valueOf(max == 0 ? 0 : Math.round(getProgress() * 100f / max));
	}

	/**
	 * With the flag set the popup stays a moment after the drag ends.
	 */
	public void setWatingBeforeHideFlag(boolean waiting) {
		this.waitingBeforeHide = waiting;
	}

	/**
	 * Ends the current drag as if the finger were lifted; the rest of the drag is ignored.
	 */
	public void cancelTracking() {
		if (tracking) {
			tracking = false;
			if (listener != null) {
				listener.onStopTrackingTouch(this);
			}
		}
		hidePopupImmediately();
	}

	/**
	 * Shows the popup without a drag and hides it after a moment.
	 */
	public void showPopupManually() {
		showPopup();
		removeCallbacks(hideRunnable);
		postDelayed(hideRunnable, HIDE_DELAY_MS);
	}

	public void hidePopupImmediately() {
		removeCallbacks(hideRunnable);
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	private void hidePopup() {
		if (waitingBeforeHide) {
			removeCallbacks(hideRunnable);
			postDelayed(hideRunnable, HIDE_DELAY_MS);
		} else {
			hidePopupImmediately();
		}
	}

	private void showPopup() {
		removeCallbacks(hideRunnable);
		if (popupListener == null || getWindowToken() == null) {
			return;
		}
		if (popupView == null) {
			popupView = popupListener.onCreateView(getContext());
			if (popupView == null) {
				return;
			}
			popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		popupListener.onUpdateView(popupView, this);
		int[] loc = new int[2];
		getLocationInWindow(loc);
		if (!popupWindow.isShowing()) {
			popupWindow.showAtLocation(this, Gravity.NO_GRAVITY, thumbX(loc[0]), loc[1] - getHeight());
		}
	}

	private void updatePopup() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupListener.onUpdateView(popupView, this);
			int[] loc = new int[2];
			getLocationInWindow(loc);
			popupWindow.update(thumbX(loc[0]), loc[1] - getHeight(), -1, -1);
		}
	}

	private int thumbX(int left) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int max = Math.max(1, getMax());
		return left + getPaddingLeft() + width * getProgress() / max;
	}
}
