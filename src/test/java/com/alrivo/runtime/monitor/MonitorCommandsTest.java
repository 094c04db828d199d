/*
 * Drives the MON, MONITOR and REPORT LEE STATS commands through the compiler against a namespace
 * holding a source, a target and an application of both. Setup reports input, rate and end-to-end
 * lag events for them, starts the monitor model and waits for it to summarise the target. Each
 * command's rendered output is then captured in a shared buffer and searched for the reported
 * values.
 */
package com.alrivo.runtime.monitor;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.LinkedHashSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrivo.TestMdr;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.exception.CompilationException;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.lee.BirthTimestampType;
import com.alrivo.runtime.lee.LeeMonitorMetrics;
import com.alrivo.runtime.lee.LeeStatsEntry;
import com.alrivo.runtime.lee.MonitorLeeEntry;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.utility.MonitorReportUtility;
import com.alrivo.uuid.UUID;

class MonitorCommandsTest {

	private static Context admin;
	/**
	 * Collects every line the admin context renders; run clears it before each command, so each
	 * result holds only that command's output.
	 */
	private static final StringBuilder out = new StringBuilder();
	/**
	 * A server id stamped one second in the past.
	 */
	private static final UUID server = new UUID(System.currentTimeMillis() - 1000);
	private static MetaInfo.Source src;
	private static MetaInfo.Target tgt;

	@BeforeAll
	static void start() throws Exception {
		admin = TestMdr.startWithAdmin("mon-test");
		admin.setRenderer(text -> out.append(text).append('\n'));
		Compiler.compile("CREATE NAMESPACE mns;", admin, (stmt, c) -> c.compileStmt(stmt));
		src = put(new MetaInfo.Source(), EntityType.SOURCE, "src1");
		tgt = put(new MetaInfo.Target(), EntityType.TARGET, "tgt1");
		MetaInfo.Flow app = new MetaInfo.Flow();
		// The application lists the source and target by UUID under their entity types.
		app.getObjects().put(EntityType.SOURCE, new LinkedHashSet<>(Collections.singleton(src.uuid)));
		app.getObjects().put(EntityType.TARGET, new LinkedHashSet<>(Collections.singleton(tgt.uuid)));
		put(app, EntityType.APPLICATION, "app1");

		long now = System.currentTimeMillis();
		MonitorCollector.reportMonitorEvent(MonitorEvent.from(server, src.uuid, MonitorEvent.Type.INPUT, 4200L, now));
		MonitorCollector.reportMonitorEvent(MonitorEvent.from(server, src.uuid, MonitorEvent.Type.RATE, 12.5f, now));
		// One lag sample of 2.5 from mns.src1 to mns.tgt1, reported as the target's end-to-end
		// lag.
		LeeMonitorMetrics lee = new LeeMonitorMetrics(Collections.singleton(
				new MonitorLeeEntry("mns.src1", "mns.tgt1", new LeeStatsEntry(2.5), now, BirthTimestampType.Observed)));
		MonitorCollector.reportMonitorEvent(MonitorEvent.from(server, tgt.uuid, MonitorEvent.Type.LAG_END2END, lee, now));
		MonitorModel.start();
		// Polls at most 100 times, 100 ms apart, so about ten seconds, until the target has a
		// summary; setup goes on even if none appears.
		for (int i = 0; i < 100 && MonitorReportUtility.getEntitySummary(tgt.uuid, new String[0], null) == null; i++) {
			Thread.sleep(100);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		MonitorModel.stop();
		TestMdr.stop();
	}

	private static <T extends MetaInfo.MetaObject> T put(T obj, EntityType type, String name) throws Exception {
		return TestMdr.put(obj, type, "mns", name);
	}

	private static String run(String text) throws Exception {
		out.setLength(0);
		Compiler.compile(text, admin, (stmt, c) -> c.compileStmt(stmt));
		return out.toString();
	}

	@Test
	void monShowsTheApplicationsComponents() throws Exception {
		String text = run("MON mns.app1;");
		assertTrue(text.contains("mns.app1") && text.contains("mns.src1"), text);
		assertTrue(text.contains("12.5"), text);

		text = run("MONITOR mns.src1;");
		// The input count of 4200 is printed with a thousands separator.
		assertTrue(text.contains("Input") && text.contains("4,200"), text);

		// An unknown name throws from the repository layer, not as a compilation error.
		Exception e = assertThrows(com.alrivo.metaRepository.MetaDataRepositoryException.class, () -> run("MON nosuch;"));
		assertTrue(e.getMessage().contains("No server, application or component named nosuch"), e.getMessage());
	}

	@Test
	void reportLeeStats() throws Exception {
		String text = run("REPORT LEE STATS mns.src1 mns.tgt1 -ROLLUPINTERVAL '1h';");
		assertTrue(text.contains("Lag End-to-End (LEE) Time Series Statistics") && text.contains("2.5"), text);

		CompilationException e = assertThrows(CompilationException.class,
				() -> run("REPORT LEE STATS mns.src1 mns.tgt1 -START '2024-01-02 10:00' -END '2024-01-01 10:00';"));
		assertTrue(e.getMessage().contains("start time is after the end time"), e.getMessage());
	}
}
