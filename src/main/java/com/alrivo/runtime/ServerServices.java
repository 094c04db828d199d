/*
 * Exposes the server's thread pool and scheduler, and schedules a stats-reporting task, returning
 * a future that can cancel it.
 */
package com.alrivo.runtime;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public interface ServerServices {
    ExecutorService getThreadPool();
    
    ScheduledExecutorService getScheduler();

	ScheduledFuture<?> scheduleStatsReporting(Runnable wrap, int statsInterval, boolean b);
}
