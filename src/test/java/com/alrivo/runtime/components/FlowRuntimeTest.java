/*
 * Runs applications end to end on a server. A source adapter sends rows from a shared list into
 * the Orders stream, router R splits them by quantity into Big and Small, an open processor passes
 * even-quantity rows to Even, and collector targets record what reaches them under their name
 * property. Each test builds meta objects with named and using, adds them to an application, runs
 * it until the targets hold the expected count, then closes it. The rows and the collected results
 * are static and shared by all tests, so each test uses its own target names.
 */
package com.alrivo.runtime.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrivo.TestMdr;
import com.alrivo.classloading.WALoader;
import com.alrivo.event.Event;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.proc.BaseProcess;
import com.alrivo.proc.events.TaldadexParserEvent;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.components.openprocessor.TaldadexOpenProcessor;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.runtime.meta.CQExecutionPlan;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorCollector;
import com.alrivo.runtime.monitor.MonitorEvent;
import com.alrivo.uuid.UUID;

class FlowRuntimeTest {

	private static Context admin;

	/** Sends the rows it is given, one per step. */
	public static class RowSource extends BaseProcess {
		/**
		 * Static because the runtime is given only the class name; each RowSource starts its own
		 * iterator in init, so every source sends all 40 rows.
		 */
		static final List<Object> rows = new CopyOnWriteArrayList<>();
		private Iterator<Object> next;

		@Override
		public void init(Map<String, Object> p, Map<String, Object> pp) throws Exception {
			super.init(p, pp);
			next = rows.iterator();
		}

		@Override
		public void receiveImpl(int channel, Event event) throws Exception {
			// Once the rows run out it sleeps 10 ms per step instead of returning at once on each
			// repeated call.
			if (next.hasNext())
				send(next.next(), 0, null);
			else
				Thread.sleep(10);
		}
	}

	/** Keeps what reaches it under its "name" property. */
	public static class Collector extends BaseProcess {
		/**
		 * Concurrent collections let the test thread read the results while deliveries are still
		 * being added.
		 */
		static final Map<Object, List<Object>> got = new ConcurrentHashMap<>();

		@Override
		public void receive(int channel, ITaskEvent taskEvent) {
			for (WAEvent ev : taskEvent.batch())
				got.computeIfAbsent(properties.get("name"), k -> new CopyOnWriteArrayList<>()).add(ev.data);
		}

		@Override
		public void receiveImpl(int channel, Event event) {
			// Not reached, since the batch receive above does not call it.
			throw new UnsupportedOperationException();
		}
	}

	/** Sends on the rows of even quantity and fails on the others. */
	public static class EvenOnly extends TaldadexOpenProcessor {
		@Override
		public void run() throws Exception {
			for (WAEvent ev : getAdded()) {
				// Fields are read by reflection because the row class is generated from the
				// compiled type; row o1 has quantity 1 and fails with "odd o1".
				if ((Integer) ev.data.getClass().getField("qty").get(ev.data) % 2 != 0)
					throw new IllegalStateException("odd " + ev.data.getClass().getField("id").get(ev.data));
				send(ev.data);
			}
		}

		@Override
		public Map getAggVec() {
			return null;
		}

		@Override
		public void setAggVec(Map aggVec) {
		}
	}

	@BeforeAll
	static void start() throws Exception {
		admin = TestMdr.startWithAdmin("flowrt-test");
		// The router sends rows with qty above 10 to Big and all others to Small.
		Compiler.compile("CREATE NAMESPACE fr; CREATE TYPE Ord (id String KEY, qty Integer);\n"
				+ "CREATE STREAM Orders OF Ord; CREATE STREAM Big OF Ord; CREATE STREAM Small OF Ord;\n"
				+ "CREATE STREAM Even OF Ord;\n"
				+ "CREATE ROUTER R INPUT FROM Orders CASE WHEN qty > 10 THEN ROUTE TO Big, ELSE ROUTE TO Small;",
				admin, (stmt, compiler) -> compiler.compileStmt(stmt));
		Class<?> ord = WALoader.get().loadClass(((MetaInfo.Type) get(EntityType.TYPE, "Ord")).className);
		for (int i = 0; i < 40; i++) {
			Object row = ord.getConstructor().newInstance();
			ord.getField("id").set(row, "o" + i);
			// Quantity is i % 20, so o13 has 13 and goes to Big while o30 has 10 and goes to
			// Small.
			ord.getField("qty").set(row, i % 20);
			// Every other row is sent as a parser hands it to its source.
			RowSource.rows.add(i % 2 == 0 ? row : new TaldadexParserEvent(row));
		}
	}

	private static MetaInfo.Source source(String name) throws Exception {
		MetaInfo.Source src = named(new MetaInfo.Source(), EntityType.SOURCE, name);
		src.adapterClassName = RowSource.class.getName();
		// Storing the source and naming it among the users of Orders makes it the producer for
		// that stream.
		return using(src, "Orders");
	}

	private static Flow run(MetaInfo.Flow app, BaseServer srv, int expected, String... targets) throws Exception {
		// Starts the flow, then its sources, and polls up to 500 times at 20 ms (about 10 s) until
		// the named targets together hold the expected count; on timeout it returns anyway and the
		// test's asserts show the shortfall.
		Flow flow = new Flow(app, srv);
		flow.start();
		flow.startSources();
		for (int i = 0; i < 500; i++) {
			int n = 0;
			for (String t : targets)
				n += ids(t).size();
			if (n >= expected)
				break;
			Thread.sleep(20);
		}
		return flow;
	}

	@AfterAll
	static void stop() throws Exception {
		TestMdr.stop();
	}

	private static MetadataRepository mdr() {
		return MetadataRepository.getINSTANCE();
	}

	private static MetaInfo.MetaObject get(com.alrivo.runtime.components.EntityType type, String name) throws Exception {
		return mdr().getMetaObjectByName(type, "fr", name, null, admin.getAuthToken());
	}

	private static <T extends MetaInfo.MetaObject> T named(T obj, com.alrivo.runtime.components.EntityType type,
			String name) {
		// The UUID is built from the same creation time, and version 1 marks a first version.
		obj.ctime = System.currentTimeMillis();
		obj.uuid = new UUID(obj.ctime);
		obj.type = type;
		obj.name = name;
		obj.nsName = "fr";
		obj.version = 1;
		return obj;
	}

	/** Stores the component and names it among the users of the stream. */
	private static <T extends MetaInfo.MetaObject> T using(T obj, String stream) throws Exception {
		mdr().putMetaObject(obj, admin.getAuthToken());
		MetaInfo.MetaObject s = get(EntityType.STREAM, stream);
		// The stream is stored again with the new component among its reverse dependencies.
		s.addReverseIndexObjectDependencies(obj.uuid);
		mdr().updateMetaObject(s, admin.getAuthToken());
		return obj;
	}

	private static MetaInfo.Target target(String name, String stream) throws Exception {
		MetaInfo.Target t = named(new MetaInfo.Target(), EntityType.TARGET, name);
		t.adapterClassName = Collector.class.getName();
		// The Collector files what reaches it under this property.
		t.properties.put("name", name);
		return using(t, stream);
	}

	private static MetaInfo.Flow app(String name, MetaInfo.MetaObject... objects) throws Exception {
		MetaInfo.Flow app = named(new MetaInfo.Flow(), EntityType.APPLICATION, name);
		// Every application includes the three routed streams and router R, plus the given
		// objects.
		for (String s : new String[] { "Orders", "Big", "Small" })
			app.addObject(EntityType.STREAM, get(EntityType.STREAM, s).uuid);
		app.addObject(EntityType.ROUTER, get(EntityType.ROUTER, "R").uuid);
		for (MetaInfo.MetaObject o : objects)
			app.addObject(o.type, o.uuid);
		mdr().putMetaObject(app, admin.getAuthToken());
		return app;
	}

	@Test
	void sourceEventsReachTheTargetOfTheirRoute() throws Exception {
		List<String> big = new ArrayList<>(), small = new ArrayList<>();
		// The same test as the router: i = 31 gives 11 and goes to big, i = 30 gives 10 and goes
		// to small.
		for (int i = 0; i < 40; i++)
			(i % 20 > 10 ? big : small).add("o" + i);
		MetaInfo.Flow app = app("Shop", source("Src"), target("ToBig", "Big"), target("ToSmall", "Small"));

		BaseServer srv = new BaseServer();
		Flow flow = run(app, srv, 40, "ToBig", "ToSmall");
		assertSame(flow, srv.getOpenObject(app.uuid));
		// The server holds this application's open objects while it runs, and closing the flow
		// empties it.
		assertEquals(8, srv.openObjects.size());
		flow.close();

		assertEquals(big, ids("ToBig"));
		assertEquals(small, ids("ToSmall"));
		assertTrue(srv.openObjects.isEmpty());
	}

	private static List<String> ids(String target) throws Exception {
		List<String> ids = new ArrayList<>();
		// A target that has received nothing yet gives an empty list.
		for (Object row : Collector.got.getOrDefault(target, new ArrayList<>()))
			ids.add((String) row.getClass().getField("id").get(row));
		return ids;
	}

	@Test
	void aFailingOpenProcessorIsReportedAndKeepsRunning() throws Exception {
		MetaInfo.OpenProcessor op = named(new MetaInfo.OpenProcessor(), EntityType.OPENPROCESSOR, "Evens");
		op.adapterClassName = EvenOnly.class.getName();
		MetaInfo.MetaObject orders = get(EntityType.STREAM, "Orders");
		// The processor reads Orders directly, so it sees all 40 rows, not one routed half.
		op.dataSources.add(new CQExecutionPlan.DataSource("fr.Orders", orders.uuid, null));
		op.outputStream = get(EntityType.STREAM, "Even").uuid;
		mdr().putMetaObject(op, admin.getAuthToken());
		MetaInfo.Flow app = app("Checks", source("Src2"), op, target("ToEven", "Even"));
		// The processor's output stream is added to the application, which is then stored again.
		app.addObject(EntityType.STREAM, op.outputStream);
		mdr().updateMetaObject(app, admin.getAuthToken());
		// Draining first discards monitor events from earlier runs, so only this run's are
		// counted.
		MonitorCollector.drain();

		Flow flow = run(app, new BaseServer(), 20, "ToEven");
		Thread.sleep(200);
		flow.close();

		List<String> even = new ArrayList<>(), odd = new ArrayList<>();
		for (int i = 0; i < 40; i++)
			(i % 2 == 0 ? even : odd).add("o" + i);
		assertEquals(even, ids("ToEven"));
		List<String> issues = new ArrayList<>();
		for (MonitorEvent ev : MonitorCollector.drain())
			if (op.uuid.equals(ev.getEntityID()) && ev.getType() == MonitorEvent.Type.LOG_ERROR)
				issues.add(String.valueOf(ev.getValue()));
		// One LOG_ERROR per odd row, 20 in all, with the first for o1, shows the processor kept
		// running after each failure.
		assertEquals(odd.size(), issues.size(), issues.toString());
		assertTrue(issues.get(0).contains("odd o1"), issues.get(0));
	}

	@Test
	void anUnknownAdapterLeavesNothingDeployed() throws Exception {
		MetaInfo.Source src = named(new MetaInfo.Source(), EntityType.SOURCE, "Lost");
		src.adapterClassName = "fr.no.SuchAdapter";
		using(src, "Orders");
		MetaInfo.Flow app = app("Broken", src, target("ToNowhere", "Small"));

		BaseServer srv = new BaseServer();
		// Building the flow fails with a message naming both the missing class and the source
		// fr.Lost.
		ClassNotFoundException e = assertThrows(ClassNotFoundException.class, () -> new Flow(app, srv));
		assertTrue(e.getMessage().contains("fr.no.SuchAdapter") && e.getMessage().contains("fr.Lost"), e.getMessage());
		// The failed build registers nothing on the server.
		assertTrue(srv.openObjects.isEmpty());
		assertNull(srv.getOpenObject(app.uuid));
	}
}
