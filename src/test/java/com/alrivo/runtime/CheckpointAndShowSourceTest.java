/*
 * Runs one server in this process for all tests, with namespace ck, type T and stream S, and
 * drives it by compiling statements as admin. Each test stores its source, target and application
 * objects straight into the metadata repository and links source and target to a stream before
 * deploying and starting the application. Rows sources paired with Keep targets collect received
 * rows in the static Keep.got map under the application's name, and the tests read those lists
 * while the server fills them. Every wait is a bounded sleep loop, so a test fails by timing out
 * its assertion instead of hanging.
 */
package com.alrivo.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jettison.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrivo.common.exc.ConnectionException;
import com.alrivo.event.Event;
import com.alrivo.intf.ReconnectableSource;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.StatusDataStore;
import com.alrivo.metering.tasks.MeteringTask;
import com.alrivo.proc.BaseProcess;
import com.alrivo.proc.SourceProcess;
import com.alrivo.proc.events.StringArrayEvent;
import com.alrivo.recovery.ApplicationCheckpoint;
import com.alrivo.recovery.ComponentCheckpoint;
import com.alrivo.recovery.ImmutableStemma;
import com.alrivo.recovery.SourcePosition;
import com.alrivo.recovery.WindowsEventLogPosition;
import com.alrivo.appmanager.FlowUtil;
import com.alrivo.appmanager.NodeManager;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.exception.CompilationException;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.components.Flow;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.security.WASecurityManager;
import com.alrivo.tungsten.ShowCommandListener;
import com.alrivo.tungsten.ShowCommandRemoteCall;
import com.alrivo.uuid.UUID;
import com.hazelcast.core.HazelcastInstance;

/**
 * Running applications on a server started in this process: with recovery, its periodic checkpoint,
 * taken by its components, is stored and its source answers SHOW STATUS; what its sources and targets
 * take is metered, the lag between them measured, and a source whose connection fails reconnects.
 */
class CheckpointAndShowSourceTest {

	/**
	 * Shared by every test; started once in startServer and stopped in stopServer.
	 */
	private static Server server;
	/**
	 * Its auth token signs every metadata write and is reused to build the API and console
	 * contexts.
	 */
	private static Context admin;

	/** Sends a counter now and then and tells its status. */
	public static class TickSource extends BaseProcess implements ShowCommandExecutor {
		/**
		 * Names the next counter as "t" + sent and is reported as Enqueue in the status reply.
		 */
		private long sent;

		@Override
		public void receiveImpl(int channel, Event event) throws Exception {
			send("t" + sent++, 0, null);
			// The 20 ms sleep after each send spaces the counters apart.
			Thread.sleep(20);
		}

		@Override
		public Object executeShowCommand(CommandType type, Map<String, Object> vars) {
			// A JSON array with a single object; the test reads ServerStatus from element 0 after
			// parsing.
			return "[{\"ServerStatus\":\"RUNNING\",\"Enqueue\":" + sent + "}]";
		}
	}

	/**
	 * Discards everything; it only gives application A a target to checkpoint.
	 */
	public static class Sink extends BaseProcess {
		@Override
		public void receive(int channel, ITaskEvent taskEvent) {
		}

		@Override
		public void receiveImpl(int channel, Event event) {
		}
	}

	/**
	 * Sends rows 0 to count-1 at their offsets, each "delayMs" after it read it. Its connection fails
	 * once before each offset of "failAt"; reconnected, it reads again from "overlap" rows before the
	 * position it had reached.
	 */
	public static class Rows extends SourceProcess implements ReconnectableSource {
		/**
		 * Built only while null, so offsets removed by receiveImpl are not restored if init runs
		 * again on this instance.
		 */
		private Set<Integer> failAt;
		private int next;
		private WindowsEventLogPosition last;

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
			// With no restart position the source starts at 0; with a restart at offset 7 and
			// overlap 3, next = 7 + 1 - 3 = 5. The overlap property must be present, or parsing
			// "null" throws NumberFormatException.
			next = restart == null ? 0 : ((WindowsEventLogPosition) restart).getOffset() + 1 - Integer.parseInt(String.valueOf(p.get("overlap")));
		}

		@Override
		public void receiveImpl(int channel, Event event) throws Exception {
			// Once all count rows are sent, the source idles in 10 ms sleeps instead of ending.
			if (next >= Integer.parseInt(String.valueOf(properties.get("count")))) {
				Thread.sleep(10);
				return;
			}
			// Removing the offset makes each failure fire once; the throw comes before next
			// advances, so the failed row is not skipped.
			if (failAt.remove(next)) {
				throw new ConnectionException("connection lost before " + next);
			}
			StringArrayEvent row = new StringArrayEvent(System.currentTimeMillis());
			row.data = new String[] { String.valueOf(next) };
			Thread.sleep(Integer.parseInt(String.valueOf(properties.get("delayMs"))));
			// Post-increment: the position holds the offset of the row being sent, and next moves
			// to the following one.
			WindowsEventLogPosition at = new WindowsEventLogPosition(next++);
			// Low and high position of the stemma are both this row's offset.
			send(row, 0, ImmutableStemma.from(sourceUUID, null, at, at, "@"));
			// Set only after send returns, so the checkpoint never names a row that was not handed
			// on.
			last = at;
		}

		@Override
		public ComponentCheckpoint getCheckpoint() {
			// Before the first row it falls back to the inherited checkpoint; afterwards it holds
			// one stemma at the last sent offset.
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
		/**
		 * Static, so every Keep instance and test shares it; keyed by the "name" property, which
		 * startRows sets to the application name. Concurrent collections let the test thread read
		 * while receive appends.
		 */
		static final Map<Object, List<String>> got = new ConcurrentHashMap<>();

		@Override
		public void receive(int channel, ITaskEvent taskEvent) {
			// Each event's data is cast to StringArrayEvent and only its first element is kept, so
			// only Rows-style events fit here.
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
		server = TestServer.start("ck", "ckPw1");
		admin = new Context(WASecurityManager.get().authenticate("admin", "ckPw1"));
		// Namespace ck holds every object the tests create; stream S serves the first test only.
		run(admin, "CREATE NAMESPACE ck; CREATE TYPE T (id String KEY); CREATE STREAM S OF T;");
	}

	@AfterAll
	static void stopServer() throws Exception {
		TestServer.stop(server);
	}

	private static List<Object> run(Context ctx, String text) throws Exception {
		List<Object> results = new ArrayList<>();
		// Collects one result per statement, in order; callers take get(0) for the first
		// statement's result.
		Compiler.compile(text, ctx, (stmt, compiler) -> results.add(compiler.compileStmt(stmt)));
		return results;
	}

	private static <T extends MetaInfo.MetaObject> T put(T obj, EntityType type, String name) throws Exception {
		obj.ctime = System.currentTimeMillis();
		// The UUID is derived from the creation time just set.
		obj.uuid = new UUID(obj.ctime);
		obj.type = type;
		obj.nsName = "ck";
		obj.name = name;
		obj.version = 1;
		// Returns the same object so the caller can read the uuid it now has.
		MetadataRepository.getINSTANCE().putMetaObject(obj, admin.getAuthToken());
		return obj;
	}

	/**
	 * Stores application NAME: Rows source NAMEsrc with the properties, sending to Keep target
	 * NAMEtgt through stream NAMEs, then deploys and starts it and waits for COUNT rows at the target.
	 */
	private static List<String> runRows(String name, int count, String failAt, int overlap) throws Exception {
		// Recovery period 0 and delay 0, then waits up to 10 s for count rows.
		return await(startRows(name, count, failAt, overlap, 0, 0), count);
	}

	/** As runRows, with recovery every RECOVERYPERIOD seconds, and without waiting for the rows. */
	private static List<String> startRows(String name, int count, String failAt, int overlap, long recoveryPeriod,
			int delayMs) throws Exception {
		// For name "m" the objects are stream ms, source msrc, target mtgt and application m.
		run(admin, "CREATE STREAM " + name + "s OF T;");
		MetadataRepository mdr = MetadataRepository.getINSTANCE();
		MetaInfo.MetaObject stream = mdr.getMetaObjectByName(EntityType.STREAM, "ck", name + "s", null, admin.getAuthToken());
		MetaInfo.Source src = new MetaInfo.Source();
		src.adapterClassName = Rows.class.getName();
		src.properties.put("count", count);
		src.properties.put("failAt", failAt);
		src.properties.put("overlap", overlap);
		src.properties.put("delayMs", delayMs);
		put(src, EntityType.SOURCE, name + "src");
		MetaInfo.Target tgt = new MetaInfo.Target();
		tgt.adapterClassName = Keep.class.getName();
		tgt.properties.put("name", name);
		put(tgt, EntityType.TARGET, name + "tgt");
		// Records source and target as dependents of the stream, which is then stored again.
		stream.addReverseIndexObjectDependencies(src.uuid);
		stream.addReverseIndexObjectDependencies(tgt.uuid);
		mdr.updateMetaObject(stream, admin.getAuthToken());
		MetaInfo.Flow app = new MetaInfo.Flow();
		app.recoveryPeriod = recoveryPeriod;
		// Recovery type 1 only when a positive period is asked for.
		app.recoveryType = recoveryPeriod > 0 ? 1 : 0;
		for (MetaInfo.MetaObject o : new MetaInfo.MetaObject[] { stream, src, tgt }) {
			app.addObject(o.type, o.uuid);
		}
		put(app, EntityType.APPLICATION, name);
		run(admin, "DEPLOY APPLICATION ck." + name + "; START APPLICATION ck." + name + ";");
		// Creating the list here lets the caller hold the same list Keep will append to, even
		// before the first row arrives.
		return Keep.got.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
	}

	private static List<String> await(List<String> got, int count) throws InterruptedException {
		// At most 200 × 50 ms = 10 s; the list is returned even if short so the caller's assertion
		// shows what arrived.
		for (int i = 0; i < 200 && got.size() < count; i++) {
			Thread.sleep(50);
		}
		return got;
	}

	/** What the statements print on the console. */
	private static String printed(String text) throws Exception {
		StringBuilder out = new StringBuilder();
		// Shares admin's token but renders into out, so the output can be matched with regexes.
		Context console = new Context(admin.getAuthToken());
		console.setRenderer(out::append);
		Compiler.compile(text, console, (stmt, compiler) -> compiler.compileStmt(stmt));
		return out.toString();
	}

	/**
	 * upTo(3) gives ["0", "1", "2"], the exact rows a Rows source with count 3 sends.
	 */
	private static List<String> upTo(int count) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			rows.add(String.valueOf(i));
		}
		return rows;
	}

	@Test
	void runningAppIsCheckpointedAndItsSourceShowsStatus() throws Exception {
		MetadataRepository mdr = MetadataRepository.getINSTANCE();
		MetaInfo.MetaObject stream = mdr.getMetaObjectByName(EntityType.STREAM, "ck", "S", null, admin.getAuthToken());
		MetaInfo.Source src = new MetaInfo.Source();
		src.adapterClassName = TickSource.class.getName();
		put(src, EntityType.SOURCE, "Ticks");
		MetaInfo.Target tgt = new MetaInfo.Target();
		tgt.adapterClassName = Sink.class.getName();
		put(tgt, EntityType.TARGET, "Out");
		stream.addReverseIndexObjectDependencies(src.uuid);
		stream.addReverseIndexObjectDependencies(tgt.uuid);
		mdr.updateMetaObject(stream, admin.getAuthToken());
		MetaInfo.Flow app = new MetaInfo.Flow();
		app.recoveryPeriod = 1;
		for (MetaInfo.MetaObject o : new MetaInfo.MetaObject[] { stream, src, tgt }) {
			app.addObject(o.type, o.uuid);
		}
		put(app, EntityType.APPLICATION, "A");

		run(admin, "DEPLOY APPLICATION ck.A; START APPLICATION ck.A;");
		assertEquals(Status.RUNNING, FlowUtil.getCurrentStatus(app.uuid).getStatus());
		ApplicationCheckpoint checkpoint = null;
		// Polls up to 150 × 100 ms = 15 s for the first stored checkpoint.
		for (int i = 0; i < 150 && checkpoint == null; i++) {
			Thread.sleep(100);
			checkpoint = StatusDataStore.getInstance().getApplicationCheckpoint(app.uuid);
		}
		assertNotNull(checkpoint, "no checkpoint stored");
		// Both the source and the target must have contributed a component checkpoint.
		assertTrue(checkpoint.getComponentCheckpoints().keySet().containsAll(List.of(src.uuid, tgt.uuid)),
				checkpoint.getComponentCheckpoints().toString());
		assertTrue(!StatusDataStore.getInstance().getAppCheckpointHistory(app.uuid).isEmpty());

		Context api = new Context(admin.getAuthToken());
		api.setCaller(Context.Caller.API);
		Object status = run(api, "SHOW ck.Ticks STATUS;").get(0);
		// The SHOW result is either the JSON array itself or a command response whose "output"
		// field holds it.
		JSONArray rows = status instanceof JSONArray ? (JSONArray) status
				: ((com.taldadex.commands.CommandResponse) status).getJSONResponse().getJSONArray("output");
		assertEquals("RUNNING", rows.getJSONObject(0).getString("ServerStatus"));
		HazelcastInstance hz = HazelcastSingleton.get();
		// Addresses the STATUS request to the local endpoint and the source's uuid, then publishes
		// it on the show topic; the answer is looked up in the show map by its sequence ID.
		ShowCommandRemoteCall relayed = new ShowCommandRemoteCall(new UUID(hz.getLocalEndpoint().getUuid()), src.uuid,
				ShowCommandExecutor.CommandType.STATUS, new HashMap<String, Object>());
		hz.getTopic(ShowCommandListener.SHOW_COMMAND_TOPIC).publish(relayed);
		Object answer = null;
		for (int i = 0; i < 50 && answer == null; i++) {
			Thread.sleep(100);
			answer = hz.getMap(ShowCommandListener.SHOW_COMMAND_MAP).get(relayed.getSequenceID());
		}
		assertTrue(String.valueOf(answer).contains("RUNNING"), String.valueOf(answer));
		// Waits up to 12 s for the source's readings in the monitor model.
		for (int i = 0; i < 120 && !hz.getMap("#MonitorModel").containsKey(src.uuid); i++) {
			Thread.sleep(100);
		}
		assertTrue(hz.getMap("#MonitorModel").containsKey(src.uuid), "the source's readings are not in the monitor model");

		assertEquals("This Source does not support `discard transaction`",
				run(api, "DISCARD TRANSACTION ck.Ticks TRANSACTIONID '1.2.3';").get(0).toString());
		CompilationException e = assertThrows(CompilationException.class, () -> run(api, "SHOW ck.Nope STATUS;"));
		assertTrue(e.getMessage().contains("Nope"), e.getMessage());
		// Stopped and undeployed so later tests see no running A.
		run(admin, "STOP APPLICATION ck.A; UNDEPLOY APPLICATION ck.A;");
	}

	/**
	 * What a run application consumed, its source's rows and its target's, reaches the metering
	 * store when it stops. Started again, its source sends its rows again from the first, which
	 * are not metered twice: only what its target takes is added.
	 */
	@Test
	void consumptionOfARunApplicationIsMetered() throws Exception {
		server.getAppManager().startMeteringTask();
		// 25 rows read by msrc plus 25 taken by mtgt give the consumption of 50 checked below.
		assertEquals(upTo(25), runRows("m", 25, "", 0));
		run(admin, "STOP APPLICATION ck.m;");
		new MeteringTask().run();
		String usage = printed("METER USAGE -current -app ck.m;");
		assertTrue(usage.matches("(?s).*App Name +│ ck\\.m .*Consumption.*│ 50 +│.*"), usage);

		// Without recovery the restart sends rows 0 to 24 again, so Keep's list grows to 50; only
		// mtgt's 25 are added, making 50 + 25 = 75.
		run(admin, "START APPLICATION ck.m;");
		assertEquals(50, await(Keep.got.get("m"), 50).size());
		run(admin, "STOP APPLICATION ck.m;");
		new MeteringTask().run();
		usage = printed("METER USAGE -current -app ck.m;");
		assertTrue(usage.matches("(?s).*Consumption.*│ 75 +│.*"), usage);
		String components = printed("METER LIST -component -active;");
		assertTrue(components.contains("ck.msrc") && components.contains("ck.mtgt"), components);
		run(admin, "UNDEPLOY APPLICATION ck.m;");
	}

	/** REPORT LEE shows the lag from a running application's source to its target, measured on its rows. */
	@Test
	void lagIsReportedForSourceAndTarget() throws Exception {
		assertEquals(upTo(20), runRows("l", 20, "", 0));
		String report = "No data";
		// Polls up to 15 s until the report has lag data.
		for (int i = 0; i < 150 && report.contains("No data"); i++) {
			Thread.sleep(100);
			report = printed("REPORT LEE ck.lsrc ck.ltgt;");
		}
		assertTrue(report.matches("(?s).*Lag End-to-End \\(LEE\\) Report.*│ ck\\.lsrc .*│ ck\\.ltgt .*│ [0-9.]+ +│.*"), report);
		run(admin, "STOP APPLICATION ck.l; UNDEPLOY APPLICATION ck.l;");
	}

	/**
	 * A source whose connection fails reconnects and reads again from before the position it had
	 * reached; what it had sent already is not sent twice.
	 */
	@Test
	void reconnectSendsNoDuplicates() throws Exception {
		// Failures come before rows 5 and 12 with overlap 3; a restart at offset 4 makes next 4 +
		// 1 - 3 = 2, so rows 2 to 4 are read again, and the exact match with 0 to 19 requires
		// those repeats to be dropped.
		assertEquals(upTo(20), runRows("r", 20, "5,12", 3));
		run(admin, "STOP APPLICATION ck.r; UNDEPLOY APPLICATION ck.r;");
	}

	/**
	 * The checkpoint of a recovered application holds the position its source reached, which SHOW
	 * CHECKPOINT prints. Paused, its source reads nothing past the row its checkpoint holds until it
	 * is let go on; quiesced while it still reads and started again, it reads on from there, and each
	 * row arrives once.
	 */
	@Test
	void checkpointHoldsTheSourcePosition() throws Exception {
		// Count 100000 keeps the source reading for the whole test; recovery every 1 s and a 200
		// ms delay per row; waits for 5 rows.
		List<String> got = await(startRows("c", 100000, "", 0, 1, 200), 5);
		String shown = "";
		// Polls up to 10 s until a checkpoint line with the source position appears.
		for (int i = 0; i < 100 && !shown.contains("> SOURCE csrc @ "); i++) {
			Thread.sleep(100);
			shown = printed("SHOW ck.c CHECKPOINT;");
		}
		assertTrue(shown.contains("> SOURCE csrc @ "), shown);
		MetadataRepository mdr = MetadataRepository.getINSTANCE();
		UUID app = mdr.getMetaObjectByName(EntityType.APPLICATION, "ck", "c", null, admin.getAuthToken()).uuid;
		FlowComponent src = server.getOpenObject(mdr.getMetaObjectByName(EntityType.SOURCE, "ck", "csrc", null,
				admin.getAuthToken()).uuid);
		new NodeManager.Command(app, "ck.c", ActionType.PAUSE_SOURCES, new HashMap<>()).call();
		ImmutableStemma at = src.getCheckpoint().getCheckpointStemmas().values().iterator().next();
		Thread.sleep(800);
		int paused = got.size();
		// After 800 ms paused, the last row received must be the offset the source's checkpoint
		// holds.
		assertEquals(String.valueOf(((WindowsEventLogPosition) at.getHighSourcePosition()).getOffset()), got.get(paused - 1));
		new NodeManager.Command(app, "ck.c", ActionType.UNPAUSE_SOURCES, new HashMap<>()).call();
		// Unpaused, at least 5 more rows must arrive.
		assertTrue(await(got, paused + 5).size() >= paused + 5);
		run(admin, "QUIESCE APPLICATION ck.c;");
		int quiesced = got.size();
		run(admin, "START APPLICATION ck.c;");
		await(got, quiesced + 5);
		run(admin, "STOP APPLICATION ck.c; UNDEPLOY APPLICATION ck.c;");
		// Equality with upTo(size) proves every row from 0 on arrived once and in order across the
		// pause and the quiesce and restart.
		assertEquals(upTo(got.size()), got);
	}
}
