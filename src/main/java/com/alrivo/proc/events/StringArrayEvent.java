/*
 * Carries an array of strings as its payload, registered as an internal event type, and serializes
 * it element by element with Kryo after the superclass state.
 */
package com.alrivo.proc.events;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.alrivo.anno.EventType;
import com.alrivo.anno.EventTypeData;
import com.alrivo.event.SimpleEvent;

import flexjson.JSON;

@EventType(schema="Internal", classification="All", uri="com.alrivo.proc.events:StringArrayEvent:1.0")
public class StringArrayEvent extends SimpleEvent {


	private static final long serialVersionUID = -861041374336281417L;
	
	@EventTypeData
	public String[] data;
	
	public StringArrayEvent() {
	}
	public StringArrayEvent(long time) {
		super(time);
	}
	/**
	 * @return the data
	 */
	public String[] getData() {
		return data;
	}


	/**
	 * @param data : String Array to set
	 */
	public void setData(String[] data) {
		// Stores a copy, so later changes to the caller's array do not reach the event; setPayload
		// below keeps the given array itself.
		this.data = data.clone();
	}
	public void setPayload(Object[] obj) {
		this.data = (String[]) obj[0];
	}

	/**
	 * Excluded from both Jackson and flexjson output.
	 */
	@JsonIgnore
	@JSON(include=false)
	public Object[] getPayload() {
        return new Object[] { data };
    }

	@Override
	public void write(Kryo kryo, Output output) {
		super.write(kryo, output);
		// Layout is a presence boolean, then the length and each element in order; read rebuilds a
		// new array of that length.
		output.writeBoolean(data != null);
		if(data != null) {
			output.writeInt(data.length);
			for (String elem : data) {
				output.writeString(elem);
			}			
		}
	}

	@Override
	public void read(Kryo kryo, Input input) {
		super.read(kryo, input);
		boolean hasData = input.readBoolean();
		if(hasData) {
			int len = input.readInt();
			this.data = new String[len];
			for (int i=0; i< len; i++) {
				data[i] = input.readString();
			}
		}
	}
	
	
}
