package com.alrivo.runtime.monitor;

import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The readings one entity reports in one monitoring round. Every reading gets the server, the
 * entity and the round's timestamp; a type holds one value per round, so a later add of the same
 * type replaces the earlier value. Rates are measured over the time since the previous round.
 */
public class MonitorEventsCollection {

	private final long timeStamp;
	private final Long prevTimeStamp;
	private final UUID serverID;
	private final UUID entityID;
	private final Map<MonitorEvent.Type<?>, MonitorEvent<?>> events = new LinkedHashMap<>();

	/**
	 * @param prevTimeStamp time of the entity's previous round, or null when this is its first
	 */
	public MonitorEventsCollection(long timeStamp, Long prevTimeStamp, UUID serverID, UUID entityID) {
		this.timeStamp = timeStamp;
		this.prevTimeStamp = prevTimeStamp;
		this.serverID = serverID;
		this.entityID = entityID;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Adds a reading of the given type. A null value is no reading and is not added.
	 */
	public <T> void add(MonitorEvent.Type<T> type, T value) {
		if (value == null) {
			return;
		}
		// The same type again replaces the value but keeps the type's first position in the order.
		events.put(type, MonitorEvent.from(serverID, entityID, type, value, timeStamp));
	}

	/**
	 * The change from previous to current per second of the time since the previous round; 0 when
	 * there was no previous round or no time has passed since it.
	 */
	public Float getRate(Long current, Long previous) {
		if (prevTimeStamp == null || timeStamp <= prevTimeStamp) {
			return 0f;
		}
		// Both must be non-null; unboxing a null throws. With rounds 5000 ms apart, current 1200
		// and previous 200 give 1000 * 1000 / 5000 = 200 per second.
		long delta = current - previous;
		return delta * 1000f / (timeStamp - prevTimeStamp);
	}

	/**
	 * The readings in the order their types were first added.
	 */
	public Collection<MonitorEvent<?>> getEvents() {
		// A copy; changing it does not change this collection.
		return new ArrayList<>(events.values());
	}
}
