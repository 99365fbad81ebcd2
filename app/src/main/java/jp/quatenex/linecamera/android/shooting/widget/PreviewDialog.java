package jp.quatenex.linecamera.android.shooting.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import jp.quatenex.common.android.utils.widget.RotatableImageView;
import jp.quatenex.linecamera.android.shooting.model.Orientation;

/**
 * Shows a just-taken picture for a moment, turned to the device orientation; a tap closes it.
 */
public class PreviewDialog extends Dialog {
    static final int SHOW_DURATION = 1500;

    private final RotatableImageView imageView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            if (isShowing()) {
                dismiss();
            }
        }
    };

    public PreviewDialog(Context context, Bitmap bitmap, Orientation orientation) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        imageView = new RotatableImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(imageView);
        setOrientation(orientation);
    }

    public void setOrientation(Orientation orientation) {
        imageView.setOrientation(orientation.degree, true);
    }

    /**
     * Shows the dialog and closes it after SHOW_DURATION.
     */
    public void showForAWhile() {
        show();
        handler.removeCallbacks(dismissTask);
        handler.postDelayed(dismissTask, SHOW_DURATION);
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(dismissTask);
        super.dismiss();
    }
}
