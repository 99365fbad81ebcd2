package standin.shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's shop servers (API, CDN, log, secure log and web server), which cannot
 * be had here. It serves, on a free loopback port, the catalogue held in its data folder
 * (classpath standin/shop/, listed in index.txt):
 * <ul>
 * <li>GET /api/{stamp,frame,font,sticker}/overview: {type}/overview.json in the {result, error}
 * envelope, with an ETag computed from the body (If-None-Match gives 304).</li>
 * <li>GET /api/{stamp,frame}/section/detail?sectionId=, /api/stamp/section/series?sectionId=,
 * /api/font/detail?fontId=: the matching file; an unknown id gives the envelope's error.</li>
 * <li>GET /api/campaign/list: the home campaigns of campaign/list.json.</li>
 * <li>POST /api/promotion/remain, /purchase, /reset: promotion events of promotion/events.properties
 * (remaining counts, one item per device). Nothing paid is ever marked bought.</li>
 * <li>POST /api/mustbuy/validate: no serial is known, so every serial is refused.</li>
 * <li>POST /api/shop/availableProduct: the device id migration; no purchases are held, so nothing
 * moves and the answer is SUCCESS.</li>
 * <li>GET /cdn/{stamp,frame}/{id}/package.zip: a zip built from the section's package folder
 * with its items.json; GET /cdn/{path}: the file cdn/{path} or font/{id}/{file}, or a placeholder
 * made for an image the catalogue names (see {@link #addPlaceholders()}).</li>
 * <li>POST /log/..., /slog/...: recorded (path and body), see {@link #getLogs()}.</li>
 * <li>GET /web/{path}: the page web/{path}.html (such as font/specialthanks), else a page headed
 * with the path.</li>
 * </ul>
 * Start: {@code java -cp stubs/target/classes standin.shop.ShopServer [port]}; it prints the base
 * URL to give the app as system property standin.shop.url.
 */
public class ShopServer {

	static final String DATA = "standin/shop/";
	static final Pattern SECTION_ZIP = Pattern.compile("/cdn/(stamp|frame)/(\\d+)/package\\.zip");
	static final Pattern FONT_FILE = Pattern.compile("/cdn/font/(\\d+)/([^/]+)");

	/** One log request as received. */
	public static class LogRecord {
		public final String path;
		public final String body;

		LogRecord(String path, String body) {
			this.path = path;
			this.body = body;
		}

		@Override
		public String toString() {
			return path + " " + body;
		}
	}

	private final HttpServer server;
	private final Map<String, byte[]> files = new TreeMap<String, byte[]>();
	private final Map<Long, Long> eventRemains = new HashMap<Long, Long>();
	private final Map<Long, Set<String>> eventDevices = new HashMap<Long, Set<String>>();
	private final List<LogRecord> logs = Collections.synchronizedList(new ArrayList<LogRecord>());
	private volatile boolean maintenance;
	private final AtomicInteger notModifiedCount = new AtomicInteger();

	public ShopServer(int port) throws IOException {
		loadData();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					dispatch(exchange);
				} catch (RuntimeException e) {
					send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8), null);
				} finally {
					exchange.close();
				}
			}
		});
	}

	/** Starts a server on a free loopback port. */
	public static ShopServer start() throws IOException {
		ShopServer shopServer = new ShopServer(0);
		shopServer.server.start();
		return shopServer;
	}

	public void stop() {
		server.stop(0);
	}

	/** The base URL, e.g. "http://127.0.0.1:40123". */
	public String getBaseUrl() {
		InetSocketAddress address = server.getAddress();
		return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
	}

	/** The log requests received so far, oldest first. */
	public List<LogRecord> getLogs() {
		synchronized (logs) {
			return new ArrayList<LogRecord>(logs);
		}
	}

	/** How many requests were answered 304 Not Modified (an unchanged ETag). */
	public int getNotModifiedCount() {
		return notModifiedCount.get();
	}

	/** While on, every API request is answered with the envelope's error "MAINTENANCE". */
	public void setMaintenance(boolean maintenance) {
		this.maintenance = maintenance;
	}

	/** Replaces a data file (for example an overview) as if the catalogue were updated. */
	public void putFile(String path, String content) {
		synchronized (files) {
			files.put(path, content.getBytes(StandardCharsets.UTF_8));
		}
	}

	public static void main(String[] args) throws Exception {
		ShopServer shopServer = new ShopServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		shopServer.server.start();
		System.out.println("shop stand-in at " + shopServer.getBaseUrl()
				+ "  (run the app with -Dstandin.shop.url=" + shopServer.getBaseUrl() + ")");
	}

	// ---- data

	private void loadData() throws IOException {
		ClassLoader loader = ShopServer.class.getClassLoader();
		byte[] index = readResource(loader, DATA + "index.txt");
		if (index == null) {
			throw new IOException("no " + DATA + "index.txt");
		}
		for (String line : new String(index, StandardCharsets.UTF_8).split("\n")) {
			String path = line.trim();
			if (path.isEmpty() || path.startsWith("#")) {
				continue;
			}
			byte[] data = readResource(loader, DATA + path);
			if (data == null) {
				throw new IOException("listed but missing: " + path);
			}
			files.put(path, data);
		}
		addPlaceholders();
		byte[] events = files.get("promotion/events.properties");
		if (events != null) {
			Properties properties = new Properties();
			properties.load(new ByteArrayInputStream(events));
			for (String key : properties.stringPropertyNames()) {
				eventRemains.put(Long.parseLong(key), Long.parseLong(properties.getProperty(key).trim()));
			}
		}
	}

	/**
	 * The CDN images of every stamp and frame its catalogue names and of their sections' thumbnails
	 * that the data folder doesn't hold: a solid square for a stamp or a thumbnail, a solid border
	 * for a frame, in the section's colour. A download-only (MANUAL) item gets just the thumbnail and
	 * previews that the lists and the detail show (and the image of a representative); its other
	 * images come in the section's zip.
	 */
	private void addPlaceholders() throws IOException {
		Map<String, byte[]> catalogue = new TreeMap<String, byte[]>(files);
		for (Map.Entry<String, byte[]> entry : catalogue.entrySet()) {
			String type = entry.getKey().substring(0, entry.getKey().indexOf('/') + 1);
			if (!entry.getKey().endsWith(".json") || !type.matches("stamp/|frame/")) {
				continue;
			}
			Matcher item = Pattern.compile("\\{[^{}]*\\}").matcher(new String(entry.getValue(), StandardCharsets.UTF_8));
			while (item.find()) {
				String name = stringField(item.group(), type.equals("stamp/") ? "id" : "name");
				long sectionId = numberField(item.group(), "sectionId");
				if (name == null || sectionId < 0 || item.group().contains("\"saleType\"")) {
					continue;
				}
				String detail = text(type + "section/" + sectionId + "/detail.json");
				String color = detail == null ? null : stringField(detail, "backgroundColor");
				int rgb = color == null ? 0x3c8ce6 : Integer.parseInt(color.substring(1), 16);
				putPlaceholder("cdn/" + type + sectionId + "/thumb.png", 60, 60, 0, rgb);
				String dir = "cdn/" + type + sectionId + "/" + name;
				boolean manual = "MANUAL".equals(stringField(item.group(), "downloadType"));
				// The editor fetches a representative's image (.png) before its section is downloaded.
				boolean fetched = !manual || entry.getKey().endsWith("overview.json");
				if (type.equals("stamp/")) {
					putPlaceholder(dir + "_thumb.png", 60, 60, 0, rgb);
					if (fetched) {
						putPlaceholder(dir + ".png", 120, 120, 0, rgb);
					}
				} else {
					putPlaceholder(dir + "_combined_vertical_small.png", 60, 80, 6, rgb);
					putPlaceholder(dir + "_combined_horizontal_big.png", 400, 300, 30, rgb);
					if (fetched) {
						putPlaceholder(dir + ".png", 64, 64, 0, rgb);
					}
					if (!manual) {
						putPlaceholder(dir + "_original.png", 300, 300, 30, rgb);
						putPlaceholder(dir + "_horizontal.png", 400, 300, 30, rgb);
						putPlaceholder(dir + "_vertical.png", 300, 400, 30, rgb);
					}
				}
			}
		}
	}

	/** A PNG of one colour: filled, or a border this wide round a transparent middle. */
	private void putPlaceholder(String path, int width, int height, int border, int rgb) throws IOException {
		if (files.containsKey(path)) {
			return;
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				boolean inside = border > 0 && x >= border && y >= border && x < width - border && y < height - border;
				image.setRGB(x, y, inside ? 0 : 0xff000000 | rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		files.put(path, out.toByteArray());
	}

	private static byte[] readResource(ClassLoader loader, String name) throws IOException {
		InputStream is = loader.getResourceAsStream(name);
		if (is == null) {
			return null;
		}
		try {
			return readAll(is);
		} finally {
			is.close();
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) >= 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private byte[] file(String path) {
		synchronized (files) {
			return files.get(path);
		}
	}

	private String text(String path) {
		byte[] data = file(path);
		return data == null ? null : new String(data, StandardCharsets.UTF_8).trim();
	}

	// ---- dispatch

	private void dispatch(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		if (path.startsWith("/log/") || path.startsWith("/slog/")) {
			handleLog(exchange, path);
		} else if (path.startsWith("/api/")) {
			handleApi(exchange, path.substring("/api".length()), query);
		} else if (path.startsWith("/cdn/")) {
			handleCdn(exchange, path);
		} else if (path.startsWith("/web/")) {
			byte[] page = file(path.substring(1) + ".html");
			send(exchange, 200, "text/html; charset=UTF-8", page != null ? page
					: ("<html><body><h1>" + path.substring("/web/".length()) + "</h1></body></html>")
							.getBytes(StandardCharsets.UTF_8), null);
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
		}
	}

	private void handleLog(HttpExchange exchange, String path) throws IOException {
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		logs.add(new LogRecord(path, body));
		sendJson(exchange, "{\"result\":\"OK\",\"error\":null}");
	}

	private void handleApi(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
		String body = "POST".equals(exchange.getRequestMethod())
				? new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8) : "";
		if (maintenance) {
			sendJson(exchange, error("MAINTENANCE", "the server is under maintenance"));
			return;
		}
		Matcher overview = Pattern.compile("/(stamp|frame|font|sticker)/overview").matcher(path);
		if (overview.matches()) {
			sendResultFile(exchange, overview.group(1) + "/overview.json", "no overview");
		} else if (path.matches("/(stamp|frame)/section/detail")) {
			String type = path.substring(1, path.indexOf('/', 1));
			sendResultFile(exchange, type + "/section/" + number(query.get("sectionId")) + "/detail.json",
					"no such section");
		} else if (path.equals("/stamp/section/series")) {
			long sectionId = number(query.get("sectionId"));
			if (file("stamp/section/" + sectionId + "/detail.json") == null) {
				sendJson(exchange, error("NOT_FOUND", "no such section"));
			} else {
				String series = text("stamp/section/" + sectionId + "/series.json");
				sendJsonWithEtag(exchange, result(series == null ? "{\"series\":[]}" : series));
			}
		} else if (path.equals("/campaign/list")) {
			sendResultFile(exchange, "campaign/list.json", "no campaigns");
		} else if (path.equals("/font/detail")) {
			sendResultFile(exchange, "font/" + number(query.get("fontId")) + "/detail.json", "no such font");
		} else if (path.equals("/promotion/remain")) {
			long eventId = numberField(body, "eventId");
			synchronized (eventRemains) {
				Long remain = eventRemains.get(eventId);
				sendJson(exchange, remain == null ? error("NOT_FOUND", "no such event")
						: result("{\"remainCount\":" + remain + "}"));
			}
		} else if (path.equals("/promotion/purchase")) {
			sendJson(exchange, result("{\"resultType\":\"" + takePart(body) + "\"}"));
		} else if (path.equals("/promotion/reset")) {
			String deviceId = stringField(body, "deviceId");
			synchronized (eventRemains) {
				for (Set<String> devices : eventDevices.values()) {
					devices.remove(deviceId);
				}
			}
			sendJson(exchange, result("{}"));
		} else if (path.equals("/shop/availableProduct")) {
			// The device id migration: the stand-in keeps no purchases, so there is nothing to move
			// to the new id; the encrypted return parameter is not read.
			sendJson(exchange, result("{\"deviceIdMigrationResult\":\"SUCCESS\"}"));
		} else if (path.equals("/mustbuy/validate")) {
			sendJson(exchange, result("{\"valid\":false}"));
		} else {
			sendJson(exchange, error("NOT_FOUND", "unknown api " + path));
		}
	}

	/**
	 * A promotion gives one free item per device while the event has some left. A paid section is
	 * never given away: its answer is CLOSED.
	 */
	private String takePart(String body) {
		long eventId = numberField(body, "eventId");
		String deviceId = stringField(body, "deviceId");
		String detail = text("stamp/section/" + numberField(body, "sectionId") + "/detail.json");
		if (detail == null || "PAID".equals(stringField(detail, "saleType"))) {
			return "CLOSED";
		}
		synchronized (eventRemains) {
			Long remain = eventRemains.get(eventId);
			if (remain == null || remain <= 0) {
				return "CLOSED";
			}
			Set<String> devices = eventDevices.get(eventId);
			if (devices == null) {
				devices = new HashSet<String>();
				eventDevices.put(eventId, devices);
			}
			if (!devices.add(String.valueOf(deviceId))) {
				return "ALREADY_PURCHASED";
			}
			eventRemains.put(eventId, remain - 1);
			return remain - 1 == 0 ? "COMPLETED" : "OPENED";
		}
	}

	private void handleCdn(HttpExchange exchange, String path) throws IOException {
		Matcher zip = SECTION_ZIP.matcher(path);
		if (zip.matches()) {
			byte[] data = buildSectionZip(zip.group(1) + "/section/" + zip.group(2) + "/");
			if (data == null) {
				send(exchange, 404, "text/plain", "no such section".getBytes(StandardCharsets.UTF_8), null);
			} else {
				send(exchange, 200, "application/zip", data, null);
			}
			return;
		}
		Matcher font = FONT_FILE.matcher(path);
		byte[] data = font.matches() ? file("font/" + font.group(1) + "/" + font.group(2)) : null;
		if (data == null) {
			data = file(path.substring(1));
		}
		if (data == null) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
		} else {
			send(exchange, 200, contentType(path), data, null);
		}
	}

	/** items.json and every file of the section's package/ folder, at the zip's top. */
	private byte[] buildSectionZip(String sectionDir) throws IOException {
		byte[] items = file(sectionDir + "items.json");
		if (items == null) {
			return null;
		}
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		entries.put("items.json", items);
		synchronized (files) {
			String packageDir = sectionDir + "package/";
			for (Map.Entry<String, byte[]> entry : files.entrySet()) {
				if (entry.getKey().startsWith(packageDir)) {
					entries.put(entry.getKey().substring(packageDir.length()), entry.getValue());
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(out);
		for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
			zos.putNextEntry(new ZipEntry(entry.getKey()));
			zos.write(entry.getValue());
			zos.closeEntry();
		}
		zos.close();
		return out.toByteArray();
	}

	// ---- answers

	private void sendResultFile(HttpExchange exchange, String path, String notFound) throws IOException {
		String json = text(path);
		if (json == null) {
			sendJson(exchange, error("NOT_FOUND", notFound));
		} else {
			sendJsonWithEtag(exchange, result(json));
		}
	}

	static String result(String json) {
		return "{\"result\":" + json + ",\"error\":null}";
	}

	static String error(String code, String message) {
		return "{\"result\":null,\"error\":{\"errorCode\":\"" + code + "\",\"errorMessage\":\"" + message + "\"}}";
	}

	private void sendJson(HttpExchange exchange, String json) throws IOException {
		send(exchange, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8), null);
	}

	private void sendJsonWithEtag(HttpExchange exchange, String json) throws IOException {
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		String etag = "\"" + sha1(data) + "\"";
		if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
			exchange.getResponseHeaders().set("ETag", etag);
			notModifiedCount.incrementAndGet();
			exchange.sendResponseHeaders(304, -1);
			return;
		}
		send(exchange, 200, "application/json; charset=UTF-8", data, etag);
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] data, String etag)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		if (etag != null) {
			exchange.getResponseHeaders().set("ETag", etag);
		}
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			OutputStream os = exchange.getResponseBody();
			os.write(data);
			os.close();
		}
	}

	static String contentType(String path) {
		if (path.endsWith(".png")) {
			return "image/png";
		} else if (path.endsWith(".jpg")) {
			return "image/jpeg";
		} else if (path.endsWith(".json")) {
			return "application/json; charset=UTF-8";
		}
		return "application/octet-stream";
	}

	static String sha1(byte[] data) {
		try {
			return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- request parsing

	static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery == null) {
			return query;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}

	static long number(String value) {
		try {
			return value == null ? -1 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static long numberField(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(-?\\d+)").matcher(json);
		return m.find() ? Long.parseLong(m.group(1)) : -1;
	}

	static String stringField(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}
}
