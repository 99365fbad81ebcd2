/*
 * Loads Google Mobile Ads native ads and house banner ads on behalf of an AdmobPreloader,
 * reporting each result back through that preloader's callbacks, and builds the views that display
 * them. The static AdConfig decides which native formats are requested and which unit ids are
 * used, and it is shared with AdmobPreloader.load. A house banner is moved into the ad_house
 * layout, and its container background is then tinted by polling a pixel of the rendered banner on
 * a Handler. The instance fields repeatCnt and handler carry that polling state across retries
 * until commit resets it.
 */
package jp.quatenex.linecamera.android.common.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.nhncorp.nelo2.android.NeloLog;

import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.CameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;

public class AdmobHelper {
    /**
     * Sent as the content URL with every native and house ad request built below.
     */
    private static final String CONTENT_URL = "http://content.example";
    /**
     * Limits the background sampling in setAdViewBackground: the count is incremented before the
     * check, so calls 1 to 29 each post one sample and the 30th gives up, which at PEEK_INTERVAL
     * of 100 ms is about 2.9 s of polling.
     */
    static final int MAX_RETRY = 30;
    static final int PEEK_INTERVAL = 100;
    
    /**
     * Used only when the config is HOUSE_ONLY_EMULATED; see getHouseUnitId.
     */
    private static final String AD_TEST_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";
    private static final String AD_HOUSE_UNIT_ID = "YOUR_HOUSE_AD_UNIT_ID";
    private static final String AD_HOUSE_UNIT_ID_FOR_SHARE = "YOUR_HOUSE_AD_UNIT_ID_FOR_SHARE";
    private static final String AD_HOUSE_UNIT_ID_BETA = "YOUR_HOUSE_AD_UNIT_ID_BETA";
    private static final String AD_NATIVE_UNIT_ID = "YOUR_NATIVE_AD_UNIT_ID";
    private static final String AD_NATIVE_UNIT_ID_FOR_SHARE = "YOUR_NATIVE_AD_UNIT_ID_FOR_SHARE";
    
    /**
     * Static, so it is shared by every helper instance and read by AdmobPreloader when it decides
     * between the house and native paths; it starts as ALL.
     */
    private static AdConfig config = AdConfig.ALL;
    
    /**
     * Affects only loads started after the call; requests already in flight keep the unit id and
     * formats they were built with.
     */
    public static void setAdConfig(AdConfig config) {
    	AdmobHelper.config = config;
    }

	public static AdConfig getAdConfig() {
		return config;
	}

	public static final LogObject LOG = new LogObject("AdMob");
    
    /**
     * Counts sampling attempts across the chain of retries in setAdViewBackground; only commit
     * sets it back to 0.
     */
    private int repeatCnt = 0;
    /**
     * new Handler() binds to the Looper of the thread that constructs this helper, so the sampling
     * runnables run on that thread.
     */
    private Handler handler = new Handler();
    
    /**
     * Registers the preloader as the loaded-listener for each native format that config enables,
     * so a successful load arrives at its onAppInstallAdLoaded or onContentAdLoaded. If building
     * or starting the loader throws, the error is only logged and the preloader receives no
     * callback.
     */
    public void initNative(final AdmobPreloader type) {
        try {
	    	AdLoader.Builder builder = new AdLoader.Builder(CameraApplication.getContext(), getNativeUnitId(type));
	
	        if (config.appInstall)
	            builder.forAppInstallAd(type);
	        
	        if (config.content)
	            builder.forContentAd(type);
	        
	        // Only failure is reported from here; success reaches the preloader through the format
	        // listeners registered above.
	        builder.withAdListener(new AdListener() {
	            @Override
	            public void onAdFailedToLoad(int errorCode) {
	                super.onAdFailedToLoad(errorCode);
	                type.onNativeAdFailedToLoad();
	            }
	        });
	        
	        AdLoader adLoader = builder.build();
	        adLoader.loadAd(new AdRequest.Builder()
	        	.setContentUrl(CONTENT_URL)
	        	.build());
        } catch (Throwable e) {
        	NeloLog.warn(e, "ADMOB_NATIVE_LOAD_FAIL", "");
        }
    }

    /**
     * The listener hands this same AdView to the preloader once it loads, and the preloader later
     * passes it to populateHouseAdView; only the loadAd call is guarded against exceptions.
     */
    public void initHouse(final AdmobPreloader type) {
        final AdView adView = new AdView(CameraApplication.getContext());
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(getHouseUnitId(type));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            	super.onAdLoaded();
            	type.onHouseAdLoaded(adView);
            }
            
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                type.onHouseAdFailedToLoad();
            }
        });

        try {
	        adView.loadAd(new AdRequest.Builder()
	        	.setContentUrl(CONTENT_URL)
	        	.build());
        } catch (Throwable e) {
        	NeloLog.warn(e, "ADMOB_HOUSE_LOAD_FAIL", "");
        }
    }

    /**
     * With HOUSE_ONLY_EMULATED the test id is used for either placement; otherwise SHARE gets the
     * share-specific id and GALLERY gets the default id.
     */
    private String getHouseUnitId(AdmobPreloader type) {
        return config == AdConfig.HOUSE_ONLY_EMULATED ? AD_TEST_UNIT_ID : type == AdmobPreloader.SHARE ? AD_HOUSE_UNIT_ID_FOR_SHARE : AD_HOUSE_UNIT_ID;
    }

    private String getNativeUnitId(AdmobPreloader type) {
        return type == AdmobPreloader.SHARE ? AD_NATIVE_UNIT_ID_FOR_SHARE : AD_NATIVE_UNIT_ID;
    }
    
	/**
	 * The banner is detached from any previous parent first because a View can belong to only one
	 * parent, and the preloader hands out the same AdView again while it is SHOWN. Sampling then
	 * starts so the container background matches the banner.
	 */
	public FrameLayout populateHouseAdView(Activity activity, AdView houseAdView) {
		FrameLayout adHouseView = (FrameLayout)activity.getLayoutInflater().inflate(R.layout.ad_house, null);
		RelativeLayout houseBg = (RelativeLayout)adHouseView.findViewById(R.id.ad_house);
		if (houseAdView.getParent() != null) {
			((ViewGroup)houseAdView.getParent()).removeView(houseAdView);
		}
		houseBg.addView(houseAdView);
		setAdViewBackground(houseBg, houseAdView);
		return adHouseView;
	}

	/**
	 * Returns null when the ad is neither an app-install ad nor a content ad.
	 */
	public NativeAdView populateNativeAdView(Activity activity, NativeAd nativeAd) {
		NativeAdView adView = null;
		if (nativeAd instanceof NativeAppInstallAd) {
		    adView = (NativeAdView)activity.getLayoutInflater().inflate(R.layout.ad_app_install, null);
		    populateAppInstallAdView((NativeAppInstallAd)nativeAd, (NativeAppInstallAdView)adView);
		} else if (nativeAd instanceof NativeContentAd) {
	        adView = (NativeAdView)activity.getLayoutInflater().inflate(R.layout.ad_content, null);
	        populateContentAdView((NativeContentAd)nativeAd, (NativeContentAdView)adView);
		}
		return adView;
	}
	
    /**
     * Populates a {@link NativeAppInstallAdView} object with data from a given
     * {@link NativeAppInstallAd}.
     *
     * @param nativeAppInstallAd the object containing the ad's assets
     * @param adView             the view to be populated
     */
    public void populateAppInstallAdView(NativeAppInstallAd nativeAppInstallAd,
    		NativeAppInstallAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        View view = adView.findViewById(R.id.appinstall_call_to_action);
        // The call-to-action background is styled through the skin with a deep copy before the
        // view is registered with the ad view.
        ResType.BG.apply(view, Option.DEEPCOPY, StyleGuide.BG01_01);
        adView.setCallToActionView(view);

        // Some assets are guaranteed to be in every NativeAppInstallAd.
        ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
        ((Button) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());
        ((ImageView) adView.getIconView()).setImageDrawable(
                nativeAppInstallAd.getIcon().getDrawable());

        // The star rating is optional; when it is absent, the RatingBar keeps whatever value the
        // layout gives it.
        if (nativeAppInstallAd.getStarRating() != null) {
        ((RatingBar) adView.getStarRatingView())
                .setRating(nativeAppInstallAd.getStarRating().floatValue());
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAppInstallAd);
    }

    /**
     * Populates a {@link NativeContentAdView} object with data from a given
     * {@link NativeContentAd}.
     *
     * @param nativeContentAd the object containing the ad's assets
     * @param adView          the view to be populated
     */
    public void populateContentAdView(NativeContentAd nativeContentAd,
                                               NativeContentAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setImageView(adView.findViewById(R.id.contentad_image));
        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));
        View view = adView.findViewById(R.id.contentad_call_to_action);
        ResType.BG.apply(view, Option.DEEPCOPY, StyleGuide.BG01_01);
        adView.setCallToActionView(view);

        // Some assets are guaranteed to be in every NativeContentAd.
        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());
        ((TextView) adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());

        List<NativeAd.Image> images = nativeContentAd.getImages();

        // Only the first image is shown; with no images, the image view stays as it was inflated.
        if (images != null && images.size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeContentAd);
    }
    
    /**
     * Tints adLayout with the banner's own color once it has rendered. Each call bumps repeatCnt
     * and, below the limit, posts a capture after PEEK_INTERVAL ms. A null drawing cache or a zero
     * pixel re-enters this method, and a usable pixel is committed. For example, if the banner
     * first draws on the fourth sample, repeatCnt reaches 4 and commit then resets it.
     */
    private void setAdViewBackground(final View adLayout, final AdView adView) {
        repeatCnt++;
        if (repeatCnt >= MAX_RETRY) {
            LOG.warn("== AdmobHelper.setAdViewBackground expired ==");
            commit(adLayout, 0);
        }
        else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The drawing cache is built for each sample and destroyed in finally, so it
                    // is released on the retry returns as well.
                    adView.buildDrawingCache();
                    try {
                        Bitmap captureImage = adView.getDrawingCache();
                        if (captureImage == null) {
                            LOG.warn("== AdmobHelper.setAdViewBackground retry image null" + repeatCnt);
                            setAdViewBackground(adLayout, adView);
                            return;
                        }
                        int pixel = captureImage.getPixel(3, 3); // some trick for getting stable color
                        LOG.debug(String.format("color hex #%08X", pixel));
                        // A value of 0 is fully transparent, which is taken to mean the banner has
                        // not drawn yet.
                        if (pixel == 0) {
                            LOG.warn("== AdmobHelper.setAdViewBackground retry color invalid " + repeatCnt);
                            setAdViewBackground(adLayout, adView);
                            return;
                        }
                        commit(adLayout, pixel);
                    } finally {
                        adView.destroyDrawingCache();
                    }
                }
            }, PEEK_INTERVAL);
        }
    }
    
    /**
     * On expiry colorValue is 0, which leaves the background transparent; resetting the counter
     * gives the next populateHouseAdView a full retry budget.
     */
    private void commit(View adLayout, int colorValue) {
        adLayout.setBackgroundColor(colorValue);
        repeatCnt = 0;
    }

	/**
	 * appInstall and content choose the native formats initNative requests. house permits the
	 * banner path only together with the GTM flag checked in AdmobPreloader.load.
	 * HOUSE_ONLY_EMULATED always takes the banner path with the test unit id, and on failure it
	 * goes to FAILED with no native fallback.
	 */
	public enum AdConfig {
		ALL(true, true, true), 
		APP_INSTALL(true, false, false), 
		CONTENT(false, true, false), 
		HOUSE_ONLY_EMULATED(false, false, true);
		
		public final boolean appInstall;
		public final boolean content;
		public final boolean house;
		
		AdConfig(boolean appInstall, boolean content, boolean house) {
			this.appInstall = appInstall;
			this.content = content;
			this.house = house;
		}
	}
}
