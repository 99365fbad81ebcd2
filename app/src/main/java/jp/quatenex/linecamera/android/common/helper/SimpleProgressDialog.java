package jp.quatenex.linecamera.android.common.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A borderless dialog holding a spinning progress bar. A DialogPositionUpdatable given to it moves
 * the dialog (e.g. over its preview) before each showing.
 */
public class SimpleProgressDialog extends Dialog {

	/**
	 * A screen that places the progress dialog itself.
	 */
	public interface DialogPositionUpdatable {
		void update(Dialog dialog);
	}

	private final DialogPositionUpdatable positionUpdatable;

	public SimpleProgressDialog(Context context) {
		this(context, null);
	}

	public SimpleProgressDialog(Context context, DialogPositionUpdatable positionUpdatable) {
		super(context);
		this.positionUpdatable = positionUpdatable;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(context));
		if (getWindow() != null) {
			getWindow().setBackgroundDrawable(new ColorDrawable(0));
		}
	}

	/**
	 * Creates a non-cancelable progress dialog and shows it at once.
	 */
	public static SimpleProgressDialog show(Activity activity) {
		SimpleProgressDialog dialog = new SimpleProgressDialog(activity);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	@Override
	public void show() {
		if (positionUpdatable != null) {
			positionUpdatable.update(this);
		}
		super.show();
	}
}
