/*
 * Drives the zoom buttons laid over the photo, stepping the zoom through a fixed list of scales
 * and showing the new zoom in a short-lived label. The constructor finds or inflates the overlay
 * once, and the click listener sends the next step to the ScreenZoomable before handing the tap to
 * any outside listener. The ScreenZoomable reports back through onScaleChanged, which sets which
 * buttons are enabled and restarts the label's timer. The shown flag is kept in step with the
 * layout's visibility, and onSaveState and onRestoreState carry it across a restart.
 */
package jp.quatenex.linecamera.android.edit.controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import java.util.Locale;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;
import jp.quatenex.linecamera.android.edit.listener.VisiblilityChangable;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleCalculator;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenZoomable;

/**
 * The zoom buttons over the photo (deco zoom layout): zoom in and out step through SCALE_STEPS,
 * and a label shows the current zoom for a moment after each change.
 */
public class EditZoomBtnCtrl implements VisiblilityChangable {

	/**
	 * Steps in ascending order; nextScale and updateButtons take the first entry as the lowest
	 * zoom and the last as the highest.
	 */
	static final float[] SCALE_STEPS = { 1f, 1.5f, 2f, 3f, ScreenScaleCalculator.MAX_ZOOM_SCALE };
	/**
	 * Milliseconds the zoom label stays visible after the last change.
	 */
	static final int DISPLAY_TIME = 1000;
	private static final String KEY_SHOWN = "EditZoomBtnCtrl.KEY_SHOWN";

	private final ViewFindableById finder;
	private final ScreenZoomable zoomable;
	private final boolean useDisplay;
	private View layout;
	private View zoomInBtn;
	private View zoomOutBtn;
	private TextView displayView;
	private boolean shown;
	private boolean zoomBtnShown = true;
	private View.OnClickListener onClickListener;

	/**
	 * Posted on displayView, so removeCallbacks on that view cancels a pending hide.
	 */
	private final Runnable hideDisplay = new Runnable() {
		@Override
		public void run() {
			hideZommDisplayViewWithOutAnimation();
		}
	};

	public EditZoomBtnCtrl(Activity owner, ViewFindableById finder, ScreenZoomable zoomable) {
		this(finder, zoomable, true);
	}

	public EditZoomBtnCtrl(final Activity owner, ScreenZoomable zoomable, boolean useDisplay) {
		this(new ViewFindableById() {
			@SuppressWarnings("unchecked")
			@Override
			public <T extends View> T findViewById(int id) {
				return (T) owner.findViewById(id);
			}
		}, zoomable, useDisplay);
	}

	private EditZoomBtnCtrl(ViewFindableById finder, ScreenZoomable zoomable, boolean useDisplay) {
		this.finder = finder;
		this.zoomable = zoomable;
		this.useDisplay = useDisplay;
		initViews();
	}

	private void initViews() {
		// Looks for the inflated layout first, because a ViewStub leaves its parent once inflated
		// and so can be inflated only once.
		layout = finder.findViewById(R.id.deco_zoom_overlay_layout_inflated_id);
		if (layout == null) {
			View stub = finder.findViewById(R.id.deco_zoom_overlay_layout_stub);
			if (stub instanceof ViewStub) {
				layout = ((ViewStub) stub).inflate();
			}
		}
		// Without the overlay the buttons and label stay null; every later method checks for that
		// and does nothing.
		if (layout == null) {
			return;
		}
		zoomInBtn = layout.findViewById(R.id.deco_zoom_in_btn);
		zoomOutBtn = layout.findViewById(R.id.deco_zoom_out_btn);
		displayView = (TextView) layout.findViewById(R.id.deco_zoom_display_text);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The next step is taken from the zoomable's current scale, so a pinch between
				// taps is taken into account.
				zoomable.zoomImmediately(nextScale(zoomable.getScale(), v.getId() == R.id.deco_zoom_in_btn));
				if (onClickListener != null) {
					onClickListener.onClick(v);
				}
			}
		};
		zoomInBtn.setOnClickListener(listener);
		zoomOutBtn.setOnClickListener(listener);
		// The overlay starts hidden, matching shown being false until showDecoZoomLayout is
		// called.
		layout.setVisibility(View.GONE);
		if (displayView != null) {
			displayView.setVisibility(View.GONE);
		}
		updateButtons(zoomable.getScale());
	}

	/** The next step above (or below) scale. */
	static float nextScale(float scale, boolean zoomIn) {
		if (zoomIn) {
			for (float step : SCALE_STEPS) {
				// The 0.01 margin keeps a scale that is just off a step from landing on that same
				// step; for example, 1.4 zooming in skips 1 and returns 1.5.
				if (step > scale + 0.01f) {
					return step;
				}
			}
			// Already at or above the last step, so zooming in stays there.
			return SCALE_STEPS[SCALE_STEPS.length - 1];
		}
		for (int i = SCALE_STEPS.length - 1; i >= 0; i--) {
			if (SCALE_STEPS[i] < scale - 0.01f) {
				return SCALE_STEPS[i];
			}
		}
		// Nothing lies below the scale, so zooming out stays at the first step.
		return SCALE_STEPS[0];
	}

	private void updateButtons(float scale) {
		if (zoomInBtn == null) {
			return;
		}
		// Each button is disabled within 0.01 of its end step; zoomOutBtn is found together with
		// zoomInBtn, so one null check covers both.
		zoomInBtn.setEnabled(scale < SCALE_STEPS[SCALE_STEPS.length - 1] - 0.01f);
		zoomOutBtn.setEnabled(scale > SCALE_STEPS[0] + 0.01f);
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/** The zoom changed: the buttons follow it, and the label shows it for a moment. */
	public void onScaleChanged(float scale, boolean isActionDown) {
		updateButtons(scale);
		if (!useDisplay || displayView == null) {
			return;
		}
		// Locale.US keeps the decimal point fixed; 1.5 shows as "x1.5" and 2 as "x2.0".
		displayView.setText(String.format(Locale.US, "x%.1f", scale));
		// Cancelling and posting again means changes that come quickly one after another keep the
		// label up until one second after the last of them.
		displayView.removeCallbacks(hideDisplay);
		// The text is updated even while hidden, but the label only appears when the overlay is
		// shown.
		if (shown) {
			displayView.setVisibility(View.VISIBLE);
			displayView.postDelayed(hideDisplay, DISPLAY_TIME);
		}
	}

	public void hideZommDisplayViewWithOutAnimation() {
		if (displayView != null) {
			displayView.removeCallbacks(hideDisplay);
			displayView.setVisibility(View.GONE);
		}
	}

	public void showDecoZoomLayout() {
		showDecoZoomLayout(true);
	}

	public void showDecoZoomLayout(boolean bringToFront) {
		shown = true;
		if (layout != null) {
			layout.setVisibility(View.VISIBLE);
			if (bringToFront) {
				layout.bringToFront();
			}
		}
	}

	public void hideDecoZoomLayout() {
		shown = false;
		hideZommDisplayViewWithOutAnimation();
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
	}

	public boolean isShown() {
		return shown;
	}

	@Override
	public void show() {
		showDecoZoomLayout();
	}

	@Override
	public void hide() {
		hideDecoZoomLayout();
	}

	public void showZoomBtn() {
		// Remembered so that onResume can bring the buttons back in the same state.
		zoomBtnShown = true;
		setBtnVisibility(View.VISIBLE);
	}

	public void hideZoomBtn() {
		zoomBtnShown = false;
		setBtnVisibility(View.GONE);
	}

	private void setBtnVisibility(int visibility) {
		if (zoomInBtn != null) {
			zoomInBtn.setVisibility(visibility);
			zoomOutBtn.setVisibility(visibility);
		}
	}

	public void bringToFront() {
		bringToFront(true);
	}

	/**
	 * Raises the layout and the overlay panel that holds it, so that the buttons lie over the crop
	 * view's stage mask and the stamps; with invalidate the parent redraws at once.
	 */
	public void bringToFront(boolean invalidate) {
		// Raising a hidden layout would do nothing useful, so this only happens while shown.
		if (layout != null && shown) {
			layout.bringToFront();
			((View) layout.getParent()).bringToFront();
			if (invalidate) {
				layout.invalidate();
			}
		}
	}

	public void onResume() {
		updateButtons(zoomable.getScale());
		// Re-reads the scale, because the zoom may have changed while paused without
		// onScaleChanged reaching the buttons.
		setBtnVisibility(zoomBtnShown ? View.VISIBLE : View.GONE);
	}

	public void onPause() {
		hideZommDisplayViewWithOutAnimation();
	}

	public void onDestory() {
		hideZommDisplayViewWithOutAnimation();
		onClickListener = null;
	}

	public void onSaveState(Bundle outState) {
		outState.putBoolean(KEY_SHOWN, shown);
	}

	public void onRestoreState(Bundle savedInstanceState) {
		// A bundle without the key counts as hidden.
		if (savedInstanceState.getBoolean(KEY_SHOWN, false)) {
			showDecoZoomLayout();
		} else {
			hideDecoZoomLayout();
		}
	}
}
