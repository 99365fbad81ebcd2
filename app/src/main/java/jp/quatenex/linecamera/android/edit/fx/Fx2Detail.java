/*
 * Drives the detail panel for adjusting one photo effect. Ctrl takes show, hide, save and cancel
 * calls, changes the Fx2Model held in the shared Model and reports each change through
 * OnFx2ChangeDetailListener. ViewEx reads that same Model to lay out sliders, labels and buttons,
 * and sends user input back to Ctrl. Ctrl builds ViewEx in its constructor, so both hold one Model
 * instance. show must run before any slider, toggle, random or save call, because those read the
 * Fx2Model that show stores.
 */
package jp.quatenex.linecamera.android.edit.fx;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.linecorp.b612.android.filter.oasis.VignetteParam;
import com.nhn.android.common.image.filter.BlurType;

import java.io.Serializable;
import java.util.Random;

import jp.quatenex.common.android.utils.attribute.BackPressable;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;
import jp.quatenex.linecamera.android.common.helper.AnimationHelper;
import jp.quatenex.linecamera.android.common.helper.PopupSeekBarHelper;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.widget.CenterSeekBar;
import jp.quatenex.linecamera.android.common.widget.PopupSeekBar;
import jp.quatenex.linecamera.android.edit.fx.model.Fx2EditType;
import jp.quatenex.linecamera.android.edit.fx.model.Fx2Model;
import jp.quatenex.linecamera.android.edit.fx.model.Fx2Type;
import jp.quatenex.linecamera.android.gallery.widget.AutoFitTextView;

public class Fx2Detail {
	
	/**
	 * Per-session state read by both Ctrl and ViewEx: the open edit type, the Fx2Model being
	 * edited and whether the panel is shown.
	 */
	public static class Model implements Serializable {
		
		private Fx2EditType type;
		
		/**
		 * Read directly as model.fx2Model by Ctrl and ViewEx because there is no getter; it stays
		 * null until the first show.
		 */
		private Fx2Model fx2Model;
		
		private boolean isShow;
		
		public Fx2EditType getType() { return type; }
		public void setType(Fx2EditType type) { this.type = type; }
		
		public void setFx2Model(Fx2Model fx2Model) {
			this.fx2Model = fx2Model;
		}
		
		
		public boolean isVisible() { return isShow; }
		
		public void setIsShow(boolean isShow) {
			this.isShow = isShow;
		}
		
	}
	
	public static class Ctrl implements BackPressable {
		
		public final Model model = new Model();
		
		/**
		 * Starts as a no-op listener, so callbacks can fire before setListener is called or when
		 * it never is.
		 */
		private OnFx2ChangeDetailListener listener = new NullFx2ChangeDetailListener();
		
		private final ViewEx viewEx;
		
		/**
		 * ViewEx looks up its views in its constructor, so the views with the fx2 ids must already
		 * exist when Ctrl is built.
		 */
		public Ctrl(ViewFindableById viewFindableById) {
			viewEx = new ViewEx(this, model, viewFindableById);
		}
		
		public void setListener(OnFx2ChangeDetailListener listener) {
			this.listener = listener; 
		}
		
		/**
		 * The model is filled before refresh because ViewEx lays itself out from it. If the chosen
		 * effect is currently off, it is switched on at strength 80 so the panel opens with a
		 * visible result: vignette gets a random parameter and blur starts as CIRCLE. Blur also
		 * fires onBlurStart, which hide pairs with onBlurEnd.
		 */
		public void show(Fx2EditType editType, Fx2Model fx2Model) {
			model.setIsShow(true);
			model.setType(editType);
			model.setFx2Model(fx2Model);
			
			if (editType == Fx2EditType.VIGNETTE) {
				if (fx2Model.getVignetteParam() == VignetteParam.VIGNETTE_OFF) {
					model.fx2Model.set(Fx2Type.VIGNETTE, 80);
					randomVignetteParam();
				}
			} else if (editType == Fx2EditType.BLUR) {
				if (fx2Model.getBlurType() == BlurType.OFF) {
					model.fx2Model.set(Fx2Type.BLUR, 80);
					model.fx2Model.setBlurType(BlurType.CIRCLE);
				}
				listener.onBlurStart();
			}
			
			viewEx.refresh();
		}
		
		/**
		 * Flips between CIRCLE and LINEAR; any other type is left unchanged but is still logged
		 * and re-applied. Ctrl does not redraw the view here, so the blur button click in ViewEx
		 * calls refreshBlur afterwards.
		 */
		public void toggleBlur() {
			BlurType type = model.fx2Model.getBlurType();
			if (type == BlurType.CIRCLE) {
				type = BlurType.LINEAR;
			} else if (type == BlurType.LINEAR) {
				type = BlurType.CIRCLE;
			}
			NStatHelper.sendEvent("cmr_vof", type.nstatForEdit());
			model.fx2Model.setBlurType(type);
			listener.onPreviewChanged();
		}
		
		// public for View
		public void randomVignetteParam() {
			NStatHelper.sendEvent("cmr_vof", Fx2EditType.VIGNETTE.getNStat() + "random");
			// nextInt(length - 1) + 1 gives an index from 1 to length - 1; with 5 values the pick
			// falls on index 1, 2, 3 or 4.
			VignetteParam[] params = VignetteParam.values();
			// 先頭の値は random生成の対象外
			int randomParam = new Random().nextInt(params.length - 1) + 1;
			model.fx2Model.setVignetteParam(params[randomParam]);
			listener.onPreviewChanged();
		}
		
		// public for View
		public void change(Fx2Type fx2Type, int progress) {
			model.fx2Model.set(fx2Type, progress);
			listener.onPreviewChanged();
		}
		
		/**
		 * The edit type is kept after hiding, so getType still returns the last type and a later
		 * save or cancel log uses it.
		 */
		public void hide() {
			if (model.getType() == Fx2EditType.BLUR) {
				listener.onBlurEnd();
			}
			model.setIsShow(false);
			viewEx.refresh();
		}
		
		/**
		 * A strength of 0 turns that effect off. Both effects are checked, whichever one is being
		 * edited. The log payload is "b:10,c:-5" for brightness 10 and contrast -5, or a single
		 * value such as "80" for the other types. hide runs last, after onSave, so onBlurEnd comes
		 * after the save callback.
		 */
		public void save() {
			if (model.fx2Model.get(Fx2Type.VIGNETTE) == 0) {
				model.fx2Model.setVignetteParam(VignetteParam.VIGNETTE_OFF);
			}
			if (model.fx2Model.get(Fx2Type.BLUR) == 0) {
				model.fx2Model.setBlurType(BlurType.OFF);
			}
			
			final String NCLICK_OK = "ok";
			
			Fx2EditType editType = model.getType();
			String gdid;
			// A null type here throws, so save needs a prior show.
			switch (editType) {
			case BRIGHTNESS_CONTRAST:
				gdid = "b:" + model.fx2Model.get(Fx2Type.BRIGHTNESS) + ",c:" + model.fx2Model.get(Fx2Type.CONTRAST);
				break;
			default:
				gdid = String.valueOf(model.fx2Model.get(editType.getFx2Type()));
				break;
			}
			
			NStatHelper.sendEvent("cmr_vof", editType.getNStat() + NCLICK_OK, gdid);
			
			listener.onSave();
			
			hide();
		}
		
		/**
		 * Ctrl itself leaves the Fx2Model as edited; any revert is left to the listener's
		 * onCancel.
		 */
		public void cancel() {
			final String NCLICK_CANCEL = "cancel";
			NStatHelper.sendEvent("cmr_vof", model.getType().getNStat() + NCLICK_CANCEL);
			
			listener.onCancel();
			
			hide();
		}

		@Override
		public boolean onBackPressed() {
			if (model.isVisible()) {
				cancel();
				return true;
			}
			return false;
		}
	}
	
	public static class ViewEx implements View.OnClickListener {
		
		private final Ctrl ctrl;
		
		private final Model model;
		
		/**
		 * The detail panel itself; setVisible animates it in the opposite direction from the two
		 * bars below.
		 */
		private final View detailLayout;
		
		private final View gnbLayout;
		
		private final View fx2Layout;
		
		private AutoFitTextView title;
		
		private Button cancel;
		
		private Button ok;
		
		private ImageButton vignettingRandom;
		
		private CenterSeekBar brightness;

		private CenterSeekBar contrast;
		
		private ImageButton blurType;
		
		private PopupSeekBar seekbar;

		private CenterSeekBar centerSeekBar;
		
		private TextView labelLeft;
		
		private TextView labelCenter;
		
		private TextView labelRight;

		private AutoFitTextView labelButton;
		
		private View brightnessContrastLayout;
		
		private View normalLayout;
		
		public ViewEx(Ctrl ctrl, Model model, ViewFindableById viewFindableById) {
			this.ctrl = ctrl;
			this.model = model;
			detailLayout = viewFindableById.findViewById(R.id.fx2_detail);
			gnbLayout = viewFindableById.findViewById(R.id.gnb_menubar_layout);
			fx2Layout = viewFindableById.findViewById(R.id.deco_bottom_parent_layout);
			initView();
		}

		/**
		 * Every control is looked up inside detailLayout. One centerSeekBarChangeListener serves
		 * the brightness, contrast and single centered bars, and it tells them apart by view id.
		 */
		private void initView() {
			title = (AutoFitTextView) detailLayout.findViewById(R.id.fx2_detail_bottom_text_title);
			ok = (Button) detailLayout.findViewById(R.id.fx2_detail_bottom_button_ok);
			cancel = (Button) detailLayout.findViewById(R.id.fx2_detail_bottom_button_cancel);
			vignettingRandom = (ImageButton) detailLayout.findViewById(R.id.fx2_detail_button_random);
			blurType = (ImageButton) detailLayout.findViewById(R.id.fx2_detail_button_blur);
			brightness = (CenterSeekBar) detailLayout.findViewById(R.id.fx2_detail_seekbar_brightness);
			contrast = (CenterSeekBar) detailLayout.findViewById(R.id.fx2_detail_seekbar_contrast);
			seekbar = (PopupSeekBar) detailLayout.findViewById(R.id.fx2_detail_seekbar);
			centerSeekBar = (CenterSeekBar) detailLayout.findViewById(R.id.fx2_detail_center_seekbar);
			labelLeft = (TextView) detailLayout.findViewById(R.id.fx2_detail_text_left);
			labelCenter = (TextView) detailLayout.findViewById(R.id.fx2_detail_text_center);
			labelRight = (TextView) detailLayout.findViewById(R.id.fx2_detail_text_right);
			labelButton = (AutoFitTextView) detailLayout.findViewById(R.id.fx2_detail_text_more_button);
			brightnessContrastLayout = detailLayout.findViewById(R.id.fx2_detail_layout_brightness_contrast);
			normalLayout = detailLayout.findViewById(R.id.fx2_detail_layout_normal);
			
			ok.setOnClickListener(this);
			cancel.setOnClickListener(this);
			vignettingRandom.setOnClickListener(this);
			blurType.setOnClickListener(this);
			
			brightness.setOnSeekBarChangeListener(centerSeekBarChangeListener);
			contrast.setOnSeekBarChangeListener(centerSeekBarChangeListener);
			
			seekbar.setOnSeekBarChangeListener(popupSeekBarChangeListener);
			centerSeekBar.setOnSeekBarChangeListener(centerSeekBarChangeListener);
			
			ResType.BG.apply(ok, Option.RIPPLE_DEEPCOPY, StyleGuide.NEXT_BTN);
			ResType.BG.apply(cancel, Option.RIPPLE_DEEPCOPY, StyleGuide.CANCEL_BTN);
			
			ResType.IMAGE.apply(vignettingRandom, Option.DEEPCOPY, StyleGuide.SIMPLE_FG);
			ResType.IMAGE.apply(blurType, Option.DEEPCOPY, StyleGuide.SIMPLE_FG);
			
			SkinStyleHelper.updateProgressHighligtedSeekBar(seekbar);
		}
		
		public void refresh() {
			if (model.isVisible()) {
				showDetail();
			} else {
				hideDetail();
			}
		}
		
		/**
		 * Brightness/contrast returns early, so the single slider and the min/base/max labels stay
		 * hidden for it. showDetail only turns views on; hideDetail has already turned off
		 * whatever a previous type used.
		 */
		private void showDetail() {
			ok.setEnabled(true);
			cancel.setEnabled(true);
			
			title.setText(model.getType().getTitleRes());
			setVisible(true);
			
			Fx2EditType editType = model.getType();
			
			switch (editType) { 
			case BRIGHTNESS_CONTRAST:
				brightnessContrastLayout.setVisibility(View.VISIBLE);
				brightness.setEffectiveProgress(model.fx2Model.get(Fx2Type.BRIGHTNESS));
				contrast.setEffectiveProgress(model.fx2Model.get(Fx2Type.CONTRAST));
				return;
			case VIGNETTE:
				vignettingRandom.setVisibility(View.VISIBLE);
				labelButton.setVisibility(View.VISIBLE);
				labelButton.setText(R.string.random);
				break;
			case BLUR:
				refreshBlur();
				break;
			default:
				break;
			}
			
			// The base value written to labelCenter never stays: it is replaced by "0" below, or
			// hidden when the type has an off state.
			labelLeft.setText(String.valueOf(editType.getMin())); 
			labelCenter.setText(String.valueOf(editType.getBase()));
			labelRight.setText(String.valueOf(editType.getMax()));  
			if (editType.hasOff()) {
				labelLeft.setText(R.string.off); 
				labelCenter.setVisibility(View.GONE);
			} else {
				labelCenter.setText("0");
				labelCenter.setVisibility(View.VISIBLE);
			}
			
			
			normalLayout.setVisibility(View.VISIBLE);
			// The centered bar takes the signed value as it is. The popup bar counts from 0, so
			// the value is shifted by min: with min -50 and value 20, progress is 70.
			if (editType.isStartCenter()) {
				centerSeekBar.setVisibility(View.VISIBLE);
				centerSeekBar.setEffectiveProgress(model.fx2Model.get(editType.getFx2Type()));
			} else {
				seekbar.setVisibility(View.VISIBLE);
				int[] ticks = new int[] { editType.getMin(), editType.getBase(), editType.getMax() };
				seekbar.setTicks(ticks, editType.getMax());
				seekbar.setEffectiveProgress(model.fx2Model.get(editType.getFx2Type()) - editType.getMin());
			}
		}

		/**
		 * The button shows as selected for any blur type other than CIRCLE, and the label text
		 * comes from the current type's labelRes.
		 */
		private void refreshBlur() {
			BlurType blurType = model.fx2Model.getBlurType();
			
			labelButton.setVisibility(View.VISIBLE);
			labelButton.setText(blurType.labelRes);
			
			this.blurType.setVisibility(View.VISIBLE);
			this.blurType.setSelected(blurType != BlurType.CIRCLE ? true : false);
		}

		/**
		 * Hides every optional control, so controls shown for one edit type do not linger when
		 * another type opens.
		 */
		private void hideDetail() {
			ok.setEnabled(false);
			cancel.setEnabled(false);
			seekbar.setVisibility(View.GONE);
			centerSeekBar.setVisibility(View.GONE);
			brightnessContrastLayout.setVisibility(View.GONE);
			normalLayout.setVisibility(View.GONE);
			blurType.setVisibility(View.GONE);
			labelButton.setVisibility(View.GONE);
			vignettingRandom.setVisibility(View.GONE);
			setVisible(false);
		}

		/**
		 * The menu bar and effect bar slide out while the panel slides in, and the reverse when
		 * hiding.
		 */
		public void setVisible(boolean visible) {
			detailLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
			
			AnimationHelper.switchVerticalityAnimation(gnbLayout, !visible, null);
			AnimationHelper.switchVerticalityAnimation(fx2Layout, !visible, null);
			AnimationHelper.switchVerticalityAnimation(detailLayout, visible, null);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.fx2_detail_bottom_button_cancel:
				ctrl.cancel();
				break;
			case R.id.fx2_detail_bottom_button_ok:
				ctrl.save();
				break;
			case R.id.fx2_detail_button_random:
				ctrl.randomVignetteParam();
				break;
			case R.id.fx2_detail_button_blur:
				ctrl.toggleBlur();
				// Needed because toggleBlur changes only the model and does not redraw the button
				// or label.
				refreshBlur();
				break;
			}
		}
		
		/**
		 * The effective progress of a centered bar is already the signed effect value, so it is
		 * passed on unchanged; the view id picks brightness or contrast, and any other bar uses
		 * the open edit type.
		 */
		CenterSeekBar.OnSeekBarChangeListener centerSeekBarChangeListener = new CenterSeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(CenterSeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(CenterSeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(CenterSeekBar seekBar, int progress, boolean fromUser) {
				Fx2Type fx2Type;
				switch (seekBar.getId()) {
				case R.id.fx2_detail_seekbar_brightness:
					fx2Type = Fx2Type.BRIGHTNESS;
					break;
				case R.id.fx2_detail_seekbar_contrast:
					fx2Type = Fx2Type.CONTRAST;
					break;
				default:
					fx2Type = model.getType().getFx2Type();
					break;
				}
				
				int value = seekBar.getEffectiveProgress();
				ctrl.change(fx2Type, value);
			}

			@Override
			public View onCreateView(Context context) {
				// Reuses the popup listener's inflation so both kinds of slider show the same
				// bubble layout.
				return popupSeekBarChangeListener.onCreateView(context);
			}

			@Override
			public void onUpdateView(View v, CenterSeekBar seekBar) {
				TextView tv = (TextView)v;
				tv.setText(String.valueOf(seekBar.getEffectiveProgress()));
			}
			
		};
		
		PopupSeekBar.OnPopupSeekBarChangeListener popupSeekBarChangeListener = new PopupSeekBar.OnPopupSeekBarChangeListener() {


			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Fx2Type fx2Type;
				switch (seekBar.getId()) {
				case R.id.fx2_detail_seekbar_brightness:
					fx2Type = Fx2Type.BRIGHTNESS;
					break;
				case R.id.fx2_detail_seekbar_contrast:
					fx2Type = Fx2Type.CONTRAST;
					break;
				default:
					fx2Type = model.getType().getFx2Type();
					break;
				}
			
				// Adds back the min subtracted in showDetail: with min -50, progress 70 becomes
				// 20.
				int value = ((PopupSeekBar)seekBar).getEffectiveProgress() + model.getType().getMin();
				ctrl.change(fx2Type, value);
			}

			@Override
			public View onCreateView(Context context) {
				return PopupSeekBarHelper.inflatePopupLayout(context);
			}

			@Override
			public void onUpdateView(View v, PopupSeekBar seekBar) {
				TextView tv = (TextView)v;
				int value = seekBar.getEffectiveProgress() + model.getType().getMin();
				// A value of 0 shows the off text, but only for types that have an off state;
				// other types show the number.
				if (value == 0 && model.getType().hasOff()) {
					tv.setText(R.string.off);
				} else {
					tv.setText(String.valueOf(value));
				}
			}
		};
	}
	
	/**
	 * Default listener whose callbacks do nothing, used until setListener replaces it.
	 */
	private static class NullFx2ChangeDetailListener implements OnFx2ChangeDetailListener {
		@Override public void onPreviewChanged() { }
		@Override public void onSave() { }
		@Override public void onCancel() { }
		@Override public void onBlurStart() { }
		@Override public void onBlurEnd() { }
	}

	/**
	 * Callback order for one session: onBlurStart on show for blur, onPreviewChanged on each
	 * change, then onSave or onCancel, then onBlurEnd when a blur panel hides.
	 */
	public interface OnFx2ChangeDetailListener {
		
		void onSave();
		
		void onCancel();

		void onPreviewChanged();
		
		void onBlurStart();
		
		void onBlurEnd();
	}
}
