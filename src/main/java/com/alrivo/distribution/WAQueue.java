package com.alrivo.distribution;

import com.alrivo.metaRepository.HazelcastSingleton;
import com.hazelcast.core.ITopic;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named queue of the cluster: what any member puts in it reaches every listener subscribed to
 * the queue of that name, on whichever member.
 */
public class WAQueue {

	public interface Listener {
		void onItem(Object item);
	}

	/**
	 * There is one instance per name on this member. computeIfAbsent gives concurrent getQueue
	 * calls for one name the same instance.
	 */
	private static final Map<String, WAQueue> queues = new ConcurrentHashMap<String, WAQueue>();

	private final String name;
	private final ITopic<Object> topic;
	private String registration;

	/**
	 * The listeners subscribed on this member.
	 */
	public final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	private WAQueue(String name) {
		this.name = name;
		// For example, the queue "alerts" uses the topic "#WAQueue-alerts".
		this.topic = HazelcastSingleton.get().getTopic("#WAQueue-" + name);
	}

	public static WAQueue getQueue(String name) {
		return queues.computeIfAbsent(name, WAQueue::new);
	}

	public synchronized void subscribe(Listener listener) {
		listeners.add(listener);
		// A single topic listener per member fans out to the local listeners. The copy-on-write
		// list lets that loop run while subscribe and unsubscribe change the list.
		if (registration == null) {
			registration = topic.addMessageListener(message -> {
				for (Listener l : listeners) {
					l.onItem(message.getMessageObject());
				}
			});
		}
	}

	/**
	 * Once its last listener is gone, the queue is no longer listened to on this member.
	 */
	public synchronized void unsubscribe(Listener listener) {
		listeners.remove(listener);
		if (listeners.isEmpty() && registration != null) {
			topic.removeMessageListener(registration);
			registration = null;
			// This removes the mapping only if it still points to this instance.
			queues.remove(name, this);
		}
	}

	public void put(Object item) {
		topic.publish(item);
	}
}
