/*
 * Connects the transform tab's buttons to PhotoTransformer and keeps the buttons' look in step
 * with it. The constructor registers itself with PhotoTransformer, which calls back through
 * updateRatioUI, updateFitButton, disableResetButton and refreshControlButtons. The views are
 * found only in lazyInitTransformView; until then those callbacks only remember the ratio or do
 * nothing. Every tap is reported to NStatHelper under the transform area code before it acts.
 */
package jp.quatenex.linecamera.android.edit.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.EditCtrlHolder;
import jp.quatenex.linecamera.android.common.widget.crop.AutoScale;
import jp.quatenex.linecamera.android.common.widget.crop.CropRatio;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;

/**
 * The transform tab's buttons. The ratio button opens a row of crop ratios; rotate and flip turn
 * and mirror the photo (the fx blur follows); fit/fill switches how the photo fills the crop;
 * reset goes back to the photo as loaded. The work itself is PhotoTransformer's.
 */
public class TransformCtrlImpl implements TransformCtrl {

	/** The ratios the tab offers, as the crop screen offers them, with their labels. */
	static final CropRatio[] RATIOS = { CropRatio.FREE, CropRatio.ONE_TO_ONE, CropRatio.THREE_TO_FOUR, CropRatio.FOUR_TO_THREE };
	/**
	 * Matched to RATIOS by index, so both arrays must keep the same order and length.
	 */
	static final int[] RATIO_LABELS = { R.string.transform_ratio_free, R.string.transform_ratio_1_1, R.string.transform_ratio_3_4,
			R.string.transform_ratio_4_3 };

	private final Activity owner;
	private final EditCtrlHolder editCtrlHolder;
	private final EditModel editModel;
	private final PhotoTransformer photoTransformer;
	private ScreenScaleUtil scaleUtil;
	private boolean inited;
	private Bitmap currentBitmap;
	private CropRatio currentRatio = CropRatio.FREE;

	private View ratioBtn;
	private TextView ratioText;
	private ViewGroup ratioPopup;
	private View fitBtn;
	private View resetBtn;

	public TransformCtrlImpl(Activity owner, EditCtrlHolder editCtrlHolder) {
		this.owner = owner;
		this.editCtrlHolder = editCtrlHolder;
		this.editModel = editCtrlHolder.getEditModel();
		this.photoTransformer = editCtrlHolder.getPhotoTransformer();
		// Registers the callbacks before the views exist; the callbacks check inited for that
		// reason.
		photoTransformer.setTransformController(this);
		photoTransformer.setFrameController(editCtrlHolder.getFrameCtrl());
	}

	private View findViewById(int id) {
		return editCtrlHolder.findViewById(id);
	}

	@Override
	public void lazyInitTransformView() {
		// Can be called again and again: it returns when already done or while the tab's layout
		// has not been inflated yet, which shows as the rotate button being missing.
		if (inited || findViewById(R.id.transform_rotate_btn) == null) {
			return;
		}
		inited = true;
		ratioBtn = findViewById(R.id.transform_ratio_btn);
		ratioText = (TextView) findViewById(R.id.transform_ratio_text);
		ratioPopup = (ViewGroup) findViewById(R.id.transform_ratio_popup);
		fitBtn = findViewById(R.id.transform_fit_btn);
		resetBtn = findViewById(R.id.transform_reset_btn);

		ratioBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ratioPopup.getVisibility() == View.VISIBLE) {
					hideRatioPopup();
				} else {
					// Raised so the popup draws above the tab's other views.
					ratioPopup.setVisibility(View.VISIBLE);
					ratioPopup.bringToFront();
				}
			}
		});
		for (int i = 0; i < RATIOS.length; i++) {
			final CropRatio ratio = RATIOS[i];
			// The ratio buttons are built here instead of in the layout; each carries its
			// CropRatio as a tag, which updateRatioUI compares by identity to pick the selected
			// one.
			Button item = new Button(owner);
			item.setText(RATIO_LABELS[i]);
			item.setTag(ratio);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendEvent("ratiobutton");
					hideRatioPopup();
					setRatio(ratio);
				}
			});
			ratioPopup.addView(item);
		}
		findViewById(R.id.transform_rotate_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEvent("rotatebutton");
				hideRatioPopup();
				// Rotate and flip are ignored while a crop animation runs; the popup is closed
				// either way.
				if (!photoTransformer.isCropAnimation()) {
					photoTransformer.rotate();
				}
			}
		});
		findViewById(R.id.transform_flip_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEvent("flipbutton");
				hideRatioPopup();
				if (!photoTransformer.isCropAnimation()) {
					photoTransformer.flip();
				}
			}
		});
		fitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEvent("fitbutton");
				toggleFitFill();
			}
		});
		resetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEvent("resetbutton");
				hideRatioPopup();
				photoTransformer.reset();
				// The fx2 controller's transform is reset as well, so the blur follows the photo
				// back to how it was loaded.
				editCtrlHolder.getFx2Ctrl().resetTransform();
				// After a reset the ratio shows as FREE.
				updateRatioUI(CropRatio.FREE);
			}
		});
		// Applies a ratio that arrived before the views existed.
		updateRatioUI(currentRatio);
		refreshControlButtons();
	}

	private void sendEvent(String item) {
		NStatHelper.sendEvent(editModel.getEditMode(), EditType.TRANSFORM.nStatAreaCode, item);
	}

	private void setRatio(CropRatio ratio) {
		photoTransformer.setRatio(ratio);
		updateRatioUI(ratio);
	}

	/** Marks ratio as the one in use. */
	public void updateRatioUI(CropRatio ratio) {
		// Stored even before set-up, so lazyInitTransformView can show it later.
		currentRatio = ratio;
		if (!inited) {
			return;
		}
		for (int i = 0; i < RATIOS.length; i++) {
			// A ratio not in RATIOS leaves the label as it was and marks no popup button.
			if (RATIOS[i] == ratio) {
				ratioText.setText(RATIO_LABELS[i]);
			}
		}
		for (int i = 0; i < ratioPopup.getChildCount(); i++) {
			View child = ratioPopup.getChildAt(i);
			child.setSelected(child.getTag() == ratio);
		}
	}

	/** Switches between fitting the whole photo and filling the crop. */
	public void toggleFitFill() {
		AutoScale mode = photoTransformer.toggleFitFill();
		updateFitButton(mode);
	}

	public void updateFitButton(AutoScale mode) {
		if (inited) {
			// The fit button shows selected in FILL mode and unselected in any other mode.
			fitBtn.setSelected(mode == AutoScale.FILL);
		}
	}

	public void disableResetButton() {
		if (inited) {
			resetBtn.setEnabled(false);
		}
	}

	/** Reset is offered only when the photo differs from how it was loaded. */
	public void refreshControlButtons() {
		if (inited) {
			// The button's enabled state comes entirely from PhotoTransformer's check of whether
			// the photo has been edited.
			resetBtn.setEnabled(photoTransformer.isEditedForResetButton());
		}
	}

	@Override
	public void changeBitmap(Bitmap bitmap) {
		currentBitmap = bitmap;
		refreshControlButtons();
	}

	public Bitmap getCurrentBitmap() {
		return currentBitmap;
	}

	@Override
	public void hideRatioPopup() {
		if (ratioPopup != null) {
			ratioPopup.setVisibility(View.GONE);
		}
	}

	@Override
	public void setCropMode(boolean cropMode) {
		// Leaving crop mode also closes the ratio popup.
		if (!cropMode) {
			hideRatioPopup();
		}
		photoTransformer.setCropMode(cropMode);
	}

	@Override
	public void setScaleUtil(ScreenScaleUtil scaleUtil) {
		this.scaleUtil = scaleUtil;
	}
}
