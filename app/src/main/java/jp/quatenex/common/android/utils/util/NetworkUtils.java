package jp.quatenex.common.android.utils.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import jp.quatenex.linecamera.android.R;

/**
 * Network state. setContext must run first.
 */
public class NetworkUtils {

    private static Context context;

    public static void setContext(Context context) {
        NetworkUtils.context = context.getApplicationContext();
    }

    public static boolean isNetworkAvaliable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @return true when the network is available; otherwise shows the network error toast and
     *         returns false
     */
    public static boolean showErrorToastIfNetworkNotAvailable() {
        if (isNetworkAvaliable()) {
            return true;
        }
        Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
        return false;
    }
}
