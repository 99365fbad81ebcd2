package jp.quatenex.linecamera.android.common.util;

import android.app.Activity;
import android.view.View;

/**
 * Dims the system bars of a full-screen activity.
 */
public class LowProfileModeUtil {
    public static void setup(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
}
