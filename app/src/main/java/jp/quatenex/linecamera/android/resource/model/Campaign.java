/*
 * Describes a campaign with localized names, two rates, an image and a link, and acts on that link
 * from an Activity. getName picks a name for a locale. processLink either opens an external URL or
 * launches an installed app whose package id comes from the link's "id" query parameter.
 * getThumbnailUrl builds an image URL on the CDN server.
 */
package jp.quatenex.linecamera.android.resource.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.model.BaseModel;
import jp.quatenex.common.android.utils.util.DeviceUtils;
import jp.quatenex.common.android.utils.util.UrlHandler;
import jp.quatenex.linecamera.android.common.preference.LocaleType;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;

public class Campaign extends BaseModel {
	static final String PARAM_ID = "id";

	protected static final LogObject LOG = new LogObject("njapp");

	public int id;

	public List<LocaledName> details = new ArrayList<LocaledName>();

	public int rate;
	public int secondRate;

	public LinkType linkType;

	public String link;
	public String appScheme;
	public String image;

	public enum LinkType {
		URL,

		STORE,

		APP_OR_STORE,

		EX_URL,
		;
	}

	/**
	 * Shared empty instance with no details and a null linkType.
	 */
	public static Campaign NULL = new Campaign();

	public String getName(LocaleType lt) {
		// Returns the name whose language matches lt, else the first entry's name, else the empty
		// string when there are no details.
		if(!details.isEmpty()) {
			for(LocaledName detail : details) {
				if(detail.language.equals(lt)) {
					return detail.name;
				}
			}

			return details.get(0).name;
		} else {
			return "";
		}
	}

	/**
	 * @return false if fail to process
	 */
	public boolean processLink(Activity owner) {
		try {
			// A null linkType throws here and is caught below, so the method returns false; URL
			// and STORE go to the default case and also return false.
			switch (linkType) {
			case EX_URL: {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setData(Uri.parse(link));
				owner.startActivity(intent);
				return true;
			}

			case APP_OR_STORE: {
				String packageId = getPackageIdFromMarketUrl(link);

				if(DeviceUtils.isAppInstalled(packageId)) {
					UrlHandler processor =new UrlHandler(
							owner);
					// If the scheme cannot be started, the package's launch intent is used
					// instead; either way the link counts as handled.
					boolean result = processor.startActivityForUrl(appScheme);
					if (!result) {
						LOG.warn("failed to run appScheme");
						Intent intent = owner
								.getPackageManager()
								.getLaunchIntentForPackage(
										packageId);
						owner.startActivity(intent);
					}
					return true;
				}

				// When the app is not installed nothing is launched and false is returned.
				break;
			}

			default:
				return false;
			}
		} catch (Exception e) {
			LOG.warn("failed to run processLink");
		}

		return false;
	}

	static String getPackageIdFromMarketUrl(String url) {
		String id = null;
		try {
			// A link ending in "?id=com.example.app" gives "com.example.app"; a missing parameter
			// gives null.
			id = Uri.parse(url).getQueryParameter(PARAM_ID);
		} catch (Exception e) {
			LOG.warn(e);
		}
		return id;
	}

	public static void runScheme(Activity activity, String scheme, String packageId) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(scheme)));
		} catch (Exception e) {
			LOG.warn("runScheme failed", e);
			try {
				Intent intent = activity.getPackageManager().getLaunchIntentForPackage(
						packageId);
				activity.startActivity(intent);
			} catch (Exception ex) {
				LOG.warn("runScheme failed", e);
			}
		}
	}

	public String getThumbnailUrl() {
		// With id 12 and image "banner" the result is the CDN server base followed by
		// "campaign/12/banner.png".
		StringBuilder builder = new StringBuilder(ServerTypeHelper.getCDNServer());
		builder.append("campaign/");
		builder.append(id);
		builder.append("/");
		builder.append(image);
		builder.append(".png");
		return builder.toString();
	}

}
