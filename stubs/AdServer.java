/*
 * A stand-in for the ad server, not part of the SDK: the real server can't be
 * had. Start it with `java stubs/AdServer.java 8080` from the project's root and
 * point the SDK at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080; it
 * then sees the SDK's own URLs, on www.ads.example and www.testhub.example.
 * get_ad answers the ads of stubs/ads/inventory.properties (space id = tracker
 * link, with <id>.html and <id>.png beside it); track_install records the form
 * that is posted to it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AdServer {
	private static final Path ADS = Paths.get("stubs", "ads");
	// "Cookie: <cookie>\n<body>" of each track_install post, in order
	public final List<String> mTracked = Collections.synchronizedList(new ArrayList<String>());
	private final Properties mInventory = new Properties();
	private final HttpServer mServer;

	public AdServer(int port) throws IOException {
		try (FileInputStream in = new FileInputStream(ADS.resolve("inventory.properties").toFile())) {
			mInventory.load(in);
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		String act = query.getOrDefault("act", exchange.getRequestURI().getPath().replace("/", ""));
		String sid = query.get("sid");
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (act.equals("get_ad") && mInventory.containsKey(sid)) {
			String html = new String(Files.readAllBytes(ADS.resolve(sid + ".html")), StandardCharsets.UTF_8);
			send(exchange, 200, "{\"ads\":" + quote(html) + ",\"tracker\":" + quote(mInventory.getProperty(sid))
					+ ",\"icon\":" + quote("http://" + host + "/icon/?sid=" + sid) + "}");
		} else if (act.equals("get_ad")) {
			send(exchange, 404, "no ad for space id " + sid + " on " + host);
		} else if (act.equals("icon") && mInventory.containsKey(sid)) {
			send(exchange, 200, Files.readAllBytes(ADS.resolve(sid + ".png")));
		} else if (act.equals("track_install") && exchange.getRequestMethod().equals("POST")) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (body.isEmpty()) {
				send(exchange, 400, "empty form");
				return;
			}
			String record = "Cookie: " + exchange.getRequestHeaders().getFirst("Cookie") + "\n" + body;
			System.out.println("track_install from " + host + ": " + record);
			mTracked.add(record);
			send(exchange, 200, "ok");
		} else {
			send(exchange, 404, "unknown request " + exchange.getRequestURI());
		}
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		AdServer server = new AdServer(Integer.parseInt(args[0]));
		System.out.println("ad server stand-in on 127.0.0.1:" + server.getPort());
	}
}
