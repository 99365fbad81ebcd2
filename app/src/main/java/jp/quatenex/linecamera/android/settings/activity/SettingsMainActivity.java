/*
 * Builds the settings menu screen. Each row's click sends an analytics event and then opens a
 * sub-screen, dialog, browser page or store page. On each resume the screen shows the installed
 * version name and asks the notice service for board and app info. The asynchronous callback then
 * toggles the news and new-version badges and stores the server app info, which the version
 * dialogs read later. Until that callback has delivered app info, tapping the version row shows
 * the failure dialog. A language change stores the locale, reconfigures notices and reopens this
 * screen so the new locale is read.
 */
package jp.quatenex.linecamera.android.settings.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;
import jp.quatenex.common.android.notice.util.LanguageUtil;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.DeviceUtils;
import jp.quatenex.common.android.utils.util.LANHelper;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.BaseActivity;
import jp.quatenex.linecamera.android.activity.CustomWebviewActivity;
import jp.quatenex.linecamera.android.common.controller.ShopLoadCtrl;
import jp.quatenex.linecamera.android.common.helper.NewMarkHelper;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.common.model.SettingTypeForNewmark;
import jp.quatenex.linecamera.android.common.preference.BasicPreference;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.LocaleType;
import jp.quatenex.linecamera.android.common.push.PushRegisterEx;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.gallery.widget.AutoFitTextView;
import jp.quatenex.linecamera.android.settings.SettingsHelper;
import jp.quatenex.linecamera.android.share.helper.TitleHelper;
import jp.quatenex.linecamera.android.share.util.IntentStarter;

public class SettingsMainActivity extends BaseActivity {
	public static final LogObject LOG = new LogObject("njapp-setting");

	private TextView versionInfoView;
	private ImageView newVersionImage;
	private ImageView newNewsImage;
	private AutoFitTextView languageLabel;
	private TextView launchTypeTv;

	/**
	 * Server app info from the last successful notice callback. It stays null until then and is
	 * read by needUpdate and both version dialogs.
	 */
	private AppInfoData appInfoData = null;

	private BasicPreference preference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_main);
		// Must be assigned before initUI, which reads the stored locale and start-page flag from
		// it.
		preference = BasicPreferenceAsyncImpl.instance();
		initUI();
	}

	private void initUI() {
		SkinStyleHelper.updateSettings(findViewById(R.id.setting_root));
		TitleHelper.setTitleBar(this, R.string.linecam_share_setting, -1, -1);

		languageLabel = (AutoFitTextView) findViewById(R.id.language_label);
		// Shows the label resource of the stored locale, so a restarted instance picks up a newly
		// chosen language.
		languageLabel.setText(preference.getLocale().resId);

		versionInfoView = (TextView) findViewById(R.id.setting_version_info);
		newVersionImage = (ImageView) findViewById(R.id.setting_version_new);
		newNewsImage = (ImageView) findViewById(R.id.setting_news_new);

		launchTypeTv = (TextView) findViewById(R.id.launch_type_tv);

		update();
		// Hides the commercial-law row unless the configuration locale is the Japanese entry of
		// LocaleType.
		showSpecifiedCommercialLawIfNeeded();

		if (AppConfig.isDebug()) {
			findViewById(R.id.debug_layout).setVisibility(View.VISIBLE);
		}
	}

	public void onClickDebug(View v) {
		startActivity(new Intent(this, SettingsDebugActivity.class));
	}

	public void onHomeThemeClick(View v) {
		NStatHelper.sendEvent("mst_mnu", "homesetting");

		startActivity(new Intent(this, SettingsSkinAndHomeActivity.class));
	}

	/**
	 * Reflects the stored start-page flag: true shows the menu label and false the camera label.
	 * It runs again after the start-page dialog changes the flag.
	 */
	private void update() {
		launchTypeTv.setText(preference.getUseHomeFlag() ? R.string.setting_home_launch_type_menu
				: R.string.setting_home_launch_type_camera);
	}

	private void showSpecifiedCommercialLawIfNeeded() {
		if (getResources().getConfiguration().locale != LocaleType.JAPANESE.locale) {
			findViewById(R.id.linecam_share_specified_commercial_law).setVisibility(View.GONE);
		}
	}

	//LifeCycle ------------------------------
	@Override
	protected void onResume() {
		super.onResume();
		String currentAppVersionName = DeviceUtils.getAppVersionName();
		versionInfoView.setText(currentAppVersionName);

		// Requests notices on every resume so the badges and appInfoData track the server. The
		// result arrives later in lineNoticeCallback.
		LANHelper.getNotice(true, lineNoticeCallback);
		initNewMark();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void onBasicSettingClick(View v) {
		NStatHelper.sendEvent("mst_mnu", "generalsetting");

		IntentStarter.startBasicSettingsActivity(this);
	}

	public void onHomeSettingClick(View v) {
		NStatHelper.sendEvent("mst_mnu", "startpage");

		// Dialog index 0 is camera and 1 is menu. The checked index is derived from the flag, and
		// the chosen index is turned back into it with which == 1.
		final int[] items = { R.string.setting_home_launch_type_camera,
				R.string.setting_home_launch_type_menu };
		SettingsHelper.showSelectionDialog(this, R.string.setting_home_select_home, items,
				preference.getUseHomeFlag() ? 1 : 0, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						NStatHelper.sendEvent("set_stp", which == 1 ? "home" : "camera");
						preference.setUseHomeFlag(which == 1);
						update();
						dialog.dismiss();
					}
				}, null);
	}

	public void onClickSelectLanguage(View v) {
		NStatHelper.sendEvent("set_gne", "language");

		final ArrayList<LocaleType> typeList = new ArrayList<LocaleType>();

		final LocaleType current = preference.getLocale();
		final LocaleType defaultLocale = preference.getDefaultLocale();

		// The default locale goes first, then the other enum values in declaration order. For
		// example, with values [A, B, C] and default B, the list is [B, A, C].
		typeList.add(defaultLocale);

		for (LocaleType locale : LocaleType.values()){
			if (locale != defaultLocale) {
				typeList.add(locale);
			}
		}

		// The array is sized from the enum count and filled in typeList order, so dialog index i
		// names typeList.get(i), which the click handler relies on.
		final int[] items = new int[LocaleType.values().length];
		for (int i = 0; i < typeList.size(); i++) {
			items[i] = typeList.get(i).resId;
		}

		SettingsHelper.showSelectionDialog(this, R.string.setting_basic_language_header, items,
				typeList.indexOf(current), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						handleLanguageChanged(dialog, typeList.get(which));
					}
				}, null);
	}

	private void handleLanguageChanged(DialogInterface dialog, LocaleType localeType) {
		NStatHelper.sendEvent("set_lan", localeType.nClickCode);

		// Refreshes push registration and shop data, then dismisses the dialog before the locale
		// is stored and the screen restarts.
		PushRegisterEx.instance().registerAsyncIfNecessary(); // 푸시 등록
		ShopLoadCtrl.instance().refresh();
		dialog.dismiss();

		onChangeLanguage(localeType);
	}

	public void onChangeLanguage(LocaleType localeType) {
		preference.setLocale(localeType);
		// Passes the new locale's language code to the notice library so later notice requests use
		// it.
		String language = LanguageUtil.getLanguageCode(localeType.locale);
		LineNoticeConfig.setLanguage(language);
		restart();
	}

	/**
	 * Finishes this instance and starts a new one, so initUI runs again and reads the newly stored
	 * locale.
	 */
	private void restart() {
		finish();
		Intent myIntent = new Intent(this, SettingsMainActivity.class);
		startActivity(myIntent);
	}

	public void onSkinThemeClick(View v) {
		IntentStarter.startSkinThemeSettingsActivity(this);
	}

	public void onCameraSettingClick(View v) {
		NStatHelper.sendEvent("mst_mnu", "takeaphotosetting");

		IntentStarter.startCameraSettingsActivity(this);
	}

	public void onDecoSettingClick(View v) {
		IntentStarter.startDecoSettingsActivity(this);
	}

	public void onSaveSettingClick(View v) {
		NStatHelper.sendEvent("mst_mnu", "savesetting");

		IntentStarter.startSaveSettingsActivity(this);
	}

	public void onRatingClick(View v) {
		NStatHelper.sendEvent("mst_mnu", "rateitnow");

		IntentStarter.startMarketDetailActivity(this, getPackageName());
	}

	public void onB612IntroClick(View v) {
		// Launches the other app when the package manager has a launch intent for it; otherwise
		// opens its store detail page.
		Intent b612Intent = getPackageManager().getLaunchIntentForPackage("com.linecorp.b612.android");
		if(b612Intent == null) {
			IntentStarter.startMarketDetailActivity(
				getApplicationContext(),
				"com.linecorp.b612.android");
		} else {
			startActivity(b612Intent);
		}
	}

	public void onNoticeClick(View v) {
		NStatHelper.sendEvent("mst_mnu", "notices");

		// 공지사항
		LANHelper.showBoard("notice");
	}

	public void onHelpClick(View v) {
		LANHelper.showBoard("help");
	}

	public void onBlogClick(View v) {
		String url = getResources().getString(R.string.settings_blog_link);
		CustomWebviewActivity.loadUrl(this, url);
	}

	public void onClickSerialNumber(View v) {
		IntentStarter.startSerialNumberActivity(this);
	}

	public void onClickSpecialThanks(View v) {
		NStatHelper.sendEvent("mst_mnu", "specialthanks");

		IntentStarter.startSpeicalThanksActivity(this);
	}

	public void onClickOpenSourceLicense(View v) {
		NStatHelper.sendEvent("mst_mnu", "opensourcelicense");

		IntentStarter.startOpenSourceLicenseActivity(this);
	}

	public void onClickVersion(View v) {
		NStatHelper.sendEvent("mst_mnu", "versioninfo");

		// appInfoData is null until a notice callback succeeds, so an early tap or a failed fetch
		// shows the failure dialog.
		if (appInfoData == null) {
			showVersionFailDialog();
		} else {
			// needUpdate can throw on a non-numeric server versionCode; any exception here falls
			// back to the failure dialog.
			try {
				if (true == needUpdate()) {
					showVersionUpdateDialog();
				} else {
					showVersionNormalDialog();
				}
			} catch (Exception e) {
				LOG.warn(e);
				showVersionFailDialog();
			}
		}
	}

	public void onTermsOfServiceClick(View v) {
		NStatHelper.sendEvent("mst_mnu", "termsofuse");

		IntentStarter.startBorwserWithUrl(this,
				getString(R.string.linecam_share_terms_of_use_url));
	}

	public void onPrivacyPolicyClick(View v) {
		NStatHelper.sendEvent("mst_mnu", "privacypolicy");

		IntentStarter.startBorwserWithUrl(this,
				getString(R.string.linecam_share_privacy_policy_url));
	}

	public void onSpecifiedCommercialLawClick(View v) {
		IntentStarter.startBorwserWithUrl(this,
				"http://terms.example/common_ebizrule/?lang=ja");
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives RESULT_CANCELED with reentryImageDeco set to true.
		Intent intent = new Intent();
		intent.putExtra("reentryImageDeco", true);
		setResult(RESULT_CANCELED, intent);

		NStatHelper.sendEvent("mst_mnu", "backbutton");
		super.onBackPressed();
	}

	// ///////////////////////////////////////
	// For LineNotice
	// ///////////////////////////////////////

	private void showVersionUpdateDialog() {
		if (appInfoData != null) {
			String msg = String.format(
					getString(R.string.linecam_version_check_popup_update_message),
					appInfoData.version);

			CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
			builder.contentText(msg)
					.positiveText(R.string.linecam_version_check_popup_update_btn_update)
					.positiveListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Any exception while parsing or launching the market link is caught
							// and ignored, so the tap then does nothing beyond closing the dialog.
							try {
								// marketAppLink
								Uri uri = Uri.parse(appInfoData.marketAppLink);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);

								// Among the activities that can open the market link, the store
								// package named below is preferred. When it is present, the intent
								// is pinned to it; otherwise the system picks a handler.
								List<ResolveInfo> list = getPackageManager()
										.queryIntentActivities(intent, 0);
								final int size = list.size();
								for (int i = 0; i < size; i++) {
									ResolveInfo info = list.get(i);
									if (info.activityInfo.packageName == null) {
										continue;
									}
									if (info.activityInfo.packageName
											.equalsIgnoreCase("com.android.vending")) {
										intent.setPackage("com.android.vending");
										break;
									}
								}

								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							} catch (Exception ignore) {
							}
						}
					})
					.negativeText(R.string.linecam_version_check_popup_update_btn_later).show();
		}
	}

	private void showVersionNormalDialog() {
		if (appInfoData != null) {
			String msg = String.format(
					getString(R.string.linecam_version_check_popup_check_message),
					appInfoData.version);

			new CustomAlertDialog.Builder(this)
					.contentText(msg)
					.positiveText(R.string.linecam_ok).show();
		}
	}

	private void showVersionFailDialog() {
		CustomAlertDialog.show(this, R.string.linecam_version_check_popup_failed,
				R.string.linecam_ok, null, null);
	}

	// ///////////////////////////////////////
	// NEWmark
	// ///////////////////////////////////////

	private LineNoticeCallback<UnifiedNotices> lineNoticeCallback = new LineNoticeCallback<UnifiedNotices>() {
		@Override
		public void onResult(boolean success, NoticeCallbackResult<UnifiedNotices> result) {
			// When success is false nothing changes, so the badges keep their visibility and
			// appInfoData keeps its previous value.
			if (success) {
				UnifiedNotices data = result.getData();

				if (data.newCountResult) {
					BoardNewCount boardNewCount = data.newCount;
					int newCount = boardNewCount.getNewCount();
					// The news badge shows only for a positive new-post count; zero or a negative
					// count hides it.
					if (newCount > 0) {
						newNewsImage.setVisibility(View.VISIBLE);
					} else {
						newNewsImage.setVisibility(View.GONE);
					}
				} else {
					LOG.warn("LineNoticeCallback-newCountResult is false");
				}

				if (data.appInfoResult) {
					// The field is stored before needUpdate runs, because needUpdate reads it. A
					// non-numeric versionCode throws NumberFormatException, which is logged,
					// leaving the badge unchanged while appInfoData stays set.
					appInfoData = data.appInfo;
					try {
						newVersionImage.setVisibility(needUpdate() ? View.VISIBLE : View.GONE);
					} catch (NumberFormatException e) {
						LOG.warn(e);
					}
				} else {
					LOG.warn("LineNoticeCallback-appInfoResult is false");
				}
			}
		}
	};

	private void initNewMark() {
		View shareEnableNewmark = findViewById(R.id.setting_editing_newmark);

		NewMarkHelper newMarkHelper = NewMarkHelper.instance();
		// Shows the share-enable mark only while the helper reports that setting's new mark as
		// visible for the SETTING type.
		if (newMarkHelper.isNewMarkVisible(SettingTypeForNewmark.SHARE_ENABLE.id,
				NewMarkType.SETTING)) {
			shareEnableNewmark.setVisibility(View.VISIBLE);
		} else {
			shareEnableNewmark.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only when the server version is strictly newer. A non-empty versionCode is
	 * compared as an integer: installed 41 against server 42 gives true, and 42 against 42 gives
	 * false. Otherwise the version names are normalised and compared as strings.
	 */
	private boolean needUpdate() {
		boolean recentVersion = false;

		// to avoid the version names such as 4.1.9 and 4.1.12. to be equal.
		// use versionCode if the server one is set.
		if (StringUtils.isNotEmpty(appInfoData.versionCode)) {
			int currentAppVersionCode = DeviceUtils.getAppVersionCode();
			int serverAppVersionCode = Integer.valueOf(appInfoData.versionCode);

			if (currentAppVersionCode < serverAppVersionCode) {
				recentVersion = true;
			}
		} else {
			// Each part is padded to width 5 so parts line up. For example, 4.1.9 becomes "    4
			// 1    9" and 4.1.12 becomes "    4    1   12"; at the fourteenth character a space
			// sorts before '1', so 4.1.9 is older.
			String currentAppVersionName = normalisedVersion(DeviceUtils.getAppVersionName(), ".", 5);
			String serverAppVersionName = normalisedVersion(appInfoData.version, ".", 5);

			if (currentAppVersionName.compareTo(serverAppVersionName) < 0) {
				recentVersion = true;
			}
		}
		return recentVersion;
	}

	/**
	 * Splits the version at sep (and '-') and left-pads each part with spaces
	 * to maxWidth, so that the results compare correctly as strings.
	 */
	private String normalisedVersion(String version, String sep, int maxWidth) {
		// Hyphens become separators too, so "4.1.0-2" splits into four parts.
		String verStr = version.replace('-', '.');

		// LITERAL makes sep match as plain text; without it "." would be a regex matching any
		// character.
		String[] split = Pattern.compile(sep, Pattern.LITERAL).split(verStr);
		StringBuilder sb = new StringBuilder();
		for (String s : split) {
			// %Ns left-pads but never truncates, so a part longer than maxWidth keeps its full
			// length.
			sb.append(String.format("%" + maxWidth + "s", s));
		}
		return sb.toString();
	}
}
