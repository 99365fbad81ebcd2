package jp.quatenex.linecamera.android;

import org.robolectric.util.ReflectionHelpers;

import jp.quatenex.linecamera.android.common.helper.AdmobPreloader;
import jp.quatenex.linecamera.android.common.helper.BaseActivityHelper;
import jp.quatenex.linecamera.android.common.util.BusHolder;

/**
 * CameraApplication as each test starts it. A device creates the application once per process; a test JVM
 * creates one per test, while the app-wide bus and the statics outlive them. So each test's application starts
 * as in a new process: the previous application and the ad preloaders it registered leave the bus, and the
 * first resume counts as the application's first again.
 */
public class TestCameraApplication extends CameraApplication {
    private static TestCameraApplication previous;

    @Override
    public void onCreate() {
        if (previous != null) {
            BusHolder.gBus.unregister(previous);
            for (AdmobPreloader type : AdmobPreloader.values()) {
                BusHolder.gBus.unregister(type);
            }
        }
        previous = this;
        ReflectionHelpers.setStaticField(BaseActivityHelper.class, "firstResumeOnApplication", true);
        super.onCreate();
    }
}
