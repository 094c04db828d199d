/*
 * Carries an OPC UA data change: the value, flags for whether it is null, the data type node id,
 * source and server times with their picosecond parts, the status code value and flags, and a
 * metadata map. Every field is an object type, so any of them can be null. Kryo writes each field
 * with its class tag and read casts them back in the same order. The payload array is empty and
 * setPayload does nothing, so these fields are reachable only directly or through Kryo.
 */
package com.alrivo.proc.events;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.alrivo.anno.EventType;
import com.alrivo.event.SimpleEvent;

import java.util.Map;

@EventType(schema = "Internal", classification = "All", uri = "com.alrivo.proc.events:OPCUADataChangeEvent:1.0")
public class OPCUADataChangeEvent extends SimpleEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Untyped; Kryo records its runtime class, so the reader gets back the same type the writer
	 * stored.
	 */
	public Object dataValue;
	public Boolean dataIsNull;
	public Boolean dataIsNotNull;
	public String dataTypeNodeId;
	public Long sourceTime;
	public Long sourcePicoSeconds;
	public Long serverTime;
	public Long serverPicoSeconds;
	public Long statusCodeValue;
	public Boolean statusCodeIsGood;
	public Boolean statusCodeIsBad;
	public Boolean statusCodeIsUncertain;
	public Boolean statusCodehasOverflowSet;
	public Map<String, Object> metadata;
	
	public OPCUADataChangeEvent() {
		super();
	}

	@Override
	public void setPayload(Object[] data) {

	}

	@Override
	public Object[] getPayload() {
		// No field is exposed through the payload.
		return new Object[] {};
	}

	@Override
	public void write(Kryo kryo, Output output) {
		super.write(kryo, output);
		// writeClassAndObject writes a class tag before each value, or a null marker, which lets
		// the boxed fields stay null through a round trip.
		kryo.writeClassAndObject(output, dataValue);
		kryo.writeClassAndObject(output, dataIsNull);
		kryo.writeClassAndObject(output, dataIsNotNull);
		kryo.writeClassAndObject(output, dataTypeNodeId);
		kryo.writeClassAndObject(output, sourceTime);
		kryo.writeClassAndObject(output, sourcePicoSeconds);
		kryo.writeClassAndObject(output, serverTime);
		kryo.writeClassAndObject(output, serverPicoSeconds);
		kryo.writeClassAndObject(output, statusCodeValue);
		kryo.writeClassAndObject(output, statusCodeIsGood);
		kryo.writeClassAndObject(output, statusCodeIsBad);
		kryo.writeClassAndObject(output, statusCodeIsUncertain);
		kryo.writeClassAndObject(output, statusCodehasOverflowSet);
		kryo.writeClassAndObject(output, metadata);
	}

	@Override
	public void read(Kryo kryo, Input input) {
		super.read(kryo, input);
		// The casts must match the order used in write. Reordering either list shifts values into
		// the wrong fields and makes these casts throw ClassCastException.
		dataValue = kryo.readClassAndObject(input);
		dataIsNull = (Boolean) kryo.readClassAndObject(input);
		dataIsNotNull = (Boolean) kryo.readClassAndObject(input);
		dataTypeNodeId = (String) kryo.readClassAndObject(input);
		sourceTime = (Long) kryo.readClassAndObject(input);
		sourcePicoSeconds = (Long) kryo.readClassAndObject(input);
		serverTime = (Long) kryo.readClassAndObject(input);
		serverPicoSeconds = (Long) kryo.readClassAndObject(input);
		statusCodeValue = (Long) kryo.readClassAndObject(input);
		statusCodeIsGood = (Boolean) kryo.readClassAndObject(input);
		statusCodeIsBad = (Boolean) kryo.readClassAndObject(input);
		statusCodeIsUncertain = (Boolean) kryo.readClassAndObject(input);
		statusCodehasOverflowSet = (Boolean) kryo.readClassAndObject(input);
		metadata = (Map<String, Object>) kryo.readClassAndObject(input);
	}
}
