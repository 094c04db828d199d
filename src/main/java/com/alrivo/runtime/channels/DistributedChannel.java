package com.alrivo.runtime.channels;

import com.alrivo.runtime.components.FlowComponent;

/**
 * The channel of a stream: it belongs to the stream's component, and it is full when as many
 * events as taldadex.node.stream.queuesize (default 10240) wait for its subscribers.
 */
public class DistributedChannel extends SimpleChannel {

	private final FlowComponent owner;
	private final int capacity;

	public DistributedChannel(FlowComponent owner) {
		this.owner = owner;
		int size;
		try {
			// A value that is not a whole number falls back to the default rather than failing the
			// stream.
			size = Integer.parseInt(System.getProperty("taldadex.node.stream.queuesize", "10240"));
		} catch (NumberFormatException e) {
			size = 10240;
		}
		this.capacity = size;
	}

	public FlowComponent getOwner() {
		return owner;
	}

	public boolean isFull() {
		// Counts the events pending for all asynchronous subscribers together. Synchronous
		// deliveries never count.
		return getPendingCount() >= capacity;
	}
}
