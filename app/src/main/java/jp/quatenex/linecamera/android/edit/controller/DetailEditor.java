/*
 * Runs the detail editor panel for either the focused stamp or the frame. A DetailEditStrategy
 * supplies the bitmaps and the DetailProperties. The editor turns slider, reset and flip input
 * into properties, renders them with runBHSTImmediately, and passes the result back through
 * setSafeBitmap. currentStrategy is chosen from the edit type each time the panel opens and stays
 * until the next open. The panel is inflated from a ViewStub on first show. Showing and closing
 * bracket the strategy's onVisibilityAnimationBefore and After calls, so the frame strategy holds
 * an original bitmap only while the panel is open.
 */
package jp.quatenex.linecamera.android.edit.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.nhn.android.common.image.filter.FilterOasisRenderer;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.linecamera.android.CameraBeanConst;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.tooltip.SmartTooltipType;
import jp.quatenex.linecamera.android.common.tooltip.TooltipCtrl;
import jp.quatenex.linecamera.android.edit.filter.HandyFilter;
import jp.quatenex.linecamera.android.edit.filter.HandyFilterImpl;
import jp.quatenex.linecamera.android.edit.frame.FrameCtrl;
import jp.quatenex.linecamera.android.edit.listener.AnimationEndListener;
import jp.quatenex.linecamera.android.edit.listener.OnStateChangedListener;
import jp.quatenex.linecamera.android.edit.listener.OnStampAddListener;
import jp.quatenex.linecamera.android.edit.model.BHSTProperties;
import jp.quatenex.linecamera.android.edit.model.DetailProperties;
import jp.quatenex.linecamera.android.edit.model.EditLayoutHolder;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.stamp.StampCtrl;
import jp.quatenex.linecamera.android.edit.stamp.StampObject;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;

/**
 * The detail (manual) editor of the focused stamp or the frame: brightness, hue, saturation and
 * transparency sliders, flip and reset. Each slider change renders the original bitmap again with
 * the new properties and hands the result to the strategy; done keeps the edit, back drops it.
 */
public class DetailEditor implements OnStampAddListener {

	private final Activity owner;
	private final FrameCtrl frameCtrl;
	private final StampCtrl stampCtrl;
	private final EditModel editModel;
	private final EditLayoutHolder layoutHolder;
	private final OnStateChangedListener onStateChangedListener;
	private final TooltipCtrl tooltipCtrl;
	/**
	 * Does the brightness, hue, saturation and transparency rendering, built on the given
	 * renderer.
	 */
	private final HandyFilter handyFilter;

	private final DetailEditStrategy stampStrategy;
	/**
	 * Null when there is no frame controller; the frame tab then falls back to the stamp strategy.
	 */
	private final FrameDetailEditStrategy frameStrategy;
	private DetailEditStrategy currentStrategy;

	private ImageButton detailBtn;
	private View detailLayout;
	/**
	 * Slots 0 to 3 hold brightness, hue, saturation and transparency, the same order as the
	 * setProperties arguments.
	 */
	private final SeekBar[] seekBars = new SeekBar[4];
	/**
	 * Set while bars are filled from code; without it, each setProgress would render and commit an
	 * edit.
	 */
	private boolean updatingUI;

	public DetailEditor(Activity owner, FilterOasisRenderer renderer, FrameCtrl frameCtrl, StampCtrl stampCtrl, EditModel editModel,
			EditLayoutHolder layoutHolder, OnStateChangedListener onStateChangedListener, TooltipCtrl tooltipCtrl) {
		this.owner = owner;
		this.frameCtrl = frameCtrl;
		this.stampCtrl = stampCtrl;
		this.editModel = editModel;
		this.layoutHolder = layoutHolder;
		this.onStateChangedListener = onStateChangedListener;
		this.tooltipCtrl = tooltipCtrl;
		this.handyFilter = new HandyFilterImpl(renderer);
		this.stampStrategy = new StampDetailEditStrategy(stampCtrl, layoutHolder.getParentLayout(), editModel);
		this.frameStrategy = frameCtrl == null ? null : new FrameDetailEditStrategy();
		this.currentStrategy = stampStrategy;
	}

	/** The frame's detail: its bitmap and BHST properties live in the frame controller. */
	private class FrameDetailEditStrategy implements DetailEditStrategy {
		/**
		 * Replaced by the frame controller's properties on each refresh. saved is a snapshot taken
		 * on open, used to restore on back.
		 */
		private DetailProperties properties = new DetailProperties();
		private DetailProperties saved = new DetailProperties();
		/** The frame as it was when the editor opened; every change is rendered from it. */
		private SafeBitmap original;

		@Override
		public SafeBitmap getOriginalSafeBitmap() {
			// Outside an open editor there is no snapshot, so the current frame is used.
			return original != null ? original : frameCtrl.getCurrentFrameSafeBitmap();
		}

		@Override
		public SafeBitmap getCurrentSafeBitmap() {
			return frameCtrl.getCurrentFrameSafeBitmap();
		}

		@Override
		public void refreshDetailProperties() {
			properties = frameCtrl.getCurrentDetailProperties();
		}

		@Override
		public DetailProperties getNonNullDetailProperties() {
			return properties;
		}

		@Override
		public void onVisibilityAnimationBefore(boolean isShowing) {
			if (isShowing) {
				// Copied so that later slider edits to properties do not change the snapshot.
				saved = new DetailProperties(properties);
				// The frame on screen may already carry its stored adjustment: render from the loaded one.
				original = loadedFrame();
				// When the loaded frame is not cached, a mutable copy of the current frame is used
				// under a new uri, so it does not share the on-screen bitmap.
				if (original == null) {
					SafeBitmap current = frameCtrl.getCurrentFrameSafeBitmap();
					Bitmap bitmap = SafeBitmap.getBitmapSafely(current);
					Bitmap copy = bitmap == null ? null : bitmap.copy(bitmap.getConfig(), true);
					original = copy == null ? null : new SafeBitmap(copy, current.uri + "_original_" + System.nanoTime());
				}
			} else if (original != null) {
				// Releases either kind of original, balancing the reference taken on open.
				original.release();
				original = null;
			}
		}

		/** The selected frame as the frame loader made it, unadjusted (its reference is the caller's), or null. */
		SafeBitmap loadedFrame() {
			Frame frame = frameCtrl.getSelectedFrame();
			return frame == null ? null : BeanContainerImpl.instance().getBean(CameraBeanConst.BIG_IMAGE_MEMORY_CACHER,
					ImageMemoryCacherImpl.class).getSafeBitmapFromCache(frameCtrl.getOriginalImageUrl(frame));
		}

		@Override
		public void onVisibilityAnimationAfter(boolean isShowing, boolean useAnimation, AnimationEndListener listener) {
			if (listener != null) {
				listener.onAnimationEnd();
			}
		}

		@Override
		public void commitDetailProperties() {
			frameCtrl.syncDetail();
		}

		@Override
		public void setSafeBitmap(SafeBitmap bitmap) {
			frameCtrl.setBHSTBitmap(bitmap, frameCtrl.getSelectedFrame());
		}

		@Override
		public void onCloseManualEditMenu(boolean completed) {
			if (completed) {
				commitDetailProperties();
			} else {
				// Back: the frame is rendered again as it was when the editor opened.
				properties.setProperties(saved.getBrightness(), saved.getHue(), saved.getSaturation(), saved.getTransparency());
				properties.isFliped = saved.isFliped;
				applyProperties();
			}
		}

		@Override
		public void reset() {
			// Only the values change; the caller updates the bars and renders.
			properties.reset();
		}

		@Override
		public void onFlipAnimation(AnimationEndListener listener) {
			// The frame has no flip animation, so the listener fires at once and the flip is
			// rendered immediately.
			if (listener != null) {
				listener.onAnimationEnd();
			}
		}
	}

	public void setDetailBtn(ImageButton btn) {
		this.detailBtn = btn;
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tooltip is cleared before opening so it is not offered again.
				tooltipCtrl.clearNeedToShowSmartTooltipFlag(SmartTooltipType.SMART_TOOLTIP_STAMP_DETAIL);
				showDetailEditLayout();
			}
		});
	}

	public void setDetailEditBtnVisibility(int visibility) {
		if (detailBtn != null) {
			detailBtn.setVisibility(visibility);
		}
	}

	public void setDetailEditBtnClickable(boolean clickable) {
		if (detailBtn != null) {
			detailBtn.setClickable(clickable);
		}
	}

	public void setDetailBtnHighlight(boolean highlight) {
		if (detailBtn != null) {
			detailBtn.setSelected(highlight);
		}
	}

	/** The button is lit when the properties differ from the defaults, and shown when asked. */
	public void setDetailBtnStatus(boolean propertiesChanged, boolean visible) {
		setDetailBtnHighlight(propertiesChanged);
		setDetailEditBtnVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** The frame tab edits the frame; every other tab the focused stamp. */
	public void updateCurrentStrategy() {
		currentStrategy = (editModel.getEditType() == EditType.FRAME && frameStrategy != null) ? frameStrategy : stampStrategy;
	}

	public void refreshData(EditType editType) {
		// On the frame tab without a frame strategy nothing is refreshed; on any other tab the
		// stamp properties are.
		if (editType == EditType.FRAME && frameStrategy != null) {
			frameStrategy.refreshDetailProperties();
			showAdjustedFrame();
		} else if (editType != EditType.FRAME) {
			stampStrategy.refreshDetailProperties();
		}
	}

	@Override
	public void onStampAdd(StampObject stampObject) {
		// While the frame is being edited, a new stamp does not touch the frame's properties.
		if (currentStrategy == stampStrategy) {
			stampStrategy.refreshDetailProperties();
		}
	}

	/**
	 * The frame loader leaves a frame with a stored adjustment undrawn; it is drawn here, the loaded
	 * frame rendered with that adjustment.
	 */
	private void showAdjustedFrame() {
		DetailProperties p = frameStrategy.getNonNullDetailProperties();
		// The cached frame is read only when there is an adjustment to draw.
		SafeBitmap loaded = p != null && p.needToApplyBHST() ? frameStrategy.loadedFrame() : null;
		Bitmap source = SafeBitmap.getBitmapSafely(loaded);
		if (source != null) {
			Bitmap result = runBHSTImmediately(source, p);
			// runBHSTImmediately returns its input when the filter gives nothing and there is no
			// flip, so the input is copied. The new SafeBitmap then never holds the cached bitmap
			// that is released below.
			frameStrategy.setSafeBitmap(new SafeBitmap(result == source ? source.copy(source.getConfig(), true) : result,
					loaded.uri + "_detail_" + System.nanoTime()));
		}
		if (loaded != null) {
			// Releases the reference loadedFrame handed over.
			loaded.release();
		}
	}

	public void showDetailEditLayout() {
		showDetailEditLayout(true, null);
	}

	public void showDetailEditLayout(boolean useAnimation, AnimationEndListener listener) {
		updateCurrentStrategy();
		// Without a detail layout in the activity nothing is shown.
		initDetailLayout();
		if (detailLayout == null) {
			return;
		}
		// Properties are refreshed before the bars are set, and the snapshot is taken before the
		// panel becomes visible, so any slider event already has an original to render from.
		currentStrategy.refreshDetailProperties();
		updateSeekBars(currentStrategy.getNonNullDetailProperties());
		currentStrategy.onVisibilityAnimationBefore(true);
		detailLayout.setVisibility(View.VISIBLE);
		detailLayout.bringToFront();
		setDetailEditBtnVisibility(View.GONE);
		onStateChangedListener.onChangedDetailLayoutVisibility(true);
		currentStrategy.onVisibilityAnimationAfter(true, useAnimation, listener);
	}

	public void closeDetailEditLayout(boolean completed) {
		closeManualEditMenu(completed, true, null);
	}

	public void closeManualEditMenu(boolean completed, boolean useAnimation, AnimationEndListener listener) {
		// The listener is called even when the panel is closed, so callers waiting on it continue.
		if (!isManualEditMenuVisible()) {
			if (listener != null) {
				listener.onAnimationEnd();
			}
			return;
		}
		// Close handling comes before hiding, because a back close renders from the original that
		// onVisibilityAnimationBefore(false) releases.
		currentStrategy.onCloseManualEditMenu(completed);
		currentStrategy.onVisibilityAnimationBefore(false);
		detailLayout.setVisibility(View.GONE);
		onStateChangedListener.onChangedDetailLayoutVisibility(false);
		onStateChangedListener.onStateChanged();
		currentStrategy.onVisibilityAnimationAfter(false, useAnimation, listener);
	}

	public boolean isManualEditMenuVisible() {
		return detailLayout != null && detailLayout.getVisibility() == View.VISIBLE;
	}

	/** The frame detail tooltip is offered once, when a frame is picked. */
	public void checkFrameDetailSmartTooltip() {
		if (detailBtn != null && detailBtn.getVisibility() == View.VISIBLE) {
			tooltipCtrl.checkGenericSmartTooltip(SmartTooltipType.SMART_TOOLTIP_STAMP_DETAIL, detailBtn);
		}
	}

	/** The bitmap rendered with the properties' brightness, hue, saturation and transparency, mirrored when flipped. */
	public Bitmap runBHSTImmediately(Bitmap bitmap, DetailProperties properties) {
		if (bitmap == null || properties == null) {
			// Null input is returned unchanged. When nothing applies, the input object itself is
			// returned, which callers detect with ==.
			return bitmap;
		}
		Bitmap result = bitmap;
		if (properties.needToApplyBHST()) {
			BHSTProperties p = properties.getEffectiveProperties();
			Bitmap adjusted = handyFilter.adjustBHST(bitmap, p.getBrightness(), p.getHue(), p.getSaturation(), p.getTransparency());
			// A null filter result keeps the input.
			result = adjusted == null ? bitmap : adjusted;
		}
		if (properties.isFliped) {
			Matrix mirror = new Matrix();
			mirror.setScale(-1, 1);
			// A scale of -1 in x mirrors horizontally; createBitmap shifts the result back so it
			// keeps the same size.
			result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), mirror, false);
		}
		return result;
	}

	private void initDetailLayout() {
		if (detailLayout != null) {
			return;
		}
		// If the stub was inflated earlier, the inflated view is found under its inflated id
		// instead.
		detailLayout = owner.findViewById(R.id.detail_mode_layout_inflated_id);
		if (detailLayout == null) {
			View stub = owner.findViewById(R.id.detail_mode_layout_stub);
			if (stub instanceof ViewStub) {
				detailLayout = ((ViewStub) stub).inflate();
			}
		}
		if (detailLayout == null) {
			return;
		}
		int[] ids = { R.id.detail_brightness_seekbar, R.id.detail_hue_seekbar, R.id.detail_saturation_seekbar,
				R.id.detail_transparency_seekbar };
		for (int i = 0; i < ids.length; i++) {
			seekBars[i] = (SeekBar) detailLayout.findViewById(ids[i]);
			// Transparency, at index 3, has its own maximum.
			seekBars[i].setMax(i == 3 ? BHSTProperties.MAX_TRANSPARENCY_PROGRESS : BHSTProperties.MAX_PROGRESS);
			seekBars[i].setOnSeekBarChangeListener(seekBarListener);
		}
		detailLayout.findViewById(R.id.detail_reset_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentStrategy.reset();
				updateSeekBars(currentStrategy.getNonNullDetailProperties());
				applyProperties();
			}
		});
		detailLayout.findViewById(R.id.detail_flip_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DetailProperties p = currentStrategy.getNonNullDetailProperties();
				// The flip is toggled at once but rendered only when the strategy's flip animation
				// ends.
				p.isFliped = !p.isFliped;
				currentStrategy.onFlipAnimation(new AnimationEndListener() {
					@Override
					public void onAnimationEnd() {
						applyProperties();
					}

					@Override
					public void onAnimationError() {
					}
				});
			}
		});
		detailLayout.findViewById(R.id.detail_close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The close button keeps the edit.
				closeManualEditMenu(true, true, null);
			}
		});
		// Starts hidden; only showDetailEditLayout makes it visible.
		detailLayout.setVisibility(View.GONE);
		if (detailLayout.getParent() instanceof ViewGroup) {
			((ViewGroup) detailLayout.getParent()).bringChildToFront(detailLayout);
		}
	}

	private void updateSeekBars(DetailProperties p) {
		updatingUI = true;
		seekBars[0].setProgress(p.getBrightness());
		seekBars[1].setProgress(p.getHue());
		seekBars[2].setProgress(p.getSaturation());
		seekBars[3].setProgress(p.getTransparency());
		updatingUI = false;
	}

	private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (updatingUI) {
				return;
			}
			DetailProperties p = currentStrategy.getNonNullDetailProperties();
			// All four bars are read, not only the moved one, so the properties always match the
			// panel.
			p.setProperties(seekBars[0].getProgress(), seekBars[1].getProgress(), seekBars[2].getProgress(), seekBars[3].getProgress());
			applyProperties();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/** Renders the original bitmap with the current properties and hands it to the strategy. */
	private void applyProperties() {
		// Each change renders from the original, so edits never stack. For example, moving
		// brightness from 10 to 20 renders the original at 20, not the 10 result again.
		SafeBitmap original = currentStrategy.getOriginalSafeBitmap();
		Bitmap source = SafeBitmap.getBitmapSafely(original);
		if (source == null) {
			return;
		}
		Bitmap result = runBHSTImmediately(source, currentStrategy.getNonNullDetailProperties());
		// A result identical to the source is copied, so the strategy never holds the original's
		// bitmap, which the frame strategy releases on close.
		currentStrategy.setSafeBitmap(new SafeBitmap(result == source ? source.copy(source.getConfig(), true) : result,
				original.uri + "_detail_" + System.nanoTime()));
		// Committed on every change; a back close relies on the strategy's own snapshot to undo.
		currentStrategy.commitDetailProperties();
		onStateChangedListener.onStateChanged();
	}

	public boolean onBackPressed() {
		if (isManualEditMenuVisible()) {
			// Back drops the edit and consumes the key; it returns false only when the panel is
			// not open.
			closeManualEditMenu(false, true, null);
			return true;
		}
		return false;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void cleanUp() {
		// Only the button reference is dropped.
		detailBtn = null;
	}

	public void onDestory() {
		cleanUp();
	}
}
