/*
 * Carries an alert's message text as a SimpleEvent. Kryo writes the message after the base fields,
 * and read reads it back in the same order.
 */
package com.alrivo.proc.events;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.alrivo.anno.EventType;
import com.alrivo.event.SimpleEvent;

/**
 * An alert raised in the cluster, carried as its message text.
 */
@EventType(schema = "Internal", classification = "All", uri = "com.alrivo.proc.events:AlertEvent:1.0")
public class AlertEvent extends SimpleEvent {

	private static final long serialVersionUID = -2318906571104352471L;

	public String message;

	public AlertEvent() {
	}

	@Override
	public void write(Kryo kryo, Output output) {
		super.write(kryo, output);
		// This must stay in the same position as the readString in read. A null message comes back
		// as null.
		output.writeString(message);
	}

	@Override
	public void read(Kryo kryo, Input input) {
		super.read(kryo, input);
		this.message = input.readString();
	}

	@Override
	public Object[] getPayload() {
		// The payload is a single slot holding the message.
		return new Object[] { message };
	}
}
