/*
 * Round-trips a StreamTaskEvent through plain Kryo and checks that data, stemma position and lag
 * entry survive and that truncated bytes fail to read. It then checks how a WaitPosition filters
 * events against its checkpoint.
 */
package com.alrivo.runtime.containers;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alrivo.recovery.ImmutableStemma;
import com.alrivo.recovery.MutableStemma;
import com.alrivo.recovery.WaitPosition;
import com.alrivo.recovery.WindowsEventLogPosition;
import com.alrivo.runtime.StreamTaskEvent;
import com.alrivo.runtime.lee.SourceLeeEntry;
import com.alrivo.uuid.UUID;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

class TaskEventKryoTest {
	private static final UUID SOURCE = new UUID(1700000000000L);

	/**
	 * Uses the same offset for both positions, so two calls with equal offsets compare equal.
	 */
	private static ImmutableStemma at(int offset) {
		return ImmutableStemma.from(SOURCE, null, new WindowsEventLogPosition(offset), new WindowsEventLogPosition(offset), "@");
	}

	@Test
	void roundTripKeepsDataPositionAndLeeEntry() {
		StreamTaskEvent ev = new StreamTaskEvent("row-1", at(7));
		ev.batch().first().setLeeEntry(new SourceLeeEntry(SOURCE, 1700000000123L));
		Kryo kryo = new Kryo();
		// A 256-byte starting buffer with no maximum, so Kryo grows it as needed.
		Output out = new Output(256, -1);
		kryo.writeClassAndObject(out, ev);
		byte[] bytes = out.toBytes();

		WAEvent back = ((ITaskEvent) kryo.readClassAndObject(new Input(bytes))).batch().first();
		assertEquals("row-1", back.data);
		assertEquals(at(7), back.position);
		assertTrue(back.hasLeeEntry());
		assertEquals(SOURCE, back.getLeeEntry().getSource());
		assertEquals(1700000000123L, back.getLeeEntry().getTimeStamp());

		// Dropping the last three bytes must end the read early.
		assertThrows(KryoException.class, () -> kryo.readClassAndObject(new Input(Arrays.copyOf(bytes, bytes.length - 3))));
	}

	@Test
	void waitPositionPassesOverEventsUpToTheCheckpointOnly() {
		// Events at or before offset 7 are held back and an event with no position passes; the
		// first later event empties the wait, after which even offset 3 passes.
		WaitPosition wait = new WaitPosition(SOURCE, MutableStemma.from(Collections.singletonMap("n1", at(7))));
		assertTrue(wait.blocksEvent(new WAEvent("old", at(7))));
		assertFalse(wait.blocksEvent(new WAEvent("unpositioned")));
		assertFalse(wait.isEmpty());
		assertFalse(wait.blocksEvent(new WAEvent("new", at(8))));
		assertTrue(wait.isEmpty());
		assertFalse(wait.blocksEvent(new WAEvent("old again", at(3))));
	}
}
