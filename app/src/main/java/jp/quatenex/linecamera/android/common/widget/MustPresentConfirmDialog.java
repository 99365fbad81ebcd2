/*
 * Builds a dialog without a title entirely in code: a vertical layout with 16 dp padding that
 * holds a message and a single confirm button. The message is worded for stamps or for frames
 * depending on the resource type, with the item name filled in, and the button calls the listener
 * if one is set.
 */
package jp.quatenex.linecamera.android.common.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.model.ResourceType;

/**
 * Tells the user that a mission item (stamps or frames) is now theirs, with a button to take it.
 */
public class MustPresentConfirmDialog extends Dialog {

	public interface OnConfirmListener {
		void OnConfirmed();
	}

	private OnConfirmListener onConfirmListener;

	public MustPresentConfirmDialog(Activity owner, ResourceType resourceType, String itemName) {
		super(owner);
		// This has to be requested before setContentView, because the window refuses new features
		// once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 16 dp converted to pixels, for example 48 at density 3; the cast drops any fraction.
		int pad = (int) (16 * owner.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(owner);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);

		TextView message = new TextView(owner);
		message.setText(owner.getString(resourceType.isStampResource()
				? R.string.mustpresent_confirm_stamp_message : R.string.mustpresent_confirm_frame_message, itemName));
		layout.addView(message);

		Button confirm = new Button(owner);
		confirm.setText(R.string.mustpresent_confirm_btn);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener may be set after construction or not at all; the button does
				// nothing else, and it does not dismiss the dialog.
				if (onConfirmListener != null) {
					onConfirmListener.OnConfirmed();
				}
			}
		});
		layout.addView(confirm);
		setContentView(layout);
	}

	public void setOnConfirmListener(OnConfirmListener listener) {
		this.onConfirmListener = listener;
	}
}
