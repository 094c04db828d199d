package com.alrivo.event;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

/**
 * One row of a query's result: the values of the selected fields in the payload, in the order of
 * their names in fieldsInfo.
 */
public class QueryResultEvent extends SimpleEvent {

	private static final long serialVersionUID = -1738447652513062581L;

	private String[] fieldsInfo;

	/**
	 * This no-argument constructor lets deserialization create the event before read fills it in.
	 */
	public QueryResultEvent() {
	}

	public QueryResultEvent(long timeStamp, String[] fieldsInfo, Object[] dataPoints) {
		super(timeStamp);
		this.fieldsInfo = fieldsInfo;
		// The array is stored as given, not copied.
		this.payload = dataPoints;
	}

	/**
	 * The names of the selected fields.
	 */
	public String[] getFieldsInfo() {
		return fieldsInfo;
	}

	/**
	 * The values of the selected fields, the payload itself.
	 */
	public Object[] getDataPoints() {
		return payload;
	}

	@Override
	public void write(Kryo kryo, Output output) {
		super.write(kryo, output);
		// This is written after the superclass fields, so read must take them in the same order.
		// It may be null.
		kryo.writeObjectOrNull(output, fieldsInfo, String[].class);
	}

	@Override
	public void read(Kryo kryo, Input input) {
		super.read(kryo, input);
		fieldsInfo = kryo.readObjectOrNull(input, String[].class);
	}
}
