package com.alrivo.proc;

import com.alrivo.event.Event;
import com.alrivo.recovery.ImmutableStemma;
import com.alrivo.recovery.SourcePosition;
import com.alrivo.runtime.StreamEventFactory;
import com.alrivo.runtime.components.Flow;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorEventsCollection;
import com.alrivo.uuid.UUID;

import java.util.Map;

/**
 * Base of the adapters that sources and targets run. A source's component calls receive over and
 * over on its own thread, and the adapter sends what it reads; a target's component hands the
 * adapter each event that reaches the target.
 */
public abstract class BaseProcess {

	private FlowComponent flowComponent;
	protected Map<String, Object> properties;
	protected Map<String, Object> parserProperties;

	/**
	 * Keeps the properties after replacing "$name" references with property-variable or environment
	 * values and "[[vault.key]]" references with vault values; a "UUID" entry names the component
	 * whose namespace the references are looked up in.
	 */
	public void init(Map<String, Object> properties, Map<String, Object> parserProperties) throws Exception {
		if (properties != null) {
			BaseProcessUtility.replacePropertyVariableOrEnvVariable(properties);
			BaseProcessUtility.replaceVaultValues(properties);
		}
		this.properties = properties;
		this.parserProperties = parserProperties;
	}

	public void init(Map<String, Object> properties, Map<String, Object> parserProperties, UUID uuid,
			String distributionID) throws Exception {
		if (properties != null && uuid != null) {
			properties.putIfAbsent("UUID", uuid);
		}
		init(properties, parserProperties);
	}

	public void init(Map<String, Object> properties, Map<String, Object> parserProperties, UUID uuid,
			String distributionID, SourcePosition startPosition, boolean recovery, Flow flow) throws Exception {
		init(properties, parserProperties, uuid, distributionID);
	}

	/**
	 * Does one step of the adapter's work: a source reads and sends what it finds (the event is
	 * null), a target takes the event.
	 */
	public void receive(int channel, Event event) throws Exception {
		try {
			receiveImpl(channel, event);
		} catch (Exception e) {
			handleExceptionFromReceive(e);
		}
	}

	public abstract void receiveImpl(int channel, Event event) throws Exception;

	/**
	 * Takes the events that reached a target; each one is handed to receive.
	 */
	public void receive(int channel, ITaskEvent taskEvent) throws Exception {
		for (WAEvent ev : taskEvent.batch()) {
			if (!(ev.data instanceof Event)) {
				throw new IllegalArgumentException(getClass().getName() + " takes events, not "
						+ (ev.data == null ? "null" : ev.data.getClass().getName()));
			}
			receive(channel, (Event) ev.data);
		}
	}

	protected void handleExceptionFromReceive(Exception e) throws Exception {
		throw e;
	}

	public void send(Event event, int channel) throws Exception {
		send(event, channel, null);
	}

	public void send(Event event, int channel, ImmutableStemma position) throws Exception {
		send((Object) event, channel, position);
	}

	/**
	 * Publishes one event of data, at the given position, from this adapter's component.
	 */
	public void send(Object data, int channel, ImmutableStemma position) throws Exception {
		if (flowComponent == null) {
			throw new IllegalStateException(getClass().getName() + " is not run by a component");
		}
		flowComponent.publish(StreamEventFactory.createStreamEvent(data, position));
	}

	public void publishMonitorEvents(MonitorEventsCollection monitorEvents) {
	}

	/**
	 * Called when the source or target that names this adapter is dropped or replaced.
	 */
	public void onDrop(MetaInfo.MetaObject metaObject, boolean replace) throws Exception {
	}

	public void close() throws Exception {
	}

	public FlowComponent getFlowComponent() {
		return flowComponent;
	}

	public void setFlowComponent(FlowComponent flowComponent) {
		this.flowComponent = flowComponent;
	}
}
