/*
 * Carries a twitter4j Status as its payload and serializes it with Kryo after the superclass
 * state.
 */
package com.alrivo.proc.events;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.alrivo.anno.EventType;
import com.alrivo.anno.EventTypeData;
import com.alrivo.event.SimpleEvent;

import twitter4j.Status;

@EventType(schema="Internal", classification="All", uri="com.alrivo.proc.events:TwitterStatusEvent:1.0")
public class TwitterStatusEvent extends SimpleEvent {


	private static final long serialVersionUID = -861041374336281417L;
	
	@EventTypeData
	public Status data;
	
	public TwitterStatusEvent() {
	}
	public TwitterStatusEvent(long time) {
		super(time);
	}
	/**
	 * @return the data
	 */
	public Status getData() {
		return data;
	}


	/**
	 * @param data the data to set
	 */
	public void setData(Status data) {
		this.data = data;
	}
	
	/**
	 * Casts the first element to Status, so any other type in that slot throws ClassCastException.
	 */
	public void setPayload(Object[] obj) {
		this.data = (Status) obj[0];
	}

	public Object[] getPayload() {
        return new Object[] { data };
    }
	

	@Override
	public void write(Kryo kryo, Output output) {
		super.write(kryo, output);
		// Written with its class and no separate presence flag, since writeClassAndObject also
		// encodes null; read must consume it in the same position.
		kryo.writeClassAndObject(output, data);
	}

	@Override
	public void read(Kryo kryo, Input input) {
		super.read(kryo, input);
		data = (Status) kryo.readClassAndObject(input);
	}

}
