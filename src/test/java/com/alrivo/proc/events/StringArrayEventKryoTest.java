/*
 * Round-trips a StringArrayEvent through Kryo's class-and-object encoding and checks that the data
 * array, including its null element, both time stamps and the event id come back equal. It also
 * checks that the same bytes cut short by two fail with a KryoException.
 */
package com.alrivo.proc.events;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

class StringArrayEventKryoTest {
	@Test
	void roundTripKeepsFields() {
		StringArrayEvent ev = new StringArrayEvent(1700000000123L);
		ev.originTimeStamp = 1699999999000L;
		ev.setData(new String[] { "a", null, "c" });
		Kryo kryo = new Kryo();
		// The buffer starts at 64 bytes, and a maximum of -1 lets it grow without limit, so the
		// event always fits.
		Output out = new Output(64, -1);
		kryo.writeClassAndObject(out, ev);
		byte[] bytes = out.toBytes();

		StringArrayEvent back = (StringArrayEvent) kryo.readClassAndObject(new Input(bytes));
		assertArrayEquals(new String[] { "a", null, "c" }, back.data);
		assertEquals(1700000000123L, back.timeStamp);
		assertEquals(1699999999000L, back.originTimeStamp);
		assertNotNull(back.get_wa_SimpleEvent_ID());
		assertEquals(ev.get_wa_SimpleEvent_ID(), back.get_wa_SimpleEvent_ID());

		// With its last two bytes missing, the reader runs out of input before the object is
		// complete.
		assertThrows(KryoException.class, () -> kryo.readClassAndObject(new Input(Arrays.copyOf(bytes, bytes.length - 2))));
	}
}
