/*
 * Keeps the push state as one registration id in the private pushRegister file, where a stored id
 * means registered. register stores a random UUID only when no id is there, and unregister removes
 * it. Both are synchronized on the instance and return true on every path. Callers run them on
 * HandyExecutor, either to match the push switch or on user request. The user-request paths report
 * back on the main thread to the single listener last given, and release clears that listener.
 */
package jp.quatenex.linecamera.android.common.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.HandyExecutor;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.util.MainHandler;

/**
 * Push registration, following the push switch of the basic settings. Stand-in for the push
 * service's registration: the registration id is made here and kept in the app's preferences,
 * since no push service exists on this host. setContext must be called before first use.
 */
public class PushRegisterEx {
    private static final LogObject LOG = PushUtilities.LOG;

    static final String PREFERENCE_FILE_NAME = "pushRegister";
    static final String PREF_KEY_REGISTRATION_ID = "registrationId";

    public interface OnPushRegisterListerner {
        void onResult(boolean result);
    }

    static Context context;
    static PushRegisterEx instance;

    /**
     * Only one listener is kept. A second request made before the first reports replaces it, and
     * then both results go to the newer listener.
     */
    private OnPushRegisterListerner listener;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static synchronized PushRegisterEx instance() {
        if (instance == null) {
            instance = new PushRegisterEx();
        }
        return instance;
    }

    SharedPreferences pref() {
        return context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    public boolean isRegistered() {
        return pref().getString(PREF_KEY_REGISTRATION_ID, null) != null;
    }

    /** Brings the registration in line with the push switch, in the background. */
    public void registerAsyncIfNecessary() {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The push switch is read on the background thread and decides the direction.
                // Nothing happens when the stored state already matches it.
                boolean wanted = BasicPreferenceAsyncImpl.instance().getPushNotification();
                if (wanted && !isRegistered()) {
                    register();
                } else if (!wanted && isRegistered()) {
                    unregister();
                }
            }
        });
    }

    public void registerOnUserRequest(OnPushRegisterListerner listener) {
        this.listener = listener;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                notifyResult(register());
            }
        });
    }

    public void unregisterOnUserRequest(OnPushRegisterListerner listener) {
        this.listener = listener;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                notifyResult(unregister());
            }
        });
    }

    /** Drops the listener of a screen that goes away. */
    public void release() {
        listener = null;
    }

    synchronized boolean register() {
        if (!isRegistered()) {
            // A new UUID string becomes the id, and an existing id is kept, so repeated calls
            // leave it unchanged.
            pref().edit().putString(PREF_KEY_REGISTRATION_ID, UUID.randomUUID().toString()).commit();
            LOG.debug("push registered");
        }
        return true;
    }

    synchronized boolean unregister() {
        // Removing an absent key leaves the file unchanged, so unregister needs no isRegistered
        // check.
        pref().edit().remove(PREF_KEY_REGISTRATION_ID).commit();
        LOG.debug("push unregistered");
        return true;
    }

    private void notifyResult(final boolean result) {
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when this runnable runs on the main thread, not when the
                // work finished, so a release() in between suppresses the callback.
                OnPushRegisterListerner current = listener;
                if (current != null) {
                    current.onResult(result);
                }
            }
        });
    }
}
