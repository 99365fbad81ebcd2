/*
 * Loads the main_test layout and answers its buttons. Most handlers start another activity, show a
 * custom dialog, progress dialog or toast, or queue work on a ThreadingPolicy executor through
 * SimpleProgressAsyncTask. Others reach app-wide singletons: they read section summaries from the
 * frame or stamp overview containers held by the bean container, rewrite the stored latest version
 * code and reset new marks, or post test notifications. The only state carried from one click to
 * the next is the visible flag of the alpha animation test and the one TestImageBuilder.
 */
package jp.quatenex.linecamera.android.test;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.AlertDialogHelper;
import jp.quatenex.common.android.utils.helper.CameraImageCacheHelper;
import jp.quatenex.common.android.utils.helper.EditListHelper;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.PreferenceHelper;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.BaseActivity;
import jp.quatenex.linecamera.android.activity.CustomWebviewActivity;
import jp.quatenex.linecamera.android.activity.TextInputActivity;
import jp.quatenex.linecamera.android.activity.etc.WelcomeActivity;
import jp.quatenex.linecamera.android.common.controller.SchemeDispatcher;
import jp.quatenex.linecamera.android.common.helper.AlphaAnimatorHelper;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.NewMarkHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressDialog;
import jp.quatenex.linecamera.android.common.migration.MigrationActivity;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.EditPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.SavePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.TooltipPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.push.NotificationUtil;
import jp.quatenex.linecamera.android.common.push.SNOHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.edit.model.TextTabType;
import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo;
import jp.quatenex.linecamera.android.resource.bo.StampOverviewBo;
import jp.quatenex.linecamera.android.resource.model.frame.FrameOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.frame.FrameSectionSummary;
import jp.quatenex.linecamera.android.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionSummary;
import jp.quatenex.linecamera.android.settings.activity.SettingsMainActivity;

/**
 * Debug menu. Handlers have the public void name(View) shape that layout onClick attributes
 * require.
 */
public class MainTestActivity extends BaseActivity {
    /**
     * Only the two tasks in onClickSingleTaskBtn write to this logger, at warn level, so their
     * start, end and onResult lines can be read in order.
     */
    private static final LogObject LOG = new LogObject("njapp");

    /**
     * Bean container singleton kept for the activity's life. The handlers that need beans declare
     * a local of the same name from BeanContainerImpl.instance(), and that local shadows this
     * field.
     */
    BeanContainer container = BeanContainerImpl.instance();
    /**
     * One builder for the whole activity, so repeated clicks on the build button reuse the same
     * instance.
     */
    TestImageBuilder testImgBuilder = new TestImageBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // At click time, each button in main_test finds its handler below by method name. Renaming
        // a handler without changing its layout attribute makes that click fail at runtime.
        setContentView(R.layout.main_test);
    }

    public void onClickGTMTest(View v) {
        // Explicit intent to a test activity in this same package.
        Intent intent = new Intent(this, GTMTestActivity.class);
        startActivity(intent);
    }

    public void onClickMigration(View v) {
        // MigrationActivity builds and starts its own intent through this static helper.
        MigrationActivity.startActivity(this);
    }

    public void onClickBuildTestImgBtn(View v) {
        // Called from onClick, so build runs on the UI thread and the click does not return until
        // it finishes.
        testImgBuilder.build();
    }

    public void onClickSNOMigrationBtn(View v) {
        // Clearing the flag first makes the following check treat the migration as not yet done,
        // so it runs again.
        SNOHelper.Migration.INSTANCE.setMigrated(false);
        // checkMigration sits inside the command, so it runs on the executor thread chosen below
        // and not on the UI thread that handles the click.
        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                SNOHelper.Migration.INSTANCE.checkMigration();
                return true;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
            }


        });
        // The result is ignored. The task exists only to run the check off the UI thread behind a
        // progress dialog.
        task.executeOnExecutor(ThreadingPolicy.LOCAL_IO_EXECUTOR);
    }

    public void onClickMustPresent(View v) {
        // The same section id field also feeds onClickMustSee, and each handler reads it fresh
        // when clicked.
        EditText etSectionId = (EditText) findViewById(R.id.section_id_et);
        // Falls back to 268 when the field is empty or not a long. Every parse exception is
        // swallowed.
        long sectionId = 268;
        try {
            // Long.parseLong throws NumberFormatException on empty text, on surrounding spaces and
            // on a value past the long range, and each of these leaves the default in place.
            sectionId =Long.parseLong(etSectionId.getText().toString());
        } catch (Exception e) {
        }

        BeanContainer container = BeanContainerImpl.instance();
        FrameOverviewBo overviewBo = container.getBean(FrameOverviewBo.class);

        // The cast expects the Bo's container to be a FrameOverviewContainer. Any other type
        // throws ClassCastException here.
        FrameOverviewContainer overviewContainer = (FrameOverviewContainer) overviewBo.getContainer();
        // get returns null when the container holds no summary for this id, and the check below
        // handles that case.
        FrameSectionSummary summary = overviewContainer.getSectionSummaryMap().get(sectionId);

        if (summary == null) {
            // The new summary is kept only in this local variable. The container's map is left as
            // it was.
            summary = new FrameSectionSummary(sectionId);
        }
    }

    public void onClickCustomWebView(View v) {
        String url = "https://www.youtube.com/watch?v=HkMNOlYcpHg";
        // Hands the fixed address to CustomWebviewActivity through its static loader, together
        // with the int argument 7001.
        CustomWebviewActivity.loadUrl(this, url, 7001);
    }

    public void onClickMustSee(View v) {
        EditText etSectionId = (EditText) findViewById(R.id.section_id_et);
        // Same flow as onClickMustPresent, but against the stamp container and with 2098 as the
        // fallback id.
        long sectionId = 2098;
        try {
            sectionId =Long.parseLong(etSectionId.getText().toString());
        } catch (Exception e) {
        }

        BeanContainer container = BeanContainerImpl.instance();
        StampOverviewBo overviewBo = container.getBean(StampOverviewBo.class);
        StampOverviewContainer overviwContainer = (StampOverviewContainer) overviewBo.getContainer();
        // When the text field parses, its value replaces 2098, so one field can drive both the
        // frame lookup and the stamp lookup.
        StampSectionSummary summary = overviwContainer.getSectionSummaryMap().get(sectionId);

        if (summary == null) {
            summary = new StampSectionSummary(sectionId);
        }
    }

    public void onClickMustBuy(View v) {
        BeanContainer container = BeanContainerImpl.instance();
        StampOverviewBo overviewBo = container.getBean(StampOverviewBo.class);
        StampOverviewContainer overviewContainer = (StampOverviewContainer) overviewBo.getContainer();
        // The l suffix boxes the key as Long, like the long ids in the other lookups. An int
        // literal would box to Integer and never equal a Long key.
        StampSectionSummary summary = overviewContainer.getSectionSummaryMap().get(2016l);

        if (summary == null) {
            summary = new StampSectionSummary(2016);
        }
    }

    public void onClickCameraBtn(View v) {
        startActivity(new Intent(this, CameraMainTestActivity.class));
    }

    public void onClickCameraTestInDecoSubProcessBtn(View v) {
        startActivity(new Intent(this, CameraTestInDecoSubProcessActivity.class));
    }

    boolean visible = false;
    public void onClickAlphaAnimBtn(View v) {
        // The cast expects this handler to be wired only to a Button. Any other view throws
        // ClassCastException.
        Button btn = (Button) v;
        // test_btn is the view that fades. The clicked button only shows the state as its label.
        View test = findViewById(R.id.test_btn);
        // The flag is read before it flips. The first click passes false, and the label shows the
        // value just passed.
        AlphaAnimatorHelper.show(test, visible, true);
        btn.setText("btn "+ visible );
        // Flipping after the call makes the next click pass the opposite value: false, then true,
        // then false again.
        visible = !visible;
    }

    public void onClickCustomToastBtn(View v) {
        try {
            // If no activity handles this intent, the ActivityNotFoundException lands in the catch
            // and shows the warning toast.
            Intent imageIntent = new Intent("test")
                    .setType("vnd.android.cursor.dir/image")
                    .setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            // Request code 0. The catch below only runs if startActivityForResult throws.
            startActivityForResult(imageIntent, 0);
        } catch (Exception e) {
            CustomToastHelper.showWarn(this, R.string.album_select_error);
        }
    }

    public void onClickCustomToastNoCtxBtn(View v) {
        // The overload without a Context shows the same warning, so it can be compared with the
        // context-bound toast in the handler above.
        CustomToastHelper.showWarn(R.string.album_select_error);
    }

    public void onClickClearImageMemoryCacheBtn(View v) {
        CameraImageCacheHelper.clearMemoryCacheAndTask(false);
    }

    public void onClickTextInputSizeBtn(View v) {
        TextInputActivity.startActivityForResult(this, 4, TextTabType.FONT, EditListHelper.getComputedListHeight(this), 409600, new Rect(10,10,10,10), EditMode.EDIT );
    }

    public void onClickSharingSettingsBtn(View v) {
        startActivity(new Intent(this, SettingsMainActivity.class));
    }

    public void onClickDowngradeVersionBtn(View v) throws PackageManager.NameNotFoundException {
        // Storing one below the installed code, e.g. 120 → 119, makes the recorded version older
        // than the running one. The new marks are then reset to match.
        PackageInfo pi = this.getPackageManager().getPackageInfo(getPackageName(), 0);
        int versionCode = pi.versionCode;
        // Subtracting 1 from the installed code produces a stored value lower than the running
        // code. For example, installed 120 stores 119.
        BasicPreferenceAsyncImpl.instance().setLatestVersionCode(versionCode -1);
        NewMarkHelper.instance().reset();
    }

    public void onClickDowngradeVersion82Btn(View v) {
        // Unlike the handler above, this pins the stored code to 82 whatever version is installed,
        // then resets new marks the same way.
        BasicPreferenceAsyncImpl.instance().setLatestVersionCode(82);
        NewMarkHelper.instance().reset();
    }

    public void onClickCustomFailAlertBtn(View v) {
        // cancelable(false) stops the back key and outside touches from dismissing the dialog. The
        // dialog then closes only through its buttons, and the positive listener dismisses it
        // explicitly.
        new CustomAlertDialog.Builder(this)
        .titleText(R.string.mustbuy_authentification_failure_title)
        .contentText(R.string.billing_failed_invalid_time)
        .negativeText(R.string.cancel)
        .positiveText(R.string.gallery_alert_delete_current_photo_confirm)
        .positiveListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialogHelper.dismissDialogSafely(dialog);
            }
        })
        .titleStyle(StyleGuide.FG04_01)
        .cancelable(false)
        .show();
    }

    public void onClickCustomAlertSingleBtn(View v) {
        // The short one-line content here can be compared with the long wrapping text in
        // onClickCustomAlertMultiBtn.
        new CustomAlertDialog.Builder(this)
        .contentText("abc")
        .positiveText(R.string.button_confirm)
        .show();
    }

    public void onClickCustomProgressBtn(View v) {
        SimpleProgressDialog dialog = new SimpleProgressDialog(this);
        dialog.show();
    }

    public void onClickCustomAlertMultiBtn(View v) {
        new CustomAlertDialog.Builder(this)
        .contentText("adfdadfafd asdfafdda  asdfafdadfasfddasfasf asdfasdfadf")
        .positiveText(R.string.button_confirm)
        .show();
    }

    public void onClickSendPushBtn(View v) {
        // Both push tests pass a scheme sub-path. This one uses the camera scheme's prefix, and
        // the next one a fixed frame shop path.
        NotificationUtil.testGenerateNotificationAsync(this, SchemeDispatcher.SchemeType.CAMERA.subPathPrefix);
    }

    public void onClickSendPushFrameBtn(View v) {
        NotificationUtil.testGenerateNotificationAsync(this, "frame/category/SHOP");
    }

    public void onClickSingleTaskBtn(View v) {
        // Task 1 is built and queued first. Its onResult logs "onResult 1" after its body returns.
        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx(){

            @Override
            public boolean executeExceptionSafely() {
                LOG.warn("start 1 " );
                SystemClock.sleep(1000);
                LOG.warn("end 1");
                return true;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                LOG.warn("onResult 1");
            }

        });
        // Task 1 sleeps 1000 ms and task 2 sleeps 100 ms on the same executor. Log order shows how
        // that executor runs them. Serial gives start 1, end 1, start 2, end 2. Parallel lets end
        // 2 appear before end 1.
        task.executeOnExecutor(ThreadingPolicy.SIMPLE_IO_EXECUTOR);

        // Task 2 is queued right after task 1 without waiting for it, so the executor's ordering
        // policy alone decides what the log shows.
        SimpleProgressAsyncTask task2 = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx(){

            @Override
            public boolean executeExceptionSafely() {
                LOG.warn("start 2 " );
                SystemClock.sleep(100);
                LOG.warn("end 2");
                return true;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                LOG.warn("onResult 2");
            }

        });
        task2.executeOnExecutor(ThreadingPolicy.SIMPLE_IO_EXECUTOR);
    }

    /**
     * Declared to throw IOException, so a failure of Runtime.exec is not handled here.
     */
    public void onClickClearAllCacheBtn(View v) throws IOException {
        // pm clear on the app's own package wipes all its data and ends its process. An
        // IOException from exec propagates to the caller.
        Runtime.getRuntime().exec("pm clear " + "jp.quatenex.linecamera.android");
    }

    public void onClickWelcomeBtn(View v) {
        startActivity(new Intent(this, WelcomeActivity.class));
    }

    public void onClickSkinIntroBtn(View v) {
        // Starts WelcomeActivity, the same target as onClickWelcomeBtn.
        startActivity(new Intent(this, WelcomeActivity.class));
    }

    public void onClickSeriesStampBtn(View v) {
        BeanContainer container = BeanContainerImpl.instance();
        StampOverviewBo overviewBo = container.getBean(StampOverviewBo.class);
        StampOverviewContainer overviewContainer = (StampOverviewContainer) overviewBo.getContainer();

        // The 1888l key boxes to Long, in the same way as the lookup in onClickMustBuy.
        StampSectionSummary sectionSummary = overviewContainer.getSectionSummaryMap().get(1888l);
        if (sectionSummary == null) {
            sectionSummary = new StampSectionSummary(1888);
        }
    }

    public void onClickTextSizeCheckBtn(View v) {
        // Opens the scaled text size test activity from this package with a plain explicit intent.
        startActivity(new Intent(this, TestScaledTextSizeActivity.class));
    }

    /**
     * The stores are emptied first and the cached preference singletons refreshed after.
     * Refreshing first would reload the old values.
     */
    private void clearPreference() {
        // Each call clears one store by name: six app stores here, then the shared core store
        // below. Each of the five refreshes that follow then reloads a cached singleton from a
        // store that is already empty.
        PreferenceHelper.clearPreference(this, "cameraSettings");
        PreferenceHelper.clearPreference(this, "basicSettings");
        PreferenceHelper.clearPreference(this, "decoSettings");
        PreferenceHelper.clearPreference(this, "filterOpacity2");
        PreferenceHelper.clearPreference(this, "SavePreference");
        PreferenceHelper.clearPreference(this, "tooltip");


        PreferenceHelper.clearPreference(this, "_commons_core_prefs");

        BasicPreferenceAsyncImpl.instance().refresh();
        SavePreferenceAsyncImpl.instance().refresh();
        CameraPreferenceAsyncImpl.instance().refresh();
        EditPreferenceAsyncImpl.instance().refresh();
        TooltipPreferenceAsyncImpl.instance().refresh();
    }
}
