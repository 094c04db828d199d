/*
 * Sets up one process with a test metadata repository, a trial licence, metering repository
 * credentials on the cluster's start-up settings, and an HTTP-only web server on a free port, then
 * drives metering three ways. meter compiles a statement and returns its text result. rest sends
 * token-authenticated GET or POST calls under the metering base path. The websocket test sends a
 * single request and waits for its reply. The credit test ties these together: a credit awarded
 * over REST is depleted by usage recorded directly in MeteringDb, and dropping the source through
 * the compiler removes it from the active component list.
 */
package com.alrivo.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrivo.TestMdr;
import com.alrivo.license.LicenseManager;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metering.common.EnumTypes;
import com.alrivo.metering.persistence.MeteringDb;
import com.alrivo.metering.persistence.dao.ConsumptionSnapshot;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;
import com.alrivo.web.WebServer;

/**
 * The metering store on the test repository: METER statements through the compiler, the
 * /metering REST resource and the websocket's metering web API.
 */
class MeteringTest {

	private static Context admin;
	private static WebServer web;
	private static String base;
	private static int httpPort;

	@BeforeAll
	static void start() throws Exception {
		admin = TestMdr.startWithAdmin("meter-test");
		// Every test shares this admin context with the UI caller, and meter casts the first
		// compile result to String under this setting.
		admin.setCaller(Context.Caller.UI);
		LicenseManager licence = LicenseManager.get();
		// A product key built for this cluster name backs a trial licence key, and both are
		// installed before any metering call.
		String productKey = licence.createProductKey("Acme", "meter-test", System.currentTimeMillis());
		licence.setProductKey("meter-test", productKey);
		licence.setLicenseKey(licence.createTrialLicenseKey("meter-test", productKey, "Bidirectional"));
		MetaInfo.Initializer startUp = (MetaInfo.Initializer) HazelcastSingleton.get().getMap("#startUpMap")
				.get(HazelcastSingleton.getClusterName());
		// These credentials go on the shared start-up object read from the Hazelcast map, before
		// the bare server takes that object as its initializer.
		startUp.MeteringRepositoryUname = "app";
		startUp.MeteringRepositoryPass = "app";
		Server server = new Server();
		server.ServerInfo = new MetaInfo.Server();
		server.ServerInfo.initializer = startUp;
		Server.server = server;

		// The port goes into a system property before the WebServer is built, and HTTPS is turned
		// off so the tests can use plain http URLs.
		httpPort = TestMdr.freePort();
		System.setProperty("taldadex.node.httpPort", String.valueOf(httpPort));
		System.setProperty("taldadex.cluster.https.enabled", "false");
		web = new WebServer();
		web.start();
		base = "http://127.0.0.1:" + httpPort + "/api/v2/metering";
	}

	@AfterAll
	static void stop() throws Exception {
		web.stop();
		Server.server = null;
		TestMdr.stop();
	}

	private static String meter(String text) throws Exception {
		List<Object> results = new ArrayList<>();
		Compiler.compile(text, admin, (stmt, compiler) -> results.add(compiler.compileStmt(stmt)));
		// Only the first statement's result is returned. A result that is not a String would fail
		// here with a ClassCastException.
		return (String) results.get(0);
	}

	@Test
	void meterStatements() throws Exception {
		String adapters = meter("METER LIST -adapter;");
		assertTrue(adapters.contains("OracleReader") && adapters.contains("KafkaWriter"), adapters);
		String cycles = meter("METER CYCLE -billing;");
		// A fresh repository has no billing cycle; trim allows surrounding whitespace in the
		// result.
		assertEquals("No billing cycle found.", cycles.trim());
		// An unknown flag makes compilation throw. The message is checked rather than the
		// exception type.
		Exception invalid = assertThrows(Exception.class, () -> meter("METER LIST -nothing;"));
		assertTrue(String.valueOf(invalid.getMessage()).contains("Invalid argument(s) for metering command"),
				String.valueOf(invalid.getMessage()));
	}

	@Test
	void adapterRatesThroughRest() throws Exception {
		HttpClient http = HttpClient.newHttpClient();
		HttpResponse<String> rates = http.send(HttpRequest.newBuilder(URI.create(base + "/rate/adapter"))
				.header("Authorization", "Token " + admin.getAuthToken().getUUIDString()).GET().build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, rates.statusCode(), rates.body());
		assertTrue(rates.body().contains("Tier-100"), rates.body());
		// The same tier name must also come back through the compiler, so the statement and the
		// REST resource report the same rates.
		assertTrue(meter("METER RATE -adapter;").contains("Tier-100"));
	}

	private static HttpResponse<String> rest(String path, AuthToken token, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Token " + token.getUUIDString()).header("Content-Type", "application/json");
		// A null body sends a GET and anything else a POST with the body as JSON; both carry the
		// token in the Authorization header.
		return HttpClient.newHttpClient().send((body == null ? request.GET() : request.POST(HttpRequest.BodyPublishers
				.ofString(body))).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * A consumption credit awarded over REST is applied to the usage recorded for its adapter; a dropped
	 * component is no longer active.
	 */
	@Test
	void consumptionCreditDepletedByRecordedUsage() throws Exception {
		// The credit is awarded by a saasadmin user made for this test, while every read uses the
		// admin token.
		TestMdr.user("saasadmin", TestMdr.role("saasadmin"));
		AuthToken saas = WASecurityManager.get().authenticate("saasadmin", "saasadminPw");
		assertEquals(200, rest("/credit/awarded/consumption", saas,
				"{\"adapter\":\"FileReader\",\"beginAt\":\"2024-01-01T00:00:00Z\",\"credit\":5}").statusCode());
		// The first credit in the list is taken as the one just awarded, which holds while this is
		// the only test that awards credits.
		long credit = new JSONObject(rest("/credit/awarded", admin.getAuthToken(), null).body())
				.getJSONArray("consumptionCredits").getJSONObject(0).getLong("consumptionCreditId");
		MetaInfo.Source src = new MetaInfo.Source();
		src.properties = new HashMap<>(Map.of("adapterName", "FileReader"));
		TestMdr.put(src, EntityType.SOURCE, "Global", "msrc");
		MetaInfo.Flow app = new MetaInfo.Flow();
		// The application holds only the new source, so the component added below belongs to it.
		app.getObjects().put(EntityType.SOURCE, new LinkedHashSet<>(Set.of(src.uuid)));
		TestMdr.put(app, EntityType.APPLICATION, "Global", "mapp");
		MeteringDb db = MeteringDb.get();
		long now = System.currentTimeMillis();
		// Billing cycles are added before any consumption is recorded, and recordUsage one second
		// later is asserted to succeed before the depletion is queried.
		db.addCycles(now);
		// A consumption of 3000000 against the source's component is expected to take 3 from the
		// credit of 5, leaving the 2.0 checked below.
		db.recordConsumptions(List.of(new ConsumptionSnapshot(db.addComponent(src, EnumTypes.ItemType.Source),
				new UUID(now), 3000000)));
		assertTrue(db.recordUsage(now + 1000));

		HttpResponse<String> depletion = rest("/credit/depletion?consumptionCreditId=" + credit, admin.getAuthToken(), null);
		assertEquals(200, depletion.statusCode(), depletion.body());
		assertTrue(depletion.body().contains("\"creditRemaining\":2.0"), depletion.body());

		// The source is shown active before the drop, so its absence afterwards is due to the
		// DROP.
		assertTrue(rest("/list/component?active=true", admin.getAuthToken(), null).body().contains("Global.msrc"));
		Compiler.compile("DROP SOURCE Global.msrc;", admin, (stmt, compiler) -> compiler.compileStmt(stmt));
		HttpResponse<String> active = rest("/list/component?active=true", admin.getAuthToken(), null);
		assertFalse(active.body().contains("Global.msrc"), active.body());
	}

	@Test
	void adaptersOverWebsocket() throws Exception {
		LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
		// Replies arrive on the queue. Id 1 is the only request sent, so the first reply polled is
		// its answer.
		WebSocket socket = TestMdr.socket(httpPort, admin.getAuthToken(), answers);
		socket.sendText("{\"id\":1,\"method\":\"MeteringWebApi:getAdapters\",\"params\":[]}", true);
		// Up to 30 seconds are allowed for the reply before the poll gives up.
		String adapters = new JSONObject(answers.poll(30, TimeUnit.SECONDS)).getJSONArray("result").toString();
		// The fragments are matched as literal JSON, so key order and the adapter id are part of
		// the expected output.
		assertTrue(adapters.contains("{\"adapterId\":6,\"adapterName\":\"OracleReader\",\"componentType\":\"Source\","
				+ "\"consumptionUnit\":\"Million-Events\""), adapters);
		assertTrue(adapters.contains("\"adapterName\":\"ApacheKafkaCluster\",\"componentType\":\"Persistent Stream\","
				+ "\"consumptionUnit\":\"GiB-Hour\""), adapters);
	}
}
