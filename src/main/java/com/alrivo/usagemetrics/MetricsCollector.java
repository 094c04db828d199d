package com.alrivo.usagemetrics;

/**
 * The collector a source starts with. It keeps no metrics of its own, so flushing writes nothing.
 */
public class MetricsCollector implements SourceMetricsCollector {

	/**
	 * Empty on purpose, because this collector holds nothing to write.
	 */
	@Override
	public void flush() {
	}
}
