package jp.quatenex.common.android.utils.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.linecamera.android.R;

/**
 * The shared listener of failed image downloads: while enabled, a failure shows the network
 * error toast on the screen that enabled it.
 */
public class OnDownloadExceptionListenerImpl implements ImageDownloader.OnDownloadExceptionListener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean enabled;
    private volatile Context context;

    public void enableErrorToast(Context context) {
        enableErrorToast(true, context);
    }

    public void enableErrorToast(boolean enabled, Context context) {
        this.enabled = enabled;
        this.context = context;
    }

    /**
     * Turns the toast off and lets go of the screen.
     */
    public void clear() {
        enabled = false;
        context = null;
    }

    @Override
    public void onException(Exception e) {
        final Context target = context;
        if (!enabled || target == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(target, R.string.exception_network, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
