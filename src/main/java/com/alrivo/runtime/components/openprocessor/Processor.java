/*
 * Runtime contract for a processor: properties arrive through init, the event to work on through
 * setEvent, and results leave through three send overloads. Implementations are Serializable, so
 * their fields are subject to Java serialization.
 */
package com.alrivo.runtime.components.openprocessor;

import com.alrivo.runtime.containers.IRange;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.containers.WAEvent;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The run time interface for a processor
 */
interface Processor extends Serializable {
	
	public void init(Map<String, Object> properties) throws Exception;
	public void setEvent(ITaskEvent currentEvent);
	public void run() throws Exception;
	public void send(Object data);
	public void send(List<WAEvent> newItems, List<WAEvent> expiredItems);
	public void send(ITaskEvent output) throws Exception;
	public void start() throws Exception;
	public void close() throws Exception;
	public void setOpenProcessor(OpenProcessor openProcessor);
	/**
	 * The aggregation map uses raw Map types, so keys and values are unchecked.
	 */
	public Map getAggVec();
	public void setAggVec(Map aggVec);
	public void setEnrichmentComponent(IRange[] enrichmentComponentState);
}
