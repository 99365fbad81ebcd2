/*
 * Keeps one preloaded ad for each placement constant and moves it through EMPTY, LOADING, LOADED,
 * SHOWN and FAILED. load starts a house banner or a native request through a shared AdmobHelper,
 * whose callbacks store the ad and set LOADED, which posts the constant on the event bus.
 * getAdView returns the ad's view or a loading placeholder. consume clears a shown or failed ad,
 * and the return to EMPTY immediately starts the next load. init must run first so that app-resume
 * and network events can retry loading.
 */
package jp.quatenex.linecamera.android.common.helper;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.squareup.otto.Subscribe;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.ActivityStatus;
import jp.quatenex.linecamera.android.common.gtm.GTMPreference;
import jp.quatenex.linecamera.android.common.receiver.NetworkStateReceiver;
import jp.quatenex.linecamera.android.common.util.BusHolder;

public enum AdmobPreloader implements
        NativeAppInstallAd.OnAppInstallAdLoadedListener,
        NativeContentAd.OnContentAdLoadedListener {
    GALLERY, SHARE;
    /**
     * One helper serves both placements, so its sampling counter and Handler are shared between
     * them.
     */
    private static AdmobHelper helper = new AdmobHelper();
    public static enum Status {
        EMPTY, LOADING, LOADED, SHOWN, FAILED;
    }
    public Status status = Status.EMPTY;
    public AdView houseAdView;
    public NativeAd nativeAd;
    private LogObject LOG = new LogObject("AdmobPreloader"); 
    
    public static void init() {
        for (AdmobPreloader type : AdmobPreloader.values()) {
            BusHolder.gBus.register(type);
        }
    }

    /**
     * The state change has side effects: EMPTY prefetches a new ad at once, and LOADED posts this
     * constant so subscribers can ask for the view.
     */
    private void setStatus(Status status) {
        LOG.debug(name() + " : " + this.status.name() + " -> " + status.name());
        this.status = status;
        switch (status) {
        case EMPTY: 
            load();
            break;
        case LOADED: 
            BusHolder.gBus.post(this);
            break;
        }
    }
    
    /**
     * The house banner takes precedence over a native ad. LOADING and any other unmatched case
     * fall through to the placeholder, and SHOWN returns the same ad again.
     */
    public View getAdView(Activity activity) {
        switch (status) {
        case FAILED:
        case EMPTY:
            load();
            break;
        case SHOWN:
        case LOADED:
            if (houseAdView != null) {
                setStatus(Status.SHOWN);
                return helper.populateHouseAdView(activity, houseAdView);
            }
            if (nativeAd != null) {
                setStatus(Status.SHOWN);
                return helper.populateNativeAdView(activity, nativeAd);
            }
            break;
        }
        
        return activity.getLayoutInflater().inflate(R.layout.ad_loading, null);
    }

    /**
     * Acts only from SHOWN or FAILED, so an ad that has loaded but not yet been shown is kept.
     */
    public void consume() {
        if (status == Status.SHOWN || status == Status.FAILED) {
            houseAdView = null;
            nativeAd = null;
            setStatus(Status.EMPTY);
        }
    }
    
    private void load() {
        if (status == Status.EMPTY || status == Status.FAILED) {
            setStatus(Status.LOADING);
            AdmobHelper.AdConfig config = AdmobHelper.getAdConfig();
            // && binds tighter than ||, so this is (GTM flag and config.house) or
            // HOUSE_ONLY_EMULATED; for example, ALL with the GTM flag off takes the native path.
            if (GTMPreference.instance().admobHouse() && config.house || config == AdmobHelper.AdConfig.HOUSE_ONLY_EMULATED) {
                helper.initHouse(this);
            } else {
                loadNativeAdAsync();
            }
        }
    }

    /**
     * initNative runs on the network I/O executor and always reports true; onResult ignores the
     * outcome because results arrive through the listener callbacks.
     */
    private void loadNativeAdAsync() {
        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                helper.initNative(AdmobPreloader.this);
                return true;
            }
            @Override
            public void onResult(boolean result, Exception e) {
            }
        });
        task.executeOnExecutor(ThreadingPolicy.SIMPLE_NETWORK_IO_EXECUTOR);
    }
    
    /**
     * Falls back to a native load while the status stays LOADING, except under
     * HOUSE_ONLY_EMULATED, which fails outright.
     */
    public void onHouseAdFailedToLoad() {
        if (AdmobHelper.getAdConfig() == AdmobHelper.AdConfig.HOUSE_ONLY_EMULATED) {
            setStatus(Status.FAILED);
        } else {
            loadNativeAdAsync();
        }
    }

    public void onHouseAdLoaded(AdView adView) {
        this.houseAdView = adView;
        setStatus(Status.LOADED);
    }
    
    public void onNativeAdFailedToLoad() {
        setStatus(Status.FAILED);
    }

    @Override
    public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
        this.nativeAd = nativeAppInstallAd;
        setStatus(Status.LOADED);
    }
    
    @Override
    public void onContentAdLoaded(NativeContentAd nativeContentAd) {
        this.nativeAd = nativeContentAd;
        setStatus(Status.LOADED);
    }

    /**
     * load acts only from EMPTY or FAILED, so repeated events while an ad is loading or loaded
     * have no effect.
     */
    @Subscribe
    public void onStatus(ActivityStatus.FirstResumeOnApplication event) {
        load();
    }

    @Subscribe
    public void onStatus(NetworkStateReceiver.NetworkActivated event) {
        load();
    }
}
