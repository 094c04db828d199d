package com.taldadex.metrics.interfaces;

import com.taldadex.metrics.eventInfo.MetricEventInfo;
import com.alrivo.recovery.Position;

/**
 * Interface which can be implemented for getting the metrics information for specified events
 * onInterestedEvent - Can be used for handling the metrics of interested events
 * onNonInterestedEvent - Can be used for handling the metrics of non-interested events
 * onExceptionIgnored - Can be used for handling the metrics of events whose exception was ignored
 * checkpoint - Currently called at the time of checkpoint, can be used for data persistence
 *  
 */
public interface MetricsObserver {
	/**
	 * Called once per event; implementations must keep up with the event rate.
	 */
	void onInterestedEvent(MetricEventInfo event);
	void onNonInterestedEvent(MetricEventInfo event);
  void onExceptionIgnored(MetricEventInfo event);
	/**
	 * Called at checkpoint with the recovery position; implementations fold pending counts into
	 * checkpointed totals here.
	 */
	void checkpoint(Position position);
}
