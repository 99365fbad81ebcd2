package jp.quatenex.linecamera.android.resource.helper;

/**
 * The servers of each phase. The hosts are placeholders: no run calls them. When the property
 * {@link ServerTypeHelper#STANDIN_PROPERTY} is set, ServerTypeHelper points every server of every
 * type at that base URL instead (the shop server stand-in on this machine).
 */
public enum ServerType {
	RELEASE("http://api.camera-app.example", "http://cdn.camera-app.example/", "http://log.camera-app.example",
			"https://slog.camera-app.example", "http://web.camera-app.example", "RELEASE"),
	BETA("http://api-beta.camera-app.example", "http://cdn-beta.camera-app.example/", "http://log-beta.camera-app.example",
			"https://slog-beta.camera-app.example", "http://web-beta.camera-app.example", "BETA"),
	ALPHA("http://api-alpha.camera-app.example", "http://cdn-alpha.camera-app.example/", "http://log-alpha.camera-app.example",
			"https://slog-alpha.camera-app.example", "http://web-alpha.camera-app.example", "ALPHA");

	/** No trailing slash: callers append paths starting with "/". */
	public final String apiServer;
	/** Ends with "/": callers append relative paths. */
	public final String cdnServer;
	public final String logServer;
	public final String secureLogServer;
	public final String webServer;
	public final String lanPhase;

	private ServerType(String apiServer, String cdnServer, String logServer, String secureLogServer, String webServer,
			String lanPhase) {
		this.apiServer = apiServer;
		this.cdnServer = cdnServer;
		this.logServer = logServer;
		this.secureLogServer = secureLogServer;
		this.webServer = webServer;
		this.lanPhase = lanPhase;
	}

	public boolean isRelease() {
		return this == RELEASE;
	}
}
