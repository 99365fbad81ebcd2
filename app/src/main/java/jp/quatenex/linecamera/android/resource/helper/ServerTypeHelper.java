package jp.quatenex.linecamera.android.resource.helper;

/**
 * Holds the server type in effect. If the system property "standin.shop.url" (for example
 * "http://127.0.0.1:8123") is set, the type handed out has every server under that base (see
 * {@link ServerType#pointAt}).
 */
public class ServerTypeHelper {

	public static final String STANDIN_PROPERTY = "standin.shop.url";

	private static volatile ServerType serverType = ServerType.RELEASE;

	/** The type in effect, its servers pointed at the stand-in when the property is set. */
	public static ServerType getServerType() {
		ServerType type = serverType;
		type.pointAt(getStandinBase());
		return type;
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
		return getServerType().apiServer;
	}

	public static String getCDNServer() {
		return getServerType().cdnServer;
	}

	public static String getLogServer() {
		return getServerType().logServer;
	}

	public static String getSecureLogServer() {
		return getServerType().secureLogServer;
	}
}
