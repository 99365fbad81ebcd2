/*
 * Runs the color editor for a focused text stamp. It inflates its stubbed layouts on first use,
 * switches among four picker modes (fill or outline, each as palette or HSV), and holds the
 * working fill color, stroke width, outline width and outline color. The picker strategies report
 * edits through statusChangedListener, which updates those fields and calls applyTextColor.
 * applyTextColor renders the stamp bitmap on a worker thread, never starting a second thread while
 * one is alive: an edit made during a render sets a flag, and the UI side starts one more render
 * once the bitmap is posted. showTextColorUI takes the focused stamp's TextInfo as the baseline in
 * originTextInfo, and the close button's selected state shows whether the working values differ
 * from it.
 */
package jp.quatenex.linecamera.android.edit.text;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.TextInputActivity;
import jp.quatenex.linecamera.android.common.attribute.EditModeAware;
import jp.quatenex.linecamera.android.common.helper.AnimationHelper;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.edit.helper.EditUIChanger;
import jp.quatenex.linecamera.android.edit.listener.OnStateChangedListener;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.model.TextInfo;
import jp.quatenex.linecamera.android.edit.model.TextTabType;
import jp.quatenex.linecamera.android.edit.stamp.StampCtrl;
import jp.quatenex.linecamera.android.edit.widget.TextColorPicker;
import jp.quatenex.linecamera.android.edit.widget.TextHsvColorPickerStrategy;
import jp.quatenex.linecamera.android.edit.widget.TextPaletteColorPickerStrategy;

public class TextColorCtrl implements EditModeAware {
	private static final int ANIM_DURATION = 300;
	private Activity owner;
	private Fragment fragment;
	private Thread textColorThread;
	/**
	 * Set when an edit arrives while textColorThread is still alive. RunTextColorReserved consumes
	 * it to start exactly one more render using whatever the fields hold at that moment.
	 */
	private boolean threadReserved;
	public static final String AREA_CODE_TCM = "cmr_tcm";
	
	private int color = Color.BLACK;
	/**
	 * -1 only until setDefaultInfo copies values from the stamp, which maps any width of -1 or
	 * less to 0 for stroke and 25 for outline.
	 */
	private float textStrokeWidth = -1;
	private float outlineWidth = -1;
	/**
	 * outlineWidth clamped to at least 5 by setEffectiveOutlineWidth, and this is the width handed
	 * to the render thread. For example, an outline width of 2 renders as 5, while 30 stays 30.
	 */
	private float effectiveOutlineWidth = 5;
	/**
	 * A value of 0 has alpha 0, so the outline is fully transparent; several enable and change
	 * checks treat an alpha of 0 as "no outline".
	 */
	private int outlineColor = 0;

	/**
	 * Baseline for the current edit session. It is replaced by setDefaultInfo and overwritten by
	 * onClickCloseBtn when the values changed; every change check compares against it.
	 */
	private TextInfo originTextInfo = new TextInfo();
	
	private EditModel editModel;
	private StampCtrl stampCtl;
	private OnStateChangedListener stateChangedListener;
	/**
	 * Chooses what the back key does: reopen the font screen, reopen the history screen, or close
	 * in place.
	 */
	private TextInputActivity.TextResultType textResultType = TextInputActivity.TextResultType.NONE;
	
	private ColorPickerType type;
	
	private View gnbLayout;
	private View closeBtn;
	private TextView fillBtn;
	private TextView outlineBtn;
	private TextPaletteColorPickerStrategy paletteColorPicker;
	private TextHsvColorPickerStrategy hsvColorPicker;
	private TextColorPicker textColorPicker;
	private boolean inited = false;
	
	private TextImageHelper textImageHelper;
	
	/**
	 * Remember which picker, palette or HSV, each tab used last, so switching between fill and
	 * outline restores that tab's picker.
	 */
	private ColorPickerType prevFillType = ColorPickerType.FILL_PALETTE;
	private ColorPickerType prevOutlineType = ColorPickerType.OUT_LINE_PALETTE;
	
	TextColorPicker.OnStatusChangedListener statusChangedListener = new TextColorPicker.OnStatusChangedListener() {

		@Override
		public void onColorChanged(int selectedColor) {
			int currentColor = type.isFillType() ? color : outlineColor;
			if (currentColor == selectedColor) {
				return;
			}
			// Two fully transparent colors look the same on screen, so a switch between them is
			// ignored.
			int alpha = Color.alpha(currentColor);
			int targetAlpha = Color.alpha(selectedColor);
			if (alpha == 0 && targetAlpha == 0) {
				return;
			}
			// In palette mode, when both colors are non-zero and the current color has alpha, the
			// current alpha is kept and only the RGB of the selection is taken. For example,
			// current 0x80FF0000 with selected 0xFF0000FF becomes 0x800000FF.
			if (getPickerType().isPaletteType()
					&& currentColor != 0 && selectedColor != 0) {
				if (Color.alpha(currentColor) != 0) {
					if ((currentColor & 0x00ffffff) != (selectedColor & 0x00ffffff)) {
						int currentAlpha = (currentColor & 0xff000000);
						int selectedRgb = (selectedColor & 0x00ffffff);
						selectedColor = currentAlpha | selectedRgb;
					}
				}
			}
			if (type.isFillType()) {
				color = selectedColor;
				// The fill tab's seekbar stays usable while either the fill or the outline is
				// visible; the outline tab's seekbar only while the outline is visible.
				textColorPicker.setSeekbarEnabled(Color.alpha(color) != 0 || Color.alpha(outlineColor) != 0);
			} else {
				outlineColor = selectedColor;
				textColorPicker.setSeekbarEnabled(Color.alpha(outlineColor) != 0);
			}
			textColorPicker.setColor(selectedColor);
			applyTextColor();
		}

		@Override
		public void onStrokeWidthChanged(int newWidth) {
			// The int from the seekbar is widened to float for the comparison; an unchanged value
			// skips a render.
			if (textStrokeWidth != newWidth) {
				textStrokeWidth = newWidth;
				applyTextColor();
			}
		}

		@Override
		public void onOutlineWidthChanged(int newWidth) {
			if (outlineWidth != newWidth) {
				outlineWidth = newWidth;
				// Must run before applyTextColor, because the render thread takes the clamped
				// effectiveOutlineWidth, not outlineWidth.
				setEffectiveOutlineWidth();
				applyTextColor();
			}
		}

		@Override
		public void onMoveHSVColorPicker() {
			NStatHelper.sendEvent(getEditMode(), AREA_CODE_TCM, "movetodetail");
			toggleTextColorUI();
		}
	};

	public TextColorCtrl(
			Activity activity,
			StampCtrl stampCtr,
			EditModel editModel,
			OnStateChangedListener stateChangedListener) {
		this.owner = activity;
		this.stampCtl = stampCtr;
		this.editModel = editModel;
		this.stateChangedListener = stateChangedListener;
	}

	public TextColorCtrl(Fragment fragment,
			StampCtrl stampCtr,
			EditModel editModel,
			OnStateChangedListener stateChangedListener) {
		this(fragment.getActivity(), stampCtr, editModel, stateChangedListener);
		this.fragment = fragment;
	}

	/**
	 * Runs its body once, guarded by inited; setPickerType calls it, so the first picker change
	 * builds the UI.
	 */
	public void lazyInit() {
		if (inited == false) {
			inited = true;
			// The stubs are inflated before any lookup of their inflated ids, such as the top
			// layout fetched further down; before inflation those lookups return null.
			ViewStub colorTopStub = (ViewStub) owner.findViewById(R.id.text_bottom_color_top_stub);
			colorTopStub.inflate();
			ViewStub seekBarStup = (ViewStub) owner.findViewById(R.id.text_bottom_color_seekbar_stub);
			seekBarStup.inflate();
			ViewStub hsvColorStub = (ViewStub) owner.findViewById(R.id.text_bottom_hsv_color_stub);
			hsvColorStub.inflate();
			ViewStub paletteColorStub = (ViewStub) owner.findViewById(R.id.text_bottom_palette_color_stub);
			paletteColorStub.inflate();
			textImageHelper = new TextImageHelper(owner);

			paletteColorPicker = new TextPaletteColorPickerStrategy(owner, editModel.getEditMode());
			paletteColorPicker.setOnColorChangedListener(statusChangedListener);
			hsvColorPicker = new TextHsvColorPickerStrategy(owner, editModel.getEditMode());
			hsvColorPicker.setOnColorChangedListener(statusChangedListener);
			initViews();
			// Starts on the fill tab with the fill palette, passing forceAnim true.
			setFillOrStrokeBtnSelected(true);
			setPickerType(ColorPickerType.FILL_PALETTE, true);

			View textBottomColorTopLayout = owner.findViewById(R.id.text_bottom_color_top_inflated_id);
			// Consumes only touches at or below the absolute top margin. With a margin of 40 or
			// -40, a touch at y=30 returns false and passes through, while y=50 is consumed.
			textBottomColorTopLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
					int topMargin = Math.abs(lp.topMargin);
					return event.getY() >= topMargin;
				}
			});
		}
	}

	/**
	 * Wires the tab, close and picker-switch buttons and applies skin styles to them.
	 */
	private void initViews() {
		gnbLayout = owner.findViewById(R.id.gnb_menubar_layout);
		closeBtn = owner.findViewById(R.id.text_color_close_btn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (type.isPaletteType()) {
					// The close button is selected when changes are pending, so the event logs
					// "done" when selected and "cancel" otherwise.
					NStatHelper.sendEvent(getEditMode(), AREA_CODE_TCM, v.isSelected() ? "palletdone" : "palletcancel");
				} else {
					NStatHelper.sendEvent(getEditMode(), AREA_CODE_TCM, v.isSelected() ? "detaildone" : "detailcancel");
				}
				onClickCloseBtn();
			}
		});
		View closeBtnLayout = owner.findViewById(R.id.text_color_close_btn_layout);
		ResType.BG.apply(closeBtnLayout, Option.DEEPCOPY,
				StyleGuide.BG01_01,
				StyleGuide.BG01_10_20);
        ResType.IMAGE.apply(closeBtn, StyleGuide.SELECTABLE_FG);
		
		fillBtn = (TextView)owner.findViewById(R.id.text_color_fill_btn);
		fillBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickFillBtn();
			}
		});
		ResType.BG.apply(fillBtn, Option.DEEPCOPY,
				StyleGuide.COLOR_TAB,
				StyleGuide.BG01_10_20);
		ResType.TEXT.apply(fillBtn, Option.DEFAULT, StyleGuide.COLOR_TAB_TEXT);
		
		outlineBtn = (TextView)owner.findViewById(R.id.text_color_outline_btn);
		outlineBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickOutLineBtn();
			}
		});
		ResType.BG.apply(outlineBtn, Option.DEEPCOPY,
				StyleGuide.COLOR_TAB,
				StyleGuide.BG01_10_20);
		ResType.TEXT.apply(outlineBtn, Option.DEFAULT, StyleGuide.COLOR_TAB_TEXT);

		View shadowView = owner.findViewById(R.id.text_color_shadow);
		ResType.BG.apply(shadowView, Option.DEEPCOPY,
				StyleGuide.BG01_01,
				StyleGuide.BG01_10_20);
		
		// This button switches between palette and HSV within the current tab.
		View backButton = owner.findViewById(R.id.hsv_color_switch_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(getEditMode(), AREA_CODE_TCM, "movetocolor");
				toggleTextColorUI();
			}
		});
		ResType.BG.apply(backButton, Option.DEEPCOPY,
				StyleGuide.FG02_05);
	}
	
	/**
	 * The shadow is raised first and then the selected tab, so the selected tab draws above the
	 * shadow while the other tab stays beneath it.
	 */
	private void setFillOrStrokeBtnSelected(boolean b) {
		fillBtn.setSelected(b);
		outlineBtn.setSelected(!b);

		owner.findViewById(R.id.text_color_shadow).bringToFront();
		
		if (b) {
			fillBtn.bringToFront();
		} else {
			outlineBtn.bringToFront();
		}
	}
	
	/**
	 * Fill counts as changed when the color differs, or when a positive stroke width differs. An
	 * outline width change counts only if the width is positive and both the baseline and the
	 * current outline colors are non-zero; for example, moving the width from 25 to 40 while the
	 * outline color is 0 does not select the button.
	 */
	private void setCloseBtnSelected(TextInfo textInfo, int color, float strokeWidth, float outlineWidth, int outlineColor) {
		boolean isFillChanged = textInfo.textColor != color
				|| (strokeWidth > 0 && textInfo.textStrokeWidth != strokeWidth);
		boolean isOutlineChanged = textInfo.textOutlineColor != outlineColor
				|| (outlineWidth > 0 && textInfo.textOutlineWidth != outlineWidth
						&& textInfo.textOutlineColor != 0 && outlineColor != 0);
		closeBtn.setSelected(isFillChanged || isOutlineChanged);
	}

	/**
	 * Hides the UI and writes back only when the picker type or any of the four values differ from
	 * the baseline; the baseline is updated before changeFocusedBitmap receives it.
	 */
	private void onClickCloseBtn() {
		EditUIChanger.setGnbBtnEnabled(gnbLayout, true);
		hideTextColorUI(true);
		// only when something has changed
		if (!(originTextInfo.type == type
		&& originTextInfo.textColor == color
		&& originTextInfo.textStrokeWidth == textStrokeWidth
		&& originTextInfo.textOutlineWidth == outlineWidth 
		&& originTextInfo.textOutlineColor == outlineColor)) {
			
			originTextInfo.setInfo(color, textStrokeWidth, outlineWidth, outlineColor, type);
			stampCtl.changeFocusedBitmap(originTextInfo);

			// Only colors the palette reports as natural selections are passed to the HSV color
			// history; the others are passed as null.
			Integer paletteFillColor = null;
			Integer paletteOutlineColor = null;
			
			if (paletteColorPicker.isNaturalColorSelected(color)) {
				paletteFillColor = new Integer(color);
			} 
			
			if (paletteColorPicker.isNaturalColorSelected(outlineColor)) {
				paletteOutlineColor = new Integer(outlineColor);
			} 
			hsvColorPicker.saveColorHistory(paletteFillColor, paletteOutlineColor);
		}
	}

	/**
	 * Acts only when the tab really changes; clicking the tab that is already active does nothing.
	 */
	private void onClickFillBtn() {
		if (!type.isFillType()) {
			setFillOrStrokeBtnSelected(true);
			toggleTextModeUI();
		}
	}

	private void onClickOutLineBtn() {
		if (type.isFillType()) {
			setFillOrStrokeBtnSelected(false);
			toggleTextModeUI();
		}
	}

	/**
	 * Each constant pairs a target (fill or outline) with a picker (palette or HSV); the two
	 * predicates below split them along those axes.
	 */
	public enum ColorPickerType {
		FILL_PALETTE,
		FILL_HSV,
		OUT_LINE_PALETTE,
		OUT_LINE_HSV;
		
		public boolean isPaletteType() {
			return this == FILL_PALETTE || this == OUT_LINE_PALETTE;
		}
		
		public boolean isFillType() {
			return this == FILL_PALETTE || this == FILL_HSV;
		}
	}

	/**
	 * Handles the back key while the color picker is showing.
	 * @return true if the back key was consumed
	 */
	public boolean onBackPressed(int reqcode, TextTabType lastTextTabType, int girdViewHeight, Rect margin) {
		if (isColorPickerShowing()) {
			NStatHelper.sendEvent(getEditMode(), EditType.TEXT.nStatAreaCode, "backbutton");
			// Opened from the font screen: the focused stamp is deleted and the font screen is
			// reopened with the baseline, whose font path is reset first.
			if (textResultType == TextInputActivity.TextResultType.TEXT_FONT) {
				stampCtl.selectStamp(null, EditType.TEXT, false);
				stampCtl.deleteFocusedStamp();
				originTextInfo.resetTextFontPath();
				
				TextInputActivity.startFontActivityForResult(fragment, reqcode, lastTextTabType, girdViewHeight, editModel.getOriginalImgPixelSize(), margin, TextInputActivity.TextResultType.TEXT_FONT, originTextInfo, editModel.getEditMode());
			} else if (textResultType == TextInputActivity.TextResultType.TEXT_HISTORY) {
				stampCtl.selectStamp(null, EditType.TEXT, false);
				stampCtl.deleteFocusedStamp();
				TextInputActivity.startHistoryActivityForResult(fragment, reqcode, lastTextTabType, girdViewHeight, editModel.getOriginalImgPixelSize(), margin, TextInputActivity.TextResultType.TEXT_HISTORY, editModel.getEditMode());
			} else {
				// Pending changes in an editor opened without a result type ask for confirmation;
				// otherwise the editor closes without writing anything back.
				if (closeBtn.isSelected() && textResultType == TextInputActivity.TextResultType.NONE) {
					showCancelDialog();
				} else {
					EditUIChanger.setGnbBtnEnabled(gnbLayout, true);
					hideTextColorUI(true);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Only the positive button acts: it reloads the focused stamp and closes the editor. The
	 * negative button has no listener.
	 */
	private void showCancelDialog() {
		android.content.DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							stampCtl.reloadFocusedStamp(true);
							EditUIChanger.setGnbBtnEnabled(gnbLayout, true);
							hideTextColorUI(true);
						}
					}
				};

		CustomAlertDialog.show(
				owner,
				R.string.common_cancel_message,
				R.string.alert_common_cancel_message_positive,
				R.string.alert_canceling_cancel,
				listener,
				null
		);
	}

	public void setPickerType(ColorPickerType colorPickerType) {
		setPickerType(colorPickerType, false);
	}
	
	/**
	 * The central mode switch, used by every path that changes the picker. It selects the
	 * strategy, loads the tab's color and thickness (up to 20 for fill, 50 for outline), sets
	 * whether the seekbar is enabled and refreshes the close button. forceAnim is passed inverted
	 * as the last thickness argument.
	 */
	public void setPickerType(ColorPickerType colorPickerType, boolean forceAnim) {
		lazyInit();
		type = colorPickerType;
		textColorPicker = colorPickerType.isPaletteType() ? paletteColorPicker : hsvColorPicker;
		textColorPicker.setFillTypeEnabled(colorPickerType.isFillType());
		textColorPicker.setColor(colorPickerType.isFillType() ? color : outlineColor);
		int maxThickness = colorPickerType.isFillType() ? 20 : 50;
		int defaultThickness = colorPickerType.isFillType() ? (int) textStrokeWidth : (int) outlineWidth;
		textColorPicker.setThicknessSeekBarProperties(maxThickness, defaultThickness, !forceAnim);
		
		// Unlike onColorChanged, the fill case here also requires a non-zero outline width before
		// a visible outline keeps the seekbar enabled.
		boolean seekbarEnabled = colorPickerType.isFillType()
				? (Color.alpha(color) != 0 || (Color.alpha(outlineColor) != 0 && outlineWidth != 0))
				: Color.alpha(outlineColor) != 0;
				
		textColorPicker.setSeekbarEnabled(seekbarEnabled);
		setCloseBtnSelected(originTextInfo, color, textStrokeWidth, outlineWidth, outlineColor);
	}

	public ColorPickerType getPickerType() {
		return type;
	}

	public void showTextColorUI(boolean animated) {
		showTextColorUI(animated, TextInputActivity.TextResultType.NONE);
	}

	public void showTextColorUI(boolean animated, TextInputActivity.TextResultType textResultType) {
		// Must come before setPickerType, which reads the color and width fields this fills in.
		setDefaultInfo();
		
		// Resets the remembered pickers so the stamp's stored type opens its own tab and the other
		// tab starts on its palette.
		ColorPickerType ruleType = originTextInfo.type;
		if (ruleType.isFillType()) {
			prevFillType = ruleType;
			prevOutlineType = ColorPickerType.OUT_LINE_PALETTE;
		} else {
			prevFillType = ColorPickerType.FILL_PALETTE;
			prevOutlineType = ruleType;
		}

		setPickerType(originTextInfo.type, true);
		setFillOrStrokeBtnSelected(originTextInfo.type.isFillType());
		this.textResultType = textResultType;

		View textBottomColorTopLayout = owner.findViewById(R.id.text_bottom_color_top_inflated_id);
		View seekBarLayout = owner.findViewById(R.id.text_bottom_color_seekbar_inflated_id);
		View innerLayout = textColorPicker.getAnimationLayout();
		
		// Slides in only when both the top and picker layouts were hidden, so showing an editor
		// that is already open does not replay the animation; the slide distance is each view's
		// height.
		if (animated && textBottomColorTopLayout.getVisibility() != View.VISIBLE && innerLayout.getVisibility() != View.VISIBLE) {
			AnimationHelper.switchVerticalityAnimationWithDelta(textBottomColorTopLayout, (textBottomColorTopLayout.getBottom() - textBottomColorTopLayout.getTop()), true, null);
			AnimationHelper.switchVerticalityAnimationWithDelta(seekBarLayout, (seekBarLayout.getBottom() - seekBarLayout.getTop()), true, null);
			AnimationHelper.switchVerticalityAnimationWithDelta(innerLayout, (innerLayout.getBottom() - innerLayout.getTop()), true, null);
		}
		textBottomColorTopLayout.setVisibility(View.VISIBLE);
		seekBarLayout.setVisibility(View.VISIBLE);
		innerLayout.setVisibility(View.VISIBLE);

		//Active된것이 위로
		textBottomColorTopLayout.bringToFront();
		seekBarLayout.bringToFront();
		innerLayout.bringToFront();
		
		textColorPicker.setColor(type.isFillType() ? color : outlineColor);
		
		// Values were just loaded from the baseline, so nothing is pending yet.
		closeBtn.setSelected(false);
		stateChangedListener.onChangedDetailLayoutVisibility(true);
	}

	/**
	 * Takes the focused stamp's TextInfo as the new baseline and fills its unset widths with
	 * defaults, stroke 0 and outline 25, before copying them into the working fields.
	 */
	private void setDefaultInfo() {
		originTextInfo = stampCtl.getTextInfoFromFocusedStamp();
		
		if (originTextInfo.textStrokeWidth <= -1) {
			originTextInfo.textStrokeWidth = 0;
		}
		if(originTextInfo.textOutlineWidth <= -1){
			originTextInfo.textOutlineWidth = 25;
		}
		textStrokeWidth = originTextInfo.textStrokeWidth;
		color = originTextInfo.textColor;
		
		outlineColor = originTextInfo.textOutlineColor;
		outlineWidth = originTextInfo.textOutlineWidth;
		setEffectiveOutlineWidth();
	}

	private void setEffectiveOutlineWidth() {
		effectiveOutlineWidth = outlineWidth;
		if (effectiveOutlineWidth < 5f) {
			effectiveOutlineWidth = 5f;
		}
	}

	/**
	 * Dereferences textColorPicker, so it depends on setPickerType having run at least once. The
	 * slide-out lasts ANIM_DURATION and runs only when both layouts are visible.
	 */
	public void hideTextColorUI(boolean animated) {
		View textBottomColorTopLayout = owner.findViewById(R.id.text_bottom_color_top_inflated_id);
		View seekbarLayout = owner.findViewById(R.id.text_bottom_color_seekbar_inflated_id);
		View innerLayout = textColorPicker.getAnimationLayout();

		if (animated && textBottomColorTopLayout.getVisibility() == View.VISIBLE && innerLayout.getVisibility() == View.VISIBLE){
			AnimationHelper.switchVerticalityAnimationWithDelta(textBottomColorTopLayout, (textBottomColorTopLayout.getBottom() - textBottomColorTopLayout.getTop()), false, ANIM_DURATION, null);
			AnimationHelper.switchVerticalityAnimationWithDelta(seekbarLayout, (seekbarLayout.getBottom() - seekbarLayout.getTop()), false, ANIM_DURATION, null);
			AnimationHelper.switchVerticalityAnimationWithDelta(innerLayout, (innerLayout.getBottom() - innerLayout.getTop()), false, ANIM_DURATION, null);
		}
		textBottomColorTopLayout.setVisibility(View.GONE);
		owner.findViewById(R.id.text_bottom_color_seekbar_inflated_id).setVisibility(View.GONE);
		innerLayout.setVisibility(View.GONE);
		stateChangedListener.onChangedDetailLayoutVisibility(false);
	}

	/**
	 * Switches between fill and outline. The current type is saved into its tab's slot and the
	 * other tab's last picker is restored. For example, from FILL_HSV with prevOutlineType
	 * OUT_LINE_PALETTE, FILL_HSV is saved and the palette layout is shown without animation.
	 */
	public void toggleTextModeUI() {
		ColorPickerType toggle = null;
		
		if (type.isFillType()) {
			prevFillType = type;			
			toggle = prevOutlineType;
		} else {
			prevOutlineType = type;
			toggle = prevFillType;
		}
		
		View textBottomPaletteColorLayout = paletteColorPicker.getAnimationLayout();
		View textBottomHsvColorLayout = hsvColorPicker.getAnimationLayout();
		if (toggle.isPaletteType()) {
			textBottomHsvColorLayout.setVisibility(View.GONE);
			textBottomPaletteColorLayout.setVisibility(View.VISIBLE);
			textBottomPaletteColorLayout.bringToFront();
		} else {
			textBottomPaletteColorLayout.setVisibility(View.GONE);
			textBottomHsvColorLayout.setVisibility(View.VISIBLE);
			textBottomHsvColorLayout.bringToFront();
		}
		setPickerType(toggle);
	}

	/**
	 * Switches between palette and HSV within the current tab. The animation starts before
	 * setPickerType swaps textColorPicker.
	 */
	public void toggleTextColorUI() {
		ColorPickerType nextPickerType = null;
		//현재 Fill 화면
		if (type.isFillType()) {
			if (type == ColorPickerType.FILL_PALETTE) {
				//HSV 화면으로..
				nextPickerType = ColorPickerType.FILL_HSV;
			} else {
				nextPickerType = ColorPickerType.FILL_PALETTE;
			}
		} else {
			if (type == ColorPickerType.OUT_LINE_PALETTE) {
				nextPickerType = ColorPickerType.OUT_LINE_HSV;
			} else {
				nextPickerType = ColorPickerType.OUT_LINE_PALETTE;
			}
		}
		
		showTextColorUIToggleAnimation(nextPickerType.isPaletteType());

		setPickerType(nextPickerType);
	}
	
	/**
	 * Both layouts slide horizontally in the direction chosen by isPaletteLayout; then only the
	 * target stays visible.
	 */
	private void showTextColorUIToggleAnimation(boolean isPaletteLayout) {
		View textBottomPaletteColorLayout = paletteColorPicker.getAnimationLayout();
		View textBottomHsvColorLayout = hsvColorPicker.getAnimationLayout();
		
		AnimationHelper.switchHorizontalityAnimation(textBottomPaletteColorLayout, isPaletteLayout, isPaletteLayout, null);
		AnimationHelper.switchHorizontalityAnimation(textBottomHsvColorLayout, !isPaletteLayout, isPaletteLayout, null);

		textBottomPaletteColorLayout.setVisibility(isPaletteLayout ? View.VISIBLE : View.GONE);		
		textBottomHsvColorLayout.setVisibility(!isPaletteLayout ? View.VISIBLE : View.GONE);

		textBottomPaletteColorLayout.bringToFront();
		textBottomHsvColorLayout.bringToFront();
	}

	/**
	 * Null-checked, so it is safe to call before lazyInit has inflated the layouts.
	 */
	public void bringToFrontLayout() {
		View textBottomColorTopLayout = owner.findViewById(R.id.text_bottom_color_top_inflated_id);
		if (textBottomColorTopLayout != null && textBottomColorTopLayout.getVisibility() == View.VISIBLE) {
			textBottomColorTopLayout.bringToFront();
		}

		if (textColorPicker != null) {
			View innerLayout = textColorPicker.getAnimationLayout();
			if (innerLayout != null && innerLayout.getVisibility() == View.VISIBLE) {
				innerLayout.bringToFront();
			}
		}
	}

	/**
	 * Returns false until the stub is inflated, because the inflated id is not found before then.
	 */
	public boolean isColorPickerShowing() {
		View textBottomColorTopLayout = owner.findViewById(R.id.text_bottom_color_top_inflated_id);
		return textBottomColorTopLayout != null && textBottomColorTopLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Merges rapid edits: while a render thread is alive, edits only set threadReserved, so any
	 * number of them cause a single follow-up render with the latest values.
	 */
	private void applyTextColor() {
		if(null != textColorThread && textColorThread.isAlive()){
			LOG.debug("applyTextColor() reserved, return");
			threadReserved = true;
			return;
		}else{
			runTextColorAsync();
		}
	}

	private void runTextColorAsync() {
		threadReserved = false;
		// The constructor snapshots the values, so one render uses a consistent set even if the
		// fields change while it runs.
		textColorThread = new TextColorThread(textStrokeWidth, color, effectiveOutlineWidth, outlineColor);
		textColorThread.start();
	}

	private static final LogObject LOG = new LogObject("TextColorController");

	private class TextColorThread extends Thread{

		private float textStrokeWidth;
		private int color;
		private float outlineWidth;
		private int outlineColor;

		public TextColorThread(float textStrokeWidth, int color, float outlineWidth, int outlineColor) {
			this.color = color;
			this.textStrokeWidth = textStrokeWidth;
			this.outlineWidth = outlineWidth;
			this.outlineColor = outlineColor;
		}

		@Override
		public void run() {
			LOG.debug("----TextColorThread(" + this + ") start----");
			TextInfo uiTextInfo = new TextInfo(
					originTextInfo.textList,
					originTextInfo.textFontPath,
					originTextInfo.textSize,
					color,
					textStrokeWidth,
					outlineWidth,
					outlineColor,
					originTextInfo.type
			);
			int left = editModel.getLeftMargin();
			int top = editModel.getTopMargin();
			Rect margin = new Rect(left, top, left, top);
			final SafeBitmap safeBitmap = textImageHelper.makeTextBitmapForTextThread(
					uiTextInfo,
					margin,
					editModel.getOriginalImgPixelSize());
			// Posted to the close button's view queue so the stamp and button are updated on the
			// UI thread. Inside, color, textStrokeWidth and outlineColor resolve to this thread's
			// fields. The outline width is taken from the outer object's raw outlineWidth, because
			// this thread holds the clamped width and the baseline stores raw widths.
			closeBtn.post(new Runnable() {
				@Override
				public void run() {
					stampCtl.setFocusedStampBitmapForTextThread(safeBitmap);
					setCloseBtnSelected(originTextInfo, color, textStrokeWidth, TextColorCtrl.this.outlineWidth, outlineColor);
					// Queued after the stamp update, so a reserved render starts only after this
					// bitmap is applied.
					handler.post(runTextColorIfReserved);
				}
			});
			
			LOG.debug("----TextColorThread(" + this + ") run finished----");
			
		}
	}
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs this controller.
	 */
	private Handler handler = new Handler();

	private RunTextColorReserved runTextColorIfReserved = new RunTextColorReserved();
	/**
	 * Starts the pending render, if one is reserved, and clears the flag so a later check does not
	 * start it again.
	 */
	private class RunTextColorReserved implements Runnable {
		@Override
		public void run() {
			if (threadReserved) {
				LOG.debug("RunTextColorReserved : threadReserved(true)");
				threadReserved = false;
				runTextColorAsync();
			}
		}
	}

	@Override
	public EditMode getEditMode() {
		return editModel.getEditMode();
	}
}
