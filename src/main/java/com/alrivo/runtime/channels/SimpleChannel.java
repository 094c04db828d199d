/*
 * Fans each published event out to every link subscribed to the channel. Each link gets a Delivery
 * that either calls its subscriber directly on the publishing thread or queues the call on the
 * link's own single daemon thread. One pending counter, shared by all deliveries, rises when an
 * event is queued and falls when its receive ends, and DistributedChannel reads it to judge
 * backlog. Subscription changes are synchronized, while publish walks the list without a lock.
 */
package com.alrivo.runtime.channels;

import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.components.Link;
import com.alrivo.runtime.components.Subscriber;
import com.alrivo.runtime.containers.ITaskEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A channel within one node. A subscriber that can receive data synchronously gets each event on
 * the publishing thread; any other gets the events in publishing order on a delivery thread of its
 * own link.
 */
public class SimpleChannel implements Channel {

	private static final Logger logger = LogManager.getLogger(SimpleChannel.class);

	/**
	 * Copy-on-write, so publish walks a snapshot without locking, and removing during a walk
	 * cannot break the loop that walks it.
	 */
	private final List<Delivery> deliveries = new CopyOnWriteArrayList<Delivery>();
	private final List<NewSubscriberAddedCallback> callbacks = new CopyOnWriteArrayList<NewSubscriberAddedCallback>();
	/**
	 * One count for every asynchronous link of the channel together, not per link; synchronous
	 * deliveries never touch it.
	 */
	private final AtomicInteger pending = new AtomicInteger();

	private final class Delivery {
		final Link link;
		final ExecutorService executor;

		Delivery(Link link) {
			this.link = link;
			// A null executor marks a synchronous delivery, which deliver and stop both test for.
			this.executor = link.subscriber.canReceiveDataSynchronously() ? null
					: Executors.newSingleThreadExecutor(r -> {
						Thread t = new Thread(r, "Channel-" + link.subscriber.getClass().getSimpleName() + "-" + link.linkID);
						t.setDaemon(true);
						return t;
					});
		}

		void deliver(ITaskEvent event) throws Exception {
			if (executor == null) {
				link.subscriber.receive(link.linkID, event);
				return;
			}
			// Raised before the task is queued and lowered in its finally, so the count covers
			// queued and running events and still drops when receive throws.
			pending.incrementAndGet();
			executor.execute(() -> {
				try {
					link.subscriber.receive(link.linkID, event);
				} catch (Exception e) {
					// A failure is reported or logged on the delivery thread and goes no further,
					// so later events of the link are still delivered.
					if (link.subscriber instanceof FlowComponent) {
						FlowComponent fc = (FlowComponent) link.subscriber;
						fc.notifyAppMgr(fc.getMetaType(), fc.getMetaFullName(), fc.getMetaID(), e, "Receiving an event");
					} else {
						logger.error("Delivery to " + link.subscriber + " failed", e);
					}
				} finally {
					pending.decrementAndGet();
				}
			});
		}

		void stop() {
			if (executor != null) {
				executor.shutdown();
				try {
					// shutdown still lets queued events run; this only bounds how long the remover
					// blocks, at most one second.
					executor.awaitTermination(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	@Override
	public void publish(ITaskEvent event) throws Exception {
		for (Delivery d : deliveries) {
			d.deliver(event);
		}
	}

	@Override
	public synchronized void addSubscriber(Link link) {
		// A link already subscribed, by Link.equals, is ignored, so callbacks are never told twice
		// about it.
		for (Delivery d : deliveries) {
			if (d.link.equals(link)) {
				return;
			}
		}
		deliveries.add(new Delivery(link));
		for (NewSubscriberAddedCallback callback : callbacks) {
			callback.notifyMe(link);
		}
	}

	@Override
	public synchronized void removeSubscriber(Link link) {
		for (Delivery d : deliveries) {
			if (d.link.equals(link)) {
				// Removing while looping is allowed because the loop walks the snapshot taken when
				// it began; every matching delivery is removed and stopped.
				deliveries.remove(d);
				d.stop();
			}
		}
	}

	@Override
	public synchronized void removeSubscriber(Subscriber subscriber) {
		for (Delivery d : deliveries) {
			if (d.link.subscriber == subscriber) {
				deliveries.remove(d);
				d.stop();
			}
		}
	}

	@Override
	public int getSubscribersCount() {
		return deliveries.size();
	}

	/**
	 * Events handed to delivery threads and not yet received.
	 */
	protected int getPendingCount() {
		return pending.get();
	}

	@Override
	public void addCallback(NewSubscriberAddedCallback callback) {
		callbacks.add(callback);
	}

	@Override
	public synchronized void close() {
		for (Delivery d : deliveries) {
			d.stop();
		}
		deliveries.clear();
		callbacks.clear();
	}
}
