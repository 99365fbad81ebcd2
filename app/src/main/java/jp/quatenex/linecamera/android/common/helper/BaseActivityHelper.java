/*
 * Holds shared lifecycle logic that an activity forwards its callbacks to. onCreate applies the
 * stored locale and the current skin to the activity's resources and keeps a snapshot of both.
 * onResume compares that snapshot with current preferences; on any change it relaunches the
 * activity with its edit state saved in the intent. Otherwise onResume registers the download
 * broadcast helper, activates the app-events logger and posts RESUME on the bus, and onPause
 * undoes these and posts PAUSE. onCreate must run before onResume and onPause, because it creates
 * downloadBroadcastHelper and picks the bus.
 */
package jp.quatenex.linecamera.android.common.helper;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.squareup.otto.Bus;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.activity.ActivityStatus;
import jp.quatenex.linecamera.android.activity.CameraActivity;
import jp.quatenex.linecamera.android.activity.PermissionActivity;
import jp.quatenex.linecamera.android.common.attribute.BusAware;
import jp.quatenex.linecamera.android.common.gtm.GTMHelper;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.LocaleType;
import jp.quatenex.linecamera.android.common.skin.SkinController;
import jp.quatenex.linecamera.android.common.skin.SkinType;
import jp.quatenex.linecamera.android.common.util.BusHolder;
import jp.quatenex.linecamera.android.common.util.MainHandler;
import jp.quatenex.linecamera.android.common.util.PermissionHelper;
import jp.quatenex.linecamera.android.common.util.StoragePathUtil;
import jp.quatenex.linecamera.android.edit.controller.EditRestorable;
import jp.quatenex.linecamera.android.resource.service.DownloadBroadcastMessageHelper;

/**
 * The class for state management of Activity lifecycle. (Resume, Pause and etc)
 */
public class BaseActivityHelper {
    public static final LogObject LOG = new LogObject("_activity");

    /**
     * Static, so it is shared by every activity in the process: only the first non-restarting
     * resume schedules the READY event.
     */
    static boolean firstResumeOnApplication = true;
    /**
     * Delay in milliseconds before READY is posted on the global bus.
     */
    static int FIRST_RESUME_DELAY = 2000;

    private final Activity owner;
    /**
     * Once true it is never rechecked. While false, each resume checks again and refreshes the
     * storage paths at the moment permission turns up.
     */
    private boolean storagePermission;
    /**
     * Replaced in onCreate by the owner's own bus when the owner is BusAware; otherwise events go
     * to this private instance.
     */
    private Bus bus = new Bus();
    protected DownloadBroadcastMessageHelper downloadBroadcastHelper;

    private boolean destroyed = false;
    private boolean useDownloadBroadcastHelper;
    /**
     * Locale and skin as they were when resources were configured. needToRestart compares these
     * against current preferences.
     */
    private LocaleType localeType = LocaleType.ENGLISH;
    private SkinType skinType = SkinType.LINECAMERA;

    public BaseActivityHelper(Activity owner, boolean useDownloadBroadcastHelper) {
        this.owner = owner;
        this.useDownloadBroadcastHelper = useDownloadBroadcastHelper;
    }

    public void onCreate() {
        if (owner instanceof BusAware) {
            bus = ((BusAware)owner).getBus();
        }
        if (AppConfig.isDebug()) LOG.info("=== onCreate " + owner);
        SkinController.INSTANCE.sync(owner); // change skin
        initConfiguration();
        downloadBroadcastHelper = new DownloadBroadcastMessageHelper(owner);
        GTMHelper.pushOpenScreenEventWithBCookie(owner, owner.getLocalClassName());
    }

    private void initConfiguration(){
        LocaleType localeType = BasicPreferenceAsyncImpl.instance().getLocale();
        Configuration config = owner.getResources().getConfiguration();
        // Writes the stored locale into the resources' Configuration and pushes it back, so
        // strings loaded afterwards use that language.
        config.locale = localeType.locale;
        owner.getResources().updateConfiguration(config, owner.getResources()
                .getDisplayMetrics());
        this.localeType = localeType;
        this.skinType = SkinController.INSTANCE.getSkinType();
    }

    public void onResume() {
        if (AppConfig.isDebug()) LOG.debug("=== onResume " + owner);

        // Once the welcome screen has been shown, a missing phone-state permission sends the user
        // to PermissionActivity and finishes this activity. The return skips all remaining resume
        // work.
        if (AppPreferenceAsyncImpl.instance().isWelcomeShown()) {
            if (!PermissionHelper.checkOnlyPermission(owner, PermissionHelper.Entry.PHONE_STATUS)) {
                owner.startActivity(new Intent(owner, PermissionActivity.class));
                owner.finish();
                return;
            }
        }

        if(!storagePermission) {
            boolean nowPermission = PermissionHelper.hasStoragePermission(owner);
            if(nowPermission) {
                StoragePathUtil.refresh(owner);
            }
            storagePermission = nowPermission;
        }

        AnimatingAwareHelper.setAnimating(false);

        // A restart skips broadcast registration, logger activation and the RESUME post, because
        // this instance is being finished.
        if (needToRestart()) {
            restart();
        } else {
            if (useDownloadBroadcastHelper) {
                downloadBroadcastHelper.register();
            }
            try {
                AppEventsLogger.activateApp(owner);
            } catch (Exception e) {
                LOG.warn(e);
            }
            bus.post(ActivityStatus.RESUME);

            // The flag is cleared immediately, so later resumes do not schedule another READY
            // post.
            if (firstResumeOnApplication) {
                MainHandler.handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        BusHolder.gBus.post(ActivityStatus.FirstResumeOnApplication.READY);
                    }
                }, FIRST_RESUME_DELAY);

                firstResumeOnApplication = false;
            }
        }
    }

    private void restart() {
        if (AppConfig.isDebug()) LOG.warn("=== restart " + owner);

        Intent intent = new Intent(owner.getIntent());
        // Relaunches from a copy of the launching intent, with FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
        // removed so the new instance is not treated as opened from recents.
        int flags = intent.getFlags() & ~Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
        intent.setFlags(flags);
        // Edit state is stored in the copied intent before finish, so the new instance can restore
        // it.
        saveDecoByLocaleChanged(intent);

        owner.finish();
        owner.startActivity(intent);
    }

    public void onPause() {
        if (AppConfig.isDebug()) LOG.debug("=== onPause " + owner);

        if (useDownloadBroadcastHelper) {
            downloadBroadcastHelper.unregister();
        }
        try {
            AppEventsLogger.deactivateApp(owner);
        } catch (Exception e) {
            LOG.warn(e);
        }
        bus.post(ActivityStatus.PAUSE);
    }

    public void onStop() {
        if (AppConfig.isDebug()) LOG.debug("=== onStop " + owner);
    }

    public void onSaveInstanceState(final Bundle outState) {
        if (AppConfig.isDebug()) LOG.debug("=== onSaveInstanceState " + owner);
    }

    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        if (AppConfig.isDebug()) LOG.debug("=== onRestoreInstanceState " + owner);
        bus.post(ActivityStatus.RESTORE);
    }

    public void onDestroy() {
        if (AppConfig.isDebug()) LOG.info("=== onDestroy " + owner);
        // Set once and never reset; callers read it through isDestroyed.
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    private boolean needToRestart() {
        // Activities hosted inside a TabActivity never restart from here.
        if (owner.getParent() instanceof TabActivity) {
            return false; // TabActivity does not need to be restarted
        }

        // Locale is checked before skin, and a mismatch in either one triggers a restart.
        if (localeType != BasicPreferenceAsyncImpl.instance().getLocale()) {
            return true;
        } else if (skinType != SkinController.INSTANCE.getSkinType()) {
            return true;
        }

        return false;
    }

    /**
     * Applies the stored locale like initConfiguration but leaves the cached localeType untouched,
     * so needToRestart still detects the change on the next resume.
     */
    public void updateLocale(){
        LocaleType localeType = BasicPreferenceAsyncImpl.instance().getLocale();
        Configuration config = owner.getResources().getConfiguration();
        config.locale = localeType.locale;
        owner.getResources().updateConfiguration(config, owner.getResources()
                .getDisplayMetrics());
    }

    private void saveDecoByLocaleChanged(Intent intent) {
        // Editing activities save their state under "paramBundleInDeco". A CameraActivity saves
        // its camera fragment's state under "paramBundleInPreview", and only if that fragment is
        // non-null.
        if (owner instanceof EditRestorable) {
            EditRestorable editRestorable = (EditRestorable) owner;
            Bundle decoStateBundle = editRestorable.saveStateByConfigChanged();
            intent.putExtra("paramBundleInDeco", decoStateBundle);
        } else if (owner instanceof CameraActivity) {
            CameraActivity activity = (CameraActivity)owner;
            EditRestorable editRestorable = (EditRestorable) activity.getCameraFragment();
            if(editRestorable != null) {
                Bundle decoStateBundle = editRestorable.saveStateByConfigChanged();
                intent.putExtra("paramBundleInPreview", decoStateBundle);
            }
        }
    }
}
