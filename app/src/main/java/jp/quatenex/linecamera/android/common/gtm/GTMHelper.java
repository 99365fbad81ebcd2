/*
 * Loads a Google Tag Manager container, picking the release or beta container from the server
 * type, and pushes screen, event, exception and close-screen events into the Tag Manager data
 * layer. initGTM starts an asynchronous load. On success its callback stores the holder and
 * registers a function-call tag callback that copies the container's AdMob on/off and house flags
 * into GTMPreference. It also re-registers that callback whenever a new container becomes
 * available, then pushes the AdMob screen event. Each push method gets the data layer through
 * TagManager.getInstance on every call, and pushOpenScreenEventWithBCookie adds a 0..999 bucket
 * derived from a stored cookie's hash.
 */
package jp.quatenex.linecamera.android.common.gtm;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.Map;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.nstat.ValueStore;
import jp.quatenex.common.android.notice.commons.LogObject;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.resource.helper.ServerType;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;

public class GTMHelper {

	public static final String REAL_CONTAINER_ID = "GTM-REAL_CONTAINER_ID";
	public static final String BETA_CONTAINER_ID = "GTM-BETA_CONTAINER_ID";
	
	public static final String SCREEN_NAME_ADMOB = "adMobOnOff";
	public static final String SCREEN_NAME_INSTALL = "first_launch";

    /**
     * Used to scale an int hash (-2147483648 ~ 2147483647) into 0 ~ ACCURACY.
     */
    private static final int ACCURACY = 1000;
    /**
     * Integer.MAX_VALUE and MIN_VALUE divided by ACCURACY with truncation, so value / ACCURACY
     * always lies in MIN..MAX.
     */
    private static final int MAX = 2147483;
    private static final int MIN = -2147483;

	private static GTMServerType getGTMServerType() {
		return ServerTypeHelper.getServerType() == ServerType.RELEASE ?
				GTMServerType.REAL : GTMServerType.BETA;
	}

	private static String TAG = "GoogleTagManager";
	private static final LogObject LOG = new LogObject(TAG);

	private GTMHelper() {}

	public static void initGTM(final Context context) {
		TagManager tagManager = TagManager.getInstance(context);
		// Modify the log level of the logger to print out verbose logging.
		tagManager.setVerboseLoggingEnabled(AppConfig.isDebug());

		GTMServerType serverType = getGTMServerType();
		// Passes the bundled raw container resource as the default, used when no saved or
		// downloaded container is available.
		PendingResult<ContainerHolder> pending =
				tagManager.loadContainerPreferNonDefault(
						serverType.containerId,
						serverType.containerResId);

		pending.setResultCallback(new ResultCallback<ContainerHolder>() {
			@Override
			public void onResult(ContainerHolder containerHolder) {
				// The holder is stored before the status check, so it is set even when loading
				// failed.
				ContainerHolderSingleton.setContainerHolder(containerHolder);
				Container container = containerHolder.getContainer();
				if (!containerHolder.getStatus().isSuccess()) {
					Log.e(TAG, "failure loading container: " + container);
				} else {
					Log.e(TAG, "success loading container");
					ContainerHolderSingleton.setContainerHolder(containerHolder);
					// Function-call callbacks belong to one container, so they are registered now
					// and again by the listener for every newly available container.
					ContainerLoadedCallback.registerCallbacksForContainer(container);
					containerHolder.setContainerAvailableListener(new ContainerLoadedCallback());
					onReady(context);
				}
			}
		});
	}
	
	private static void onReady(final Context context) {
		pushOpenScreenEvent(context, SCREEN_NAME_ADMOB);
	}

	public static void pushOpenScreenEventWithBCookie(final Context context, String screenName) {
		String nnbCookie = ValueStore.getNNB(context);
		// Stays -1 when no cookie is stored; otherwise normalize yields 0..999.
		int nb = -1;
		if(nnbCookie != null) {
			int value = nnbCookie.hashCode();
			nb = normalize(value);
		}
		pushOpenScreenEvent(context, screenName, nb);
	}

	public static void pushOpenScreenEvent(Context context, String screenName, int nb) {
		DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();

		dataLayer.pushEvent("screenVisible",
				DataLayer.mapOf("screenName", screenName, "nb", nb));

		LOG.debug("event: screenVisible, screenName: "+screenName+", nb: "+nb);
	}

	public static void pushOpenScreenEvent(Context context, String screenName) {
		DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();

		dataLayer.pushEvent("screenVisible",
				DataLayer.mapOf("screenName", screenName));
		LOG.debug("event: screenVisible, screenName: "+screenName);
	}

	public static void pushEvent(Context context, String screenName, String category, String action, String label, String cdText) {
		DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();

		dataLayer.pushEvent("gaEvent",
				DataLayer.mapOf(
						"screenName", screenName,
						"category", category,
						"action", action,
						"label", label,
						"cdText", cdText));
	}
	
	public static void pushException(Context context, String screenName) {
		DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();

		dataLayer.pushEvent("exception", 
				DataLayer.mapOf("screenName", screenName,
						"description", "Clicked the Exception Button"));
	}


	public static void pushCloseScreenEvent(Context context, String screenName) {
		DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();
		dataLayer.pushEvent("closeScreen",
				DataLayer.mapOf("screenName", screenName));
	}

	public static void dispatchHits(Context context) {
		TagManager.getInstance(context).dispatch();
	}

	private static int normalize(int value) {
		// Shifts value / ACCURACY into 0..4294966, divides by the range size 4294967 and scales by
		// 1000. Example: MAX_VALUE gives 2147483, shifted 4294966, ratio 0.99999977, result 999;
		// MIN_VALUE gives 0; a hash of 0 gives 2147483/4294967*1000 = 499.9998, truncated to 499.
		return (int)(((value / ACCURACY) - MIN) / (double)(MAX - MIN + 1) * (double)ACCURACY);
	}

	private static class ContainerLoadedCallback implements ContainerHolder.ContainerAvailableListener {
		@Override
		public void onContainerAvailable(ContainerHolder containerHolder, String s) {
			Container container = containerHolder.getContainer();
			registerCallbacksForContainer(container);
		}

		public static void registerCallbacksForContainer(Container container) {
			// The tag name depends on the server type, so beta and release containers drive
			// different tags.
			container.registerFunctionCallTagCallback(getGTMServerType().admobTagName,
					new Container.FunctionCallTagCallback() {
						@Override
						public void execute(String tagName, Map<String, Object> parameters) {
							try {
								// Values must be strings: "on" stores true, any other string
								// stores false, and a missing key leaves the stored flag
								// unchanged; a non-string value throws ClassCastException, which
								// is caught and logged below.
								String admob = (String) parameters.get("onOff");
								if (admob != null) {
									GTMPreference.instance().putAdmobOnOff(admob.equals("on"));
								}

								String house = (String) parameters.get("houseOnOff");
								if (house != null) {
									GTMPreference.instance().putAdmobHouse(house.equals("on"));
								}

							} catch (Exception e) {
								LOG.warn(e);
							}
						}
					});
		}
	}

	/**
	 * Binds each environment to its container id, bundled default container resource and AdMob tag
	 * name.
	 */
	private enum GTMServerType {
		BETA(GTMHelper.BETA_CONTAINER_ID, R.raw.gtm_container_beta, "adMobBeta"),
		REAL(GTMHelper.REAL_CONTAINER_ID, R.raw.gtm_container_real, "adMobReal"),
		;
		private final String containerId;
		private final int containerResId;
		private final String admobTagName;

		GTMServerType(String containerId, int containerResId, String admobTagName) {
			this.containerId = containerId;
			this.containerResId = containerResId;
			this.admobTagName = admobTagName;
		}
	}
}
