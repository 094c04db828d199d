/*
 * Pairs a runtime WAEvent with the name and UUID of the stream it belongs to, copied from the
 * stream's MetaInfo entry, and serializes the three with Kryo as well as Java serialization.
 */
package com.alrivo.proc.events;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.io.Serializable;

public class ShowStreamEvent implements Serializable ,KryoSerializable{

	private static final long serialVersionUID = -4422795284888376503L;


	public String streamName;
	
	public UUID streamUUID;
	
	public com.alrivo.runtime.containers.WAEvent event;

	public ShowStreamEvent(){
		
	}
	
	/**
	 * Takes the name from the stream info's uri and the UUID from its uuid field.
	 */
	public ShowStreamEvent(MetaInfo.Stream streamInfo,com.alrivo.runtime.containers.WAEvent event){
		this.streamName = streamInfo.uri;
		this.streamUUID = streamInfo.uuid;
		this.event = event;		
	}
	/**
	 * @return the streamName
	 */
	public String getStreamName() {
		return streamName;
	}


	/**
	 * @param streamName the streamName to set
	 */
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}


	/**
	 * @return the streamUUID
	 */
	public UUID getStreamUUID() {
		return streamUUID;
	}


	/**
	 * @param streamUUID the streamUUID to set
	 */
	public void setStreamUUID(UUID streamUUID) {
		this.streamUUID = streamUUID;
	}


	/**
	 * @return the event
	 */
	public com.alrivo.runtime.containers.WAEvent getEvent() {
		return event;
	}


	/**
	 * @param event the event to set
	 */
	public void setEvent(com.alrivo.runtime.containers.WAEvent event) {
		this.event = event;
	}


	/**
	 * Writes the name, then a flag byte and the UUID, then a flag byte and the event; here 0 means
	 * a value follows and 1 means null, the opposite of the convention in ParquetEvent.
	 */
	@Override
	public void write(Kryo kryo, Output output) {
		// Kryo's writeString also encodes a null name, which readString returns as null.
		output.writeString(streamName);
		if(streamUUID != null){
			output.writeByte((byte)0);
			kryo.writeClassAndObject(output, streamUUID);
		}else{
			output.writeByte((byte)1);
		}
		if(event != null){
			output.writeByte((byte)0);
			kryo.writeClassAndObject(output, event);
		}else{
			output.writeByte((byte)1);
		}

	}

	@Override
	public void read(Kryo kryo, Input input) {
		this.streamName = input.readString();
		byte b = input.readByte();
		// Unlike ParquetEvent.read, an absent value explicitly resets the field to null.
		if(b == (byte)0){
			streamUUID = (UUID) kryo.readClassAndObject(input);
		}else{
			streamUUID = null;
		}
		
		b = input.readByte();
		if(b == (byte)0){
			event = (com.alrivo.runtime.containers.WAEvent) kryo.readClassAndObject(input);
		}else{
			this.event = null;
		}
		
	}



}
