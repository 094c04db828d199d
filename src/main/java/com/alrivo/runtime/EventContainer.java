package com.alrivo.runtime;

import com.alrivo.runtime.containers.ITaskEvent;

/**
 * A slot of a ring buffer: the task event it carries until the handler takes it.
 */
public class EventContainer {

	/**
	 * The slot keeps its last event until setEvent replaces it.
	 */
	private ITaskEvent event;

	public EventContainer() {
	}

	public ITaskEvent getEvent() {
		return event;
	}

	public void setEvent(ITaskEvent event) {
		this.event = event;
	}
}
