/*
 * Drives background color selection for the share crop view. It inflates three view stubs once,
 * then builds a palette strategy and an HSV strategy that share one listener. Each accepted color
 * is passed on to the crop view as its selected background. Static fields carry the last color and
 * watermark index from one controller to the next: initViews reads them, and only release() writes
 * them back. The switch button and moves of the HSV picker both toggle between the two tabs.
 * Toggling slides the two layouts and points colorPicker at the strategy now in front.
 */
package jp.quatenex.linecamera.android.share.crop;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.AnimationHelper;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.edit.widget.TextColorPicker;

public class InstagramCropControler {

	/**
	 * Both values count as color tabs, so isColorTab is true for every value that exists now.
	 */
	public static enum CropTabType {
		TAB_COLOR_PALETTE, TAB_COLOR_HSV;

		public boolean isColorTab() {
			return (this == TAB_COLOR_PALETTE) || (this == TAB_COLOR_HSV);
		}
	}
	private Activity owner;

	private InstagramCropView cropView;
	private CropTabType type = CropTabType.TAB_COLOR_PALETTE;
	private int currentColor, currentWatermarkIndex;
	private static int staticWatermarkIndex = 1;
	/**
	 * -1 as an ARGB int is 0xFFFFFFFF, which is opaque white. It is the color used until release()
	 * stores another.
	 */
	private static int staticColor = -1;
	/**
	 * initViews runs only from the constructor. This flag keeps the stubs from being inflated a
	 * second time.
	 */
	private boolean inited = false;
	private CropPaletteColorPickerStrategy paletteColorPicker;
	private CropHsvColorPickerStrategy hsvColorPicker;
	private TextColorPicker colorPicker;
	private static final int ANIM_DURATION = 300;

	/**
	 * Both strategies report through this one listener. Whichever tab is active, it updates the
	 * same currentColor.
	 */
	TextColorPicker.OnStatusChangedListener statusChangedListener = new TextColorPicker.OnStatusChangedListener() {

		@Override
		public void onColorChanged(int color) {
			if (currentColor != color) {
				final int prevAlpha = Color.alpha(currentColor);
				final int newAlpha = Color.alpha(color);
				// ignore switching between fully transparent colors
				if ((prevAlpha == 0) && (newAlpha == 0)) {
					return;
				}

				currentColor = color;
				cropView.setSelectedBackgroundColor(currentColor);
			}
		}

		@Override
		public void onMoveHSVColorPicker() {
			NStatHelper.sendEvent("shr_sti", "colordetail");
			switchColorTabUI();
		}

		// Outline and stroke width play no part in cropping, so these callbacks do nothing.
		@Override
		public void onOutlineWidthChanged(int outlineStroke) {
		}

		@Override
		public void onStrokeWidthChanged(int size) {
		}
	};

	public InstagramCropControler(Activity owner, InstagramCropView cropView) {
		this.owner = owner;
		this.cropView = cropView;
		initViews();
	}

	private void initViews() {
		if (!inited) {
			inited = true;
			{
				// The stubs must be inflated before the strategies are built, so that lookups of
				// the inflated layouts find them.
				ViewStub colorTopStub = (ViewStub) owner.findViewById(R.id.text_bottom_color_top_stub);
				colorTopStub.inflate();

				ViewStub hsvColorStub = (ViewStub) owner.findViewById(R.id.text_bottom_hsv_color_stub);
				hsvColorStub.inflate();

				ViewStub paletteColorStub = (ViewStub) owner.findViewById(R.id.text_bottom_palette_color_stub);
				paletteColorStub.inflate();

				// Restores the selection saved by the last release(). On first use this is white
				// and index 1.
				currentColor = staticColor;
				currentWatermarkIndex = staticWatermarkIndex;

				paletteColorPicker = new CropPaletteColorPickerStrategy(owner, EditMode.SHARE);
				paletteColorPicker.setOnColorChangedListener(statusChangedListener);
				paletteColorPicker.setColor(currentColor);
				// Both picker layouts start hidden. showCropTabUI below reveals the palette
				// layout.
				paletteColorPicker.getAnimationLayout().setVisibility(View.GONE);

				hsvColorPicker = new CropHsvColorPickerStrategy(owner, EditMode.EDIT);
				hsvColorPicker.setOnColorChangedListener(statusChangedListener);
				hsvColorPicker.setColor(currentColor);
				hsvColorPicker.getAnimationLayout().setVisibility(View.GONE);

				TextView logoBtn = (TextView) owner.findViewById(R.id.text_color_fill_btn);
				logoBtn.setSelected(true);
				logoBtn.bringToFront();
				ResType.BG.apply(logoBtn, Option.DEEPCOPY, new StyleGuide[] { StyleGuide.COLOR_TAB, StyleGuide.BG01_10_20 });
				ResType.TEXT.apply(logoBtn, Option.DEFAULT, StyleGuide.COLOR_TAB_TEXT);

				logoBtn.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

				View backButton = owner.findViewById(R.id.hsv_color_switch_btn);
				backButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switchColorTabUI();
					}
				});
				ResType.BG.apply(backButton, Option.DEEPCOPY, StyleGuide.FG02_05);

				// colorPicker must be assigned here before showCropTabUI, which reads its
				// animation layout.
				setColorPickerType(CropTabType.TAB_COLOR_PALETTE);
				type = CropTabType.TAB_COLOR_PALETTE;
				showCropTabUI(false, CropTabType.TAB_COLOR_PALETTE);
			}
		}
	}

	/**
	 * Returns the color stored by the most recent release(), or -1 if release() has not run yet.
	 */
	public static int getStaticColorValue() {
		return staticColor;
	}

	public void release() {
		staticColor = currentColor;
		staticWatermarkIndex = currentWatermarkIndex;

		// currentColor is kept for the history only when the palette picker reports it as a
		// natural color. Otherwise null is passed.
		final Integer naturalColor = paletteColorPicker.isNaturalColorSelected(currentColor) ? currentColor : null;

		hsvColorPicker.saveColorHistory(naturalColor, null);
	}

	/**
	 * Both strategies receive the current color, so the next tab shown already displays it.
	 * Calling setFillTypeEnabled then refreshes the active adapter's color list.
	 */
	private void setColorPickerType(CropTabType colorType) {
		this.type = colorType;

		paletteColorPicker.setColor(currentColor);
		hsvColorPicker.setColor(currentColor);

		if (colorType.isColorTab()) {
			this.colorPicker = CropTabType.TAB_COLOR_PALETTE.equals(colorType) ? paletteColorPicker : hsvColorPicker;
			this.colorPicker.setFillTypeEnabled(true);
			this.colorPicker.setColor(currentColor);
		}
	}

	public void showCropTabUI(boolean useAnimation, CropTabType type) {
		View bottomColorTopLayout = owner.findViewById(R.id.text_bottom_color_top_inflated_id);
		// This depends on colorPicker having been set, so it must follow setColorPickerType.
		View innerLayout = colorPicker.getAnimationLayout();

		if (useAnimation) {
			// Both the top bar and the active picker slide vertically by 140dp, converted to
			// pixels for the screen density.
			AnimationHelper.switchVerticalityAnimationWithDelta(bottomColorTopLayout, GraphicUtils.dipsToPixels(140.0F), true, ANIM_DURATION, null);
			AnimationHelper.switchVerticalityAnimationWithDelta(innerLayout, GraphicUtils.dipsToPixels(140.0F), true, ANIM_DURATION, null);
		}

		innerLayout.setVisibility(View.VISIBLE);
		innerLayout.bringToFront();
		if (type.isColorTab()) {
			innerLayout.bringToFront();
		}
	}

	/**
	 * Moving from palette to HSV animates with isPaletteActivate false, and moving back uses true.
	 * setColorPickerType runs last so colorPicker matches the new type.
	 */
	private void switchColorTabUI() {
		if (type == CropTabType.TAB_COLOR_PALETTE) {
			type = CropTabType.TAB_COLOR_HSV;
			showCropTabUIToggleAnimation(false);
		} else {
			type = CropTabType.TAB_COLOR_PALETTE;
			showCropTabUIToggleAnimation(true);
		}
		setColorPickerType(type);
	}

	private void showCropTabUIToggleAnimation(final boolean isPaletteActivate) {
		View textBottomPaletteColorLayout = paletteColorPicker.getAnimationLayout();
		View textBottomHsvColorLayout = hsvColorPicker.getAnimationLayout();

		// The palette layout is animated with the flag and the HSV layout with its negation, so
		// one slides in while the other slides out.
		AnimationHelper.switchHorizontalityAnimation(textBottomPaletteColorLayout, isPaletteActivate, isPaletteActivate, null);
		AnimationHelper.switchHorizontalityAnimation(textBottomHsvColorLayout, !isPaletteActivate, isPaletteActivate, null);

		textBottomPaletteColorLayout.setVisibility(isPaletteActivate ? View.VISIBLE : View.GONE);
		textBottomHsvColorLayout.setVisibility(!isPaletteActivate ? View.VISIBLE : View.GONE);

		// The HSV layout is brought to front last, so it ends above the palette layout whichever
		// tab is active. Visibility alone decides which one shows.
		textBottomPaletteColorLayout.bringToFront();
		textBottomHsvColorLayout.bringToFront();
	}
}
