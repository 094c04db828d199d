/*
 * Wraps a Jackson JsonNode and a metadata map as a SimpleEvent. Kryo writes the node as JSON text
 * and the map with its class, both after the base fields, and read restores them in that order.
 * The payload array exposes the same two values.
 */
package com.alrivo.proc.events;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.fasterxml.jackson.databind.JsonNode;
import com.alrivo.anno.EventType;
import com.alrivo.anno.EventTypeData;
import com.alrivo.event.ObjectMapperFactory;
import com.alrivo.event.SimpleEvent;

import java.io.IOException;
import java.util.Map;

/**
 * Event whose value is a Jackson JsonNode, with a metadata map.
 */
@EventType(schema = "Internal", classification = "All", uri = "com.alrivo.proc.events:JsonNodeEvent:1.0")
public class JsonNodeEvent extends SimpleEvent {

	private static final long serialVersionUID = 3716488210391765237L;

	@EventTypeData
	public JsonNode data;

	public Map<String, Object> metadata;

	public JsonNodeEvent() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setPayload(Object[] payload) {
		// payload[0] must be a JsonNode or the cast throws. A one-slot payload leaves metadata as
		// it was.
		this.data = (JsonNode) payload[0];
		if (payload.length > 1)
			this.metadata = (Map<String, Object>) payload[1];
	}

	@Override
	public Object[] getPayload() {
		return new Object[] { data, metadata };
	}

	/**
	 * The node travels as JSON text, null when there is none; metadata follows with its class.
	 */
	@Override
	public void write(Kryo kryo, Output output) {
		super.write(kryo, output);
		String json = null;
		if (data != null) {
			try {
				json = ObjectMapperFactory.getFullInstance().writeValueAsString(data);
			} catch (IOException e) {
				throw new RuntimeException("Could not serialize json data: " + data, e);
			}
		}
		// A null string marks a missing node, which read turns back into null.
		output.writeString(json);
		// writeClassAndObject records the map's concrete class, so read rebuilds the same kind of
		// map, or null.
		kryo.writeClassAndObject(output, metadata);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void read(Kryo kryo, Input input) {
		super.read(kryo, input);
		String json = input.readString();
		if (json == null) {
			data = null;
		} else {
			try {
				// A parse failure becomes a RuntimeException that includes the JSON text.
				data = ObjectMapperFactory.getInstance().readTree(json);
			} catch (IOException e) {
				throw new RuntimeException("Could not deserialize json data: " + json, e);
			}
		}
		metadata = (Map<String, Object>) kryo.readClassAndObject(input);
	}
}
