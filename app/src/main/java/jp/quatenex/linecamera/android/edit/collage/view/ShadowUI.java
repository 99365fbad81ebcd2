/*
 * Builds a shadow settings panel in code on first show and writes the user's choices straight into
 * the collage model's free layout settings. Each colour button and the distance seek bar call a
 * setter that updates the model, marks the collage modified, invalidates the collage stamps and
 * notifies the state listener. Showing syncs the seek bar from the model and raises the panel.
 * Hiding clears the model's shadow flag and closes the bottom menu.
 */
package jp.quatenex.linecamera.android.edit.collage.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.tooltip.TooltipCtrl;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageCtrlImpl;
import jp.quatenex.linecamera.android.edit.collage.model.FreeTypeModel;
import jp.quatenex.linecamera.android.edit.listener.OnStateChangedListener;

/**
 * The shadow panel of the free layout: the shadow colour (or none) and how far it falls.
 */
public class ShadowUI {
	/**
	 * Zero, which is fully transparent, is the "none" choice; the other colours keep their alpha
	 * for the shadow but are shown opaque on their buttons.
	 */
	static final int[] SHADOW_COLORS = {0x00000000, 0x66000000, 0x99000000, 0x99FFFFFF, 0x99FF6C00};
	/**
	 * Seek bar maximum; with the divide by 100 in setShadowDistance, the offset runs from 0 to
	 * 0.2.
	 */
	static final int MAX_DISTANCE = 20;

	private final Activity owner;
	private final CollageCtrlImpl controller;
	private final TooltipCtrl tooltipCtrl;
	private final OnStateChangedListener onStateChangedListener;
	private View panel;
	private SeekBar distanceSeekBar;

	public ShadowUI(Activity owner, CollageCtrlImpl controller, TooltipCtrl tooltipCtrl, OnStateChangedListener onStateChangedListener) {
		this.owner = owner;
		this.controller = controller;
		this.tooltipCtrl = tooltipCtrl;
		this.onStateChangedListener = onStateChangedListener;
	}

	private void lazyInit() {
		// Later calls reuse the panel, so the views and listeners are built once per instance.
		if (panel != null) {
			return;
		}
		LinearLayout layout = new LinearLayout(owner);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(0xEE222222);
		// A clickable panel takes the taps itself, so they do not reach the collage views behind
		// it.
		layout.setClickable(true);
		LinearLayout colors = new LinearLayout(owner);
		for (final int color : SHADOW_COLORS) {
			Button button = new Button(owner);
			button.setText(color == 0 ? owner.getString(R.string.collage_shadow_none) : "");
			button.setBackgroundColor(color == 0 ? Color.DKGRAY : color | 0xFF000000);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setShadowColor(color);
				}
			});
			colors.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		layout.addView(colors);
		distanceSeekBar = new SeekBar(owner);
		distanceSeekBar.setMax(MAX_DISTANCE);
		distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Ignores programmatic changes, so the setProgress call in showShadowUI neither
				// writes the model nor marks it modified.
				if (fromUser) {
					setShadowDistance(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		layout.addView(distanceSeekBar);
		Button close = new Button(owner);
		close.setText(R.string.collage_shadow_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideShadowUI();
			}
		});
		layout.addView(close);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		((ViewGroup) owner.findViewById(android.R.id.content)).addView(layout, params);
		panel = layout;
	}

	void setShadowColor(int color) {
		controller.getCollageModel().getFreeTypeModel().freeShadowColor = color;
		controller.setIsModified(true);
		controller.invalidateCollageStamps();
		onStateChangedListener.onStateChanged();
	}

	void setShadowDistance(int progress) {
		FreeTypeModel model = controller.getCollageModel().getFreeTypeModel();
		float distance = progress / 100f;
		// The same fraction is used for both axes: progress 4 gives 0.04 across and down, the
		// model's default.
		model.freeShadowDistance.set(distance, distance);
		controller.setIsModified(true);
		controller.invalidateCollageStamps();
		onStateChangedListener.onStateChanged();
	}

	public void showShadowUI() {
		lazyInit();
		if (tooltipCtrl != null) {
			tooltipCtrl.hideAll();
		}
		FreeTypeModel model = controller.getCollageModel().getFreeTypeModel();
		// Reads only the x offset, scaled back to a step: 0.04 becomes 4.
		distanceSeekBar.setProgress(Math.round(model.freeShadowDistance.xPos * 100));
		controller.getCollageModel().showShadowUI = true;
		panel.setVisibility(View.VISIBLE);
		panel.bringToFront();
	}

	private void hideShadowUI() {
		controller.getCollageModel().showShadowUI = false;
		if (panel != null) {
			panel.setVisibility(View.GONE);
		}
		controller.setBottomMenuUIVisible(false);
	}

	public boolean onBackPressed() {
		// Returns false before the panel is built or while it is hidden, leaving the back press to
		// the caller.
		if (panel != null && panel.getVisibility() == View.VISIBLE) {
			hideShadowUI();
			return true;
		}
		return false;
	}
}
