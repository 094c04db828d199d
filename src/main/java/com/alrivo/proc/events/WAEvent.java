package com.alrivo.proc.events;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.alrivo.anno.EventType;
import com.alrivo.anno.EventTypeData;
import com.alrivo.event.SimpleEvent;

import java.util.HashMap;

/**
 * Event whose values are an Object array, with a metadata map describing where they come from
 * (table, operation, file, topic, commit position and the like).
 */
@EventType(schema = "Internal", classification = "All", uri = "com.alrivo.proc.events:WAEvent:1.0")
public class WAEvent extends SimpleEvent {

	private static final long serialVersionUID = -5286154893471226127L;

	@EventTypeData
	public Object[] data;

	public HashMap<String, Object> metadata;

	public WAEvent() {
	}

	/**
	 * The first slot holds the data array; a second slot, when given, holds the metadata.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setPayload(Object[] payload) {
		// payload[0] must be an Object[], or the cast throws. With only one slot the metadata
		// keeps its current value.
		this.data = (Object[]) payload[0];
		if (payload.length > 1)
			this.metadata = (HashMap<String, Object>) payload[1];
	}

	@Override
	public Object[] getPayload() {
		return new Object[] { data, metadata };
	}

	@Override
	public void write(Kryo kryo, Output output) {
		super.write(kryo, output);
		// Each value is written with its class, so null round-trips. Read must take data and
		// metadata in this order.
		kryo.writeClassAndObject(output, data);
		kryo.writeClassAndObject(output, metadata);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void read(Kryo kryo, Input input) {
		super.read(kryo, input);
		data = (Object[]) kryo.readClassAndObject(input);
		// The metadata read back must be a HashMap, or this cast throws.
		metadata = (HashMap<String, Object>) kryo.readClassAndObject(input);
	}
}
