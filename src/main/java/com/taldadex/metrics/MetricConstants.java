/*
 * String keys for metric maps; the helpers store their counts under INTERESTED, NON_INTERESTED,
 * ON_EXCEPTION_IGNORED and BILLABLE_EVENTS.
 */
package com.taldadex.metrics;

/**
 * Constants for interested and non-interested metrics
 */
public class MetricConstants {
	public static String INTERESTED  = "INTERESTED";
	public static String NON_INTERESTED  = "NON_INTERESTED";
	public static String ON_EXCEPTION_IGNORED  = "ONEXCEPTION_IGNORED";
	public static String BILLABLE_EVENTS = "BILLABLE_EVENTS";
	public static String BILLING_OBSERVER = "BILLING_OBSERVER";
}
