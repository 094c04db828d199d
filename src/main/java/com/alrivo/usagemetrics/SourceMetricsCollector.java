package com.alrivo.usagemetrics;

/**
 * Usage metrics of a source, written out when the source closes.
 */
public interface SourceMetricsCollector {

	/**
	 * Called when the source closes, to write out what was gathered.
	 */
	void flush();
}
