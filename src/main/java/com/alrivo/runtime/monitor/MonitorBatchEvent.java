package com.alrivo.runtime.monitor;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.alrivo.event.SimpleEvent;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.List;

/**
 * The monitor events a server reports at one time, carried as one event. timeStamp is the time of
 * the batch; every event in it is read as taken then.
 */
public class MonitorBatchEvent extends SimpleEvent {

	private static final long serialVersionUID = -6016337442129718372L;

	public List<MonitorEvent> events;

	/**
	 * events stays null until setPayload or read fills it.
	 */
	public MonitorBatchEvent() {
	}

	public MonitorBatchEvent(long timeStamp, List<MonitorEvent> events) {
		super(timeStamp);
		this.events = events;
	}

	@Override
	public Object[] getPayload() {
		return new Object[] { events };
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setPayload(Object[] payload) {
		this.events = (List<MonitorEvent>) payload[0];
	}

	/**
	 * Each event is written as server, entity, type name, value and time, so that a read gives back
	 * the same type constants.
	 */
	@Override
	public void write(Kryo kryo, Output output) {
		super.write(kryo, output);
		// A null list is written as size -1, so read gives back null rather than an empty list.
		output.writeInt(events == null ? -1 : events.size());
		if (events != null) {
			for (MonitorEvent<?> event : events) {
				kryo.writeObjectOrNull(output, event.getServerID(), UUID.class);
				kryo.writeObjectOrNull(output, event.getEntityID(), UUID.class);
				output.writeString(event.getType().name());
				kryo.writeClassAndObject(output, event.getValue());
				output.writeLong(event.getTimeStamp());
			}
		}
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void read(Kryo kryo, Input input) {
		super.read(kryo, input);
		int size = input.readInt();
		List<MonitorEvent> read = null;
		if (size >= 0) {
			read = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				UUID serverID = kryo.readObjectOrNull(input, UUID.class);
				UUID entityID = kryo.readObjectOrNull(input, UUID.class);
				// Type.valueOf returns null for a name no type has, so such an event is read back
				// with a null type.
				MonitorEvent.Type type = MonitorEvent.Type.valueOf(input.readString());
				Object value = kryo.readClassAndObject(input);
				// The timestamp is read last, after the value, in the same order write puts them.
				read.add(MonitorEvent.from(serverID, entityID, type, value, input.readLong()));
			}
		}
		events = read;
	}
}
