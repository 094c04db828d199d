/*
 * Records one status transition of a named component, with its type, previous and current status
 * and a timestamp, for reading through a monitoring bean. Each constructor and update turn a
 * status equal to CRASH, ignoring case, into whatever AppStateMapper.getMappedFinalState returns
 * for CRASH. The status getters apply the same mapping again, so a CRASH written straight into the
 * public fields is still mapped when it is read.
 */
package com.alrivo.health;

import com.alrivo.runtime.meta.MetaInfo.StatusInfo;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.runtime.monitor.StateChangeMXBean;
import com.alrivo.runtime.utils.AppStateMapper;

public class StateChange implements ComponentHealth,StateChangeMXBean
{

		
	public String type;
	public String previousStatus;
	public String currentStatus;
	public long timestamp;
	public String fqName;

	
	
	public StateChange(String fqName,String type, String previousStatus, String currentStatus, long timestamp)
	{
		this.fqName = fqName;
		this.type = type;
		// Both status arguments must be non-null, since equalsIgnoreCase is called on them;
		// "crash" or "CRASH" is replaced, and any other string is kept as given.
		String strCrash = Status.CRASH.name();
		if (previousStatus.equalsIgnoreCase(strCrash))
		this.previousStatus = AppStateMapper.getMappedFinalState(strCrash);
		else
			this.previousStatus = previousStatus;
		if (currentStatus.equalsIgnoreCase(strCrash))
		this.currentStatus = AppStateMapper.getMappedFinalState(strCrash);
		else
			this.currentStatus = currentStatus;
		this.timestamp = timestamp;

	
	}

	public StateChange(String fqName,String type, String previousStatus, String currentStatus, long timestamp,int autoResumeRetriesLeft)
	{
		this.fqName = fqName;
		this.type = type;
		String strCrash = Status.CRASH.name();
		if (previousStatus.equalsIgnoreCase(strCrash))
		this.previousStatus = AppStateMapper.getMappedFinalState(strCrash);
		else
			this.previousStatus = previousStatus;
		if (currentStatus.equalsIgnoreCase(strCrash))
		this.currentStatus = AppStateMapper.getMappedFinalState(strCrash);
		else
			this.currentStatus = currentStatus;
		this.timestamp = timestamp;

	
	}
	public StateChange(StatusInfo status) {
		
		// The name here is the UUID string of the status object's OID, and type stays null.
		this.fqName = status.getOID().getUUIDString();
		String strCrash = Status.CRASH.name();
		// The current status is stored unmapped; getCurrentStatus maps a CRASH value when it is
		// read.
		this.currentStatus = status.status.name();
		
		if (status.previousStatus.name().equalsIgnoreCase(strCrash))
		this.previousStatus = AppStateMapper.getMappedFinalState(strCrash);
		else
			this.previousStatus = status.previousStatus.name();
		// The timestamp records when this object was built, not a time taken from the StatusInfo.
		this.timestamp = System.currentTimeMillis();
	}

	public String getFqName() {
		
		return fqName;
	}
	
	
	public String getType() {
		
		return type;
	}

	
	/**
	 * Reading may rewrite the field itself, so after the first call the stored value is already
	 * mapped.
	 */
	public String getPreviousStatus() {
		if (previousStatus.equalsIgnoreCase(Status.CRASH.name()))
		previousStatus = AppStateMapper.getMappedFinalState(Status.CRASH.name());
		return previousStatus;
	}

	
	public String getCurrentStatus() {
		if (currentStatus.equalsIgnoreCase(Status.CRASH.name()))
			currentStatus = AppStateMapper.getMappedFinalState(Status.CRASH.name());
		return currentStatus;
	}

	
	public long getTimestamp() {
		
		return timestamp;
	}


	public void update(String fqName, String type,
			String previousStatus, String currentStatus, long timestamp) {

		
		this.fqName = fqName;
		this.type = type;
		
		String strCrash = Status.CRASH.name();
		if (previousStatus.equalsIgnoreCase(strCrash))
		this.previousStatus = AppStateMapper.getMappedFinalState(strCrash);
		else
			this.previousStatus = previousStatus;
		if (currentStatus.equalsIgnoreCase(strCrash))
		this.currentStatus = AppStateMapper.getMappedFinalState(strCrash);
		else
			this.currentStatus = currentStatus;

		this.timestamp = timestamp;
		
	}
	
}
