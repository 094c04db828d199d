/*
 * Keeps the latest write figures for one store (its name, last write time and write figure) for a
 * monitoring bean interface; update overwrites all three fields together.
 */
package com.alrivo.health;

import com.alrivo.runtime.monitor.WAStoreHealthMXBean;

public class WAStoreHealth implements ComponentHealth, WAStoreHealthMXBean
{
	public long lastWriteTime;
	public long writeRate;
	public String fqWAStoreName;
	
	public WAStoreHealth(String fqWAStoreName) {
		this.fqWAStoreName = fqWAStoreName;
	}
	
	
	
	/**
	 * The third argument is copied into writeRate unchanged, with no division by time, so
	 * getWriteRate returns exactly that number.
	 */
	public WAStoreHealth(String fqWAStoreName, long lastWriteTime, long numberOfWrites) {

	
		this.fqWAStoreName = fqWAStoreName;
		this.lastWriteTime = lastWriteTime;
		this.writeRate = numberOfWrites;
		
	}
	
	public void update(String fqWAStoreName, long lastWriteTime, long numberOfWrites) {		
		this.fqWAStoreName = fqWAStoreName;
		this.lastWriteTime = lastWriteTime;
		this.writeRate = numberOfWrites;
	}
	
	public long getLastWriteTime() {
		return lastWriteTime;
	}

	public long getWriteRate() {
		return writeRate;
	}

	
	public String getFqWAStoreName() {
		return fqWAStoreName;
	}
	
}
