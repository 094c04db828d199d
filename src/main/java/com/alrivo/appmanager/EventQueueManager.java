/*
 * Moves app manager events through one cluster-wide Hazelcast queue. Any member offers events with
 * the send methods. startDelivery, on the member that calls it, polls that queue on a daemon
 * thread and hands each event to a callback. It also listens to the managed-node set and to
 * cluster membership, turning them into NODE_ADDED and NODE_DELETED events on the same queue.
 * Answers to state change requests travel on a separate queue per request id: sendResponse writes
 * it, and awaitResponse reads it once and then destroys it. stopDelivery undoes startDelivery, so
 * the two are meant to be paired.
 */
package com.alrivo.appmanager;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.appmanager.event.CommandConfirmationEvent;
import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.event.LoadBalanceEvent;
import com.alrivo.appmanager.event.MembershipEvent;
import com.alrivo.appmanager.event.NodeEvent;
import com.alrivo.appmanager.event.NodeEventCallback;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.runtime.BaseServer;
import com.alrivo.uuid.UUID;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.ISet;
import com.hazelcast.core.ItemEvent;
import com.hazelcast.core.ItemListener;
import com.hazelcast.core.MembershipAdapter;

/**
 * Carries app manager events from any member to the app manager: events are queued on one
 * cluster-wide queue, which only the app manager's member consumes. Answers to API calls go back
 * on a queue of their own per request.
 */
public class EventQueueManager {
	private static final Logger logger = LogManager.getLogger(EventQueueManager.class);

	public static final String EVENT_QUEUE = "#AppManagerEventQueue";
	public static final String MANAGED_NODES = "#AppManagerManagedNodes";
	private static final String RESPONSE_QUEUE = "#AppManagerResponse-";

	/**
	 * Created lazily by get and guarded by the class lock that get takes.
	 */
	private static EventQueueManager instance;

	/**
	 * Non-null while delivery runs; startDelivery reads it to refuse a second start.
	 */
	private volatile Thread deliveryThread;
	/**
	 * Volatile so the delivery thread sees the false written by stopDelivery on its next pass.
	 */
	private volatile boolean delivering;
	/**
	 * Listener registration ids, kept so stopDelivery can remove the listeners; stopDelivery
	 * resets them to null afterwards.
	 */
	private String membershipListenerId;
	private String nodeListenerId;

	private EventQueueManager() {
	}

	public static synchronized EventQueueManager get() {
		if (instance == null) {
			instance = new EventQueueManager();
		}
		return instance;
	}

	private IQueue<Event> queue() {
		return HazelcastSingleton.get().getQueue(EVENT_QUEUE);
	}

	public void sendEvent(Event event) {
		logger.debug("Queueing app manager event {}", event);
		// A refused offer becomes an IllegalStateException for the caller rather than a silently
		// dropped event.
		if (!queue().offer(event)) {
			throw new IllegalStateException("The app manager event queue refused " + event);
		}
	}

	/**
	 * An event this node raises for an application by itself (e.g. SOFT_DEPLOY, SOFT_RESUME).
	 */
	public void sendNodeEvent(UUID eventId, Event.EventAction eventAction, UUID appId) {
		BaseServer server = BaseServer.getBaseServer();
		// The server id is null when no BaseServer exists on this member; the event id travels as
		// its string form, or null.
		sendEvent(new NodeEvent(appId, eventAction, null, server == null ? null : server.getServerID(), null,
				eventId == null ? null : eventId.getUUIDString()));
	}

	/**
	 * A node's answer to a command, or an error it met while running an application.
	 */
	public void sendNodeEvent(NodeEvent event) {
		sendEvent(event);
	}

	public void sendCommandConfirmationEvent(UUID serverId, Event.EventAction eventAction, UUID appId,
			long commandTimestamp, Serializable payload) {
		sendEvent(new CommandConfirmationEvent(appId, eventAction, serverId, commandTimestamp, payload));
	}

	public void sendLoadBalanceEvent(UUID flowId, UUID serverId, Event.EventAction eventAction,
			Map<String, Object> params) {
		// A null params map picks the constructor that takes no parameter map.
		sendEvent(params == null ? new LoadBalanceEvent(flowId, serverId, eventAction)
				: new LoadBalanceEvent(flowId, serverId, eventAction, params));
	}

	public void sendResponse(ChangeApplicationStateResponse response) {
		// Without a request id there is no queue to answer on, so the response is dropped.
		if (response.getRequestId() == null) {
			return;
		}
		// The queue name is the prefix followed by the request id, the same name awaitResponse
		// polls for that request.
		HazelcastSingleton.get().<ChangeApplicationStateResponse>getQueue(RESPONSE_QUEUE + response.getRequestId())
				.offer(response);
	}

	/**
	 * Waits for the app manager's answer to the request; null when none came in time.
	 */
	public ChangeApplicationStateResponse awaitResponse(UUID requestId, long timeoutMs) throws InterruptedException {
		IQueue<ChangeApplicationStateResponse> responses = HazelcastSingleton.get().getQueue(RESPONSE_QUEUE + requestId);
		try {
			// Blocks for up to timeoutMs; poll returns null when nothing arrives, which the caller
			// sees as no answer.
			return responses.poll(timeoutMs, TimeUnit.MILLISECONDS);
		} finally {
			// The per-request queue is destroyed whether or not an answer came, so each queue
			// lives for one wait only.
			responses.destroy();
		}
	}

	/**
	 * Delivers every queued event to the callback on a thread of its own, and turns cluster
	 * membership into NODE_ADDED (a server registered as managed node) and NODE_DELETED (a server
	 * member left) events.
	 */
	public synchronized void startDelivery(final NodeEventCallback callback) {
		// While delivery runs, repeated calls do nothing; stopDelivery has to run before a
		// different callback can take over.
		if (deliveryThread != null) {
			return;
		}
		HazelcastInstance hz = HazelcastSingleton.get();
		final ISet<UUID> managedNodes = hz.getSet(MANAGED_NODES);
		// NODE_ADDED is raised for each id added to the managed set (NodeManager.registerNode adds
		// them); removals are reported by the membership listener instead.
		nodeListenerId = managedNodes.addItemListener(new ItemListener<UUID>() {
			@Override
			public void itemAdded(ItemEvent<UUID> item) {
				sendEvent(new MembershipEvent(Event.EventAction.NODE_ADDED, item.getItem()));
			}

			@Override
			public void itemRemoved(ItemEvent<UUID> item) {
			}
		}, true);
		membershipListenerId = hz.getCluster().addMembershipListener(new MembershipAdapter() {
			@Override
			public void memberRemoved(com.hazelcast.core.MembershipEvent membershipEvent) {
				UUID serverId = AppManagerServerLocation.getServerId(membershipEvent.getMember());
				// remove returns true only for the caller that actually took the id out, so a
				// departed server yields at most one NODE_DELETED, and one already dropped by
				// unregisterNode yields none.
				if (serverId != null && managedNodes.remove(serverId)) {
					sendEvent(new MembershipEvent(Event.EventAction.NODE_DELETED, serverId));
				}
			}
		});
		// Set before the thread starts so that its first loop check passes.
		delivering = true;
		final IQueue<Event> queue = queue();
		deliveryThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (delivering) {
					Event event;
					try {
						// The 500 ms timeout bounds how long the loop takes to notice that
						// delivering turned false.
						event = queue.poll(500, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						// stopDelivery interrupts the thread, which ends the loop here.
						break;
					} catch (RuntimeException e) {
						// A stop request or an inactive Hazelcast instance ends the loop; any
						// other read error is logged and the read is retried.
						if (delivering && !(e instanceof HazelcastInstanceNotActiveException)) {
							logger.warn("Reading the app manager event queue failed: {}", e.getMessage());
							continue;
						}
						break;
					}
					if (event == null) {
						continue;
					}
					try {
						// The event has already left the queue; an exception from the callback is
						// logged and the loop moves on to the next event.
						callback.call(event);
					} catch (RuntimeException e) {
						logger.error("Handling app manager event {} failed", event, e);
					}
				}
			}
		}, "AppManagerEvents");
		// A daemon thread does not keep the JVM alive.
		deliveryThread.setDaemon(true);
		deliveryThread.start();
	}

	public synchronized void stopDelivery() {
		// Cleared before the interrupt, so a thread that catches a read error exits instead of
		// retrying.
		delivering = false;
		Thread t = deliveryThread;
		deliveryThread = null;
		if (t != null) {
			t.interrupt();
			try {
				// Waits at most two seconds; a thread still inside the callback can outlive this
				// call.
				t.join(2000);
			} catch (InterruptedException e) {
				// Restores the caller's interrupt status, which the interrupted join cleared.
				Thread.currentThread().interrupt();
			}
		}
		try {
			HazelcastInstance hz = HazelcastSingleton.get();
			if (membershipListenerId != null) {
				hz.getCluster().removeMembershipListener(membershipListenerId);
			}
			if (nodeListenerId != null) {
				hz.getSet(MANAGED_NODES).removeItemListener(nodeListenerId);
			}
		} catch (RuntimeException e) {
			// Failures here, such as an instance that has already shut down, are only logged, so
			// the ids below are still reset.
			logger.debug("Removing the app manager listeners failed: {}", e.getMessage());
		}
		membershipListenerId = null;
		nodeListenerId = null;
	}
}
