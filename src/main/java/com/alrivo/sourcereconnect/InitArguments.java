/*
 * Holds the values a source was initialised with, so that ReconnectHandler can pass the same
 * properties, identifiers, flow and send-positions flag back into source.init on each restart,
 * together with a newly computed restart position.
 */
package com.alrivo.sourcereconnect;

import com.alrivo.recovery.SourcePosition;
import com.alrivo.runtime.components.Flow;
import com.alrivo.uuid.UUID;

import java.util.Map;

public class InitArguments 
{
	/**
	 * These fields are package-private; ReconnectHandler reads them directly rather than through
	 * the getters.
	 */
	Map<String, Object> properties ;
	Map<String, Object> properties2;
	UUID sourceUUID ;
	String distributionID;
	/**
	 * ReconnectHandler does not pass this position to init; it derives a new one from the
	 * checkpoint on every restart.
	 */
	SourcePosition restartPosition;
	boolean sendPositions;
	Flow flow;
	
	private InitArguments() {}
	
	public InitArguments(Map<String, Object> properties, Map<String, Object> properties2,
			UUID sourceUUID, String distributionID, SourcePosition restartPosition, boolean sendPositions
			,Flow flow) 
	{
		this();
		this.properties = properties;		
		this.properties2 = properties2;
		this.sourceUUID = sourceUUID;
		this.distributionID = distributionID;
		this.restartPosition = restartPosition;
		this.sendPositions = sendPositions;
		this.flow = flow;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}	

	public Map<String, Object> getProperties2() {
		return properties2;
	}

	public UUID getSourceUUID() {
		return sourceUUID;
	}

	public String getDistributionID() {
		return distributionID;
	}

	public SourcePosition getRestartPosition() {
		return restartPosition;
	}

	public boolean isSendPositions() {
		return sendPositions;
	}

	public Flow getFlow() {
		return flow;
	}


}
