/*
 * Binds five editing switches to EditPreference (four stamp handle flags and the menu animation
 * flag). onCreate shows each stored flag as its view's selected state, and a tap flips that state
 * and stores it through set. get and set must keep the same id-to-flag branches, or a row would
 * show one flag and write another.
 */
package jp.quatenex.linecamera.android.settings.activity;

import android.os.Bundle;
import android.view.View;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.BaseActivity;
import jp.quatenex.linecamera.android.common.preference.EditPreference;
import jp.quatenex.linecamera.android.common.preference.EditPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.share.helper.TitleHelper;

/**
 * Editing settings: the stamp and text stamp handles and the menu animation, each switched on or
 * off by its row.
 */
public class SettingsEditingActivity extends BaseActivity implements View.OnClickListener {

    private EditPreference preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_editing);
        // Assigned before the loop, which reads it through get.
        preference = EditPreferenceAsyncImpl.instance();
        SkinStyleHelper.updateSettings(findViewById(R.id.setting_root));
        TitleHelper.setTitleBar(this, R.string.setting_editing_header, -1, -1);
        // Each id must be present in the settings_editing layout, or findViewById gives null and
        // the loop fails.
        int[] ids = {R.id.edit_left_stamp_handle_checkbox, R.id.edit_bottom_stamp_handle_checkbox,
                R.id.edit_left_text_stamp_handle_checkbox, R.id.edit_bottom_text_stamp_handle_checkbox,
                R.id.edit_gnb_animation_checkbox};
        for (int id : ids) {
            View checkbox = findViewById(id);
            checkbox.setSelected(get(id));
            checkbox.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Toggles first and then stores v.isSelected(), so a tap on an unselected row calls the
        // matching setter with true.
        v.setSelected(!v.isSelected());
        set(v.getId(), v.isSelected());
    }

    private boolean get(int id) {
        if (id == R.id.edit_left_stamp_handle_checkbox) return preference.getLeftStampHandleEnable();
        if (id == R.id.edit_bottom_stamp_handle_checkbox) return preference.getBottomStampHandleEnable();
        if (id == R.id.edit_left_text_stamp_handle_checkbox) return preference.getLeftTextStampHandleEnable();
        if (id == R.id.edit_bottom_text_stamp_handle_checkbox) return preference.getBottomTextStampHandleEnable();
        // Any id not matched above reads the menu animation flag, mirroring the last else in set.
        return preference.getGNBAnimationEnable();
    }

    private void set(int id, boolean on) {
        if (id == R.id.edit_left_stamp_handle_checkbox) preference.setLeftStampHandleEnable(on);
        else if (id == R.id.edit_bottom_stamp_handle_checkbox) preference.setBottomStampHandleEnable(on);
        else if (id == R.id.edit_left_text_stamp_handle_checkbox) preference.setLeftTextStampHandleEnable(on);
        else if (id == R.id.edit_bottom_text_stamp_handle_checkbox) preference.setBottomTextStampHandleEnable(on);
        else preference.setGNBAnimationEnable(on);
    }
}
