package jp.quatenex.linecamera.android.edit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The view of one stamp on the photo. Its image matrix places, scales and turns the stamp; the
 * brush and layer code tell stamp views from other children by this class.
 */
public class StampImageView extends ImageView {

    public StampImageView(Context context) {
        super(context);
    }

    public StampImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StampImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
