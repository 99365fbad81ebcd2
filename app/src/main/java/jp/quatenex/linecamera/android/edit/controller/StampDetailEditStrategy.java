/*
 * A DetailEditStrategy that applies detail editing to the focused stamp through StampCtrl.
 * refreshDetailProperties pulls the focused stamp's properties, setSafeBitmap pushes edited
 * bitmaps back with them, and onCloseManualEditMenu either commits them or reloads the stamp.
 * Around the show and hide animation and the flip animation, it disables the bottom, delete,
 * detail and top buttons, then re-enables them from the animation's end or error callback. In live
 * mode the button lookups are skipped.
 */
package jp.quatenex.linecamera.android.edit.controller;

import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.preference.TooltipPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.tooltip.SmartTooltipType;
import jp.quatenex.linecamera.android.edit.listener.AnimationEndListener;
import jp.quatenex.linecamera.android.edit.model.DetailBtnHolder;
import jp.quatenex.linecamera.android.edit.model.DetailProperties;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.stamp.StampCtrl;
import jp.quatenex.linecamera.android.edit.stamp.StampObject;
import jp.quatenex.linecamera.android.gallery.widget.AutoFitButton;

public class StampDetailEditStrategy implements DetailEditStrategy{
	
	/**
	 * The stamp controller that supplies bitmaps and properties and runs the focus and flip
	 * animations.
	 */
	private StampCtrl stampCtl;
	private final EditModel em;
	/**
	 * Starts as an empty DetailProperties so that getNonNullDetailProperties has a value before
	 * the first refresh. After that it holds whatever StampCtrl returns.
	 */
	private DetailProperties currImageProperties = new DetailProperties();
	private ViewGroup parent;
	/**
	 * Looked up only outside live mode. In live mode it stays null.
	 */
	private View detailMenuLayout;

	public StampDetailEditStrategy(StampCtrl stampCtl, ViewGroup parent, EditModel em) {
		this.stampCtl = stampCtl;
		this.parent = parent;
		this.em = em;
		if (!em.isLiveMode()){
			detailMenuLayout = parent.findViewById(R.id.deco_detail_menu_layout);
		}
	}

	@Override
	public SafeBitmap getOriginalSafeBitmap() {
		return stampCtl.getOriginalBitmapFromFocuesdStamp();
	}
	
	@Override
	public SafeBitmap getCurrentSafeBitmap(){
		return stampCtl.getBitmapFromFocusedStamp();
	}

	@Override
	public void refreshDetailProperties() {
		currImageProperties = stampCtl.getFocusedStampImageProperties();
	}

	@Override
	public DetailProperties getNonNullDetailProperties() {
		return currImageProperties;
	}

	@Override
	public void onVisibilityAnimationBefore(boolean isShowing) {
		//don't show the smart tooltip again
		TooltipPreferenceAsyncImpl.instance().clearNeedToShowSmartTooltipFlag(SmartTooltipType.SMART_TOOLTIP_STAMP_DETAIL.tooltipId);
		
		// Marks manual mode and the animating state first. The buttons disabled here are turned
		// back on only by onAnimationEndOrError in showFocusedStampAnimation.
		stampCtl.setManualModeActivated(isShowing);
		stampCtl.setManualModeAnimatingStatus(true);
		setAnimRelativeBtnClickable(false);
		setAllBottomBtnStatus(false);
		if(!em.isLiveMode()){
			detailMenuLayout.findViewById(R.id.detail_flip_btn).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onVisibilityAnimationAfter(boolean isShowing, boolean useAnimation, final AnimationEndListener listener){
		showFocusedStampAnimation(!isShowing, useAnimation, listener);
	}
	
	private void showFocusedStampAnimation(final boolean reverseAnim, boolean useAnimation, final AnimationEndListener focusAnimEndListener){
		// The stamp is fitted into the area above the detail layout. With margin 20, a layout
		// width of 1080 and a layout top of 1200, the box is 1040 wide and 1160 high. The same
		// margin is used on all four sides.
		int margin = parent.getResources().getDimensionPixelSize(R.dimen.menual_edit_mode_stamp_margin);
	    int topMargin = margin;
	    View manualModeLayout = detailMenuLayout.findViewById(R.id.detail_mode_layout_inflated_id);
	    // A detail layout shown for the first time has no size yet: it is laid out here first.
	    if (!ViewCompat.isLaidOut(manualModeLayout)) {
	        // Measures with the menu's current exact size and lays it out at its current bounds,
	        // so the getWidth and getTop reads below are not zero.
	        detailMenuLayout.measure(View.MeasureSpec.makeMeasureSpec(detailMenuLayout.getWidth(), View.MeasureSpec.EXACTLY),
	                View.MeasureSpec.makeMeasureSpec(detailMenuLayout.getHeight(), View.MeasureSpec.EXACTLY));
	        detailMenuLayout.layout(detailMenuLayout.getLeft(), detailMenuLayout.getTop(), detailMenuLayout.getRight(), detailMenuLayout.getBottom());
	    }
		Rect marginRect = new Rect(margin, topMargin, margin, margin);
		int width = manualModeLayout.getWidth() - margin*2;
		int height = manualModeLayout.getTop() - margin - topMargin;
		final DetailBtnHolder layoutHolder = stampCtl.getLayoutHolder(); 
		// End and error both run the same cleanup before the caller's listener is told, so the
		// buttons recover even when the animation fails.
		stampCtl.showFocusedStampAnimation(width, height, marginRect,  reverseAnim, useAnimation, new AnimationEndListener(){
			@Override
			public void onAnimationEnd() {
				onAnimationEndOrError();
				if (focusAnimEndListener != null) {
					focusAnimEndListener.onAnimationEnd();
				}
			}
			@Override
			public void onAnimationError() {
				onAnimationEndOrError();
				if (focusAnimEndListener != null) {
					focusAnimEndListener.onAnimationError();
				}
			}

			private void onAnimationEndOrError() {
				setAnimRelativeBtnClickable(true);
				// reverseAnim is true when hiding, so bottom buttons end disabled after showing and
				// enabled after hiding.
				setAllBottomBtnStatus(reverseAnim);
				layoutHolder.setDetailBtnClickable(true);
				stampCtl.setManualModeAnimatingStatus(false);
				layoutHolder.setDetailBtnClickable(true);
			}
		});
	}

	@Override
	public void commitDetailProperties(){
		//do nothing
	}
	
	@Override
	public void setSafeBitmap(SafeBitmap bitmap){
		// Each edited bitmap goes to the focused stamp along with the properties last pulled by
		// refreshDetailProperties.
		stampCtl.setFocusedStampBitmapForManualThread(bitmap, currImageProperties);
	}

	@Override
	public void onCloseManualEditMenu(boolean completed) {
		// Completed applies the current properties to the stamp. Cancelled reloads the focused
		// stamp with false, while reset() reloads it with true.
		if(completed){
			stampCtl.changeFocusedBitmap(currImageProperties);
		} else{
			stampCtl.reloadFocusedStamp(false);
		}
	}
	
	/**
	 * Enables or disables the five stamp bottom buttons. Any button not found in parent is
	 * skipped.
	 */
	private void setAllBottomBtnStatus(boolean isEnabled){
		if(!em.isLiveMode()){
	    	AutoFitButton decoGridBtn = (AutoFitButton) parent.findViewById(R.id.stamp_list_btn);
			if(decoGridBtn != null){
				decoGridBtn.setEnabled(isEnabled);
			}
	    	AutoFitButton stampPhotoBtn = (AutoFitButton) parent.findViewById(R.id.stamp_photo_btn);
			if(stampPhotoBtn != null){
				stampPhotoBtn.setEnabled(isEnabled);
			}
	    	AutoFitButton stampDrawBtn = (AutoFitButton) parent.findViewById(R.id.stamp_draw_btn);
			if(stampDrawBtn != null){
				stampDrawBtn.setEnabled(isEnabled);
			}
	    	AutoFitButton stampUndoBtn = (AutoFitButton) parent.findViewById(R.id.stamp_undo_btn);
			if(stampUndoBtn != null){
				stampUndoBtn.setEnabled(isEnabled);
			}
	    	AutoFitButton stampDeleteBtn = (AutoFitButton) parent.findViewById(R.id.stamp_delete_btn);
			if(stampDeleteBtn != null){
				stampDeleteBtn.setEnabled(isEnabled);
			}
		}
	}
	
	/**
	 * Sets whether the filter, frame, stamp, brush, text and next buttons can be clicked. Any
	 * button not found is skipped.
	 */
	private void setAllGNBBtnClickable(boolean isClickable){
		if(!em.isLiveMode()){
			View filterBtn = parent.findViewById(R.id.filter_btn);
			if(filterBtn != null){
				filterBtn.setClickable(isClickable);
			}
	
			View frameBtn = parent.findViewById(R.id.frame_btn);
			if(frameBtn != null){
				frameBtn.setClickable(isClickable);
			}
	
			View stampBtn = parent.findViewById(R.id.stamp_btn);
			if(stampBtn != null){
				stampBtn.setClickable(isClickable);
			}
			
			View brushBtn = parent.findViewById(R.id.brush_btn);
			if(brushBtn != null){
				brushBtn.setClickable(isClickable);
			}
			
			View textBtn = parent.findViewById(R.id.text_btn);
			if(textBtn != null){
				textBtn.setClickable(isClickable);
			}
			
			View nextBtn = parent.findViewById(R.id.next_btn);
			if(nextBtn != null){
				nextBtn.setClickable(isClickable);
			}
		}
	}


	@Override
	public void reset() {
		stampCtl.reloadFocusedStamp(true);
	}

	@Override
	public void onFlipAnimation(final AnimationEndListener listener) {
		// These buttons stay unclickable for the whole flip and come back on end or error, before
		// the caller's listener runs.
		setAllGNBBtnClickable(false);
		AnimationEndListener flipAnimListener = new AnimationEndListener(){
			@Override
			public void onAnimationEnd() {
				setAllGNBBtnClickable(true);
				if (listener != null) {
					listener.onAnimationEnd();
				}
			}
			@Override
			public void onAnimationError() {
				setAllGNBBtnClickable(true);
				if (listener != null) {
					listener.onAnimationError();
				}
			}
		};
		stampCtl.showFocusedStampFlipAnimation(flipAnimListener);
	}
	
	private void setAnimRelativeBtnClickable(boolean isClickable){
		if(!em.isLiveMode()){
			View stampDeleteBtn = parent.findViewById(R.id.stamp_delete_btn);
			// The delete button and the detail buttons are switched together, so neither can be
			// pressed mid-animation.
			stampDeleteBtn.setClickable(isClickable);
			DetailBtnHolder layoutHolder = stampCtl.getLayoutHolder();
			layoutHolder.setDetailBtnClickable(isClickable);
		}
	}
	
	public boolean isBrushStamp(){
		StampObject object = stampCtl.getFocusedStamp();
		// False when no stamp is focused or the stamp's type is null. Otherwise true only for
		// EditType.BRUSH.
		return object != null && object.type != null && object.type == EditType.BRUSH;
	}
}
