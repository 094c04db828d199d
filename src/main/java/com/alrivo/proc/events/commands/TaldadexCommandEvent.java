package com.alrivo.proc.events.commands;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.containers.Batch;
import com.alrivo.runtime.containers.IBatch;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A marker that travels through an application's flow in line with the data. Each component it
 * reaches performs the command, and a component with several inputs acts only once the marker has
 * arrived on all of them. It carries no data events.
 */
public abstract class TaldadexCommandEvent implements ITaskEvent, KryoSerializable, Serializable {

	private static final long serialVersionUID = -2170786419235478961L;

	private static final Logger logger = LogManager.getLogger(TaldadexCommandEvent.class);

	/**
	 * Arrivals counted so far per component (or stream link), command class and command time.
	 */
	private static final ConcurrentMap<String, Integer> arrivals = new ConcurrentHashMap<>();

	protected UUID appUuid;

	protected long commandTimestamp;

	public TaldadexCommandEvent() {
	}

	public TaldadexCommandEvent(UUID appUuid, long commandTimestamp) {
		this.appUuid = appUuid;
		this.commandTimestamp = commandTimestamp;
	}

	public abstract boolean performCommand(FlowComponent component) throws Exception;

	public abstract boolean performCommandForStream(FlowComponent component, int linkUuid) throws Exception;

	/**
	 * Counts one arrival of the command at id and tells whether it must still wait for the other
	 * inputs. The arrival that completes inDegree clears the count and returns false; a component
	 * with one input never waits.
	 */
	public boolean shouldWait(String id, int inDegree, FlowComponent component, TaldadexCommandEvent command) {
		if (inDegree <= 1)
			return false;
		String key = id + ":" + command.getClass().getName() + ":" + command.commandTimestamp;
		int count = arrivals.merge(key, 1, Integer::sum);
		if (count < inDegree) {
			logger.debug("Command {}@{} arrived {} of {} times at {}", command.getClass().getSimpleName(),
					command.commandTimestamp, count, inDegree, component.getMetaName());
			return true;
		}
		arrivals.remove(key);
		return false;
	}

	@Override
	public IBatch<WAEvent> batch() {
		return Batch.emptyBatch();
	}

	@Override
	public void write(Kryo kryo, Output output) {
		kryo.writeObjectOrNull(output, appUuid, UUID.class);
		output.writeLong(commandTimestamp);
	}

	@Override
	public void read(Kryo kryo, Input input) {
		appUuid = kryo.readObjectOrNull(input, UUID.class);
		commandTimestamp = input.readLong();
	}
}
