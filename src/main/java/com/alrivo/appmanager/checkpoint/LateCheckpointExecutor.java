package com.alrivo.appmanager.checkpoint;

import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class that schedules a {@code LateCheckpointTask} for an application, which
 * runs when the application's checkpoint doesn't complete within the late
 * checkpoint time interval.
 * 
 */
public class LateCheckpointExecutor {

	private ScheduledExecutorService scheduledExecutor = null;
	private ScheduledFuture<?> scheduledFuture = null;
	private static final Logger logger = LogManager.getLogger(LateCheckpointExecutor.class);
	private long timeInterval = 0;
	private UUID applicationUUID = null;
	private String applicationName = null;

	public LateCheckpointExecutor(MetaInfo.Flow application) {
		this.applicationUUID = application.getUuid();
		this.applicationName = application.getFullName();
		// A single-thread executor, so at most one late task runs at a time.
		this.scheduledExecutor = new ScheduledThreadPoolExecutor(1);
		/*
		 * Late checkpoint time interval is twice the checkpoint time interval. If
		 * Interval < 30 seconds then it is set to a default value of 30 seconds
		 */
		long recoveryPeriod = application.getRecoveryPeriod();
		// Periods below 30 are raised to 30, so the smallest interval is 2 * 30 * 1000 = 60000 ms.
		if (recoveryPeriod < 30L)
			recoveryPeriod = 30L;
		/* Multiplying by 1000 to get the interval in milliseconds */
		this.timeInterval = 2L * (recoveryPeriod * 1000L);
	}

	/**
	 * Schedules a {@code LateCheckpointTask} that gets executed after late
	 * checkpoint time interval elapses
	 * 
	 * @param checkpointTimestamp of the latest checkpoint command that is issued by
	 *                            the DM
	 */
	public void schedule(long checkpointTimestamp) {
		String checkpointType = CheckpointHelper.get().getCheckpointType(applicationUUID);
		// A local copy, so the extra time added below doesn't pile up on the field across calls.
		long timeInterval = this.timeInterval;
		// After a late checkpoint, five minutes more are allowed: for a 30 s period this gives
		// 60000 + 300000 = 360000 ms.
		if (checkpointType.equalsIgnoreCase("late"))
			timeInterval += 5 * 60000L;
		LateCheckpointTask lateCheckpointTask = new LateCheckpointTask(applicationUUID, applicationName,
				checkpointTimestamp);
		// Recreates the executor after shutDown so scheduling still works.
		if (scheduledExecutor != null)
			scheduledFuture = scheduledExecutor.schedule(lateCheckpointTask, timeInterval, TimeUnit.MILLISECONDS);
		else {
			scheduledExecutor = new ScheduledThreadPoolExecutor(1);
			scheduledFuture = scheduledExecutor.schedule(lateCheckpointTask, timeInterval, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Method that cancels the execution of a scheduled {@code LateCheckpointTask}
	 * if it is found in the queue
	 */
	public void cancel() {
		if (scheduledFuture != null) {
			// false leaves a task that is already running alone to finish.
			boolean canceled = scheduledFuture.cancel(false);
			if (canceled) {
				logger.debug("Scheduled late checkpoint task for application {} is succesfully cancelled.",
						applicationName);
			} else {
				logger.debug("Unable to cancel scheduled late checkpoint task for application {} as it is "
						+ "currently being executed or already finished executing.", applicationName);
			}
		}
	}

	/**
	 * Reschedules the pending {@code LateCheckpointTask} if it could still be
	 * cancelled.
	 * 
	 * @param checkpointTimestamp of the latest checkpoint command that is issued
	 *                            by the DM
	 */
	public void delay(long checkpointTimestamp) {
		// Reschedules only when the pending task hadn't started; scheduledFuture must already
		// exist, because schedule is what sets it.
		if (scheduledFuture.cancel(false)) {
			schedule(checkpointTimestamp);
		}
	}

	/** Shut down the scheduled executor */
	public void shutDown() {
		if (scheduledExecutor != null) {
			scheduledExecutor.shutdownNow();
			scheduledExecutor = null;
		}
	}
}
