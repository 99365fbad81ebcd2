/*
 * Sets up process-wide state when the app process starts: onCreate stores the application in a
 * static context field, runs the static init, starts crash-log setup, populates beans, does
 * main-process-only work and wires the image downloader, timing the whole run with
 * GlobalProfileHelper tick and tock. The debug flag is true exactly when the installed version
 * name contains "-BETA", and only then is an AppConfigLoader built and its settings pushed into
 * many static switches of other classes. processType is read in onCreate and gates both
 * initOnMainProcess and the bus handler onStatus, which runs the deferred main-process work once
 * the first activity resumes.
 */
package jp.quatenex.linecamera.android;

import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.linecorp.b612.android.filter.gpuimage.util.LeakDebug;
import com.linecorp.b612.android.filter.oasis.FilterOasisParam;
import com.nhncorp.nelo2.android.NeloLog;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.net.HttpClientHelper;
import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.common.android.image.AndroidHttpClient;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.MemoryProfileHelper;
import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.common.android.utils.helper.CameraImageDownloaderInitializer;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ProcessHelper;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.common.android.utils.util.AppConfigLoader;
import jp.quatenex.common.android.utils.util.DeviceUtils;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.common.android.utils.util.LANHelper;
import jp.quatenex.common.android.utils.util.SafeStrictMode;
import jp.quatenex.linecamera.android.activity.ActivityStatus;
import jp.quatenex.linecamera.android.common.billing.AbuseCheckHelper;
import jp.quatenex.linecamera.android.common.billing.BillingFacade;
import jp.quatenex.linecamera.android.common.gtm.GTMHelper;
import jp.quatenex.linecamera.android.common.gtm.GTMPreference;
import jp.quatenex.linecamera.android.common.helper.AdmobHelper;
import jp.quatenex.linecamera.android.common.helper.AdmobPreloader;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.GlobalProfileHelper;
import jp.quatenex.linecamera.android.common.helper.SimHelper;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.push.SNOHelper;
import jp.quatenex.linecamera.android.common.receiver.NetworkStateReceiver;
import jp.quatenex.linecamera.android.common.util.BusHolder;
import jp.quatenex.linecamera.android.common.util.CameraBitmapSaver;
import jp.quatenex.linecamera.android.common.util.PermissionHelper;
import jp.quatenex.linecamera.android.common.util.StoragePathUtil;
import jp.quatenex.linecamera.android.common.util.TelephonyManagerHelper;
import jp.quatenex.linecamera.android.edit.beauty.BeautyCtrlImpl;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.gallery.GalleryInitializer;
import jp.quatenex.linecamera.android.gallery.model.GalleryModel;
import jp.quatenex.linecamera.android.resource.dao.TextHistoryDaoImpl;
import jp.quatenex.linecamera.android.resource.helper.BeanPopulater;
import jp.quatenex.linecamera.android.resource.helper.LaunchLogHelper;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.net.HandyJsonClientWithCacheImpl;
import jp.quatenex.linecamera.android.share.helper.ShareAppLoader;
import jp.quatenex.linecamera.android.shooting.controller.FaceDetectorHolder;
import jp.quatenex.linecamera.android.shooting.controller.TakeSurface;

public class CameraApplication extends MultiDexApplication {

    public static final String PAGE_TYPE = "androidapp.linecamera";

    /**
     * Same value as PAGE_TYPE; both go to NstatFactory.init as separate arguments.
     */
    public static final String APP_ID = "androidapp.linecamera";

    /**
     * Marker searched for in the package version name to detect a beta build; initNelo also cuts
     * the version name at this marker.
     */
    static final String BETA_VERSION = "-BETA";

    private static final int NSTAT_VER = 1;

    protected static final LogObject LOG = new LogObject("njapp");

    /**
     * Set in onCreate, so getContext returns null for any caller that runs before the application
     * is created.
     */
    private static Context context;

    /**
     * Identifier handed to HandyHttpClientImpl.init and NstatFactory.init when the user agent and
     * stats client are set up.
     */
    static final String APP_ID_FOR_UA = "androidapp.camera";

    public static Context getContext() {
        return context;
    }

    /**
     * Which process this instance runs in, resolved in onCreate; main-only work compares it with
     * ProcessType.MAIN.
     */
    private ProcessHelper.ProcessType processType;

    /**
     * Android calls onCreate in every process of the app, so each step below runs per process
     * unless it checks processType.
     */
    public void onCreate() {
        GlobalProfileHelper.INSTANCE.tick();

        super.onCreate();

        context = this;

        // The telephony helper is unlocked only when the phone-status permission is already held.
        if (PermissionHelper.checkOnlyPermission(context, PermissionHelper.Entry.PHONE_STATUS)) {
            TelephonyManagerHelper.INSTANCE.unlock();
        }

        // Registered early so the FirstResumeOnApplication event posted later reaches onStatus.
        BusHolder.gBus.register(this);

        GalleryInitializer.init(this);

        // Must run before initOnMainProcess, because init sets the debug flag and the loader that
        // initOnMainProcess reads.
        init(this);
        
        initNelo();

        // processType has to be set here, before initOnMainProcess and before any
        // FirstResumeOnApplication event, or both would skip their main-process work.
        ProcessHelper processHelper = new ProcessHelper();
        processType = processHelper.getProcessType();

        BeanPopulater.populate(this);
        // Makes the save folder of the storage setting (read by getSaveDirectoryANRSafely) before
        // anything saves; needs the preferences that populate sets up.
        CameraBitmapSaver.updateSaveDirectory();
        initOnMainProcess();

        CameraImageDownloaderInitializer initializer = new CameraImageDownloaderInitializer();
        initializer.populateCameraImageDownloader(this);

        FacebookSdk.sdkInitialize(getApplicationContext());
        
        GlobalProfileHelper.INSTANCE.tock("CameraApplication.onCreate");
    }

    @Subscribe
    public void onStatus(ActivityStatus.FirstResumeOnApplication s) {
        if (AppConfig.isDebug()) {
            LOG.info("== ActivityStatus.FirstResumeOnApplication ==");
        }

        if (ProcessHelper.ProcessType.MAIN.equals(processType)) {
            GalleryModel.getInstance().registerContentObserver();
            ShareAppLoader.instance().loadIfNotLoaded();
            GalleryModel.getInstance().loadIfNeeded();
            new LaunchLogHelper(this).send();
            BillingFacade.instance().restore(this, true);
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public static AppConfigLoader getAppConfig() {
        // loader is assigned only in the debug branch of initLoaderDependentProperties, so this
        // returns null on non-beta builds.
        return loader;
    }

    private static AppConfigLoader loader;

    /**
     * Static so it can be run with any context; loader-dependent properties go first so the
     * AppConfig.isDebug checks below already see the beta flag.
     */
    public static void init(Context context) {
        initLoaderDependentProperties(context);

        // The OCC HTTP mode and the stats client are set up only when an application context can
        // be obtained from the given context.
        if (context.getApplicationContext() != null) {
            HttpClientHelper.useOCC();

            // NStat 초기  설정
            NstatFactory.init(context, APP_ID, PAGE_TYPE, APP_ID_FOR_UA, NSTAT_VER);
            NstatFactory.useOCC(context);
        }

        // Builds the user agent, which is then copied into AndroidHttpClient so both HTTP clients
        // send the same value.
        HandyHttpClientImpl.init(context, APP_ID_FOR_UA);

        if (AppConfig.isDebug()) {
            LOG.debug("user agent : " + HandyHttpClientImpl.userAgent);
        }

        AndroidHttpClient.setUserAgent(HandyHttpClientImpl.userAgent);

        // These helpers keep the context for later static calls, so they need it before any of
        // those calls are made.
        CustomToastHelper.setContext(context);
        ProcessHelper.setContext(context);
        PlatformUtils.setContext(context);
        GraphicUtils.setContext(context);
        DeviceUtils.setContext(context);

        MemoryProfileHelper.infoBasicMemoryInfo(context);
        MemoryProfileHelper.infoHeapMemoryInfo("init");

        StoragePathUtil.initCheckStoragePath(context);
    }

    private void initOnMainProcess() {
        // Runs only in the main process; other processes skip the network receiver, ads, billing
        // and GTM setup.
        if (ProcessHelper.ProcessType.MAIN.equals(processType)) {
            NetworkStateReceiver.init(context);
            // Before the entry screen asks for the notices, so that it sees that screen resume.
            LANHelper.initialize(this);
            AdmobPreloader.init();
            BillingFacade.instance().init(this);
            sendGTMIfNecessary();

            if (AppConfig.isDebug()) {
                // loader is non-null here because it was assigned under the same debug condition
                // in initLoaderDependentProperties.
                if (loader.getShowDebug()) {
                    LOG.info("loader => " + loader.toString());
                    Toast.makeText(this, loader.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private static void initLoaderDependentProperties(Context context) {
        // Preferences and SIM helper receive the context first because the SIM-country emulation
        // below reads both.
        BasicPreferenceAsyncImpl.setContext(context);
        SimHelper.setContext(context);
        // Debug mode is the same as a beta build; every loader-based override below applies only
        // then.
        AppConfig.setDebug(isBetaVersion(context));

        if (AppConfig.isDebug()) {
            loader = new AppConfigLoader();

            // Times this block and reports the elapsed time through tockWithDebug at the end.
            HandyProfiler profiler = new HandyProfiler(LOG);

            // Each setting below copies one loader value into a static of another class: strict
            // mode, logging level, server phase, history limits, abuse-check interval,
            // slow-network emulation, face detection, debug overlays and ad config.
            SafeStrictMode.enableDefaults(loader.getStrictMode());

            ImageLogger.setLevel(loader.getImageLoggerLevel());
            AppConfig.setPhase(loader.getPhase());
            AppConfig.setNstatPhase(loader.getPhase());

            ServerTypeHelper.setServerType(loader.getApiServerType());
            LANHelper.setServerPhase(loader.getApiServerType().lanPhase);

            HistoryType.setHistoryMax(
                    loader.getStampHistoryMax(),
                    loader.getBrushHistoryMax(),
                    loader.getMyStampBrushHistoryMax());

            TextHistoryDaoImpl.maxHistory = loader.getMyStampTextHistoryMax();

            AbuseCheckHelper.setInterval(loader.getAbuseCheckIntervalMs());

            HandyJsonClientWithCacheImpl.setEmulateSlowNetwork(loader.getEmulateSlowNetwork());

            FaceDetectorHolder.INSTANCE.setEnabled(loader.getFaceEnabled());
            FaceDetectorHolder.INSTANCE.setSwOnly(loader.getFaceSwOnly());
            FaceDetectorHolder.INSTANCE.setDebug(loader.getFaceDebug());
            FilterOasisParam.setDebug(loader.getFaceDebug());

            LeakDebug.setDebug(loader.getShowDebug());
            TakeSurface.ViewEx.setDebug(loader.getShowDebug());
            BeautyCtrlImpl.setDebug(loader.getShowDebug());

            AdmobHelper.setAdConfig(loader.getAdConfig());

            // Replaces the SIM country with the country of the locale stored in preferences; the
            // warning logs the old and new values as "old -> new".
            if (loader.getEmulateSimCountry()) {
                LOG.warn(String.format("sim country emulated : (%s -> %s)", SimHelper.getCountryIso(), BasicPreferenceAsyncImpl.instance()
                        .getLocale().locale.getCountry()));
                SimHelper.setEmulatedCoountryIso(BasicPreferenceAsyncImpl.instance().getLocale().locale.getCountry());
            }

            if (AppConfig.isDebug()) {
                profiler.tockWithDebug("initLoaderDependentProperties");
            }
        }
    }

    /**
     * Any exception, including a missing package or a null versionName causing a
     * NullPointerException, is logged and yields false.
     */
    private static boolean isBetaVersion(Context context) {
        boolean beta = false;
        try {
            beta = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName.contains(BETA_VERSION);
        } catch (Exception e) {
            LOG.warn(e);
        }

        return beta;
    }
    
    private void initNelo() {
        // Resolves the project id and version name on the local I/O executor, then initialises
        // NeloLog in onResult with those fields and the SNO value.
        SNOHelper.setContext(this.context);
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            String projectAppId;
            String appVersionName;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                projectAppId = "YOUR_NELO_PROJECT_ID_REAL";
            	
            	appVersionName = DeviceUtils.getAppVersionName();
                if (CameraApplication.isBetaVersion(CameraApplication.this)) {
                    projectAppId = "YOUR_NELO_PROJECT_ID_BETA";
                    // Drops the beta suffix from the reported version, e.g. "1.2.3-BETA" has the
                    // marker at index 5, so substring(0, 5) gives "1.2.3".
                    int index = appVersionName.indexOf(BETA_VERSION);
                    appVersionName = appVersionName.substring(0, index);
                }

                // SNO is fetched here on the I/O executor, before onResult fetches it again for
                // NeloLog.init.
                SNOHelper.getSNO();

                return true;
            }

            @Override
            public void onResult(boolean result, Exception requiredTocheck) {
                // Runs whatever result the command returned, using the fields the background step
                // assigned.
                NeloLog.init(CameraApplication.this, "log-collector.example", 10006, projectAppId, appVersionName, SNOHelper.getSNO());
                
                // Groups digits with English symbols, e.g. a maxMemory of 268435456 is sent as
                // "268,435,456".
                DecimalFormat df = new DecimalFormat("#,###", new DecimalFormatSymbols(Locale.ENGLISH));
                NeloLog.putCustomMessage("MaxMemory", df.format(Runtime.getRuntime().maxMemory()));
                NeloLog.putCustomMessage("Device", Build.DEVICE);
            }
        }).executeOnExecutor(ThreadingPolicy.LOCAL_IO_EXECUTOR);
    }

    private void sendGTMIfNecessary() {
        // Pushes the first_launch event only while the preference flag is set, then clears the
        // flag so later launches skip it.
        GTMHelper.initGTM(this);

        if (GTMPreference.instance().isNeedToSendGTM()) {
            LOG.debug("install log sending");
            GTMHelper.pushOpenScreenEvent(this, "first_launch");
            GTMPreference.instance().putNeedToSendGTM(false);
        }
    }
}
