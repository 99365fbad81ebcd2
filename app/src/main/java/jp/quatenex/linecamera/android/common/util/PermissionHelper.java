/*
 * Groups each feature's dangerous permissions under an Entry, checks them, and asks for the
 * missing ones from an activity or fragment. The result of a request arrives later in
 * onRequestPermissionsResult. There, a PermissionResultHandler built from the entry and
 * grantResults picks success, a trip to the system settings page, or failure. Checks stop at the
 * first permission not granted.
 */
package jp.quatenex.linecamera.android.common.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions: each Entry is a feature with the permissions it needs and its request code.
 */
public class PermissionHelper {

    /**
     * Request codes run from 101 to 109, one per entry, so the code in a permission result
     * identifies the entry that asked.
     */
    public enum Entry {
        CAMERA(101, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        VIDEO_RECORD(102, Manifest.permission.RECORD_AUDIO),
        EDIT(103, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        EDIT_SAVE(104, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        GALLERY(105, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        DRAW(106, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        PHONE_STATUS(107, Manifest.permission.READ_PHONE_STATE),
        CAMERA_GPS(108, Manifest.permission.ACCESS_FINE_LOCATION),
        EDIT_GPS(109, Manifest.permission.ACCESS_FINE_LOCATION);

        private final int requestCode;
        private final String[] permissions;

        Entry(int requestCode, String... permissions) {
            this.requestCode = requestCode;
            this.permissions = permissions;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public String[] getPermissions() {
            return permissions;
        }
    }

    /** Whether every permission of the entry is granted; asks for nothing. */
    public static boolean checkOnlyPermission(Context context, Entry entry) {
        // Example: CAMERA with camera granted but storage denied returns false on the second
        // permission.
        for (String permission : entry.permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks storage write access alone, apart from any Entry.
     */
    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** True when granted; otherwise requests the permissions (the answer comes to onRequestPermissionsResult). */
    public static boolean checkPermission(Entry entry, Activity activity) {
        if (checkOnlyPermission(activity, entry)) {
            return true;
        }
        // The request is asynchronous: false here only means the dialog was started, not that the
        // user refused.
        ActivityCompat.requestPermissions(activity, entry.permissions, entry.requestCode);
        return false;
    }

    public static boolean checkPermission(Entry entry, Fragment fragment) {
        if (checkOnlyPermission(fragment.getActivity(), entry)) {
            return true;
        }
        // Requested through the fragment so that its own onRequestPermissionsResult receives the
        // answer, while the check uses its host activity.
        fragment.requestPermissions(entry.permissions, entry.requestCode);
        return false;
    }

    /**
     * Runs one of three actions for a request's result: success when all are granted, setting when
     * a permission was denied for good (the app's system settings page is opened), failed otherwise.
     */
    public static class PermissionResultHandler {
        private final Activity activity;
        private final Entry entry;
        private final int[] grantResults;
        private Runnable successAction;
        private Runnable failedAction;
        private Runnable settingAction;

        /**
         * grantResults is the array from onRequestPermissionsResult, one result per requested
         * permission.
         */
        public PermissionResultHandler(Activity activity, Entry entry, int[] grantResults) {
            this.activity = activity;
            this.entry = entry;
            this.grantResults = grantResults;
        }

        public PermissionResultHandler successAction(Runnable action) {
            successAction = action;
            return this;
        }

        public PermissionResultHandler failedAction(Runnable action) {
            failedAction = action;
            return this;
        }

        public PermissionResultHandler settingAction(Runnable action) {
            settingAction = action;
            return this;
        }

        public void run() {
            run(false);
        }

        /** ableToGoToHome: a failure also returns to the app's start (the launcher entry). */
        public void run(boolean ableToGoToHome) {
            // The order matters: success wins, then the settings route, then failure. The settings
            // route runs neither failedAction nor the return home.
            if (isGranted()) {
                runIfSet(successAction);
                return;
            }
            // Only taken when a settingAction was given; without one, a permanent denial falls
            // through to the failure path.
            if (settingAction != null && isDeniedForGood()) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
                settingAction.run();
                return;
            }
            if (ableToGoToHome) {
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                if (intent != null) {
                    // CLEAR_TOP finishes activities above an existing launcher activity in the
                    // task, so the user lands back at the start screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
            }
            runIfSet(failedAction);
        }

        private boolean isGranted() {
            // An empty array, which the platform delivers when a request is interrupted, counts as
            // not granted rather than vacuously granted.
            if (grantResults == null || grantResults.length == 0) {
                return false;
            }
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }

        /**
         * A permission still not granted for which no rationale should be shown is taken as
         * refused with do not ask again; one such permission is enough.
         */
        private boolean isDeniedForGood() {
            for (String permission : entry.permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    return true;
                }
            }
            return false;
        }

        private static void runIfSet(Runnable action) {
            if (action != null) {
                action.run();
            }
        }
    }
}
