/*
 * Debug logging helpers that write to Logcat under the DebugLog tag or a given tag, and do nothing
 * when DEBUG is false.
 */
package jp.quatenex.linecamera.android.shooting.record.video.encoder;

import android.util.Log;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;

public class DebugLog {
    private static boolean DEBUG = true;

    public static <T> void applyDebugLog(Observable<T> observable, String name) {
        // Subscribing starts a cold Observable, so this can trigger its work. Items are logged as
        // next_name and errors as error_name; completion is logged as the bare name.
        observable.subscribe(getDebugAction("next_" + name), getDebugAction("error_" + name), getDebugAction0(name));
    }

    public static Action0 getDebugAction0(final String name) {
        return new Action0() {
            @Override
            public void call() {
                if (DEBUG) {
                    Log.d(DebugLog.class.getSimpleName(), name);
                }
            }
        };
    }

    public static <T> Action1<T> getDebugAction(final String name) {
        return new Action1<T>() {
            @Override
            public void call(T t) {
                if (DEBUG) {
                    Log.d(DebugLog.class.getSimpleName(), name + " : " + t);
                }
            }
        };
    }

    public static void log(String msg) {
        if (DEBUG) {
            // Each message is prefixed with the wall-clock time in milliseconds, as in "12345 :
            // started".
            Log.d(DebugLog.class.getSimpleName(), System.currentTimeMillis() + " : " + msg);
        }
    }

    public static void log(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, System.currentTimeMillis() + " : " + msg);
        }
    }
}
