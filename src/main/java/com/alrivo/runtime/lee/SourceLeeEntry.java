package com.alrivo.runtime.lee;

import com.alrivo.uuid.UUID;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.Serializable;

/**
 * The source and source time that an event was tagged with, carried downstream so that a target
 * can measure the lag from that source.
 */
public class SourceLeeEntry implements Serializable, KryoSerializable {

	private static final long serialVersionUID = 3306409374419431874L;
	private UUID source;
	private long timeStamp;

	/**
	 * This constructor is for read. It leaves a null source and time 0.
	 */
	public SourceLeeEntry() {
	}

	public SourceLeeEntry(UUID src, long ts) {
		source = src;
		timeStamp = ts;
	}

	public UUID getSource() {
		return source;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	@Override
	public void write(Kryo kryo, Output output) {
		// The source may be null and round-trips as null. The time always takes a fixed 8 bytes.
		// read must keep this order.
		kryo.writeObjectOrNull(output, source, UUID.class);
		output.writeLong(timeStamp);
	}

	@Override
	public void read(Kryo kryo, Input input) {
		source = kryo.readObjectOrNull(input, UUID.class);
		timeStamp = input.readLong();
	}

	public String toString() {
		return "{ sourceUuid: " + source + ", timeStamp: " + timeStamp + " }";
	}
}
