package jp.quatenex.linecamera.android.edit.stamp;

import android.content.Context;
import android.view.GestureDetector;

/**
 * The editor's gesture detector. Long presses are detected by EditGestureListener's own
 * LongPressChecker, so this detector leaves them out and a held finger can still scroll.
 */
public class CustomGestureDetector extends GestureDetector {

    public CustomGestureDetector(Context context, GestureDetector.OnGestureListener listener) {
        super(context, listener);
        setIsLongpressEnabled(false);
    }
}
