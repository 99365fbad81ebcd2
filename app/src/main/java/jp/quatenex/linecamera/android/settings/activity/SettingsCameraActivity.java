/*
 * Binds nine camera switches to CameraPreference: onCreate reads each stored flag through get and
 * shows it as the view's selected state, and onClick flips that state and writes it back through
 * set. get and set map a view id to its flag with matching if chains, so a new row needs its id in
 * the ids array and a branch in both methods.
 */
package jp.quatenex.linecamera.android.settings.activity;

import android.os.Bundle;
import android.view.View;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.BaseActivity;
import jp.quatenex.linecamera.android.common.preference.CameraPreference;
import jp.quatenex.linecamera.android.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.share.helper.TitleHelper;

/**
 * Camera settings: each row switches one camera option on or off; the switch shows the stored
 * value and a tap stores the other one.
 */
public class SettingsCameraActivity extends BaseActivity implements View.OnClickListener {

    private CameraPreference preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_camera);
        // The preference has to be assigned before the loop below, because the loop reads it
        // through get.
        preference = CameraPreferenceAsyncImpl.instance();
        SkinStyleHelper.updateSettings(findViewById(R.id.setting_root));
        TitleHelper.setTitleBar(this, R.string.setting_camera_header, -1, -1);
        // Each id must exist in the settings_camera layout, otherwise findViewById returns null
        // and the loop fails on setSelected.
        int[] ids = {R.id.camera_mirror_checkbox, R.id.camera_direct_edit_checkbox, R.id.camera_focus_sound_checkbox,
                R.id.camera_grid_checkbox, R.id.camera_level_checkbox, R.id.camera_mute_checkbox,
                R.id.camera_preview_capture_checkbox, R.id.camera_zoom_checkbox, R.id.camera_exposure_checkbox};
        for (int id : ids) {
            View checkbox = findViewById(id);
            // The selected state, not a checked state, marks a row as on; onClick toggles and
            // reads this same flag.
            checkbox.setSelected(get(id));
            checkbox.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The view is flipped first and its new state is then stored, so the stored flag matches
        // what the row shows. For example, a selected grid row becomes unselected and
        // setGridOn(false) is called.
        v.setSelected(!v.isSelected());
        set(v.getId(), v.isSelected());
    }

    private boolean get(int id) {
        if (id == R.id.camera_mirror_checkbox) return preference.isMirrorMode();
        if (id == R.id.camera_direct_edit_checkbox) return preference.isDirectEdit();
        if (id == R.id.camera_focus_sound_checkbox) return preference.getFocusSoundOn();
        if (id == R.id.camera_grid_checkbox) return preference.isGridOn();
        if (id == R.id.camera_level_checkbox) return preference.isLevelOn();
        if (id == R.id.camera_mute_checkbox) return preference.isMuteOn();
        if (id == R.id.camera_preview_capture_checkbox) return preference.isPreviewCaptureOn();
        if (id == R.id.camera_zoom_checkbox) return preference.isZoomOn();
        // Fallback branch: the exposure row and any id not matched above both read isExposureOn,
        // just as set writes setExposureOn for them.
        return preference.isExposureOn();
    }

    private void set(int id, boolean on) {
        if (id == R.id.camera_mirror_checkbox) preference.setMirrorMode(on);
        else if (id == R.id.camera_direct_edit_checkbox) preference.setDirectEdit(on);
        else if (id == R.id.camera_focus_sound_checkbox) preference.setFocusSoundOn(on);
        else if (id == R.id.camera_grid_checkbox) preference.setGridOn(on);
        else if (id == R.id.camera_level_checkbox) preference.setLevelOn(on);
        else if (id == R.id.camera_mute_checkbox) preference.setMuteOn(on);
        else if (id == R.id.camera_preview_capture_checkbox) preference.setPreviewCaptureOn(on);
        else if (id == R.id.camera_zoom_checkbox) preference.setZoomOn(on);
        else preference.setExposureOn(on);
    }
}
