/*
 * Stand-in for the SDK's ad, analytics and web servers (adhost.example, adserver.adsdk.example,
 * analytics.adsdk.example, statshost.example, webportal.adsdk.example), on this machine's ports 80
 * and 443. It answers from stubs/server/data.json and the request, and records and prints every
 * request it serves, with its scheme; GET /standin/requests lists them. The packets for the unit
 * "cutShortUnit" lose their second half: the connection closes before the whole answer is sent.
 * Started by surefire: it is the tests' run listener, so the tests and the example run start it.
 */
package com.bravino.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StandInAdServer extends RunListener implements HttpHandler {

	private static final File DIR = new File("stubs/server");
	private static final char[] PASSWORD = "standin".toCharArray();
	private static StandInAdServer sServer;

	private final JSONObject mData;
	private final List<String> mRequests = new ArrayList<String>();
	private final Map<String, Integer> mUserIds = new HashMap<String, Integer>();

	public StandInAdServer() throws Exception {
		mData = new JSONObject(new String(Files.readAllBytes(new File(DIR, "data.json").toPath()), StandardCharsets.UTF_8));
	}

	@Override
	public void testRunStarted(Description description) throws Exception {
		start();
	}

	static synchronized void start() throws Exception {
		if (sServer != null)
			return;
		sServer = new StandInAdServer();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(DIR, "adsdk.p12"))) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// Sets up the JDK's TLS now, before Robolectric adds its own security provider.
		ssl.createSSLEngine();
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", sServer);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	@Override
	public void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			Map<String, String> q = query(rawQuery);
			String scheme = exchange instanceof HttpsExchange ? "https://" : "http://";
			String line = exchange.getRequestMethod() + " " + scheme + exchange.getRequestHeaders().getFirst("Host") + path
					+ (rawQuery == null ? "" : "?" + URLDecoder.decode(rawQuery, "UTF-8"));
			if (!path.startsWith("/standin/")) {
				synchronized (mRequests) {
					mRequests.add(line);
				}
				System.out.println("[stand-in] " + line);
			}
			Object body = answer(path, q);
			String type = "application/json";
			if (path.startsWith("/img/"))
				type = "image/png";
			else if (body instanceof String && ((String) body).startsWith("<html>"))
				type = "text/html";
			else if (path.startsWith("/standin/"))
				type = "text/plain";
			byte[] bytes = body instanceof byte[] ? (byte[]) body
					: body == null ? "Not Found".getBytes() : body.toString().getBytes(StandardCharsets.UTF_8);
			boolean cut = path.equals("/adserver/rest/ads/get.json") && mData.optString("cutShortUnit").equals(q.get("unitId"));
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes, 0, cut ? bytes.length / 2 : bytes.length);
				out.flush();
				if (cut)
					throw new IllegalStateException("answer cut short");
			}
		} catch (IllegalStateException e) {
			// The server closes the connection, so the client reads a body cut short.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	/** The body for a request, or null for 404. */
	private Object answer(String path, Map<String, String> q) throws Exception {
		if (path.equals("/standin/requests")) {
			synchronized (mRequests) {
				return String.join("\n", mRequests);
			}
		}
		if (path.startsWith("/img/")) {
			File file = new File(DIR, "img/" + new File(path).getName());
			return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		}
		if (path.startsWith("/web/") || path.equals("/sdkweb/sdk/mywall"))
			return "<html><body>" + path + "</body></html>";
		if (path.endsWith("/post.json"))
			return new JSONObject().put("status", "ok");
		if (path.equals("/adserver/rest/userid/get.json")) {
			if (!mData.getJSONObject("apps").has(String.valueOf(q.get("appId"))))
				return null;
			Integer userId;
			synchronized (mUserIds) {
				userId = mUserIds.get(q.get("openudid"));
				if (userId == null) {
					userId = 5001 + mUserIds.size();
					mUserIds.put(q.get("openudid"), userId);
				}
			}
			return new JSONObject().put("user", new JSONObject().put("userId", userId));
		}
		if (path.equals("/adserver/rest/ads/get.json")) {
			JSONArray all = mData.getJSONObject("apps").optJSONArray(String.valueOf(q.get("appId")));
			if (all == null)
				return null;
			String tag = q.get("ln");
			int limit = Integer.parseInt(q.get("qLimit"));
			JSONArray campaigns = new JSONArray();
			for (int i = 0; i < all.length() && campaigns.length() < limit; i++) {
				JSONObject campaign = all.getJSONObject(i);
				if (tag == null || tag.isEmpty() || tag.equals(campaign.optString("tag")))
					campaigns.put(campaign);
			}
			return packet(campaigns);
		}
		if (path.equals("/adserver/rest/getPushedCampaign")) {
			JSONArray pushed = mData.getJSONArray("pushed");
			for (int i = 0; i < pushed.length(); i++) {
				if (pushed.getJSONObject(i).getString("campaignId").equals(q.get("cid")))
					return packet(new JSONArray().put(pushed.getJSONObject(i)));
			}
			return null;
		}
		if (path.equals("/adserver/rest/deals/get.json")) {
			JSONArray deals = mData.getJSONObject("deals").optJSONArray(String.valueOf(q.get("senderId")));
			return deals == null ? null : new JSONObject().put("deals", new JSONObject().put("dealSet", deals));
		}
		String[] kinds = { "call", "map", "downloadapp", "web" };
		String[] keys = { "call", "map", "downloadApp", "web" };
		for (int i = 0; i < kinds.length; i++) {
			if (path.equals("/adserver/rest/" + kinds[i] + "/get.json")) {
				JSONObject cfa = mData.getJSONObject("cfa").optJSONObject(String.valueOf(q.get("campaignId")));
				JSONObject content = cfa == null ? null : cfa.optJSONObject(keys[i]);
				return content == null ? null : new JSONObject().put(keys[i], content);
			}
		}
		return null;
	}

	private JSONObject packet(JSONArray campaigns) throws Exception {
		return new JSONObject().put("getAdsResponse",
				new JSONObject().put("barHide", mData.getInt("barHide")).put("campaigns", campaigns));
	}

	private static Map<String, String> query(String rawQuery) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				q.put(name, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}
}
