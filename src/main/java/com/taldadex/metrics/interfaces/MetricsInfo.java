package com.taldadex.metrics.interfaces;

import java.util.Map;

/**
 * Interface which can be implemented for getting the details of the registered observer
 * getUncheckpointedMetrics - Can be used to get the Metrics information since last checkpoint
 * getCheckpointedMetrics - Can be used to get the Metrics data at the time of last checkpoint
 * 
 * The observers while implementing this interface are responsible
 * for keeping a track of the checkpointed and uncheckpointed positions
 *  
 */
public interface MetricsInfo {
	/**
	 * Metrics gathered since the last checkpoint.
	 */
	Map<String, Object> getUncheckpointedMetrics();
	/**
	 * Metrics as of the last checkpoint.
	 */
	Map<String, Object> getCheckpointedMetrics();
}
