package jp.quatenex.linecamera.android.resource.helper;

/**
 * Holds the server type in effect. If the system property "standin.shop.url" (for example
 * "http://127.0.0.1:8123") is set, every server is taken under that base: api "/api", cdn "/cdn/",
 * log "/log", secure log "/slog", web "/web".
 */
public class ServerTypeHelper {

	public static final String STANDIN_PROPERTY = "standin.shop.url";

	private static volatile ServerType serverType = ServerType.RELEASE;

	public static ServerType getServerType() {
		return serverType;
	}

	public static void setServerType(ServerType type) {
		if (type != null) {
			serverType = type;
		}
	}

	private static String getStandinBase() {
		String base = System.getProperty(STANDIN_PROPERTY);
		if (base == null || base.length() == 0) {
			return null;
		}
		return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
	}

	public static String getApiServer() {
		String base = getStandinBase();
		return base != null ? base + "/api" : serverType.apiServer;
	}

	public static String getCDNServer() {
		String base = getStandinBase();
		return base != null ? base + "/cdn/" : serverType.cdnServer;
	}

	public static String getLogServer() {
		String base = getStandinBase();
		return base != null ? base + "/log" : serverType.logServer;
	}

	public static String getSecureLogServer() {
		String base = getStandinBase();
		return base != null ? base + "/slog" : serverType.secureLogServer;
	}

	public static String getWebServer() {
		String base = getStandinBase();
		return base != null ? base + "/web" : serverType.webServer;
	}
}
