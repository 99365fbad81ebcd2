/*
 * Drives a PopupSeekBar with synthetic touch events and watches what its listener sees: the popup
 * view it creates, the effective progress it reports and whether tracking stopped. setUp lays a
 * 200-pixel-wide bar with no padding in an activity, sets the 20 percent ticks on a 100 range and
 * installs the listener; each test then drags and checks the popup, the snapped value and the
 * callbacks.
 */
package jp.quatenex.linecamera.android.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import jp.quatenex.linecamera.android.common.helper.PopupSeekBarHelper;

/**
 * A popup seek bar shows its popup while dragged, snaps to ticks and reports its value.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupSeekBarTest {

	private PopupSeekBar seekBar;
	/**
	 * Every effective progress passed to onProgressChanged, in order; the last entry is the latest
	 * value.
	 */
	private final List<Integer> reported = new ArrayList<Integer>();
	/**
	 * Set when the bar asks the listener for its popup view, so it stays null until a drag starts.
	 */
	private TextView popup;
	/**
	 * Set by onStopTrackingTouch; the tests read it to see the drag ended.
	 */
	private boolean stopped;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		seekBar = new PopupSeekBar(activity);
		// No padding makes the track span the full 200 pixels, so an x position maps straight to a
		// share of the range.
		seekBar.setPadding(0, 0, 0, 0);
		root.addView(seekBar, new FrameLayout.LayoutParams(200, 40));
		activity.setContentView(root);
		// The ticks the bar snaps to; the first test's drag ends near the 40 tick.
		seekBar.setTicks(PopupSeekBarHelper.PERCENT_20_TICKS, 100);
		// the listener as FilterCtrlImpl's opacity bar uses it
		seekBar.setOnSeekBarChangeListener(new PopupSeekBar.OnPopupSeekBarChangeListener() {
			@Override
			public View onCreateView(Context context) {
				popup = (TextView) PopupSeekBarHelper.inflatePopupLayout(context, false);
				return popup;
			}

			@Override
			public void onUpdateView(View view, PopupSeekBar bar) {
				((TextView) view).setText(bar.getEffectiveProgress() + "%");
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Records the snapped effective progress rather than the raw progress argument.
				reported.add(((PopupSeekBar) bar).getEffectiveProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				stopped = true;
			}
		});
		// Lets the layout pass run so the bar has its 200-pixel width before any touch.
		ShadowLooper.idleMainLooper();
	}

	private void touch(int action, float x) {
		long now = SystemClock.uptimeMillis();
		// y is 20, the middle of the 40-pixel-high bar, so every touch lands on it.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, 20, 0);
		seekBar.dispatchTouchEvent(e);
		e.recycle();
		// Runs whatever the bar posted, such as showing, updating or hiding the popup, before the
		// test looks.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void dragShowsPopupSnapsToTickAndReportsValue() {
		// Down at 60, then a move to 83: 83 of 200 pixels is 41.5 percent of the range.
		touch(MotionEvent.ACTION_DOWN, 60);
		touch(MotionEvent.ACTION_MOVE, 83);
		assertTrue(popup != null);
		assertTrue(popup.isAttachedToWindow());
		// 41% of the bar is within the snapping distance of the 40% tick
		assertEquals(40, seekBar.getEffectiveProgress());
		assertEquals("40%", popup.getText().toString());
		assertEquals(Integer.valueOf(40), reported.get(reported.size() - 1));

		// Lifting the finger ends tracking, which calls onStopTrackingTouch and takes the popup
		// off the window.
		touch(MotionEvent.ACTION_UP, 83);
		assertTrue(stopped);
		assertFalse(popup.isAttachedToWindow());
	}

	@Test
	public void cancelTrackingIgnoresTheRestOfTheDrag() {
		touch(MotionEvent.ACTION_DOWN, 100);
		touch(MotionEvent.ACTION_MOVE, 110);
		// Cancelled mid-drag, the bar stops tracking as on a lift, so the rest of the drag is
		// ignored.
		seekBar.cancelTracking();
		assertTrue(stopped);
		// The count before the next move; the same size after it shows the move reported nothing.
		int count = reported.size();
		touch(MotionEvent.ACTION_MOVE, 150);
		assertEquals(count, reported.size());
		assertFalse(popup.isAttachedToWindow());
	}
}
