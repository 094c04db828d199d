/*
 * Serves one websocket connection. A client frame that names a method is run on the shared
 * executor and answered; any other frame answers a call the server made earlier. call registers a
 * future in pendingReplies under a fresh id when it expects an answer. onWebSocketText completes
 * that future when a matching frame arrives, and onWebSocketClose fails every future still
 * waiting. session is set on connect and cleared on close. All writes go through send, which reads
 * session once and writes while holding this object's lock.
 */
package com.alrivo.web;

import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.ConnectionClosedException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.WebSocketListener;

/**
 * One websocket connection of an authenticated session.
 *
 * A client call is a text frame {"id": .., "method": "Class:method", "params": [..]}, answered
 * with {"id": .., "result": ..} or {"id": .., "error": {"type": .., "message": ..}}.
 * A server call is {"id": .., "callbackId": .., "method": .., "params": [..], "async": ..}; when
 * it is not async the client answers it the same way and the caller waits for that answer.
 */
public class RMIWebSocket implements WebSocketListener {

	private static final Logger logger = LogManager.getLogger(RMIWebSocket.class);
	/**
	 * How long a call that is not async waits for the client's answer: 60 seconds.
	 */
	private static final long REPLY_TIMEOUT_MS = 60000L;

	private final RMIHandlerRegistry handlers;
	private final AuthToken token;
	private final ExecutorService executor;
	private final ObjectMapper mapper = new ObjectMapper();
	private final AtomicLong serverCallIds = new AtomicLong();
	/**
	 * Futures for outgoing calls that await an answer, keyed by the call id. An entry leaves when
	 * it is answered, when sending fails, when the wait ends or when the socket closes.
	 */
	private final Map<String, CompletableFuture<JsonNode>> pendingReplies = new ConcurrentHashMap<String, CompletableFuture<JsonNode>>();
	/**
	 * Volatile because Jetty callbacks write it and executor threads read it.
	 */
	private volatile Session session;

	RMIWebSocket(RMIHandlerRegistry handlers, AuthToken token, ExecutorService executor) {
		this.handlers = handlers;
		this.token = token;
		this.executor = executor;
	}

	@Override
	public void onWebSocketConnect(Session session) {
		this.session = session;
	}

	@Override
	public void onWebSocketText(String message) {
		JsonNode frame;
		try {
			frame = mapper.readTree(message);
		} catch (IOException e) {
			// The text could not be parsed, so no id can be read; the error goes out without one.
			sendQuietly(error(null, e));
			return;
		}
		if (frame == null || !frame.isObject()) {
			sendQuietly(error(null, new RMIWebSocketException("A message must be a JSON object")));
			return;
		}
		JsonNode id = frame.get("id");
		// The handler runs off the reading thread, so frames keep being read while it runs,
		// including an answer the handler may be waiting for through call.
		if (frame.hasNonNull("method")) {
			try {
				executor.execute(() -> answer(id, frame.get("method").asText(), frame.get("params")));
			} catch (RejectedExecutionException e) {
				sendQuietly(error(id, new RMIWebSocketException("The server is stopping")));
			}
			return;
		}
		// remove() makes a second answer with the same id find nothing, so it is only logged.
		CompletableFuture<JsonNode> reply = id == null ? null : pendingReplies.remove(id.asText());
		if (reply != null) {
			reply.complete(frame);
		} else {
			logger.warn("Websocket message answers no call: " + message);
		}
	}

	@Override
	public void onWebSocketBinary(byte[] payload, int offset, int len) {
		sendQuietly(error(null, new RMIWebSocketException("Binary messages are not accepted")));
	}

	@Override
	public void onWebSocketClose(int statusCode, String reason) {
		session = null;
		for (CompletableFuture<JsonNode> reply : pendingReplies.values()) {
			// Waiting callers fail at once with ConnectionClosedException instead of running into
			// the timeout.
			reply.completeExceptionally(new ConnectionClosedException("Websocket closed: " + reason));
		}
		pendingReplies.clear();
	}

	@Override
	public void onWebSocketError(Throwable cause) {
		logger.warn("Websocket error: " + cause.getMessage());
	}

	/**
	 * Calls the method that the client registered as callbackId; waits for the client's answer
	 * and returns its result unless async.
	 */
	public Object call(boolean async, String callbackId, String method, Object... args)
			throws RMIWebSocketException, ConnectionClosedException {
		// Ids run "s1", "s2", and so on, one counter per connection.
		String id = "s" + serverCallIds.incrementAndGet();
		ObjectNode frame = mapper.createObjectNode();
		frame.put("id", id);
		frame.put("callbackId", callbackId);
		frame.put("method", method);
		ArrayNode params = frame.putArray("params");
		try {
			// A null varargs array sends an empty params array.
			if (args != null) {
				for (Object arg : args) {
					params.add(mapper.valueToTree(arg));
				}
			}
		} catch (IllegalArgumentException e) {
			throw new RMIWebSocketException("Cannot send the arguments of " + method, e);
		}
		frame.put("async", async);
		CompletableFuture<JsonNode> reply = null;
		if (!async) {
			reply = new CompletableFuture<JsonNode>();
			// The future is registered before the frame is sent, so an answer that arrives quickly
			// still finds it.
			pendingReplies.put(id, reply);
		}
		try {
			send(frame.toString());
		} catch (ConnectionClosedException e) {
			pendingReplies.remove(id);
			throw e;
		} catch (IOException e) {
			pendingReplies.remove(id);
			throw new RMIWebSocketException("Sending " + method + " failed", e);
		}
		if (async) {
			return null;
		}
		JsonNode answer;
		try {
			answer = reply.get(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof ConnectionClosedException) {
				throw (ConnectionClosedException) e.getCause();
			}
			throw new RMIWebSocketException(method + " failed", e.getCause());
		} catch (TimeoutException e) {
			throw new RMIWebSocketException("No answer to " + method + " within " + REPLY_TIMEOUT_MS + " ms");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RMIWebSocketException("Interrupted while waiting for " + method);
		} finally {
			// The entry is also removed on timeout and interruption, so stale futures do not stay
			// in the map.
			pendingReplies.remove(id);
		}
		if (answer.hasNonNull("error")) {
			JsonNode error = answer.get("error");
			// The error may be an object with a message field or a plain value.
			throw new RMIWebSocketException(error.isObject() ? error.path("message").asText() : error.asText());
		}
		try {
			return mapper.treeToValue(answer.get("result"), Object.class);
		} catch (IOException e) {
			throw new RMIWebSocketException("Cannot read the answer to " + method, e);
		}
	}

	private void answer(JsonNode id, String method, JsonNode params) {
		// The token is checked on every call, not only on connect. Once it is no longer valid, the
		// caller gets an error and the connection closes.
		if (!WASecurityManager.get().isAuthenticated(token)) {
			sendQuietly(error(id, new RMIWebSocketException("The session token is no longer valid")));
			Session current = session;
			if (current != null) {
				current.close(StatusCode.POLICY_VIOLATION, "Session ended");
			}
			return;
		}
		ObjectNode frame;
		try {
			Object result = handlers.invoke(method, params, token, mapper);
			frame = mapper.createObjectNode();
			// The id is echoed only when the client sent one.
			if (id != null) {
				frame.set("id", id);
			}
			frame.set("result", mapper.valueToTree(result));
		} catch (Throwable e) {
			if (!(e instanceof RMIWebSocketException)) {
				logger.warn("Call of " + method + " failed", e);
			}
			frame = error(id, e);
		}
		sendQuietly(frame);
	}

	/**
	 * Builds the error frame; a null exception message becomes JSON null.
	 */
	private ObjectNode error(JsonNode id, Throwable e) {
		ObjectNode frame = mapper.createObjectNode();
		if (id != null) {
			frame.set("id", id);
		}
		ObjectNode error = frame.putObject("error");
		error.put("type", e.getClass().getName());
		error.put("message", e.getMessage());
		return frame;
	}

	/**
	 * Send failures are logged and not thrown, because the calling handler code has nobody to pass
	 * them to.
	 */
	private void sendQuietly(ObjectNode frame) {
		try {
			send(frame.toString());
		} catch (ConnectionClosedException e) {
			logger.debug("Answer not sent, websocket closed");
		} catch (IOException e) {
			logger.warn("Answer not sent: " + e.getMessage());
		}
	}

	private void send(String text) throws IOException {
		// session is read once, so a close on another thread cannot null it between the check and
		// the write.
		Session current = session;
		if (current == null || !current.isOpen()) {
			throw new ConnectionClosedException("Websocket is closed");
		}
		// The lock keeps frames from several threads from being written at the same time.
		synchronized (this) {
			current.getRemote().sendString(text);
		}
	}
}
