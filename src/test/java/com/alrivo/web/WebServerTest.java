/*
 * Starts a metadata repository with an admin user, a viewer user named bob, a stored cluster
 * password and a trial licence, then starts WebServer on a free HTTP port with HTTPS off. The
 * tests call the REST API under /api/v2, the /security form servlet, /stack/ and the websocket RPC
 * endpoint. They check results, status codes and who is let through. The static client, base URL
 * and port are shared by all tests, and each test deletes the roles it creates so the others see
 * the same starting set.
 */
package com.alrivo.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrivo.TestMdr;
import com.alrivo.license.LicenseManager;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.lee.BirthTimestampType;
import com.alrivo.runtime.lee.LeeMonitorMetrics;
import com.alrivo.runtime.lee.LeeStatsEntry;
import com.alrivo.runtime.lee.MonitorLeeEntry;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorCollector;
import com.alrivo.runtime.monitor.MonitorEvent;
import com.alrivo.runtime.monitor.MonitorModel;
import com.alrivo.security.ObjectPermission;
import com.alrivo.security.WASecurityManager;
import com.alrivo.utility.MonitorReportUtility;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

class WebServerTest {

	/**
	 * Started once in start() and stopped in stop(), so every test talks to the same server.
	 */
	private static WebServer web;
	/**
	 * Root URL built from the chosen port; the websocket tests reuse it with the scheme swapped to
	 * ws.
	 */
	private static String base;
	private static int port;
	/**
	 * One HTTP client shared by every request and by the handshake that is expected to be refused.
	 */
	private static final HttpClient http = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		TestMdr.start("web-test");
		MetadataRepository.getINSTANCE().initialize();
		TestMdr.user("admin", TestMdr.role("admin"));
		TestMdr.user("bob", TestMdr.role("viewer"));
		// The cluster password stored here is the value that clusterDetails and clusterPassword
		// must return.
		TestMdr.putStartUp("clusterPw");
		// The product key and trial licence are made for the cluster name web-test, which is the
		// name the security servlet tests send.
		LicenseManager licence = LicenseManager.get();
		String productKey = licence.createProductKey("Acme", "web-test", System.currentTimeMillis());
		licence.setProductKey("web-test", productKey);
		licence.setLicenseKey(licence.createTrialLicenseKey("web-test", productKey, null));

		int httpPort = TestMdr.freePort();
		// The port and HTTPS settings are set before WebServer is created and started, and the
		// plain http base URL depends on HTTPS being off.
		System.setProperty("taldadex.node.httpPort", String.valueOf(httpPort));
		System.setProperty("taldadex.cluster.https.enabled", "false");
		web = new WebServer();
		web.start();
		base = "http://127.0.0.1:" + httpPort;
		port = httpPort;
	}

	@AfterAll
	static void stop() throws Exception {
		web.stop();
		TestMdr.stop();
	}

	/**
	 * Sends a form-encoded POST to a path under base with no Authorization header; the security
	 * servlet reads credentials and tokens from the form.
	 */
	private static HttpResponse<String> post(String path, String form) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The Authorization header is "Token " plus the token's UUID string, and it is left out when
	 * token is null so that a test can make an anonymous request.
	 */
	private static HttpResponse<String> get(String path, AuthToken token) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).GET();
		if (token != null) {
			request.header("Authorization", "Token " + token.getUUIDString());
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Prefixes /api/v2, sends a JSON body or an empty one when body is null, and returns only the
	 * status code.
	 */
	private static int send(String method, String path, AuthToken token, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "/api/v2" + path))
				.header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (token != null) {
			request.header("Authorization", "Token " + token.getUUIDString());
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString()).statusCode();
	}

	/**
	 * Writes the request by hand over a socket so that the headers, including Expect:
	 * 100-continue, go out before the body. If the first status line is 100, the blank line after
	 * it is skipped, the body is sent 300 ms later, and the next line must be the final 200. If
	 * the server answers straight away, that line must be 200 itself. Content-Length is
	 * body.length(), which equals the byte count because the JSON is ASCII.
	 */
	@Test
	void grantWithBodySentAfterContinue() throws Exception {
		AuthToken admin = WASecurityManager.get().authenticate("admin", "adminPw");
		assertEquals(200, send("POST", "/role/Global.r6", admin, null));
		String body = "{\"roles\":[\"Global.r6\"]}";
		try (Socket socket = new Socket("127.0.0.1", URI.create(base).getPort())) {
			OutputStream out = socket.getOutputStream();
			out.write(("POST /api/v2/user/permission/grant/roles/user/bob HTTP/1.1\r\nHost: 127.0.0.1\r\n"
					+ "Content-Type: application/json\r\nAuthorization: Token " + admin.getUUIDString() + "\r\n"
					+ "Expect: 100-continue\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n").getBytes());
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String status = in.readLine();
			if (status.contains(" 100 ")) {
				in.readLine();
				Thread.sleep(300);
				out.write(body.getBytes());
				out.flush();
				status = in.readLine();
			}
			assertTrue(status.contains(" 200 "), status);
		}
		assertEquals(200, send("DELETE", "/role/Global.r6", admin, null));
	}

	/**
	 * Authenticates bob afresh for each check and asks whether he may read the type object of that
	 * name in Global.
	 */
	private static boolean bobMayRead(String name) throws Exception {
		return WASecurityManager.get().isAllowed(WASecurityManager.get().authenticate("bob", "bobPw"),
				new ObjectPermission("Global", ObjectPermission.Action.read, ObjectPermission.ObjectType.type, name));
	}

	@Test
	void rolesAndPermissions() throws Exception {
		AuthToken admin = WASecurityManager.get().authenticate("admin", "adminPw");
		assertEquals(200, send("POST", "/role/Global.r1", admin, null));
		// The role is created as "Global:r2" with origin ldap; later checks expect it as
		// "Global:r2" under r1's roles and as "Global.r2" from the LDAP filter.
		assertEquals(200, send("POST", "/role/Global:r2", admin, "{\"origin_type\":\"ldap\"}"));
		// Creating r1 a second time gives 409.
		assertEquals(409, send("POST", "/role/Global.r1", admin, null));
		// Bob is granted r1, and the later read checks show that permissions granted to r1 reach
		// him and that revoking them takes them away.
		assertEquals(200, send("POST", "/user/permission/grant/roles/user/bob", admin, "{\"roles\":[\"Global.r1\"]}"));
		String grant = "{\"privileges\":[\"read\"],\"object_types\":[\"type\"]}";
		assertFalse(bobMayRead("t1"));
		assertEquals(200, send("POST", "/user/permission/grant/permissions/role/Global.r1/object/Global.t1", admin, grant));
		assertTrue(bobMayRead("t1"));
		assertEquals(200, send("POST", "/user/permission/revoke/permissions/role/Global.r1/object/Global.t1", admin, grant));
		assertFalse(bobMayRead("t1"));
		// The same grant and revoke are done on bob directly, on t2, without going through a role.
		assertEquals(200, send("POST", "/user/permission/grant/permissions/user/bob/object/Global.t2", admin, grant));
		assertTrue(bobMayRead("t2"));
		assertEquals(200, send("POST", "/user/permission/revoke/permissions/user/bob/object/Global.t2", admin, grant));
		assertFalse(bobMayRead("t2"));
		assertEquals(200, send("POST", "/user/permission/grant/roles/role/Global.r1", admin, "{\"roles\":[\"Global.r2\"]}"));

		HttpResponse<String> role = get("/api/v2/role/Global.r1", admin);
		// A single-role lookup returns a JSON array whose first element is that role, with nested
		// roles under "roles".
		JSONObject r1 = new JSONArray(role.body()).getJSONObject(0);
		assertEquals("Global.r1", r1.getString("name"));
		assertEquals("Global:r2", r1.getJSONArray("roles").getJSONObject(0).getString("name"));
		JSONArray ldap = new JSONArray(get("/api/v2/role?origin_type=LDAP", admin).body());
		assertEquals(1, ldap.length());
		assertEquals("Global.r2", ldap.getJSONObject(0).getString("name"));
		// "At least four" allows for roles made outside this test alongside r1 and r2.
		assertTrue(new JSONArray(get("/api/v2/role", admin).body()).length() >= 4);

		assertEquals(200, send("POST", "/user/permission/revoke/roles/role/Global.r1", admin, "{\"roles\":[\"Global.r2\"]}"));
		assertEquals(0, new JSONArray(get("/api/v2/role/Global.r1", admin).body()).getJSONObject(0).getJSONArray("roles").length());
		assertEquals(200, send("POST", "/user/permission/revoke/roles/user/bob", admin, "{\"roles\":[\"Global.r1\"]}"));
		// After r1 is revoked from bob, he is left with one role; granting r2 and then deleting it
		// must still leave one, so deleting a role also takes it off its users.
		MetaInfo.User bob = (MetaInfo.User) MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.USER, "Global", "bob", null, admin);
		assertEquals(1, bob.getRoles().size());
		assertEquals(200, send("POST", "/user/permission/grant/roles/user/bob", admin, "{\"roles\":[\"Global.r2\"]}"));
		assertEquals(200, send("DELETE", "/role/Global.r2", admin, null));
		assertEquals(404, get("/api/v2/role/Global.r2", admin).statusCode());
		bob = (MetaInfo.User) MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.USER, "Global", "bob", null, admin);
		assertEquals(1, bob.getRoles().size());
		// A second delete of the same role gives 404.
		assertEquals(404, send("DELETE", "/role/Global.r2", admin, null));

		AuthToken bobToken = WASecurityManager.get().authenticate("bob", "bobPw");
		// The viewer, a made-up token and a missing token each get 401 on role and permission
		// changes; the last step deletes r1 as cleanup.
		assertEquals(401, send("POST", "/role/Global.r3", bobToken, null));
		assertEquals(401, send("POST", "/user/permission/grant/roles/user/bob", bobToken, "{\"roles\":[\"Global.r1\"]}"));
		assertEquals(401, get("/api/v2/role", null).statusCode());
		assertEquals(401, send("DELETE", "/role/Global.r1", new AuthToken(java.util.UUID.randomUUID().toString()), null));
		assertEquals(401, send("POST", "/user/permission/grant/permissions/user/bob/object/Global.t2", null, grant));
		assertEquals(200, send("DELETE", "/role/Global.r1", admin, null));
	}

	@Test
	void healthz() throws Exception {
		// Works without a token, and the body must match exactly.
		HttpResponse<String> response = get("/api/v2/healthz", null);
		assertEquals(200, response.statusCode());
		assertEquals("[+]ping ok", response.body());
	}

	@Test
	void securityServlet() throws Exception {
		WASecurityManager sm = WASecurityManager.get();
		// Login returns the token in JSON and sets it as an HttpOnly, SameSite=Strict cookie, and
		// the security manager then accepts the token.
		HttpResponse<String> login = post("/security/authenticate", "username=admin&password=adminPw&clientId=c1");
		assertEquals(200, login.statusCode());
		String token = new JSONObject(login.body()).getString("token");
		String cookie = login.headers().firstValue("Set-Cookie").orElse("");
		assertTrue(cookie.startsWith("token=" + token), cookie);
		assertTrue(cookie.contains("HttpOnly") && cookie.contains("SameSite=Strict"), cookie);
		assertTrue(sm.isAuthenticated(new AuthToken(token)));

		// A wrong password gives 401 with the same error_code in the body, and a missing password
		// field gives 400.
		HttpResponse<String> wrong = post("/security/authenticate", "username=admin&password=nope");
		assertEquals(401, wrong.statusCode());
		assertEquals(401, new JSONObject(wrong.body()).getInt("error_code"));
		assertEquals(400, post("/security/authenticate", "username=admin").statusCode());

		// After logout the token is no longer accepted, and a second logout with it returns 500.
		assertEquals(200, post("/security/logout", "token=" + token).statusCode());
		assertFalse(sm.isAuthenticated(new AuthToken(token)));
		assertEquals(500, post("/security/logout", "token=" + token).statusCode());

		// Both node login paths take the same form and return a token that the security manager
		// accepts.
		for (String path : new String[] { "/security/nodeAuth", "/security/tungstenAuth" }) {
			HttpResponse<String> response = post(path, "username=admin&password=adminPw&clientId=n1&type=node");
			assertEquals(200, response.statusCode());
			assertTrue(sm.isAuthenticated(new AuthToken(new JSONObject(response.body()).getString("token"))));
		}
		// Cluster details for web-test return the password stored in start(); any other cluster
		// name gives 404.
		HttpResponse<String> details = post("/security/clusterDetails", "username=admin&password=adminPw&clusterName=web-test");
		assertEquals(200, details.statusCode());
		assertEquals("clusterPw", new JSONObject(details.body()).getString("clusterPassword"));
		assertEquals(404, post("/security/clusterDetails", "username=admin&password=adminPw&clusterName=other").statusCode());

		String valid = sm.authenticate("admin", "adminPw").getUUIDString();
		assertEquals("clusterPw", new JSONObject(post("/security/clusterPassword", "clusterName=web-test&token=" + valid).body())
				.getString("clusterPassword"));
		// The salt comes back as the Base64 form of the security manager's encryption salt.
		assertEquals(Base64.encodeBase64String(sm.getEncryptionSalt()),
				new JSONObject(post("/security/clusterSalt", "clusterName=web-test&token=" + valid).body()).getString("clusterSalt"));
		// An unknown security path gives 404, and GET on a POST-only path gives 405.
		assertEquals(404, post("/security/unknown", "").statusCode());
		assertEquals(405, get("/security/authenticate", null).statusCode());
	}

	@Test
	void restResourceNeedsToken() throws Exception {
		// The prefill endpoint writes the request body to
		// .wizard-prefill/<adaptername>/properties.json under the working directory.
		File dir = new File(".wizard-prefill/WebTestAdapter");
		HttpResponse<String> posted = http.send(HttpRequest.newBuilder(URI.create(base + "/api/v2/applications/wizard-prefill?adaptername=WebTestAdapter"))
				.header("Content-Type", "application/json")
				.header("Authorization", "Token " + WASecurityManager.get().authenticate("bob", "bobPw").getUUIDString())
				.POST(HttpRequest.BodyPublishers.ofString("{\"a\":1}")).build(), HttpResponse.BodyHandlers.ofString());
		try {
			assertEquals(200, posted.statusCode());
			assertEquals("{\"a\":1}", new String(Files.readAllBytes(new File(dir, "properties.json").toPath()), "UTF-8"));
		} finally {
			// The file, then its folder, then the parent are deleted in that order, because a
			// folder that still has contents is not removed; this also lets the refused request
			// below be shown to write nothing.
			new File(dir, "properties.json").delete();
			dir.delete();
			dir.getParentFile().delete();
		}
		// A token the server never issued gives 401, and the folder must still be absent
		// afterwards.
		HttpResponse<String> refused = http.send(HttpRequest.newBuilder(URI.create(base + "/api/v2/applications/wizard-prefill?adaptername=WebTestAdapter"))
				.header("Authorization", "Token " + new AuthToken(java.util.UUID.randomUUID().toString()).getUUIDString())
				.POST(HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(401, refused.statusCode());
		assertFalse(dir.exists());
		// Without an Authorization header the same POST gives 401, and so does the monitoring
		// report.
		assertEquals(401, http.send(HttpRequest.newBuilder(URI.create(base + "/api/v2/applications/wizard-prefill?adaptername=WebTestAdapter"))
				.POST(HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
		assertEquals(401, get("/api/v2/applications/monitoring/report/Global.lsrc?starttime=2024-01-01%2000:00&endtime=2024-01-02%2000:00",
				null).statusCode());
	}

	@Test
	void stackDumpsForAdminOnly() throws Exception {
		// The admin gets a text dump that has start and end markers; the viewer and an anonymous
		// caller get 401.
		HttpResponse<String> dump = get("/stack/", WASecurityManager.get().authenticate("admin", "adminPw"));
		assertEquals(200, dump.statusCode());
		assertTrue(dump.body().startsWith("Server stack trace at "), dump.body());
		assertTrue(dump.body().contains("Stack Trace End"));
		assertEquals(401, get("/stack/", WASecurityManager.get().authenticate("bob", "bobPw")).statusCode());
		assertEquals(401, get("/stack/", null).statusCode());
	}

	@Test
	void monitoringReportsOverRestAndWebsocket() throws Exception {
		// Stores a source, a target and an application that holds both, so that reports can be
		// asked for by application or by source and target.
		MetaInfo.Source src = TestMdr.put(new MetaInfo.Source(), EntityType.SOURCE, "Global", "lsrc");
		MetaInfo.Target tgt = TestMdr.put(new MetaInfo.Target(), EntityType.TARGET, "Global", "ltgt");
		MetaInfo.Flow app = new MetaInfo.Flow();
		app.getObjects().put(EntityType.SOURCE, new LinkedHashSet<>(Collections.singleton(src.uuid)));
		app.getObjects().put(EntityType.TARGET, new LinkedHashSet<>(Collections.singleton(tgt.uuid)));
		TestMdr.put(app, EntityType.APPLICATION, "Global", "lapp");
		long now = System.currentTimeMillis();
		// One end-to-end lag reading of 2.5 from lsrc to ltgt; the websocket reports below return
		// it as "2.5".
		LeeMonitorMetrics lee = new LeeMonitorMetrics(Collections.singleton(
				new MonitorLeeEntry("Global.lsrc", "Global.ltgt", new LeeStatsEntry(2.5), now, BirthTimestampType.Observed)));
		MonitorCollector.reportMonitorEvent(MonitorEvent.from(new UUID(now), tgt.uuid, MonitorEvent.Type.LAG_END2END, lee, now));
		MonitorModel.start();
		try {
			// Polls up to 100 times at 100 ms, about ten seconds, until the target has a summary.
			for (int i = 0; i < 100 && MonitorReportUtility.getEntitySummary(tgt.uuid, new String[0], null) == null; i++) {
				Thread.sleep(100);
			}
			AuthToken admin = WASecurityManager.get().authenticate("admin", "adminPw");
			HttpResponse<String> report = get("/api/v2/applications/monitoring/report/Global.lsrc?starttime=2024-01-01%2000:00"
					+ "&endtime=2024-01-02%2000:00", admin);
			assertEquals(200, report.statusCode(), report.body());
			// The REST report for a 2024 window has no time-series points, so it returns that
			// message instead.
			assertEquals("No time-series data available for this request yet", new JSONObject(report.body()).getString("Time Series Data"));

			LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<String>();
			WebSocket socket = TestMdr.socket(port, admin, answers);
			// Asked by application with true, the lag report gives lagEndToEnd and maxLEE of 2.5;
			// asked by source and target with false, it names the source.
			socket.sendText("{\"id\":1,\"method\":\"MonitoringAPI:getLeeReport\",\"params\":[\"Global.lapp\",true]}", true);
			JSONObject entry = new JSONArray(new JSONObject(answers.poll(10, TimeUnit.SECONDS)).getString("result")).getJSONObject(0);
			assertEquals("2.5", entry.getString("lagEndToEnd"));
			assertEquals("2.5", entry.getString("maxLEE"));
			socket.sendText("{\"id\":2,\"method\":\"MonitoringAPI:getLeeReport\",\"params\":[\"Global.lsrc\",\"Global.ltgt\",false]}", true);
			entry = new JSONArray(new JSONObject(answers.poll(10, TimeUnit.SECONDS)).getString("result")).getJSONObject(0);
			assertTrue(entry.getString("source").startsWith("Global.lsrc"), entry.toString());
			// The stats window runs from one minute before the event to one minute after it, so
			// the 2.5 reading is inside it and shows as lastLEE.
			socket.sendText("{\"id\":3,\"method\":\"MonitoringAPI:getLeeStatsReport\",\"params\":[\"Global.lsrc\",\"Global.ltgt\","
					+ (now - 60000) + "," + (now + 60000) + ",0]}", true);
			JSONObject answer = new JSONObject(answers.poll(10, TimeUnit.SECONDS));
			assertTrue(answer.getString("result").contains("\"lastLEE\":\"2.5\""), answer.toString());
		} finally {
			// The monitor model is stopped in finally, so a failed check does not leave it running
			// for other tests.
			MonitorModel.stop();
		}
	}

	@Test
	void webApiOverWebsocket() throws Exception {
		// A viewer's session; each request waits up to ten seconds for its answer, so replies are
		// matched to requests by order.
		AuthToken token = WASecurityManager.get().authenticate("bob", "bobPw");
		LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<String>();
		WebSocket socket = TestMdr.socket(port, token, answers);
		// The answer echoes the request id; "<script" is removed from the string field and the
		// number comes back unchanged.
		socket.sendText("{\"id\":1,\"method\":\"WebSecurityHelper:cleanXSS\",\"params\":[{\"a\":\"x<script>y\",\"n\":5}]}", true);
		JSONObject answer = new JSONObject(answers.poll(10, TimeUnit.SECONDS));
		assertEquals(1, answer.getInt("id"));
		assertEquals("x>y", answer.getJSONObject("result").getString("a"));
		assertEquals(5, answer.getJSONObject("result").getInt("n"));

		// An unknown method comes back as an error whose message names the method, under the same
		// id.
		socket.sendText("{\"id\":2,\"method\":\"WebSecurityHelper:noSuchMethod\",\"params\":[]}", true);
		answer = new JSONObject(answers.poll(10, TimeUnit.SECONDS));
		assertEquals(2, answer.getInt("id"));
		assertTrue(answer.getJSONObject("error").getString("message").contains("noSuchMethod"));

		socket.sendText("{\"id\":4,\"method\":\"UserDefinedJarAPIHelper:getAllUserDefinedJars\",\"params\":[]}", true);
		answer = new JSONObject(answers.poll(10, TimeUnit.SECONDS));
		assertEquals(0, answer.getJSONArray("result").length(), answer.toString());

		socket.sendText("{\"id\":5,\"method\":\"OracleLineageMetadataAPIHelper:getOracleMetadataEnabledTemplates\",\"params\":[]}", true);
		assertEquals("OracleReader", new JSONObject(answers.poll(10, TimeUnit.SECONDS)).getJSONArray("result").getString(0));
		socket.sendText("{\"id\":6,\"method\":\"DemoApplicationsHelper:getKafkaLocation\",\"params\":[]}", true);
		assertEquals("localhost", new JSONObject(answers.poll(10, TimeUnit.SECONDS)).getString("result"));

		// A name part that contains a space is quoted, so "a b.c" becomes "\"a b\".c".
		socket.sendText("{\"id\":9,\"method\":\"FullyQualifiedNameHelper:getEscapedNames\",\"params\":[[\"a b.c\"]]}", true);
		assertEquals("\"a b\".c", new JSONObject(answers.poll(10, TimeUnit.SECONDS)).getJSONArray("result").getString(0));

		socket.sendText("{\"id\":7,\"method\":\"DatatypeValidationAPI:isValidationEnabled\",\"params\":[\"Global.APPLICATION.none\",{}]}", true);
		assertFalse(new JSONObject(answers.poll(10, TimeUnit.SECONDS)).getBoolean("result"));

		// The namespace and vault are created with the system token, so bob can reach the vault
		// but has no permission to update it.
		com.alrivo.runtime.compiler.Compiler.compileStatement(new com.alrivo.runtime.compiler.stmts.CreateNamespaceStatement(
				"wvns", false), new com.alrivo.runtime.Context(WASecurityManager.get().getTOKEN()));
		com.alrivo.runtime.vault.VaultHelper.createVault("wvns", "wv", MetaInfo.Vault.VaultImplementationType.STRIIMDEFAULTVAULT,
				new java.util.HashMap<>(), WASecurityManager.get().getTOKEN());
		socket.sendText("{\"id\":8,\"method\":\"VaultAPI:addValue\",\"params\":[\"wvns.VAULT.wv\",\"STRING\",\"k\",\"v\"]}", true);
		answer = new JSONObject(answers.poll(10, TimeUnit.SECONDS));
		assertTrue(answer.getJSONObject("error").getString("message").contains("No permission to update VAULT wvns.wv"), answer.toString());

		// After logout, a request on the socket that is still open comes back as an error.
		WASecurityManager.get().logout(token);
		socket.sendText("{\"id\":3,\"method\":\"WebSecurityHelper:cleanXSS\",\"params\":[{}]}", true);
		assertTrue(new JSONObject(answers.poll(10, TimeUnit.SECONDS)).has("error"));

		// Opening the websocket with no token fails; get wraps the failure, and its cause is the
		// handshake exception carrying a 401 response.
		Exception refused = assertThrows(Exception.class, () -> http.newWebSocketBuilder()
				.buildAsync(URI.create(base.replace("http", "ws") + "/rmiws/"), new WebSocket.Listener() {
				}).get(10, TimeUnit.SECONDS));
		assertEquals(401, ((WebSocketHandshakeException) refused.getCause()).getResponse().statusCode());
	}
}
