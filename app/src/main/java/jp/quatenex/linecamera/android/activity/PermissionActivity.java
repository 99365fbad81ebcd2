/*
 * Holds the app on a missing phone-status permission. The button runs the check, and a grant from
 * the system dialog comes back through onRequestPermissionsResult. Either path ends in onGranted,
 * which restarts the app through ProxyActivity and closes this screen.
 */
package jp.quatenex.linecamera.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.util.PermissionHelper;
import jp.quatenex.linecamera.android.common.util.TelephonyManagerHelper;

/**
 * Shown when a permission the app needs to run (phone status) is missing: asks for it and, once
 * granted, starts the app again. A plain Activity, so the base helper's check cannot send it here
 * again.
 */
public class PermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_activity);
        findViewById(R.id.permission_request_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continues at once only when the check returns true; otherwise the screen waits
                // for the permission result.
                if (PermissionHelper.checkPermission(PermissionHelper.Entry.PHONE_STATUS, PermissionActivity.this)) {
                    onGranted();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers to other request codes are ignored; the handler runs onGranted only on its
        // success path.
        if (requestCode == PermissionHelper.Entry.PHONE_STATUS.getRequestCode()) {
            new PermissionHelper.PermissionResultHandler(this, PermissionHelper.Entry.PHONE_STATUS, grantResults)
                    .successAction(new Runnable() {
                        @Override
                        public void run() {
                            onGranted();
                        }
                    })
                    .run();
        }
    }

    private void onGranted() {
        TelephonyManagerHelper.INSTANCE.unlock();
        Intent intent = new Intent(this, ProxyActivity.class);
        // CLEAR_TOP removes any activities above an existing ProxyActivity in the task, so the app
        // starts over instead of stacking on this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
