/*
 * Runs timer tasks only on the cluster node that holds a Hazelcast distributed lock. getInstance
 * lazily creates one instance and starts a thread on it. That thread blocks until it gets the
 * lock, then wakes every sleepPeriod to check that it still holds it. On losing the lock it
 * cancels and clears every timer and returns. Scheduling and cancelling work only while running is
 * true, and keep at most one Timer per task type.
 */
package com.alrivo.runtime.scheduler;

import com.hazelcast.core.ILock;
import com.alrivo.metaRepository.HazelcastSingleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaldadexTaskScheduler implements Runnable {
    private static final Logger logger = LogManager.getLogger(TaldadexTaskScheduler.class);
    public volatile boolean running = false;
    public volatile  long sleepPeriod;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long ONE_DAY_IN_MS = 1*24*60*60*1000L;

    private static TaldadexTaskScheduler instance = null;

    private Map<TaldadexTimerTaskType, Timer> timers = new HashMap<>();

    public TaldadexTaskScheduler() {
        sleepPeriod = ONE_DAY_IN_MS;
    }

    public static TaldadexTaskScheduler getInstance()
    {
        if (instance == null)
        {
            instance = new TaldadexTaskScheduler();
            // Puts the Taldadex Scheduler in a new thread and starts thread
            Thread schedulerThread = new Thread(getInstance());
            schedulerThread.start();
        }
        return instance;
    }

    @Override
    public void run () {
        // Get the Distributed Scheduler Lock
        ILock lock = HazelcastSingleton.get().getLock("#SchedulerLock");

        try {
            // On nodes that do not get the lock the thread waits here, running stays false, and
            // schedule and cancel requests are ignored.
            lock.lock();
            running = true;

            while (running) {
                // If the lock is no longer held then we are done here.
                if (!lock.isLockedByCurrentThread()) {
                    logger.warn("Scheduler has lost the lock. Cancelling remaining tasks.");
                    running = false;
                    for (Timer timer : timers.values()) {
                        timer.cancel();
                    }
                    timers.clear();
                    return;
                }

                // Lock loss is noticed only after this sleep ends, and scheduleTimerTask shortens
                // it to the smallest period scheduled so far.
                Thread.sleep(sleepPeriod);
            }
        } catch (InterruptedException e) {
            logger.error("Got InterruptedException {} in Scheduler.", e.getMessage(), e);
        } finally {
            // Runs on every exit; after the lock was lost this thread no longer owns it.
            if (lock.isLockedByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    public void scheduleTimerTask(TaldadexTimerTaskType taldadexTimerTaskType, TaldadexTimerTask taldadexTimerTask)
    {
        if(running) {
            // first check if timer task for a type is already present
            Timer timer = timers.get(taldadexTimerTaskType);
            if (timer != null) {
                // Any earlier Timer for this type is cancelled so that its task stops before the
                // replacement starts.
                timer.cancel();
            }
            timer = new Timer();
            // Delay and period are in milliseconds; java.util.Timer rejects a negative delay or a
            // non-positive period with IllegalArgumentException.
            timer.scheduleAtFixedRate(taldadexTimerTask, taldadexTimerTask.getDelay(), taldadexTimerTask.getPeriod());
            timers.put(taldadexTimerTaskType, timer);
            sleepPeriod = Math.min(sleepPeriod, taldadexTimerTask.getPeriod());
        }
    }

    public void cancelTimerTask(TaldadexTimerTaskType taldadexTimerTaskType)
    {
        // Before the lock is held this does nothing, even if a Timer exists for the type.
        if(running) {
            Timer timer = timers.get(taldadexTimerTaskType);
            if (timer != null) {
                timer.cancel();
                timers.remove(taldadexTimerTaskType);
            }
        }
    }
}
