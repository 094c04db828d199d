package com.alrivo.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrivo.TestMdr;
import com.alrivo.license.LicenseManager;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.meta.MetaInfo;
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
		admin.setCaller(Context.Caller.UI);
		LicenseManager licence = LicenseManager.get();
		String productKey = licence.createProductKey("Acme", "meter-test", System.currentTimeMillis());
		licence.setProductKey("meter-test", productKey);
		licence.setLicenseKey(licence.createTrialLicenseKey("meter-test", productKey, "Bidirectional"));
		MetaInfo.Initializer startUp = (MetaInfo.Initializer) HazelcastSingleton.get().getMap("#startUpMap")
				.get(HazelcastSingleton.getClusterName());
		startUp.MeteringRepositoryUname = "app";
		startUp.MeteringRepositoryPass = "app";
		Server server = new Server();
		server.ServerInfo = new MetaInfo.Server();
		server.ServerInfo.initializer = startUp;
		Server.server = server;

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
		return (String) results.get(0);
	}

	@Test
	void meterStatements() throws Exception {
		String adapters = meter("METER LIST -adapter;");
		assertTrue(adapters.contains("OracleReader") && adapters.contains("KafkaWriter"), adapters);
		String cycles = meter("METER CYCLE -billing;");
		assertEquals("No billing cycle found.", cycles.trim());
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
		assertTrue(meter("METER RATE -adapter;").contains("Tier-100"));
	}

	@Test
	void adaptersOverWebsocket() throws Exception {
		LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
		WebSocket socket = TestMdr.socket(httpPort, admin.getAuthToken(), answers);
		socket.sendText("{\"id\":1,\"method\":\"MeteringWebApi:getAdapters\",\"params\":[]}", true);
		String adapters = new JSONObject(answers.poll(30, TimeUnit.SECONDS)).getJSONArray("result").toString();
		assertTrue(adapters.contains("{\"adapterId\":6,\"adapterName\":\"OracleReader\",\"componentType\":\"Source\","
				+ "\"consumptionUnit\":\"Million-Events\""), adapters);
		assertTrue(adapters.contains("\"adapterName\":\"ApacheKafkaCluster\",\"componentType\":\"Persistent Stream\","
				+ "\"consumptionUnit\":\"GiB-Hour\""), adapters);
	}
}
