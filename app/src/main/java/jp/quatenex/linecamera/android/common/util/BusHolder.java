package jp.quatenex.linecamera.android.common.util;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import jp.quatenex.linecamera.android.common.otto.MainThreadBus;

/**
 * The app-wide buses: gBus delivers on the main thread, threadBus on the posting thread (GL thread).
 */
public class BusHolder {
    public static final Bus gBus = new MainThreadBus();
    public static final Bus threadBus = new Bus(ThreadEnforcer.ANY);
}
