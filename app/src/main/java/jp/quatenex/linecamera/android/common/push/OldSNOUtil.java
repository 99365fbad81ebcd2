/*
 * Derives and caches an older device serial from the device's MAC address and device ID, folded
 * through SHA-1 into 20 hex characters. getOldSNO reads the static context, so setContext must be
 * called first. The MAC comes from device_info.mhg in app-private storage when it holds a
 * well-formed address. Otherwise an emulator gets a random address and a real device queries
 * WifiManager, briefly switching Wi-Fi on if needed. Either source's address is saved back to the
 * file, so later calls read the same value.
 */
package jp.quatenex.linecamera.android.common.push;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.linecamera.android.common.util.TelephonyManagerHelper;

public class OldSNOUtil {

	/**
	 * Volatile so the double-checked locking in getOldSNO publishes the computed value to other
	 * threads; an empty string counts as computed and is never recalculated.
	 */
	private static volatile String sOldSNO;

	public static final LogObject LOG = SNOHelper.LOG;

	public static String getOldSNO() {
		if (sOldSNO == null) {
			synchronized (OldSNOUtil.class) {
				if (sOldSNO == null) {
					// When the MAC lookup yields exactly the fixed address 02:00:00:00:00:00, the
					// serial is the empty string and no device ID is read.
					if("02:00:00:00:00:00".equals(getMacAddress(context))) {
						sOldSNO = "";
					} else {
						sOldSNO = getUdid(context);
						if(StringUtils.isEmpty(sOldSNO)){
							sOldSNO = SNOCompensator.getSNO();
						}
					}
				}
			}
			if (AppConfig.isDebug())
				LOG.info("===== OldSNO " + sOldSNO);
		}

		return sOldSNO;
	}

	/**
	 * Package-visible static state set by setContext and read only by getOldSNO; other methods
	 * take their own Context.
	 */
	static Context context;

	public static void setContext(Context c) {
		context = c;
	}
	
	/*
	 * This function gets an encrypted UDID. This old UDID is calculated by old
	 * algorithm from the MAC address and the device ID and represented by 20
	 * hex characters.
	 */
	public static String getUdid(Context context) {
		// The hash input is MAC followed by device ID, either of which may be empty, e.g.
		// "aa:bb:cc:dd:ee:ff" plus "" hashes the MAC alone; getBytes uses the platform default
		// charset.
		String udid = null;

		String deviceId = getNonNullDeviceId(context);

		String macAddress = null;
		try {
			macAddress = getMacAddress(context);
		} catch (Exception e) {
			LOG.error("Fail to get Device ID.", e);
		}

		if (AppConfig.isDebug()) {
			LOG.debug("getUdid> Device ID = " + deviceId);
			LOG.debug("getUdid> Mac Address = " + macAddress);
		}

		if (TextUtils.isEmpty(macAddress)) {
			macAddress = "";
		}

		String macAddressDeviceId = macAddress + deviceId;
		udid = encryptByteArrayTo20Chars(macAddressDeviceId.getBytes());

		if (AppConfig.isDebug()) {
			LOG.debug("Encrypted String : " + udid);
		}
		return udid;
	}
	
	/**
	 * Never returns null: a null ID or any exception from the helper yields "", and no second
	 * attempt is made.
	 */
	static String getNonNullDeviceId(Context context) {
		String deviceId = null;
		try {
			deviceId = TelephonyManagerHelper.INSTANCE.getDeviceId(context);
			if (deviceId == null) {
				deviceId = "";
			}
		} catch (Exception e) {
			// exception 발생시에는 재시도 하지 않음
			LOG.warn("failed to get deviceId", e);
			if (deviceId == null) {
				deviceId = "";
			}
		}
		return deviceId;
	}

	private static final int RETRY_INIT_MILLI_SEC = 100;

	/*
	 * This function gets Mac Address. It is read from the device info file
	 * first and retrieved from the device when the file has no valid one.
	 */
	public static String getMacAddress(Context context) {
		// Order is file first, then emulator check, then live device query; a file value that
		// fails the pattern is ignored rather than deleted and is overwritten once a new address
		// is saved.
		String macAddress = null;

		// get mac address from device_info.mhg
		if (existFile(context)) {

			if (AppConfig.isDebug()) {
				LOG.debug("Device info file exists.");
			}

			macAddress = getStringFromFile(context, DEVICE_INFO_FILE);
		}

		if (macAddress != null) {
			if (macAddress.matches(MAC_ADDRESS_REG_EXPRESSION)) {
				if (AppConfig.isDebug()) {
					LOG.debug("Return Correct MacAddress. " + macAddress);
				}
				return macAddress;
			} else {
				if (AppConfig.isDebug()) {
					LOG.debug("Device info has wrong MacAddress. " + macAddress);
				}
			}
		} else {
			if (AppConfig.isDebug()) {
				LOG.debug("MacAddress has not been saved before.");
			}
		}

		// If mac address is not retrieved from file, get mac address from
		// wifi settings.
		// And save into the file that has its own format.
		if (isRunningOnEmulator()) {
			// The random address is persisted immediately, so later calls read it from the file
			// and an emulator keeps one stable address.
			macAddress = generateMacAddress();
			saveMacAddressToFile(context, macAddress);
		} else {
			macAddress = getMacAddressFromDevice(context);
		}

		return macAddress;
	}
	

	/**
	 * Requires both "generic" and "sdk" in the fingerprint; when Build.FINGERPRINT is empty, the
	 * DEVICE:MODEL:PRODUCT string is tested instead.
	 */
	private static boolean isRunningOnEmulator() {
		String fingerprint = fingerprinting();
		return (fingerprint.contains("generic") && fingerprint.contains("sdk"));
	}

	private static String fingerprinting() {
		return TextUtils.isEmpty(Build.FINGERPRINT) ? buildFingerprint() : Build.FINGERPRINT;
	}

	private static String buildFingerprint() {
		StringBuilder sb = new StringBuilder();
		sb.append(Build.DEVICE).append(":");
		sb.append(Build.MODEL).append(":");
		sb.append(Build.PRODUCT);
		return sb.toString();
	}
	
	private static String generateMacAddress() {
		return generateMacAddress("ff:ff:ff:00:00:00", "ff:ff:ff:ff:ff:ff");
	}

	/**
	 * Each of the six octets is drawn uniformly from its own inclusive range; with the defaults
	 * the first three are always ff and each later one uses nextInt(256) + 0, giving e.g.
	 * ff:ff:ff:3a:07:c1 in lowercase.
	 */
	private static String generateMacAddress(String firstRange, String lastRange) {
		String[] firstSplit = firstRange.split(":");
		String[] lastSplit = lastRange.split(":");

		StringBuilder sb = new StringBuilder();
		Random r = new Random();
		int first = 0;
		int last = 0;
		int num = 0;
		for (int i = 0; i < 6; i++) {
			first = Integer.valueOf(firstSplit[i], 16);
			last = Integer.valueOf(lastSplit[i], 16);
			num = r.nextInt(last - first + 1) + first;
			sb.append(String.format("%02x", num));

			if (i != 5) {
				sb.append(":");
			}
		}
		return sb.toString();
	}

	/**
	 * Runs the device query on a new thread and discards the result; the useful effect is that a
	 * valid address gets saved to the device info file.
	 */
	public static void loadMacAddressFromDevice(final Context context) {
		new Thread() {
			@Override
			public void run() {
				getMacAddressFromDevice(context);
			}
		}.start();
	}
	
	/**
	 * Turns Wi-Fi on only when it is off and reports true; if Wi-Fi is already on it throws, and
	 * the caller's catch ends the retry loop.
	 */
	private static boolean setWifiOnOrThrow(Context context) throws Exception {
		if(!isWifiOn(context))
			setWifiMode(context, true);
		else
			throw new IllegalStateException("Fail to get MAC Address cause of unknown error.");
		
		return true;
	}

	// When failed to get mac address from wifi settings, turn on wifi and
	// retry with growing intervals. Wifi is turned off again once the mac
	// address has been retrieved.
	private static String getMacAddressFromDevice(Context context) {
		String macAddress = null;
		try {
			boolean isSwitchedWifi = false;
			// i runs 1, 2, 4, 8, 16, 32: six reads, each failure followed by a sleep of 100 * i
			// ms, up to 6300 ms in total. Only after the first failure is Wi-Fi switched on.
			for (int i = 1; i <= 32; i*=2) {
				macAddress = getMacAddrByWifiManager(context);
				if (macAddress != null
						&& macAddress.matches(MAC_ADDRESS_REG_EXPRESSION)) {
					saveMacAddressToFile(context, macAddress);
					// Wi-Fi is switched back off only on success; when all attempts fail after it
					// was enabled here, it stays on.
					if(isSwitchedWifi)
						setWifiMode(context, false);
					return macAddress;
				}

				try {
					if(i == 1)
						isSwitchedWifi = setWifiOnOrThrow(context);
					
					Thread.sleep(RETRY_INIT_MILLI_SEC * i);

				} catch (InterruptedException e) {
					LOG.error("Fail to retry to get MAC Address.");
					break;
				} catch (Exception e) {
					LOG.error("Fail to set enable wifi.", e);
					break;
				}
			}
			
		} catch (Exception e) {
			LOG.error("Fail to get MAC Address.");
		}
		return macAddress;
	}

	/**
	 * SHA-1 gives 20 bytes; byte i is XORed with byte i + 10 and the result written as two hex
	 * digits, e.g. 0xF3 (-13 + 256 = 243) XOR 0x0A = 0xF9 gives "f" from 249 >> 4 and "9" from 249
	 * & 15, so the output is always 20 characters.
	 */
	private static String encryptByteArrayTo20Chars(byte[] plane) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			byte[] encrypted = sha.digest(plane);
			int a, b;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 10; ++i) {
				a = encrypted[i];
				b = encrypted[i + 10];
				if (a < 0) {
					a += 256;
				}
				if (b < 0) {
					b += 256;
				}
				b = a ^ b;
				sb.append(Integer.toHexString(b >> 4)).append(
						Integer.toHexString(b & 15));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new InternalError("SHA-1 not supported");
		}
	}

	private final static String DEVICE_INFO_FILE = "device_info.mhg";
	/**
	 * Matched against the whole string: two hex digits then five groups of any single non-hex
	 * separator plus two hex digits, so "00-1a-2b-3c-4d-5e" and "00:1a:2b:3c:4d:5e" both pass.
	 */
	private final static String MAC_ADDRESS_REG_EXPRESSION = "[0-9a-fA-F]{2}(?:[^0-9a-fA-F][0-9a-fA-F]{2}){5}";

	private static boolean existFile(Context context) {
		File file = context.getFileStreamPath(DEVICE_INFO_FILE);
		
		try {
			if (file.exists())
				return true;
		} catch (Exception e) {
			LOG.error("Fail to check existFile.");
		}
		return false;
	}

	/**
	 * Reads only the first line; returns null when the file is missing, empty or unreadable, which
	 * getMacAddress treats as nothing saved.
	 */
	static String getStringFromFile(Context context, String fileName) {
		FileInputStream fis = null;
		BufferedReader br = null;
		String tempString = null;
		try {
			fis = context.openFileInput(fileName);
			br = new BufferedReader(new InputStreamReader(fis));
			tempString = br.readLine();
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}

				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				LOG.warn(e);
			}
		}

		return tempString;
	}

	private static void saveMacAddressToFile(Context context, String writeString) {
		boolean saveSuccess = writeToFile(context, writeString, DEVICE_INFO_FILE);
		if (saveSuccess) {
			if (AppConfig.isDebug())
				LOG.debug("Success to save device info file");
		} else {
			LOG.error("Fail to save device info file");
		}
	}


	/*
	 * This function writes given strings on given file.
	 */
	static boolean writeToFile(Context context, String writeString,
			String fileName) {
		File saveFile = context.getFileStreamPath(fileName);
		FileWriter fw = null;
		boolean saveSuccess = false;
		try {
			fw = new FileWriter(saveFile);
			fw.append(writeString);
			fw.flush();
			saveSuccess = true;
		} catch (IOException e) {
			LOG.error("Fail to write file.", e);
		} finally {
			try {
				if (fw != null) {
					fw.close();
				}
			} catch (IOException e) {
				LOG.error("Fail to write file.", e);
			}
		}

		return saveSuccess;
	}

	private static void setWifiMode(Context context, boolean enabled) throws Exception {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(enabled);
		
		if (AppConfig.isDebug()) {
			LOG.debug("Enable WifiMode : " + enabled);
		}
	}

	private static boolean isWifiOn(Context context) throws Exception {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}

	/**
	 * Any character that is not a hex digit or colon becomes a colon, e.g. "00-1A-2B-3C-4D-5E"
	 * becomes "00:1A:2B:3C:4D:5E"; null when WifiManager reports no connection info or no address.
	 */
	private static String getMacAddrByWifiManager(Context context) throws Exception {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		String result = null;
		if (wifiInfo != null && wifiInfo.getMacAddress() != null)
			result = wifiInfo.getMacAddress();

		if (AppConfig.isDebug())
			LOG.debug("MAC Address1 : " + result);

		if (result != null)
			result = result.replaceAll("[^0-9a-fA-F:]", ":");

		if (AppConfig.isDebug())
			LOG.debug("MAC Address2 : " + result);

		return result;
	}
}
