package com.alrivo.appmanager.checkpoint;

import com.alrivo.appmanager.EventQueueManager;
import com.alrivo.appmanager.checkpoint.event.NotificationEvent;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.BaseServer;
import com.alrivo.uuid.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Task scheduled by {@code LateCheckpointExecutor} to get executed after late
 * checkpoint time interval elapses. It marks the checkpoint as late, puts a
 * late checkpoint notification into the distributed map listened to by
 * {@code CheckpointProgressMonitor} and sends a checkpoint cancelled
 * confirmation event to the {@code EventQueueManager}.
 * 
 */
public class LateCheckpointTask implements Runnable {

	private static final Logger logger = LogManager.getLogger(LateCheckpointTask.class);
	/**
	 * Passed back in the cancellation event so it can be matched to the checkpoint command that
	 * started it.
	 */
	private Long checkpointCommandTimestamp = 0l;
	private UUID applicationUUID = null;
	private String applicationName = null;

	public LateCheckpointTask(UUID applicationUUID, String applicationName, Long checkpointCommandTimestamp) {
		this.applicationUUID = applicationUUID;
		this.applicationName = applicationName;
		this.checkpointCommandTimestamp = checkpointCommandTimestamp;
	}

	/** Method that gets executed once late checkpoint time interval elapses */
	@Override
	public void run() {
		CheckpointHelper checkpointHelper = CheckpointHelper.get();
		// Read before setCheckpointTypeToLate so the log reports the type the checkpoint had
		// before this run.
		String checkpointType = checkpointHelper.getCheckpointType(applicationUUID);
		checkpointHelper.changeMetricsValue(applicationUUID);
		checkpointHelper.publishMetrics(applicationUUID, false);
		// Once marked late, the next schedule call adds five minutes to the interval.
		checkpointHelper.setCheckpointTypeToLate(applicationUUID);
		// Putting this entry fires the added or updated listener in every monitor registered for
		// this application UUID.
		CheckpointProgressMonitorCoordinator.get().getDistributedCoordinatorMap()
				.put(applicationUUID,
						new NotificationEvent(BaseServer.getBaseServer().getServerID(), applicationUUID,
								NotificationEvent.Notification.LATE_CHECKPOINT));
		// A failure to send is only logged; the late notification has already been posted to the
		// map.
		try {
			EventQueueManager.get().sendCommandConfirmationEvent(BaseServer.getBaseServer().getServerID(),
					Event.EventAction.NODE_APP_CHECKPOINT_CANCELLED, applicationUUID, checkpointCommandTimestamp, null);
		} catch (Exception e) {
			logger.error("Failure in triggering late checkpoint for application {} as there is problem in "
					+ "sending an event to EventQueueManager. {}", applicationName, e.getMessage());
		}
		logger.warn(
				"Applicaton {}'s {} checkpoint is not progressing. A new late checkpoint for this application is"
						+ " triggered on node {}.",
				applicationName, checkpointType, BaseServer.getServerName());
	}

}
