package com.alrivo.runtime.channels;

import com.alrivo.runtime.components.Link;
import com.alrivo.runtime.components.Publisher;
import com.alrivo.runtime.components.Subscriber;
import com.alrivo.runtime.containers.ITaskEvent;

/**
 * Carries the events one component publishes to the links subscribed to it. A channel is its own
 * publisher.
 */
public interface Channel extends Publisher {

	/**
	 * Told about each link subscribed after it registered.
	 */
	interface NewSubscriberAddedCallback {
		void notifyMe(Link link);
	}

	void publish(ITaskEvent event) throws Exception;

	/**
	 * Subscribing a link that is already subscribed is expected to change nothing.
	 */
	void addSubscriber(Link link);

	void removeSubscriber(Link link);

	/**
	 * Removes every link of the subscriber.
	 */
	void removeSubscriber(Subscriber subscriber);

	/**
	 * Counts links, not distinct subscribers.
	 */
	int getSubscribersCount();

	void addCallback(NewSubscriberAddedCallback callback);

	/**
	 * Drops every subscriber; events published afterwards go nowhere.
	 */
	void close();

	/**
	 * A channel publishes its own events, so it is its own channel.
	 */
	@Override
	default Channel getChannel() {
		return this;
	}
}
