package com.alrivo.appmanager.healthsystem;

import com.alrivo.uuid.UUID;

/**
 * Symptom detected for a node or an application.
 */
public class Symptom {
	/**
	 * Unique ID for the node
	 */
	private UUID nodeId;

	/**
	 * Unique ID for application
	 */
	private UUID appId;

	/**
	 * Symptom type for the symptom
	 */
	private SymptomType symptomType;

	/**
	 * Details of the symptom
	 */
	private Object details;
	
	/**
	 * Creates a symptom object for the node
	 */
	public Symptom(UUID nodeId, SymptomType symptomType, Object details) {
		// appId stays null for node-level symptoms.
		this.nodeId = nodeId;
		this.symptomType = symptomType;
		this.details = details;
	}

	/**
	 * Used for symptoms tied to one application on a node.
	 */
	public Symptom(UUID nodeId, UUID appId, SymptomType symptomType, Object details) {
		this.nodeId = nodeId;
		this.appId = appId;
		this.symptomType = symptomType;
		this.details = details;
	}
	
	public UUID getNodeId() {
		return nodeId;
	}

	public UUID getAppId() {
		return appId;
	}

	public SymptomType getSymptomType() {
		return symptomType;
	}

	public Object getDetails() {
		return details;
	}

	/**
	 * Symptom Types
	 */
	public enum SymptomType {
		NODE_ADDED,
		NODE_HIGH_CPU_USAGE,
		NODE_HIGH_MEMORY_USAGE,
		APP_LOAD_BALANCE_REDEPLOY_FINISHED,
		APP_LOAD_BALANCE_ERROR,
		REBALANCE_SCHEDULE_REACHED
	}

	@Override
	public String toString() {
		// appId is left out of this text, so app symptoms print like node symptoms.
		return "Node UUID: " + nodeId + ", SymptomType: " + symptomType + ", details: " + details;
	}
	
}
