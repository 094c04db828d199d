/*
 * startServer sets a 2 s vault token renewal period before starting the server. It then creates
 * namespace dv with type T and stream S, and opens one websocket whose answers land in a queue.
 * call sends one JSON request numbered by calls and takes the next queued answer, checking that
 * its id matches, so calls must be made one at a time. The app helpers store applications in dv
 * made of a Ticks source and an optional Sink target, both registered as dependents of S. All
 * tests share the server, the socket and the dv namespace, so each uses its own object names.
 */
package com.alrivo.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrivo.TestMdr;
import com.alrivo.appmanager.FlowUtil;
import com.alrivo.event.Event;
import com.alrivo.exceptionhandling.ExceptionType;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.persistence.JMSOffsetRemoteRetriever;
import com.alrivo.persistence.JMSPersistenceOperations;
import com.alrivo.proc.BaseProcess;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.components.Flow;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.security.WASecurityManager;
import com.alrivo.stubs.HashiCorpVaultService;
import com.alrivo.stubs.SlackService;
import com.alrivo.stubs.TeamsService;
import com.alrivo.uuid.AuthToken;
import com.hazelcast.ringbuffer.Ringbuffer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.taldadex.jms.JMSAckCheckpoint;

/**
 * A server started in this process: the web APIs of the alert settings and of partial dashboards
 * over its websocket, the exception store of a running application, and the JMS acknowledgement
 * checkpoints it stores, and a HashiCorp vault's value read over the websocket while the server
 * renews the vault's token.
 */
class AppServicesTest {

	private static Server server;
	private static AuthToken admin;
	private static WebSocket socket;
	/**
	 * Holds each answer read from the websocket until call takes it.
	 */
	private static final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<String>();
	/**
	 * Request id counter, incremented just before each send.
	 */
	private static int calls;

	/** Sends a tick now and then. */
	public static class Ticks extends BaseProcess {
		@Override
		public void receiveImpl(int channel, Event event) throws Exception {
			// Sends one string tagged with nanoTime on each call, then waits 20 ms.
			send("t" + System.nanoTime(), 0, null);
			Thread.sleep(20);
		}
	}

	public static class Sink extends BaseProcess {
		@Override
		public void receive(int channel, ITaskEvent taskEvent) {
			// In mode "fail", every batch throws with its size in the message. In any other mode,
			// batches are accepted and dropped.
			if ("fail".equals(properties.get("mode")))
				throw new IllegalStateException("cannot write " + taskEvent.batch().size() + " events");
		}

		@Override
		public void receiveImpl(int channel, Event event) {
		}
	}

	/** A JMS reader, whose drop removes its acknowledgement checkpoints. */
	public static class JmsReader extends BaseProcess {
		@Override
		public void receiveImpl(int channel, Event event) {
		}

		@Override
		public void onDrop(MetaInfo.MetaObject source, boolean replace) {
			// Removes the acknowledgement checkpoints stored under the source's full name, for
			// example dv.JmsIn.
			new JMSPersistenceOperations().onDrop(source.getFullName());
		}
	}

	@BeforeAll
	static void startServer() throws Exception {
		// Set before the server starts, so the vault test's 9 s wait spans several renewals at 2 s
		// each.
		System.setProperty("taldadex.cluster.scheduler.vaultTokenRenewPeriod", "2s");
		server = TestServer.start("wapi", "wapiPw1");
		admin = WASecurityManager.get().authenticate("admin", "wapiPw1");
		Compiler.compile("CREATE NAMESPACE dv; CREATE TYPE T (id String KEY); CREATE STREAM S OF T;", new Context(admin),
				(stmt, compiler) -> compiler.compileStmt(stmt));
		// The socket connects to the web port with the admin token and puts each answer on the
		// queue.
		socket = TestMdr.socket(URI.create(server.ServerInfo.getWebBaseUri()).getPort(), admin, answers);
	}

	@AfterAll
	static void stopServer() throws Exception {
		// The socket is aborted before the server stops.
		socket.abort();
		TestServer.stop(server);
	}

	/** The answer of one "Class:method" call; params is a JSON array's inside. */
	private static JSONObject call(String method, String params) throws Exception {
		// Example: the third call, to AlertAppHelper:getSlackConfigStatus with no params, sends
		// {"id":3,"method":"AlertAppHelper:getSlackConfigStatus","params":[]}.
		socket.sendText("{\"id\":" + ++calls + ",\"method\":\"" + method + "\",\"params\":[" + params + "]}", true);
		JSONObject answer = new JSONObject(answers.poll(60, TimeUnit.SECONDS));
		// An answer that belongs to another request fails here, which catches answers arriving out
		// of step.
		assertEquals(calls, answer.getInt("id"));
		return answer;
	}

	private static String result(String method, String params) throws Exception {
		JSONObject answer = call(method, params);
		// Fails when the answer carries an error instead of a result.
		assertTrue(answer.has("result"), answer.toString());
		return answer.getString("result");
	}

	@Test
	void alertSettingsAndTestMessages() throws Exception {
		// No email or Slack settings have been saved yet.
		assertEquals("NOT_EXISTING", result("AlertAppHelper:getEmailConfigStatus", ""));
		assertEquals("NOT_EXISTING", result("AlertAppHelper:getSlackConfigStatus", ""));
		call("AlertAppHelper:loadSMTPConfigFromENV", "");
		JSONObject smtp = new JSONObject(result("AlertAppHelper:getSMTPConfig", ""));
		assertEquals("false", smtp.getString("SMTP_START_TLS"));
		// SMTP_URL comes from the environment, or is empty when unset.
		assertEquals(System.getenv().getOrDefault("SMTP_URL", ""), smtp.getString("SMTP_URL"));
		JSONObject failed = call("AlertAppHelper:createAndRunAlertApp", "");
		// The error message names the template file alertApp.template.tql.
		assertTrue(failed.getJSONObject("error").getString("message").contains("alertApp.template.tql"), failed.toString());
		assertEquals("CPU_PER_CORE_PCT", new JSONObject(result("SystemAlertsWebApi:getAlert", "\"AppManager_HighCpuUsage\""))
				.getString("metricName"));
		assertEquals("{}", result("RollupMonMetricsAPI:getComponentsReadOrWriteHistory", "\"oneHour\",{}"));

		// A mail server on a free local port, with an account for ops.
		GreenMail mail = new GreenMail(new ServerSetup(TestMdr.freePort(), "127.0.0.1", "smtp"));
		mail.setUser("ops@example.com", "ops", "opsPw");
		mail.start();
		// Port 0 is passed, and getPort gives the port each stub actually listens on.
		SlackService slack = new SlackService(0, "xoxb-1", "alerts");
		TeamsService teams = new TeamsService(0, "cid", "secret", "refresh", "team1", "19:c1@thread.tacv2");
		try {
			// Host, port, two flags and user name. The password and the sender and recipient
			// addresses are appended per call.
			String smtpArgs = "\"127.0.0.1\",\"" + mail.getSmtp().getPort() + "\",false,true,\"ops\",";
			call("AlertAppHelper:sendTestEmail", smtpArgs + "\"opsPw\",\"node@example.com\",\"ops@example.com\"");
			assertTrue(mail.waitForIncomingEmail(10000, 1));
			MimeMessage received = mail.getReceivedMessages()[0];
			assertEquals("Acme Test Email", received.getSubject());
			assertTrue(GreenMailUtil.getBody(received).contains("<h3>Test Alert</h3>"), GreenMailUtil.getBody(received));
			// The wrong password "nope" surfaces as the mail library's
			// AuthenticationFailedException.
			JSONObject refused = call("AlertAppHelper:sendTestEmail", smtpArgs + "\"nope\",\"node@example.com\",\"ops@example.com\"");
			assertEquals("javax.mail.AuthenticationFailedException", refused.getJSONObject("error").getString("type"));

			// Points the Slack and Teams clients at the local stubs.
			System.setProperty("taldadex.cluster.alerts.slackUrl", "http://127.0.0.1:" + slack.getPort());
			System.setProperty("taldadex.cluster.alerts.teamsLoginUrl", "http://127.0.0.1:" + teams.getPort());
			System.setProperty("taldadex.cluster.alerts.teamsGraphUrl", "http://127.0.0.1:" + teams.getPort());
			// The matching token and channel succeed. A different token and a different channel
			// each get their own message.
			assertEquals("Message Sent Successfully!", result("AlertAppHelper:sendTestSlack", "\"xoxb-1\",\"alerts\""));
			assertEquals("Slack authentication token is invalid!", result("AlertAppHelper:sendTestSlack", "\"xoxb-2\",\"alerts\""));
			assertEquals("The channel name was not found!", result("AlertAppHelper:sendTestSlack", "\"xoxb-1\",\"ops\""));
			// Only the successful send reached the stub.
			assertEquals(List.of("alerts: This is a test message from Acme."), slack.messages);
			String channel = "\"https://teams.example.com/l/channel/19%3ac1%40thread.tacv2/Ops?groupId=team1\"";
			assertEquals("Success", result("AlertAppHelper:sendTestToTeams", "\"cid\",\"secret\",\"refresh\"," + channel));
			assertEquals(List.of("19:c1@thread.tacv2: This is a test message from Acme."), teams.messages);
			// The refresh token "old" is not the one the stub was given, so the call returns an
			// error.
			assertTrue(call("AlertAppHelper:sendTestToTeams", "\"cid\",\"secret\",\"old\"," + channel).has("error"));
		} finally {
			mail.stop();
			slack.stop();
			teams.stop();
		}
	}

	@Test
	void hashiCorpVaultReadWhileTheServerRenewsItsToken() throws Exception {
		// A vault stub that accepts token s.app, with 6 as passed.
		HashiCorpVaultService hashiCorp = new HashiCorpVaultService(0, "s.app", 6);
		try {
			// Writes the secret pw = p1 under engine secret, path app, through the data path with
			// the token header.
			java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest
					.newBuilder(URI.create("http://127.0.0.1:" + hashiCorp.getPort() + "/v1/secret/data/app"))
					.header("X-Vault-Token", "s.app").POST(java.net.http.HttpRequest.BodyPublishers.ofString("{\"data\":{\"pw\":\"p1\"}}"))
					.build(), java.net.http.HttpResponse.BodyHandlers.ofString());
			Compiler.compile("CREATE VAULT dv.hv USING HashiCorpVault (ConnectionURL: 'http://127.0.0.1', Port: '"
					+ hashiCorp.getPort() + "', EngineName: 'secret', PathToSecret: 'app', AccessToken: 's.app', AutoRenew: true);",
					new Context(admin), (stmt, compiler) -> compiler.compileStmt(stmt));
			// The vault is addressed by its full name, dv.VAULT.hv.
			assertEquals("p1", call("VaultAPI:getValue", "\"dv.VAULT.hv\",\"pw\"").getJSONObject("result").getString("value"));
			// Nine seconds span several of the 2 s token renewals.
			Thread.sleep(9000);
			assertEquals("p1", call("VaultAPI:getValue", "\"dv.VAULT.hv\",\"pw\"").getJSONObject("result").getString("value"));
		} finally {
			hashiCorp.stop();
		}
	}

	private static <T extends MetaInfo.MetaObject> T put(T obj, EntityType type, String name) throws Exception {
		return TestMdr.put(obj, type, "dv", name);
	}

	private static MetaInfo.Flow app(String name, boolean withTarget) throws Exception {
		return app(name, withTarget, "keep");
	}

	/**
	 * Stores a source nameSrc that uses Ticks and, when withTarget is set, a target nameTgt that
	 * uses Sink with the given mode. Each part is added to S's reverse dependencies and to the
	 * flow.
	 */
	private static MetaInfo.Flow app(String name, boolean withTarget, String mode) throws Exception {
		MetadataRepository mdr = MetadataRepository.getINSTANCE();
		MetaInfo.MetaObject stream = mdr.getMetaObjectByName(EntityType.STREAM, "dv", "S", null, admin);
		MetaInfo.Flow app = new MetaInfo.Flow();
		app.addObject(EntityType.STREAM, stream.uuid);
		List<MetaInfo.MetaObject> parts = new ArrayList<MetaInfo.MetaObject>();
		MetaInfo.Source src = new MetaInfo.Source();
		src.adapterClassName = Ticks.class.getName();
		parts.add(put(src, EntityType.SOURCE, name + "Src"));
		if (withTarget) {
			MetaInfo.Target tgt = new MetaInfo.Target();
			tgt.adapterClassName = Sink.class.getName();
			tgt.properties.put("mode", mode);
			parts.add(put(tgt, EntityType.TARGET, name + "Tgt"));
		}
		for (MetaInfo.MetaObject part : parts) {
			stream.addReverseIndexObjectDependencies(part.uuid);
			app.addObject(part.type, part.uuid);
		}
		// S is saved after all parts are added, so its stored reverse index lists them, and only
		// then is the flow stored.
		mdr.updateMetaObject(stream, admin);
		return put(app, EntityType.APPLICATION, name);
	}

	/**
	 * Re-reads the flow from the repository so that saved flags are seen.
	 */
	private static MetaInfo.Flow stored(MetaInfo.Flow app) throws Exception {
		return (MetaInfo.Flow) MetadataRepository.getINSTANCE().getMetaObjectByUUID(app.uuid, admin);
	}

	@Test
	void dataValidationOnAndOffWithItsDashboard() throws Exception {
		MetaInfo.Flow app = app("Moves", true);
		app("Half", false);
		// Half has no target and is not eligible, while Moves, with source and target, is.
		assertEquals("false", result("PartialDashboardApi:isEligibleForDataValidation", "\"dv.APPLICATION.Half\""));
		assertEquals("true", result("PartialDashboardApi:isEligibleForDataValidation", "\"dv.APPLICATION.Moves\""));

		Compiler.compile("DEPLOY APPLICATION dv.Moves; START APPLICATION dv.Moves;", new Context(admin),
				(stmt, compiler) -> compiler.compileStmt(stmt));
		assertEquals("true", result("PartialDashboardApi:setEnableDataValidation", "\"dv.APPLICATION.Moves\",true"));
		assertTrue(stored(app).isDataValidationEnabled());
		// Rounds are published to a ringbuffer named by the application's uuid string. The loop
		// waits up to 20 s for the first round.
		Ringbuffer<String> rounds = HazelcastSingleton.get().getRingbuffer(app.uuid.getUUIDString());
		for (int i = 0; i < 200 && rounds.size() == 0; i++) {
			Thread.sleep(100);
		}
		assertTrue(rounds.size() > 0, "no data validation round was published");
		// Reads the oldest round still held.
		String round = rounds.readOne(rounds.headSequence());
		assertTrue(round.contains("\"SOURCE\"") && round.contains("dv.SOURCE.MovesSrc") && round.contains("dv.TARGET.MovesTgt"), round);
		JSONObject stats = new JSONObject(result("MonitoringAPI:getAppListTableStats", "[\"dv.APPLICATION.Moves\"],[\"STREAM\"]"))
				.getJSONObject("dv.APPLICATION.Moves");
		assertEquals("RUNNING", stats.getJSONObject(app.uuid.getUUIDString()).getString("status"), stats.toString());
		// The stats requested only STREAM, and no rate is reported for the application.
		assertFalse(stats.getJSONObject(app.uuid.getUUIDString()).has("rate"), stats.toString());

		assertEquals("dv.DASHBOARD.MovesCheck", result("PartialDashboardApi:createDataValidationDashboard",
				"\"dv.APPLICATION.Moves\",\"MovesCheck\""));
		assertEquals("[\"dv.MovesCheck\"]", call("PartialDashboardApi:findAttachedDashboards", "\"dv.APPLICATION.Moves\"")
				.getJSONArray("result").toString());
		MetaInfo.Dashboard dashboard = (MetaInfo.Dashboard) MetadataRepository.getINSTANCE()
				.getMetaObjectByName(EntityType.DASHBOARD, "dv", "MovesCheck", null, admin);
		JSONObject definition = new JSONObject(dashboard.definition);
		assertEquals("dv.SOURCE.MovesSrc", definition.getJSONObject("source").getString("fqn"));
		assertEquals("DVMOVES", definition.getString("queryPrefix"));

		assertEquals("true", result("PartialDashboardApi:setEnableDataValidation", "\"dv.APPLICATION.Moves\",false"));
		assertFalse(stored(app).isDataValidationEnabled());
		Compiler.compile("STOP APPLICATION dv.Moves; UNDEPLOY APPLICATION dv.Moves;", new Context(admin),
				(stmt, compiler) -> compiler.compileStmt(stmt));
	}

	@Test
	void exceptionOfARunningApplicationLandsInItsExceptionStore() throws Exception {
		// Both applications have sinks that fail, but only Breaks gets an exception store.
		MetaInfo.Flow app = app("Breaks", true, "fail");
		MetaInfo.Flow quiet = app("Quiet", true, "fail");
		Compiler.compile("CREATE EXCEPTIONSTORE FOR APPLICATION dv.Breaks; DEPLOY APPLICATION dv.Breaks; "
				+ "DEPLOY APPLICATION dv.Quiet;", new Context(admin), (stmt, compiler) -> compiler.compileStmt(stmt));
		MetaInfo.MetaObject store = MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.WACTIONSTORE, "dv",
				"Breaks_ExceptionStore", null, admin);
		// held is the live list of the store in Breaks' open flow, taken before the start, so
		// entries appear in it as they are written.
		List<Object> held = ((Flow) server.getOpenObject(app.uuid)).getWactionStore(store.getUuid()).wactions;
		Compiler.compile("START APPLICATION dv.Breaks; START APPLICATION dv.Quiet;", new Context(admin),
				(stmt, compiler) -> compiler.compileStmt(stmt));
		// Waits up to 10 s for an entry and for both applications to crash.
		for (int i = 0; i < 100 && (held.isEmpty() || status(app) != Status.CRASH || status(quiet) != Status.CRASH); i++) {
			Thread.sleep(100);
		}
		// Undeploys before asserting, so a failed assertion does not leave the applications
		// deployed.
		Compiler.compile("UNDEPLOY APPLICATION dv.Breaks; UNDEPLOY APPLICATION dv.Quiet;", new Context(admin),
				(stmt, compiler) -> compiler.compileStmt(stmt));
		assertFalse(held.isEmpty(), "no exception reached the exception store");
		// Every entry comes from Breaks' target, and none from Quiet.
		for (Object o : held) {
			ExceptionEvent e = (ExceptionEvent) o;
			assertEquals("dv.Breaks", e.appName);
			assertEquals("dv.BreaksTgt", e.entityName);
			assertEquals(ExceptionType.AdapterException, e.exceptionType);
			assertTrue(e.message.startsWith("cannot write "), e.message);
		}
	}

	private static Status status(MetaInfo.Flow app) throws Exception {
		return FlowUtil.getCurrentStatus(app.uuid).getStatus();
	}

	@Test
	void jmsAcknowledgementCheckpointWrittenReadAndRemovedOnDrop() throws Exception {
		JMSPersistenceOperations checkpoints = new JMSPersistenceOperations();
		// The second merge for the same source replaces the first, so ID:43 is read back.
		checkpoints.merge(new JMSAckCheckpoint("dv.JmsIn", "ID:42"));
		checkpoints.merge(new JMSAckCheckpoint("dv.JmsIn", "ID:43"));
		assertEquals("ID:43", ((JMSAckCheckpoint) checkpoints.getOffsetFromDb("dv.JmsIn")).getOffset());
		// The same offset, read through a retriever run on a cluster member.
		Object remote = DistributedExecutionManager.execOnAny(HazelcastSingleton.get(),
				new JMSOffsetRemoteRetriever("dv.JmsIn", checkpoints));
		assertEquals("ID:43", ((JMSAckCheckpoint) remote).getOffset());
		MetaInfo.Source jms = new MetaInfo.Source();
		jms.adapterClassName = JmsReader.class.getName();
		put(jms, EntityType.SOURCE, "JmsIn");
		List<Object> dropped = new ArrayList<Object>();
		// Dropping the source calls JmsReader.onDrop, which removes the stored checkpoint.
		Compiler.compile("DROP SOURCE dv.JmsIn;", new Context(admin), (stmt, compiler) -> dropped.add(compiler.compileStmt(stmt)));
		assertTrue(dropped.toString().contains("dv.JmsIn onDrop() was successful"), dropped.toString());
		assertNull(checkpoints.getOffsetFromDb("dv.JmsIn"));
		checkpoints.close();
	}
}
