/*
 * Checks that a monitor batch is joined against stored system alert rules by object name pattern,
 * metric and threshold. It also checks that handling the matches records an acknowledgement of the
 * batch time for the reporting server in the Hazelcast map. Both tests share one repository, so
 * rules stored by one test stay for the other.
 */
package com.alrivo.runtime.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrivo.TestMdr;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.Interval;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.MetaInfo.SysAlertRule;
import com.alrivo.uuid.UUID;

class AlertMonitoringEventTest {

	@BeforeAll
	static void start() throws Exception {
		TestMdr.start("alert-test");
		MetadataRepository.getINSTANCE().initialize();
	}

	@AfterAll
	static void stop() throws Exception {
		TestMdr.stop();
	}

	@Test
	void batchMatchesRulesByObjectAndMetricAndIsAcknowledgedForItsServer() throws Exception {
		MetaInfo.Role role = TestMdr.role("operator");
		MetadataRepository.getINSTANCE().putMetaObject(role, null);
		SysAlertRule rule = new SysAlertRule();
		// Matches objects whose name ends in .operator when CPU per core exceeds 90.
		rule.construct("cpuHigh", MetaInfo.GlobalNamespace, ".*\\.operator", null, "CPU_PER_CORE_PCT",
				SysAlertRule.COMPARATORTYPES.GT, "90", SysAlertRule.ALERT_TYPE.WEB, new Interval(0), null, null,
				true, false, null);
		MetadataRepository.getINSTANCE().putMetaObject(rule, null);

		UUID server = UUID.genCurTimeUUID();
		long time = 1_700_000_000_000L;
		// Of these three events only the last matches: the rollup event is not named like the
		// role, and the second event reports free memory instead of CPU.
		MonitorBatchEvent batch = new MonitorBatchEvent(time, new ArrayList<>(Arrays.asList(
				MonitorEvent.from(MonitorEvent.RollupUUID, MonitorEvent.RollupUUID, MonitorEvent.Type.CPU_PER_CORE_PCT, 99f, time),
				MonitorEvent.from(server, role.getUuid(), MonitorEvent.Type.MEMORY_FREE_PCT, 95f, time),
				MonitorEvent.from(server, role.getUuid(), MonitorEvent.Type.CPU_PER_CORE_PCT, 95f, time))));

		ArrayList<HashMap> matched = AlertMonitoringEvent.joinAlertOnMonitorBatchEvent(batch);
		assertEquals(1, matched.size());
		assertEquals(role.getFQN(), matched.get(0).get("entityName"));
		assertEquals("cpuHigh", matched.get(0).get("alertName"));
		// The value comes back as the text of the float.
		assertEquals("95.0", matched.get(0).get("value"));

		// Called for its side effect here: it stores the acknowledgement under the server's UUID.
		AlertMonitoringEvent.isAlertRequiredForMatchedAlerts(matched);
		BatchAcknowledgementEvent ack = (BatchAcknowledgementEvent) HazelcastSingleton.get()
				.getMap("#NodeBatchAcknowledgementMap").get(server);
		assertEquals(Long.valueOf(time), ack.getAcknowlegedBatchTimestamp());
	}

	@Test
	void aServerRollupRuleMatchesTheRollupBatchBesideObjectRules() throws Exception {
		// SERVER_ROLLUP names the rollup rather than a pattern, while .*\.nosuchapp matches no
		// object; a CPU rule left by the other test does not fit the memory event.
		for (String[] r : new String[][] { { "rollupMem", "SERVER_ROLLUP" }, { "appMem", ".*\\.nosuchapp" } }) {
			SysAlertRule rule = new SysAlertRule();
			rule.construct(r[0], MetaInfo.GlobalNamespace, r[1], null, "MEMORY_FREE_PCT", SysAlertRule.COMPARATORTYPES.GT,
					"90", SysAlertRule.ALERT_TYPE.WEB, new Interval(0), null, null, true, false, null);
			MetadataRepository.getINSTANCE().putMetaObject(rule, null);
		}
		long time = 1_700_000_100_000L;
		MonitorBatchEvent batch = new MonitorBatchEvent(time, new ArrayList<>(Arrays.asList(
				MonitorEvent.from(MonitorEvent.RollupUUID, MonitorEvent.RollupUUID, MonitorEvent.Type.MEMORY_FREE_PCT, 99f, time))));

		ArrayList<HashMap> matched = AlertMonitoringEvent.joinAlertOnMonitorBatchEvent(batch);
		assertEquals(1, matched.size());
		assertEquals("SERVER_ROLLUP", matched.get(0).get("entityName"));
		assertEquals("rollupMem", matched.get(0).get("alertName"));
		// The one match needs an alert.
		assertEquals(1, AlertMonitoringEvent.isAlertRequiredForMatchedAlerts(matched).size());
	}
}
