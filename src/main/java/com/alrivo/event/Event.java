package com.alrivo.event;

import com.esotericsoftware.kryo.KryoSerializable;

import java.io.Serializable;

/**
 * Base of every data event. An event travels between nodes through its own Kryo write and read,
 * and exposes its values as a payload array.
 */
public abstract class Event implements Serializable, KryoSerializable {

	private static final long serialVersionUID = -3617412457165330131L;

	/**
	 * The values in a fixed order. Each subclass decides the layout and writes it in its own Kryo
	 * write.
	 */
	public abstract Object[] getPayload();

	public abstract void setPayload(Object[] payload);
}
