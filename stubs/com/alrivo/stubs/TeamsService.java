package com.alrivo.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the Microsoft identity platform's token endpoint and Graph's channel messages,
 * which cannot be reached here, for the alert settings' test message to Teams (settings
 * taldadex.cluster.alerts.teamsLoginUrl and taldadex.cluster.alerts.teamsGraphUrl). It knows one
 * application (client id, secret and refresh token) and one team's channel, gives access tokens
 * for the refresh token and keeps the messages posted with them.
 * Run: java com.alrivo.stubs.TeamsService PORT CLIENT_ID SECRET REFRESH_TOKEN TEAM_ID CHANNEL_ID
 */
public class TeamsService {

	public final List<String> messages = new CopyOnWriteArrayList<String>();
	private final String clientId, secret, refreshToken, team, channel;
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	private final ObjectMapper mapper = new ObjectMapper();
	private final HttpServer server;

	public TeamsService(int port, String clientId, String secret, String refreshToken, String team, String channel)
			throws IOException {
		this.clientId = clientId;
		this.secret = secret;
		this.refreshToken = refreshToken;
		this.team = team;
		this.channel = channel;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/organizations/oauth2/v2.0/token", this::token);
		server.createContext("/v1.0/teams/", this::message);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = SlackService.query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		int status = 200;
		if (!clientId.equals(form.get("client_id")) || !secret.equals(form.get("client_secret"))) {
			status = 401;
			answer.put("error", "invalid_client");
		} else if (!refreshToken.equals(form.get("refresh_token")) || !"refresh_token".equals(form.get("grant_type"))) {
			status = 400;
			answer.put("error", "invalid_grant");
		} else {
			String accessToken = UUID.randomUUID().toString();
			accessTokens.add(accessToken);
			answer.put("token_type", "Bearer");
			answer.put("scope", form.get("scope"));
			// The reply gives expires_in 3600, but a token here stays valid until the stub stops,
			// whereas identity platform access tokens lapse when that time runs out.
			answer.put("expires_in", 3600);
			answer.put("access_token", accessToken);
		}
		send(exchange, status, answer);
	}

	/** POST /v1.0/teams/{team}/channels/{channel}/messages with a JSON body {"body": {"content": ..}}. */
	private void message(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getRawPath().split("/");
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		int status = 201;
		if (auth == null || !auth.startsWith("Bearer ") || !accessTokens.contains(auth.substring(7))) {
			status = 401;
			answer.put("error", Map.of("code", "InvalidAuthenticationToken", "message", "Access token is not valid."));
		} else if (path.length != 7 || !path[3].equals(team) || !path[4].equals("channels")
				|| !URLDecoder.decode(path[5], StandardCharsets.UTF_8).equals(channel) || !path[6].equals("messages")) {
			status = 404;
			answer.put("error", Map.of("code", "NotFound", "message", "No team or channel at " + exchange.getRequestURI()));
		} else {
			JsonNode body = mapper.readTree(exchange.getRequestBody());
			String content = body.path("body").path("content").asText();
			messages.add(channel + ": " + content);
			answer.put("id", String.valueOf(System.currentTimeMillis()));
			// This reply always says contentType text, whatever the request sent, whereas Graph
			// echoes the contentType given in the posted body.
			answer.put("body", Map.of("contentType", "text", "content", content));
		}
		send(exchange, status, answer);
	}

	static void send(HttpExchange exchange, int status, Map<String, Object> answer) throws IOException {
		byte[] body = new ObjectMapper().writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		TeamsService teams = new TeamsService(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4], args[5]);
		System.out.println("Teams stand-in on 127.0.0.1:" + teams.getPort());
	}
}
