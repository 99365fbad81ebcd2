/*
 * Builds a per-device identifier by hashing the Android ID together with a telephony device ID or
 * the build serial, and caches it for the process in getSNO. setContext must run before getSNO,
 * getTDID, getDeviceId or the first use of Migration, because each of them reads the shared static
 * context. Migration uses a stored flag so its check completes once: it compares the current
 * identifier with the one from OldSNOUtil and, when they differ and the reported MAC address is
 * not INVALID_MAC_ADDRESS, posts both to the server. md5 turns each raw identifier into 32
 * lowercase hex digits.
 */
package jp.quatenex.linecamera.android.common.push;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;

import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.linecamera.android.common.billing.SecureReturnParam;
import jp.quatenex.linecamera.android.common.preference.HandyPreference;
import jp.quatenex.linecamera.android.common.util.TelephonyManagerHelper;
import jp.quatenex.linecamera.android.resource.exception.ServerErrorException;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.model.MigrationResult;
import jp.quatenex.linecamera.android.resource.model.ResultContainer;
import jp.quatenex.linecamera.android.resource.net.HttpJsonBodyPostRequestStrategy;
import jp.quatenex.linecamera.android.resource.net.NetworkHelper;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class SNOHelper {
    public static final LogObject LOG = new LogObject("SNO");

    private static final String EMPTY_STRING = "";
    private static final String DEVICE_PREFIX = "n";

    /**
     * Volatile so the double-checked read in getSNO sees a fully written value; it stays null
     * while getDeviceId returns null, so later calls try again.
     */
    private static volatile String sSNO;
    /**
     * Shared with the Migration enum, whose constructor copies it, so it must be set before
     * Migration.INSTANCE is first touched.
     */
    static Context context;

    public static void setContext(Context context) {
        SNOHelper.context = context;
        SNOCompensator.context = context;
        OldSNOUtil.setContext(context);
    }

    /**
     * double check lock.
     */
    public static String getSNO() {
        // If getDeviceId returns null, nothing is cached and every later call repeats the lookup
        // and the debug log.
        if (sSNO == null) {
            synchronized (SNOHelper.class) {
                if (sSNO == null) {
                    sSNO = getDeviceId();
                }
            }

            if (AppConfig.isDebug()) {
                LOG.info("===== SNO " + sSNO);
            }
        }

        return sSNO;
    }

    /**
     * Hashes the same inputs as getDeviceId but always uses the one-letter prefix "n" and has no
     * random fallback, so the two methods give different strings for one device. It returns null
     * when both ids are empty or when any step throws, for example while context is still null.
     */
    public static String getTDID() {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (null == androidId) {
                androidId = EMPTY_STRING;
            }
            String deviceId = TelephonyManagerHelper.INSTANCE.getDeviceId(context);
            if (null == deviceId) {
                deviceId = Build.SERIAL;
            }
            // A serial of "unknown" counts as absent, so it adds nothing to the hashed input.
            if ((null == deviceId) || deviceId.equals("unknown")) {
                deviceId = EMPTY_STRING;
            }
            
            String deviceIdLevel3 = androidId + deviceId;
            if (deviceIdLevel3.isEmpty() == false) {
                String hash = md5(deviceIdLevel3);
                StringBuilder snoBuf = new StringBuilder(DEVICE_PREFIX);
                snoBuf.append(hash);
                return snoBuf.toString();
            }
        } catch (Exception e) {
            //N/A
        }
        return null;
    }
    /**
     * The prefix records which sources fed the hash: 'a' for the Android ID, then 'd' for a
     * telephony ID or, failing that, 's' for a usable serial. Example: Android ID present,
     * telephony ID null, serial "X1" gives prefix "as" and md5(androidId + "X1"). Exceptions yield
     * null.
     */
    public static String getDeviceId() {
        try {
            StringBuilder sno = new StringBuilder();

            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (StringUtils.isEmpty(androidId)) {
                androidId = EMPTY_STRING;
            } else {
                sno.append('a');
            }

            String deviceId = TelephonyManagerHelper.INSTANCE.getDeviceId(context);
            if (!StringUtils.isEmpty(deviceId)) {
                sno.append('d');
            } else {
                deviceId = Build.SERIAL;
                if (StringUtils.isEmpty(deviceId) || deviceId.equals("unknown")) {
                    deviceId = EMPTY_STRING;
                } else {
                    sno.append('s');
                }
            }

            String deviceIdLevel3 = androidId + deviceId;
            
            String prefix = sno.toString();
            // With no source available, a value from SNOCompensator.getRandomUUID() is hashed
            // instead and the prefix becomes "u", so the id is not tied to any hardware value.
            if (deviceIdLevel3.isEmpty()) {
                deviceIdLevel3 = SNOCompensator.getRandomUUID();
                prefix = "u";
            }

            // Pads a one-letter prefix such as "d" or "u" to "0d" or "0u", so the prefix is always
            // two characters and the result is two characters plus the hash.
            if (prefix.length() == 1) {
                prefix = "0" + prefix;
            }
            
            String hash = md5(deviceIdLevel3);
            
            StringBuilder snoBuf = new StringBuilder(prefix);
            snoBuf.append(hash);
            return snoBuf.toString();
        } catch (Exception e) {
            //N/A
        }

        return null;
    }

    /**
     * Make md5 hash.
     * @param src
     * @return 32 hex digits.
     */
    public static String md5(String src) {
        String md5Hash = null;
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // getBytes() uses the platform default charset, so the digest of non-ASCII input
            // depends on that charset.
            digest.update(src.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                // Masking with 0xFF treats the signed byte as 0 to 255; a byte of 10 gives "a",
                // which the loop pads to "0a" so each byte takes exactly two digits.
                String hex = Integer.toHexString(0xFF & b);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }
            md5Hash = hexString.toString();

        } catch (Exception ignore) {
            // Any failure, including a null src, is logged and the method returns null.
            LOG.warn(ignore);
        }

        return md5Hash;
    }

    public enum Migration {
        INSTANCE;

        final String KEY_MIGRATED = "migrated";
        public static final String INVALID_MAC_ADDRESS = "02:00:00:00:00:00";

        Context context;
        HandyPreference pref;
        /**
         * Runs once, on the first access to INSTANCE, capturing SNOHelper.context at that moment;
         * a null context then stays in this singleton.
         */
        private Migration() {
            context = SNOHelper.context;
            pref = new HandyPreference(context, "SNOMigration2", 0);
        }

        /**
         * Returns at once once the flag is set. When migration applies but the current SNO is
         * empty, the flag stays unset so the next call tries again; if the server request throws,
         * the exception reaches the caller and the flag also stays unset.
         */
        public void checkMigration() throws Exception {
            if (isMigrated()) {
                return;
            }

            //Reinstalled. But previously, MAC address was succeeded to get
            if (INVALID_MAC_ADDRESS.equals(OldSNOUtil.getMacAddress(context)) == false
                    && (SNOHelper.getSNO() == null || SNOHelper.getSNO().equals(OldSNOUtil.getOldSNO()) == false)) {
                if (StringUtils.isEmpty(SNOHelper.getSNO()) == false) {
                    requestMigrationToServer();
                    setMigrated(true);
                }
            } else {
                LOG.debug("no need to migrate");
                setMigrated(true);
            }
        }

        public boolean isMigrated() {
            return pref.getBoolean(KEY_MIGRATED, false);
        }

        public void setMigrated(boolean migrated) {
            if (migrated) {
                LOG.debug("== migration completed ==");
            }
            pref.putBoolean(KEY_MIGRATED, migrated);
        }

        /**
         * Posts a JSON body holding the encrypted return parameter, the current SNO and the old
         * SNO, then checks the reply. Any server error or non-success result is thrown as an
         * exception, which keeps checkMigration from setting the flag.
         */
        private void requestMigrationToServer() throws Exception {
            String url  = ServerTypeHelper.getApiServer() + "/shop/availableProduct";
            SecureReturnParam srp = new SecureReturnParam(SNOHelper.getSNO());

            String returnParam = srp.getEncryptedReturnParam();

            HandyHttpClientImpl httpClient = new HandyHttpClientImpl();

            JsonBody body = new JsonBody();
            body.returnParam = returnParam;
            body.deviceId = SNOHelper.getSNO();
            body.oldDeviceId = OldSNOUtil.getOldSNO();

            HttpJsonBodyPostRequestStrategy requestStrategy = new HttpJsonBodyPostRequestStrategy();
            String jsonBody = new Gson().toJson(body);
            requestStrategy.setJsonBody(jsonBody);
            httpClient.setHttpReqeustStategy(requestStrategy);

            HandyProfiler profiler = new HandyProfiler(LOG);
            HttpEntity httpEntity = null;
            InputStream is = null;
            try {

                HttpResponse httpResponse = httpClient.getHttpResponse(url);
                httpEntity = httpResponse.getEntity();

                Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
                // Wraps the body in a gzip decoder only when the server declares gzip encoding;
                // otherwise it reads the raw entity stream.
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(httpEntity.getContent());
                } else {
                    is = httpEntity.getContent();
                }

                Type resultType = new TypeToken<ResultContainer<MigrationResult>>(){}.getType();
                ResultContainer<MigrationResult> resultContainer = new Gson().fromJson(new InputStreamReader(is), resultType);
                // checkError runs before result is read, so error replies are rejected before
                // deviceIdMigrationResult is used.
                ServerErrorException.checkError(resultContainer);

                if (AppConfig.isDebug()) {
                    LOG.info("migration result => " + resultContainer.result.deviceIdMigrationResult);
                }
                // A null or empty migration result counts as success; only a non-empty value other
                // than "SUCCESS" (any case) is thrown.
                if (StringUtils.isNotEmpty(resultContainer.result.deviceIdMigrationResult) &&
                        "SUCCESS".equalsIgnoreCase(resultContainer.result.deviceIdMigrationResult)==false) {
                    throw new ServerErrorException(resultContainer.result.deviceIdMigrationResult);
                }
            } finally {
                if (AppConfig.isDebug()) {
                    profiler.tockWithDebug("requestMigrationToServer " + jsonBody);
                }
                // Runs whether parsing succeeds or throws, releasing the stream, entity and
                // client.
                NetworkHelper.cleanUp(is, httpEntity, httpClient);
            }
        }

        /**
         * Gson uses these field names as the JSON keys of the request body.
         */
        class JsonBody {
            String returnParam;
            String deviceId;
            String oldDeviceId;
        }
    }
}
