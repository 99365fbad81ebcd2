/*
 * Builds and shows single-choice dialogs, either from string resource ids or from ready-made
 * labels. Each returns the dialog already shown, so the caller can dismiss it from the click
 * listener.
 */
package jp.quatenex.linecamera.android.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.quatenex.common.android.utils.nstat.NStatHelper;

/**
 * The settings screens' single-choice dialog: the checked row is the current value; a pick calls
 * the listener (which dismisses the dialog), backing out logs "cancel" under the screen's area code.
 */
public class SettingsHelper {

    public static AlertDialog showSelectionDialog(Activity activity, int titleResId, int[] itemResIds, int checkedItem,
                                                  DialogInterface.OnClickListener listener, final String areaCode) {
        CharSequence[] items = new CharSequence[itemResIds.length];
        for (int i = 0; i < itemResIds.length; i++) {
            // A resource id of 0 gives a blank row instead of a lookup, so every row keeps its
            // position and its index in the click callback.
            items[i] = itemResIds[i] == 0 ? "" : activity.getString(itemResIds[i]);
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(titleResId)
                .setSingleChoiceItems(items, checkedItem, listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A null area code skips logging; this runs when the dialog is cancelled
                        // by back or an outside touch, not when a row is picked.
                        if (areaCode != null) {
                            NStatHelper.sendEvent(areaCode, "cancel");
                        }
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Takes the labels directly and logs nothing when the dialog is cancelled.
     */
    public static AlertDialog showSelectionDialog(Activity activity, String title, CharSequence[] items, int checkedItem,
                                                  DialogInterface.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(items, checkedItem, listener)
                .create();
        dialog.show();
        return dialog;
    }
}
