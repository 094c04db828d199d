/*
 * Holds one DDL change as a mutable, serializable record: component name and type, source and
 * target object names, the action, a status, the source and target DDL text, an activity time in
 * milliseconds and an opaque position byte array. The constructor fixes a UUID key built from the
 * current time in milliseconds, while every other field starts as null or 0 until a caller fills
 * it through the setters.
 */
package com.taldadex.cddl.persistance;

import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Entry describing a DDL change handled by a CDDL component, persisted in the
 * meta data repository.
 */

public class DDLHistory implements Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Assigned only in the constructor and has no setter, so the key stays the same for the life
	 * of the object.
	 */
	private UUID uniqueKeyUUID;
	private String fullyQualifiedComponentName;
	private String componentType;
	private String sourceObjectName;
	private String targetObjectName;
	private String cddlAction;
	private String status;
	private String sourceDDLStatement;
	private String targetDDLStatement;
	/**
	 * Milliseconds as passed to the setter; the persistance manager fills it from
	 * System.currentTimeMillis().
	 */
	private long activityTimestamp;
	/**
	 * Serialized checkpoint bytes; the persistance manager stores Kryo output of a position here,
	 * or null when no position was given.
	 */
	private byte[] ddlPosition;
	public DDLHistory(){
		uniqueKeyUUID = new UUID(System.currentTimeMillis());
	}
	
	public UUID getUniqueKeyUUID() {
		return uniqueKeyUUID;
	}

	public String getFullyQualifiedComponentName() {
		return fullyQualifiedComponentName;
	}

	public String getComponentType() {
		return componentType;
	}

	public String getSourceObjectName() {
		return sourceObjectName;
	}

	public String getTargetObjectName() {
		return targetObjectName;
	}

	public String getCddlAction() {
		return cddlAction;
	}

	public String getStatus() {
		return status;
	}

	public String getSourceDDLStatement() {
		return sourceDDLStatement;
	}

	public String getTargetDDLStatement() {
		return targetDDLStatement;
	}

	public long getActivityTimestamp() {
		return activityTimestamp;
	}

	/**
	 * Hands back the held array itself, so changes a caller makes to it change this entry too.
	 */
	public byte[] getDDLPosition() {
		return ddlPosition;
	}

	public void setFullyQualifiedComponentName(String fullyQualifiedComponentName) {
		this.fullyQualifiedComponentName = fullyQualifiedComponentName;
	}

	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	public void setSourceObjectName(String sourceObjectName) {
		this.sourceObjectName = sourceObjectName;
	}

	public void setTargetObjectName(String targetObjectName) {
		this.targetObjectName = targetObjectName;
	}

	public void setCddlAction(String cddlAction) {
		this.cddlAction = cddlAction;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setSourceDDLStatement(String sourceDDLStatement) {
		this.sourceDDLStatement = sourceDDLStatement;
	}

	public void setTargetDDLStatement(String targetDDLStatement) {
		this.targetDDLStatement = targetDDLStatement;
	}
	
	public void setActivityTimestamp(long activityTimestamp){
		this.activityTimestamp = activityTimestamp;
	}	
	
	/**
	 * Keeps the caller's array reference as given; later changes to that array show up in this
	 * entry.
	 */
	public void setDDLPosition(byte[] checkpointdata){
		this.ddlPosition = checkpointdata;
	}

	@Override
	public String toString() {
		// Null fields are left out, but activityTimestamp is always printed and followed by ", ".
		// For example, with only componentType "X" and timestamp 5 set, the result is "DDLHistory
		// [componentType=X, activityTimestamp=5, ]". The object names are labelled sourceTableName
		// and targetTableName, and the position is labelled checkpointdata.
		return "DDLHistory [" + (fullyQualifiedComponentName != null ? "fullyQualifiedComponentName=" + fullyQualifiedComponentName + ", " : "") + (componentType != null ? "componentType=" + componentType + ", " : "") + (sourceObjectName != null ? "sourceTableName=" + sourceObjectName + ", " : "")
				+ (targetObjectName != null ? "targetTableName=" + targetObjectName + ", " : "") + (cddlAction != null ? "cddlAction=" + cddlAction + ", " : "") + (status != null ? "status=" + status + ", " : "")
				+ (sourceDDLStatement != null ? "sourceDDLStatement=" + sourceDDLStatement + ", " : "") + (targetDDLStatement != null ? "targetDDLStatement=" + targetDDLStatement + ", " : "") + "activityTimestamp=" + activityTimestamp
				+ ", " + (ddlPosition != null ? "checkpointdata=" + Arrays.toString(ddlPosition) : "") + "]";
	}
}
