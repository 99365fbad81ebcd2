/*
 * Keeps preference caches current after a settings change. sendBroadcast sends the ordinal of the
 * changed SettingsType on two actions derived from the package base name. onReceive maps that
 * ordinal back to a constant whose refresh reloads the matching preference singleton. The ordinal
 * is the only data passed, so sender and receiver both depend on the declaration order of
 * SettingsType.
 */
package jp.quatenex.linecamera.android.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.EditPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.SavePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.TooltipPreferenceAsyncImpl;

public class SettingsChangedReceiver extends BroadcastReceiver {
    
    public static final LogObject LOG = new LogObject("njapp");
    
    static final String BROADCAST_MSG_FOR_CAMERA_PROCESS = ".settings.camera";
    static final String BROADCAST_MSG_FOR_DECO_SUB_PROCESS = ".settings.deco.sub";
    
    static final String SETTINGS_TYPE = "SetttingsType";
    
    /**
     * The ordinals are BASIC 0, SAVE 1, APP 2, CAMERA 3, DECO 4, TOOLTIP 5; they go out in
     * broadcasts, so reordering or inserting constants changes which preference a received number
     * refreshes.
     */
    public enum SettingsType {
        BASIC_PREFERENCE {
            @Override
            void refresh() {
                BasicPreferenceAsyncImpl basicPreference = BasicPreferenceAsyncImpl.instance();
                basicPreference.refresh();
            }}, 
        SAVE_PREFERENCE {
            @Override
            void refresh() {
                SavePreferenceAsyncImpl savePreference = SavePreferenceAsyncImpl.instance();
                savePreference.refresh();
            }
        }, APP_PREFERENCE {
            @Override
            void refresh() {
                AppPreferenceAsyncImpl appPreference = AppPreferenceAsyncImpl.instance();
                appPreference.refresh();
            }
        }, CAMERA_PREFERENCE {
            @Override
            void refresh() {
                CameraPreferenceAsyncImpl cameraPreference = CameraPreferenceAsyncImpl.instance();
                cameraPreference.refresh();
            }
        }, DECO_PREFERENCE {
            @Override
            void refresh() {
                EditPreferenceAsyncImpl decoPreference = EditPreferenceAsyncImpl.instance();
                decoPreference.refresh();
            }
        }, TOOLTIP_PREFERENCE {
            @Override
            void refresh() {
                TooltipPreferenceAsyncImpl tooltipPreference = TooltipPreferenceAsyncImpl.instance();
                tooltipPreference.refresh();
            }
        };
        
        /**
         * An ordinal with no matching constant, such as 9 or -1, falls back to CAMERA_PREFERENCE.
         */
        public static SettingsType getSettingsTypeFromOrdinal(int ordinal) {
            SettingsType settingsTypeRet = CAMERA_PREFERENCE;
            for (SettingsType settingsType : SettingsType.values()) {
                if (settingsType.ordinal() == ordinal) {
                    settingsTypeRet = settingsType;
                    break;
                }
            }
            return settingsTypeRet;
        }
        
        abstract void refresh();
    }
    
    /**
     * Filled once when the class loads, so a change in the package base name after that is not
     * seen.
     */
    static ArrayList<String> intentNames = new ArrayList<String>();
    
    static {
        intentNames.add(ConfigurableReceiverHelper.getPackageBaseName() + BROADCAST_MSG_FOR_CAMERA_PROCESS);
        intentNames.add(ConfigurableReceiverHelper.getPackageBaseName() + BROADCAST_MSG_FOR_DECO_SUB_PROCESS);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra reads as ordinal 0 and refreshes BASIC_PREFERENCE.
        SettingsType settingsType = SettingsType.getSettingsTypeFromOrdinal(intent.getIntExtra(SETTINGS_TYPE, 0));
        if (AppConfig.isDebug()) {
            LOG.info("=== SettingsChangedReceiver type : " + settingsType);
        }
        settingsType.refresh();
    }
    
    public static void sendBroadcast(Context context, SettingsType settingsType) {
        // A CAMERA_PREFERENCE change sends no broadcast at all; each other type goes out once on
        // each action in intentNames.
        boolean justCamera = settingsType.equals(SettingsType.CAMERA_PREFERENCE);
        if (!justCamera) {
            for (String intentName : intentNames) {
                Intent intent = new Intent(intentName);
                intent.putExtra(SETTINGS_TYPE, settingsType.ordinal());
                context.sendBroadcast(intent);
            }
        }
    }
}
