package com.alrivo.event;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.alrivo.uuid.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Event with a timestamp, the time it was born at its origin, an id and a payload array.
 * An event made with a timestamp gets a new time-based id; the no-argument constructor leaves the
 * id null and the times zero, to be filled by read or by the caller.
 */
public class SimpleEvent extends Event {

	private static final long serialVersionUID = 2465108476409434622L;

	private static final Logger logger = LogManager.getLogger(SimpleEvent.class);

	public long timeStamp;

	public long originTimeStamp;

	public Object[] payload;

	private UUID _wa_SimpleEvent_ID;

	public SimpleEvent() {
	}

	public SimpleEvent(long timeStamp) {
		this.timeStamp = timeStamp;
		this.originTimeStamp = timeStamp;
		this._wa_SimpleEvent_ID = new UUID(timeStamp);
	}

	public UUID get_wa_SimpleEvent_ID() {
		return _wa_SimpleEvent_ID;
	}

	@Override
	public Object[] getPayload() {
		return payload;
	}

	@Override
	public void setPayload(Object[] payload) {
		this.payload = payload;
	}

	public JSONObject getJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			// An event made by the no-argument constructor has no id, and its JSON then has no id
			// key.
			if (_wa_SimpleEvent_ID != null)
				obj.put("_wa_SimpleEvent_ID", _wa_SimpleEvent_ID.getUUIDString());
			obj.put("timeStamp", timeStamp);
			obj.put("originTimeStamp", originTimeStamp);
		} catch (JSONException e) {
			logger.debug(() -> e.getMessage());
		}
		return obj;
	}

	@Override
	public void write(Kryo kryo, Output output) {
		// The fields go out in the order read takes them back: the two times, the id (which may be
		// null), then the payload with its class. Any change here must be made in read as well.
		output.writeLong(timeStamp);
		output.writeLong(originTimeStamp);
		kryo.writeObjectOrNull(output, _wa_SimpleEvent_ID, UUID.class);
		kryo.writeClassAndObject(output, payload);
	}

	@Override
	public void read(Kryo kryo, Input input) {
		timeStamp = input.readLong();
		originTimeStamp = input.readLong();
		_wa_SimpleEvent_ID = kryo.readObjectOrNull(input, UUID.class);
		// The payload comes back through its class tag, so it must have been written as an
		// Object[] or as null.
		payload = (Object[]) kryo.readClassAndObject(input);
	}
}
