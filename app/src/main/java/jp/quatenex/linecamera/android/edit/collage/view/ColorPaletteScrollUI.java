/*
 * Runs the collage color palette panel: a ViewStub is inflated on first use, then the palette
 * list, the grid tabs, three border seek bars and an HSV picker are wired up, and each choice is
 * forwarded to CollageCtrlImpl. showColorPaletteView takes a snapshot of the model's border and
 * background values, and isChanged compares the live model with that snapshot. The result sets the
 * close button's selected state, which decides whether closing reports "donebutton" or
 * "cancelbutton". Whether the palette list or the HSV picker is showing is remembered for each
 * palette type in several ColorMode fields, so reopening or switching tabs restores the last mode.
 */
package jp.quatenex.linecamera.android.edit.collage.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.EndAnimationListener;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.widget.HsvColorPickerView;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.AnimationHelper;
import jp.quatenex.linecamera.android.common.helper.PopupSeekBarHelper;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.widget.ColorTouchInterceptableLayout;
import jp.quatenex.linecamera.android.common.widget.PopupSeekBar;
import jp.quatenex.linecamera.android.edit.collage.adapter.ColorPaletteListViewAdapter;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageCtrlImpl;
import jp.quatenex.linecamera.android.edit.collage.model.CollageModel;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteProperties;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteType;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteUiType;
import jp.quatenex.linecamera.android.gallery.widget.AutoFitTextView;

public class ColorPaletteScrollUI {
	protected static final LogObject LOG = CollageCtrlImpl.LOG;

	/**
	 * Root of the inflated stub; null until lazyInit runs, which is why hideColorPaletteView and
	 * onBackPressed check it for null.
	 */
	View inflatedView;
	boolean inited = false;

	private ListView colorPaletteListView;
	private ColorPaletteListViewAdapter colorPaletteAdapter;
	private ImageButton closeButton;
	private ColorHsvUI colorHsvUI;
	private View paletteBodyLayout;
	private View tapButtonShadowLayout;
	private AutoFitTextView colorTabButton;
	private AutoFitTextView borderTabButton;
	private View gridBorderAreaLayout;
	private View freeBorderAreaLayout;
	private PopupSeekBar gridInnerBorderSeekbar;
	private PopupSeekBar freeBorderSeekbar;
	private PopupSeekBar freeRoundSeekbar;
	private ColorTouchInterceptableLayout colorParentLayout;

	private Activity owner;
	private CollageCtrlImpl controller;
	private CollageModel model;

	/**
	 * Looks up no views here, because the palette layout does not exist until lazyInit inflates
	 * the stub.
	 */
	public ColorPaletteScrollUI(final Activity owner, CollageCtrlImpl controller) {
		this.owner = owner;
		this.controller = controller;
	}

	/**
	 * Entry point for showColorPaletteView and updateUI. The stub lookup returns null once the
	 * stub has been inflated, because ViewStub replaces itself, so inflate is guarded. inited is
	 * set before initialize so the work runs once per instance.
	 */
	public void lazyInit() {
		if (!inited) {
			ViewStub stub = (ViewStub) owner.findViewById(R.id.collage_detail_color_pallette_layout_stub);
			if (stub != null) {
				stub.inflate();
			}
			inflatedView = owner.findViewById(R.id.collage_detail_color_pallette_layout_inflated_id);

			model = controller.getCollageModel();
			inited = true;
			initialize();
		}
	}

	/**
	 * Needs initialize to have run first, because colorHsvUI is created there.
	 */
	public void reload() {
		colorHsvUI.reload();
	}
	
	/**
	 * Every lookup here assumes the stub is already inflated, so call this only through lazyInit.
	 */
	public void initialize() {
		colorParentLayout = (ColorTouchInterceptableLayout) owner.findViewById(R.id.collage_color_parent_layout);
		// Draws the color parent layout in software instead of with hardware acceleration.
		colorParentLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		paletteBodyLayout = owner.findViewById(R.id.collage_color_palette_body_layout);
		colorPaletteListView = (ListView) owner.findViewById(R.id.color_palette_picker_list_view);
		colorPaletteAdapter = new ColorPaletteListViewAdapter(owner, controller);
		colorPaletteAdapter.setOnColorItemClickListener(paletteItemClickListener);
		colorPaletteListView.setAdapter(colorPaletteAdapter);

		closeButton = (ImageButton) owner.findViewById(R.id.color_palette_close_btn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // hsvColor is non-null only when the picker has changed the color since HSV mode
                // was last entered or a palette color was last picked, so only such a color is
                // added to the history.
                if (hsvColor != null) {
                    colorHsvUI.saveColorHistory(hsvColor);
                }

				ColorPaletteUiType type = model.getColorPaletteUiType();
				// The selected state comes from isChanged: selected reports "donebutton",
				// unselected reports "cancelbutton".
				NStatHelper.sendEvent(type.nClickAreaCode, closeButton.isSelected() ? "donebutton" : "cancelbutton");
				hideColorPaletteView();
			}
		});
		
		View closeShadowLayout = owner.findViewById(R.id.color_palette_close_btn_layout);
		ResType.BG.apply(closeShadowLayout, Option.DEEPCOPY, 
				StyleGuide.BG01_01, StyleGuide.FG01_10_20);
		
		ResType.IMAGE.apply(closeButton, StyleGuide.SELECTABLE_FG);

		colorTabButton = (AutoFitTextView) owner.findViewById(R.id.collage_palette_color_btn);
		colorTabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR.nClickAreaCode, "gridtab");
				// Read before onClickOutterBorderButton forces the tab to selected, so tapping the
				// tab that is already active does not swap palette and HSV modes.
				boolean wasSelected = colorTabButton.isSelected();
				onClickOutterBorderButton();
				if (!wasSelected) {
					toggleMainMode();
				}
			}
		});
		// The color tab starts selected to match the outer border type, which
		// onClickOutterBorderButton also selects.
		colorTabButton.setSelected(true);
		colorTabButton.bringToFront();

		borderTabButton = (AutoFitTextView) owner.findViewById(R.id.collage_palette_border_btn);
		borderTabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR.nClickAreaCode, "outlinetab");
				boolean wasSelected = borderTabButton.isSelected();
				onClickInnerBorderTabButton();
				if (!wasSelected) {
					toggleMainMode();
				}
			}
		});
		// Starts unselected so exactly one of the two tabs shows as active.
		borderTabButton.setSelected(false);

		ResType.BG.apply(owner.findViewById(R.id.collage_palette_color_shadow), Option.DEEPCOPY,
				StyleGuide.BG01_01, StyleGuide.FG01_10_20);
		ResType.BG.apply(colorTabButton, Option.DEEPCOPY, 
				StyleGuide.COLOR_TAB, StyleGuide.FG01_10_20);
		ResType.BG.apply(borderTabButton, Option.DEEPCOPY, 
				StyleGuide.COLOR_TAB, StyleGuide.FG01_10_20);
		
		ResType.TEXT.apply(colorTabButton, Option.DEFAULT, StyleGuide.COLOR_TAB_TEXT);
		ResType.TEXT.apply(borderTabButton, Option.DEFAULT, StyleGuide.COLOR_TAB_TEXT);

		gridBorderAreaLayout = owner.findViewById(R.id.color_palette_grid_border_area_layout);
		freeBorderAreaLayout = owner.findViewById(R.id.color_palette_free_border_area_layout);
		
		tapButtonShadowLayout = owner.findViewById(R.id.collage_palette_color_shadow);
		// Same view that was styled above as collage_palette_color_shadow. The order of
		// bringToFront calls in the tab handlers stacks the unselected tab below this shadow and
		// the selected tab above it.
		tapButtonShadowLayout.setSelected(false);
		tapButtonShadowLayout.bringToFront();

		gridInnerBorderSeekbar = (PopupSeekBar) owner.findViewById(R.id.color_palette_grid_border_seekbar);
		// Progress is set before the listener is attached, so seeding from the model does not call
		// back into the controller.
		gridInnerBorderSeekbar.setProgress(model.getGridInlineMarginValue());
		SkinStyleHelper.updateSeekBarEnbled(gridInnerBorderSeekbar, model.isGridInnerBorderEnabled());
		gridInnerBorderSeekbar.setOnSeekBarChangeListener(popupSeekBarChangeListener);
		View seekbarLabelLeft = owner.findViewById(R.id.collage_border_left);
		View seekbarLabelRight = owner.findViewById(R.id.collage_border_right);
		ResType.IMAGE.apply(StyleGuide.FG02_05, seekbarLabelLeft, seekbarLabelRight);
		SkinStyleHelper.updateProgressHighligtedSeekBar(owner.getResources(), gridInnerBorderSeekbar);
		
		freeBorderSeekbar = (PopupSeekBar) owner.findViewById(R.id.color_palette_free_border_seekbar);
		freeBorderSeekbar.setProgress(model.getFreeBorderMarginValue());
		// This seek bar is enabled with a plain setEnabled, while the grid seek bar above goes
		// through SkinStyleHelper. freeRoundSeekbar is never disabled.
		freeBorderSeekbar.setEnabled(model.isFreeBorderEnabled());
		freeBorderSeekbar.setOnSeekBarChangeListener(popupSeekBarChangeListener);
		freeRoundSeekbar = (PopupSeekBar) owner.findViewById(R.id.color_palette_free_round_seekbar);
		freeRoundSeekbar.setProgress(model.getFreeCornerRoundValue());
		freeRoundSeekbar.setOnSeekBarChangeListener(popupSeekBarChangeListener);

		// Built with the controller's current palette type. showColorPaletteView and the tab
		// handlers later change it with setColorUiType.
		colorHsvUI = new ColorHsvUI(colorParentLayout, controller.getColorPaletteUiType());
		colorHsvUI.setOnColorChangeListener(hsvColorChangeListener);
		
		ResType.IMAGE.apply(StyleGuide.FG02_05,
				seekbarLabelLeft, seekbarLabelRight,
				owner.findViewById(R.id.collage_free_border_icon1),
				owner.findViewById(R.id.collage_free_border_icon2));
		SkinStyleHelper.updateProgressHighligtedSeekBar(owner.getResources(), freeBorderSeekbar);
		SkinStyleHelper.updateProgressHighligtedSeekBar(owner.getResources(), freeRoundSeekbar);
		
		// Button inside the HSV layout that switches back to the palette list, using the same
		// toggle as the SELECT_COLOR list item.
		View backButton = colorParentLayout.findViewById(R.id.hsv_color_switch_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleColorMode();
			}
		});
		
		ResType.BG.apply(backButton, Option.DEEPCOPY, StyleGuide.FG02_05);
	}

	/**
	 * Dispatches on the tapped item's properties.type: GALLERY opens the gallery, USER_PHOTO
	 * reapplies the user photo as the border, SELECT_COLOR switches to the HSV picker, and any
	 * other type applies its color.
	 */
	private ColorPaletteListViewAdapter.OnColorItemClickListener paletteItemClickListener = new ColorPaletteListViewAdapter.OnColorItemClickListener() {
		@Override
		public void onClickItem(View v, ColorPaletteType colorPaletteType) {
			ColorPaletteUiType type = model.getColorPaletteUiType();
			if (colorPaletteType.properties.type == ColorPaletteType.Type.GALLERY) {
				NStatHelper.sendEvent(type.nClickAreaCode, "photoselect");
				// The chosen photo arrives later through the controller, which can mark it with
				// setChangedBorderBitmap.
				controller.startGalleryForPalette(colorPaletteType);
			} else if (colorPaletteType.properties.type == ColorPaletteType.Type.USER_PHOTO) {
				controller.changeCollageLayoutBorderBitmap();
			} else if (colorPaletteType.properties.type == ColorPaletteType.Type.SELECT_COLOR) {
				sendListHsvItemNClickEvent(type);
				toggleColorMode();
				notifyDataSetChanged();
			} else {
				sendListColorItemNClickEvent(type, colorPaletteType.properties.color);
				controller.changeCollageLayoutBorder(colorPaletteType);
				notifyDataSetChanged();
                // A palette color now overrides any picker color, so closing must not save the old
                // HSV value to history.
                hsvColor = null;
			}

			// Runs for every branch, so the close button reflects the new model state right away.
			updateCloseButtonChanged();
		}
	};

	/**
	 * One listener is shared by the grid inner border, free border and free corner seek bars, and
	 * each callback branches on the seek bar's view id.
	 */
	private PopupSeekBar.OnPopupSeekBarChangeListener popupSeekBarChangeListener = new PopupSeekBar.OnPopupSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int id = seekBar.getId();
			if (id == R.id.color_palette_grid_border_seekbar) {
				NStatHelper.sendEvent(ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR.nClickAreaCode, "outlineslider");
			} else if (id == R.id.color_palette_free_border_seekbar) {
				NStatHelper.sendEvent(ColorPaletteUiType.FREE_BORDER_COLOR.nClickAreaCode, "borderslider");
			} else if (id == R.id.color_palette_free_round_seekbar) {
				NStatHelper.sendEvent(ColorPaletteUiType.FREE_BORDER_COLOR.nClickAreaCode, "cornerslider");
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// fromUser is not checked, so every progress change the seek bar reports reaches the
			// controller, including ones set in code after the listener is attached, such as in
			// resetGridSeekBar.
			int id = seekBar.getId();
			if (id == R.id.color_palette_grid_border_seekbar) {
				controller.setGridInlineMargin(progress);
			} else if (id == R.id.color_palette_free_border_seekbar) {
				controller.setFreeBorderMargin(progress);
			} else if (id == R.id.color_palette_free_round_seekbar) {
				controller.setFreeCornerRoundMargin(progress);
			}

			updateCloseButtonChanged();
		}

		@Override
		public View onCreateView(Context context) {
			return PopupSeekBarHelper.inflatePopupLayout(context);
		}

		@Override
		public void onUpdateView(View v, PopupSeekBar seekBar) {
			// Builds the popup text as label, space, progress and "%". For example, the corner
			// seek bar at 30 shows the round label followed by " 30%". An unknown id leaves the
			// label empty, giving " 30%".
			String label = "", space = " ", unit="%";
			int progress = seekBar.getProgress();
			int id = seekBar.getId();
			if (id == R.id.color_palette_grid_border_seekbar) {
				label = v.getResources().getString(R.string.btn_border);
			} else if (id == R.id.color_palette_free_border_seekbar) {
				label = v.getResources().getString(R.string.btn_border);
			} else if (id == R.id.color_palette_free_round_seekbar) {
				label = v.getResources().getString(R.string.collage_color_palette_round);
			}

			StringBuilder sb = new StringBuilder();
			sb.append(label).append(space).append(Integer.toString(progress)).append(unit);

			// Assumes the view from PopupSeekBarHelper.inflatePopupLayout is a TextView; any other
			// view type throws ClassCastException here.
			TextView tv = (TextView) v;
			tv.setText(sb.toString());
		}
	};

	private HsvColorPickerView.OnHSVStateChangedListener hsvColorChangeListener = new HsvColorPickerView.OnHSVStateChangedListener() {
		@Override
		public void onColorChanged(int color) {
            // Remembered so the close button can add this color to the picker history.
            hsvColor = color;
			controller.changeCollageHsvColor(color);
		}

		@Override
		public void onStopColorSeekbarTracking(SeekBar v) { }

		@Override
		public void onStopPickerViewMoving() { }

        @Override
        public void onStopTransparentSeekbarTacking(SeekBar seekBar) {

        }
    };

	/**
	 * A null color sends nothing. The color is sent as unsigned hex, for example opaque red -65536
	 * becomes "ffff0000". The inner border type sends both its own event and the generic
	 * "colorselect".
	 */
	private void sendListColorItemNClickEvent(ColorPaletteUiType type, Integer color) {
		if (color != null) {
			if (type == ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR) {
				NStatHelper.sendEvent(type.nClickAreaCode, "gridcolorselect", Integer.toHexString(color));
			} else if (type == ColorPaletteUiType.GRID_INNER_BORDER_COLOR) {
				NStatHelper.sendEvent(type.nClickAreaCode, "outlinecolorselect", Integer.toHexString(color));
				NStatHelper.sendEvent(type.nClickAreaCode, "colorselect", Integer.toHexString(color));
			} else {
				NStatHelper.sendEvent(type.nClickAreaCode, "colorselect", Integer.toHexString(color));
			}
		}
	}

	private void sendListHsvItemNClickEvent(ColorPaletteUiType type) {
		if (type == ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR) {
			NStatHelper.sendEvent(type.nClickAreaCode, "gridcolordetail");
		} else {
			NStatHelper.sendEvent(type.nClickAreaCode, "colordetail");
		}
	}

	/**
	 * Selects the outer border tab: hides the grid margin slider, records the type as both current
	 * and last-selected in the model, and reloads the HSV history for that type.
	 */
	protected void onClickOutterBorderButton() {
		colorTabButton.setSelected(true);
		borderTabButton.setSelected(false);
		borderTabButton.bringToFront();
		tapButtonShadowLayout.bringToFront();
		colorTabButton.bringToFront();
		gridBorderAreaLayout.setVisibility(View.GONE);

		// The last-selected type lets showColorPaletteView reopen on the inner tab when the inner
		// tab was used last.
		model.setColorPaletteUiType(ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR);
		model.setLastSelectedGridColorPaletteUiType(ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR);
		colorHsvUI.setColorUiType(ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR);
		colorHsvUI.setHistoryList();
		notifyDataSetChanged();
		updateCloseButtonChanged();
	}

	/**
	 * Mirror of onClickOutterBorderButton for the inner border tab, which also shows the grid
	 * margin slider area.
	 */
	protected void onClickInnerBorderTabButton() {
		colorTabButton.setSelected(false);
		borderTabButton.setSelected(true);
		colorTabButton.bringToFront();
		tapButtonShadowLayout.bringToFront();
		borderTabButton.bringToFront();
		gridBorderAreaLayout.setVisibility(View.VISIBLE);

		model.setColorPaletteUiType(ColorPaletteUiType.GRID_INNER_BORDER_COLOR);
		model.setLastSelectedGridColorPaletteUiType(ColorPaletteUiType.GRID_INNER_BORDER_COLOR);
		colorHsvUI.setColorUiType(ColorPaletteUiType.GRID_INNER_BORDER_COLOR);
		colorHsvUI.setHistoryList();
		notifyDataSetChanged();
		updateCloseButtonChanged();
	}

	public void showColorPaletteView(ColorPaletteUiType type) {
		lazyInit();
		// Needs lazyInit first because it touches closeButton. The changed state is cleared even
		// when the shadow UI check below returns early.
		clearChanged();

		final CollageModel model = controller.getCollageModel();
		if (model.showShadowUI) {
			return;
		}

		// 최근에 그리드테두리UI를 사용한 적이 있을 때 다시 그리드테두리UI를 보여준다.
		if (type == ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR && model.getLastSelectedGridColorPaletteUiType() == ColorPaletteUiType.GRID_INNER_BORDER_COLOR) {
			type = ColorPaletteUiType.GRID_INNER_BORDER_COLOR;
		}
		
		// Baseline that isChanged compares against for the rest of this session.
		saveTempColorPalettePropertiesForChanged(model);
		
		ColorPaletteUiType oldUIType = model.getColorPaletteUiType();
		// 동기화 로직
		if (oldUIType != type) {
			model.setColorPaletteUiType(type);
			notifyDataSetChanged();
		}

		colorHsvUI.setColorUiType(type);
		// Stays PALETTE for any type the switch does not list.
		ColorMode mode = ColorMode.PALETTE;
		switch (type) {
		case GRID_OUTTER_BORDER_COLOR:
			// Both grid tabs read the shared colorMode. The free types below keep their own saved
			// modes.
			mode = colorMode;
			// Also resets the tab z-order, the model's last-selected type and the history list,
			// and refreshes the close button after the baseline was taken.
			onClickOutterBorderButton();
			setTabVisible(true);
			gridBorderAreaLayout.setVisibility(View.GONE);
			freeBorderAreaLayout.setVisibility(View.GONE);
			break;
		case GRID_INNER_BORDER_COLOR:
			mode = colorMode;
			onClickInnerBorderTabButton();
			setTabVisible(true);
			gridBorderAreaLayout.setVisibility(View.VISIBLE);
			freeBorderAreaLayout.setVisibility(View.GONE);
			break;
		case FREE_BG_COLOR:
			mode = prevFreeBgColorMode;
			setTabVisible(false);
			gridBorderAreaLayout.setVisibility(View.GONE);
			freeBorderAreaLayout.setVisibility(View.GONE);
			break;
		case FREE_BORDER_COLOR:
			mode = prevFreeBorderColorMode;
			setTabVisible(false);
			gridBorderAreaLayout.setVisibility(View.GONE);
			freeBorderAreaLayout.setVisibility(View.VISIBLE);
			break;
		default : break;
		}

		colorParentLayout.initTopMargin();
		inflatedView.setVisibility(View.VISIBLE);
		// Slide distance is the full palette height minus the parent layout's top margin. For
		// example, 600px minus 120px gives a 480px slide.
		int yDelta = owner.getResources().getDimensionPixelSize(R.dimen.collage_color_pallette_full_height)
		        - owner.getResources().getDimensionPixelSize(R.dimen.collage_color_parent_layout_top_margin);
		AnimationHelper.switchVerticalityAnimationWithDelta(colorParentLayout, yDelta, true, null);
		colorParentLayout.setVisibility(View.VISIBLE);

		setMainModeVisibility(mode);
		reload();
		
		// listview 스크롤 위치 최상으로 변경
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				colorPaletteListView.setSelectionFromTop(0, 0);
			}
		});

		inflatedView.bringToFront();
	}

	private void setTabVisible(boolean isShow) {
		int visibility = isShow ? View.VISIBLE : View.GONE;
		borderTabButton.setVisibility(visibility);
		colorTabButton.setVisibility(visibility);
	}

	public void hideColorPaletteView() {
		// Runs whether or not the panel is showing.
		controller.setBottomMenuUIVisible(false);
		if (inflatedView != null && inflatedView.getVisibility() == View.VISIBLE) {
			// Slides down by the layout's current height. Visibility changes only when the
			// animation ends, so the panel stays hit-testable until then.
			int yDelta = colorParentLayout.getHeight();
			AnimationHelper.switchVerticalityAnimationWithDelta(colorParentLayout, yDelta, false, new EndAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					colorParentLayout.setVisibility(View.INVISIBLE);
					inflatedView.setVisibility(View.GONE);
				}
			});
		}
	}

	public void resetGridSeekBar(final CollageModel model) {
		// Null-safe because this can be called before lazyInit has created the seek bar.
		if (gridInnerBorderSeekbar != null) {
			gridInnerBorderSeekbar.setProgress(model.getGridInlineMarginValue());
		}
	}

	/**
	 * Runs after the tab handler has already updated the model, so the branch sees the newly
	 * selected tab. Switching to outer saves the mode being left in prevOutterColorMode and
	 * restores prevInnerColorMode, which was filled with the outer tab's mode when the inner tab
	 * was last entered.
	 */
	private void toggleMainMode() {
		ColorMode mode;
		if (model.getColorPaletteUiType() == ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR) {
			prevOutterColorMode = colorMode;
			mode = prevInnerColorMode;
		} else {
			prevInnerColorMode = colorMode;
			mode = prevOutterColorMode;
		}

		setMainModeVisibility(mode);
		colorMode = mode;
	}
	
	private void setMainModeVisibility(ColorMode mode) {
		if (mode == ColorMode.PALETTE) {
			// The top margin is animated back only when the body was hidden, so asking for PALETTE
			// while already in palette mode does not replay the animation.
			if (paletteBodyLayout.getVisibility() != View.VISIBLE) {
				colorParentLayout.restoreTopMarginWithAnimation();
				colorParentLayout.setStopIntercept(false);
			}
			paletteBodyLayout.setVisibility(View.VISIBLE);
			colorHsvUI.setVisibility(false);
		} else {
			colorParentLayout.initTopMargin();
			colorHsvUI.setColor(controller.getCollageHsvColor());
			colorHsvUI.setVisibility(true);
			paletteBodyLayout.setVisibility(View.GONE);
            // Entering HSV mode starts with no picker color, so closing without touching the
            // picker saves nothing to history.
            hsvColor = null;
			
			colorParentLayout.setStopIntercept(true);
		}
	}

	private void toggleColorMode() {
		// Palette to HSV: the body is hidden and the picker shown only after the margin animation
		// ends, while the mode and the intercept flag change at once. HSV to palette: the body
		// shows at once and the margin is restored after its slide-in ends.
		if (paletteBodyLayout.getVisibility() == View.VISIBLE) {
			colorParentLayout.initTopMarginWithAnimation(new EndAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					AnimationHelper.switchHorizontalityAnimation(paletteBodyLayout, false, false, null);
					paletteBodyLayout.setVisibility(View.GONE);
					colorHsvUI.setColor(controller.getCollageHsvColor());
					colorHsvUI.showColorPicker(controller.getColorPaletteUiType());
				}
			});
			colorParentLayout.setStopIntercept(true);
			setColorMode(false);
		} else {
			AnimationHelper.switchHorizontalityAnimation(paletteBodyLayout, true, true, new EndAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// Posted so clearAnimation and the margin restore run after the animation-end
					// callback has returned.
					Handler handler = new Handler();
					handler.post(new Runnable() {
						@Override
						public void run() {
							paletteBodyLayout.clearAnimation();
							colorParentLayout.restoreTopMarginWithAnimation();
							colorParentLayout.setStopIntercept(false);
						}
					});
				}
			});
			colorPaletteAdapter.notifyDataSetChanged();
			paletteBodyLayout.setVisibility(View.VISIBLE);
			colorHsvUI.hideColorPicker();
			setColorMode(true);
		}
	}

	/**
	 * Saves the mode into the field for the current type: colorMode for either grid tab, or the
	 * free background or free border field. Other types are ignored.
	 */
	private void setColorMode(boolean isPaletteMode) {
		ColorPaletteUiType type = model.getColorPaletteUiType();
		if (type == ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR || type == ColorPaletteUiType.GRID_INNER_BORDER_COLOR) {
			colorMode = isPaletteMode ? ColorMode.PALETTE : ColorMode.HSV;
		} else if (type == ColorPaletteUiType.FREE_BG_COLOR) {
			prevFreeBgColorMode = isPaletteMode ? ColorMode.PALETTE : ColorMode.HSV;
		} else if (type == ColorPaletteUiType.FREE_BORDER_COLOR) {
			prevFreeBorderColorMode = isPaletteMode ? ColorMode.PALETTE : ColorMode.HSV;
		}
	}

	/**
	 * Null-safe so callers may refresh the list before lazyInit has created the adapter.
	 */
	public void notifyDataSetChanged() {
		if (colorPaletteAdapter != null) {
			colorPaletteAdapter.notifyDataSetChanged();
		}
	}

	public void updateUI() {
		lazyInit();

		// Re-syncs only the enabled state of the two border seek bars; progress values are not
		// reloaded here.
		CollageModel model = controller.getCollageModel();
		SkinStyleHelper.updateSeekBarEnbled(gridInnerBorderSeekbar, model.isGridInnerBorderEnabled());
		freeBorderSeekbar.setEnabled(model.isFreeBorderEnabled());
		updateCloseButtonChanged();
	}

	// == 변경된 파라미터를 기억한다.
	protected void updateCloseButtonChanged() {
		// The selected state means "modified since shown" and picks the event sent when the close
		// button is tapped.
		closeButton.setSelected(isChanged());
	}
	
	/**
	 * Last color from the HSV picker in this session, or null when there is none to save to
	 * history.
	 */
	private Integer hsvColor;

	enum ColorMode {
		PALETTE, HSV
	}
	/**
	 * Current mode shared by both grid tabs; toggleMainMode swaps it with the saved per-tab modes.
	 */
	private ColorMode colorMode = ColorMode.PALETTE;
	
	private ColorMode prevOutterColorMode = ColorMode.PALETTE;
	private ColorMode prevInnerColorMode = ColorMode.PALETTE;
	private ColorMode prevFreeBgColorMode = ColorMode.PALETTE;
	private ColorMode prevFreeBorderColorMode = ColorMode.PALETTE;

	/**
	 * Snapshot of model values taken when the panel opens; isChanged compares these with the live
	 * model.
	 */
	private ColorPaletteProperties freeBgColorProperties;
	private ColorPaletteProperties freeBorderProperties;
	private int freeBorderMarginValue;
	private int freeCornerRoundValue;
	private ColorPaletteProperties gridOutterLayoutBorderProperties;
	private ColorPaletteProperties gridInnerBorderProperties;
	private int gridInlineMarginValue;
	
	private void clearChanged() {
		// Resets the button and the photo flag but not the snapshot, which showColorPaletteView
		// retakes right after.
		closeButton.setSelected(false);
		changedBorderBitmap = false;
	}
	
	private boolean isChanged() {
		CollageModel model = controller.getCollageModel();
		// If no snapshot exists yet, one is taken now, so every value comparison matches and only
		// the photo flag can report a change.
		if (freeBgColorProperties == null) {
			saveTempColorPalettePropertiesForChanged(model);
		}
		
		// Property objects are compared with equals and margins with !=. The photo flag counts
		// only while the outer grid border is a USER_PHOTO type.
		return
		! freeBgColorProperties.equals(model.getFreeBgProperties()) ||
		! freeBorderProperties.equals(model.getFreeBorderProperties()) ||
		freeBorderMarginValue != model.getFreeBorderMarginValue() ||
		freeCornerRoundValue != model.getFreeCornerRoundValue() ||
		! gridOutterLayoutBorderProperties.equals(model.getGridOutterBorderProperties(false)) ||
		! gridInnerBorderProperties.equals(model.getGridInnerBorderProperties()) ||
		gridInlineMarginValue != model.getGridInlineMarginValue() ||
		(changedBorderBitmap && model.getGridOutterBorderProperties(false).type == ColorPaletteType.Type.USER_PHOTO);
	}

	/**
	 * Copies the references the model returns, so the snapshot is independent of later changes
	 * only if the model returns new property objects when it changes.
	 */
	private void saveTempColorPalettePropertiesForChanged(final CollageModel model) {
		freeBgColorProperties = model.getFreeBgProperties();
		freeBorderProperties = model.getFreeBorderProperties();
		freeBorderMarginValue = model.getFreeBorderMarginValue();
		freeCornerRoundValue = model.getFreeCornerRoundValue();
		gridOutterLayoutBorderProperties = model.getGridOutterBorderProperties(false);
		gridInnerBorderProperties = model.getGridInnerBorderProperties();
		gridInlineMarginValue = model.getGridInlineMarginValue();
	}

	// == 사용자 이미지 변경을 기억한다.
	private boolean changedBorderBitmap = false;
	/**
	 * Set when the user photo for the border is replaced, and refreshes the close button at once.
	 */
	public void setChangedBorderBitmap(boolean changed) {
		this.changedBorderBitmap = changed;
		updateCloseButtonChanged();
	}

	/**
	 * Returns true when it consumed the back press by starting to hide a visible panel, and false
	 * otherwise.
	 */
	public boolean onBackPressed() {
		if (inflatedView != null && inflatedView.getVisibility() == View.VISIBLE) {
			hideColorPaletteView();
			return true;
		}
		return false;
	}
}
