/*
 * A serializable record of one application exception, with public fields that the constructors or
 * callers fill in. The full constructor stores the entity type as its enum name and boxes the
 * epoch number. The shorter constructor sets only the app id, exception type and action, so every
 * other field stays null, including epochNumber. toString renders every field in one line.
 */
package com.alrivo.runtime;

import com.alrivo.event.Event;
import com.alrivo.exceptionhandling.ExceptionType;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One exception met by a component of an application: what it was, where and when it happened,
 * and what the application is to do about it. Components publish it to the application's
 * exception store; the app manager also receives it from the nodes to decide the app's status.
 */
public class ExceptionEvent implements Serializable {

	private static final long serialVersionUID = -4930168230517216084L;

	public ExceptionType exceptionType;
	public ActionType action;
	public String appName;
	public UUID appid;
	public String entityName;
	public String entityType;
	public String className;
	public String message;
	public Long epochNumber;
	public String relatedActivity;
	public Event[] relatedObjects;
	public String relatedEntity;
	public String exceptionCode;

	public ExceptionEvent() {
	}

	public ExceptionEvent(UUID appid, ExceptionType exceptionType, ActionType action) {
		this.appid = appid;
		this.exceptionType = exceptionType;
		this.action = action;
	}

	public ExceptionEvent(ExceptionType exceptionType, ActionType action, String appName, UUID appid,
			String entityName, EntityType entityType, String className, String message, long epochNumber,
			String relatedActivity, Event[] relatedObjects, String relatedEntity, String exceptionCode) {
		this.exceptionType = exceptionType;
		this.action = action;
		this.appName = appName;
		this.appid = appid;
		this.entityName = entityName;
		// A null entity type is kept as null rather than calling name() on it, so callers may omit
		// the entity.
		this.entityType = entityType == null ? null : entityType.name();
		this.className = className;
		this.message = message;
		// The primitive argument is boxed here, so this constructor always leaves epochNumber
		// non-null, while the other two leave it null and getEpochNumber then returns null.
		this.epochNumber = epochNumber;
		this.relatedActivity = relatedActivity;
		this.relatedObjects = relatedObjects;
		this.relatedEntity = relatedEntity;
		this.exceptionCode = exceptionCode;
	}

	public void setAction(ActionType action) {
		this.action = action;
	}

	public void setAppid(UUID appid) {
		this.appid = appid;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Long getEpochNumber() {
		return epochNumber;
	}

	@Override
	public String toString() {
		// Arrays.toString prints "null" for a null relatedObjects array, so partly filled events
		// still print without throwing.
		return "ExceptionEvent{type=" + exceptionType + ", action=" + action + ", app=" + appName + " (" + appid
				+ "), entity=" + entityType + " " + entityName + ", class=" + className + ", message=" + message
				+ ", epoch=" + epochNumber + ", activity=" + relatedActivity + ", relatedObjects="
				+ Arrays.toString(relatedObjects) + ", relatedEntity=" + relatedEntity + ", code=" + exceptionCode
				+ "}";
	}
}
