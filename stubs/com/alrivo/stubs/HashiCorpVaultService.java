/*
 * Answers Vault's KV version 2 and token-self routes from memory on 127.0.0.1. Unlike Vault, it
 * serves any path containing /data/ with no mounted engine. A read's metadata carries only version
 * and destroyed, without the created_time and deletion_time fields Vault adds.
 */
package com.alrivo.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for a HashiCorp Vault server, which cannot run here, for the HashiCorpVault vault (its
 * ConnectionURL http://127.0.0.1 and Port point at it): the KV version 2 secrets of any engine
 * (GET and POST or PUT of /v1/ENGINE/data/PATH, each write a new version) and the token's
 * lookup-self and renew-self. It knows one token, sent as X-Vault-Token; with a TTL the token
 * expires unless renewed, and a renewal gives it its whole TTL again.
 * Run: java com.alrivo.stubs.HashiCorpVaultService PORT TOKEN TTL_SECONDS (0: the token never expires)
 */
public class HashiCorpVaultService {

	private final String token;
	private final long ttl;
	private volatile long expiresAt;
	private final Map<String, List<Map<String, Object>>> secrets = new ConcurrentHashMap<String, List<Map<String, Object>>>();
	private final ObjectMapper mapper = new ObjectMapper();
	private final HttpServer server;

	public HashiCorpVaultService(int port, String token, long ttlSeconds) throws IOException {
		this.token = token;
		this.ttl = ttlSeconds;
		expiresAt = System.currentTimeMillis() + ttlSeconds * 1000;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private long remainingSeconds() {
		return ttl == 0 ? 0 : Math.max(0, (expiresAt - System.currentTimeMillis()) / 1000);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/v1/".length());
		String method = exchange.getRequestMethod();
		boolean valid = token.equals(exchange.getRequestHeaders().getFirst("X-Vault-Token"))
				&& (ttl == 0 || System.currentTimeMillis() < expiresAt);
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		int status = 200;
		int data = path.indexOf("/data/");
		if (!valid) {
			status = 403;
			answer.put("errors", List.of("permission denied"));
		} else if (path.equals("auth/token/lookup-self") && method.equals("GET")) {
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			info.put("id", token);
			info.put("renewable", ttl != 0);
			info.put("ttl", remainingSeconds());
			answer.put("data", info);
		} else if (path.equals("auth/token/renew-self") && (method.equals("POST") || method.equals("PUT"))) {
			if (ttl == 0) {
				status = 400;
				answer.put("errors", List.of("lease is not renewable"));
			} else {
				expiresAt = System.currentTimeMillis() + ttl * 1000;
				Map<String, Object> auth = new LinkedHashMap<String, Object>();
				auth.put("client_token", token);
				auth.put("lease_duration", remainingSeconds());
				auth.put("renewable", true);
				answer.put("auth", auth);
			}
		} else if (data > 0 && data + 6 < path.length() && method.equals("GET")) {
			List<Map<String, Object>> versions = secrets.get(path);
			if (versions == null) {
				status = 404;
				answer.put("errors", List.of());
			} else {
				Map<String, Object> secret = new LinkedHashMap<String, Object>();
				secret.put("data", versions.get(versions.size() - 1));
				secret.put("metadata", Map.of("version", versions.size(), "destroyed", false));
				answer.put("data", secret);
			}
		} else if (data > 0 && data + 6 < path.length() && (method.equals("POST") || method.equals("PUT"))) {
			JsonNode body = mapper.readTree(exchange.getRequestBody());
			if (!body.path("data").isObject()) {
				status = 400;
				answer.put("errors", List.of("no data provided"));
			} else {
				List<Map<String, Object>> versions = secrets.computeIfAbsent(path, p -> new CopyOnWriteArrayList<Map<String, Object>>());
				versions.add(mapper.convertValue(body.get("data"), Map.class));
				answer.put("data", Map.of("version", versions.size(), "destroyed", false));
			}
		} else {
			status = 404;
			answer.put("errors", List.of("no handler for route '" + path + "'"));
		}
		TeamsService.send(exchange, status, answer);
	}

	public static void main(String[] args) throws IOException {
		HashiCorpVaultService vault = new HashiCorpVaultService(Integer.parseInt(args[0]), args[1], Long.parseLong(args[2]));
		System.out.println("HashiCorp Vault stand-in on 127.0.0.1:" + vault.getPort());
	}
}
