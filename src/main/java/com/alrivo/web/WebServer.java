/*
 * Builds an embedded Jetty server in the constructor, which start and stop then run. The
 * constructor first adds the connectors. It then creates the daemon pool on which websocket calls
 * run. Next, each RMIModuleInitializer found by ServiceLoader registers handlers into the single
 * shared registry, and only then are the servlets mounted. The websocket servlet shares that
 * registry, the pool and one QueryValidator with every connection.
 */
package com.alrivo.web;

import com.alrivo.rest.SecurityManagerServlet;
import com.alrivo.rest.StackServlet;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.QueryValidator;
import com.alrivo.runtime.RMIModuleInitializer;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;

import java.net.HttpCookie;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * The node's HTTP server: the REST API under /api/v2, the security servlet under /security, the
 * stack servlet under /stack and the RMI websocket under /rmiws, whose handlers the
 * RMIModuleInitializer implementations named in META-INF/services register. It listens on
 * taldadex.node.httpPort, and also on taldadex.node.httpsPort when taldadex.cluster.https.enabled
 * is set and a keystore is configured.
 */
public class WebServer {

	private static final Logger logger = LogManager.getLogger(WebServer.class);

	/**
	 * The second argument of packages(true, ...) makes Jersey scan these packages recursively.
	 */
	private static final String[] REST_PACKAGES = { "com.alrivo.rest.apiv2", "com.alrivo.metering.api" };

	private final org.eclipse.jetty.server.Server jetty;
	private final RMIHandlerRegistry rmiHandlers = new RMIHandlerRegistry();
	private final ExecutorService rmiExecutor;

	public WebServer() throws RMIWebSocketException {
		// A port that is not a number throws NumberFormatException and the constructor fails. The
		// defaults are 9080 and 9081.
		int httpPort = Integer.parseInt(System.getProperty("taldadex.node.httpPort", "9080"));
		int httpsPort = Integer.parseInt(System.getProperty("taldadex.node.httpsPort", "9081"));
		// Boolean.valueOf is true only for "true" in any case, so any other value turns HTTPS off.
		// When the property is unset, HTTPS is on.
		boolean httpsEnabled = Boolean.valueOf(System.getProperty("taldadex.cluster.https.enabled", "true"));

		jetty = new org.eclipse.jetty.server.Server();
		ServerConnector http = new ServerConnector(jetty);
		http.setPort(httpPort);
		jetty.addConnector(http);

		if (httpsEnabled) {
			String keyStorePath = System.getProperty("taldadex.cluster.https.keystore.path");
			if (keyStorePath == null || keyStorePath.isEmpty()) {
				// A missing keystore leaves only the HTTP connector instead of failing startup.
				logger.warn("HTTPS is enabled but no keystore is configured (taldadex.cluster.https.keystore.path); serving HTTP only");
			} else {
				SslContextFactory.Server ssl = new SslContextFactory.Server();
				ssl.setKeyStorePath(keyStorePath);
				ssl.setKeyStorePassword(System.getProperty("taldadex.cluster.https.keystore.password"));
				String managerPassword = System.getProperty("taldadex.cluster.https.keystore.managerPassword");
				// The key manager password is set only when it is given and non-empty.
				if (managerPassword != null && !managerPassword.isEmpty()) {
					ssl.setKeyManagerPassword(managerPassword);
				}
				HttpConfiguration httpsConfig = new HttpConfiguration();
				httpsConfig.setSecurePort(httpsPort);
				// The customizer marks requests that arrive on this connector as secure.
				httpsConfig.addCustomizer(new SecureRequestCustomizer());
				ServerConnector https = new ServerConnector(jetty,
						new SslConnectionFactory(ssl, HttpVersion.HTTP_1_1.asString()),
						new HttpConnectionFactory(httpsConfig));
				https.setPort(httpsPort);
				jetty.addConnector(https);
			}
		}

		// Numbers the threads: RMIWebSocket-1, RMIWebSocket-2, and so on.
		AtomicInteger threads = new AtomicInteger();
		// The cached pool grows with the number of concurrent calls and reuses idle threads. Its
		// threads are daemons, so they do not keep the JVM running.
		rmiExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "RMIWebSocket-" + threads.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
		QueryValidator validator = new QueryValidator(BaseServer.getBaseServer());
		// Modules register before any servlet is mounted. An RMIWebSocketException from one of
		// them, such as a duplicate name, stops construction.
		for (RMIModuleInitializer module : ServiceLoader.load(RMIModuleInitializer.class)) {
			module.initialize(rmiHandlers, validator);
			logger.info("Web API module " + module.getClass().getName() + " registered");
		}

		ResourceConfig api = new ResourceConfig();
		api.packages(true, REST_PACKAGES);
		api.register(JacksonFeature.class);

		// No HTTP sessions: each websocket upgrade is authenticated by its own token.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/");
		context.addServlet(new ServletHolder(new ServletContainer(api)), "/api/v2/*");
		context.addServlet(new ServletHolder(new SecurityManagerServlet()), "/security/*");
		context.addServlet(new ServletHolder(new StackServlet()), "/stack/*");
		context.addServlet(new ServletHolder(new RMIWebSocketServlet(rmiHandlers, rmiExecutor, validator)), "/rmiws/*");
		jetty.setHandler(context);
	}

	public void start() throws Exception {
		jetty.start();
		// Called after start, because the local ports are known only once the connectors are open.
		logger.info("Web server started on " + describeConnectors());
	}

	public void stop() throws Exception {
		// finally stops the call pool even when jetty.stop throws. shutdownNow interrupts running
		// calls, and later client calls get "The server is stopping".
		try {
			jetty.stop();
		} finally {
			rmiExecutor.shutdownNow();
		}
		logger.info("Web server stopped");
	}

	private String describeConnectors() {
		StringBuilder text = new StringBuilder();
		for (org.eclipse.jetty.server.Connector connector : jetty.getConnectors()) {
			// The cast holds because only ServerConnectors are added in the constructor.
			ServerConnector c = (ServerConnector) connector;
			if (text.length() > 0) {
				text.append(", ");
			}
			text.append(c.getDefaultProtocol()).append(" port ").append(c.getLocalPort());
		}
		return text.toString();
	}

	private static class RMIWebSocketServlet extends WebSocketServlet {
		private static final long serialVersionUID = 1L;

		/**
		 * Transient: the servlet is Serializable, but these shared objects are not written with
		 * it.
		 */
		private final transient RMIHandlerRegistry handlers;
		private final transient ExecutorService executor;
		private final transient QueryValidator validator;

		RMIWebSocketServlet(RMIHandlerRegistry handlers, ExecutorService executor, QueryValidator validator) {
			this.handlers = handlers;
			this.executor = executor;
			this.validator = validator;
		}

		@Override
		public void configure(WebSocketServletFactory factory) {
			// The creator runs once per upgrade request. Returning null after the 401 refuses the
			// upgrade.
			factory.setCreator((request, response) -> {
				AuthToken token = tokenOf(request);
				if (token == null || !WASecurityManager.get().isAuthenticated(token)) {
					try {
						response.sendError(401, "A valid authentication token is required");
					} catch (java.io.IOException e) {
						logger.debug("Refusal not sent: " + e.getMessage());
					}
					return null;
				}
				// A new query context is created for the token before the socket object exists.
				validator.createNewContext(token);
				return new RMIWebSocket(handlers, token, executor);
			});
		}

		/**
		 * Looks for the token in the Authorization header ("Token abc": two words, the first
		 * "token" in any case), then in a cookie named token (the last one wins), then in the
		 * first "token" query parameter. An empty value, or one that AuthToken rejects with a
		 * RuntimeException, gives null.
		 */
		private static AuthToken tokenOf(ServletUpgradeRequest request) {
			String value = null;
			String header = request.getHeader("Authorization");
			if (header != null) {
				String[] parts = header.trim().split("\\s+");
				if (parts.length == 2 && parts[0].equalsIgnoreCase("token")) {
					value = parts[1];
				}
			}
			List<HttpCookie> cookies = request.getCookies();
			if (value == null && cookies != null) {
				for (HttpCookie cookie : cookies) {
					if ("token".equalsIgnoreCase(cookie.getName())) {
						value = cookie.getValue();
					}
				}
			}
			if (value == null) {
				List<String> parameter = request.getParameterMap().get("token");
				value = parameter == null || parameter.isEmpty() ? null : parameter.get(0);
			}
			if (value == null || value.isEmpty()) {
				return null;
			}
			try {
				return new AuthToken(value);
			} catch (RuntimeException e) {
				return null;
			}
		}
	}
}
