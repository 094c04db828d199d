/*
 * Counts billable (interested) events in two parts: a running total fixed at each checkpoint and a
 * count since the last checkpoint. It reports both parts through metric maps keyed by
 * BILLABLE_EVENTS.
 */
package com.taldadex.metrics.helpers;

import com.taldadex.metrics.MetricConstants;
import com.taldadex.metrics.eventInfo.MetricEventInfo;
import com.taldadex.metrics.interfaces.MetricsInfo;
import com.taldadex.metrics.interfaces.MetricsObserver;
import com.alrivo.recovery.Position;

import java.util.HashMap;
import java.util.Map;

/**
 * Metric helper class - provides metrics data for
 * billable events
 */
public class BillingHelper implements MetricsObserver, MetricsInfo{

	private long uncheckpointedInterestedEvents = 0;
	private long checkpointedInterestedEvents = 0;
	private long notInterestedEvents = 0;
	
	private Map<String, Object> checkpointedMetricsMap = new HashMap<String, Object>();
	private Map<String, Object> uncheckpointedMetricsMap = new HashMap<String, Object>();
	
	/**
	 * True once any interested or non-interested event has arrived; until then both maps stay
	 * empty and getBillableEvents returns null.
	 */
	private boolean used() {
		return checkpointedInterestedEvents != 0 || uncheckpointedInterestedEvents != 0 || notInterestedEvents != 0;
	}
	
	@Override
	public void onInterestedEvent(MetricEventInfo event) {
		uncheckpointedInterestedEvents++;
	}

	@Override
	public void onNonInterestedEvent(MetricEventInfo event) {
		notInterestedEvents++;
	}

	@Override
	public void onExceptionIgnored(MetricEventInfo event) {
	}

	@Override
	public void checkpoint(Position position) {
		// Example: 3 interested events, a checkpoint, then 2 more events give a checkpointed count
		// of 3 and an uncheckpointed count of 2.
		checkpointedInterestedEvents += uncheckpointedInterestedEvents;
		uncheckpointedInterestedEvents = 0;
	}
	
	@Override
	public Map<String, Object> getUncheckpointedMetrics() {
		// The same map instance is returned on every call, refreshed here with the current count.
		if (used()) {
			uncheckpointedMetricsMap.put(MetricConstants.BILLABLE_EVENTS, uncheckpointedInterestedEvents);
		}
		return uncheckpointedMetricsMap;
	}
	
	@Override
	public Map<String, Object> getCheckpointedMetrics() {
		if (used()) {
			checkpointedMetricsMap.put(MetricConstants.BILLABLE_EVENTS, checkpointedInterestedEvents);
		}
		return checkpointedMetricsMap;
	}
	
	/**
	 * After only non-interested events, this returns 0 rather than null.
	 */
	public Long getBillableEvents() {
		if (used()) {
			return checkpointedInterestedEvents;
		}
		return null;
	}
}
