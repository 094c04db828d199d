package com.alrivo.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrivo.appmanager.FlowUtil;
import com.alrivo.common.exc.ConnectionException;
import com.alrivo.event.Event;
import com.alrivo.intf.ReconnectableSource;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metering.tasks.MeteringTask;
import com.alrivo.proc.BaseProcess;
import com.alrivo.proc.SourceProcess;
import com.alrivo.proc.events.StringArrayEvent;
import com.alrivo.recovery.ComponentCheckpoint;
import com.alrivo.recovery.ImmutableStemma;
import com.alrivo.recovery.SourcePosition;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.components.Flow;
import com.alrivo.runtime.compiler.exception.CompilationException;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.security.WASecurityManager;
import com.alrivo.tungsten.Tungsten;
import com.alrivo.uuid.UUID;

/**
 * Application lifecycle through the compiler and the app manager of a server started in this
 * process, and what the components of a running application do: metering, lag, reconnecting.
 */
class AppLifecycleTest {

	private static Server server;
	private static Context admin;

	static class Offset extends SourcePosition {
		private static final long serialVersionUID = 1L;
		final int n;

		Offset(int n) {
			this.n = n;
		}

		@Override
		public int compareTo(SourcePosition other) {
			return Integer.compare(n, ((Offset) other).n);
		}
	}

	/**
	 * Sends rows 0 to count-1 at their offsets. Its connection fails once before each offset of
	 * "failAt"; reconnected, it reads again from "overlap" rows before the position it had reached.
	 */
	public static class Rows extends SourceProcess implements ReconnectableSource {
		private Set<Integer> failAt;
		private int next;
		private Offset last;

		@Override
		public void init(Map<String, Object> p, Map<String, Object> pp, UUID id, String distributionID,
				SourcePosition restart, boolean sendPositions, Flow flow) throws Exception {
			super.init(p, pp, id, distributionID, restart, sendPositions, flow);
			if (failAt == null) {
				failAt = new HashSet<>();
				for (String f : String.valueOf(p.getOrDefault("failAt", "")).split(",")) {
					if (!f.isEmpty()) {
						failAt.add(Integer.valueOf(f));
					}
				}
			}
			next = restart == null ? 0 : ((Offset) restart).n + 1 - Integer.parseInt(String.valueOf(p.get("overlap")));
		}

		@Override
		public void receiveImpl(int channel, Event event) throws Exception {
			if (next >= Integer.parseInt(String.valueOf(properties.get("count")))) {
				Thread.sleep(10);
				return;
			}
			if (failAt.remove(next)) {
				throw new ConnectionException("connection lost before " + next);
			}
			StringArrayEvent row = new StringArrayEvent(System.currentTimeMillis());
			row.data = new String[] { String.valueOf(next) };
			Offset at = new Offset(next++);
			send(row, 0, ImmutableStemma.from(sourceUUID, null, at, at, "@"));
			last = at;
		}

		@Override
		public ComponentCheckpoint getCheckpoint() {
			return last == null ? super.getCheckpoint() : new ComponentCheckpoint(System.currentTimeMillis(), sourceUUID,
					Collections.singleton(ImmutableStemma.from(sourceUUID, null, last, last, "@")));
		}

		public boolean isReconnectable() {
			return true;
		}

		public int getMaxRetry() {
			return 2;
		}

		public int getRetryInterval() {
			return 0;
		}

		public void sendConnFailureNotification() {
		}

		public void sendReconectNotification() {
		}

		public void cleanup() {
		}

		public void checkForReconnect() {
		}
	}

	/** Keeps the rows that reach it, by target name. */
	public static class Keep extends BaseProcess {
		static final Map<Object, List<String>> got = new ConcurrentHashMap<>();

		@Override
		public void receive(int channel, ITaskEvent taskEvent) {
			for (WAEvent ev : taskEvent.batch()) {
				got.computeIfAbsent(properties.get("name"), k -> new CopyOnWriteArrayList<>())
						.add(((StringArrayEvent) ev.data).data[0]);
			}
		}

		@Override
		public void receiveImpl(int channel, Event event) {
		}
	}

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start("app", "appPw1");
		admin = new Context(WASecurityManager.get().authenticate("admin", "appPw1"));
		run("CREATE NAMESPACE lc; CREATE DG dg2 (nosuchserver) MINIMUM SERVERS 2; CREATE TYPE Line (n String KEY);");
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

	private static <T extends MetaInfo.MetaObject> T put(T obj, EntityType type, String name) throws Exception {
		obj.ctime = System.currentTimeMillis();
		obj.uuid = new UUID(obj.ctime);
		obj.type = type;
		obj.nsName = "lc";
		obj.name = name;
		MetadataRepository.getINSTANCE().putMetaObject(obj, admin.getAuthToken());
		return obj;
	}

	/**
	 * Stores application NAME: Rows source NAMEsrc with the properties, sending to Keep target
	 * NAMEtgt through stream NAMEs, then deploys and starts it and waits for COUNT rows at the target.
	 */
	private static List<String> runRows(String name, int count, String failAt, int overlap) throws Exception {
		run("CREATE STREAM " + name + "s OF Line;");
		MetadataRepository mdr = MetadataRepository.getINSTANCE();
		MetaInfo.MetaObject stream = mdr.getMetaObjectByName(EntityType.STREAM, "lc", name + "s", null, admin.getAuthToken());
		MetaInfo.Source src = new MetaInfo.Source();
		src.adapterClassName = Rows.class.getName();
		src.properties.put("count", count);
		src.properties.put("failAt", failAt);
		src.properties.put("overlap", overlap);
		put(src, EntityType.SOURCE, name + "src");
		MetaInfo.Target tgt = new MetaInfo.Target();
		tgt.adapterClassName = Keep.class.getName();
		tgt.properties.put("name", name);
		put(tgt, EntityType.TARGET, name + "tgt");
		stream.addReverseIndexObjectDependencies(src.uuid);
		stream.addReverseIndexObjectDependencies(tgt.uuid);
		mdr.updateMetaObject(stream, admin.getAuthToken());
		MetaInfo.Flow app = new MetaInfo.Flow();
		for (MetaInfo.MetaObject o : new MetaInfo.MetaObject[] { stream, src, tgt }) {
			app.addObject(o.type, o.uuid);
		}
		put(app, EntityType.APPLICATION, name);
		run("DEPLOY APPLICATION lc." + name + "; START APPLICATION lc." + name + ";");
		List<String> got = Keep.got.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
		return await(got, count);
	}

	private static List<String> await(List<String> got, int count) throws InterruptedException {
		for (int i = 0; i < 200 && got.size() < count; i++) {
			Thread.sleep(50);
		}
		return got;
	}

	/** What the statements print on the console. */
	private static String printed(String text) throws Exception {
		StringBuilder out = new StringBuilder();
		Context console = new Context(admin.getAuthToken());
		console.setRenderer(out::append);
		Compiler.compile(text, console, (stmt, compiler) -> compiler.compileStmt(stmt));
		return out.toString();
	}

	private static List<String> upTo(int count) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			rows.add(String.valueOf(i));
		}
		return rows;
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

	/**
	 * What a run application consumed, its source's rows and its target's, reaches the metering
	 * store when it stops. Stopped, it is deployed anew: run again, only what its new source and
	 * target take is added.
	 */
	@Test
	void consumptionOfARunApplicationIsMetered() throws Exception {
		server.getAppManager().startMeteringTask();
		assertEquals(upTo(25), runRows("m", 25, "", 0));
		run("STOP APPLICATION lc.m;");
		new MeteringTask().run();
		String usage = printed("METER USAGE -current -app lc.m;");
		assertTrue(usage.matches("(?s).*App Name +│ lc\\.m .*Consumption.*│ 50 +│.*"), usage);

		run("START APPLICATION lc.m;");
		assertEquals(50, await(Keep.got.get("m"), 50).size());
		run("STOP APPLICATION lc.m;");
		new MeteringTask().run();
		usage = printed("METER USAGE -current -app lc.m;");
		assertTrue(usage.matches("(?s).*Consumption.*│ 100 +│.*"), usage);
		String components = printed("METER LIST -component -active;");
		assertTrue(components.contains("lc.msrc") && components.contains("lc.mtgt"), components);
		run("UNDEPLOY APPLICATION lc.m;");
	}

	/** REPORT LEE shows the lag from a running application's source to its target, measured on its rows. */
	@Test
	void lagIsReportedForSourceAndTarget() throws Exception {
		assertEquals(upTo(20), runRows("l", 20, "", 0));
		String report = "No data";
		for (int i = 0; i < 150 && report.contains("No data"); i++) {
			Thread.sleep(100);
			report = printed("REPORT LEE lc.lsrc lc.ltgt;");
		}
		assertTrue(report.matches("(?s).*Lag End-to-End \\(LEE\\) Report.*│ lc\\.lsrc .*│ lc\\.ltgt .*│ [0-9.]+ +│.*"), report);
		run("STOP APPLICATION lc.l; UNDEPLOY APPLICATION lc.l;");
	}

	/**
	 * A source whose connection fails reconnects and reads again from before the position it had
	 * reached; what it had sent already is not sent twice.
	 */
	@Test
	void reconnectSendsNoDuplicates() throws Exception {
		assertEquals(upTo(20), runRows("r", 20, "5,12", 3));
		run("STOP APPLICATION lc.r; UNDEPLOY APPLICATION lc.r;");
	}

	/** Reconnected right past the position it had reached, the source loses nothing. */
	@Test
	void reconnectPastTheLastPositionDropsNothing() throws Exception {
		assertEquals(upTo(10), runRows("p", 10, "4", 0));
		run("STOP APPLICATION lc.p; UNDEPLOY APPLICATION lc.p;");
	}
}
