package com.alrivo.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for Slack's Web API, which cannot be reached here: chat.postMessage on this machine,
 * for the alert settings' test message (setting taldadex.cluster.alerts.slackUrl). It knows the
 * tokens and channels it is started with and keeps the messages posted to them.
 * Run: java com.alrivo.stubs.SlackService PORT TOKEN CHANNEL...
 */
public class SlackService {

	public final List<String> messages = new CopyOnWriteArrayList<String>();
	private final String token;
	private final Set<String> channels;
	private final HttpServer server;

	public SlackService(int port, String token, String... channels) throws IOException {
		this.token = token;
		this.channels = new HashSet<String>(Arrays.asList(channels));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/chat.postMessage", this::postMessage);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void postMessage(HttpExchange exchange) throws IOException {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		// Only the query string is read; Slack also accepts channel and text in a form or JSON
		// body.
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null) {
			answer.put("ok", false);
			answer.put("error", "not_authed");
		} else if (!auth.equals("Bearer " + token)) {
			answer.put("ok", false);
			answer.put("error", "invalid_auth");
		} else if (!channels.contains(query.get("channel"))) {
			answer.put("ok", false);
			answer.put("error", "channel_not_found");
		} else {
			messages.add(query.get("channel") + ": " + query.get("text"));
			answer.put("ok", true);
			answer.put("channel", query.get("channel"));
			// Double.toString gives E notation here, so 1700000000123 ms becomes
			// "1.700000000123E9", unlike Slack's plain decimal ts.
			answer.put("ts", String.valueOf(System.currentTimeMillis() / 1000.0));
		}
		byte[] body = new ObjectMapper().writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	public static void main(String[] args) throws IOException {
		SlackService slack = new SlackService(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
		System.out.println("Slack stand-in on 127.0.0.1:" + slack.getPort());
	}
}
