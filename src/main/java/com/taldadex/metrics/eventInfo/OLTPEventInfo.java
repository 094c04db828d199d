package com.taldadex.metrics.eventInfo;

/**
 * Sub class of MetricEventInfo class 
 * Used for OLTP event type 
 */
public class OLTPEventInfo extends MetricEventInfo {
	//Table Name of OLTP Event
	public String tableName;
	//Operation Name of OLTP Event
	public String operationName;
}
