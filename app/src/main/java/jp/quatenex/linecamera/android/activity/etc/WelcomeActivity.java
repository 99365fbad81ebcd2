/*
 * Shows the welcome screen until its start button is pressed. Only that button records the welcome
 * as shown, so leaving by back does not.
 */
package jp.quatenex.linecamera.android.activity.etc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;

/**
 * The first-run welcome, shown over the entry screen until the user has gone through it once.
 */
public class WelcomeActivity extends Activity {

    public static void startActivity(Context context, int flagsForIntent) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        // A caller using a non-Activity context must pass FLAG_ACTIVITY_NEW_TASK here, as Android
        // requires for such starts.
        intent.addFlags(flagsForIntent);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        findViewById(R.id.welcome_start_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shown flag is stored before finish, so it is saved as this screen closes.
                AppPreferenceAsyncImpl.instance().setWelcomeShown(true);
                finish();
            }
        });
    }
}
