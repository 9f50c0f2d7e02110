package stubserver;

/*
 * Analytics server stand-in: the server of the bundled analytics library (com.selralor.io), served
 * on 127.0.0.1 by the JDK's HTTP server, with its data in memory. Start it in-process with
 * AnalyticsServer.start(0) (any free port); baseUrl() is what the "analytics_base_url" preference
 * takes. Bodies are the library's JSON as text in ISO-8859-1 (unless the request names a charset).
 *
 * Method Path                      Params / body                              Reply
 * GET    /api/install/fingerprint  apiKey,appVersion,osVersion,existingUser,  302 to eclipsesdk:///<new install id>;
 *                                  parameters[k]                              the install takes the oldest pending ad click
 * PUT    /api/events               {apiKey,userId?,appVersion,osVersion,      stored: {"status":0}; unreadable: {"status":1}
 *                                  events[],sessionEvents[]}
 * PUT    /reporter                 {phoneType,apiKey,packageName,errors[]}    stored: {"status":"0"}; unreadable: {"status":"1"}
 * PUT    /api/getProperties        {userId}                                   {"publisherAdgroupId": the install's ad click,
 *                                                                             "publisher/adgroup", or "-1/-1"}; unknown id: {}
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AnalyticsServer {

	private final HttpServer mHttp;
	/** The /api/events payloads (sessions' and background batches), in the order they came. */
	private final List<JSONObject> mEvents = new CopyOnWriteArrayList<JSONObject>();
	private final List<JSONObject> mReports = new CopyOnWriteArrayList<JSONObject>();
	/** Install id to {apiKey, appVersion, osVersion, existingUser, parameters{}, campaign}. */
	private final Map<String, JSONObject> mInstalls = new ConcurrentHashMap<String, JSONObject>();
	private final Queue<String> mClicks = new ConcurrentLinkedQueue<String>();
	private final AtomicLong mNextId = new AtomicLong(1000);

	private AnalyticsServer(HttpServer http) {
		mHttp = http;
	}

	/** Starts a server on 127.0.0.1; port 0 takes any free port. */
	public static AnalyticsServer start(int port) {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			AnalyticsServer server = new AnalyticsServer(http);
			http.createContext("/", server::handle);
			http.start();
			return server;
		} catch (IOException e) {
			throw new IllegalStateException("analytics stand-in did not start", e);
		}
	}

	/** "http://127.0.0.1:PORT" (the library appends the paths). */
	public String baseUrl() {
		return "http://127.0.0.1:" + mHttp.getAddress().getPort();
	}

	public void stop() {
		mHttp.stop(0);
	}

	/** An ad click from this machine, "publisher/adgroup": the next install is counted to it. */
	public void adClick(String publisherAdgroupId) {
		mClicks.add(publisherAdgroupId);
	}

	public List<JSONObject> events() {
		return mEvents;
	}

	public List<JSONObject> reports() {
		return mReports;
	}

	public JSONObject install(String id) {
		return mInstalls.get(id);
	}

	private void handle(HttpExchange x) throws IOException {
		String route = x.getRequestMethod() + " " + x.getRequestURI().getPath();
		try {
			if (route.equals("GET /api/install/fingerprint")) {
				String id = String.valueOf(mNextId.getAndIncrement());
				mInstalls.put(id, newInstall(x.getRequestURI().getRawQuery()));
				x.getResponseHeaders().set("Location", "eclipsesdk:///" + id);
				reply(x, 302, "");
			} else if (route.equals("PUT /api/events")) {
				mEvents.add(new JSONObject(body(x)));
				reply(x, 200, "{\"status\":0}");
			} else if (route.equals("PUT /reporter")) {
				mReports.add(new JSONObject(body(x)));
				reply(x, 200, "{\"status\":\"0\"}");
			} else if (route.equals("PUT /api/getProperties")) {
				JSONObject install = mInstalls.get(new JSONObject(body(x)).optString("userId"));
				JSONObject properties = new JSONObject();
				if (install != null) {
					properties.put("publisherAdgroupId", install.getString("campaign"));
				}
				reply(x, 200, properties.toString());
			} else {
				reply(x, 404, "{}");
			}
		} catch (Exception e) {
			reply(x, 400, route.startsWith("PUT /reporter") ? "{\"status\":\"1\"}" : "{\"status\":1}");
		}
	}

	private JSONObject newInstall(String query) throws Exception {
		JSONObject install = new JSONObject();
		JSONObject parameters = new JSONObject();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			if (key.startsWith("parameters[") && key.endsWith("]")) {
				parameters.put(key.substring("parameters[".length(), key.length() - 1), value);
			} else if (key.equals("existingUser")) {
				install.put(key, Boolean.parseBoolean(value));
			} else {
				install.put(key, value);
			}
		}
		String click = mClicks.poll();
		return install.put("parameters", parameters).put("campaign", click == null ? "-1/-1" : click);
	}

	private static String body(HttpExchange x) throws IOException {
		String type = x.getRequestHeaders().getFirst("Content-Type");
		Charset charset = StandardCharsets.ISO_8859_1;
		if (type != null && type.contains("charset=")) {
			charset = Charset.forName(type.substring(type.indexOf("charset=") + 8).trim());
		}
		return new String(x.getRequestBody().readAllBytes(), charset);
	}

	private static void reply(HttpExchange x, int code, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(bytes);
		}
	}
}
