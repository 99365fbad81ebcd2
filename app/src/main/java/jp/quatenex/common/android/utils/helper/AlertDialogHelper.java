package jp.quatenex.common.android.utils.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;

/**
 * Shows and dismisses dialogs without failing when their activity is already finishing (a
 * dialog on a gone window throws).
 */
public class AlertDialogHelper {

    /**
     * A message with a negative and a positive button; the listener gets both, told apart by
     * which.
     */
    public static Dialog showAlertDialog(Context context, String message, int negativeTextId, int positiveTextId,
                                         DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener dismissListener) {
        return new CustomAlertDialog.Builder(context).contentText(message)
                .negativeText(negativeTextId).positiveText(positiveTextId)
                .negativeListener(listener).positiveListener(listener)
                .onDismissListener(dismissListener).show();
    }

    public static Dialog showAlertDialogWithConfirmBtn(Context context, String message) {
        return new CustomAlertDialog.Builder(context).contentText(message).positiveText(R.string.button_confirm).show();
    }

    public static void showDialogSafely(Dialog dialog) {
        try {
            dialog.show();
        } catch (Exception e) {
            // the window is gone
        }
    }

    public static void showDialogSafely(Dialog dialog, Activity activity) {
        if (dialog == null || activity == null || activity.isFinishing()) {
            return;
        }
        showDialogSafely(dialog);
    }

    public static void dismissDialogSafely(DialogInterface dialog) {
        if (dialog == null) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (Exception e) {
            // the window is gone
        }
    }

    public static void dismissDialogSafely(Dialog dialog, Activity activity) {
        if (dialog == null || !dialog.isShowing() || activity == null || activity.isFinishing()) {
            return;
        }
        dismissDialogSafely(dialog);
    }
}
