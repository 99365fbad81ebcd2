/*
 * Shows a centered, long-duration toast with a custom icon-and-text layout, reusing one Toast per
 * instance. The layout is inflated lazily on the first show or hide call. If inflation fails, a
 * plain text toast is used instead and the icon is skipped.
 */
package jp.quatenex.linecamera.android.common.helper;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.SkinController;

public class CustomToast {

    private Context context;
    protected static final LogObject LOG = new LogObject("njapp");

    private Toast toast;
    private TextView tv;
    private ImageView iv;
    private View rootView;

    public CustomToast(Context context) {
        this.context = context;
    }

    /**
     * Builds the toast only on the first call; later calls reuse the same Toast and views.
     */
    private void initOnce() {
        if (toast == null) {
            toast = new Toast(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            try {
                rootView = inflater.inflate(R.layout.custom_toast, null);
                tv = (TextView) rootView.findViewById(R.id.toast_text_view);
                iv = (ImageView) rootView.findViewById(R.id.toast_icon);

                toast.setView(rootView);
            } catch (Exception e) {
                LOG.warn(e);
                // In the fallback, tv and iv stay null, so show sets the text through
                // toast.setText and skips the icon.
                toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
            }

            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
        }
    }

    public void show(int resourceId, int imageResId) {
        show(context.getText(resourceId), imageResId);
    }

    public void show(int resourceId, int imageResId, String suffix) {
        // The resource text and the suffix are joined as a String.
        show(context.getText(resourceId) + suffix, imageResId);
    }

    public void show(CharSequence text, int imageResId) {
        initOnce();

        // The skin is synced before every show, so colours follow the current skin.
        SkinController.INSTANCE.sync(context); // change skin
        if (iv != null) {
            iv.setImageResource(imageResId);
        }
        if (tv != null) {
            tv.setText(text);
        } else {
            toast.setText(text);
        }

        toast.show();
    }

    public void hide() {
        // Initialises first, so cancel always acts on a real Toast even if show was never called.
        initOnce();
        toast.cancel();
    }
}
