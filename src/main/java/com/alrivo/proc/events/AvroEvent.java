/*
 * Wraps an Avro GenericRecord together with two string-keyed maps, metadata and userdata, as an
 * event built on SimpleEvent. The Kryo write and read methods encode the three fields after the
 * base state, each as a presence byte followed by a class-tagged object, so the two methods must
 * keep the same order. Jackson serialization and toString render the record and the maps as plain
 * text. putUserdata and removeUserData lock on the instance while they create and change userdata,
 * and makeCopy builds a new event that shares the record but holds its own copies of the maps.
 */
package com.alrivo.proc.events;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializable;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.alrivo.anno.EventType;
import com.alrivo.anno.EventTypeData;
import com.alrivo.event.SimpleEvent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.generic.GenericRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@EventType(schema = "Internal", classification = "All", uri ="com.alrivo.proc.events:AvroEvent:1.0")
public class AvroEvent extends SimpleEvent implements JsonSerializable {
	
	static Logger logger = LogManager.getLogger(AvroEvent.class);
	
	private static final long serialVersionUID = 5544519789903788150L;
	
	@EventTypeData
	public GenericRecord data;
	/**
	 * getPayload returns this map in its second slot and Kryo serializes it, but setPayload never
	 * assigns it.
	 */
	public Map<String, Object> metadata; 
	
	
	/**
	 * Map of any user specific data that the event is generated with
	 */
	public Map<String, Object> userdata;

	
	public AvroEvent() {
		super();
	}

	public AvroEvent(long time) {
		super(time);
	}
	
	public GenericRecord getData() {
		return data;
	}

	public void setData(GenericRecord data) {
		this.data = data;
	}
	
	@Override
	public void setPayload(Object[] data) {
		// Only the first element is read, and it must be a GenericRecord or the cast throws
		// ClassCastException; metadata and userdata keep their current values.
		this.data = (GenericRecord)data[0];
	}

	@Override
	public Object[] getPayload() {
		// userdata is not part of the payload; a caller that needs it must read the field itself.
		return new Object[]{data, metadata};
	}

	@Override
	public void write(Kryo kryo, Output output) {
		super.write(kryo, output);
		// Each field is written as one byte, 0 for null or 1 for present, then the object with its
		// class tag. For example, a set record, null metadata and set userdata produce 1, record,
		// 0, 1, map.
		if (data == null)
			output.writeByte((byte)0);
		else {
			output.writeByte((byte)1);
			kryo.writeClassAndObject(output, data);
		}
		if (metadata == null)
			output.writeByte((byte)0);
		else {
			output.writeByte((byte)1);
			kryo.writeClassAndObject(output, metadata);
		}
		if (userdata == null) 
			output.writeByte((byte) 0);
		else {
			output.writeByte((byte) 1);
			kryo.writeClassAndObject(output, userdata);
		}
	}
	
	@Override
	public void read(Kryo kryo, Input input) {
		super.read(kryo, input);
		// Any nonzero byte counts as present. A field whose byte is 0 keeps whatever value it
		// already holds rather than being set to null.
		byte index = input.readByte();
		if (index != 0)
			this.data = (GenericRecord)kryo.readClassAndObject(input);
		index = input.readByte();
		if (index != 0)
			this.metadata = (Map)kryo.readClassAndObject(input);
		index = input.readByte();
		if (index != 0)
			this.userdata = (Map)kryo.readClassAndObject(input);
	}
	
	@Override
	public void serialize(JsonGenerator gen, SerializerProvider serializer) throws IOException {
		gen.writeStartObject();
		// The record goes out as its toString text, not as a nested JSON object, and metadata as
		// the entry set's text, such as "[k=v]"; userdata is left out.
		gen.writeObjectField("data", data.toString());
		gen.writeStringField("metadata", metadata.entrySet().toString());
		gen.writeEndObject();
	}
	
	public String toString() {
		// Starts from the JSON object the base class builds. The key here is "meta", not
		// "metadata" as in serialize. A JSONException is logged at debug level, and the object
		// built up to that point is still returned.
		JSONObject obj = super.getJSONObject();
		try {
			obj.put("data", data.toString());
			obj.put("meta", metadata.entrySet().toString());
			if (userdata != null)
				obj.put("userdata", userdata.entrySet().toString());
		} catch (JSONException e) {
			logger.debug(() -> e.getMessage());
		}
		return obj.toString();
	}

	@Override
	public void serializeWithType(JsonGenerator gen, SerializerProvider serializers, TypeSerializer typeSer)
			throws IOException {
		
	}
	
	
	/**
	 * Used to put any user specific metadata information into this event
	 * @param key the key value by which the info will be retrieved
	 * @param value 
	 */
	public void putUserdata(String key, Object value) {
		// Locking keeps two first callers from each creating a map and losing one of the entries.
		// Only this method and removeUserData take the lock.
		synchronized(this) {
			if(userdata==null) {
				userdata = new HashMap<String, Object>();
			}
			userdata.put(key, value);
		}
	}
	
	public static AvroEvent makeCopy(AvroEvent input) {
		// A null input gives back null.
		if(input==null)
			return input;
		
		// The copy takes the input's timestamp. It shares the same record instance, while each map
		// is a new HashMap holding the same entries, so adding or removing keys on the copy leaves
		// the original unchanged; the values inside the maps are still shared.
		AvroEvent copy = new AvroEvent(input.timeStamp);
		if(input.data!=null)
			copy.data = input.data;
		if(input.metadata!=null) {
			copy.metadata = new HashMap<String, Object>();
			copy.metadata.putAll(input.metadata);
		}
		if(input.userdata!=null) {
			copy.userdata = new HashMap<String, Object>();
			copy.userdata.putAll(input.userdata);
		}
		return copy;
	}
	
	/**
	 * Removes the user data stored at the alotted key.
	 * @param key
	 */
	public void removeUserData(String key) {
		synchronized(this) {
			if(userdata!=null) {
				// With no map there is nothing to remove, and no map is created.
				userdata.remove(key);
			}
		}
	}
}
