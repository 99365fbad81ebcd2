package jp.quatenex.linecamera.android.common.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.common.controller.SchemeDispatcher;

public class StartActivityDispatchService extends Service {
    private static final LogObject LOG = PushUtilities.LOG;

    public static final String PARAM_CLICK_END = "clickEnd";

    /** Called when the service is first created. */
    @Override
    public void onCreate() {
        super.onCreate();
        
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        dispatchStartActivity(intent);

        stopSelf();
        // The service stops after each dispatch, so the system is told not to recreate it if it is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        dispatchStartActivity(intent);
        stopSelf();
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        dispatchStartActivity(intent);
        stopSelf();
    }

    private void dispatchStartActivity(Intent intent) {
        String clickEnd = "";
        if (intent != null) {
            clickEnd = intent.getStringExtra(PARAM_CLICK_END);
            if (clickEnd == null) {
                clickEnd = "";
            }
        }
        if (AppConfig.isDebug()) {
            LOG.info("StartActivityDispatchService.dispatchStartActivity " + clickEnd);
        }
        SchemeDispatcher.getInstance().process(this, "linecamera://" + clickEnd, true);
    }
}
