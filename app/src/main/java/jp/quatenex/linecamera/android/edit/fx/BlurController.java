package jp.quatenex.linecamera.android.edit.fx;


import com.nhn.android.common.image.filter.BlurType;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.EditCtrlHolder;
import jp.quatenex.linecamera.android.common.widget.OutFocusView;
import jp.quatenex.linecamera.android.edit.fx.model.BlurModel;
import jp.quatenex.linecamera.android.edit.fx.model.Fx2Model;
import jp.quatenex.linecamera.android.edit.model.EditModel;

/**
 * The out-focus view of the fx tab's blur detail: the user places the sharp circle or band on the
 * photo; each change goes into the model being edited and the preview is rendered again.
 */
public class BlurController implements OutFocusView.OnBlurChangeListener {

	private final EditCtrlHolder ctrlHolder;
	private OutFocusView outFocusView;
	private Fx2Model fx2Model = new Fx2Model();
	private BlurType blurType = BlurType.OFF;

	public BlurController(EditCtrlHolder ctrlHolder) {
		this.ctrlHolder = ctrlHolder;
	}

	private OutFocusView getView() {
		if (outFocusView == null) {
			outFocusView = (OutFocusView) ctrlHolder.findViewById(R.id.edit_out_focus_view);
			if (outFocusView != null) {
				outFocusView.setOnBlurChangeListener(this);
			}
		}
		return outFocusView;
	}

	/** The model that blur changes are written to. */
	public void setFx2Model(Fx2Model fx2Model) {
		this.fx2Model = fx2Model;
	}

	public BlurType getBlurType() {
		return blurType;
	}

	public void onActivated() {
		OutFocusView view = getView();
		if (view == null) {
			return;
		}
		EditModel editModel = ctrlHolder.getEditModel();
		view.setLayoutMarginValue(editModel.getLeftMargin(), editModel.getTopMargin());
		view.setVisibility(true);
		view.bringToFront();
	}

	public void onDeactivated() {
		OutFocusView view = getView();
		if (view != null) {
			view.setVisibility(false);
		}
	}

	/** Switches the view to type, placed where the model had it last. */
	public void handleFxOutFocusMode(BlurType type) {
		blurType = type;
		OutFocusView view = getView();
		if (view == null) {
			return;
		}
		if (type.isOutFocusViewVisible() && fx2Model.getBlurModel().hasPreviousValue(type)) {
			view.updateView(fx2Model.getBlurModel());
		}
		view.setOutFocusType(type, type.isOutFocusViewVisible());
		if (!type.isOutFocusViewVisible()) {
			render();
		}
	}

	@Override
	public void onBlurChanged(BlurModel blurParam) {
		fx2Model.setBlurModel(blurParam);
		render();
	}

	private void render() {
		ctrlHolder.getFilterHandler().adjustBCS(ctrlHolder.getEditModel().getFilterModel(), fx2Model);
	}
}
