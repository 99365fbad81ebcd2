package jp.quatenex.linecamera.android.common.helper;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Country of the SIM, lower case ISO code. A debug setting can emulate another country.
 */
public class SimHelper {

	private static Context context;
	private static String emulatedCountryIso;

	public static void setContext(Context context) {
		SimHelper.context = context;
	}

	public static void setEmulatedCoountryIso(String countryIso) {
		emulatedCountryIso = countryIso;
	}

	/**
	 * @return the emulated country if set, else the SIM's, or "" when there is none
	 */
	public static String getCountryIso() {
		if (emulatedCountryIso != null) {
			return emulatedCountryIso.toLowerCase();
		}
		TelephonyManager tm = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String iso = tm == null ? null : tm.getSimCountryIso();
		return iso == null ? "" : iso.toLowerCase();
	}
}
