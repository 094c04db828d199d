/*
 * A test event that carries four values beyond the base state: a string key, a Joda DateTime, an
 * int and a double. The payload array, setPayload and the Kryo stream all use the same order: key,
 * ts, int, double.
 */
package com.alrivo.proc.events;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.alrivo.event.SimpleEvent;

import org.joda.time.DateTime;

/**
 * An event used in testing of clusters
 *
 */
public class ClusterTestEvent extends SimpleEvent {
	
	private static final long serialVersionUID = -4518801128514134357L;
	
	//properties added for testing purposes
	public String keyValue;
	public DateTime ts;
	public int intValue;
	public double doubleValue;

	public ClusterTestEvent() {}
	
	/**
	 * @param timestamp Time at which the event was created
	 */
	public ClusterTestEvent(long timestamp) {
		super(timestamp);
	}

	public String getKeyValue() {
		return keyValue;
	}

	public void setKeyValue(String keyValue) {
		this.keyValue = keyValue;
	}

	public DateTime getTs() {
		return ts;
	}

	public void setTs(DateTime ts) {
		this.ts = ts;
	}
	
	public int getIntValue() {
		return intValue;
	}

	public void setIntValue(int intValue) {
		this.intValue = intValue;
	}

	public double getDoubleValue() {
		return doubleValue;
	}

	public void setDoubleValue(double doubleValue) {
		this.doubleValue = doubleValue;
	}

	@Override
	public void setPayload(Object[] data) {
		// A null array is ignored. Otherwise at least four elements are expected, and a null in
		// slot 2 or 3 leaves that primitive at its previous value, 0 by default.
		if (data != null) {
			keyValue = (String) data[0];
			ts = (DateTime) data[1];
			if(data[2]!=null)	{
			intValue = (Integer) data[2];
			}
			if(data[3]!=null) {
				doubleValue = (Double) data[3];
			}
		}
	}

	@Override
	public Object[] getPayload() {
		// The int and double are boxed to Integer and Double, which are the types setPayload casts
		// back from.
		return new Object[] { keyValue, ts,  intValue, doubleValue};
	}

	@Override
	public void write(Kryo kryo, Output output) {
		super.write(kryo, output);
		// The string is written directly and ts with its class tag, so a null in either survives
		// the round trip. read must consume the four values in this exact order.
		output.writeString(keyValue);
		kryo.writeClassAndObject(output, ts);
		output.writeInt(intValue);
		output.writeDouble(doubleValue);
	}
	
	@Override
	public void read(Kryo kryo, Input input) {
		super.read(kryo, input);
		keyValue = input.readString();
		ts = (DateTime) kryo.readClassAndObject(input);
		intValue = input.readInt();
		doubleValue = input.readDouble();
	}

}
