package com.alrivo.runtime.monitor.rollup.interfaces;

/**
 * This interface is the general interface for a rollup handler.
 */
@FunctionalInterface
public interface RollupHandlerInterface<LeftMetric, RightMetric, RolledUpMetric> {
	/**
	 * Combines a left and a right metric into one rolled-up metric; any exception passes to the
	 * caller.
	 */
	RolledUpMetric apply(LeftMetric leftMetric, RightMetric rightMetric) throws Exception;
}
