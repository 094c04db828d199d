/*
 * Keeps the latest activity figures for one source (its name, last event time and event rate) for
 * reading through a monitoring bean interface; update replaces all three fields with a newer
 * report.
 */
package com.alrivo.health;

import com.alrivo.runtime.monitor.SourceHealthMXBean;

public class SourceHealth implements ComponentHealth, SourceHealthMXBean
{

	public long lastEventTime;
	public float eventRate;
	public String fqSourceName;
	
	
	/**
	 * Leaves lastEventTime at 0 and eventRate at 0.0 until update supplies values.
	 */
	public SourceHealth(String fqSourceName) {
		this.fqSourceName = fqSourceName;
	}
	
	
	public SourceHealth(String fqSourceName, long lastEventTime, float eventRate) {

	
		this.fqSourceName = fqSourceName;
		this.lastEventTime = lastEventTime;
		this.eventRate = eventRate;
		
	}
	
	public void update(String fqSourceName, long lastEventTime, float eventRate) {		
		this.fqSourceName = fqSourceName;
		this.lastEventTime = lastEventTime;
		this.eventRate = eventRate;
	}
	
	public long getLastEventTime() {
		return lastEventTime;
	}

	
	public float getEventRate() {
		return eventRate;
	}

	
	public String getFqSourceName() {
		return fqSourceName;
	}
	
}
