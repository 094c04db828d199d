/*
 * Base class for processors. It keeps the properties and current event handed in by the runtime
 * and forwards every send overload to the owning OpenProcessor's doOutput. It also looks up
 * enrichment ranges held as an array indexed by reference id. setOpenProcessor must be called
 * before any send, since each one dereferences openProcessor. setEvent must come before getAdded,
 * getRemoved and, when recovery is enabled, the single-object send. Subclasses supply run,
 * getAggVec and setAggVec.
 */
package com.alrivo.runtime.components.openprocessor;

import com.alrivo.recovery.ImmutableStemma;
import com.alrivo.runtime.RecordKey;
import com.alrivo.runtime.containers.IBatch;
import com.alrivo.runtime.containers.IRange;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.containers.TaskEvent;
import com.alrivo.runtime.containers.WAEvent;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class TaldadexOpenProcessor implements Processor {

	private OpenProcessor openProcessor;
	private ITaskEvent currentEvent;
	private Map<String, Object> properties;
	// Lookup data
	private IRange[] enrichmentComponentState;


	public final void setEvent(ITaskEvent currentEvent) {
		this.currentEvent = currentEvent;
	}
	
	public final void init(Map<String, Object> properties) throws Exception {
		this.properties = properties;
	}

	@Override
	public final void send(List<WAEvent> newItems, List<WAEvent> expiredItems) {
		openProcessor.doOutput(newItems, expiredItems);
	}
	
	@Override
	public final void send(ITaskEvent output) throws Exception {
		openProcessor.doOutput(output);
	}
	
	@Override
	public final void send(Object data) {
		// Null data produces no output event at all.
		if(data == null) return;
		// With recovery enabled the output carries a batch-wide position built from the current
		// input batch; otherwise its position is null.
		ImmutableStemma position = openProcessor.isRecoveryEnabled()? ImmutableStemma.batchWidePosition(getAdded()) : null;
		// Each non-null object becomes its own stream event holding a single-element list.
		final ITaskEvent newOutput = TaskEvent.createStreamEvent(Collections.singletonList(new WAEvent(data, position)));
		openProcessor.doOutput(newOutput);
	}

	/**
	 * Throws NullPointerException if setEvent has not supplied an event.
	 */
	public IBatch<WAEvent> getAdded() {
		return currentEvent.batch();
	}

	public IBatch<WAEvent> getRemoved() {
		return currentEvent.removedBatch();
	}

	@Override
	public  void close() throws Exception {}
	@Override
	public  void start() throws Exception {}
	public Map<String, Object> getProperties() {
		return properties;
	}

	@Override
	public void setOpenProcessor(OpenProcessor openProcessor) {
		this.openProcessor = openProcessor;
	}

	@Override
	public final void setEnrichmentComponent(IRange[] enrichmentComponentState) {
		this.enrichmentComponentState = enrichmentComponentState;
	}
	
	public final IBatch<WAEvent> lookupKey(Integer refid, Object key) {
		IBatch<WAEvent> res = null;
		// A null array or a refid not below its length throws RuntimeException. A negative refid
		// passes this check, then fails with ArrayIndexOutOfBoundsException from the finally
		// block. A null refid throws NullPointerException on unboxing. When lookup itself throws,
		// res is still null.
		if(null!=enrichmentComponentState && enrichmentComponentState.length > refid) {
			try {
				enrichmentComponentState[refid].beginTransaction();
				res = enrichmentComponentState[refid].lookup(-1, RecordKey.createRecordKey(key));
			} catch (Exception e) {
				// a failed lookup yields whatever result was obtained so far
			} finally {
				// endTransaction runs even when beginTransaction or the lookup threw.
				enrichmentComponentState[refid].endTransaction();
			}
		}else{
			throw new RuntimeException("Need to have enrich with clause to use lookupKey method");
		}
		return res;
	}
	
	/**
	 * Same guard and transaction bracketing as lookupKey, but returns every record of the range
	 * through all().
	 */
	public IBatch<WAEvent> lookup(Integer refid) {
		IBatch<WAEvent> res = null;
		if(null!=enrichmentComponentState && enrichmentComponentState.length > refid) {
			try {
				enrichmentComponentState[refid].beginTransaction();
				res = enrichmentComponentState[refid].all();
			} catch (Exception e) {
				// a failed lookup yields whatever result was obtained so far
			} finally {
				enrichmentComponentState[refid].endTransaction();
			}
		}else{
			throw new RuntimeException("Need to have enrich with clause to use lookupKey method");
		}
		return res;
	}
}
