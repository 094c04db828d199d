package com.alrivo.ser;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alrivo.appmanager.healthsystem.event.MonitorHealthEvent;
import com.alrivo.event.SimpleEvent;
import com.alrivo.exceptionhandling.ExceptionType;
import com.alrivo.health.HealthRecord;
import com.alrivo.health.ServerHealth;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.ExceptionEvent;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.uuid.UUID;
import com.esotericsoftware.kryo.KryoException;

class KryoSingletonTest {

	@Test
	void exceptionEventSurvivesCompressedRoundTrip() {
		UUID app = new UUID(1700000000000L);
		SimpleEvent row = new SimpleEvent(42L);
		row.payload = new Object[] { "a", 7 };
		NumberFormatException cause = new NumberFormatException("x");
		ExceptionEvent ee = new ExceptionEvent(ExceptionType.getExceptionType(new RuntimeException(cause), EntityType.CQ),
				ActionType.IGNORE, "ns.App", app, "ns.CQ.q", EntityType.CQ, cause.getClass().getName(), "x", 3L,
				"parse", new SimpleEvent[] { row }, "tbl", "E1");

		byte[] bytes = KryoSingleton.write(ee, true);
		ExceptionEvent back = (ExceptionEvent) KryoSingleton.read(bytes, true);
		assertEquals(ExceptionType.NumberFormatException, back.exceptionType);
		assertEquals(app, new UUID(back.appid));
		assertEquals("CQ", back.entityType);
		assertEquals(Long.valueOf(3), back.getEpochNumber());
		assertArrayEquals(new Object[] { "a", 7 }, back.relatedObjects[0].getPayload());
		assertEquals("E1", back.exceptionCode);
		assertThrows(KryoException.class, () -> KryoSingleton.read(bytes, false));
	}

	@Test
	void healthEventKeepsServerHealthAndItsShareOfCores() {
		UUID server = new UUID(1700000000001L);
		ServerHealth sh = new ServerHealth(server, "S1", 2.5f, 4, 1024L, "10GB", "n/a");
		assertEquals(0.625f, sh.getCpuRatePerCore(), 1e-6);
		assertEquals("250.0%", sh.getCpu());
		assertEquals(0.5f, new ServerHealth(server, "S1", 0.5f, 0, 0L, null, null).getCpuRatePerCore(), 1e-6);

		MonitorHealthEvent event = new MonitorHealthEvent(new HealthRecord(Collections.singletonMap("S1", sh), null));
		MonitorHealthEvent back = (MonitorHealthEvent) KryoSingleton.read(KryoSingleton.write(event, false), false);
		ServerHealth got = back.getEvent().getServerHealthMap().get("S1");
		assertEquals(server, got.getUuid());
		assertEquals(0.625f, got.getCpuRatePerCore(), 1e-6);
		assertEquals(1024L, got.getMemory());
		assertTrue(back.getEvent().getAppHealthMap().isEmpty());
	}
}
