/*
 * Base for periodic tasks that run themselves at a fixed rate on a private single-thread
 * scheduler, timed by a TaskSchedule. Subclasses call initialize first, then start and stop the
 * scheduler through the synchronized helpers. A non-null scheduler is what marks the task as
 * running.
 */
package com.alrivo.metering.tasks;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractTask implements Runnable
{
	private static final Logger logger = LogManager.getLogger(AbstractTask.class);

	protected String taskName;
	protected ScheduledExecutorService scheduler;
	protected TaskSchedule schedule;

	protected void initialize(String taskName, TaskSchedule schedule)
	{
		this.taskName = taskName;
		this.scheduler = null;
		this.schedule = schedule;
	}

	/**
	 * Does nothing if already scheduled. The first run waits for the schedule's next slot plus
	 * epsilonMs, e.g. 3000 ms plus 5000 gives 8000 ms, and later runs follow every
	 * millisBetweenSchedule ms.
	 */
	protected synchronized void start(long epsilonMs)
	{
		if (this.scheduler == null)
		{
			this.scheduler = Executors.newSingleThreadScheduledExecutor();

			long currentTime = System.currentTimeMillis();
			long initialDelayMs = schedule.millisToNextSchedule(currentTime) + epsilonMs;
			long periodicDelayMs = schedule.millisBetweenSchedule();
			this.scheduler.scheduleAtFixedRate(this,
											   initialDelayMs,
											   periodicDelayMs,
											   TimeUnit.MILLISECONDS);

			logger.debug("Scheduled task: {}, at: {}, to run: {} ",
						 this.taskName,
						 currentTime,
						 this.schedule.toString());
		}
	}

	/**
	 * Interrupts any execution in progress, waits up to timeoutMs and clears the scheduler so a
	 * later start builds a new one; an interrupt while waiting is ignored.
	 */
	protected synchronized void stop(long timeoutMs)
	{
		if (this.scheduler != null)
		{
			logger.debug("Shutting down task: {}", this.taskName);

			boolean stopped = false;
			this.scheduler.shutdownNow();
			try
			{
				stopped = this.scheduler.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException ex)
			{
				// swallow
			}
			if (!stopped)
			{
				this.scheduler.shutdownNow();
			}

			this.scheduler = null;
		}
	}

	protected synchronized boolean running()
	{
		return (this.scheduler != null);
	}

	public abstract void start();
	public abstract void stop();
}
