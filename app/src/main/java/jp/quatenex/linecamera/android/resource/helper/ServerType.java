package jp.quatenex.linecamera.android.resource.helper;

/**
 * The servers of each phase. The hosts are placeholders: no run calls them. When the property
 * {@link ServerTypeHelper#STANDIN_PROPERTY} is set, ServerTypeHelper points the servers of the type
 * it hands out at that base URL instead (the shop server stand-in on this machine), so that every
 * reader of these fields follows the setting.
 */
public enum ServerType {
	RELEASE("http://api.camera-app.example", "http://cdn.camera-app.example/", "http://log.camera-app.example",
			"https://slog.camera-app.example", "http://web.camera-app.example", "RELEASE"),
	BETA("http://api-beta.camera-app.example", "http://cdn-beta.camera-app.example/", "http://log-beta.camera-app.example",
			"https://slog-beta.camera-app.example", "http://web-beta.camera-app.example", "BETA"),
	ALPHA("http://api-alpha.camera-app.example", "http://cdn-alpha.camera-app.example/", "http://log-alpha.camera-app.example",
			"https://slog-alpha.camera-app.example", "http://web-alpha.camera-app.example", "ALPHA");

	/** No trailing slash: callers append paths starting with "/". */
	public volatile String apiServer;
	/** Ends with "/": callers append relative paths. */
	public volatile String cdnServer;
	public volatile String logServer;
	public volatile String secureLogServer;
	public volatile String webServer;
	public final String lanPhase;
	private final String[] placeholderHosts;

	private ServerType(String apiServer, String cdnServer, String logServer, String secureLogServer, String webServer,
			String lanPhase) {
		this.placeholderHosts = new String[] { apiServer, cdnServer, logServer, secureLogServer, webServer };
		this.lanPhase = lanPhase;
		pointAt(null);
	}

	/**
	 * Points the servers under base: api "/api", cdn "/cdn/", log "/log", secure log "/slog", web
	 * "/web"; a null base gives back the placeholder hosts.
	 */
	void pointAt(String base) {
		apiServer = base != null ? base + "/api" : placeholderHosts[0];
		cdnServer = base != null ? base + "/cdn/" : placeholderHosts[1];
		logServer = base != null ? base + "/log" : placeholderHosts[2];
		secureLogServer = base != null ? base + "/slog" : placeholderHosts[3];
		webServer = base != null ? base + "/web" : placeholderHosts[4];
	}

	public boolean isRelease() {
		return this == RELEASE;
	}
}
