/*
 * Shows a push-notification toggle and a tooltip-reset button. Tapping the toggle flips its
 * selected state, saves it to the basic preference, then registers or unregisters through the
 * shared PushRegisterEx instance according to the saved value. That instance is released when the
 * activity is destroyed. Pressing back sends a stats event before the default back handling runs.
 */
package jp.quatenex.linecamera.android.settings.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.BaseActivity;
import jp.quatenex.linecamera.android.common.preference.BasicPreference;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.TooltipPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.push.PushRegisterEx;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.share.helper.TitleHelper;

public class SettingsBasicActivity extends BaseActivity {
    private BasicPreference preference;
    private View pushNotificationCheckbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_basic);
        // Must be assigned before initUI, because initUI and the toggle's click listener both read
        // it.
        preference = BasicPreferenceAsyncImpl.instance();
        initUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the same PushRegisterEx instance that handlePushSetting uses for register and
        // unregister requests.
        PushRegisterEx.instance().release();
    }

    private void initUI() {

        SkinStyleHelper.updateSettings(findViewById(R.id.setting_root));

        TitleHelper.setTitleBar(this, R.string.setting_basic_header, -1, -1);

        pushNotificationCheckbox = findViewById(R.id.push_notification_checkbox);
        // The view's selected state serves as the checkbox value, starting from the stored
        // preference.
        pushNotificationCheckbox.setSelected(preference.getPushNotification());
        pushNotificationCheckbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the state before saving it, so handlePushSetting sees the new value. For
                // example, stored true, tap, false is saved, then unregister runs.
                v.setSelected(!v.isSelected());
                preference.setPushNotification(v.isSelected());
                handlePushSetting();
            }
        });
    }

    private void handlePushSetting() {
        // Chooses the action from the preference the click handler just wrote, not from the view.
        boolean isRegisterRequest = preference.getPushNotification();
        PushRegisterEx pushReg = PushRegisterEx.instance();
        if (isRegisterRequest) {
            pushReg.registerOnUserRequest(new PushRegisterEx.OnPushRegisterListerner() {
                @Override
                public void onResult(boolean result) {
                }
            });
        } else {
            pushReg.unregisterOnUserRequest(new PushRegisterEx.OnPushRegisterListerner() {
                @Override
                public void onResult(boolean result) {
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Sent before super.onBackPressed so the event goes out while the activity is still
        // running.
        NStatHelper.sendEvent("set_gne", "generalsetting");
        super.onBackPressed();
    }

    /*
     * Event handlers 
     */
    public void onClickResetTooltipBtn(View v) {

        // Public with a single View parameter, the signature that layout onClick handlers use. The
        // final null argument is passed alongside the listener.
        CustomAlertDialog.show(this, R.string.linecam_reset_tooltip_alert,
                R.string.alert_linecam_reset_tooltip_alert_positive,
                R.string.alert_common_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button triggers the reset. Cancel does nothing.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            TooltipPreferenceAsyncImpl.instance().reset();
                        }
                    }
                },
                null);


    }
}
