/*
 * Settings screen for how photos are saved: the storage location, the resolution of original and
 * decorated photos, and whether GPS info is kept for taken and edited photos. onCreate gets the
 * shared SavePreference and then initUI fills every row from it; onResume re-syncs the two GPS
 * toggles. A GPS tap goes through PermissionHelper first and toggles at once only if the check
 * passes; otherwise onRequestPermissionsResult runs the same toggle on success. The location and
 * resolution rows open a selection dialog whose chosen index is turned into an enum by ordinal,
 * stored, and shown. User actions also send NStat events tagged with the area codes below.
 */
package jp.quatenex.linecamera.android.settings.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.BaseActivity;
import jp.quatenex.linecamera.android.common.preference.SavePreference;
import jp.quatenex.linecamera.android.common.preference.SavePreference.PhotoType;
import jp.quatenex.linecamera.android.common.preference.SavePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.strategy.ResolutionType;
import jp.quatenex.linecamera.android.common.util.ExternalStorageChecker;
import jp.quatenex.linecamera.android.common.util.PermissionHelper;
import jp.quatenex.linecamera.android.common.util.PermissionHelper.Entry;
import jp.quatenex.linecamera.android.common.util.PermissionHelper.PermissionResultHandler;
import jp.quatenex.linecamera.android.common.util.StoragePathUtil;
import jp.quatenex.linecamera.android.settings.SettingsHelper;
import jp.quatenex.linecamera.android.share.helper.TitleHelper;

/**
 * 사진저장
 * 저장한의치
 * 해상도
 */
public class SettingsSavingActivity extends BaseActivity {
	
	/**
	 * Area codes for NStat events: AREA_CODE tags taps on this screen, AREA_CODE_EPR tags results
	 * of both resolution dialogs, and AREA_CODE_FLC tags the location dialog.
	 */
	private static final String AREA_CODE = "set_sve";
	private static final String AREA_CODE_EPR = "set_epr";
	private static final String AREA_CODE_FLC = "set_flc";
	private static final String AREA_CODE_TPR = "set_tpr";
	
	private TextView saveLocationView;
	private View saveLocationLayout;
	private TextView orgResolutionView;
	private TextView editedResolutionView;
	
	/**
	 * Assigned in onCreate before initUI, which reads it at once, and then used by every listener
	 * to read and write the saved values.
	 */
	private SavePreference preference;
	/**
	 * The GPS checkboxes are plain Views; their checked state is the View's selected flag, not a
	 * CompoundButton state.
	 */
	private View orgGPSInfoCheckBox;
	private View editedGPSInfoCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_save);
		
		// Must come before initUI, because initLocation and setResolutionText read from the
		// preference.
		preference = SavePreferenceAsyncImpl.instance();
		
		initUI();
	}
	
	private void initUI() {
		SkinStyleHelper.updateSettings(findViewById(R.id.setting_root));
		
		TitleHelper.setTitleBar(this, R.string.setting_save_header, -1, -1);
		saveLocationView = (TextView) findViewById(R.id.save_location_text);
		saveLocationLayout = findViewById(R.id.save_location_layout);
		SkinStyleHelper.updateSettingsWithTraversal(saveLocationLayout, StyleGuide.SIMPLE_SELECTED_ALPHA);
		
		orgResolutionView = (TextView) findViewById(R.id.save_org_resolution_text);
		editedResolutionView = (TextView)findViewById(R.id.save_edited_resolution_text);
		
		// May change the stored location as a side effect (see initLocation), so it runs before
		// anything else reads that value.
		initLocation();
		setResolutionText(PhotoType.ORIGINAL, preference.getPhotoResolution(PhotoType.ORIGINAL));
		setResolutionText(PhotoType.DECORATED, preference.getPhotoResolution(PhotoType.DECORATED));

		initCheckbox();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate each time the screen comes back, so the toggles match the stored
		// values even if they changed elsewhere; it relies on initCheckbox having set both views.
		orgGPSInfoCheckBox.setSelected(preference.isTakenPhotoGPSInfoSaving());
		editedGPSInfoCheckBox.setSelected(preference.isEditedPhotoGPSInfoSaving());
	}



	private void initCheckbox(){
		orgGPSInfoCheckBox = findViewById(R.id.taken_photo_gps_info_save_checkbox);
		editedGPSInfoCheckBox = findViewById(R.id.edited_photo_gps_info_save_checkbox);
		
		orgGPSInfoCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle happens here only when checkPermission returns true; otherwise the
				// same toggle is replayed from onRequestPermissionsResult on success.
				if(PermissionHelper.checkPermission(Entry.CAMERA_GPS, SettingsSavingActivity.this)){
					checkCameraGps();
				}
			}
		});
		editedGPSInfoCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(PermissionHelper.checkPermission(Entry.EDIT_GPS, SettingsSavingActivity.this)){
					checkEditGps();
				}
			}
		});

	}
	
	private void checkCameraGps(){
		// Flips the view first and then stores and reports the new state, so view, preference and
		// event agree: unselected becomes selected, true is saved, and "photolocationon" is sent.
		orgGPSInfoCheckBox.setSelected(!orgGPSInfoCheckBox.isSelected());
		preference.setTakePhotoGPSInfoSaving(orgGPSInfoCheckBox.isSelected());
		NStatHelper.sendEvent(AREA_CODE, orgGPSInfoCheckBox.isSelected() ? "photolocationon" : "photolocationoff");
	}

	private void checkEditGps(){
		// Same flip, store and report order as checkCameraGps, for the edited-photo setting and
		// its own event labels.
		editedGPSInfoCheckBox.setSelected(!editedGPSInfoCheckBox.isSelected());
		preference.setEditedPhotoGPSInfoSaving(editedGPSInfoCheckBox.isSelected());
		NStatHelper.sendEvent(AREA_CODE, editedGPSInfoCheckBox.isSelected() ? "editedphotolocationon" : "editedphotolocationoff" );
	}
	

	private void initLocation() {
		SavePreference.SaveLocationType type = preference.getSaveLocationType();
		boolean supportedExtStorage = StoragePathUtil.isExternalStorageAvailable();
		// Without external storage the stored choice is overwritten with Internal and the row is
		// marked selected; with it, the stored type is shown unchanged.
		if(!supportedExtStorage) {
			preference.setSaveLocationType(SavePreference.SaveLocationType.Internal);
			setSaveLocationText(SavePreference.SaveLocationType.Internal);
			saveLocationLayout.setSelected(true);
		} else {
			setSaveLocationText(type);
		}
	}

	private void setSaveLocationText(SavePreference.SaveLocationType type) {
		// Any type other than Internal shows the external-memory label.
		saveLocationView.setText(type == SavePreference.SaveLocationType.Internal ?
				R.string.setting_save_internal_memory : R.string.setting_save_external_memory);
	}
	public void onClickSaveFileLocation(View view) {
		NStatHelper.sendEvent(AREA_CODE, "location");
		// Blocked storage is checked before missing storage, so a blocked card gets the block
		// message even if it is also unavailable; the selection dialog opens only when neither
		// applies.
		if(ExternalStorageChecker.isExternalStorageBlocked()) {
			CustomAlertDialog.show(this, R.string.setting_save_block_external_memory, R.string.setting_save_cannot_find_confirm, null, null);
		} else if(!StoragePathUtil.isExternalStorageAvailable()) {
			CustomAlertDialog.show(this, R.string.setting_save_cannot_find_external_memory, R.string.setting_save_cannot_find_confirm, null, null);
		} else {
			// Labels are listed internal then external, and both the checked index and the chosen
			// index are enum ordinals, so the list lines up only while Internal is ordinal 0 and
			// the external type is ordinal 1.
			SettingsHelper.showSelectionDialog(this, R.string.setting_save_file_location_header, new int[]{R.string.setting_save_internal_memory, R.string.setting_save_external_memory},
					preference.getSaveLocationType().ordinal(), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							SavePreference.SaveLocationType type = SavePreference.SaveLocationType.values()[which];
							preference.setSaveLocationType(type);
							setSaveLocationText(type);
							// The dialog closes only after the value is stored and the text
							// updated, then the result event is sent.
							dialog.dismiss();
							NStatHelper.sendEvent(AREA_CODE_FLC, type == SavePreference.SaveLocationType.Internal ? "internal": "external");
						}
					}, AREA_CODE_FLC);
		}
	}
	
	/**
	 * Any PhotoType other than ORIGINAL writes to the edited-photo text view.
	 */
	private void setResolutionText(PhotoType photoType, ResolutionType resolutionType) {
		if (photoType == PhotoType.ORIGINAL) {
			orgResolutionView.setText(resolutionType.getResId());
		} else {
			editedResolutionView.setText(resolutionType.getResId());
		}
	}
	
	public void onClickOriginalPhotoResolution(View view) {
		NStatHelper.sendEvent(AREA_CODE, "photoresolution");
		// The dialog offers HIGH then MEDIUM and maps the tapped row back with
		// ResolutionType.values()[which], so tapping the second row gives values()[1]; this
		// matches only while HIGH and MEDIUM are the first two constants.
		SettingsHelper.showSelectionDialog(this, R.string.setting_save_photo_resolution_header,
				new int[]{ResolutionType.HIGH.getResId(), ResolutionType.MEDIUM.getResId()},
				preference.getPhotoResolution(PhotoType.ORIGINAL).ordinal(), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ResolutionType type = ResolutionType.values()[which];
						preference.setPhotoResolution(PhotoType.ORIGINAL, type);
						setResolutionText(PhotoType.ORIGINAL, type);
						dialog.dismiss();
						NStatHelper.sendEvent(AREA_CODE_EPR, type.getNstatName());
					}
				}, AREA_CODE_EPR);
	}
	

	public void onClickEditedPhotoResolution(View view) {
		// Same dialog as for originals but it reads and writes the DECORATED value; its result
		// event still uses AREA_CODE_EPR.
		NStatHelper.sendEvent(AREA_CODE, "editedphotoresolution");
		SettingsHelper.showSelectionDialog(this, R.string.setting_save_photo_resolution_header,
				new int[]{ResolutionType.HIGH.getResId(), ResolutionType.MEDIUM.getResId()},
				preference.getPhotoResolution(PhotoType.DECORATED).ordinal(), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ResolutionType type = ResolutionType.values()[which];
						preference.setPhotoResolution(PhotoType.DECORATED, type);
						setResolutionText(PhotoType.DECORATED, type);
						dialog.dismiss();
						NStatHelper.sendEvent(AREA_CODE_EPR, type.getNstatName());
					}
				}, AREA_CODE_EPR);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Sent after super.onBackPressed, so the event fires even though the activity is already
		// finishing.
		NStatHelper.sendEvent(AREA_CODE, "backbutton");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code tells which GPS toggle asked; the handler gets the grant results, and
		// its success action replays the toggle the click would have made.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == Entry.CAMERA_GPS.getRequestCode()){
			new PermissionResultHandler(this, Entry.CAMERA_GPS, grantResults)
					.successAction(new Runnable() {
						@Override
						public void run() {
							checkCameraGps();
						}
					}).run();
		}
		else if(requestCode == Entry.EDIT_GPS.getRequestCode()){
			new PermissionResultHandler(this, Entry.EDIT_GPS, grantResults)
					.successAction(new Runnable() {
						@Override
						public void run() {
							checkEditGps();
						}
					}).run();
		}
	}
}
