package com.alrivo.proc.events.commands;

import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.containers.Batch;
import com.alrivo.runtime.containers.IBatch;
import com.alrivo.runtime.containers.TaskEvent;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.uuid.UUID;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A command that travels with the data through the components of a flow. It carries no events; each
 * component it reaches performs it, and a component with several inputs performs it once the command
 * has arrived on all of them.
 */
public abstract class TaldadexCommandEvent extends TaskEvent {
	private static final long serialVersionUID = 4205185924153617263L;

	/**
	 * The counts are static, so they are shared by every command object in this JVM; arrivals of
	 * one command on different inputs meet here by key.
	 */
	private static final Map<String, AtomicInteger> arrivals = new ConcurrentHashMap<String, AtomicInteger>();

	protected UUID appUuid;
	protected long commandTimestamp;

	protected TaldadexCommandEvent() {
	}

	public TaldadexCommandEvent(UUID appUuid, long commandTimestamp) {
		this.appUuid = appUuid;
		this.commandTimestamp = commandTimestamp;
	}

	/**
	 * Performs the command at a component.
	 *
	 * @return whether the component performed it (and passed it on where it does so)
	 */
	public abstract boolean performCommand(FlowComponent component) throws Exception;

	/**
	 * Performs the command at a stream, as it arrived on the given link.
	 */
	public abstract boolean performCommandForStream(FlowComponent component, int linkUuid) throws Exception;

	/**
	 * Counts an arrival of this command at the component known by id. While fewer arrivals than
	 * inDegree have been counted the component waits; the last arrival ends the wait and resets the
	 * count.
	 */
	protected boolean shouldWait(String id, int inDegree, FlowComponent component, TaldadexCommandEvent command) {
		// A component with at most one input never waits, and nothing is counted.
		if (inDegree <= 1) {
			return false;
		}
		String key = id + "@" + command.getClass().getName() + "@" + command.commandTimestamp;
		AtomicInteger count = arrivals.computeIfAbsent(key, k -> new AtomicInteger());
		// For example, with inDegree 3 the first two arrivals wait. The third gets false and
		// removes the key, so a later arrival under it counts from zero.
		if (count.incrementAndGet() < inDegree) {
			return true;
		}
		arrivals.remove(key);
		return false;
	}

	@Override
	public IBatch<WAEvent> batch() {
		// A command carries no events, so code that iterates the batch sees none.
		return Batch.emptyBatch();
	}

	@Override
	public void write(Kryo kryo, Output output) {
		super.write(kryo, output);
		// A null appUuid is written as a null string, and read restores it as null.
		output.writeString(appUuid == null ? null : appUuid.getUUIDString());
		output.writeLong(commandTimestamp);
	}

	@Override
	public void read(Kryo kryo, Input input) {
		super.read(kryo, input);
		String id = input.readString();
		appUuid = id == null ? null : new UUID(id);
		// This must mirror write's order: super, UUID string, timestamp.
		commandTimestamp = input.readLong();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + appUuid + ", " + commandTimestamp + ")";
	}
}
