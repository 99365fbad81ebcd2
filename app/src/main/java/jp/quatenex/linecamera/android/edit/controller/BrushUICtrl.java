/*
 * Drives the brush tool panel of the edit screen. It wires the style, detail, eraser, undo and
 * clear-all buttons, the paint and eraser thickness pickers with their slide-in item rows, and a
 * detail panel whose four sliders adjust the brightness, hue, saturation and transparency of the
 * current brush effect. Drawing changes go out through OnBrushUIChangeListener, which also
 * supplies the original effect, undo availability and fill state. Solid-colour effects are
 * recoloured on the UI thread, while bitmap effects are filtered on a worker thread that posts its
 * result back and reruns once if another slider move arrived meanwhile. Paired show/hide methods
 * switch panels and update button selection when their animations end, and the panel state is
 * saved to and restored from a Bundle.
 */
package jp.quatenex.linecamera.android.edit.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nhn.android.common.image.filter.FilterOasisRenderer;

import java.util.ArrayList;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.AlertDialogHelper;
import jp.quatenex.common.android.utils.helper.EndAnimationListener;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.android.utils.util.BitmapFactoryEx;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.EditModeAware;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;
import jp.quatenex.linecamera.android.common.helper.AnimationHelper;
import jp.quatenex.linecamera.android.common.helper.PopupSeekBarHelper;
import jp.quatenex.linecamera.android.common.model.BHST;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.ResourceItem;
import jp.quatenex.linecamera.android.common.skin.SkinBuilder;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.tooltip.TooltipCtrl;
import jp.quatenex.linecamera.android.common.tooltip.TooltipType;
import jp.quatenex.linecamera.android.common.widget.BrushDetailImageView;
import jp.quatenex.linecamera.android.common.widget.BrushView;
import jp.quatenex.linecamera.android.common.widget.PopupSeekBar;
import jp.quatenex.linecamera.android.edit.brush.BrushEffectInfo;
import jp.quatenex.linecamera.android.edit.brush.BrushEffectType;
import jp.quatenex.linecamera.android.edit.brush.BrushProperties;
import jp.quatenex.linecamera.android.edit.brush.BrushTabType;
import jp.quatenex.linecamera.android.edit.brush.BrushThickness;
import jp.quatenex.linecamera.android.edit.brush.BrushThicknessType;
import jp.quatenex.linecamera.android.edit.filter.HandyFilter;
import jp.quatenex.linecamera.android.edit.filter.HandyFilterImpl;
import jp.quatenex.linecamera.android.edit.helper.BrushBHSTHelper;
import jp.quatenex.linecamera.android.edit.model.BHSTProperties;

@SuppressLint({ "InflateParams", "RtlHardcoded" })
public class BrushUICtrl implements EditModeAware, ViewFindableById {

	// Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState; both
	// sides must use the same constant, so renaming a value drops the saved state of earlier
	// sessions.
	private static final String PARAM_STYLE_BTN_RESOURCE_ID = "paramStyleBtnResourceId";
	private static final String PARAM_THICKNESS_TYPE = "paramThicknessType";
	private static final String PARAM_PAINT_THICKNESS = "paramPaintThickness";
	private static final String PARAM_ERASER_THICKNESS = "paramEraserThickness";
	private static final String PARAM_PAINT_FILL_BUTTON_ENABLED = "paramPaintFillButtonEnabled";
	private static final String PARAM_PAINT_FILL_BUTTON_CHECKED = "paramPaintFillButtonChecked";
	private static final String PARAM_BRUSH_EFFECT_INFO = "pramBrushEffectInfo";
	private static final String PARAM_PREV_DETAIL_LAYOUT_VISIBLE = "pramPrevDetailLayoutVisible";

	private static final LogObject LOG = new LogObject("BrushUIController");

	private Activity owner;
	private EditMode editMode;

	// Callbacks into the host that owns the brush drawing view: setters push thickness, mode, fill
	// and effect changes to it, and getters let this controller read undo/clear availability and
	// the original and current paint effects.
	public interface OnBrushUIChangeListener {
		void setPaintBrushRollingImageRatio(float ratio);

		void setBrushEraserMode();

		void setBrushPaintMode();

		BrushEffectInfo getOriginPaintBrushEffectInfo();

		BrushEffectInfo getPaintBrushEffectInfo();

		BrushEffectType getPaintBrushEffectType();

		void setBrushViewEnabled(boolean enabled);

		void undoBrushView();

		void clearBrushView();

		void setBrushViewThickness(int thickness);

		void setPaintBrushFillEffect(boolean enabled);

		boolean getPaintBrushFillEffect();

		boolean isAvaliableUndo();

		boolean hasBrushData();

		void onBrushEffectInfoChanged(BrushEffectInfo effectInfo);

		void onStyleButtonClicked();

		void onHistoryButtonClicked();

		void onChangedDetailLayoutVisibility(boolean visible);
	}

	// Public and mutable so the host can read which brush tab was last chosen; only
	// setLastSelectedBrushTab writes it here.
	public BrushTabType lastSelectedBrushTab = BrushTabType.SIMPLE;
	private OnBrushUIChangeListener brushUIChangeListener;
	private TooltipCtrl tooltipCtrl;
	// Last thickness picked for painting and for erasing, kept separately so that switching
	// between paint and eraser mode restores each mode's own choice in setThicknessType and
	// setThicknessBtn.
	private BrushThickness prevThickness = BrushThickness.THICKNESS_3;
	private BrushThickness prevEraserThickness = BrushThickness.THICKNESS_3;
	// Decides which thickness button list setThicknessBtn builds and how BrushThickness converts
	// to a pixel value; ERASER also skips the fill button setup.
	private BrushThicknessType thicknessType = BrushThicknessType.NORMAL;
	// Drawable shown on the style button; kept so BHST previews can re-decode it and so it
	// survives a restore.
	private int styleBtnImageResourceId = R.drawable.simple_01_01;

	private HandyFilter handyFilter;
	// One slider per BHST constant, indexed by its ordinal, so the array length always matches the
	// enum.
	private PopupSeekBar[] paramBhstSeekBars = new PopupSeekBar[BHST.values().length];
	// Working copy of the paint effect that the detail sliders edit; it starts as element 1 of the
	// defaults and is replaced by a copy in setBrushEffect, the reset button and restore.
	private BrushEffectInfo brushEffectInfo = BrushProperties.DEFAULT_BRUSH_TYPE[1];
	private View styleBtn;
	private Button detailBtn;
	private Button eraserBtn;
	private View detailLayout;
	private ImageButton detailCloseBtn;
	private BrushDetailImageView detailImageView;
	private Button undoBtn;
	private Button clearAllBtn;
	// bhstThread, threadReserved and runFilterIfReserved together coalesce slider moves: one
	// worker runs at a time, and a move made while it runs only sets threadReserved, which
	// RunBHSTReserved consumes on the UI thread after the worker's result is shown.
	private Thread bhstThread;
	private boolean threadReserved;
	private RunBHSTReserved runFilterIfReserved = new RunBHSTReserved();
	// Created at construction, so it posts to the looper of the thread that built this controller,
	// which is expected to be the UI thread.
	private Handler handler = new Handler();
	private View toolLayout;

	// Shared by all four detail sliders; it turns their raw progress into BHST offsets, updates
	// brushEffectInfo and refreshes the preview.
	PopupSeekBar.OnPopupSeekBarChangeListener onBhstSeekBarChangeListener = new PopupSeekBar.OnPopupSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags are handled, so programmatic setEffectiveProgress calls from
			// updateSeekBars do not recolour the effect again.
			if (fromUser) {
				// All four sliders are read on every move, not just the one that changed, so the
				// stored properties always form a consistent set.
				int brightness = paramBhstSeekBars[BHST.BRI.ordinal()].getEffectiveProgress();
				int hue = paramBhstSeekBars[BHST.HUE.ordinal()].getEffectiveProgress();
				int saturation = paramBhstSeekBars[BHST.SAT.ordinal()].getEffectiveProgress();
				int transparency = paramBhstSeekBars[BHST.TRA.ordinal()].getEffectiveProgress();

				// The raw slider values are stored before they are turned into offsets, because
				// updateSeekBars later feeds these stored values straight back into the sliders.
				brushEffectInfo.bhstProperties.setProperties(brightness, hue, saturation, transparency);

				// 실제 보정값은 실제 Progress 값이 100이 기본 값 이므로 100을 뺀 값이 실제 보정 값.
				brightness -= BHSTProperties.DEFAULT_PROGRESS;
				hue -= BHSTProperties.DEFAULT_PROGRESS;
				saturation -= BHSTProperties.DEFAULT_PROGRESS;
				// Transparency is inverted rather than centred: a slider at
				// MAX_TRANSPARENCY_PROGRESS gives 0, and one at 0 gives the full
				// MAX_TRANSPARENCY_PROGRESS.
				transparency = BHSTProperties.MAX_TRANSPARENCY_PROGRESS - transparency;

				// Bitmap-based effects need the slow filter path; plain colour effects are
				// recoloured directly from the listener's original colours.
				BrushEffectType type = brushUIChangeListener.getPaintBrushEffectType();
				// For pattern-and-paint bitmaps the outer colour is recoloured here as well, then
				// applyBHST filters the bitmap asynchronously and updates the preview when done.
				if (type.isBitmapEffectType()) {
					if (type.isBitmapPatternAndPaintType()) {
						BrushEffectInfo originInfo = brushUIChangeListener.getOriginPaintBrushEffectInfo();
						brushEffectInfo.outerColor = BrushBHSTHelper.getBHSTColor(originInfo.outerColor, brightness, hue, saturation, transparency);
					}
					applyBHST();
				} else {
					// Colours are always derived from the original effect, not from the current
					// ones, so repeated moves do not compound; moving brightness back to its
					// centre restores the original colour.
					BrushEffectInfo originInfo = brushUIChangeListener.getOriginPaintBrushEffectInfo();
					brushEffectInfo.innerColor = BrushBHSTHelper.getBHSTColor(originInfo.innerColor, brightness, hue, saturation, transparency);
					brushEffectInfo.midColor = BrushBHSTHelper.getBHSTColor(originInfo.midColor, brightness, hue, saturation, transparency);
					brushEffectInfo.outerColor = BrushBHSTHelper.getBHSTColor(originInfo.outerColor, brightness, hue, saturation, transparency);
					detailImageView.setBrushEffect(brushEffectInfo, false);
					// The close button shows as selected whenever any BHST property differs from
					// its default, marking that closing will apply a change.
					detailCloseBtn.setSelected(brushEffectInfo.bhstProperties.isPropertiesChanged());
				}
			}
		}

		// Builds the popup label: the transparency slider shows a percentage, others show the
		// signed offset from centre. Example: transparency at half of MAX_TRANSPARENCY_PROGRESS
		// shows 50; hue at DEFAULT_PROGRESS shows 0.
		@Override
		public void onUpdateView(View v, PopupSeekBar seekBar) {
			TextView tv = (TextView) v;
			int progress = 0;
			if (seekBar.getId() == R.id.detail_transparency_seekbar) {
				progress = Math.round(seekBar.getEffectiveProgress() * 100.0f / BHSTProperties.MAX_TRANSPARENCY_PROGRESS);
			} else {
				progress = seekBar.getEffectiveProgress() - BHSTProperties.DEFAULT_PROGRESS;
			}
			tv.setText(Integer.toString(progress));
		}

		@Override
		public View onCreateView(Context context) {
			return PopupSeekBarHelper.inflatePopupLayout(context);
		}
	};

	// Setup order matters: toolLayout must be found before initButtons, which looks up the
	// thickness toggles inside it; initButtons assigns fillCheckBox before setThicknessBtn uses
	// it; and initBhstDetailViews must run before setStyleBtnImageResource or any slider code
	// touches detailImageView and the sliders.
	public BrushUICtrl(Activity owner, OnBrushUIChangeListener brushUIChangeListener, TooltipCtrl tooltipCtrl, EditMode editMode, HandyFilter handyFilter) {
		this.owner = owner;
		this.tooltipCtrl = tooltipCtrl;
		this.editMode = editMode;
		this.handyFilter = handyFilter;
		this.brushUIChangeListener = brushUIChangeListener;

		// The layout must contain the renderer view; without it construction stops with a
		// NullPointerException.
		FilterOasisRenderer oasisRenderer = (FilterOasisRenderer) findViewById(R.id.renderer);
		if (oasisRenderer == null) {
			throw new NullPointerException("DEBUG");
		}
		// The BHST preview filter is built on top of the renderer view found above, and is later
		// handed to detailImageView.
		this.handyFilter = new HandyFilterImpl(oasisRenderer);
		this.toolLayout = owner.findViewById(R.id.brush_tool_layout_id);

		initButtons();
		setThicknessBtn();
		initBhstDetailViews();
		setStyleBtnImageResource(styleBtnImageResourceId);
	}

	@Override
	public View findViewById(int id) {
		return owner.findViewById(id);
	}

	public void setLastSelectedBrushTab(BrushTabType tabType) {
		lastSelectedBrushTab = tabType;
	}

	private void initButtons() {
		// Applies the skin styles listed in items to the text and top drawables of the tool
		// buttons before their listeners are attached.
		SkinBuilder themeBuilder = new SkinBuilder(this, items);
		themeBuilder.apply();

		// Assigned here because setThicknessBtn, called right after initButtons in the
		// constructor, installs the fill listener on it.
		fillCheckBox = (ImageButton) owner.findViewById(R.id.brush_thickness_fill);

		// Initialize styleBtn
		styleBtn = owner.findViewById(R.id.brush_style_btn);
		styleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickStyleBtn();
			}
		});

		// Initialize detailBtn
		detailBtn = (Button) owner.findViewById(R.id.brush_paint_detail_btn);
		detailBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickDetailBtn(view);
			}
		});

		// Initialize eraserBtn
		eraserBtn = (Button) owner.findViewById(R.id.brush_eraser_btn);
		eraserBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickEraserBtn(view);
			}
		});

		// The paint and eraser thickness toggles live inside toolLayout; both get the same
		// foreground style and each opens or closes its own item row.
		View toggleBtn = toolLayout.findViewById(R.id.brush_thickness_toggle_btn);
		View eraserToggleBtn = toolLayout.findViewById(R.id.brush_thickness_eraser_toggle_btn);
		ResType.IMAGE.apply(StyleGuide.SIMPLE_FG, toggleBtn, eraserToggleBtn);

		toggleBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onClickThicknessToggleBtn(view);
			}
		});

		eraserToggleBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onClickEraserThicknessToggleBtn(view);
			}
		});

		// Initialize undoBtn
		undoBtn = (Button) owner.findViewById(R.id.brush_undo_btn);
		// Undo and clear-all start disabled; they are enabled later through setMutableBtnStatus
		// once the listener reports history or brush data.
		setUndoBtnStatus(false);
		undoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NStatHelper.sendEvent(getEditMode(), "cmr_drm", "undobutton");
				brushUIChangeListener.undoBrushView();
				// Re-reads undo and clear availability from the listener right after undoing,
				// since the undo may have emptied the history.
				setMutableBtnStatus();
			}
		});

		// Initialize clearAllBtn
		clearAllBtn = (Button) owner.findViewById(R.id.brush_clear_all_btn);
		setClearAllBtnStatus(false);
		clearAllBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NStatHelper.sendEvent(getEditMode(), "cmr_drm", "clearallbutton");
				onBrushClearAll();
			}
		});

		// The border image around the style button gets a deep-copied skin style so its state
		// changes do not affect other views sharing the drawable.
		ResType.IMAGE.apply(owner.findViewById(R.id.brush_style_border), Option.DEEPCOPY, new StyleGuide[] { StyleGuide.FG02_10 });
		applyTheme();
	}

	// The style button has three roles: leave eraser mode and restore paint thickness with the
	// type matching the current effect, close the detail panel and commit its changes, or, when
	// neither is open, ask the host to show the style chooser.
	private void onClickStyleBtn() {
		NStatHelper.sendEvent(getEditMode(), "cmr_drm", "brushbutton");
		// Returning from eraser mode picks DASH thickness only for the dashed-line effect, NORMAL
		// for every other effect.
		if (eraserBtn.isSelected()) {
			hideEraserThicknessView(true);
			showPaintThicknessView(true);
			brushUIChangeListener.setBrushPaintMode();
			BrushEffectType type = brushEffectInfo.type;
			setThicknessType(type == BrushEffectType.DASHED_LINE ? BrushThicknessType.DASH : BrushThicknessType.NORMAL);
		} else if (detailBtn.isSelected()) {
			detailBtn.setSelected(false);
			hidePaintDetailView(true);
			showPaintThicknessView(true);
			brushUIChangeListener.onBrushEffectInfoChanged(brushEffectInfo);
			setStyleBtnImageBitmapForBHST(styleBtnImageResourceId);
		} else {
			brushUIChangeListener.onStyleButtonClicked();
		}
	}

	// Called by the host; it closes the eraser or detail panel the same way the style button does,
	// but unlike the style button it always goes on to notify the host of the history click.
	public void onClickHistoryBtn() {
		if (eraserBtn.isSelected()) {
			hideEraserThicknessView(true);
			showPaintThicknessView(true);
			brushUIChangeListener.setBrushPaintMode();
			BrushEffectType type = brushEffectInfo.type;
			setThicknessType(type == BrushEffectType.DASHED_LINE ? BrushThicknessType.DASH : BrushThicknessType.NORMAL);
		} else if (detailBtn.isSelected()) {
			detailBtn.setSelected(false);
			hidePaintDetailView(true);
			showPaintThicknessView(true);
			brushUIChangeListener.onBrushEffectInfoChanged(brushEffectInfo);
			setStyleBtnImageBitmapForBHST(styleBtnImageResourceId);
		}
		brushUIChangeListener.onHistoryButtonClicked();
	}

	// A click on an already selected detail button is ignored, so the panel is not re-opened and
	// the event is not logged twice.
	private void onClickDetailBtn(View v) {
		if (!v.isSelected()) {
			NStatHelper.sendEvent(getEditMode(), "cmr_drm", "detailbutton");
			showDetail();
		}
	}

	// Sizes the preview and loads the slider positions before the panels switch, so the detail
	// view appears with the correct values.
	private void showDetail() {
		adjustDetailImageViewSize();
		updateSeekBars();
		detailImageView.invalidate();

		hidePaintThicknessView(true);
		showPaintDetailView(true);
	}

	// Shrinks the square preview when it would not fit. Example: a 1080x1920 display gives
	// 1920-8=1912; minus a 100 px header, a 200 px bottom bar and a 600 px wrapper leaves 1012, so
	// a 1100 px preview becomes 1012x1012 and its path is re-transformed.
	private void adjustDetailImageViewSize() {
		Display display = owner.getWindowManager().getDefaultDisplay();
		// The larger display side is used so the result does not depend on current orientation.
		int screenHeight = Math.max(display.getWidth(), display.getHeight());
		screenHeight = screenHeight - 8;
		int gnbHeight = owner.getResources().getDimensionPixelSize(R.dimen.gnb_height);
		View detailWrapper = toolLayout.findViewById(R.id.brush_detail_wrapper);
		RelativeLayout.LayoutParams detailWrapperLp = (RelativeLayout.LayoutParams) detailWrapper.getLayoutParams();
		View bottomBtnLayout = owner.findViewById(R.id.deco_bottom_parent_layout);
		LinearLayout.LayoutParams detailImgViewLp = (LinearLayout.LayoutParams) detailImageView.getLayoutParams();

		int calcHeight = screenHeight - gnbHeight - bottomBtnLayout.getHeight() - detailWrapperLp.height;
		// The preview is only ever shrunk here, never enlarged back.
		if (calcHeight < detailImgViewLp.height) {
			detailImgViewLp.width = calcHeight;
			detailImgViewLp.height = calcHeight;
			detailImageView.setLayoutParams(detailImgViewLp);
			detailImageView.forceTransformPath();
		}
	}

	// As with the detail button, a click on the already selected eraser button does nothing.
	private void onClickEraserBtn(View v) {
		if (!v.isSelected()) {
			NStatHelper.sendEvent(getEditMode(), "cmr_drm", "eraserbutton");
			showEraserUI();
		}
	}

	// The eraser toggle's selected state means its item row is hidden, so it is set from the row's
	// current visibility before the eraser panel is shown.
	private void showEraserUI() {
		View itemLayout = owner.findViewById(R.id.brush_thickness_eraser_item_layout);
		setEraserThicknessToggleBtnSelected(itemLayout.getVisibility() != View.VISIBLE);

		hidePaintThicknessView(true);
		showEraserThicknessView(true);
		brushUIChangeListener.setBrushEraserMode();
		setThicknessType(BrushThicknessType.ERASER);
	}

	// A selected toggle means the item row is hidden, so clicking it shows the row; clicking an
	// unselected toggle hides it.
	private void onClickThicknessToggleBtn(View v) {
		if (v.isSelected()) {
			showThicknessItemView(false, true);
		} else {
			hideThicknessItemView(false, true);
		}
	}

	private void onClickEraserThicknessToggleBtn(View v) {
		if (v.isSelected()) {
			showThicknessItemView(true, true);
		} else {
			hideThicknessItemView(true, true);
		}
	}

	// Configures each BHST slider by its enum: transparency runs from 0 to
	// MAX_TRANSPARENCY_PROGRESS with no centre tick and starts at its own default, the others run
	// to MAX_PROGRESS with a centre tick at DEFAULT_PROGRESS. The tag holds the BHST constant.
	private void initBhstDetailViews() {
		detailImageView = (BrushDetailImageView) toolLayout.findViewById(R.id.brush_detail_img_view);
		detailImageView.setHandyFilter(handyFilter);

		ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
		toolLayout.findViewById(R.id.detail_flip_btn).setVisibility(View.GONE);
		for (BHST type : BHST.values()) {
			paramBhstSeekBars[type.ordinal()] = (PopupSeekBar) toolLayout.findViewById(type.resourceId);
			paramBhstSeekBars[type.ordinal()].setProgressDrawable(colorDrawable);

			if (type == BHST.TRA) {
				paramBhstSeekBars[type.ordinal()].setTicks(PopupSeekBarHelper.NULL_TICKS, BHSTProperties.MAX_TRANSPARENCY_PROGRESS);
			} else {
				paramBhstSeekBars[type.ordinal()].setTicks(PopupSeekBarHelper.CENTER_TICKS, BHSTProperties.MAX_PROGRESS);
			}

			paramBhstSeekBars[type.ordinal()].setEffectiveProgress(type == BHST.TRA ? BHSTProperties.DEFAULT_TRANSPARENCY_PROGRESS : BHSTProperties.DEFAULT_PROGRESS);
			paramBhstSeekBars[type.ordinal()].setOnSeekBarChangeListener(onBhstSeekBarChangeListener);
			paramBhstSeekBars[type.ordinal()].setTag(type);
			SkinStyleHelper.updateSeekBarThumb(paramBhstSeekBars[type.ordinal()]);
		}
		detailLayout = toolLayout.findViewById(R.id.brush_detail_layout);
		View resetButton = toolLayout.findViewById(R.id.detail_reset_btn);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reset button acts only while clickable, so a disabled reset cannot discard
				// edits.
				if (v.isClickable()) {
					// The reset replaces the local info with a copy of the listener's original
					// object, and the sliders follow it.
					brushEffectInfo = new BrushEffectInfo(brushUIChangeListener.getOriginPaintBrushEffectInfo());
					detailImageView.setBrushEffect(brushEffectInfo, true);
					updateSeekBars();
				}
			}
		});
		// Closing the detail panel commits the edited effect to the host and redraws the style
		// button with the BHST result.
		detailCloseBtn = (ImageButton) toolLayout.findViewById(R.id.detail_close_btn);
		detailCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePaintDetailView(true);
				showPaintThicknessView(true);
				brushUIChangeListener.onBrushEffectInfoChanged(brushEffectInfo);
				setStyleBtnImageBitmapForBHST(styleBtnImageResourceId);
			}
		});

		ResType.TEXT.apply(resetButton, StyleGuide.SIMPLE_FG);
		ResType.BG.apply(resetButton, Option.DEEPCOPY, StyleGuide.BG01_01_95, StyleGuide.LINE01_01);
		ResType.BG.apply(toolLayout.findViewById(R.id.bhst_detail_layout), Option.DEEPCOPY, StyleGuide.BG01_01_95, StyleGuide.LINE01_01);
		ResType.IMAGE.apply(detailCloseBtn, Option.DEEPCOPY, StyleGuide.SELECTABLE_FG);
		ResType.BG.apply(detailCloseBtn, Option.DEEPCOPY, StyleGuide.BG01_01_95, StyleGuide.LINE01_01);
	}

	// initSeekBarListener and destorySeekBarListener attach or detach the shared slider listener
	// on all four sliders; with it detached, slider moves change nothing here.
	public void initSeekBarListener() {
		updateBhstSeekBarListener(onBhstSeekBarChangeListener);
	}

	public void destorySeekBarListener() {
		updateBhstSeekBarListener(null);
	}

	private void updateBhstSeekBarListener(SeekBar.OnSeekBarChangeListener listener) {
		for (BHST type : BHST.values()) {
			paramBhstSeekBars[type.ordinal()].setOnSeekBarChangeListener(listener);
		}
	}

	// Pushes the stored raw BHST values back into the sliders and marks the close button when
	// anything differs from the defaults.
	private void updateSeekBars() {
		BHSTProperties bhstProperties = brushEffectInfo.bhstProperties;
		paramBhstSeekBars[BHST.BRI.ordinal()].setEffectiveProgress(bhstProperties.getBrightness());
		paramBhstSeekBars[BHST.HUE.ordinal()].setEffectiveProgress(bhstProperties.getHue());
		paramBhstSeekBars[BHST.SAT.ordinal()].setEffectiveProgress(bhstProperties.getSaturation());
		paramBhstSeekBars[BHST.TRA.ordinal()].setEffectiveProgress(bhstProperties.getTransparency());

		detailCloseBtn.setSelected(bhstProperties.isPropertiesChanged());
	}

	// Shows a drawable on the style button and decides on a border: an effect that needs a border
	// gets the plain border when its inner colour resembles the theme background; dashed lines get
	// a selected border; the two listed rolling drawables switch to stroked variants instead.
	public void setStyleBtnImageResource(int resourceId) {
		styleBtnImageResourceId = resourceId;
		ImageView imageView = (ImageView) owner.findViewById(R.id.brush_style_img);
		ImageView borderView = (ImageView) owner.findViewById(R.id.brush_style_border);
		borderView.setSelected(false);
		borderView.setVisibility(View.GONE);

		if (imageView != null) {
			ImageCacheHelper.releaseBitmapInImageView(imageView);
			imageView.setImageResource(resourceId);
			// Compares the brush's inner colour with the skin's background colour so a brush that
			// would vanish against the background can be outlined.
			boolean isSimilarBG = GraphicUtils.isSimilarColor(SkinHelper.getColorFromAttr(R.attr.color_bg01_01), brushEffectInfo.innerColor);
			// This case returns early, so the dashed and rolling checks below apply only when the
			// effect needs no border or the colours differ.
			if (brushEffectInfo.type.isNecessaryBorder() && isSimilarBG) {
				borderView.setVisibility(View.VISIBLE);
				return;
			}

			// From here an inner colour of 0 never counts as similar, so effects without an inner
			// colour get no border or stroke image.
			isSimilarBG = brushEffectInfo.innerColor != 0 && isSimilarBG;
			if (brushEffectInfo.type == BrushEffectType.DASHED_LINE) {
				if (isSimilarBG) {
					borderView.setVisibility(View.VISIBLE);
					borderView.setSelected(true);
				}
			} else if (brushEffectInfo.type == BrushEffectType.ROLLING_START || brushEffectInfo.type == BrushEffectType.ROLLING_STEP) {
				if (isSimilarBG) {
					// Only these two rolling drawables have stroke versions; other rolling images
					// stay unchanged even on a similar background.
					if (resourceId == R.drawable.roll_02_02_h) {
						imageView.setImageResource(R.drawable.roll_02_02_h_stroke);
					} else if (resourceId == R.drawable.roll_04_10_h) {
						imageView.setImageResource(R.drawable.roll_04_10_h_stroke);
					}
				}
			}
		}
	}

	// Redraws the style button image with the current BHST adjustment; with no changes it falls
	// back to the plain resource, and on any decode or conversion failure it returns with the old
	// bitmap already released.
	private void setStyleBtnImageBitmapForBHST(int resourceId) {
		ImageView imageView = (ImageView) owner.findViewById(R.id.brush_style_img);
		if (imageView == null) {
			return;
		}
		ImageView borderView = (ImageView) owner.findViewById(R.id.brush_style_border);
		borderView.setSelected(false);
		borderView.setVisibility(View.GONE);
		ImageCacheHelper.releaseBitmapInImageView(imageView);
		// The properties come from the listener's current paint effect, not from brushEffectInfo,
		// so the button reflects what the host has actually applied.
		BHSTProperties bhstProper = brushUIChangeListener.getPaintBrushEffectInfo().bhstProperties;
		if (!bhstProper.isPropertiesChanged()) {
			setStyleBtnImageResource(resourceId);
			return;
		}

		// The field, not the parameter, is decoded here; callers pass the field, so the two are
		// the same.
		Bitmap bitmap = BitmapFactoryEx.decodeResource(owner.getResources(), styleBtnImageResourceId);
		if (bitmap == null) {
			return;
		}
		// The filter works on a 32-bit bitmap, so the decoded resource is converted first.
		bitmap = BitmapEx.to32bitBitmap(bitmap, true);
		if (bitmap == null) {
			return;
		}

		// The effective properties are passed to the filter, the offsets rather than raw slider
		// positions.
		BHSTProperties effectivePoper = bhstProper.getEffectiveProperties();
		Bitmap bhstBitmap = handyFilter.adjustBHST(bitmap, effectivePoper.getBrightness(), effectivePoper.getHue(), effectivePoper.getSaturation(),
				effectivePoper.getTransparency());

		SafeBitmap safeBitmap = new SafeBitmap(bhstBitmap, "BrushUIController.previewStyleImage");
		if (safeBitmap == null || safeBitmap.getBitmap() == null) {
			setStyleBtnImageResource(styleBtnImageResourceId);
			return;
		}
		ImageCacheHelper.setSafeBtimapInImageView(safeBitmap, imageView);
	}

	// Clearing is confirmed in a dialog; only the positive button clears the drawing and refreshes
	// undo and clear state, and the dialog is dismissed either way.
	private void onBrushClearAll() {
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					NStatHelper.sendEvent(getEditMode(), "cmr_dmc", "clearall");
					brushUIChangeListener.clearBrushView();
					setMutableBtnStatus();
				} else {
					NStatHelper.sendEvent(getEditMode(), "cmr_dmc", "cancel");
				}
				AlertDialogHelper.dismissDialogSafely(dialog);
			}
		};
		String message = owner.getString(R.string.clear_all);
		AlertDialogHelper.showAlertDialog(owner, message, R.string.alert_common_cancel, R.string.alert_clear_all_positive, onClickListener, null);
	}

	// Switches thickness mode and immediately applies the remembered thickness for that mode to
	// the brush view; paint modes also push the rolling image ratio, then the thickness buttons
	// are rebuilt.
	public void setThicknessType(BrushThicknessType thicknessType) {
		this.thicknessType = thicknessType;

		// Eraser thickness is converted with the eraser type, so the same BrushThickness can give
		// different widths in eraser and paint modes.
		if (thicknessType == BrushThicknessType.ERASER) {
			brushUIChangeListener.setBrushViewThickness(prevEraserThickness.getIntThickness(this.thicknessType));
		} else {
			brushUIChangeListener.setBrushViewThickness(prevThickness.getIntThickness(this.thicknessType));
			brushUIChangeListener.setPaintBrushRollingImageRatio(prevThickness.rollingImageRatio);
		}

		setThicknessBtn();
	}

	public boolean getPrevDetailLayoutVisible() {
		return prevDetailLayoutVisible;
	}

	public boolean isDetailMode() {
		return detailBtn.isSelected();
	}

	// Records whether the detail panel was open before hiding the tool layout, so the host can
	// later read it through getPrevDetailLayoutVisible.
	public void setToolLayoutVisibility(boolean visible) {
		if (!visible) {
			prevDetailLayoutVisible = detailLayout.getVisibility() == View.VISIBLE;
		}

		toolLayout.setVisibility(!visible ? View.GONE : View.VISIBLE);
	}

	// Brings the tool layout to the front and slides the thickness row in only when it is not
	// already visible, so repeated calls do not replay the animation.
	public void showPaintThicknessView(boolean withAnim) {
		toolLayout.bringToFront();

		View thicknessLayout = owner.findViewById(R.id.brush_thickness_layout);
		if (thicknessLayout.getVisibility() != View.VISIBLE) {
			if (withAnim) {
				AnimationHelper.switchVerticalityAnimation(thicknessLayout, true);
			}
			thicknessLayout.setVisibility(View.VISIBLE);
		}
	}

	// Shows the given effect in the preview and keeps a separate copy for slider edits, so edits
	// do not change the caller's object until committed.
	public void setBrushEffect(BrushEffectInfo object) {
		detailImageView.setBrushEffect(object);
		brushEffectInfo = new BrushEffectInfo(object);

		updateSeekBars();
	}

	// Opens the detail panel: the host is told first, and while the slide-in animation runs, the
	// eraser and style buttons stay unclickable; when it ends the detail button is selected and
	// eraser, undo and clear are disabled. Drawing on the brush view is disabled while the panel
	// is shown.
	public void showPaintDetailView(boolean withAnim) {
		toolLayout.bringToFront();
		detailLayout.findViewById(R.id.detail_flip_btn).setVisibility(View.GONE);
		// Already visible means nothing happens, which keeps the listener from receiving a second
		// visibility callback.
		if (detailLayout.getVisibility() != View.VISIBLE) {
			brushUIChangeListener.onChangedDetailLayoutVisibility(true);
			if (withAnim) {
				eraserBtn.setClickable(false);
				styleBtn.setClickable(false);
				AnimationHelper.switchVerticalityAnimation(detailLayout, true, new EndAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						detailBtn.setSelected(true);
						setEraserBtnStatus(false);
						setMutableBtnStatus(false);
						eraserBtn.setClickable(true);
						styleBtn.setClickable(true);
						detailImageView.invalidate();
					}
				});
			} else {
				detailBtn.setSelected(true);
				setEraserBtnStatus(false);
				setMutableBtnStatus(false);
				detailImageView.invalidate();
			}
			detailLayout.setVisibility(View.VISIBLE);
			brushUIChangeListener.setBrushViewEnabled(false);
		}
	}

	// Reverse of showPaintDetailView: it re-enables the eraser button, restores undo and clear
	// from the listener and reports the panel closed, after the animation when animated, and
	// re-enables drawing at once.
	private void hidePaintDetailView(boolean withAnim) {
		if (detailLayout.getVisibility() != View.GONE) {
			if (withAnim) {
				AnimationHelper.switchVerticalityAnimation(detailLayout, false, new EndAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						detailBtn.setSelected(false);
						setEraserBtnStatus(true);
						setMutableBtnStatus();
						brushUIChangeListener.onChangedDetailLayoutVisibility(false);
					}
				});
			} else {
				detailBtn.setSelected(false);
				setEraserBtnStatus(true);
				setMutableBtnStatus();
				brushUIChangeListener.onChangedDetailLayoutVisibility(false);
			}
			detailLayout.setVisibility(View.GONE);
			brushUIChangeListener.setBrushViewEnabled(true);
		}
	}

	public void hidePaintThicknessView(boolean withAnim) {
		View thicknessLayout = owner.findViewById(R.id.brush_thickness_layout);
		if (thicknessLayout.getVisibility() != View.GONE) {
			if (withAnim) {
				AnimationHelper.switchVerticalityAnimation(thicknessLayout, false);
			}
			thicknessLayout.setVisibility(View.GONE);
		}
	}

	// Opens the eraser thickness panel; the slide distance adds the toggle height when the toggle
	// is visible and the item row height when the row is open. Example: both visible with 48 and
	// 60 px dimensions gives a 108 px slide.
	public void showEraserThicknessView(boolean withAnim) {
		toolLayout.bringToFront();

		View eraserThicknessLayout = owner.findViewById(R.id.brush_thickness_eraser_layout);
		if (eraserThicknessLayout.getVisibility() != View.VISIBLE) {
			int yDelta = 0;
			View toggleBtn = owner.findViewById(R.id.brush_thickness_eraser_toggle_btn);
			if (toggleBtn.getVisibility() == View.VISIBLE) {
				yDelta = owner.getResources().getDimensionPixelSize(R.dimen.live_stamp_close_control_height);
			}

			View itemLayout = eraserThicknessLayout.findViewById(R.id.brush_thickness_eraser_item_layout);
			if (itemLayout.getVisibility() == View.VISIBLE) {
				yDelta += owner.getResources().getDimensionPixelSize(R.dimen.brush_thickness_item_view_height);
			}

			// While the panel slides in, the detail and style buttons are made unclickable and
			// then restored in the end callback, so they cannot start a competing panel switch.
			if (withAnim) {
				detailBtn.setClickable(false);
				styleBtn.setClickable(false);
				AnimationHelper.switchVerticalityAnimationWithDelta(eraserThicknessLayout, yDelta, true, new EndAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						eraserBtn.setSelected(true);
						setDetailBtnStatus(false);
						detailBtn.setClickable(true);
						styleBtn.setClickable(true);
					}
				});
			} else {
				eraserBtn.setSelected(true);
				setDetailBtnStatus(false);
			}

			eraserThicknessLayout.setVisibility(View.VISIBLE);
			// Brought to front so the eraser panel draws above the paint thickness panel in the
			// same parent.
			eraserThicknessLayout.bringToFront();
		}
	}

	// Slides the eraser panel out by its own height and, after the animation, deselects the eraser
	// button and re-enables the detail button.
	public void hideEraserThicknessView(boolean withAnim) {
		View eraserThicknessLayout = owner.findViewById(R.id.brush_thickness_eraser_layout);
		if (eraserThicknessLayout.getVisibility() != View.GONE) {
			if (withAnim) {
				int yDelta = eraserThicknessLayout.getHeight();
				AnimationHelper.switchVerticalityAnimationWithDelta(eraserThicknessLayout, yDelta, false, new EndAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						eraserBtn.setSelected(false);
						setDetailBtnStatus(true);
					}
				});
			} else {
				eraserBtn.setSelected(false);
				setDetailBtnStatus(true);
			}

			eraserThicknessLayout.setVisibility(View.GONE);
		}
	}

	// Opens a thickness item row: the toggle is deselected, the row is made visible, then the
	// whole thickness layout slides by the row height; a row already visible is left alone.
	private void showThicknessItemView(boolean fromEraserBtn, boolean withAnim) {
		View thicknessLayout = fromEraserBtn ? owner.findViewById(R.id.brush_thickness_eraser_layout) : owner.findViewById(R.id.brush_thickness_layout);
		View toggleBtn = fromEraserBtn ? thicknessLayout.findViewById(R.id.brush_thickness_eraser_toggle_btn)
				: thicknessLayout.findViewById(R.id.brush_thickness_toggle_btn);
		toggleBtn.setSelected(false);

		View itemLayout = fromEraserBtn ? thicknessLayout.findViewById(R.id.brush_thickness_eraser_item_layout) : thicknessLayout
				.findViewById(R.id.brush_thickness_item_layout);
		if (itemLayout.getVisibility() != View.VISIBLE) {
			itemLayout.setVisibility(View.VISIBLE);
			if (withAnim) {
				int yDelta = owner.getResources().getDimensionPixelSize(R.dimen.brush_thickness_item_view_height);
				AnimationHelper.switchVerticalityAnimationWithDelta(thicknessLayout, yDelta, true, null);
			}
		}
	}

	// Last toggle area that started a side swap; moveThicknessToggleBtn skips a rect equal to it,
	// so a touch held in the same place triggers only one swap until resetButtonsPosition clears
	// it.
	private Rect prevThicknessToggleBtnRect = new Rect();
	private boolean prevDetailLayoutVisible = false;

	// Clearing the rect lets the next touch over the toggle swap it again.
	public void resetButtonsPosition() {
		prevThicknessToggleBtnRect.setEmpty();
	}

	// Recommits the current effect and redraws the style image only when it is not the default
	// effect and its BHST values were changed.
	public void refreshBHSTInfo() {
		if (!brushEffectInfo.equals(BrushProperties.DEFAULT_BRUSH_TYPE[1]) && brushEffectInfo.bhstProperties.isPropertiesChanged()) {
			brushUIChangeListener.onBrushEffectInfoChanged(brushEffectInfo);
			setStyleBtnImageBitmapForBHST(styleBtnImageResourceId);
		}
	}

	// True while a thickness row is animating out; moveThicknessLayout ignores touches until the
	// posted cleanup sets it back to false.
	private boolean isThicknessItemAnimShowing = false;

	// Closes a thickness item row: the toggle is selected to mark the row hidden, and the layout
	// slides down by the row height before the row is hidden.
	private void hideThicknessItemView(boolean fromEraserBtn, boolean withAnim) {
		final View thicknessLayout = fromEraserBtn ? owner.findViewById(R.id.brush_thickness_eraser_layout) : owner.findViewById(R.id.brush_thickness_layout);
		View toggleBtn = fromEraserBtn ? thicknessLayout.findViewById(R.id.brush_thickness_eraser_toggle_btn)
				: thicknessLayout.findViewById(R.id.brush_thickness_toggle_btn);
		toggleBtn.setSelected(true);

		final View itemLayout = fromEraserBtn ? thicknessLayout.findViewById(R.id.brush_thickness_eraser_item_layout) : thicknessLayout
				.findViewById(R.id.brush_thickness_item_layout);
		if (itemLayout.getVisibility() != View.GONE) {
			if (withAnim) {
				int yDelta = owner.getResources().getDimensionPixelSize(R.dimen.brush_thickness_item_view_height);

				// The animation keeps its end position (fill after) until cleanup, so the layout
				// does not jump back before the row is set to GONE.
				TranslateAnimation transAnim = new TranslateAnimation(0, 0, 0, yDelta);
				AnimationSet animSet = new AnimationSet(true);
				animSet.addAnimation(transAnim);
				animSet.setDuration(200);
				animSet.setZAdjustment(Animation.ZORDER_TOP);
				animSet.setFillEnabled(true);
				animSet.setFillAfter(true);
				animSet.setAnimationListener(new EndAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						// Cleanup is posted rather than run in the callback so the animation is
						// cleared and the row hidden after the animation framework finishes with
						// the view.
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								thicknessLayout.clearAnimation();
								itemLayout.setVisibility(View.GONE);
								isThicknessItemAnimShowing = false;
							}
						});
					}
				});
				isThicknessItemAnimShowing = true;
				thicknessLayout.startAnimation(animSet);
			} else {
				itemLayout.setVisibility(View.GONE);
				isThicknessItemAnimShowing = false;
			}
		}
	}

	// Handles a touch on the drawing area near the thickness controls: with the item row open, a
	// touch over the toggle or row closes it; with the row closed, a touch over the toggle moves
	// the toggle to the other side. The eraser controls are used when the eraser button is
	// selected.
	public void moveThicknessLayout(MotionEvent event) {
		int touchX = (int) event.getX();
		int touchY = (int) event.getY();

		boolean isEraserBtn = eraserBtn.isSelected();
		int thicknessLayoutId = isEraserBtn ? R.id.brush_thickness_eraser_layout : R.id.brush_thickness_layout;
		int itemLayoutId = isEraserBtn ? R.id.brush_thickness_eraser_item_layout : R.id.brush_thickness_item_layout;
		int toggleBtnId = isEraserBtn ? R.id.brush_thickness_eraser_toggle_btn : R.id.brush_thickness_toggle_btn;

		View thicknessLayout = owner.findViewById(thicknessLayoutId);
		// Touches are ignored while the row's close animation runs, so a second close is not
		// started on a half-moved layout.
		if (thicknessLayout.getVisibility() == View.VISIBLE && !isThicknessItemAnimShowing) {
			View itemLayout = thicknessLayout.findViewById(itemLayoutId);
			View toggleBtn = thicknessLayout.findViewById(toggleBtnId);
			if (itemLayout.getVisibility() == View.VISIBLE) {
				// The rects are rebuilt in toolLayout coordinates from its bottom edge. Example:
				// bottom 1500, thickness layout 200 high, row 120 high gives a toggle band from y
				// 1300 to 1380 and a row band from 1380 to 1500.
				Rect toggleBtnRect = new Rect(toggleBtn.getLeft(), toolLayout.getBottom() - thicknessLayout.getHeight(), toggleBtn.getRight(),
						toolLayout.getBottom() - itemLayout.getHeight());
				Rect itemLayoutRect = new Rect(itemLayout.getLeft(), toolLayout.getBottom() - itemLayout.getHeight(), itemLayout.getRight(), toolLayout.getBottom());
				if (toggleBtnRect.contains(touchX, touchY) || itemLayoutRect.contains(touchX, touchY)) {
					hideThicknessItemView(isEraserBtn, true);
				}
			} else {
				// With the row closed, only the toggle's own height above the tool layout's bottom
				// counts as the hit area.
				Rect toggleBtnRect = new Rect(toggleBtn.getLeft(), toolLayout.getBottom() - toggleBtn.getHeight(), toggleBtn.getRight(), toolLayout.getBottom());
				moveThicknessToggleBtn(toggleBtn, toolLayout, touchX, touchY, toggleBtnRect, isEraserBtn);
			}
		}
	}

	// Swaps the toggle to the opposite side. At the right edge it moves by -left to x 0; otherwise
	// by parent right minus its width. Example: parent right 1080, width 120 gives -960 from the
	// right edge, or +960 from the left.
	private void moveThicknessToggleBtn(final View toggleBtn, final View toobarLayout, final int touchX, final int touchY, final Rect toggleBtnRect,
			final boolean isEraserBtn) {

		if (!toggleBtnRect.equals(prevThicknessToggleBtnRect)) {
			if (toggleBtnRect.contains(touchX, touchY)) {
				prevThicknessToggleBtnRect.set(toggleBtnRect);
				// reverse means the toggle is not yet at the right edge, so this swap moves it
				// right.
				final boolean reverse = toggleBtn.getRight() != toobarLayout.getRight();
				float toXDelta;
				if (!reverse) {
					toXDelta = -toggleBtn.getLeft();
				} else {
					toXDelta = toobarLayout.getRight() - toggleBtn.getWidth();
				}
				TranslateAnimation transAnim = new TranslateAnimation(0, toXDelta, 0, 0);
				transAnim.setDuration(200);
				transAnim.setZAdjustment(Animation.ZORDER_TOP);
				transAnim.setFillEnabled(true);
				transAnim.setFillAfter(true);
				transAnim.setAnimationListener(new EndAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {

						toggleBtn.clearAnimation();

						// After the animation the real layout rule replaces the animated offset,
						// and the same params go to the other mode's toggle so both toggles stay
						// on the same side.
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) toggleBtn.getLayoutParams();
						if (reverse) {
							lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						} else {
							lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
						}
						toggleBtn.setLayoutParams(lp);

						int relativeToggleBtnId = isEraserBtn ? R.id.brush_thickness_toggle_btn : R.id.brush_thickness_eraser_toggle_btn;
						View relativeToggleBtn = toobarLayout.findViewById(relativeToggleBtnId);
						relativeToggleBtn.setLayoutParams(lp);

						// The item row backgrounds are swapped to match the toggle side, and
						// applyTheme re-styles them because setting a resource drops the skinned
						// background.
						int bgResId = reverse ? R.drawable.filter_manual_bg01 : R.drawable.filter_manual_left_bg01;

						View thicknessItemLayout = toobarLayout.findViewById(R.id.brush_thickness_item_layout);
						View eraserThicknessItemLayout = toobarLayout.findViewById(R.id.brush_thickness_eraser_item_layout);
						thicknessItemLayout.setBackgroundResource(bgResId);
						eraserThicknessItemLayout.setBackgroundResource(bgResId);

						applyTheme();
					}
				});
				toggleBtn.startAnimation(transAnim);

			}
		}
	}

	// Selects only the clicked thickness button and deselects every other one in the current list.
	private void checkThickness(View view) {
		for (View v : thicknessButtons) {
			v.setSelected(v == view);
		}

	}

	private ArrayList<View> thicknessButtons = new ArrayList<View>();

	// Rebuilds the thickness buttons for the current type: each button found by the type's view id
	// is styled, tagged with its BrushThickness and selected when it matches the remembered
	// thickness for that mode. Paint types also re-install the fill button listener.
	private void setThicknessBtn() {
		if (thicknessType != BrushThicknessType.ERASER) {
			setFillBtn();
		}

		thicknessButtons.clear();
		// The list is cleared first so checkThickness only sees buttons of the current type.
		for (BrushThicknessType.ThicknessInfo info : thicknessType.getThicknessInfoList()) {
			ImageButton radioBtn = (ImageButton) owner.findViewById(info.viewId);
			ResType.IMAGE.apply(radioBtn, StyleGuide.BRUSH_SELECTABLE);
			radioBtn.setTag(info.thickness);

			radioBtn.setSelected(false);
			BrushThickness selectedThickness = thicknessType == BrushThicknessType.ERASER ? prevEraserThickness : prevThickness;
			if (info.thickness == selectedThickness) {
				radioBtn.setSelected(true);
			}
			thicknessButtons.add(radioBtn);

			// A click applies the thickness to the brush view at once and remembers it for the
			// active mode; paint mode also updates the rolling image ratio.
			radioBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					checkThickness(v);
					BrushThickness thickness = (BrushThickness) v.getTag();

					brushUIChangeListener.setBrushViewThickness(thickness.getIntThickness(thicknessType));
					int nClickThickness = thickness.getIntNClickThickness();
					if (thicknessType == BrushThicknessType.ERASER) {
						NStatHelper.sendEvent(getEditMode(), "cmr_drm", "eraser" + nClickThickness);
						prevEraserThickness = thickness;
					} else {
						NStatHelper.sendEvent(getEditMode(), "cmr_drm", "brush" + nClickThickness);
						brushUIChangeListener.setPaintBrushRollingImageRatio(thickness.rollingImageRatio);
						prevThickness = thickness;
					}
				}
			});
		}
	}

	// Re-applies deep-copied background styles to both toggles and both item rows; needed after
	// their backgrounds are replaced.
	private void applyTheme() {
		ResType.BG.apply(owner.findViewById(R.id.brush_thickness_eraser_toggle_btn), Option.DEEPCOPY, new StyleGuide[] { StyleGuide.BG01_01_95, StyleGuide.LINE01_01 });
		ResType.BG.apply(owner.findViewById(R.id.brush_thickness_eraser_item_layout), Option.DEEPCOPY, new StyleGuide[] { StyleGuide.BG01_01_95, StyleGuide.LINE01_01 });
		ResType.BG.apply(owner.findViewById(R.id.brush_thickness_toggle_btn), Option.DEEPCOPY, new StyleGuide[] { StyleGuide.BG01_01_95, StyleGuide.LINE01_01 });
		ResType.BG.apply(owner.findViewById(R.id.brush_thickness_item_layout), Option.DEEPCOPY, new StyleGuide[] { StyleGuide.BG01_01_95, StyleGuide.LINE01_01 });
	}

	// The fill button toggles its own selected state and sends it to the host; turning it on may
	// show the fill tooltip.
	private void setFillBtn() {
		ResType.IMAGE.apply(fillCheckBox, StyleGuide.SIMPLE_FG);
		fillCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NStatHelper.sendEvent(getEditMode(), "cmr_drm", "brushfill");
				ImageButton cb = (ImageButton) view;
				cb.setSelected(!cb.isSelected());
				brushUIChangeListener.setPaintBrushFillEffect(cb.isSelected());

				if (cb.isSelected()) {
					tooltipCtrl.checkTooltip(TooltipType.TOOLTIP_EDIT_BRUSH_FILL, cb);
				}
			}
		});
	}

	// Only NORMAL thickness mode changes the fill button; a disabled button is also shown
	// unselected, and an enabled one mirrors the host's fill flag.
	public void setFillBtnStatus(boolean enabled) {
		if (thicknessType == BrushThicknessType.NORMAL) {
			fillCheckBox.setEnabled(enabled);
			fillCheckBox.setSelected(enabled ? brushUIChangeListener.getPaintBrushFillEffect() : false);
		}
	}

	private void setDetailBtnStatus(boolean enabled) {
		detailBtn.setEnabled(enabled);
	}

	private void setEraserBtnStatus(boolean enabled) {
		eraserBtn.setEnabled(enabled);
	}

	// The overloads without arguments ask the listener, the boolean ones force a state, as the
	// detail panel does when it disables both.
	private void setUndoBtnStatus() {
		setUndoBtnStatus(brushUIChangeListener.isAvaliableUndo());
	}

	private void setUndoBtnStatus(boolean enabled) {
		undoBtn.setEnabled(enabled);
	}

	private void setClearAllBtnStatus() {
		setClearAllBtnStatus(brushUIChangeListener.hasBrushData());
	}

	private void setClearAllBtnStatus(boolean enabled) {
		clearAllBtn.setEnabled(enabled);
	}

	// Refreshes undo and clear-all from the listener's history and data state.
	public void setMutableBtnStatus() {
		setUndoBtnStatus();
		setClearAllBtnStatus();
	}

	// Forces undo and clear-all to the same enabled state, regardless of the listener.
	public void setMutableBtnStatus(boolean enabled) {
		setUndoBtnStatus(enabled);
		setClearAllBtnStatus(enabled);
	}

	// Selected marks the eraser item row as hidden, matching the toggle convention used by the
	// show and hide row methods.
	private void setEraserThicknessToggleBtnSelected(boolean selected) {
		View toggleBtn = owner.findViewById(R.id.brush_thickness_eraser_toggle_btn);
		toggleBtn.setSelected(selected);
	}

	// Returns true when back closed the detail panel or the eraser panel and brought back the
	// paint thickness panel; false lets the caller handle back.
	public boolean onBackPressed() {
		boolean handled = true;

		if (detailLayout != null && detailLayout.getVisibility() == View.VISIBLE) {
			NStatHelper.sendEvent(getEditMode(), "cmr_drm", "backbutton");
			hidePaintDetailView(true);
			showPaintThicknessView(true);
		} else {
			View eraserThicknessLayout = owner.findViewById(R.id.brush_thickness_eraser_layout);
			if (eraserThicknessLayout != null && eraserThicknessLayout.getVisibility() == View.VISIBLE) {
				NStatHelper.sendEvent(getEditMode(), "cmr_drm", "backbutton");
				hideEraserThicknessView(true);
				showPaintThicknessView(true);
			} else {
				handled = false;
			}
		}

		return handled;
	}

	public void onDestroy() {
		detailImageView.onDestroy();
	}

	// Saves the effect from the preview view rather than brushEffectInfo, plus thickness choices,
	// style image, detail visibility and fill button state.
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(PARAM_STYLE_BTN_RESOURCE_ID, styleBtnImageResourceId);
		outState.putSerializable(PARAM_THICKNESS_TYPE, thicknessType);
		outState.putSerializable(PARAM_PAINT_THICKNESS, prevThickness);
		outState.putSerializable(PARAM_ERASER_THICKNESS, prevEraserThickness);
		outState.putSerializable(PARAM_BRUSH_EFFECT_INFO, detailImageView.getBrushEffectInfo());
		outState.putBoolean(PARAM_PREV_DETAIL_LAYOUT_VISIBLE, detailLayout.getVisibility() == View.VISIBLE);
		outState.putBoolean(PARAM_PAINT_FILL_BUTTON_ENABLED, fillCheckBox.isEnabled());
		outState.putBoolean(PARAM_PAINT_FILL_BUTTON_CHECKED, fillCheckBox.isSelected());
	}

	// Restore order matters: undo and clear state first, eraser UI if the brush was erasing, then
	// thicknesses before setThicknessType so it applies them, fill state before setFillBtnStatus,
	// and the saved effect before showDetail and the preview update.
	public void onRestoreInstanceState(Bundle savedInstanceState, BrushView.BrushType brushType) {

		setUndoBtnStatus(brushUIChangeListener.isAvaliableUndo());
		setClearAllBtnStatus(brushUIChangeListener.hasBrushData());

		// showEraserUI switches the host into eraser mode; setThicknessType below then applies the
		// saved thickness type.
		if (brushType == BrushView.BrushType.ERASER) {
			showEraserUI();
		}

		prevThickness = (BrushThickness) savedInstanceState.getSerializable(PARAM_PAINT_THICKNESS);
		prevEraserThickness = (BrushThickness) savedInstanceState.getSerializable(PARAM_ERASER_THICKNESS);

		BrushThicknessType thicknessType = (BrushThicknessType) savedInstanceState.getSerializable(PARAM_THICKNESS_TYPE);
		setThicknessType(thicknessType);

		boolean fillBtnChecked = savedInstanceState.getBoolean(PARAM_PAINT_FILL_BUTTON_CHECKED, false);
		brushUIChangeListener.setPaintBrushFillEffect(fillBtnChecked);

		boolean fillBtnEnabled = savedInstanceState.getBoolean(PARAM_PAINT_FILL_BUTTON_ENABLED, true);
		setFillBtnStatus(fillBtnEnabled);

		// The style image is drawn with BHST here, and the posted task below falls back to the
		// plain resource when the host's effect has no BHST change.
		styleBtnImageResourceId = savedInstanceState.getInt(PARAM_STYLE_BTN_RESOURCE_ID);
		setStyleBtnImageBitmapForBHST(styleBtnImageResourceId);

		brushEffectInfo = (BrushEffectInfo) savedInstanceState.getSerializable(PARAM_BRUSH_EFFECT_INFO);
		prevDetailLayoutVisible = savedInstanceState.getBoolean(PARAM_PREV_DETAIL_LAYOUT_VISIBLE, false);
		if (prevDetailLayoutVisible) {
			showDetail();
		}

		detailImageView.setBrushEffect(brushEffectInfo);
		BrushEffectType effectType = brushEffectInfo.type;
		// Rolling effects also need their history bitmap filtered with the saved BHST values for
		// the preview.
		if (effectType.isRollingEffectType()) {
			Bitmap bitmap = getBhstBitmap(brushEffectInfo);
			detailImageView.setDetailImageBitmap(bitmap);
		}

		// Slider positions and the plain style image are applied on a later UI pass, after the
		// restored views are set up.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				updateSeekBars();

				if (!brushUIChangeListener.getPaintBrushEffectInfo().bhstProperties.isPropertiesChanged()) {
					try {
						setStyleBtnImageResource(styleBtnImageResourceId);
					} catch (Exception e) {
						LOG.warn(e);
					}
				}
			}
		});

	}

	// Decodes the effect's history image and, when BHST values changed, converts it to 32-bit and
	// filters it. A history id of 0 or a failed decode or conversion gives null; unchanged
	// properties return the decoded bitmap as it is.
	private Bitmap getBhstBitmap(BrushEffectInfo effectInfo) {
		Bitmap bitmap = effectInfo.historyResourceId == 0 ? null : BitmapFactoryEx.decodeResource(owner.getResources(), effectInfo.historyResourceId);
		if (bitmap == null) {
			bitmap = null;
		} else {
			BHSTProperties bhstProper = effectInfo.bhstProperties;
			if (bhstProper.isPropertiesChanged()) {

				Bitmap bitmap32 = BitmapEx.to32bitBitmap(bitmap, true);
				if (bitmap32 == null) {
					bitmap = null;
				} else {
					BHSTProperties effectiveProper = bhstProper.getEffectiveProperties();
					Bitmap bhstBitmap = handyFilter.adjustBHST(bitmap32, effectiveProper.getBrightness(), effectiveProper.getHue(),
							effectiveProper.getSaturation(), effectiveProper.getTransparency());
					// The 32-bit copy is recycled only when the filter returned a new bitmap, so
					// the returned bitmap is never recycled.
					if (bitmap32 != bhstBitmap) {
						bitmap32.recycle();
					}
					bitmap = bhstBitmap;
				}
			}
		}
		return bitmap;
	}

	// Starts a filter run now, or just flags one when a worker is still alive; RunBHSTReserved
	// starts the flagged run after the current result is shown.
	private void applyBHST() {
		if (bhstThread != null && bhstThread.isAlive()) {
			LOG.debug("applyBHST() reserved, return");
			threadReserved = true;
		} else {
			runBHSTAsync();
		}
	}

	// Clears the flag before starting, so a move arriving during this run sets it afresh and
	// triggers one more run.
	private void runBHSTAsync() {
		threadReserved = false;
		if (bhstThread != null) {
			bhstThread.interrupt();
		}

		// The worker gets the brushEffectInfo object itself, so a reserved rerun reads the latest
		// slider values stored in it.
		bhstThread = new BHSTThread(brushEffectInfo);
		bhstThread.start();
	}

	// Runs on the handler after a worker's result is shown, starting at most one pending run.
	private class RunBHSTReserved implements Runnable {
		@Override
		public void run() {
			if (threadReserved) {
				LOG.debug("RunBHSTReserved : threadReserved(true)");
				threadReserved = false;
				runBHSTAsync();
			}
		}
	}

	// Worker that filters the history bitmap off the UI thread and posts the view updates back.
	private class BHSTThread extends Thread {
		private BrushEffectInfo effectInfo;

		public BHSTThread(BrushEffectInfo effectInfo) {
			this.effectInfo = effectInfo;
		}

		@Override
		public void run() {
			LOG.debug("----BHSTThread(" + this + ") start----");
			final Bitmap bitmap = getBhstBitmap(effectInfo);
			// Views are touched only inside the posted runnable, on the UI thread of
			// detailCloseBtn.
			detailCloseBtn.post(new Runnable() {
				@Override
				public void run() {
					detailImageView.setDetailImageBitmap(bitmap);
					detailImageView.setBrushEffect(effectInfo, false);
					detailCloseBtn.setSelected(effectInfo.bhstProperties.isPropertiesChanged());
					// The reserved check is queued after the preview update, so the next run
					// starts only once this result is on screen.
					handler.post(runFilterIfReserved);
				}
			});
			LOG.debug("----BHSTThread(" + this + ") run finished----");
		}
	}

	// Skin styles applied by SkinBuilder in initButtons: each entry pairs a view id with the
	// resource kind to style and the style guide to use.
	static ResourceItem[] items = new ResourceItem[] { //
	new ResourceItem(R.id.brush_style_text, ResType.TEXT, StyleGuide.SELECTABLE_FG), //
			new ResourceItem(R.id.brush_paint_detail_btn, ResType.TOP_DRAWABLE, StyleGuide.SELECTABLE_FG), //
			new ResourceItem(R.id.brush_eraser_btn, ResType.TOP_DRAWABLE, StyleGuide.SELECTABLE_FG), //
			new ResourceItem(R.id.brush_undo_btn, ResType.TOP_DRAWABLE, StyleGuide.SIMPLE_FG), //
			new ResourceItem(R.id.brush_clear_all_btn, ResType.TOP_DRAWABLE, StyleGuide.SIMPLE_FG), //

	};

	// Fill button, assigned in initButtons; setFillBtnStatus, setFillBtn and onSaveInstanceState
	// expect it to be set.
	ImageButton	fillCheckBox ;

	// Edit mode passed at construction, sent with each stats event this controller logs.
	@Override
	public EditMode getEditMode() {
		return editMode;
	}

}
