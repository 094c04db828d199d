/*
 * Wraps a stream payload, with or without an immutable stemma, as a task event, and supplies empty
 * event containers so a Disruptor ring buffer can preallocate its slots.
 */
package com.alrivo.runtime;

import com.lmax.disruptor.EventFactory;
import com.alrivo.recovery.ImmutableStemma;
import com.alrivo.runtime.containers.ITaskEvent;

public class StreamEventFactory implements EventFactory<EventContainer> {
	
	public static ITaskEvent createStreamEvent(Object streamEvent){
		// Delegates with a null stemma, so both overloads build the same event type.
		return createStreamEvent(streamEvent, null);
	}
	
	public static ITaskEvent createStreamEvent(Object streamEvent, ImmutableStemma immutableStemma){
		return new StreamTaskEvent(streamEvent, immutableStemma);
	}

	public EventContainer newInstance() {
		return new EventContainer();
	}
}
