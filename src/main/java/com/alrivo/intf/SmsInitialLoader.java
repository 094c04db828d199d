package com.alrivo.intf;

/**
 * An open processor that loads the initial data of a migration: it reads from its source and
 * writes to its target itself, and counts both for metering.
 */
public interface SmsInitialLoader {

	/**
	 * The loader's own count of records read from its source, used for metering.
	 */
	long getSourceConsumptionCount();

	long getTargetConsumptionCount();
}
