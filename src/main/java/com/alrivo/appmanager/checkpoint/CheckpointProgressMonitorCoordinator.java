package com.alrivo.appmanager.checkpoint;

import com.hazelcast.core.IMap;
import com.hazelcast.map.listener.MapListener;
import com.alrivo.appmanager.checkpoint.event.NotificationEvent;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.uuid.UUID;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is for putting the updates/notifications that are sent by an app's
 * components. CheckpointProgressMonitor's listener will receive the
 * notifications when an update is added to this map.
 * 
 */
public class CheckpointProgressMonitorCoordinator {

	/**
	 * Every node that uses this name shares the same Hazelcast map, keyed by application UUID.
	 */
	private static final String CHECKPOINT_PROGRESS_NOTIFCIATION_MAP = "#NodeCheckpointProgressNotificationMap";
	private IMap<UUID, NotificationEvent> distributedCoordinatorMap = null;
	private static CheckpointProgressMonitorCoordinator instance = null;
	/**
	 * Maps each listener to the registration id that Hazelcast returned, which removeListener
	 * needs. This map is a ConcurrentHashMap so that threads may register and remove concurrently.
	 */
	private Map<MapListener, String> mapRegistrations = new ConcurrentHashMap<MapListener, String>();
	private static final Logger logger = LogManager.getLogger(CheckpointProgressMonitorCoordinator.class);

	/**
	 * Gives instance of CheckpointProgressMonitorCoordinator.
	 * 
	 * @return the instance CheckpointProgressMonitorCoordinator
	 */
	public static CheckpointProgressMonitorCoordinator get() {
		// Double-checked locking; instance isn't volatile, so this relies on construction being
		// visible to other threads.
		if (instance == null) {
			synchronized (CheckpointProgressMonitorCoordinator.class) {
				if (instance == null) {
					instance = new CheckpointProgressMonitorCoordinator();
				}
			}
		}

		return instance;
	}

	private CheckpointProgressMonitorCoordinator() {
		/* Initializing a distributed map used for CheckpointProgressNotifications. */
		this.distributedCoordinatorMap = HazelcastSingleton.get().getMap(CHECKPOINT_PROGRESS_NOTIFCIATION_MAP);
		// Fails at construction so that a missing map is caught at once rather than at first use.
		if (distributedCoordinatorMap == null)
			throw new RuntimeException("Failure in initializing CheckpointProgressMonitorCoordinator, distributed map "
					+ "to be used is null");
	}

	/**
	 * Process has to call this method to get notified of its updates to the given
	 * map
	 */
	public void addListener(MapListener mapListener, UUID key) {
		// The listener only receives events for this key, and the true flag asks for the value to
		// be included, which takeActionOnNotification reads.
		String regVal = distributedCoordinatorMap.addEntryListener(mapListener, key, true);
		mapRegistrations.put(mapListener, regVal);
		logger.info("Added a Map listener for application with UUID {}, registered key is {}", key, regVal);

	}

	/**
	 * Process can on its own choose to stop listening to map updates using this
	 * method
	 */
	public void removeListener(MapListener mapListener) {
		String sVal = mapRegistrations.get(mapListener);
		// A listener that isn't registered, or was removed before, is a no-op.
		if (sVal == null)
			return;
		logger.info("Removing a Map listener with registered key {}", sVal);
		distributedCoordinatorMap.removeEntryListener(sVal);
		mapRegistrations.remove(mapListener);
	}

	/**
	 * Processes can call this to put an update to the map
	 * 
	 * @return distributed coordinator map
	 */
	public IMap<UUID, NotificationEvent> getDistributedCoordinatorMap() {
		return distributedCoordinatorMap;
	}

}
