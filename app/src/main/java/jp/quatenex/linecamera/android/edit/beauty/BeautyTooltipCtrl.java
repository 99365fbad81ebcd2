package jp.quatenex.linecamera.android.edit.beauty;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.preference.BeautyTooltipPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.tooltip.SimpleTooltipCtrl;

/**
 * The beauty screen's guides: tooltips over the photo (once a session each), the warning popup,
 * and the touch tools' smart popups (shown by themselves the first time a tool opens, and again
 * when its name is tapped).
 */
public class BeautyTooltipCtrl {
	private final Context context;
	private final BeautyCtrl beautyCtrl;
	private final SimpleTooltipCtrl simpleCtrl;
	private Dialog warningPopup;

	public BeautyTooltipCtrl(Context context, BeautyCtrl beautyCtrl) {
		this.context = context;
		this.beautyCtrl = beautyCtrl;
		this.simpleCtrl = new SimpleTooltipCtrl(context, ((Activity) context).findViewById(android.R.id.content));
	}

	/** Shows the tooltip unless it was already shown and closed in this session. */
	public void showTooltip(BeautyTooltipType type) {
		if (type.closeButtonClicked) {
			return;
		}
		type.closeButtonClicked = true;
		simpleCtrl.show(new SimpleTooltipCtrl.Param.Builder().text(type.messageId).center(true).build());
	}

	/** Pressing the original-photo button ends its guide, and hides any tooltip over the photo. */
	public void showTooltipForOriginalPhotoView() {
		BeautyTooltipType.BEAUTY_ORIGINAL_PHOTO.closeButtonClicked = true;
		simpleCtrl.hide();
	}

	public void showWarningPopup(BeautyTooltipType type) {
		if (warningPopup != null && warningPopup.isShowing()) {
			return;
		}
		warningPopup = CustomAlertDialog.show(context, type.messageId, R.string.button_confirm, null);
	}

	/** Shows the tool's guide by the anchor (the tool name's help icon). */
	public void showSmartPopup(BeautyTooltipType type, View anchor) {
		simpleCtrl.show(new SimpleTooltipCtrl.Param.Builder().text(type.messageId).position(anchor).build());
		BeautyTooltipPreferenceAsyncImpl.instance().setSmartGuideShown(type.tooltipId, true);
	}

	/** Shows the tool's guide the first time the tool opens, while no other screen covers it. */
	public void checkSmartPopup(BeautyTooltipType type, View anchor) {
		if (!BeautyTooltipPreferenceAsyncImpl.instance().isSmartGuideShown(type.tooltipId) && beautyCtrl.isDetail()) {
			showSmartPopup(type, anchor);
		}
	}

	public void hideAll() {
		simpleCtrl.hide();
		if (warningPopup != null) {
			warningPopup.dismiss();
			warningPopup = null;
		}
	}

	public void onDestory() {
		hideAll();
	}
}
