/*
 * Adapts the platform Application.ActivityLifecycleCallbacks to ActivityLifecycleCallbacksCompat,
 * so other code implements only the compat interface.
 */
package com.nhncorp.nelo2.android.errorreport;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ApplicationHelper {
    /**
     * Registers the callbacks with the application, passing each platform callback on.
     */
    public static void registerActivityLifecycleCallbacks(Application application, final ActivityLifecycleCallbacksCompat callbacks) {
        // Each of the seven platform callbacks forwards its arguments unchanged to the same-named
        // compat method. The wrapper is neither returned nor stored, so callers have no reference
        // with which to unregister it.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                callbacks.onActivityCreated(activity, savedInstanceState);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                callbacks.onActivityStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                callbacks.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                callbacks.onActivityPaused(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                callbacks.onActivityStopped(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                callbacks.onActivitySaveInstanceState(activity, outState);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                callbacks.onActivityDestroyed(activity);
            }
        });
    }
}
