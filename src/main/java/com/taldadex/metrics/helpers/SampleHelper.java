/*
 * Counts interested, non-interested and exception-ignored events since the last checkpoint, and
 * keeps running totals of each as of the last checkpoint. Each event updates its counter and the
 * uncheckpointed map at once. A checkpoint folds the counters into the totals, resets them and
 * rewrites the checkpointed map.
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
 * Sample Metric Helper class
 * 
 */
public class SampleHelper implements MetricsObserver, MetricsInfo{

	private long interestedEventCount = 0;
	
	private long checkpointedInterestedEventCount = 0;
	
	private long nonInterestedEventCount = 0;
	
	private long checkpointedNonInterestedEventCount = 0;
	
  private long exceptionIgnoredEventCount = 0;
  
  private long checkpointedExceptionIgnoredEventCount = 0;
  
	private Map<String, Object> checkpointedMetricsMap = null;
	
	private Map<String, Object> uncheckpointedMetricsMap = null;
	
	public SampleHelper() {
		checkpointedMetricsMap = new HashMap<String, Object>();
		uncheckpointedMetricsMap = new HashMap<String, Object>();
	}
	
	
	@Override
	public void onInterestedEvent(MetricEventInfo event) {
		interestedEventCount++;
		uncheckpointedMetricsMap.put(MetricConstants.INTERESTED, interestedEventCount);
	}

	@Override
	public void onNonInterestedEvent(MetricEventInfo event) {
		nonInterestedEventCount++;
		uncheckpointedMetricsMap.put(MetricConstants.NON_INTERESTED, nonInterestedEventCount);
	}

  @Override
  public void onExceptionIgnored(MetricEventInfo event) {
    exceptionIgnoredEventCount++;
    uncheckpointedMetricsMap.put(MetricConstants.ON_EXCEPTION_IGNORED, exceptionIgnoredEventCount);
  }

  @Override
	public void checkpoint(Position position) {
		//Update previous checkpoint counts 
		checkpointedInterestedEventCount += interestedEventCount;
		checkpointedNonInterestedEventCount += nonInterestedEventCount;
		checkpointedExceptionIgnoredEventCount += exceptionIgnoredEventCount;
		// Runs only after the three totals are updated, since it zeroes the counters those totals
		// were built from.
		resetUncheckpointedCount();
		
		// Example: 2 interested events and 1 non-interested event, then a checkpoint, put
		// INTERESTED 2, NON_INTERESTED 1 and ON_EXCEPTION_IGNORED 0 here, while the uncheckpointed
		// map is empty.
		checkpointedMetricsMap.put(MetricConstants.INTERESTED, checkpointedInterestedEventCount);
		checkpointedMetricsMap.put(MetricConstants.NON_INTERESTED, checkpointedNonInterestedEventCount);
		checkpointedMetricsMap.put(MetricConstants.ON_EXCEPTION_IGNORED, checkpointedExceptionIgnoredEventCount);
	}

	@Override
	public Map<String, Object> getUncheckpointedMetrics() {
		// Returns the live map, which holds keys only for event kinds seen since the last
		// checkpoint.
		return uncheckpointedMetricsMap;
	}
	
	@Override
	public Map<String, Object> getCheckpointedMetrics() {
		return checkpointedMetricsMap;
	}
	
	/*
	 * Resets various counter for uncheckpointed events after checkpoint
	 */
	private void resetUncheckpointedCount() {
		interestedEventCount = 0;
		nonInterestedEventCount = 0;
		exceptionIgnoredEventCount = 0;
		// Clearing drops keys as well as values, so an event kind with no new events is absent
		// from the map rather than zero.
		uncheckpointedMetricsMap.clear();
	}
}
