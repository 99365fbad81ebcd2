package jp.quatenex.linecamera.android.edit.helper;

import android.view.View;

/**
 * A button that repeats while held: a tap ends with onClickEnd(view, false); holding calls
 * onClickStart, then onClickEventTick every tick milliseconds, and onClickEnd(view, true) when the
 * finger lifts.
 */
public class LongClickEventTickHelper {

	public interface OnLongClickEventTickListener {
		void onClickStart(View view);

		void onClickEventTick(View view);

		void onClickEnd(View view, boolean bActionUp);
	}

	private final ContinualLongPressHelper longPressHelper = new ContinualLongPressHelper();
	private boolean started;

	public LongClickEventTickHelper(final View view, int tick, final OnLongClickEventTickListener listener) {
		if (view == null) {
			return;
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClickEnd(v, false);
			}
		});
		// Consuming the view's own long click keeps the lift after a hold from counting as a tap.
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		longPressHelper.register(view, new ContinualLongPressHelper.OnContinualLongPressListener() {
			@Override
			public boolean onContinualLongPress(View v) {
				if (!started) {
					started = true;
					listener.onClickStart(v);
				}
				listener.onClickEventTick(v);
				return true;
			}

			@Override
			public void onContinualLongPressEnded() {
				started = false;
				listener.onClickEnd(view, true);
			}
		}, tick);
	}
}
