/*
 * Creates the overlay of collage buttons once, wires each click to the collage controller, and
 * recomputes from the controller's collage model which buttons show. updateOverlayButton is the
 * single entry for visibility. It hides the whole overlay outside a collage tab or while the
 * bottom menu is open, then sets each button's state and calls updateCustomModeUI. The grid reset
 * button also depends on a flag that only showGridMenuSeekbarResetBtn sets, so callers show it
 * through that method.
 */
package jp.quatenex.linecamera.android.edit.collage.view;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageCtrlImpl;
import jp.quatenex.linecamera.android.edit.collage.model.CollageGnbType;
import jp.quatenex.linecamera.android.edit.collage.model.CollageModel;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageTapMenuDialog.MenuRunFrom;

/**
 * The buttons over the collage: the ratio button and the add-photo button on the layout tab, the
 * slider reset button on the grid detail tab, and the custom mode buttons.
 */
public class CollageOverlayButtonUI {
	private final CollageCtrlImpl controller;
	private final View overlayView;
	private final ImageButton ratioBtn;
	private final View plusBtn;
	private final View gridResetBtn;
	private final View customModeBtn;
	private final View customResetBtn;
	/**
	 * Set only through showGridMenuSeekbarResetBtn; the button shows only when this is true and
	 * the grid detail tab is active.
	 */
	private boolean gridResetVisible;

	public CollageOverlayButtonUI(Activity owner, final CollageCtrlImpl controller, int parentViewWidth, int parentViewHeight) {
		this.controller = controller;
		// Over the deco area beside the crop view, whose stage mask would hide the buttons that lie
		// outside the collage, so that bringing the overlay to the front raises it over the mask.
		ViewGroup parent = (ViewGroup) owner.findViewById(R.id.deco_main_layout);
		overlayView = LayoutInflater.from(owner).inflate(R.layout.collage_overlay_button_layout, parent, false);
		// Sized to the dimensions passed in rather than to the inflated layout's own parameters.
		parent.addView(overlayView, new ViewGroup.LayoutParams(parentViewWidth, parentViewHeight));
		ratioBtn = (ImageButton) overlayView.findViewById(R.id.collage_ratio_btn);
		plusBtn = overlayView.findViewById(R.id.collage_plus_btn);
		gridResetBtn = overlayView.findViewById(R.id.collage_grid_reset_btn);
		customModeBtn = overlayView.findViewById(R.id.collage_custom_mode_btn);
		customResetBtn = overlayView.findViewById(R.id.collage_custom_reset_btn);
		ratioBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.changeNextCollageLayoutRatio();
			}
		});
		plusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				// Anchors the tap menu at the centre of the button's top edge in screen pixels: a
				// button at screen x 100 that is 60 wide gives x 130.
				controller.showTapMenu(MenuRunFrom.PLUS_BTN, new Point(location[0] + v.getWidth() / 2, location[1]));
			}
		});
		gridResetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.resetGridMenuSeekBar();
				// Hides the button again once the sliders are back to their defaults, which also
				// re-runs the visibility update.
				showGridMenuSeekbarResetBtn(false);
			}
		});
		customModeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.changeCustomMode(v);
			}
		});
		customResetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.resetCustomMode();
			}
		});
	}

	public void setRatioBtnImage(int resourceId) {
		ratioBtn.setImageResource(resourceId);
	}

	public void updateOverlayButton() {
		CollageModel model = controller.getCollageModel();
		CollageGnbType gnbType = model.getGnbType();
		// collageTab is false for NO_COLLAGE or while the bottom menu is open, and the other two
		// flags can only be true when it is, so the overlay and its buttons hide together.
		boolean collageTab = gnbType != CollageGnbType.NO_COLLAGE && !model.bottomMenuVisible;
		boolean listTab = collageTab && gnbType == CollageGnbType.LIST && !model.isCustomMode();
		boolean gridDetail = collageTab && gnbType == CollageGnbType.DETAIL && model.isGridLayoutType();
		overlayView.setVisibility(collageTab ? View.VISIBLE : View.GONE);
		ratioBtn.setVisibility(listTab ? View.VISIBLE : View.GONE);
		plusBtn.setVisibility(listTab ? View.VISIBLE : View.GONE);
		gridResetBtn.setVisibility(gridDetail && gridResetVisible ? View.VISIBLE : View.GONE);
		updateCustomModeUI();
	}

	public void showGridMenuSeekbarResetBtn(boolean show) {
		gridResetVisible = show;
		updateOverlayButton();
	}

	public void updateCustomModeUI() {
		CollageModel model = controller.getCollageModel();
		// The custom button needs a grid layout on the list tab with the bottom menu closed; its
		// selected state follows custom mode whether or not the button shows.
		boolean grid = model.isGridLayoutType() && model.getGnbType() == CollageGnbType.LIST && !model.bottomMenuVisible;
		customModeBtn.setVisibility(grid ? View.VISIBLE : View.GONE);
		customModeBtn.setSelected(model.isCustomMode());
		boolean customized = model.getCurrentLayoutModel() != null && model.getCurrentLayoutModel().isCustomized();
		// The reset button appears only in custom mode once the current layout reports itself
		// customized; a null layout model counts as not customized.
		customResetBtn.setVisibility(grid && model.isCustomMode() && customized ? View.VISIBLE : View.GONE);
	}

	public void hideAll() {
		overlayView.setVisibility(View.GONE);
	}

	public void brinToToFrontOverlayView() {
		overlayView.bringToFront();
	}
}
