/*
 * Holds reported monitor events in one process-wide queue until drain hands them over. Error and
 * warning reports are also logged, and each is stamped with this node's server id and the current
 * time.
 */
package com.alrivo.runtime.monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.runtime.BaseServer;
import com.alrivo.uuid.UUID;

/**
 * Gathers the monitor events this node reports until the monitor model takes them.
 */
public class MonitorCollector {

	private static final Logger logger = LogManager.getLogger(MonitorCollector.class);

	/**
	 * Lock-free and unbounded; events pile up here until drain is called.
	 */
	private static final ConcurrentLinkedQueue<MonitorEvent> pending = new ConcurrentLinkedQueue<>();

	public static void reportMonitorEvent(MonitorEvent event) {
		pending.add(event);
	}

	public static void reportIssue(UUID entityID, String message) {
		logger.error("{}: {}", entityID, message);
		reportMonitorEvent(MonitorEvent.from(serverID(), entityID, MonitorEvent.Type.LOG_ERROR, message,
				System.currentTimeMillis()));
	}

	public static void reportWarning(UUID entityID, String message) {
		logger.warn("{}: {}", entityID, message);
		reportMonitorEvent(MonitorEvent.from(serverID(), entityID, MonitorEvent.Type.LOG_WARN, message,
				System.currentTimeMillis()));
	}

	/**
	 * Takes the events reported since the last call, oldest first.
	 */
	public static List<MonitorEvent> drain() {
		List<MonitorEvent> events = new ArrayList<>();
		MonitorEvent event;
		// Events added while this loop runs may land in this call or the next, but none is
		// returned twice.
		while ((event = pending.poll()) != null) {
			events.add(event);
		}
		return events;
	}

	private static UUID serverID() {
		BaseServer server = BaseServer.getBaseServer();
		// Null while no base server exists, so early reports carry no server id.
		return server == null ? null : server.getServerID();
	}
}
