/*
 * Sends log events to a log server without blocking the caller. sendLog wraps the work in a
 * runnable and submits it to LogExecutor's executor service. On that thread the runnable builds
 * the URL from the LogType and optional resource type and posts a JSON body of device and user
 * identifiers plus the item id. It then parses the reply, unzipping it when the response says
 * gzip. The reply is only logged in debug builds, and exceptions go out of runThreadSafely to the
 * ExceptionSafeRunnable wrapper.
 */
package jp.quatenex.linecamera.android.resource.helper;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.utils.helper.ExceptionSafeRunnable;
import jp.quatenex.common.android.utils.model.BaseModel;
import jp.quatenex.common.android.utils.model.DeviceInfo;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.common.push.OldSNOUtil;
import jp.quatenex.linecamera.android.common.push.SNOHelper;
import jp.quatenex.linecamera.android.resource.api.GsonHelper;
import jp.quatenex.linecamera.android.resource.net.HttpJsonBodyPostRequestStrategy;
import jp.quatenex.linecamera.android.resource.net.NetworkHelper;
import jp.quatenex.linecamera.android.resource.net.SuffixedUrlBuilder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class AppServerLogHelper {
	public static final LogObject LOG = LogExecutor.LOG;

	/**
	 * Created eagerly when the class loads and shared through getInstance.
	 */
	private static AppServerLogHelper appServerLogHelper = new AppServerLogHelper();

	public static AppServerLogHelper getInstance() {
		return appServerLogHelper;
	}

	/**
	 * Gson serializes these public fields by name, so the field names are the JSON keys the server
	 * receives.
	 */
	static class JsonRequestBody extends BaseModel {
		public String deviceId;
		public String sno;
		public String locale;
		public String tdid;
		public String oldSno;
		public String logId;
	}

	/**
	 * Each constant holds the short code used as the last URL segment, a path prefix and a flag
	 * that picks the secure log server. Only LINE_PROFILE_UPLOAD sets that flag.
	 */
	public static enum LogType {
		SECTION_CATEGORY_VIEW("SCV"),
		SECTION_DOWNLOAD_VIEW("SDV"),
		SECTION_PACKAGE_DOWNLOAD("SPD"),
		CAMPAIGN_VIEW("CPV", "campaign"),
		CAMPAIGN_CLICK("CPD", "campaign"),
		LINE_PROFILE_UPLOAD("LPU", "line", true),
		LAUNCH_BCOOKIE("LBC", "launch")
		;

		final String value;
		final String pathPrefix;
		final boolean isSecure;

		/**
		 * The shorter constructors chain down to the full one with an empty prefix and isSecure
		 * false.
		 */
		private LogType(String value) {
			this(value, "");
		}

		private LogType(String value, String pathPrefix) {
			this(value, pathPrefix, false);
		}

		private LogType(String value, String pathPrefix, boolean isSecure) {
			this.value = value;
			this.pathPrefix = pathPrefix;
			this.isSecure = isSecure;
		}

	}

	public void sendLog(LogType type, final int logId) {
		// The int id is sent as its decimal string, with no resource type in the URL.
		sendLog(type, Integer.toString(logId), null);
	}

	public void sendLog(LogType type, final String logId) {
		sendLog(type, logId, null);
	}

	static class ServerResponse extends BaseModel {
		String result;
	}

	public void sendLog(final LogType type, final String itemId, final ResourceType resourceType) {
		ExceptionSafeRunnable r = new ExceptionSafeRunnable() {

			// Example: CAMPAIGN_VIEW with a null resourceType gives the log server base, then
			// "/campaign", then "/log/CPV".
			private String buildUrl() {
				StringBuilder urlBuilder = new StringBuilder();
				urlBuilder
				.append(type.isSecure ? ServerTypeHelper.getSecureLogServer() : ServerTypeHelper.getLogServer())
				.append("/").append(type.pathPrefix)
				.append(resourceType == null ? "" : resourceType.urlPath)
				.append("/log/").append(type.value);
				return urlBuilder.toString();
			}

			@Override
			public void runThreadSafely() throws Exception {
				HandyHttpClientImpl httpClient = new HandyHttpClientImpl();
				JsonRequestBody body = new JsonRequestBody();
				String url = buildUrl();
				// bodyにセットするパラメータの取得
				body.logId = itemId;
				// These identifiers are read when the runnable runs on the executor thread, not
				// when sendLog is called.
				body.deviceId = DeviceInfo.getUUID();
				body.sno = SNOHelper.getSNO();
				body.locale = SuffixedUrlBuilder.getLocale();
				body.tdid = SNOHelper.getTDID();
				body.oldSno = OldSNOUtil.getOldSNO();

				HttpJsonBodyPostRequestStrategy strategy = new HttpJsonBodyPostRequestStrategy();
				// The request body is serialized with a plain Gson, while the reply is parsed with
				// the date-parsable Gson from GsonHelper.
				strategy.setJsonBody(new Gson().toJson(body));
				httpClient.setHttpReqeustStategy(strategy);

				HandyProfiler profiler = new HandyProfiler(LOG);
				InputStream is = null;
				HttpEntity httpEntity = null;
				try {
					HttpResponse response = httpClient.getHttpResponse(buildUrl());
					httpEntity = response.getEntity();

					// The header value is compared ignoring case. Any encoding other than gzip, or
					// no header at all, reads the entity stream as is.
					Header header = response.getFirstHeader("Content-Encoding");
					if (header != null && header.getValue().equalsIgnoreCase("gzip")) {
						is = new GZIPInputStream(httpEntity.getContent());
					} else {
						is = httpEntity.getContent();
					}

					Gson gson = GsonHelper.buildDateParsableGson();
					ServerResponse serverResonse = gson.fromJson(new InputStreamReader(is), ServerResponse.class);

					if (AppConfig.isDebug()) {
						// The parsed reply is used only for this debug log line and has no other
						// effect.
						LOG.info(String.format("sendLog to (%s), result = (%s), input = (%s)", url, serverResonse, body));
					}

				} finally {
					if (AppConfig.isDebug()) {
						profiler.tockWithDebug("sendLog");
					}
					// Runs in finally, so the stream, entity and client are released even when the
					// request or parsing throws.
					NetworkHelper.cleanUp(is, httpEntity, httpClient);
				}
			}
		};
		// Submitting to the executor makes sendLog return at once. Ordering and concurrency follow
		// whatever executor LogExecutor supplies.
		LogExecutor.getExecutorService().execute(r);
	}
}
