/*
 * Provides a debug screen that reads app config and server type into text views and selectable
 * checkbox views. Most handlers change a config value and then either schedule a process exit
 * through shutdown, or wipe app data through shutdownAndClear. The two selection dialogs build
 * labels from an enum's values() and map the tapped index back through the same array. Other
 * handlers fake an install-referrer broadcast, call a promotion reset API on a background task,
 * lower the stored version code, or open a test activity.
 */
package jp.quatenex.linecamera.android.settings.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.util.DeviceUtils;
import jp.quatenex.linecamera.android.CameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.BaseActivity;
import jp.quatenex.linecamera.android.common.helper.AdmobHelper;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.NewMarkHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.HandyPreference;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.common.util.MainHandler;
import jp.quatenex.linecamera.android.resource.api.StampPromotionResetApi;
import jp.quatenex.linecamera.android.resource.helper.ServerType;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.settings.SettingsHelper;
import jp.quatenex.linecamera.android.test.GTMTestActivity;

public class SettingsDebugActivity  extends BaseActivity {

    /**
     * These views are cached in initUI and reused by the click handlers, which read and flip their
     * selected state.
     */
    private TextView currentServerText;
    private TextView adConfigText;
    private View faceCheckbox;
    private View faceSwOnlyCheckBox;
    private View faceEnabledCheckbox;
    private View showDebugCheckbox;
    private View emulateSimCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_debug);
        initUI();
    }

    private void initUI() {

        SkinStyleHelper.updateSettings(findViewById(R.id.setting_root));

        currentServerText = (TextView) findViewById(R.id.server_settings);
        adConfigText = (TextView) findViewById(R.id.ad_config_settings);
        faceCheckbox = findViewById(R.id.face_debug);
        faceSwOnlyCheckBox = findViewById(R.id.face_sw_only);
        faceEnabledCheckbox = findViewById(R.id.face_enabled);
        showDebugCheckbox = findViewById(R.id.show_debug);
        emulateSimCheckBox = findViewById(R.id.emulate_sim);


        // Shows the enum's toString, the same label text the selection dialog lists.
        currentServerText.setText(ServerTypeHelper.getServerType().toString());
        adConfigText.setText(CameraApplication.getAppConfig().getAdConfig().toString());

        faceCheckbox.setSelected(CameraApplication.getAppConfig().getFaceDebug());
        faceSwOnlyCheckBox.setSelected(CameraApplication.getAppConfig().getFaceSwOnly());
        faceEnabledCheckbox.setSelected(CameraApplication.getAppConfig().getFaceEnabled());
        showDebugCheckbox.setSelected(CameraApplication.getAppConfig().getShowDebug());
        emulateSimCheckBox.setSelected(CameraApplication.getAppConfig().getEmulateSimCountry());
    }


    public void onClickClearAll(View v) {
        shutdownAndClear();
    }

    public void onClickTestGACampaign(View v) {

        // Builds six digits from the local time, so 14:05:09 gives "140509", making source
        // "s140509" and medium "m140509", unique per second.
        DateFormat df = new SimpleDateFormat("HHmmss");

        String timestamp = df.format(GregorianCalendar.getInstance().getTimeInMillis());
        String source = "s"+timestamp;
        String medium = "m"+timestamp;

        String utm_query = "utm_source="+source+"&utm_medium="+ medium +"&utm_campaign=summer";

        // Sends a broadcast with the Play Store install-referrer action and a "referrer" extra, so
        // receivers registered for that action get a referrer such as
        // "utm_source=s140509&utm_medium=m140509&utm_campaign=summer".
        Intent broadcastRefrerrer = new Intent("com.android.vending.INSTALL_REFERRER");
        broadcastRefrerrer.putExtra("referrer", utm_query);
        sendBroadcast(broadcastRefrerrer);
        CustomToastHelper.showInfo(this, utm_query);
    }

    public void onClickAdConfig(View v) {

        AdmobHelper.AdConfig currentConfig = CameraApplication.getAppConfig().getAdConfig();
        // Labels line up with values(), so label i is the constant whose ordinal is i. The current
        // ordinal preselects a row. With ordinal 2 the third row starts checked, and tapping row
        // which yields values()[which].
        CharSequence[] types = new CharSequence[AdmobHelper.AdConfig.values().length];

        for (int i = 0; i < types.length; i++) {
            types[i] = AdmobHelper.AdConfig.values()[i].toString();
        }

        SettingsHelper.showSelectionDialog(this, "Change Server",
                types, currentConfig.ordinal(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AdmobHelper.AdConfig type = AdmobHelper.AdConfig.values()[which];

                        adConfigText.setText(type.toString());
                        // Persisted before the dialog closes and before the exit scheduled by
                        // shutdown fires.
                        CameraApplication.getAppConfig().putAdConfig(type);
                        dialog.dismiss();
                        shutdown();
                    }
                });

    }

    public void onClickServer(View v) {

        ServerType current = ServerTypeHelper.getServerType();
        CharSequence[] types = new CharSequence[ServerType.values().length];

        for (int i = 0; i < types.length; i++) {
            types[i] = ServerType.values()[i].toString();
        }

        SettingsHelper.showSelectionDialog(this, "Change Server",
                types, current.ordinal(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ServerType type = ServerType.values()[which];

                        currentServerText.setText(type.toString());
                        // Updates both the in-memory server type and the persisted config, then
                        // clears all app data through shutdownAndClear.
                        ServerTypeHelper.setServerType(type);
                        CameraApplication.getAppConfig().putApiServerType(type);

                        dialog.dismiss();
                        shutdownAndClear();
                    }
                });
    }

    public void onClickResetPromotion(View v) {

        // Runs the reset request inside the async command, started with executeOnMultiThreaded
        // instead of on the calling thread.
        SimpleProgressAsyncTask asyncTask = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                StampPromotionResetApi resetApi = new StampPromotionResetApi();
                resetApi.reset();
                return false;
            }

            @Override
            public void onResult(boolean result, Exception e) {

            }
        });
        asyncTask.executeOnMultiThreaded();

    }

    /**
     * Declares NameNotFoundException from looking up its own package. Stores one below the current
     * code, so versionCode 120 stores 119, then resets new marks and schedules an exit.
     */
    public void onClickDowngradeVersionBtn(View v) throws PackageManager.NameNotFoundException {
        PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        int currVerCode = pi.versionCode;
        BasicPreferenceAsyncImpl.instance().setLatestVersionCode(currVerCode - 1);
        NewMarkHelper.instance().reset();
        shutdown();
    }

    public void onClickFaceDebug(View v) {
        // The same toggle pattern repeats in the handlers below: invert the selection, show it,
        // persist it to app config, then schedule an exit.
        boolean checked = !faceCheckbox.isSelected();
        faceCheckbox.setSelected(checked);
        CameraApplication.getAppConfig().putFaceDebug(checked);
        shutdown();
    }

    public void onClickFaceSwOnly(View v) {
        boolean checked = !faceSwOnlyCheckBox.isSelected();
        faceSwOnlyCheckBox.setSelected(checked);
        CameraApplication.getAppConfig().putFaceSwOnly(checked);
        shutdown();
    }

    public void onClickFaceEnabled(View v) {
        boolean checked = !faceEnabledCheckbox.isSelected();
        faceEnabledCheckbox.setSelected(checked);
        CameraApplication.getAppConfig().putFaceEnabled(checked);
        shutdown();
    }

    public void onClickShowDebug(View v) {
        boolean checked = !showDebugCheckbox.isSelected();
        showDebugCheckbox.setSelected(checked);
        CameraApplication.getAppConfig().putShowDebug(checked);
        shutdown();
    }

    public void onClickEmulateSim(View v) {
        boolean checked = !emulateSimCheckBox.isSelected();
        emulateSimCheckBox.setSelected(checked);
        CameraApplication.getAppConfig().putEmulateSim(checked);
        shutdown();
    }

    public void onClickResetFilterFavorite(View v) {
        Toast.makeText(this, "Reset Filter Favorite", Toast.LENGTH_LONG).show();
        // Writes a null "favorite" into the private "cameraIdHolder" preferences and clears the
        // filter-intro-shown flag before scheduling an exit.
        new HandyPreference(this, "cameraIdHolder", MODE_PRIVATE).putString("favorite", null);
        AppPreferenceAsyncImpl.instance().setFilterIntroShown(false);
        shutdown();
    }

    public void onClickGTMTest(View v) {
        Intent intent = new Intent(this, GTMTestActivity.class);
        startActivity(intent);
    }

    private void shutdown() {
        Toast.makeText(this, "app will be shut down", Toast.LENGTH_LONG).show();
        // Posts the exit with a 1000 ms delay on MainHandler, giving the toast a chance to appear.
        // System.exit(0) then ends the whole process.
        MainHandler.handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                System.exit(0);
            }
        }, 1000);
    }


    private void shutdownAndClear() {
        Toast.makeText(this, "All app data cleared", Toast.LENGTH_LONG).show();
        // runOnUiThread runs the block at once when called on the UI thread, otherwise it posts it
        // there. Data is cleared through DeviceUtils after the toast is requested.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DeviceUtils.clearAllAppData();
            }
        });
    }
}
