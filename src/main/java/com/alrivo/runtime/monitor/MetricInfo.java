/*
 * A metric that merges with another metric, orders against other metrics, and serializes to JSON
 * as its rendered string.
 */
package com.alrivo.runtime.monitor;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

public interface MetricInfo  extends Serializable, Comparable {
	
	MetricInfo aggregateMetric(MetricInfo second);

	@JsonValue
	String getRenderedMetric();
}
