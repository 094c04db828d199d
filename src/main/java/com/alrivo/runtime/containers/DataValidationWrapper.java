/*
 * Holds one component's tally for a data-validation interval: its metadata id, an event count, the
 * first and last events, and the start and end times, all set by the constructor and read back
 * through getters. The count is kept in an AtomicInteger, and getEventCount hands out that same
 * object, so a holder can change the count in place while the other fields stay fixed.
 */
package com.alrivo.runtime.containers;

import com.alrivo.event.Event;
import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What one component counted between two data validations: how many events, the first and the
 * last of them, and when the count started and ended.
 */
public class DataValidationWrapper implements Serializable {
	private static final long serialVersionUID = -1484062311975042712L;

	private UUID metaID;
	private AtomicInteger eventCount;
	private Event firstEvent;
	private Event lastEvent;
	private long startTime;
	private long endTime;

	/**
	 * Nothing in this class calls it; it leaves every field null or zero.
	 */
	@SuppressWarnings("unused")
	private DataValidationWrapper() {
	}

	public DataValidationWrapper(UUID metaID, int eventCount, Event firstEvent, Event lastEvent, long startTime,
			long endTime) {
		this.metaID = metaID;
		// The int is wrapped in a new AtomicInteger.
		this.eventCount = new AtomicInteger(eventCount);
		this.firstEvent = firstEvent;
		this.lastEvent = lastEvent;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public UUID getMetaID() {
		return metaID;
	}

	public AtomicInteger getEventCount() {
		return eventCount;
	}

	public Event getFirstEvent() {
		return firstEvent;
	}

	public Event getLastEvent() {
		return lastEvent;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	@Override
	public String toString() {
		// Prints the count's current value, through AtomicInteger's toString.
		return "DataValidationWrapper{" + metaID + ": " + eventCount + " events from " + startTime + " to " + endTime
				+ "}";
	}
}
