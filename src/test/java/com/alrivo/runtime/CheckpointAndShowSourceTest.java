package com.alrivo.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrivo.event.Event;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.StatusDataStore;
import com.alrivo.proc.BaseProcess;
import com.alrivo.recovery.ApplicationCheckpoint;
import com.alrivo.appmanager.FlowUtil;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.exception.CompilationException;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.security.WASecurityManager;
import com.alrivo.tungsten.ShowCommandListener;
import com.alrivo.tungsten.ShowCommandRemoteCall;
import com.alrivo.uuid.UUID;
import com.hazelcast.core.HazelcastInstance;

/**
 * A running application with recovery on a server started in this process: its periodic
 * checkpoint, taken by its components, is stored; its source answers SHOW STATUS.
 */
class CheckpointAndShowSourceTest {

	private static Server server;
	private static Context admin;

	/** Sends a counter now and then and tells its status. */
	public static class TickSource extends BaseProcess implements ShowCommandExecutor {
		private long sent;

		@Override
		public void receiveImpl(int channel, Event event) throws Exception {
			send("t" + sent++, 0, null);
			Thread.sleep(20);
		}

		@Override
		public Object executeShowCommand(CommandType type, Map<String, Object> vars) {
			return "[{\"ServerStatus\":\"RUNNING\",\"Enqueue\":" + sent + "}]";
		}
	}

	public static class Sink extends BaseProcess {
		@Override
		public void receive(int channel, ITaskEvent taskEvent) {
		}

		@Override
		public void receiveImpl(int channel, Event event) {
		}
	}

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start("ck", "ckPw1");
		admin = new Context(WASecurityManager.get().authenticate("admin", "ckPw1"));
		run(admin, "CREATE NAMESPACE ck; CREATE TYPE T (id String KEY); CREATE STREAM S OF T;");
	}

	@AfterAll
	static void stopServer() throws Exception {
		TestServer.stop(server);
	}

	private static List<Object> run(Context ctx, String text) throws Exception {
		List<Object> results = new ArrayList<>();
		Compiler.compile(text, ctx, (stmt, compiler) -> results.add(compiler.compileStmt(stmt)));
		return results;
	}

	private static <T extends MetaInfo.MetaObject> T put(T obj, EntityType type, String name) throws Exception {
		obj.ctime = System.currentTimeMillis();
		obj.uuid = new UUID(obj.ctime);
		obj.type = type;
		obj.nsName = "ck";
		obj.name = name;
		obj.version = 1;
		MetadataRepository.getINSTANCE().putMetaObject(obj, admin.getAuthToken());
		return obj;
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
		for (int i = 0; i < 150 && checkpoint == null; i++) {
			Thread.sleep(100);
			checkpoint = StatusDataStore.getInstance().getApplicationCheckpoint(app.uuid);
		}
		assertNotNull(checkpoint, "no checkpoint stored");
		assertTrue(checkpoint.getComponentCheckpoints().keySet().containsAll(List.of(src.uuid, tgt.uuid)),
				checkpoint.getComponentCheckpoints().toString());
		assertTrue(!StatusDataStore.getInstance().getAppCheckpointHistory(app.uuid).isEmpty());

		Context api = new Context(admin.getAuthToken());
		api.setCaller(Context.Caller.API);
		Object status = run(api, "SHOW ck.Ticks STATUS;").get(0);
		JSONArray rows = status instanceof JSONArray ? (JSONArray) status
				: ((com.taldadex.commands.CommandResponse) status).getJSONResponse().getJSONArray("output");
		assertEquals("RUNNING", rows.getJSONObject(0).getString("ServerStatus"));
		HazelcastInstance hz = HazelcastSingleton.get();
		ShowCommandRemoteCall relayed = new ShowCommandRemoteCall(new UUID(hz.getLocalEndpoint().getUuid()), src.uuid,
				ShowCommandExecutor.CommandType.STATUS, new HashMap<String, Object>());
		hz.getTopic(ShowCommandListener.SHOW_COMMAND_TOPIC).publish(relayed);
		Object answer = null;
		for (int i = 0; i < 50 && answer == null; i++) {
			Thread.sleep(100);
			answer = hz.getMap(ShowCommandListener.SHOW_COMMAND_MAP).get(relayed.getSequenceID());
		}
		assertTrue(String.valueOf(answer).contains("RUNNING"), String.valueOf(answer));
		for (int i = 0; i < 120 && !hz.getMap("#MonitorModel").containsKey(src.uuid); i++) {
			Thread.sleep(100);
		}
		assertTrue(hz.getMap("#MonitorModel").containsKey(src.uuid), "the source's readings are not in the monitor model");

		CompilationException e = assertThrows(CompilationException.class, () -> run(api, "SHOW ck.Nope STATUS;"));
		assertTrue(e.getMessage().contains("Nope"), e.getMessage());
		run(admin, "STOP APPLICATION ck.A; UNDEPLOY APPLICATION ck.A;");
	}
}
