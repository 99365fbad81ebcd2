/*
 * Shows or hides the soft keyboard for a view through InputMethodManager.
 */
package jp.quatenex.common.android.utils.helper;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard.
 */
public class IMEHelper {

    public static void showIME(Context context, View view) {
        // Focus comes first, since showSoftInput acts on the view that holds focus.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideIME(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding goes by the view's window token rather than by focus, so any view in the same
        // window serves.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
