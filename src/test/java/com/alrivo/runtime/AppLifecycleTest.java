package com.alrivo.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrivo.appmanager.FlowUtil;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.components.Flow;
import com.alrivo.runtime.compiler.exception.CompilationException;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.security.WASecurityManager;
import com.alrivo.tungsten.Tungsten;
import com.alrivo.uuid.UUID;

/**
 * Application lifecycle through the compiler and the app manager of a server started in this
 * process.
 */
class AppLifecycleTest {

	private static Server server;
	private static Context admin;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start("app", "appPw1");
		admin = new Context(WASecurityManager.get().authenticate("admin", "appPw1"));
		run("CREATE NAMESPACE lc; CREATE DG dg2 (nosuchserver) MINIMUM SERVERS 2;");
	}

	@AfterAll
	static void stopServer() throws Exception {
		TestServer.stop(server);
	}

	private static List<Object> run(String text) throws Exception {
		List<Object> results = new ArrayList<>();
		Compiler.compile(text, admin, (stmt, compiler) -> results.add(compiler.compileStmt(stmt)));
		return results;
	}

	private static UUID app(String name) throws Exception {
		MetaInfo.Flow flow = new MetaInfo.Flow();
		flow.ctime = System.currentTimeMillis();
		flow.uuid = new UUID(flow.ctime);
		flow.type = EntityType.APPLICATION;
		flow.nsName = "lc";
		flow.name = name;
		MetadataRepository.getINSTANCE().putMetaObject(flow, admin.getAuthToken());
		return flow.uuid;
	}

	private static Status status(UUID appId) throws Exception {
		return FlowUtil.getCurrentStatus(appId).getStatus();
	}

	@Test
	void deployStartStopUndeploy() throws Exception {
		UUID a = app("a");
		assertEquals(Status.CREATED, status(a));
		String[][] steps = { { "DEPLOY", "DEPLOYED" }, { "START", "RUNNING" }, { "STOP", "STOPPED" },
				{ "UNDEPLOY", "CREATED" } };
		for (String[] step : steps) {
			run(step[0] + " APPLICATION lc.a;");
			assertEquals(Status.valueOf(step[1]), status(a), step[0]);
			assertEquals(!step[0].equals("UNDEPLOY"), BaseServer.getBaseServer().getOpenObject(a) instanceof Flow, step[0]);
		}
	}

	/** The console, on piped input, against this server: lifecycle, MON, rebalancing, memory size, metering. */
	@Test
	void consoleSession() throws Exception {
		UUID app = app("c");
		PrintStream saved = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			Tungsten console = new Tungsten(new BufferedReader(new StringReader("admin\nappPw1\n"
					+ "DEPLOY APPLICATION lc.c; START APPLICATION lc.c; MON lc.c; CLUSTER REBALANCE STATUS;\n"
					+ "SHOW MEMORYSIZE NODE LIMIT 1; METER LIST -adapter; STOP APPLICATION lc.c; QUIT;\n")), false);
			assertTrue(console.login(null, null));
			console.run();
			console.logout();
		} finally {
			System.setOut(saved);
		}
		String out = bytes.toString("UTF-8");
		saved.print(out);
		assertTrue(out.contains(" lc.c ") && out.contains("Cluster rebalance status: O")
				&& out.contains("Memory Size for NODE") && out.split("ApacheKafkaCluster", -1).length == 2, out);
		assertEquals(Status.STOPPED, status(app));
	}

	@Test
	void refusedActions() throws Exception {
		UUID b = app("b");
		CompilationException stop = assertThrows(CompilationException.class, () -> run("STOP APPLICATION lc.b;"));
		assertTrue(stop.getMessage().contains("Cannot STOP application lc.b in state CREATED"), stop.getMessage());
		CompilationException deploy = assertThrows(CompilationException.class,
				() -> run("DEPLOY APPLICATION lc.b ON ALL IN Global.dg2;"));
		assertTrue(deploy.getMessage().contains("Not enough Servers"), deploy.getMessage());
		assertEquals(Status.CREATED, status(b));
	}

	@Test
	void rebalanceConfigAndStatus() throws Exception {
		run("SET CLUSTER REBALANCE ON; SET CLUSTER REBALANCE CONFIG (checkpointAge: '2h', bounceProtectionInterval: '45m');");
		Context api = new Context(admin.getAuthToken());
		api.setCaller(Context.Caller.API);
		List<Object> results = new ArrayList<>();
		Compiler.compile("CLUSTER REBALANCE STATUS;", api, (stmt, compiler) -> results.add(compiler.compileStmt(stmt)));
		JSONObject status = ((com.taldadex.commands.CommandResponse) results.get(0)).getJSONResponse()
				.getJSONObject("output");
		assertEquals(String.valueOf(com.alrivo.appmanager.healthsystem.policy.LoadBalancePolicy.PolicyName.MIN_APP_COUNT),
				status.getString("loadBalancePolicy"));
		assertEquals(7200L, status.getLong("checkpointAge"));
		assertEquals(2700L, status.getLong("bounceProtectionInterval"));
	}
}
