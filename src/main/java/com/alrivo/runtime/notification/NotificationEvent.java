package com.alrivo.runtime.notification;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.alrivo.event.SimpleEvent;
import com.alrivo.uuid.UUID;

/**
 * A message for the users of the platform, published on the notification stream: its category
 * (the part of the platform that raised it), the object it concerns, a title, the message text, its
 * level and the action it offers, "none" when it offers none. Its time is the time it was made.
 */
public class NotificationEvent extends SimpleEvent {

	private static final long serialVersionUID = 4790531874006455312L;

	public enum MessageType {
		info, warning, error
	}

	public String category;
	public UUID componentUUID;
	public String title;
	public String message;
	public MessageType messageType;
	public String action;

	/**
	 * Leaves every field null; read or setPayload fill them in.
	 */
	public NotificationEvent() {
	}

	public NotificationEvent(String category, UUID componentUUID, String title, String message,
			MessageType messageType) {
		this(category, componentUUID, title, message, messageType, "none");
	}

	public NotificationEvent(String category, UUID componentUUID, String title, String message,
			MessageType messageType, String action) {
		// The event time is the moment this object is built.
		super(System.currentTimeMillis());
		this.category = category;
		this.componentUUID = componentUUID;
		this.title = title;
		this.message = message;
		this.messageType = messageType;
		this.action = action;
	}

	@Override
	public Object[] getPayload() {
		// The order here is the contract with setPayload: category, component, title, message,
		// type, action.
		return new Object[] { category, componentUUID, title, message, messageType, action };
	}

	@Override
	public void setPayload(Object[] payload) {
		// Expects at least six entries in getPayload order. A shorter array or a wrong entry type
		// throws.
		category = (String) payload[0];
		componentUUID = (UUID) payload[1];
		title = (String) payload[2];
		message = (String) payload[3];
		messageType = (MessageType) payload[4];
		action = (String) payload[5];
	}

	@Override
	public void write(Kryo kryo, Output output) {
		// These fields follow the base fields in a fixed order that read must mirror exactly.
		super.write(kryo, output);
		output.writeString(category);
		kryo.writeObjectOrNull(output, componentUUID, UUID.class);
		output.writeString(title);
		output.writeString(message);
		// The type is written as its name so that a null type survives the round trip.
		output.writeString(messageType == null ? null : messageType.name());
		output.writeString(action);
	}

	@Override
	public void read(Kryo kryo, Input input) {
		super.read(kryo, input);
		category = input.readString();
		componentUUID = kryo.readObjectOrNull(input, UUID.class);
		title = input.readString();
		message = input.readString();
		String type = input.readString();
		// A name that is not a MessageType constant makes valueOf throw.
		messageType = type == null ? null : MessageType.valueOf(type);
		action = input.readString();
	}

	@Override
	public String toString() {
		return "NotificationEvent{" + messageType + " " + category + ": " + title + " - " + message + ", component="
				+ componentUUID + ", action=" + action + "}";
	}
}
