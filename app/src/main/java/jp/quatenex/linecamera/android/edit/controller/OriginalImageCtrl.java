/*
 * Shows the cropped picture from EditCtrlHolder over the edit screen while the "original" button
 * is held down. A DOWN touch calls the optional click listener, shows a tooltip, fades the image
 * in and hides the overlay button layouts. UP or CANCEL fades the image out. When that fade ends,
 * the image is cleared and each overlay layout gets back the visibility it had before. The
 * overlaysHidden flag keeps repeated show or hide calls from overwriting the visibilities saved in
 * the view tags.
 */
package jp.quatenex.linecamera.android.edit.controller;

import android.graphics.Matrix;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.EditCtrlHolder;
import jp.quatenex.linecamera.android.common.helper.AlphaAnimationHelper;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.tooltip.SimpleTooltipCtrl;
import jp.quatenex.linecamera.android.edit.attribute.AbleToShow;
import jp.quatenex.linecamera.android.gallery.widget.AutoFitButton;

public class OriginalImageCtrl implements View.OnTouchListener, AbleToShow {
	
	/**
	 * Called on each press before the image shows. The one-argument setButtonVisibility sets it
	 * back to null.
	 */
	private View.OnClickListener onOriginalClickListener;
	private final EditCtrlHolder holder;
	private final View original;
	private final ImageView originalImageView;
	private final AutoFitButton originalButton;
	
	/**
	 * Layouts hidden while the original is shown and restored after the fade-out ends.
	 */
	final private int [] overlayViewIds;

	public OriginalImageCtrl(EditCtrlHolder holder) {
		this.holder = holder;
		original = holder.findViewById(R.id.original_layout_holder);
		originalImageView = (ImageView) holder.findViewById(R.id.original_picture_image);
		originalButton = (AutoFitButton) holder.findViewById(R.id.original_button);
		
		overlayViewIds = new int[]{
				R.id.deco_overlay_btn_layout,
				R.id.deco_detail_menu_layout,
				R.id.deco_floating_bottom_btn_layout_inflated_id
		};
		
		
		// Touch, not click, drives this control, so the image stays up only while the finger is
		// down.
		originalButton.setOnTouchListener(this);
		
		ResType.BG.apply(originalButton, Option.DEEPCOPY, 
				new StyleGuide[]{
			StyleGuide.BG01_01_95_AND_P1_01_90, 
			StyleGuide.LINE01_01} );
		ResType.TEXT.apply(originalButton, StyleGuide.SELECTABLE_TEXT);

	}
	
	public void setButtonVisibility(int value) {
		setButtonVisibility(value, null);
	}
	
	public void setButtonVisibility(int value, View.OnClickListener onClickListener) {
		// Brings the holder layout to the front so the button and image draw above sibling views.
		original.bringToFront();
		originalButton.setVisibility(value);
		this.onOriginalClickListener = onClickListener;
	}
	
	public boolean isVisible() {
		// Checks the image view, not the button. It stays VISIBLE until the fade-out finishes.
		return originalImageView.getVisibility() == View.VISIBLE;
	}
	
	@Override
	public void show(boolean haptic) {
		original.bringToFront();
		holder.getToolTipCtrl().simpleCtrl.show(new SimpleTooltipCtrl.Param.Builder()
				.icon(0)
				.position(holder.findViewById(R.id.bottom_layout))
				.text(R.string.filter_original)
				.offsetInDp(30.0F)
				.build());
		if (haptic) {
			originalImageView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		}
		// The bitmap is set on every show because hide() clears it.
		originalImageView.setImageBitmap(holder.getCropImage());
		AlphaAnimationHelper.show(originalImageView, true, true, ANIMATION_DURATION);

		setOverlayViewsVisibility(false);
	}

	private boolean overlaysHidden;

	private void setOverlayViewsVisibility(boolean isVisible) {
		// Hiding stores each layout's current visibility in its tag. Showing restores that value,
		// or VISIBLE when no Integer tag is present. Layouts that are not found are skipped. A call
		// that finds the overlays already hidden or shown does nothing, so a second hide keeps the
		// stored values.
		if (overlaysHidden == !isVisible) {
			return;
		}
		overlaysHidden = !isVisible;
		for(int viewId : overlayViewIds) {
			View btnLayout = holder.findViewById(viewId);
			if (btnLayout != null) {
				if (isVisible == false) {
					btnLayout.setTag(btnLayout.getVisibility());
					btnLayout.setVisibility(View.GONE);
				}
				else {
					if (btnLayout.getTag() instanceof Integer) {
						btnLayout.setVisibility((Integer) btnLayout.getTag());
					}
					else {
						btnLayout.setVisibility(View.VISIBLE);
					}
				}
				// The floating bottom layout is also raised to the front when restored, so it
				// draws above the original layout, which show() raised earlier.
				if (isVisible == true && viewId == R.id.deco_floating_bottom_btn_layout_inflated_id) {
					btnLayout.bringToFront();
				}
			}
		}
	}
	
	@Override
	public void hide() {
		// The overlays stay hidden until the fade-out ends, then reappear together with clearing
		// the bitmap.
		AlphaAnimationHelper.show(originalImageView, false, true, ANIMATION_DURATION, new AlphaAnimationHelper.OnEndAnimationListener() {
			@Override
			public void onEndAnimation() {
				originalImageView.setImageBitmap(null);
				originalImageView.setVisibility(View.GONE);
				setOverlayViewsVisibility(true);
			}
		});
		holder.getToolTipCtrl().simpleCtrl.hide();
	}

	public void setImageMatrix(Matrix matrix) {
		// An identity matrix falls back to FIT_CENTER. Any other matrix is applied as is with the
		// MATRIX scale type.
		if (matrix.isIdentity()) {
			originalImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		else {
			originalImageView.setScaleType(ImageView.ScaleType.MATRIX);
			originalImageView.setImageMatrix(matrix);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// DOWN shows without haptic feedback. UP and CANCEL both hide, so a touch that slides off
		// the button still ends the preview.
		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_UP :
			case MotionEvent.ACTION_CANCEL : 
				hide();
				break;
			case MotionEvent.ACTION_DOWN :
				if (onOriginalClickListener != null) {
					onOriginalClickListener.onClick(v);
				}
				show(false);
				break;
			default : break;
		}
		// Returning false leaves the event unconsumed, so the button's own touch handling still
		// runs.
		return false;
	}

	/**
	 * Fade duration used for both showing and hiding the image.
	 */
	private final int ANIMATION_DURATION = 200;
}
