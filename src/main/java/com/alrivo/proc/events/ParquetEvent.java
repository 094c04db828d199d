/*
 * Carries an Avro GenericRecord as the event payload, with optional metadata and userdata maps and
 * a type UUID on top of SimpleEvent's state. Kryo write and read must mirror each other: after the
 * superclass part, the four fields follow in fixed order, each preceded by a presence byte.
 * makeCopy builds an independent event with a deep-copied record, and toString adds the fields to
 * the superclass JSON.
 */
package com.alrivo.proc.events;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.alrivo.anno.EventTypeData;
import com.alrivo.event.SimpleEvent;
import com.alrivo.uuid.UUID;

import java.util.HashMap;
import java.util.Map;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class ParquetEvent extends SimpleEvent{
	static Logger logger = LogManager.getLogger(AvroEvent.class);
	private static final long serialVersionUID = 5544519789903788150L;
	
	@EventTypeData
	public GenericRecord data;
	public Map<String, Object> metadata;
	public Map<String, Object> userdata;
	

	public ParquetEvent() {
	}
	public ParquetEvent(long time) {
		super(time);
	}
	
	/**
	 * Stays null unless set; it is serialized after the three payload fields and copied by
	 * reference in makeCopy.
	 */
	public UUID typeUUID = null;

	public GenericRecord getData() {
		return data;
	}

	public void setData(GenericRecord GR) {
		this.data = GR;
	}
	
	public void setPayload(Object[] obj) {
		data = (GenericRecord) obj[0];
	}

	/**
	 * Returns the record and the metadata map, while setPayload reads only the first element into
	 * data.
	 */
	public Object[] getPayload() {
		return new Object[] { data, metadata };
	}
	
	/**
	 * Presence byte 1 precedes a value written with its class and 0 stands for null; read consumes
	 * the bytes in this same order.
	 */
	public void write(Kryo kryo, Output output) {
		super.write(kryo, output);
		if (data == null) {
			output.writeByte((byte) 0);
		} else {
			output.writeByte((byte) 1);
			kryo.writeClassAndObject(output, data);
		}
		if (metadata == null) {
			output.writeByte((byte) 0);
		} else {
			output.writeByte((byte) 1);
			kryo.writeClassAndObject(output, metadata);
		}
		if (userdata == null) {
			output.writeByte((byte) 0);
		} else {
			output.writeByte((byte) 1);
			kryo.writeClassAndObject(output, userdata);
		}

		if (typeUUID == null) {
			output.writeByte((byte) 0);
		} else {
			output.writeByte((byte) 1);
			kryo.writeClassAndObject(output, typeUUID);
		}

	}

	@SuppressWarnings("unchecked")
	public void read(Kryo kryo, Input input) {
		super.read(kryo, input);
		// A zero flag leaves the field with whatever value it already held instead of clearing it.
		byte b = input.readByte();

		if (b != (byte) 0) {
			data = (GenericRecord) kryo.readClassAndObject(input);
		}
		b = input.readByte();
		if (b != (byte) 0) {
			metadata = (Map<String, Object>) kryo.readClassAndObject(input);
		}

		b = input.readByte();
		if (b != (byte) 0) {
			userdata = (Map<String, Object>) kryo.readClassAndObject(input);
		}
		b = input.readByte();
		if (b != (byte) 0) {
			typeUUID = (UUID) kryo.readClassAndObject(input);
		}
	}

	/**
	 * Locks on the event and creates the map on first use, so userdata stays null until a key is
	 * added.
	 */
	public void putUserdata(String key, Object value) {
		synchronized (this) {
			if (userdata == null) {
				userdata = new HashMap<>();
			}
			userdata.put(key, value);
		}
	}

    public void removeUserData(String key) {
		synchronized (this) {
			if (userdata != null) {
				userdata.remove(key);
			}
		}
	}
	
	/**
	 * A null event returns null. The record is deep-copied through Avro using its own schema,
	 * while the two maps become new HashMaps holding the same value objects, so only the maps
	 * themselves are independent.
	 */
	public static ParquetEvent makeCopy(ParquetEvent event) {
		if(event == null){
			return event;
		}
		ParquetEvent newEvent = new ParquetEvent(event.timeStamp);
		newEvent.typeUUID = event.typeUUID;
		if(event.data != null){
			newEvent.data = (GenericRecord) GenericData.get().deepCopy(event.getData().getSchema(), event.getData());
		}
		if(event.metadata != null) {
			newEvent.metadata = new HashMap<>();
			newEvent.metadata.putAll(event.metadata);
		}
		if(event.userdata != null) {
			newEvent.userdata = new HashMap<>();
			newEvent.userdata.putAll(event.userdata);
		}
		return newEvent;
	}
	
	public String toString(){
		// Any JSON failure is logged at debug level and the JSON built so far is still returned.
		JSONObject superJSON = super.getJSONObject();
		try {
			if(data != null) {
				superJSON.put("data", data.toString());
			} else {
				superJSON.put("data", "none");
			}
				
			if(metadata != null) {
				superJSON.put("meta", metadata.entrySet().toString());
			} else {
				superJSON.put("meta", "none");
			}
			
			if(userdata != null) {
				superJSON.put("userdata", userdata.entrySet().toString());
			} else {
				superJSON.put("userdata", "none");
			}			
		} catch (Exception e) {
			logger.debug(() -> e.getMessage());
		}
		return superJSON.toString();		
	}
}
