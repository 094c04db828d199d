package com.taldadex.metrics.eventInfo;

/**
 * Base Class used to store metric event's type
 * This class can be extended to support event types
 * containing more specific information
 */

public class MetricEventInfo {
//Presently this class is just a place holder
//for more specific metric event implementations.
}
