/*
 * Stamps lag markers on events leaving one source so that downstream targets can measure
 * end-to-end lag. Its settings come from two system properties: the sampling rate, where every nth
 * SimpleEvent is stamped, and the idle timeout in seconds. addLeeEntry stamps events on the
 * caller's thread, while a daemon timer injects an idle command event when no event has been
 * stamped within the timeout. init must run before stamping starts, and close stops both paths;
 * both are no-ops when already in the requested state.
 */
package com.alrivo.runtime.lee;

import com.alrivo.event.SimpleEvent;
import com.alrivo.proc.SourceProcess;
import com.alrivo.proc.events.commands.SourceIdleLeeEvent;
import com.alrivo.proc.events.commands.TaldadexCommandEvent;
import com.alrivo.runtime.components.Source;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SourceLeeHelper {
	
	private static final Logger logger = LogManager.getLogger(SourceLeeHelper.class);

	private final Source source;
	private final MetaInfo.Source sourceInfo;
	
	private static final String leeRateKey = "taldadex.node." + "leeRate";
	private static final String leeTimeoutKey = "taldadex.node." + "leeTimeout";
	
	/**
	 * Defaults: every event is stamped, and the idle timeout is 10 seconds; a property that fails
	 * to parse leaves the default in place.
	 */
	private long leeEntryRate = 1L;
	private long leeIdleTimeout = 10L;
	
	/**
	 * Counts down the events left before the next stamp; it starts at 1 so that the first
	 * qualifying event after init is stamped.
	 */
	private AtomicLong leeEventCounter = new AtomicLong(1L);
	private AtomicBoolean firstLeeEntry = new AtomicBoolean(true);
	/**
	 * Wall-clock time of the last stamp or injected marker, read by the timer thread; 0 means
	 * nothing has been stamped since construction.
	 */
	private long lastLeeEntryTimestamp = 0L;
	
	private boolean running = false;
	
	private final BirthTimestampType supportedBirthTimestamp;
	
	private TimerTask idleSourceTask;
	
	public SourceLeeHelper(Source source) {
		this.source = source;
		sourceInfo = (MetaInfo.Source) source.getMetaInfo();
		
		String sourceName = source.getMetaFullName();
		
		String leeRateValue = System.getProperty(leeRateKey, String.valueOf(leeEntryRate));
        try {
        	leeEntryRate = Long.parseLong(leeRateValue);
        } catch (NumberFormatException e) {
        	logger.warn("Source: " + sourceName + ", invalid value (" + leeRateValue + ") specified for Server property: " + leeRateKey + ", using default.");
        }
		
		// A rate of zero or below disables stamping, and the idle timeout is forced to 0 so that
		// no timer is scheduled either.
		if (leeEntryRate > 0) {
			String leeTimeoutValue = System.getProperty(leeTimeoutKey, String.valueOf(leeIdleTimeout));
	        try {
	        	leeIdleTimeout = Long.parseLong(leeTimeoutValue);
	        } catch (NumberFormatException e) {
	        	logger.warn("Source: " + sourceName + ", invalid value (" + leeTimeoutValue + ") specified for Server property: " + leeTimeoutKey + ", using default.");
	        }
		} else {
			leeIdleTimeout = 0L;
		}
        
        // Decided once from the adapter class; NotSupported makes stamped events use the current
        // time instead of the event's origin timestamp.
        supportedBirthTimestamp = SourceProcess.supportsBirthTimestamp(sourceInfo.adapterClassName);

        if (logger.isInfoEnabled()) {
	        if (leeEntryRate <= 0)
	        	logger.info("Source: " + sourceName + ", End-to-End Lag (LEE) computation is disabled.");    
	        else {
				logger.info("Source: " + sourceName + ", " + leeRateKey + ": " + leeEntryRate + ".");
				if (leeIdleTimeout <= 0L)
		        	logger.info("Source: " + sourceName + ", End-to-End Lag (LEE) idle source timestamp injection is disabled.");    
				else
		        	logger.info("Source: " + sourceName + ", " + leeTimeoutKey + ": " + leeIdleTimeout + " (sec).");
		        logger.info("Source: " + sourceName + ", supported birth timestamp: " + supportedBirthTimestamp.toString() + ".");
	        }
        }
	}
	
	/**
	 * Resets the counter and the first-entry flag so that the first qualifying event after a
	 * restart is stamped and logged at info level, then schedules a new idle task.
	 */
	public synchronized void init() {
		if (running)
			return;
		
		firstLeeEntry.set(true);
		leeEventCounter.set(1L);
		idleSourceTask = scheduleLeeIdleTimeoutTask();
		
		running = true;
	}
	
	/**
	 * Only the idle task is cancelled; a task that is already running also cancels itself on its
	 * next run because running is false.
	 */
	public synchronized void close() {
		if (!running)
			return;
		
		running = false;
		
		if (idleSourceTask != null)
			idleSourceTask.cancel();
	}
	
	/**
	 * Returns null, so no idle marker is injected, for monitoring-app sources or when the timeout
	 * is zero or below. Otherwise it runs first after one timeout and then every half timeout, so
	 * with 10 s it checks at 10 s, 15 s, 20 s and so on, and injects a marker when nothing was
	 * stamped yet or more than 10 s have passed since the last stamp.
	 */
	private TimerTask scheduleLeeIdleTimeoutTask() {
		if (!source.isMonitorAppSource() && leeIdleTimeout > 0L) {
			long leeIdleTimeoutMillis = leeIdleTimeout * 1000L;
			TimerTask leeTask = new TimerTask() {
				@Override
				public void run() {
					try {
						if (!running) {
							this.cancel();
							return;
						}
						// No marker is injected while the source reports back-pressure, and the
						// last timestamp is left unchanged, so injection is retried on the next
						// run.
						if (source.isBackPressured()) {
							if (logger.isDebugEnabled())
								logger.debug("Source: " + source.getMetaFullName() + " maybe back-pressured, LEE timeout marker not injected.");
							return;
						}
						long sourceTimestamp = System.currentTimeMillis();
						if (lastLeeEntryTimestamp == 0L || sourceTimestamp > (lastLeeEntryTimestamp + leeIdleTimeoutMillis)) {
							// inject LEE Source timeout marker
							SourceLeeEntry leeEntry = new SourceLeeEntry(sourceInfo.uuid, sourceTimestamp);
							TaldadexCommandEvent event = new SourceIdleLeeEvent(leeEntry);
							source.injectCommandEvent(event);
							// Recording the injection time stops the next run from injecting
							// another marker until a further full timeout passes.
							lastLeeEntryTimestamp = sourceTimestamp;
							if (logger.isDebugEnabled())
								logger.debug("Source: " + source.getMetaFullName() + ", LEE timeout marker injected.");
						}
					} catch (Exception e) {
						logger.error("Source: " + source.getMetaFullName() + ", LEE timeout marker injection error.", e);
					}
				}
			};
			Timer leeTimer = new Timer("LeeTimeoutTask-" + source.getMetaFullName(), true);
			leeTimer.schedule(leeTask, leeIdleTimeoutMillis, leeIdleTimeoutMillis / 2L);
			logger.info("Source: {}, scheduled LEE timeout task.", () -> source.getMetaFullName());
			return leeTask;
		}
		return null;
	}

	/**
	 * Null entries and data that is not a SimpleEvent are skipped without touching the counter.
	 * With rate 3, the qualifying events 1, 4, 7 and so on after init are stamped: after a stamp
	 * the counter is set to 3, and events 2 and 3 count it down to 1 and then to 0 before event 4
	 * is stamped.
	 */
	public void addLeeEntry(ITaskEvent event) {
		if (!running)
			return;
		if (source.isMonitorAppSource() || leeEntryRate <= 0L)
			return;
		for (WAEvent waEvent : event.batch()) {
			if (waEvent == null || !(waEvent.data instanceof SimpleEvent))
				continue;
			if (leeEventCounter.decrementAndGet() <= 0L) {
				SimpleEvent simpleEvent = (SimpleEvent) waEvent.data;
				UUID eventId = simpleEvent.get_wa_SimpleEvent_ID();
				long currentTimestamp = System.currentTimeMillis();
				long sourceTimestamp;
				if (supportedBirthTimestamp == BirthTimestampType.NotSupported)
					sourceTimestamp = currentTimestamp;
				else
					sourceTimestamp = simpleEvent.originTimeStamp;
				SourceLeeEntry leeEntry = new SourceLeeEntry(sourceInfo.uuid, sourceTimestamp);
				waEvent.setLeeEntry(leeEntry);
				// Records the current time, not the source timestamp, so the idle timer measures
				// wall-clock time since the last stamp even when the origin time is used.
				lastLeeEntryTimestamp = currentTimestamp;
				if (firstLeeEntry.getAndSet(false)) {
					logger.info("Source: {}, at timestamp: {}, first LEE entry for event: {}.", source.getMetaFullName(), sourceTimestamp, eventId);
				} else {
					logger.trace("Source: {}, at timestamp: {}, LEE entry for event: {}.", source.getMetaFullName(), sourceTimestamp, eventId);
				}
				leeEventCounter.set(leeEntryRate);
			}
		}
	}
	
}
