/*
 * Exercises an external cache backed by a Derby table. The class setup creates a uniquely named
 * database with three product rows, installs a bare Server as the process-wide server, and
 * declares the namespace and the Prod type that every cache here maps rows into. Each test calls
 * deploy, which compiles a CREATE EXTERNAL CACHE statement, wraps the resulting metadata object in
 * a hand-built application and starts it as a Flow. The tests then check keyed lookups and full
 * scans, the memory-size report, that the memory sizer counts a shared object once, and the error
 * logged for a missing table.
 */
package com.alrivo.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrivo.TestMdr;
import com.alrivo.historicalcache.ExternalCache;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.components.Flow;
import com.alrivo.runtime.containers.IBatch;
import com.alrivo.runtime.containers.Range;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.runtime.memsize.MemSizer;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorCollector;
import com.alrivo.runtime.monitor.MonitorEvent;
import com.alrivo.uuid.UUID;

class ExternalCacheTest {

	private static Context admin;
	private static Server server;
	private static String url;

	@BeforeAll
	static void start() throws Exception {
		admin = TestMdr.startWithAdmin("hc-test");
		MetaInfo.Initializer startUp = (MetaInfo.Initializer) HazelcastSingleton.get().getMap("#startUpMap")
				.get(HazelcastSingleton.getClusterName());
		// The nanoTime suffix gives each run its own database, and create=true makes Derby build
		// it on first connect, so the CREATE TABLE below never meets an existing table.
		url = "jdbc:derby://" + startUp.MetaDataRepositoryLocation + "/hcshop" + System.nanoTime() + ";create=true";
		try (Connection c = DriverManager.getConnection(url, "app", "app"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE PRODUCTS (ID VARCHAR(10) PRIMARY KEY, NAME VARCHAR(40), PRICE INTEGER)");
			s.execute("INSERT INTO PRODUCTS VALUES ('p1', 'Pen', 3), ('p2', 'Ink', 12), ('p3', 'Pad', 7)");
		}
		server = new Server();
		server.ServerInfo = new MetaInfo.Server();
		server.ServerInfo.uuid = new UUID(System.currentTimeMillis());
		// Both static holders point at the same bare server, and stop sets both back to null so
		// later test classes do not see this instance.
		Server.server = server;
		BaseServer.baseServer = server;
		compile("CREATE NAMESPACE hc; CREATE TYPE Prod (id String KEY, name String, price Integer);");
	}

	@AfterAll
	static void stop() throws Exception {
		Server.server = null;
		BaseServer.baseServer = null;
		TestMdr.stop();
	}

	private static List<Object> compile(String text) throws Exception {
		List<Object> results = new ArrayList<>();
		// Each parsed statement is compiled in order and its result kept, so a list index matches
		// the statement's position in text; callers read index 0 for single-statement input.
		Compiler.compile(text, admin, (stmt, compiler) -> results.add(compiler.compileStmt(stmt)));
		return results;
	}

	private static Flow deploy(String cache, String table) throws Exception {
		compile("CREATE EXTERNAL CACHE " + cache + " (AdapterName: 'DatabaseReader', ConnectionURL: '" + url
				+ "', Username: 'app', Password: 'app', Table: '" + table + "', Columns: 'ID,NAME,PRICE', KeyToMap: 'ID') OF Prod;");
		MetaInfo.MetaObject c = MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.EXTERNALCACHE, "hc",
				cache, null, admin.getAuthToken());
		MetaInfo.Flow app = new MetaInfo.Flow();
		app.ctime = System.currentTimeMillis();
		app.uuid = new UUID(app.ctime);
		app.type = EntityType.APPLICATION;
		app.name = cache + "App";
		app.nsName = "hc";
		app.version = 1;
		// The application holds only the cache, which is why the test can take the first deployed
		// object as the cache.
		app.addObject(EntityType.EXTERNALCACHE, c.uuid);
		MetadataRepository.getINSTANCE().putMetaObject(app, admin.getAuthToken());
		Flow flow = new Flow(app, server);
		flow.start();
		return flow;
	}

	@Test
	void lookupsReadTheTableAndMemSizeReportsTheCache() throws Exception {
		Flow flow = deploy("Prices", "PRODUCTS");
		try {
			ExternalCache cache = (ExternalCache) flow.getDeployedObjects().get(0);
			Range range = Range.createRange(cache);
			range.beginTransaction();
			// Lookups run between beginTransaction and endTransaction. A key with no row gives an
			// empty batch rather than null, as the size check of 0 shows.
			IBatch<WAEvent> found = range.lookup(-1, RecordKey.createRecordKey("p2"));
			IBatch<WAEvent> missing = range.lookup(-1, RecordKey.createRecordKey("p9"));
			range.endTransaction();
			assertEquals(1, found.size());
			// The row class is generated for Prod at runtime, so its fields are read by
			// reflection.
			Object row = found.iterator().next().data;
			assertEquals("Ink", row.getClass().getField("name").get(row));
			assertEquals(12, row.getClass().getField("price").get(row));
			assertEquals(0, missing.size());
			int all = 0;
			// all() is read after the transaction ends and must yield all three seeded rows, so a
			// full scan returns every table row, not only those looked up.
			for (Object ev : range.all())
				all++;
			assertEquals(3, all);

			// With the API caller, the statement's result is the JSON tree read below. The finally
			// block puts the TUNGSTEN caller back so the shared admin context is unchanged for the
			// other tests.
			admin.setCaller(Context.Caller.API);
			JSONObject tree = (JSONObject) compile("SHOW MEMORYSIZE hc.Prices LIMIT 2;").get(0);
			assertTrue(tree.toString().contains("Prices"), tree.toString());
			assertTrue(tree.getLong("size") > 0, tree.toString());
		} finally {
			admin.setCaller(Context.Caller.TUNGSTEN);
			flow.close();
		}
	}

	@Test
	void memSizeCountsAnObjectReachedTwiceOnce() {
		long[] shared = new long[1000];
		MemSizer sizer = new MemSizer();
		// Both arrays have two reference slots, so their own sizes match. Equal totals therefore
		// mean the long[1000] reached through both slots is counted once, not twice.
		long once = sizer.sizeOf(new Object[] { shared, null }).getSize();
		assertEquals(once, sizer.sizeOf(new Object[] { shared, shared }).getSize());
	}

	@Test
	void aMissingTableIsReportedWhenTheCacheIsDeployed() throws Exception {
		// Draining first throws away events left by earlier tests, so the loop below sees only
		// what this deployment logged.
		MonitorCollector.drain();
		Flow flow = deploy("Lost", "NO_SUCH_TABLE");
		flow.close();
		List<String> issues = new ArrayList<>();
		for (MonitorEvent ev : MonitorCollector.drain())
			if (ev.getType() == MonitorEvent.Type.LOG_ERROR)
				issues.add(String.valueOf(ev.getValue()));
		// Exactly one LOG_ERROR is expected, and its text must name both the cache init step and
		// the missing table.
		assertEquals(1, issues.size(), issues.toString());
		assertTrue(issues.get(0).contains("Cache Init") && issues.get(0).contains("NO_SUCH_TABLE"), issues.get(0));
	}
}
